/*
 * Loads an effect's AEFilterItem from an unpacked directory, checks it, and returns null on any
 * problem. parseFilterItem first calls promoteSingleChildDir on the directory. It then reads
 * prop.toml or, failing that, prop.json. Finally it checks that passes and names are present and
 * that every pass's material file exists; errors are logged under ParseLog.TAG instead of
 * propagating.
 */
package app.cache

import android.text.TextUtils
import app.util2.AppLogger
import app.util2.ObjectSerializer
import cc.ekblad.toml.model.TomlValue
import cc.ekblad.toml.serialization.from
import cc.ekblad.toml.tomlMapper
import com.elrirel.utils.FileUtils
import kotlin.reflect.typeOf
import layout.ae.filters.AEFilterItem

class MatParser {

    fun parseFilterItem(outputDir: String): AEFilterItem? {
        try {
            // Called before any path is built, so every lookup below sees the directory as it is
            // after this call.
            FileUtils.promoteSingleChildDir(outputDir)
            val path = FileUtils.joinFilePath(outputDir, "prop.toml")
            //first try to load toml file
            val item: AEFilterItem? = if (FileUtils.isReadableFile(path)) {
                val propString = FileUtils.readUrlTextUtf8(path)
                val toml = tomlMapper {
                }

                val tomlAst = TomlValue.from(propString!!)
                val obj =
                    toml.decode<AEFilterItem>(typeOf<AEFilterItem>(), tomlAst)
                obj
            } else {
                //fallback to loading json file
                val propFile = FileUtils.joinFilePath(outputDir, "prop.json")
                if (FileUtils.isReadableFile(propFile)) {
                    val content = FileUtils.readUrlTextUtf8(propFile)
                    ObjectSerializer.fromJson2(content, AEFilterItem::class.java)
                } else null
            }
            // Also reached when neither prop file is readable.
            if (item == null) {
                throw IllegalStateException("invalid prop file for outputdir:$outputDir")
            }
            AppLogger.error(ParseLog.TAG, "decode finish for effect:${item.resId}")
            // At least one pass and at least one language-to-name entry are required.
            if (item.passes.size < 1) {
                throw IllegalStateException("pass is empty")
            }
            if (item.lang2filtername.size < 1) {
                throw IllegalStateException("name is empty")
            }

            //check pass
            for (pass in item.passes) {
                if (TextUtils.isEmpty(pass.material)) {
                    throw IllegalStateException("material is empty for pass:${pass.passName}")
                }
                // Material paths are relative to outputDir, and each must name a readable file.
                val mat = FileUtils.joinFilePath(outputDir, pass.material)
                if (!FileUtils.isReadableFile(mat)) {
                    throw IllegalStateException("material file does not exists:${mat}")
                }
            }
            return item
        } catch (ex: Exception) {
            // Any failure, whether a decode error or one of the checks above, is logged here and
            // ends in the null return.
            AppLogger.error(ParseLog.TAG, "parse mat dir:$outputDir")
            AppLogger.error(ParseLog.TAG, ex)
        }
        return null
    }

}
