/*
 * Stores values as JSON strings in a KeyValueDB under one directory, keyed by Longs converted to
 * bytes, through blocking calls. Construction follows the same pattern: openDBAndCheck accepts the
 * database only if key -1 decodes as workspace info. Otherwise init either clears the directory
 * and opens a repaired database, or leaves isInited false. The public reads and writes require
 * isInited; reads return null on failure, and writes return true or throw.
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
 * 用于将所有字段以json序列化到singlefile中
 *
 * 当前类用于提供同步接口
 *
 */
class SingleFileJsonSerializeAEWorkPersist(
    val rootDir: String,
    val repairOnFail: Boolean,
    val createNewIfNotExist: Boolean
) {
    /**
     * Assigned only when openDBAndCheck finds workspace info, so reading this lateinit property
     * after init has created a new database throws.
     */
    lateinit var workInfo: WorkSpaceState.WorkspaceInfo
    var keyValueDB: KeyValueDB? = null

    public var isInited = false

    init {
        AppLogger.info(JSON_SERIALIZE_TAG, "try to open db in " + rootDir)
        var cont = openDBAndCheck(rootDir)


        if (cont) {
            isInited = true
        } else {
            if (createNewIfNotExist) {
                AppLogger.info(JSON_SERIALIZE_TAG, "db not exits,so create a new one")
                // Clears the directory before opening a repaired database, discarding whatever
                // failed the check.
                FileUtils.deleteDirPath(rootDir, false)
                keyValueDB = KeyValueDB.openRepaired(rootDir)
                isInited = true
            } else {
                isInited = false
                AppLogger.info(JSON_SERIALIZE_TAG, "failed to open db:" + rootDir)
            }
        }
    }

    fun close() {
        closeDB()
        keyValueDB = null
    }

    /**
     * Shutdown is skipped when init failed; close then also nulls the reference.
     */
    fun closeDB() {
        if (isInited) {
            keyValueDB?.shutdown()
        }
    }

    /**
     * Reads the string stored under the byte form of key and decodes it as tClass; a null database
     * or any exception is logged and yields null.
     */
    fun <T> getValue(key: Long, tClass: Class<T>): T? {
        Preconditions.checkArgument(isInited, "db not initied")
        val k = LongToBytes.toBytes(key)
        try {
            Preconditions.checkArgument(keyValueDB != null, "keyValueDB is not created")
            var ret = keyValueDB!!.getStringByKey(k)
            return ObjectSerializer.fromJson2(ret, tClass)
        } catch (e: Exception) {
            AppLogger.info(JSON_SERIALIZE_TAG, "failed to get value for key:%d", key)
            AppLogger.error(JSON_SERIALIZE_TAG, e)
            return null
        }
    }

    /**
     * Returns true only when the directory has files, the database opens, ensureOpen(false) passes
     * and key -1 holds decodable workspace info; missing workspace info or an exception shuts the
     * database down and nulls keyValueDB.
     */
    fun openDBAndCheck(dbpath: String): Boolean {
        var cont = false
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
                }
                if (cont) {
                    var workspaceinfo: WorkSpaceState.WorkspaceInfo? = null
                    // This read happens during init while isInited is still false, so it goes
                    // to keyValueDB directly; any exception is logged by the catch below.
                    workspaceinfo = ObjectSerializer.fromJson2(
                        keyValueDB!!.getStringByKey(LongToBytes.toBytes(-1L)),
                        WorkSpaceState.WorkspaceInfo::class.java
                    )

                    cont = workspaceinfo != null

                    if (workspaceinfo != null) {
                        workInfo = workspaceinfo!!
                    } else {
                        keyValueDB!!.shutdown()
                        keyValueDB = null
                    }

                }
            } catch (e: Exception) {
                AppLogger.error(JSON_SERIALIZE_TAG, e)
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
     * Encodes the value with toJson3 and stores the string; returns true unless serializing or the
     * write throws.
     */
    fun <T> putValue(key: Long, value: T): Boolean {
        Preconditions.checkArgument(isInited, "db not initied")
        var valueBytes = ObjectSerializer.toJson3(value)

        keyValueDB!!.putStringByBytesKey(LongToBytes.toBytes(key), valueBytes)
        return true
    }

    /**
     * Type overload of getValue for generic targets, with the same isInited check and the same
     * null result on failure.
     */
    public fun <T> getValue(key: Long, type: Type): T? {
        Preconditions.checkArgument(isInited, "db not initied")
        val k = LongToBytes.toBytes(key)
        try {
            Preconditions.checkArgument(keyValueDB != null, "keyValueDB is not created")
            var ret = keyValueDB!!.getStringByKey(k)
            return ObjectSerializer.fromJsonType(ret, type)
        } catch (e: Exception) {
            AppLogger.info(JSON_SERIALIZE_TAG, "failed to get value for key:%d", key)
            AppLogger.error(JSON_SERIALIZE_TAG, e)
            return null
        }
    }
}
