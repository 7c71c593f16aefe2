package layout.ae.persist

import java.lang.reflect.Type

/**
 * Key-value store for layer state keyed by long ids; values are raw bytes, UTF-8 strings, JSON or
 * fast-serialized objects.
 */
interface ILayerStorage {
    /*
    *
    * begin to load this state,prepare all resource
    * */
    fun beginLoad()

    /*
    *
    *  begin to save ,prepare all resource
    * */
    fun beginSave(force: Boolean)

    fun deleteAll()
    fun deleteModified()
    fun isCurrentStorage() : Boolean
    fun needMigrate() : Boolean

    /*
    *
    * end load state
    *
    * */
    fun endLoad()

    /*
    *
    *  end  save this state,this state may have data changed
    *
    * */
    fun endSave()

    /**
     * Returns null when the key is absent.
     */
    fun getBytes(key: Long): ByteArray?

    fun <T> getFastValue(key: Long): T?

    fun <T> getJsonValue(key: Long, type: Type): T?

    fun <T> getJsonValue(key: Long, tClass: Class<T>): T?

    fun getString(key: Long): String?
    /*
    * called when begin load a new layer
    * */
    fun onBeginLoadLayer(id: Long)
    /*
   * called when begin save a new layer
   * */
    fun onBeginSaveLayer(id: Long)
    /*
    * called when end load a layer
    * */
    fun onEndLoadLayer(id: Long)
    /*
   * called when end save a layer
   * */
    fun onEndSaveLayer(id: Long)

    /**
     * Overwrites any existing value under the same key.
     */
    fun putBytes(key: Long, byteArray: ByteArray)

    fun <T : BaseState> putFastState(state: T)

    fun <T> putFastValue(key: Long, value: T)

    fun <T : BaseState> putJsonState(state: T)

    fun <T> putJsonValue(key: Long, value: T)

    fun putString(key: Long, str: String)

    /**
     * When saveModified is true the working copy replaces the saved state, otherwise the saved
     * state replaces the working copy.
     */
    fun saveAndExit(saveModified:Boolean)
    fun zipState(rootDir:String,password :String) : String
}
