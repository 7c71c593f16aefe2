/*
 * Stores values as JSON under string keys in a KeyValueDB opened from dbPath. init must run first:
 * until it sets db, reads return null, writes return false and deletes do nothing, and init throws
 * if the database cannot be opened. getValue treats a value that fails to decode as corrupt: it
 * logs the exception, deletes the key and returns null, so the next read finds nothing. The
 * version is just the number passed to the constructor.
 */
package layout.ae.persist

import android.text.TextUtils

import analytics.KeyValueDB
import app.util2.AppLogger
import app.util2.ObjectSerializer

class LevelDBStringPersist(val dbPath: String, private val verion : Int) : IStringPersist {
    var db: KeyValueDB? = null

    override fun close() {
        if (db != null) {
            db!!.shutdown()
        }
    }

    override fun deleteByKey(key: String) {
        if (db == null) {
            return
        }
        db!!.removeByKey(key)
    }

    override fun <T> getValue(key: String, tClass: Class<T>): T? {
        if (db == null) {
            return null
        }
        try {
            val value = db!!.getString(key)
            if (!TextUtils.isEmpty(value)) {
                return ObjectSerializer.fromJson2(value, tClass)
            }
        } catch (e: Exception) {
            AppLogger.exception("stringpersist", e)
            deleteByKey(key)
        }
        return null
    }

    override fun getVersion(): Int {
       return verion
    }

    override fun init() {
        db = KeyValueDB.getOrCreate(dbPath)
        if (!db!!.ensureOpen(false)) {
            throw java.lang.Exception("failed to opendb for path:" + dbPath)
        }
    }

    override fun <T> putValue(key: String, value: T): Boolean {
        if (db == null) {
            return false
        }
        val data = ObjectSerializer.toJson(value)
        db!!.putString(key, data)
        return true
    }
}
