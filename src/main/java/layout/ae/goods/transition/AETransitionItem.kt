/*
 * Holds a serializable description of one transition effect: display names per language, shader
 * uniforms, a material, a minimum version, two optional centre points and a preview URI.
 * getShowName picks a display name through a language fallback chain, and getEffectFile turns the
 * resolved English name into an asset URI for the effect file. equals and hashCode compare every
 * field except previewUri.
 */
package layout.ae.goods.transition

import android.graphics.PointF
import android.text.TextUtils
import app.filament.MaterialConfig
import app.ui.language.LanguageUtils
import app.util2.AppUtils
import com.elrirel.utils.FileUtils
import java.io.Serializable
import layout.ae.filters.AEUniformItem
import org.nustaq.serialization.annotations.Version

class AETransitionItem:Serializable{
    var resId:String = ""  // 唯一ID
    /**
     * Pairs of (language code, display name), searched front to back, so when two pairs share a
     * code the earlier one wins.
     */
    var lang2filtername:ArrayList<Pair<String,String>> = arrayListOf()
    var uniforms:ArrayList<AEUniformItem>  = arrayListOf()
    var material:String = ""
    var minVer:Int = 0

    @Version(38)
    var ctr0:PointF?=null
    @Version(38)
    var ctr1:PointF?=null
    @Version(39)
    var previewUri = ""


    /**
     * Tries in order: an exact code match, then any traditional Chinese entry if lang is
     * traditional Chinese, then any Chinese entry if lang is Chinese, then any entry
     * LanguageUtils.containsEnglish accepts, and finally "".
     */
    fun getShowName(lang:String):String{
        lang2filtername.firstOrNull {
            it.first==lang
        }?.let {
            return it.second
        }
        if(LanguageUtils.isTraditionalChinese(lang)){
            lang2filtername.firstOrNull {
                LanguageUtils.isTraditionalChinese(it.first)
            }?.let {
                return it.second
            }
        }
        if(LanguageUtils.isChineseCode(lang)){
            lang2filtername.firstOrNull {
                LanguageUtils.isChineseCode(it.first)
            }?.let {
                return it.second
            }

        }

        lang2filtername.firstOrNull {
            LanguageUtils.containsEnglish(it.first)
        }?.let {
            return it.second
        }

        return ""
    }

    /**
     * Returns "" when no uniform has this name.
     */
    fun getUniformShowName(name:String, lang: String = LanguageUtils.getCurrentLanguage()):String{
       return uniforms.firstOrNull {
            it.name == name
        }?.getShowName(lang) ?: ""
    }

    // 获取可调节的uniform参数
    fun filterAdjustableUniforms():List<AEUniformItem>{
        // Keeps only uniforms whose type is one of five MaterialConfig constants.
        return uniforms.filter {
            it.type == MaterialConfig.INDEX_0 ||
                    it.type == MaterialConfig.INDEX_8 ||
                    it.type == MaterialConfig.INDEX_7 ||
                    it.type == MaterialConfig.INDEX_9 ||
                    it.type == MaterialConfig.INDEX_13

        }
    }

    /**
     * previewUri is left out, so two items that differ only in preview compare equal; hashCode
     * leaves it out too, keeping the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AETransitionItem) return false

        if (resId != other.resId) return false
        if (minVer != other.minVer) return false
        if (lang2filtername != other.lang2filtername) return false
        if (uniforms != other.uniforms) return false
        if (material != other.material) return false
        if (ctr0 != other.ctr0) return false
        if (ctr1 != other.ctr1) return false

        return true
    }

    override fun hashCode(): Int {
        var result = resId.hashCode()
        result = 31 * result + minVer
        result = 31 * result + lang2filtername.hashCode()
        result = 31 * result + uniforms.hashCode()
        result = 31 * result + material.hashCode()
        result = 31 * result + (ctr0?.hashCode() ?: 0)
        result = 31 * result + (ctr1?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Throws IllegalStateException when no English name resolves. Otherwise the name goes
         * through AppUtils.removeWhitespace and trimTrailingDigits, becomes
         * comptransitions/<name>.eff, and toAssetUri's result is asserted non-null.
         */
        fun getEffectFile(item:AETransitionItem):String{
            val enName = item.getShowName("en")
            if(TextUtils.isEmpty(enName)){
                throw IllegalStateException("failed to find en_name for transition:${item.resId}")
            }
            return FileUtils.toAssetUri("comptransitions/${AppUtils.trimTrailingDigits(AppUtils.removeWhitespace(enName))}.eff")!!
        }
    }

}
