/*
 * Describes one adjustable property of a filter, with names per language and indexed items that
 * can have their own names. Equality and hash use the name, type, animatable flag and names, not
 * items. The value methods throw or return zero here and are left to subclasses.
 */
package layout.ae.filters

import app.ui.language.LanguageUtils
import java.io.Serializable

open class AEFilterProperty(
  var propname: String, var proptype: String, var supportAnimatable: Boolean,
  var lang2propname: List<Pair<String, String>>,
  var items: List<AEPropertyItem>
) : Serializable {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AEFilterProperty) return false

    if (propname != other.propname) return false
    if (proptype != other.proptype) return false
    if (supportAnimatable != other.supportAnimatable) return false
    if (lang2propname != other.lang2propname) return false

    return true
  }

  /**
   * Uses the item's own name when an item with this index exists and its name is not empty;
   * otherwise it uses the property's name.
   */
  fun getItemName(idx: Int, lang: String): String {
    items.find { it.index == idx }?.let {
      val showName = it.getShowName(lang)
      if (showName.isNotEmpty()){
        return showName
      }
    }
    return getShowName(lang)
  }

  /**
   * Unlike the filter name lookup, there is no traditional Chinese step and no first-entry
   * fallback, so an unmatched language gives an empty string.
   */
  fun getShowName(lang: String): String {
    lang2propname.find { it.first == lang }?.let { return it.second }
    if (LanguageUtils.isChineseCode(lang)){
      lang2propname.find { LanguageUtils.isChineseCode(it.first)  }?.let { return it.second }
    }
    lang2propname.find { LanguageUtils.containsEnglish(it.first)  }?.let { return it.second }
    return ""
  }

  open fun getDefaultValues():IntArray{
    throw IllegalStateException("no implement")
  }

  open fun getItemCount():Int{
    return 0
  }

  open fun setDefaultValue(ia:IntArray){
    throw IllegalStateException("no implement")
  }

  override fun hashCode(): Int {
    var result = propname.hashCode()
    result = 31 * result + proptype.hashCode()
    result = 31 * result + supportAnimatable.hashCode()
    result = 31 * result + lang2propname.hashCode()
    return result
  }
}
