/*
 * Keeps keyed byte values for a tree of pages on disk, each page being a protobuf map from Long
 * keys to ByteString that is stored twice, as a main file and a backup file under the modified
 * directory, which init seeds from the source directory. Loading and saving are sessions:
 * beginLoad or beginSave pushes the main page, onBeginLoadLayer or onBeginSaveLayer pushes nested
 * pages, and getters and putters act on the page at the top of the stack. The matching end calls
 * pop pages, and a save writes a popped page when it is modified or forced. A weak-reference cache
 * keyed by page id lets a reopened page skip the disk. saveAndExit then copies one directory over
 * the other, to keep or to discard the edits.
 */
package layout.ae.persist

import com.airbnb.lottie.proto.`PageProto$Page`
import com.google.protobuf.ByteString
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ObjectSerializer
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.Stack

private const val TAG = "FileSystemStorage"

/**
 * Layer storage on the file system.
 * Every page is written as a main file and a backup file in the modified files dir;
 * on reading, both are parsed and missing values are restored from the backup.
 * */
class FileSystemLayerStorageImpl(val rootDir: String, val readonly: Boolean) : ILayerStorage {

    /**
     * The bottom entry is the main page for the whole session; the top entry is the page that
     * every read and write goes to.
     */
    private val pageStack = Stack<PageData>()

    /**
     * Page id 0 is the main page, so it uses the files "main" and "main_bk" rather than "0" and
     * "0_bk".
     */
    private var mainId = 0L

    /**
     * Weak references let pages that are off the stack be collected; a collected page is read from
     * disk again.
     */
    private val pageid2cache = HashMap<Long, WeakReference<PageData>>()

    private val srcFilesDir: String = FileUtils.combineDir(rootDir, "filedbs")

    private val modifiedFilesDir: String = FileUtils.combineDir(rootDir, "filedbs_modified")

    private val mainPagePath: String = FileUtils.combinePath(modifiedFilesDir, "main")

    private val mainBkPagePath: String = "${mainPagePath}_bk"

    /**
     * Set and cleared by beginLoad and endLoad under the instance lock; beginSave and saveAndExit
     * reject calls while it is set.
     */
    var durationLoading = false

    var durationSave = false

    /**
     *  when set, pages are written on save even if they are not modified
     */
    var isForceSave = false
        get() = field

    /**
     * Cleared by beginSave and set by writePageData when either native write reports failure, so
     * it covers every page written in one save session.
     */
    var pageWriteFailed = false
        private set

    /**
     * Counts files deleted by readByteArrayFromFile after a CRC failure; nothing here resets it.
     */
    var crcErrorCount = 0

    var enableCache = true

    /**
     * When false, pages start empty and writePageData only clears the modified flag without
     * touching the files.
     */
    var enableDisk = true

    init {
        if (!readonly) {
            // The copy runs only when the modified directory has no files, so earlier edits are
            // not overwritten; a readonly instance never copies.
            if (!FileUtils.hasFiles(modifiedFilesDir)) {
                FileUtils.copyDirByPath(srcFilesDir, modifiedFilesDir)
            }
        }
    }

    /**
     * Returns a mutable copy of the page map, because PageData adds entries to it; a parse failure
     * is logged and gives null.
     */
    private fun byteArray2HashMap(data: ByteArray): HashMap<Long, ByteString>? {
        try {
            val pageproto = `PageProto$Page`.parseFrom(data)
            val srconline = pageproto?.let {
                HashMap(it.id2DataMap)
            }
            return srconline
        } catch (e: Exception) {
            AppLogger.error(TAG, "data2hash failed to ")
            AppLogger.logException(TAG, e)
        }
        return null
    }

    private fun cache(id: Long, data: PageData) {
        if (enableCache) {
            pageid2cache[id] = WeakReference(data)
        }
    }

    /**
     * For example, page 42 maps to "42_bk" in the modified directory, and page 0 maps to
     * mainBkPagePath.
     */
    private fun getBakFile(id: Long): String {
        if (id == mainId) {
            return mainBkPagePath
        }
        return FileUtils.combinePath(modifiedFilesDir, "${id}_bk")
    }

