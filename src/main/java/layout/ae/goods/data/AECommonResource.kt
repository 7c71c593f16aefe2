/*
 * Describes a downloadable resource. Fixed fields (type, package URI, sizes, CRC) are backed by a
 * free-form list of string key/value pairs. The typed accessors for width, height, duration, fps,
 * format, minimum version and the filter or transition JSON all read and write that list through
 * getOtherData and setOtherData. A new accessor therefore needs a key that no other accessor
 * already uses. The dataUri decides whether the resource counts as local, asset-backed or a
 * default font, and how it converts into a font entry.
 */
package layout.ae.goods.data

import android.text.TextUtils

import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils

import java.io.Serializable

import layout.ae.filters.AEFilterItem
import layout.ae.goods.base.EncryptUserBaseResource
import layout.ae.goods.transition.AETransitionItem

import app.dialog3.SearchLauncher

import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.ObjectSerializer
import util.parseFloatOrDefault
import util.parseIntOrZero

import app.config.keys.PropertyKeys

/**
 * 通用产品资源实体
 */
class AECommonResource : EncryptUserBaseResource(), Serializable {
    /**
     * 资源类型
     */
    var resType: String = ""

    /**
     * 资源包地址
     */
    var dataUri: String = ""

    var detailImage: String = ""

    /**
     * crc32 值
     */
    var dataCrc32: Int = 0

    /**
     * 资源包大小
     */
    var dataFileSize: Int = 0
    var detailFileSize: Int = 0

    /**
     * 资源数量
     */
    var resCount: Int = 0

    /**
     * Keys stay unique only when written through setOtherData, and lookups return the first pair
     * whose key matches.
     */
    var otherdatas: ArrayList<Pair<String, String>> = ArrayList()

    var detailPreviews = ArrayList<String>()

    override fun isLocalDefault(): Boolean {
        return isDefaultEffect()
    }

    fun getOtherData(key: String): String? {
        return otherdatas.find { key == it.first }?.second
    }

    /**
     * Returns null when the key is absent. A parse failure is logged and also gives null, unless
     * throwex is set, in which case the exception is rethrown.
     */
    fun <T> getOtherObject(key: String, cls: Class<T>, throwex: Boolean = false): T? {
        try {
            val value = getOtherData(key)
            if (value != null) {
                return ObjectSerializer.fromJson2(value, cls)
            }
        } catch (e: Exception) {
            if (throwex) {
                throw e
            }
            AppLogger.error("aecomres", e)
        }
        return null
    }

    /**
     * Reads the same "filter" key as getAEFilter, so a resource holds either a transition or a
     * filter, and writing one replaces the other. An absent or empty value gives null, and a
     * parsed item is given this resource's resId.
     */
    fun getTransition(): AETransitionItem? {
        val json = getOtherData("filter")
        if (json?.isNotEmpty() == true) {
            return ObjectSerializer.fromJson2(json, AETransitionItem::class.java).apply {
                this?.resId = resId
            }
        }
        return null
    }

    /**
     * The !! throws if toJson3 returns null for the item.
     */
    fun setTransition(item: AETransitionItem) {
        setOtherData(
            "filter",
            ObjectSerializer.toJson3(item)!!
        )
    }

    /**
     * Same as isLocalOrAssetPath, but a default font URI also passes.
     */
    fun isLocalORDefaultOrAssetFont(): Boolean {
        return FontNameAndPath.isDefault(this.dataUri) || FileUtils.isAssetsUri(this.dataUri) || !HttpManage.isNetworkPath(this.dataUri)
    }

    fun isLocalOrAssetPath(): Boolean {
        return FileUtils.isAssetsUri(this.dataUri) || !HttpManage.isNetworkPath(this.dataUri)
    }

    /**
     * 宽
     */
    fun getWidth(): Int? {
        // Null only when no "w" entry exists; otherwise the stored text is parsed.
        return getOtherData("w")?.parseIntOrZero()
    }

    fun setWidth(w: Int) {
        setOtherData("w", w.toString())
    }

    /**
     * 高
     */
    fun getHeight(): Int? {
        return getOtherData("h")?.parseIntOrZero()
    }

    fun setHeight(w: Int) {
        setOtherData("h", w.toString())
    }

    //音频名称
    fun getAudioName(): String? {
        return getOtherData(PropertyKeys.name)
    }

    fun setAudioName(name: String) {
        setOtherData(PropertyKeys.name, name)
    }

    //设置时长
    fun getDuration(): Int? {
        return getOtherData(PropertyKeys.duration)?.parseIntOrZero()
    }

    fun setDuration(duration: Int) {
        setOtherData(PropertyKeys.duration, duration.toString())
    }

    /**
     * Shares the "filter" key with getTransition; the parsed filter receives this resource's
     * resId.
     */
    fun getAEFilter(): AEFilterItem? {
        val json = getOtherData("filter")
        if (json?.isNotEmpty() == true) {
            return ObjectSerializer.fromJson2(json, AEFilterItem::class.java)?.apply {
                resId = this@AECommonResource.resId
            }
        }
        return null
    }

    fun setAEFilter(item: AEFilterItem) {
        setOtherData("filter", ObjectSerializer.toJson3(item)!!)
    }

    var format: String
        get() {
            return getOtherData("format") ?: ""
        }
        set(f) {
            setOtherData("format", f)
        }

    //最小支持版本
    var minVersion: Int
        get() {
            // A missing entry reads as 0.
            return getOtherData("minvers")?.parseIntOrZero() ?: 0
        }
        set(version) {
            setOtherData("minvers", version.toString())
        }

    //图片文字
    var previewText: String
        get() {
            // Falls back to a fixed sample text when no value is stored.
            return getOtherData("previewtext") ?: "您好,世界\nABCabc123"
        }
        set(text) {
            setOtherData("previewtext", text)
        }

    fun getFps(): Float? {
        return getOtherData("fps")?.parseFloatOrDefault(0f)
    }

    fun setFps(fps: Float) {
        setOtherData("fps", fps.toString())
    }

    /**
     * An effect-type resource with an empty package URI counts as the built-in default, and
     * isLocalDefault relies on this check.
     */
    fun isDefaultEffect(): Boolean {
        return resType == SearchLauncher.effectType && TextUtils.isEmpty(dataUri)
    }

    /**
     * Makes a deep copy through a serialize and deserialize round trip; the !! throws if
     * deserialization returns null.
     */
    fun cloneResource(): AECommonResource {
        val j = ObjectSerializer.serialize(this)
        return ObjectSerializer.deserialize<AECommonResource>(j)!!

    }

    /**
     * Every existing pair for the key is removed before the append, which keeps one value per key
     * and moves that key to the end of the list.
     */
    fun setOtherData(key: String, value: String) {
        ListUtils.removeAllMatching(this.otherdatas) {
            key == it.first
        }
        this.otherdatas.add(Pair(key, value))
    }

    /**
     * Default fonts use dataUri as both name and path. Asset URIs are converted to an asset path
     * for both, and only this case passes true. Any other URI uses the title as name and dataUri
     * as path.
     */
    fun toFontAndName(): FontNameAndPath {
        if (FontNameAndPath.isDefault(dataUri)) {
            return FontNameAndPath(dataUri, dataUri, false)
        } else if (FileUtils.isAssetsUri(dataUri)) {
            val path = FileUtils.toAssetsPath(dataUri)
            return FontNameAndPath(path, path, true)
        }
        return FontNameAndPath(title, dataUri, false)
    }
}
