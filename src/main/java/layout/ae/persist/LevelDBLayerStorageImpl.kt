/*
 * Keeps layer state as bytes under long keys in a working database in rootDir's workstate_copy
 * directory, with rootDir's workstate directory as the committed copy. The constructor runs
 * initDB, which opens or recovers the working database and throws IllegalStateException if none
 * can be opened. Every typed getter and putter converts to or from bytes (ObjectSerializer binary
 * form, JSON, or UTF-8 text) and goes through getBytes or putBytes, which hold saveLock and need
 * an open working database. saveAndExit closes both databases, then either copies the working
 * directory over the committed one or restores it from the committed one. The begin/end and layer
 * hooks do nothing here.
 */
package layout.ae.persist

import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.ObjectSerializer

import java.lang.reflect.Type
import java.nio.charset.Charset

class LevelDBLayerStorageImpl (val isNewWork : Boolean,val isFastFormat: Boolean,val rootDir : String) : ILayerStorage {
    /**
     * Serializes every use of modifiedDB through getBytes, putBytes and saveAndExit, and the
     * opening sequence inside initDB.
     */
    private val saveLock = Any()
    /**
     * Both paths are derived once from rootDir through getMainStateDir and getModifiedDir;
     * zipState builds the same two subdirectory names under its own directory argument instead.
     */
    val srcWorkStateDir = getMainStateDir(rootDir)
    val modifiedWorkStateDir = getModifiedDir(rootDir)
    /**
     * Receives every read and write; it is null until initDB succeeds and null again after
     * closeDB.
     */
    var modifiedDB : SingleFileFastSerializeAEWorkPersist? = null //need close
    /**
     * Opened by initDB only once modifiedDB is open; in this class it is never read or written,
     * only closed.
     */
    var srcDB : SingleFileFastSerializeAEWorkPersist? = null //need close
    /**
     * Opening here means a constructed instance either has an initialized working database or the
     * constructor threw.
     */
    init {
        initDB()
    }

    override fun beginLoad() {

    }

    override fun beginSave(force: Boolean) {

    }

    /**
     * Only modifiedDB is checked because it is the only database read or written. After closeDB or
     * saveAndExit, every get and put throws here.
     */
    fun checkDBInit(){
        if(modifiedDB == null || !modifiedDB!!.isInited){
            throw IllegalStateException("db not initialized")
        }
    }
    /**
     * Each field is set to null after closing, so a second call does nothing and checkDBInit fails
     * from then on.
     */
    fun closeDB(){
        if(modifiedDB != null){
            modifiedDB!!.closeDB()
            modifiedDB = null
        }
        if(srcDB != null){
            srcDB!!.closeDB()
            srcDB = null
        }
    }
    override fun deleteAll() {
        FileUtils.deleteDirPath(srcWorkStateDir,true)
        FileUtils.deleteDirPath(modifiedWorkStateDir,true)
    }

    override fun deleteModified() {
        FileUtils.deleteDirPath(modifiedWorkStateDir, false);
    }

    override fun endLoad() {

    }

    override fun endSave() {
    }


    /**
     * Every typed getter ends here, so they all share the lock and the initialization check.
     */
    override fun getBytes(key: Long): ByteArray? {
        synchronized(saveLock) {
            checkDBInit()
            return modifiedDB!!.keyValueDB!!.getBytesByLongKey(key)
        }
    }

    /**
     * Returns null both when the key is absent and when it holds no bytes, so callers cannot tell
     * these cases apart from a stored null.
     */
    override fun <T> getFastValue(key: Long): T? {
        val bytes = getBytes(key)
        if(bytes != null){
            return ObjectSerializer.deserialize(bytes)
        }
        return null
    }

    override fun <T> getJsonValue(key: Long, type: Type): T? {
        val bytes = getBytes(key)
        if(bytes != null){
            return ObjectSerializer.fromJsonType(String(bytes,Charset.forName("UTF-8")),type)
        }
        return null
    }

    override fun <T> getJsonValue(key: Long, tClass: Class<T>): T? {
        val bytes = getBytes(key)
        if(bytes != null){
            val str = String(bytes, Charset.forName("UTF-8"))
            return ObjectSerializer.fromJson2(str,tClass)
        }
        return null
    }

    /**
     * An empty stored value reads back as null. For example, putString(k, "") followed by
     * getString(k) gives null, not "".
     */
    override fun getString(key: Long): String? {
        val bytes = getBytes(key)
        if(bytes != null && bytes.size > 0){
            return String(bytes, Charset.forName("UTF-8"))
        }
        return null
    }