    private fun getFromCache(id: Long): PageData? {
        if (enableCache) {
            return pageid2cache[id]?.get()
        }
        return null
    }

    private fun getLayerFile(id: Long): String {
        if (id == mainId) {
            return mainPagePath
        }
        return FileUtils.combinePath(modifiedFilesDir, "${id}")
    }

    /**
     * Gives null for a file that is not readable. On a CRC failure the file is deleted and
     * counted, so later reads treat it as missing; other exceptions propagate.
     */
    private fun readByteArrayFromFile(path: String): ByteArray? {
        try {
            if (FileUtils.isReadableFile(path)) {
                val bytes = NativeMethods.readProjectData(path)
                return bytes
            }
        } catch (e: FileUtils.CrcException) {
            AppLogger.error(TAG, "crc not correct,$path")
            crcErrorCount++
            FileUtils.deleteFile(path)
        }
        return null
    }

    /**
     * A cached page is returned as is. Otherwise both files are read, and the copies that parse
     * decide the page: neither gives an empty page, only the backup gives a page whose init
     * restores data from it, only the main copy serves as both maps, and both give the main map as
     * data merged into the backup.
     */
    private fun readPageOrCreateNew(id: Long): PageData {
        val cache = getFromCache(id)
        if (cache != null) {
            return cache
        }
        val pagedata = if (enableDisk) {
            val path = getLayerFile(id)
            val bkpath = getBakFile(id)
            val maindata = readByteArrayFromFile(path)
            val bkdata = readByteArrayFromFile(bkpath)
            var main1Hash = if (maindata != null) {
                byteArray2HashMap(maindata)
            } else {
                null
            }
            var bk2Hash = if (bkdata != null) {
                byteArray2HashMap(bkdata)
            } else {
                null
            }
            // when only one copy could be parsed, it serves as both main and backup data
            if (main1Hash == null && bk2Hash == null) {
                AppLogger.error(TAG, "both main and bk data are empty for page :$id")
                // This early return skips cache(), so the next request for this page reads the
                // disk again.
                return PageData(id)
            } else if (main1Hash == null) {
                PageData(id, bk2Hash!!, hashMapOf())
            } else if (bk2Hash == null) {
                PageData(id, main1Hash!!, main1Hash!!)
            } else {
                PageData(id, bk2Hash!!, main1Hash!!)
            }

        } else {
            // With the disk disabled, every page starts empty and is cached like a page read from
            // disk.
            val main1Hash: HashMap<Long, ByteString> = hashMapOf()
            val bk2Hash: HashMap<Long, ByteString> = hashMapOf()
            PageData(id, bk2Hash, main1Hash)
        }
        cache(id, pagedata)
        return pagedata

    }

    private fun removeCache(id: Long) {
        pageid2cache.remove(id)
    }

    override fun beginLoad(){
        synchronized(this) {
            if (durationSave) {
                throw IllegalStateException("during save,cannot load")
            }
            if (durationLoading) {
                throw IllegalStateException("beginload already call")
            }
            durationLoading = true
            if (pageStack.size != 0) {
                throw IllegalStateException("pagestack is not empty for beginload")
            }
            // The main page sits at the bottom, so reads before any onBeginLoadLayer go to it.
            pageStack.push(readPageOrCreateNew(mainId))
        }
    }

    override fun beginSave(force: Boolean) {
        synchronized(this){
            if (durationSave) {
                throw IllegalStateException("beginsavel call twice")
            }
            if (durationLoading) {
                throw IllegalStateException("cannot call save on during loading")
            }
            // The force flag lasts for the whole session and is consulted by endSave and by every
            // onEndSaveLayer.
            isForceSave = force
            pageWriteFailed = false
            durationSave = true
            if (pageStack.size != 0) {
                throw IllegalStateException("pagestack is not empty for save")
            }
            pageStack.push(readPageOrCreateNew(mainId))
        }
    }

    override fun deleteAll() {
        // The cache is cleared so that no page survives the deleted files.
        pageid2cache.clear()
        FileUtils.deleteDirPath(srcFilesDir, true)
        FileUtils.deleteDirPath(modifiedFilesDir, true)
    }

