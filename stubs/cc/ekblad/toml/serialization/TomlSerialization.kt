// Stand-in for 4koma's serialization (cc.ekblad.toml.serialization): not served by Maven Central.
// from() parses TOML text with tomlj (org.tomlj, served); a document with errors is refused.
package cc.ekblad.toml.serialization

import cc.ekblad.toml.model.TomlValue
import org.tomlj.Toml

fun TomlValue.Companion.from(string: String): TomlValue {
    val result = Toml.parse(string)
    if (result.hasErrors()) {
        throw IllegalArgumentException("invalid TOML: " + result.errors().joinToString("; ") { it.toString() })
    }
    return TomlValue(result.toJson())
}
