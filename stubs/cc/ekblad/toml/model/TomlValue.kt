// Stand-in for 4koma's TomlValue (cc.ekblad.toml.model): 4koma is not served by Maven Central. A
// parsed TOML document, kept in its JSON form.
package cc.ekblad.toml.model

class TomlValue internal constructor(internal val json: String) {
    companion object
}
