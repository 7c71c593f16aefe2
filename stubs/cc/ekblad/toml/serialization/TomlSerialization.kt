// Stand-in for 4koma's serialization (cc.ekblad.toml.serialization): not served by Maven Central.
// from() parses TOML text with tomlj (org.tomlj, served); a document with errors is refused.
package cc.ekblad.toml.serialization

import f2.a_2
import org.tomlj.Toml

fun a_2.Companion.from(string: String): a_2 {
    val result = Toml.parse(string)
    if (result.hasErrors()) {
        throw IllegalArgumentException("invalid TOML: " + result.errors().joinToString("; ") { it.toString() })
    }
    return a_2(result.toJson())
}
