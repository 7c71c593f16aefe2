// Stand-in for 4koma's TomlValue (cc.ekblad.toml.model), under the obfuscated package and name
// (f2.a_2) that the caller uses: 4koma is not served by Maven Central. A parsed TOML document, kept
// in its JSON form.
package f2

class a_2 internal constructor(internal val json: String) {
    companion object
}
