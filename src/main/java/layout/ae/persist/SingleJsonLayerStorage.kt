/*
 * Keeps every layer's key/value byte data in memory as a list of pages, one per layer id, and
 * turns the whole list into or back from one JSON string. A layer must be opened with
 * onBeginLoadLayer or onBeginSaveLayer before any get or put, because both route through
 * currentPage; the matching end call clears it again. Typed getters and setters convert values to
 * bytes as UTF-8 JSON or by binary serialization, and all of them go through getBytes or putBytes.
 * The begin/end load and save hooks only check that no layer is left open.
 */
package layout.ae.persist

import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ObjectSerializer
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.lang.reflect.Type

private const val TAG = "SingleJsonLayer"
class SingleJsonLayerStorage : ILayerStorage {
    class Page(val id : Long, val keyvalues : ArrayList<Pair<Long, ByteArray>> = ArrayList()) : Serializable {
        init {
            init()
        }
        /**
         * Rebuilds key2value from keyvalues; if the list holds a key twice, the later pair wins.
         */
        fun init() {
            this.key2value = java.util.HashMap()
            for (kv in keyvalues) {
                key2value!!.put(kv.first, kv.second)
            }
        }

        // lookup index built from keyvalues, not serialized
        @Transient
        @JSONField(serialize = false)
        private var key2value : HashMap<Long, ByteArray>? = null


        fun read(key : Long) : ByteArray? {
            return key2value!![key]
        }

        /**
         * Keeps one pair per key in keyvalues: a replaced key's old pair is removed and the new
         * pair is appended, so keyvalues [(1,a),(2,b)] after save(1,c) becomes [(2,b),(1,c)].
         */
        fun save(key : Long, data : ByteArray) {
            if (key2value!!.put(key, data) != null) {
                ListUtils.removeMatching(keyvalues) { kv -> kv.first == key }
            }
            keyvalues.add(Pair(key, data))
        }
    }

    /**
     * One page per layer id, created on the first save of that layer and kept in creation order,
     * which toJson preserves.
     */
    private val pages = ArrayList<Page>()

    /**
     * Non-null only between a begin and end layer call; gets and puts fail their check when it is
     * null.
     */
    private var currentPage : Page? = null

    /**
     * Throws if a layer is still open from an unfinished begin/end layer pair.
     */
    override fun beginLoad() {
        if (currentPage != null) {
            throw IllegalStateException("toppage should be null")
        }
    }

    override fun endLoad() {
        if (currentPage != null) {
            throw IllegalStateException("toppage should be null")
        }
    }

    override fun beginSave(force: Boolean) {
        if (currentPage != null) {
            throw IllegalStateException("toppage should be null")
        }
    }

    override fun endSave() {
        if (currentPage != null) {
            throw IllegalStateException("toppage should be null")
        }
    }

    override fun deleteModified() {
        throw NotImplementedError("deleteModified")
    }

    /**
     * Drops all pages and also closes any open layer.
     */
    override fun deleteAll() {
        pages.clear()
        currentPage = null
    }


    override fun zipState(rootDir: String, password: String): String {
        throw NotImplementedError("deleteModified")
    }


    override fun saveAndExit(saveModified: Boolean) {
        throw NotImplementedError("saveAndExit")
    }


    override fun isCurrentStorage(): Boolean {
        return true
    }

    override fun needMigrate(): Boolean {
        return false
    }


    /**
     * Any exception, including the check in getBytes when no layer is open, is logged and turned
     * into null.
     */
    override fun <T> getJsonValue(key: Long, type: Type): T? {
        try {
            val v = getBytes(key)
            return if (v != null) {
                return ObjectSerializer.fromJsonType(v.toString(AppUtils.utf8Charset), type)
            } else {
                null
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "failed to get json for key:$key, type:$type")
            AppLogger.error(TAG, e)
            return null
        }
    }

    /**
     * Unlike the Type overload, exceptions here reach the caller.
     */
    override fun <T> getJsonValue(key: Long, tClass: Class<T>): T? {

        val v = getBytes(key)
        return if (v != null) {
            return ObjectSerializer.fromJson2(v.toString(AppUtils.utf8Charset), tClass)
        } else {
            null
        }
    }

    override fun getString(key: Long): String? {
        val v = getBytes(key)
        return if (v != null) {
            v.toString(AppUtils.utf8Charset)
        } else {
            null
        }
    }

    override fun getBytes(key: Long): ByteArray? {

        // Throws IllegalStateException when no layer is open; a missing key on an open layer
        // returns null.
        check(currentPage != null) { "current page is null" }
        val v = currentPage?.read(key)
        return v

    }

    /**
     * The cast to T is unchecked, so a wrong T only fails where the caller uses the value.
     */
    override fun <T> getFastValue(key: Long): T? {
        val v = getBytes(key)
        return if (v != null) {
            @Suppress("UNCHECKED_CAST")
            return ObjectSerializer.deserialize(v) as T
        } else {
            null
        }

    }



    /**
     * onPrepareSave runs before resetModified and before serialization, and the value is stored
     * under state.id.
     */
    override fun <T: BaseState> putJsonState(state: T) {
        state.onPrepareSave()
        state.resetModified()
        putJsonValue(state.id, state)
    }

    override fun <T> putJsonValue(key: Long, value: T) {
        return putBytes(key, ObjectSerializer.toJson3(value).toByteArray(AppUtils.utf8Charset))
    }

    override fun putString(key: Long, str: String) {
        putBytes(key, str.toByteArray(AppUtils.utf8Charset))
    }

    override fun putBytes(key: Long, byteArray: ByteArray) {
        check(currentPage != null) { "current page is null" }
        currentPage?.save(key, byteArray)
    }

    override fun <T: BaseState> putFastState(state: T) {
        state.onPrepareSave()
        state.resetModified()
        putFastValue(state.id, state)
    }

    override fun <T> putFastValue(key: Long, value: T) {
        putBytes(key, ObjectSerializer.serialize(value))
    }

    /**
     * If no page has this id, currentPage stays null, so reads for a never-saved layer throw
     * instead of returning null.
     */
    override fun onBeginLoadLayer(id: Long) {
        currentPage = pages.find { page -> page.id == id }
    }

    /**
     * Reuses the page with this id or creates and registers an empty one.
     */
    override fun onBeginSaveLayer(id: Long) {
        currentPage = pages.find { page -> page.id == id }
        if (currentPage == null) {
            currentPage = Page(id)
            pages.add(currentPage!!)
        }
    }

    override fun onEndLoadLayer(id: Long) {
        currentPage = null

    }

    override fun onEndSaveLayer(id: Long) {
        currentPage = null
    }


    /**
     * If parsing throws, the existing pages stay and false is returned; if it yields null, pages
     * are cleared and false is returned.
     */
    fun fromJson(jsonstr : String): Boolean {
        try {
            val list =
                ObjectSerializer.fromJsonType(jsonstr,
                    object : TypeToken<ArrayList<Page>>() {}.type) as ArrayList<Page>?
            pages.clear()

            if (list != null) {
                for (p in list) {
                    // key2value is transient and excluded from JSON, so each parsed page must
                    // rebuild its index before use.
                    p.init()
                }
                pages.addAll(list)
                return true
            }

        } catch (e: Exception) {
            AppLogger.error(TAG, e)
        }
        return false
    }

    /**
     * Each page is written with its id and keyvalues only; the lookup index is skipped.
     */
    fun toJson() : String {
        return ObjectSerializer.toJson3(pages)
    }
}