    override fun deleteModified() {
        pageid2cache.clear()
        FileUtils.deleteDirPath(modifiedFilesDir, false)
    }

    /**
     * The main page is popped without a write, but repairs made by readData or getFastValue leave
     * it modified; if it is still cached, the next save session gets that same instance and writes
     * it.
     */
    override fun endLoad(){
        synchronized(this) {
            if (!durationLoading) {
                throw IllegalStateException("should call beginload first")
            }
            durationLoading = false
            if (pageStack.size != 1) {
                throw IllegalStateException("pagestack:${pageStack.size} should be 1 on finish loading all")
            }
            val top = pageStack.pop()
        }
    }

    override fun endSave() {
        synchronized(this) {
            if (!durationSave) {
                throw IllegalStateException("begin save not call")
            }
            durationSave = false
            if (pageStack.size != 1) {
                throw IllegalStateException("page size:${pageStack.size} is not 1")
            }
            val data = pageStack.pop()
            // An empty main page is never written, so its files on disk stay as they were.
            if (data.isEmpty()) {
                return
            }
            if (isForceSave || data.modified) {
                // The page is cached before the write, so even after a failed write the in-memory
                // copy is still served.
                cache(mainId, data)
                data.writePageData(mainId)
            }
        }
    }

    /**
     * reads the backup data of the current page, only allowed during loading
     */
    fun getBkBytes(key: Long): ByteArray? {
        synchronized(this) {
            if (!durationLoading) {
                throw IllegalStateException("fetch data only when during loading")
            }
            if (pageStack.size <= 0) {
                throw IllegalStateException("page stack is empty")
            }
            // Reads only the backup map of the top page, with no fallback to the main map.
            val value = pageStack.peek().readBkData(key)
            return value?.toByteArray()
        }
    }

    override fun getBytes(key: Long): ByteArray? {
        synchronized(this) {
            if (!durationLoading) {
                throw IllegalStateException("fetch data only when during loading")
            }
            if (pageStack.size <= 0) {
                throw IllegalStateException("page stack is empty")
            }
            // readData falls back to the backup map and copies a found value into the main map,
            // marking the page modified.
            val value = pageStack.peek().readData(key)
            return value?.toByteArray()
        }
    }

    val currentBakFile: String
        get() = getBakFile(pageStack.peek().pageId)

    val currentMainFile:String
        get() = getLayerFile(pageStack.peek().pageId)

    /**
     * If the main bytes fail to deserialize, the backup is tried. A successful backup value is
     * written back into the main data of the current page.
     */
    override fun <T> getFastValue(key: Long): T? {
        // Any exception, including a state error from getBytes, leads to the backup path; there
        // getBkBytes repeats the same state checks, and a failure to deserialize the backup
        // propagates.
        try {
            val value = getBytes(key)
            if (value != null) {
                return ObjectSerializer.deserialize(value) as T
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "get fast fail,try bk data for key:$key")
            val bkValue = getBkBytes(key)
            if (bkValue != null) {
                val result = ObjectSerializer.deserialize(bkValue) as T
                AppLogger.error(TAG, "succeed ,so update date using bkdata for $key")
                // putData has no session check, so the repair works during loading; it updates
                // both maps and is written when this page is next saved.
                synchronized(this) { pageStack.peek().putData(key, ByteString.copyFrom(bkValue)) }
                return result
            }
        }
        return null
    }

    /**
     * This overload has no backup fallback: any failure is logged and gives null.
     */
    override fun <T> getJsonValue(key: Long, type: Type): T? {
        try {
            val value = getBytes(key)
            if (value != null) {
                val json = String(value, AppUtils.UTF8)
                return ObjectSerializer.fromJsonType(json, type)
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "failed to get json for key:$key, type:$type")
            AppLogger.logException(TAG, e)
        }
        return null
    }

