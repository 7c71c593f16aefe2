// Stand-in for 4koma (cc.ekblad.toml), the TOML mapper: not served by Maven Central. The parsing is
// handed to tomlj (org.tomlj, served); decoding into a Kotlin type goes through the document's
// JSON form and Gson.
package cc.ekblad.toml

import com.google.gson.Gson
import cc.ekblad.toml.model.TomlValue
import kotlin.reflect.KType
import kotlin.reflect.javaType

class TomlMapper internal constructor() {
    private val gson = Gson()

    /** Decodes a TOML document into the type. */
    @OptIn(ExperimentalStdlibApi::class)
    fun <T> decode(type: KType, value: TomlValue): T = gson.fromJson(value.json, type.javaType)
}

/** Receiver of the mapper's configuration block; this mapper takes no settings. */
class TomlMapperConfigurator internal constructor()

fun tomlMapper(configuration: TomlMapperConfigurator.() -> Unit): TomlMapper {
    TomlMapperConfigurator().configuration()
    return TomlMapper()
}