    /**
     * For existing work, the working database is tried from three sources in order: the
     * workstate_copy directory as it is, then a fresh copy of the committed directory, then a copy
     * of rootDir's workstate_bkup. A copy that fails to open is deleted before the next source is
     * tried. If every source fails, it throws; on success the committed directory is also opened
     * as srcDB. For new work both databases are created directly, and the create paths pass true
     * as the last constructor argument where the recovery paths pass false.
     */
    fun initDB(){
        // 检查 modifiedDB 是否已经初始化
        if(modifiedDB != null && modifiedDB!!.isInited){
            return
        }

        synchronized(saveLock) {
            // 如果不是新工作，执行以下逻辑
            if (!isNewWork) {
                // 检查 modifiedWorkStateDir 是否有文件
                if (FileUtils.hasFiles(modifiedWorkStateDir)) {
                    AppLogger.error("WorkSpaceState","try to load db from modified dir:%s",modifiedWorkStateDir)
                    // 从 modifiedWorkStateDir 读取数据
                    modifiedDB =
                        SingleFileFastSerializeAEWorkPersist(
                            modifiedWorkStateDir,
                            false,
                            isFastFormat,
                            false
                        )
                    if (!modifiedDB!!.isInited) {
                        // 如果读取失败，则记录日志并设置 modifiedDB 为 null
                        AppLogger.error(
                            "WorkSpaceState",
                            "failed to open modified dir:%s",
                            modifiedWorkStateDir
                        )
                        modifiedDB = null
                    }else{
                        AppLogger.error("WorkSpaceState","success in loading db from modified dir:%s",modifiedWorkStateDir)

                    }
                }

                // 如果从 modifiedWorkStateDir 加载失败，尝试从 srcWorkStateDir 加载
                if (modifiedDB == null) {
                    if( FileUtils.hasFiles(srcWorkStateDir)){
                        AppLogger.error("WorkSpaceState","try to copy db from src:%s to modified :%s",srcWorkStateDir,modifiedWorkStateDir)
                        FileUtils.deleteDirPath(modifiedWorkStateDir, false) // 清理 modifiedWorkStateDir
                        FileUtils.copyDirByPath(srcWorkStateDir, modifiedWorkStateDir) // 复制数据
                        // 以 readOnly = false, create = false 打开 modifiedDB
                        modifiedDB =
                            SingleFileFastSerializeAEWorkPersist(
                                modifiedWorkStateDir,
                                false,
                                isFastFormat,
                                false
                            )
                        if (!modifiedDB!!.isInited) {
                            // 如果复制后打开失败，则记录日志并清理 modifiedWorkStateDir
                            AppLogger.error(
                                "WorkSpaceState",
                                "failed to open modified dir:%s",
                                modifiedWorkStateDir
                            )
                            FileUtils.deleteDirPath(modifiedWorkStateDir, false)
                            modifiedDB = null
                        }
                    }else{
                        AppLogger.error("WorkSpaceState","src db dir is empty,%s",srcWorkStateDir)
                    }
                }

                // 如果仍然失败，尝试从备份目录加载
                if (modifiedDB == null) {
                    // This source is reached only when neither the existing working directory nor
                    // a copy of the committed one gave an openable database.
                    val bkupDir = FileUtils.combineDir(rootDir,"workstate_bkup")
                    if(FileUtils.hasFiles(bkupDir)){ // 如果备份目录存在
                        FileUtils.deleteDirPath(modifiedWorkStateDir, false) // 首先清理 modifiedWorkStateDir
                        FileUtils.copyDirByPath(bkupDir, modifiedWorkStateDir) // 将备份目录复制到 modifiedWorkStateDir
                        // 以 readOnly = false, create = false 打开 modifiedDB
                        modifiedDB =
                            SingleFileFastSerializeAEWorkPersist(
                                modifiedWorkStateDir,
                                false,
                                isFastFormat,
                                false
                            )
                        if (!modifiedDB!!.isInited) {
                            // 如果复制后打开失败，则记录日志并清理 modifiedWorkStateDir
                            AppLogger.error(
                                "WorkSpaceState",
                                "failed to open modified dir:%s",
                                modifiedWorkStateDir
                            )
                            FileUtils.deleteDirPath(modifiedWorkStateDir, false)
                            modifiedDB = null
                        }
                    }
                }


                // 如果以上尝试都失败并且这是一个新工作，则创建新数据库
                if (modifiedDB == null) {
                    if (isNewWork) {
                        AppLogger.error(
                            "WorkSpaceState",
                            "create new db ,modified src:%s",
                            modifiedWorkStateDir
                        )
                        FileUtils.deleteDirPath(modifiedWorkStateDir, false) // 确保目录是干净的
                        modifiedDB =
                            SingleFileFastSerializeAEWorkPersist(
                                modifiedWorkStateDir,
                                false,
                                isFastFormat,
                                true
                            )
                        if (!modifiedDB!!.isInited) {
                            AppLogger.error(
                                "WorkSpaceState",
                                "failed to create new db,dir:"
                                    + modifiedWorkStateDir
                            )
                            modifiedDB = null
                        }
                    }
                }
                // 如果 modifiedDB 仍然为 null，则抛出异常
                if (modifiedDB == null || !modifiedDB!!.isInited) {
                    AppLogger.error("WorkSpaceState","failed to load db dir")
                    throw IllegalStateException(
                        "failed to load db dir:" + modifiedWorkStateDir
                    )
                } else {
                    //如果 modifiedDB 成功加载，则开启srcDB
                    srcDB =
                        SingleFileFastSerializeAEWorkPersist(
                            srcWorkStateDir,
                            true,isFastFormat,true
                        )
                }
            } else {
                // 如果是新工作，直接创建数据库
                modifiedDB =
                    SingleFileFastSerializeAEWorkPersist(
                        modifiedWorkStateDir,
                        false,
                        isFastFormat,true
                    )
                if (!modifiedDB!!.isInited) {
                    throw IllegalStateException(
                        "failed to create  modifieddb:"
                            + modifiedWorkStateDir
                    )
                }
                srcDB =
                    SingleFileFastSerializeAEWorkPersist(
                        srcWorkStateDir,
                        true,
                        isFastFormat,
                        true
                    )
                // The already opened modifiedDB is closed before throwing, so a failed
                // construction holds no open working database.
                if (!srcDB!!.isInited) {
                    modifiedDB!!.closeDB()
                    modifiedDB = null
                    throw IllegalStateException(
                        "failed to create srcdb:" + srcWorkStateDir
                    )
                }
            }
        }
    }


