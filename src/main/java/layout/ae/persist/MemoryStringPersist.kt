/*
 * Keeps values as given, unserialized, in a Hashtable, so nothing outlives the instance, and init
 * and close do nothing. getValue ignores tClass and casts unchecked, so a wrong type fails only
 * where the caller uses the result.
 */
package layout.ae.persist

import java.util.Hashtable

class MemoryStringPersist( private val version: Int = 0) : IStringPersist {
    private val key2data  = Hashtable<String, Any?>()

    override fun init() {

    }

    override fun getVersion(): Int {
        return version;
    }

    override fun close() {

    }

    override fun deleteByKey(key: String) {
        key2data.remove(key)
    }

    override fun <T> getValue(key: String, tClass: Class<T>): T? {
        val data = key2data.get(key)
        if( data != null){
            return data as T
        }
        return null
    }

    override fun <T> putValue(key: String, value: T): Boolean {
        key2data.put(key, value)
        return true
    }

}
