/*
 * Describes one filter: its names per language, its render passes and how many frames before and
 * after the current one it reads. allProperties merges the properties of every pass into a single
 * list, adding a frame-interval choice when either frame count is positive. findProperty and
 * setDefaultValue both search that merged list. The list is stored in a transient cache on first
 * use, so it is left out of serialization and built again after loading. The companion object maps
 * a resId and pass name pair to a file name.
 */
package layout.ae.filters

import app.ui.language.LanguageUtils
import java.io.Serializable
import org.nustaq.serialization.annotations.Version

data class AEFilterItem(
  var resId: String = "", var minVer: Int = 0, var type: String = "any",
  var preFrameCount: Int = 0, var nextFrameCount: Int = 0,
  var lang2filtername: MutableList<Pair<String, String>> = ArrayList(1),
  var filterTransparent: Boolean = false,
  var passes: MutableList<AEPassItem> = ArrayList(1),
  @field:Version(67)
  var needProgress: Boolean = false
) : Serializable{

  // built lazily by allProperties
  @JvmField @Transient var cachedProperties:ArrayList<AEFilterProperty>? = null

  /**
   * Keeps only the entries whose key matches a property name of this pass, without checking type;
   * for example {a, b} with a pass declaring only a gives {a}.
   */
  fun filterPropertiesForPass(pass:AEPassItem, properties:Map<String, Any>):Map<String, Any>{
    val ret = HashMap<String, Any>(properties.size)
    val allProperties = pass.getAllProperties()
    for (it in properties.entries){
      if (allProperties.firstOrNull { p-> p.propname == it.key } != null){
        ret[it.key] = it.value
      }
    }
    return ret
  }

  fun findProperty(name:String):AEFilterProperty? {
    return allProperties.firstOrNull { it.propname == name }
  }

  val allProperties:List<AEFilterProperty>
    get(){
    cachedProperties?.let {
      return it
    }
      val ret = ArrayList<AEFilterProperty>()
      // The cache is set before it is filled and is never cleared, so later changes to passes or
      // frame counts do not show in this list.
      cachedProperties = ret

    if (preFrameCount > 0 || nextFrameCount > 0){
      // Added first so it comes before all pass properties; values 1 to 5, default 1.
      ret += AEDiscreteIntFilterProperty("frameCount_FrameInterval", arrayListOf(Pair("en", "FrameInterval"),
        Pair("zh", "帧间隔")), arrayListOf(AEPropertyItem(0, arrayListOf(Pair("en", "FrameInterval"),
        Pair("zh", "帧间隔")))),
        validValues = (1..5).map { Pair(it, it.toString()) }.toMutableList(), defaultValue = 1)
    }
    for (pass in passes){
      for (property in pass.getAllProperties()){
        // A property is skipped only when both name and type match one already added, so the first
        // pass wins; the same name with another type is kept, and findProperty then returns the
        // earlier one.
        if (ret.any { it.propname == property.propname && it.proptype == property.proptype }.not()){
          ret += property
        }
      }
    }

    return ret
  }

  /**
   * Falls back in this order: exact code, any traditional Chinese entry, any Chinese entry, any
   * English entry, the first entry, then an empty string.
   */
  fun getShowName(lang:String): String {
    lang2filtername.find { it.first == lang }?.let { return it.second }
    if (LanguageUtils.isTraditionalChinese(lang)){
      lang2filtername.find { LanguageUtils.isTraditionalChinese(it.first)  }?.let { return it.second }
    }
    if (LanguageUtils.isChineseCode(lang)){
      lang2filtername.find { LanguageUtils.isChineseCode(it.first)  }?.let { return it.second }
    }
    if (LanguageUtils.containsEnglish(lang)){
      lang2filtername.find { LanguageUtils.containsEnglish(it.first)  }?.let { return it.second }
    }
    if (lang2filtername.size > 0){
      return lang2filtername.first().second
    }
    return ""
  }

  fun setDefaultValue(name:String, value:Any){
    val prop = allProperties.find { it.propname == name }
      ?: throw IllegalStateException("failed to find property $name")
    // A single Int becomes a one-element array; any other type throws, as does an unknown name.
    val values = when (value){
      is IntArray-> value
      is Int-> intArrayOf(value)
      else->{
        throw IllegalStateException("invalid value type:$value")
      }
    }
    prop.setDefaultValue(values)
  }

  /**
   * minVer, filterTransparent and needProgress are not compared, and hashCode uses the same
   * fields.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AEFilterItem) return false

    if (resId != other.resId) return false
    if (type != other.type) return false
    if (preFrameCount != other.preFrameCount) return false
    if (nextFrameCount != other.nextFrameCount) return false
    if (lang2filtername != other.lang2filtername) return false
    if (passes != other.passes) return false

    return true
  }

  override fun hashCode(): Int {
    var result = resId.hashCode()
    result = 31 * result + type.hashCode()
    result = 31 * result + preFrameCount
    result = 31 * result + nextFrameCount
    result = 31 * result + lang2filtername.hashCode()
    result = 31 * result + passes.hashCode()
    return result
  }

  companion object {
    @JvmField
    val passFileNames = HashMap<String, String>()

    init {
      passFileNames["0417C346D2A94A34B0A642B8D5224543" + "_" + "main"] = "rainy.eff"
    }

    /**
     * Keys are resId, "_" and the pass name; an unknown pair gives an empty string.
     */
    fun findFileName(resid:String, passName:String):String{
      return passFileNames["$resid" + "_" + passName]?:""
    }
  }
}
