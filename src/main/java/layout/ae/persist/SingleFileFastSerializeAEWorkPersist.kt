/*
 * Wraps a KeyValueDB in one directory with blocking reads and writes of Long-keyed values, stored
 * either as serialized bytes or as JSON strings. The constructor calls openDBAndCheck, which
 * accepts a database only if key -1 decodes to workspace info in the format chosen by
 * isFastFormat. If that check fails, init either wipes the directory and opens a repaired database
 * or leaves isInited false. The public getters and putters check isInited first, while the private
 * byte read and doGetJsontValue skip that check so openDBAndCheck can use them during
 * construction.
 */
package layout.ae.persist

import analytics.KeyValueDB
import com.facebook.common.internal.Preconditions
import com.elrirel.utils.FileUtils
import java.lang.reflect.Type
import app.util2.AppLogger
import app.util2.LongToBytes
import app.util2.ObjectSerializer

/**
 * 当前类用于提供同步接口
 *
 */
class SingleFileFastSerializeAEWorkPersist(
    val rootDir: String,
    val repairOnFail: Boolean,
    val isFastFormat: Boolean,
    val createNewIfNotExist: Boolean
) {
    /**
     * Set only by openDBAndCheck from key -1; it stays null when init creates a new database.
     */
    var workInfo: WorkSpaceState.WorkspaceInfo? = null
    var keyValueDB: KeyValueDB? = null

    /**
     * Gates the public gets and puts; it is true after a successful open or after init creates a
     * new database.
     */
    public var isInited = false

    init {
        AppLogger.info(FAST_SERIALIZE_TAG, "try to open db in " + rootDir)
        var cont = openDBAndCheck(rootDir)


        if (cont) {
            isInited = true
        } else {
            if (createNewIfNotExist) {
                AppLogger.info(FAST_SERIALIZE_TAG, "db not exits,so create a new one")
                // The directory is cleared before opening, so existing data that failed the check
                // is discarded when createNewIfNotExist is true.
                FileUtils.deleteDirPath(rootDir, false)
                keyValueDB = KeyValueDB.openRepaired(rootDir)
                isInited = true
            } else {
                isInited = false
                AppLogger.info(FAST_SERIALIZE_TAG, "failed to open db:" + rootDir)
            }
        }


    }

    /**
     * Converts the Long to a byte key and deserializes the stored bytes; a missing database or any
     * read or decode exception is logged and yields null, so callers cannot tell an absent key
     * from a failure.
     */
    private fun <T> doGetFastValue(key: Long): T? {
        val k = LongToBytes.toBytes(key)
        try {
            Preconditions.checkArgument(keyValueDB != null, "keyValueDB is not created")
            var ret = keyValueDB!!.getBytesByKey(k)
            return ObjectSerializer.deserialize(ret)
        } catch (e: Exception) {
            AppLogger.info(FAST_SERIALIZE_TAG, "failed to get value for key:%d", key)
            AppLogger.error(FAST_SERIALIZE_TAG, e)
            return null
        }

    }


    fun close() {
        closeDB()
        keyValueDB = null
    }

    /**
     * Shuts down only when init succeeded; close also drops the reference after this.
     */
    fun closeDB() {
        if (isInited) {
            keyValueDB?.shutdown()
        }
    }

    /**
     * JSON counterpart of doGetFastValue: it reads the stored string and decodes it as tClass,
     * returning null on any exception, and does not check isInited.
     */
    fun <T> doGetJsontValue(key: Long, tClass: Class<T>): T? {
        val k = LongToBytes.toBytes(key)
        try {
            Preconditions.checkArgument(keyValueDB != null, "keyValueDB is not created")
            var ret = keyValueDB!!.getStringByKey(k)
            return ObjectSerializer.fromJson2(ret, tClass)
        } catch (e: Exception) {
            AppLogger.info(FAST_SERIALIZE_TAG, "failed to get value for key:%d", key)
            AppLogger.error(FAST_SERIALIZE_TAG, e)
            return null
        }

    }

    fun <T> getFastValue(key: Long): T? {
        Preconditions.checkArgument(isInited, "db not initied")
        return doGetFastValue(key)
    }

    fun <T> getValue(key: Long, tClass: Class<T>): T? {
        Preconditions.checkArgument(isInited, "db not initied")
        return doGetJsontValue(key, tClass)
    }

    /**
     * Returns true only when the path has files, the database opens, ensureOpen(false) succeeds
     * and key -1 decodes to workspace info; every false result after opening shuts the database
     * down and leaves keyValueDB null.
     */
    fun openDBAndCheck(dbpath: String): Boolean {
        var cont = false
        // An empty or missing directory skips opening entirely, leaving init to decide whether to
        // create a new database.
        if (FileUtils.hasFiles(dbpath)) {
            try {
                keyValueDB = KeyValueDB.getOrCreateWithOptions(
                    dbpath,
                    repairOnFail,
                    createNewIfNotExist
                )
                if (keyValueDB == null) {
                    cont = false
                    return cont
                } else {
                    cont = keyValueDB!!.ensureOpen(false)
                    if (!cont) {
                        keyValueDB!!.shutdown()
                        keyValueDB = null
                    }
                }
                if (cont) {
                    var workspaceinfo: WorkSpaceState.WorkspaceInfo? = null
                    // The workspace info is decoded in the encoding this instance was configured
                    // for: serialized bytes when isFastFormat is set, a JSON string otherwise.
                    if (isFastFormat) {
                        workspaceinfo = doGetFastValue(-1L)
                    } else {
                        workspaceinfo = doGetJsontValue(
                            -1L,
                            WorkSpaceState.WorkspaceInfo::class.java
                        )
                    }

                    cont = workspaceinfo != null

                    if (workspaceinfo != null) {
                        workInfo = workspaceinfo
                    } else {
                        keyValueDB!!.shutdown()
                        keyValueDB = null
                    }

                }
            } catch (e: Exception) {
                AppLogger.error(FAST_SERIALIZE_TAG, e)
                cont = false
                keyValueDB?.shutdown()
                keyValueDB = null

            }

        } else {
            cont = false
        }
        return cont
    }


    /**
     * Writes serialized bytes, so values should be read back with getFastValue, since both
     * getValue overloads read JSON strings.
     */
    fun <T> putFastValue(key: Long, value: T): Boolean {
        Preconditions.checkArgument(isInited, "db not initied")
        var valueBytes = ObjectSerializer.serialize(value)

        // The result is always true; nothing here catches errors from serializing or from putRaw.
        keyValueDB!!.putRaw(LongToBytes.toBytes(key), valueBytes)
        return true
    }

    fun <T> putJsonValue(key: Long, value: T): Boolean {
        Preconditions.checkArgument(isInited, "db not initied")
        var valueBytes = ObjectSerializer.toJson3(value)

        keyValueDB!!.putStringByBytesKey(LongToBytes.toBytes(key), valueBytes)
        return true
    }

    /**
     * Overload for generic targets: it decodes the stored JSON string with a reflection Type,
     * checks isInited like the Class variant, and returns null on any exception.
     */
    public fun <T> getValue(key: Long, type: Type): T? {
        Preconditions.checkArgument(isInited, "db not initied")
        val k = LongToBytes.toBytes(key)
        try {
            Preconditions.checkArgument(keyValueDB != null, "keyValueDB is not created")
            var ret = keyValueDB!!.getStringByKey(k)
            return ObjectSerializer.fromJsonType(ret, type)
        } catch (e: Exception) {
            AppLogger.info(FAST_SERIALIZE_TAG, "failed to get value for key:%d", key)
            AppLogger.error(FAST_SERIALIZE_TAG, e)
            return null
        }
    }
}