    /**
     * Follows getFastValue, but decodes UTF-8 JSON for both the main and the backup bytes.
     */
    override fun <T> getJsonValue(key: Long, tClass: Class<T>): T? {
        try {
            val value = getBytes(key)
            if (value != null) {
                val json = String(value, AppUtils.UTF8)
                return ObjectSerializer.fromJson2(json, tClass) as T
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "get fast fail,try bk data for key:$key")
            val bkValue = getBkBytes(key)
            if (bkValue != null) {
                val json = String(bkValue!!, AppUtils.UTF8)
                val result = ObjectSerializer.fromJson2(json, tClass) as T
                AppLogger.error(TAG, "succeed ,so update date using bkdata for $key")
                synchronized(this) { pageStack.peek().putData(key, ByteString.copyFrom(bkValue!!)) }
                return result
            }
        }
        return null
    }

    /**
     * There is no catch here, so state exceptions from getBytes reach the caller.
     */
    override fun getString(key: Long): String? {
        val value = getBytes(key)
        if (value != null) {
            return String(value, AppUtils.UTF8)
        }
        return null
    }

    override fun isCurrentStorage(): Boolean {
        return FileUtils.hasFiles(srcFilesDir) || FileUtils.hasFiles(modifiedFilesDir)
    }

    override fun needMigrate(): Boolean {
        return false
    }

    /**
     * There is no session flag check, only that a root page exists; the pushed page receives reads
     * until onEndLoadLayer.
     */
    override fun onBeginLoadLayer(id: Long){
        synchronized(this) {
            if (pageStack.size <= 0) {
                throw IllegalStateException("page stack is 0 on loading page")
            }
            pageStack.push(readPageOrCreateNew(id))
        }
    }

    override fun onBeginSaveLayer(id: Long) {
        synchronized(this) {
            if (pageStack.size <= 0) {
                throw IllegalStateException("pagestack is empty for save layer:$id")
            }
            pageStack.push(readPageOrCreateNew(id))
        }
    }

    override fun onEndLoadLayer(id: Long) {
        synchronized(this) {
            if (pageStack.size <= 0) {
                throw IllegalStateException("pagestack is empty on end loading layer")
            }
            // Pops whatever is on top without comparing its id with the argument and without
            // writing it.
            val top = pageStack.pop()
        }
    }

    override fun onEndSaveLayer(id: Long) {
        synchronized(this) {
            if (pageStack.isEmpty()) {
                throw IllegalStateException("pagestack is empty")
            }
            val top = pageStack.pop()
            // Unbalanced layer calls are caught here, since save pairs must close in the order
            // they opened.
            if (top.pageId != id) {
                throw IllegalStateException("pageid is not equal,top:${top.pageId}, curid:$id")
            }
            if (top.isEmpty()) {
                return
            }
            // The page is written under the same rule as endSave; the layer id picks its files.
            if (isForceSave || top.modified) {
                cache(id, top)
                top.writePageData(id)
            }
        }
    }

    override fun putBytes(key: Long, byteArray: ByteArray) {
        synchronized(this) {
            // Writes are allowed only in a save session and go to the top page.
            if (!durationSave) {
                throw IllegalStateException("should during save on save data")
            }
            if (pageStack.size <= 0) {
                throw IllegalStateException("page stack is empty")
            }
            pageStack.peek().putData(key, ByteString.copyFrom(byteArray))
        }
    }

    override fun <T : BaseState> putFastState(state: T) {
        state.onPrepareSave()
        state.resetModified()
        // state.id is the storage key, so each state overwrites its own slot in the current page.
        putFastValue(state.id, state)

    }

    override fun <T> putFastValue(key: Long, value: T) {
        val bytes = ObjectSerializer.serialize(value)
        // The serializer result is unwrapped with !!, so a null result throws
        // NullPointerException.
        putBytes(key, bytes!!)
    }

    override fun <T : BaseState> putJsonState(state: T) {
        state.onPrepareSave()
        state.resetModified()
        putJsonValue(state.id, state)
    }

    override fun <T> putJsonValue(key: Long, value: T) {
        val json = ObjectSerializer.toJson(value)
        val bytes = json.toByteArray(AppUtils.UTF8)
        putBytes(key, bytes)
    }

    override fun putString(key: Long, str: String) {
        val bytes = str.toByteArray(AppUtils.UTF8)
        putBytes(key, bytes)
    }

