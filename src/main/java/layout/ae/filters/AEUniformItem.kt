/*
 * Stores one material uniform as a name, an integer type code from MaterialConfig, a value kept as
 * text, and per-language display names. setObject writes a value into that text, and str2Object
 * reads it back as an Int, a Float, a String or a fixed-size Float or Int array chosen by type.
 * toVariable wraps that result in an AEVariable. Reading never throws: bad text, wrong array sizes
 * and unknown types are logged and give null.
 */
package layout.ae.filters

import app.filament.MaterialConfig
import app.ui.language.LanguageUtils
import app.util2.AppLogger
import app.util2.ObjectSerializer
import com.airbnb.lottie.persist.AEVariable
import java.io.Serializable
import org.nustaq.serialization.annotations.Version

class AEUniformItem(
        var name: String = ""
        , var type: Int = MaterialConfig.INDEX_NONE
        , var value: String = ""//存在各种参数
        , @Version(38) var langs :MutableList<Pair<String/* 语言 */, String/* substitute name */>> = ArrayList()
) : Serializable {

    /**
     * Follows the same lookup order as AEPropertyItem.getShowName, plus an extra traditional
     * Chinese step. lang defaults to the current language, and the method returns an empty string
     * when nothing matches.
     */
    fun getShowName(lang: String = LanguageUtils.getCurrentLanguage()): String {
        var res = ""
        //first 查找完全匹配的语言。 eg zh_Hans_CN
        var filter = langs.find { it.first == lang }
        if (filter != null) {
            res = filter.second
            return res
        }

        // Runs before the general Chinese match so that a traditional Chinese language prefers a
        // traditional entry over whichever Chinese pair comes first in langs.
        if (LanguageUtils.isTraditionalChinese(lang)) {
            filter = langs.find { LanguageUtils.isTraditionalChinese(it.first) }
            if (filter != null) {
                res = filter.second
                return res
            }
        }
        //second 查找语言部分匹配。 eg 简体都匹配
        if (LanguageUtils.isChineseCode(lang)) {
            filter = langs.find { LanguageUtils.isChineseCode(it.first) }
            if (filter != null) {
                res = filter.second
                return res
            }
        }

        //英语作为默认语言
        filter = langs.find { LanguageUtils.containsEnglish(it.first) }
        if (filter != null) {
            res = filter.second
            return res
        }

        return res
    }

    /**
     * Compares only name, type and value and leaves out langs, so items that differ only in
     * display names are equal, which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEUniformItem) return false

        if (name != other.name) return false
        if (type != other.type) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result =  31 * result  + type
        result = 31 * result + value.hashCode()
        return result
    }

    /**
     * Sampler values stay plain strings, and both setObject and str2Object rely on that.
     */
    public fun isSampler():Boolean{
        return type == MaterialConfig.INDEX_10 || type == MaterialConfig.INDEX_11
                || type == MaterialConfig.INDEX_12
    }

    /**
     * INDEX_0, INDEX_1 and sampler values are stored with toString so str2Object can parse or
     * return them directly. Every other type goes through ObjectSerializer.toJson and is read back
     * with fromJson2.
     */
    public fun setObject(obj:Any){
        if (type != MaterialConfig.INDEX_0 && type != MaterialConfig.INDEX_1 && !isSampler()){
            value = ObjectSerializer.toJson(obj)
        }else{
            value = obj.toString()
        }
    }

    public fun str2Object(): Any? {
        try{
            if (type == MaterialConfig.INDEX_NONE) {
                throw IllegalStateException("unknown uniform for " + this.name + " value:" + value)
            }else if (type == MaterialConfig.INDEX_0) {//int
                // Whitespace around the text is trimmed before parsing, so " 5 " gives 5.
                return value.trim().toInt()
            }else if (type == MaterialConfig.INDEX_1) {//float
                return value.toFloat()
            }else if (isSampler()) {//sample
                return value
            }else if (type == MaterialConfig.INDEX_2) {
                // Array types are parsed from JSON and then size-checked. For example, this type
                // given 9 numbers throws, and the catch below turns that into null.
                val arr = ObjectSerializer.fromJson2(value, FloatArray::class.java)
                if (arr.size != 16) {
                    throw IllegalStateException("matrix4 is not 16 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_3) {//FloatArray
                val arr = ObjectSerializer.fromJson2(value, FloatArray::class.java)
                if (arr.size != 9) {
                    throw IllegalStateException("matrix4 is not 9 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_4) {
                val arr = ObjectSerializer.fromJson2(value, FloatArray::class.java)
                if (arr.size != 2) {
                    throw IllegalStateException("obj is not 2 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_5) {
                val arr = ObjectSerializer.fromJson2(value, FloatArray::class.java)
                if (arr.size != 3) {
                    throw IllegalStateException("obj is not 3 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_6) {
                val arr = ObjectSerializer.fromJson2(value, FloatArray::class.java)
                if (arr.size != 4) {
                    throw IllegalStateException("obj is not 4 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_7) {//intarray
                val arr = ObjectSerializer.fromJson2(value, IntArray::class.java)
                if (arr.size != 2) {
                    throw IllegalStateException("obj is not 2 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_8) {
                val arr = ObjectSerializer.fromJson2(value, IntArray::class.java)
                if (arr.size != 3) {
                    throw IllegalStateException("obj is not 3 elements")
                }
                return arr
            }else if (type == MaterialConfig.INDEX_9 || type == MaterialConfig.INDEX_13) {
                val arr = ObjectSerializer.fromJson2(value, IntArray::class.java)
                if (arr.size != 4) {
                    throw IllegalStateException("obj is not 4 elements")
                }
                return arr
            }else{
                throw IllegalStateException("unknown uniform type")
            }
        }catch (e:Exception){
            AppLogger.error("uniform","unknown uniform for " + this.name + " value:" + value)
            AppLogger.error("uniform",e)
            return null
        }
    }

    /**
     * Has no null guard, so a value that fails to parse still produces an AEVariable, built from
     * null.
     */
    fun toVariable(): AEVariable {
        return AEVariable(str2Object())
    }

}