    /**
     * True when either directory holds files. For example, a work whose only data sits in
     * workstate_copy still counts as stored here.
     */
    override fun isCurrentStorage(): Boolean{
        return FileUtils.hasFiles(srcWorkStateDir) || FileUtils.hasFiles(modifiedWorkStateDir)
    }

    override fun needMigrate(): Boolean {
        return true
    }

    override fun onBeginLoadLayer(id: Long) {

    }

    override fun onBeginSaveLayer(id: Long) {

    }

    override fun onEndLoadLayer(id: Long) {

    }

    override fun onEndSaveLayer(id: Long) {

    }

    /**
     * Writes reach only the working database; the committed directory changes only when
     * saveAndExit copies over it.
     */
    override fun putBytes(key: Long, byteArray: ByteArray) {
        synchronized(saveLock) {
            checkDBInit()
            modifiedDB!!.keyValueDB!!.putBytesByLongKey(key,byteArray)
        }
    }

    /**
     * onPrepareSave runs before serialization, so anything it updates on the state is included in
     * the bytes stored under the state's id.
     */
    override fun <T :BaseState> putFastState(state: T) {
        state.onPrepareSave()
        putFastValue<T>(state.id,state)
    }

    override fun <T> putFastValue(key: Long, value: T) {
        val bs = ObjectSerializer.serialize(value)
        putBytes(key, bs)
    }

    /**
     * Same order as putFastState, but the state is stored as UTF-8 JSON, so it must be read back
     * with getJsonValue rather than getFastValue.
     */
    override fun <T: BaseState> putJsonState(state: T) {
        state.onPrepareSave()
        putJsonValue(state.id,state)
    }

    override fun <T> putJsonValue(key: Long, value: T) {
        val json = ObjectSerializer.toJson(value)
        putBytes(key,json.toByteArray(Charset.forName("UTF-8")))
    }

    override fun putString(key: Long, str: String) {
        putBytes(key, str.toByteArray(Charset.forName("UTF-8")))
    }

    /**
     * With saveModified, the working copy replaces the committed directory. Without it, the
     * working directory is reset from the committed one, and changes since the last save are
     * discarded. Both databases are closed before their directories are deleted and copied, which
     * also leaves this instance unable to get or put afterwards.
     */
    override fun saveAndExit(saveModified: Boolean) {
        synchronized(saveLock) {
            checkDBInit()
            closeDB()
            if (saveModified) {
                FileUtils.deleteDirPath(srcWorkStateDir, false)
                FileUtils.copyDirByPath(modifiedWorkStateDir, srcWorkStateDir)
            } else {
                FileUtils.deleteDirPath(modifiedWorkStateDir, false)
                FileUtils.copyDirByPath(srcWorkStateDir, modifiedWorkStateDir)
            }
        }
    }

    /**
     * True when ZipUtils returned an output path, false when it returned null.
     */
    fun zipDir(dirstozip: List<String>, destpath: String, pwd: String): Boolean {
        val outpath = ZipUtils.zipDirs(dirstozip, destpath, true, pwd)
        return outpath != null
    }
    /**
     * Zips the workstate and workstate_copy directories under pubDir, not under rootDir, into
     * pubDir's state.zip, deleting any earlier zip first. It returns the zip path, or an empty
     * string when zipping fails.
     */
    override fun zipState(pubDir: String, password: String): String {
        val zipfile = FileUtils.joinFilePath(pubDir, "state.zip")

        FileUtils.deleteFile(zipfile)
        val srcDir = FileUtils.combineDir(pubDir,"workstate")
        val modifyDir = FileUtils.combineDir(pubDir,"workstate_copy")

        if (!zipDir(ListUtils.asList(srcDir, modifyDir),zipfile, password)) {
            AppLogger.error(
                TAG,
                "failed to zip state dir,statedir:"
                    + srcDir
                    + ",bkdir:"
                    + modifyDir
            )
            return ""
        }
        return zipfile
    }

    private companion object {
        // Kept in the class: a top-level constant would give this file a facade class of the same
        // name as LevelDBLayerStorageImplKt.kt's.
        const val TAG = "LevelDBStorage"
    }
}