    override fun saveAndExit(saveModified: Boolean) {
        // There is no lock here; the flags only reject calls made while a session is open.
        if (durationLoading || durationSave) {
            throw IllegalStateException("only save all on finish loading and saving data")
        }
        // The cache is cleared first so that later reads see the copied files rather than the old
        // pages.
        pageid2cache.clear()
        if (saveModified) {
            // true promotes the edited pages to the source directory; false overwrites the edits
            // with the source copy.
            FileUtils.copyDirByPath(modifiedFilesDir, srcFilesDir)
        } else {
            FileUtils.copyDirByPath(srcFilesDir, modifiedFilesDir)
        }
    }

    fun zipDir(dirstozip: List<String>, destpath: String, pwd: String): Boolean {
        val path = ZipUtils.zipDirs(dirstozip, destpath, true, pwd)
        return path != null
    }

    /**
     * Zips the filedbs and filedbs_modified folders under pubDir, not under rootDir, into a fresh
     * state.zip, giving an empty string when zipping fails.
     */
    override fun zipState(pubDir: String, password: String): String {
        val filepath = FileUtils.combinePath(pubDir, "state.zip")
        FileUtils.deleteFile(filepath)
        val statedir = FileUtils.combineDir(pubDir, "filedbs")
        val bkdir = FileUtils.combineDir(pubDir, "filedbs_modified")
        if (!zipDir(listOf(statedir, bkdir), filepath, password)) {
            AppLogger.error(TAG, "failed to zip state dir,statedir:${statedir},bkdir:${bkdir}")
            return ""
        }
        return filepath
    }

    inner class PageData(
        val pageId: Long,
        var backdata: HashMap<Long, ByteString> = hashMapOf(),
        var data: HashMap<Long, ByteString> = hashMapOf()
    ) {
        var modified = false

        /**
         * For example, data {1:a} with backdata {1:b, 2:c} differs in size, so modified becomes
         * true, and the loop leaves backdata {1:a, 2:c}, so key 2 can still be read through the
         * fallback. When both arguments are the same map, sizes match and nothing changes.
         */
        init {
            if (data.isEmpty()) {
                if (!backdata.isEmpty()) {
                    AppLogger.error(TAG, "restore back data from main for page:${pageId}")
                    data.putAll(backdata)
                    modified = true
                }
            } else {
                if (data.size != backdata.size) {
                    modified = true
                }
                for (entry in data.entries) {
                    val key = entry.key
                    val byteString = entry.value
                    backdata[key] = byteString
                }
            }
        }

        fun isEmpty(): Boolean {
            return data.isEmpty()
        }

        /**
         * Identical bytes are skipped only while the page is unmodified; after the first change
         * every put writes to both maps.
         */
        fun putData(id: Long, bs: ByteString) {
            val orignalData = data[id]
            if (!modified) {
                if (bs.same(orignalData)) {
                    return
                }
            }
            data[id] = bs
            backdata[id] = bs
            modified = true
        }

        fun readBkData(id: Long): ByteString? {
            return backdata[id]
        }

        fun readData(id: Long): ByteString? {
            val res = data[id]
            if (res != null) {
                return res
            }
            val bkVariable = backdata[id]
            if (bkVariable != null) {
                //NOTE: update using backdata
                data[id] = bkVariable
                modified = true
            }
            return bkVariable
        }

        /**
         * Both maps are written, the main one to the layer file and the backup map to the _bk
         * file; if either write fails, modified stays true and pageWriteFailed is set.
         */
        fun writePageData(id: Long) {
            if (!enableDisk) {
                modified = false
                return
            }
            val main2Builder = `PageProto$Page`.newBuilder().putAllId2Data(data)
            val bk2Builder = `PageProto$Page`.newBuilder().putAllId2Data(backdata)
            val mainData = main2Builder.build().toByteArray()
            val bkData = bk2Builder.build().toByteArray()
            val path = getLayerFile(id)
            val bkpath = getBakFile(id)
            val mainres = NativeMethods.saveProjectData(path, mainData)
            val bkres = NativeMethods.saveProjectData(bkpath, bkData)
            if (!mainres || !bkres) {
                pageWriteFailed = true
                return
            }
            modified = false
        }
    }
}
