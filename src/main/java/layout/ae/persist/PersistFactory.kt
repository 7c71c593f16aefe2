/*
 * Chooses which layer storage backs a work directory and copies a work from an older storage into
 * the newest one. New works always get the file-system storage. For existing works the factory
 * builds a file-system storage on the directory and asks whether the directory already holds that
 * format; if not, it falls back to a LevelDB storage whose second flag differs between the plain
 * and JSON variants. The read-only, validity, delete and zip helpers reuse these selections.
 * Migration reads workspace info (key -1) and composition (key 0) inside beginLoad/endLoad, then
 * writes them inside beginSave/endSave, and deletes the partial copy if saving fails.
 */
package layout.ae.persist

import com.airbnb.lottie.persist.LottieCompositionState
import com.elrirel.data.TYUserPublicInfo
import app.util2.AppLogger

/**
 * full support persist of old version
 */
object PersistFactory {
    /**
     * 创建最新版本的存储,用于迁移
     */
    fun createLatestStorageForMigrate(rootDir: String): ILayerStorage {
        // The second argument is false, the same value the writable selections pass, whereas
        // createReadOnlyPerist passes true.
        return FileSystemLayerStorageImpl(rootDir, false)
    }

    /**
     * create a perist for given work
     * if work is a new created work,then we create filesystemlayerstorageimpl,else we try filesystemlayerstorageimpl first,
     * and fall back to the leveldb storage
     *
     */
    public fun createPerist(isNewWork: Boolean, rootDir: String): ILayerStorage {
        // A new work has nothing to probe, so the file-system storage is returned without calling
        // isCurrentStorage.
        if (isNewWork) {
            return FileSystemLayerStorageImpl(rootDir, false)
        }
        val fs = FileSystemLayerStorageImpl(rootDir, false)
        if (fs.isCurrentStorage()) {
            return fs
        }
        // Reached only when the directory is not in the file-system format; the flags false, true
        // differ from createPeristForJson only in the second.
        return LevelDBLayerStorageImpl(false, true, rootDir)
    }

    /**
     * create a perist for given work
     * if work is a new created work,then we create filesystemlayerstorageimpl,else we try filesystemlayerstorageimpl first,
     * and fall back to the leveldb storage
     *
     */
    public fun createPeristForJson(isNewWork: Boolean, rootDir: String): ILayerStorage {
        if (isNewWork) {
            return FileSystemLayerStorageImpl(rootDir, false)
        }
        val fs = FileSystemLayerStorageImpl(rootDir, false)
        if (fs.isCurrentStorage()) {
            return fs
        }
        // Same selection as createPerist, except that the LevelDB fallback gets false as its
        // second flag.
        return LevelDBLayerStorageImpl(false, false, rootDir)
    }

    /**
     * Read-only counterpart of createPerist for existing works: the file-system storage gets true
     * as its second argument, and the LevelDB fallback takes the same flags as createPerist's.
     */
    public fun createReadOnlyPerist(rootDir: String): ILayerStorage {
        val fs = FileSystemLayerStorageImpl(rootDir, true)
        if (fs.isCurrentStorage()) {
            return fs
        }
        return LevelDBLayerStorageImpl(false, true, rootDir)
    }

    /**
     * Opens the existing work through the writable selection and asks it to delete modified data;
     * any exception is logged and swallowed, so callers get no failure signal.
     */
    public fun deleteModified(rootDir: String) {
        try {
            val db = createPerist(false, rootDir)
            db.deleteModified()
        } catch (e: Exception) {
            AppLogger.error(PERSIST_FACTORY_TAG, e)
        }
    }

    /**
     * A directory counts as valid when whichever storage the read-only selection returns reports
     * isCurrentStorage; for a directory not in the file-system format, that storage is the LevelDB
     * one.
     */
    public fun isValidProject(rootDir: String): Boolean {
        val db = createReadOnlyPerist(rootDir)
        return db.isCurrentStorage()
    }

    /**
     * 迁移老版本的数据到新的存储部件
     */
    @Throws(Exception::class)
    public fun migrateFrom(old: ILayerStorage, newone: ILayerStorage) {
        AppLogger.info(PERSIST_FACTORY_TAG, "start to migrate old to newonew")
        val start = System.currentTimeMillis()
        val comp: LottieCompositionState
        val ws: WorkSpaceState.WorkspaceInfo
        // beginLoad runs before the owner read and the try, and endLoad runs in finally, so
        // loading is ended even when the version checks or the composition load throw.
        old.beginLoad()
        val owner: TYUserPublicInfo? = WorkSpaceState.getOwner(old)
        try {
            // Key -1 holds the workspace info; requireSupportedVersion receives it before the
            // explicit comparison against kVersion below.
            ws = WorkSpaceState.requireSupportedVersion(
                old.getFastValue(-1L)
            )

            comp = old.getFastValue<LottieCompositionState>(0L)!!
            AppLogger.info(PERSIST_FACTORY_TAG, "start to load workspace,version:%d", ws.version)
            if (ws.outputMediaSetting == null) {
                AppLogger.info(PERSIST_FACTORY_TAG, "workspace outputsetting is null")
                // Works saved without an output setting get a default one, so the migrated copy
                // always carries one.
                ws.outputMediaSetting = OutputMediaSetting()
            }

            if (ws.version > WorkSpaceState.kVersion) {
                throw Exception("current app is too old to open this work")
            }
            AppLogger.info(PERSIST_FACTORY_TAG, "current last id:%d", ws.lastId)

            AppLogger.info(PERSIST_FACTORY_TAG, "start to load composition")
            if (comp == null) {
                throw Exception("failed to load composition")
            }
            AppLogger.info(PERSIST_FACTORY_TAG, "start to load composition")
            // Child layers are read from the old storage while it is still in load mode, which is
            // why this runs before endLoad.
            comp.loadChildFast(old)
        } finally {
            old.endLoad()
        }

        // Runs after the old storage is released and before anything is written, so the new
        // storage receives the migrated composition.
        comp.migrateFromOldIfNeed()
        var sucess = false
        var e: Throwable? = null
        try {
            // The inner catch logs and rethrows; the outer catch keeps the throwable so the timing
            // line is logged before it is thrown again.
            newone.beginSave(true)
            try {
                // Values go under the same keys they were read from: -1 for workspace info, then
                // the owner, then the composition state and its children.
                newone.putFastValue(-1L, ws)
                WorkSpaceState.saveOwner(newone, owner)

                newone.putFastState(comp)
                comp.saveChildFast(newone, true)
                sucess = true
            } catch (e1: Exception) {
                AppLogger.error(PERSIST_FACTORY_TAG, e1)
                throw (e1)
            } finally {
                newone.endSave()
            }


        } catch (ex: Throwable) {
            e = ex
        }

        if (e != null) {
            AppLogger.info(
                PERSIST_FACTORY_TAG,
                "finish migrating old to newonew,suc:" + sucess + ",timeconsumed:" + (System.currentTimeMillis() - start)
            )
            // sucess becomes true only after every write completes, so any failure clears the new
            // storage instead of leaving a partial work.
            if (!sucess) {
                newone.deleteAll()
            }
            throw e
        } else {
            AppLogger.info(
                PERSIST_FACTORY_TAG,
                "finish migrating old to newonew,suc:" + sucess + ",timeconsumed:" + (System.currentTimeMillis() - start)
            )
        }


        return
    }

    /**
     * Zips through the read-only selection, passing rootDir and password to that storage's
     * zipState and returning its string.
     */
    public fun zipState(rootDir: String, password: String): String {
        val db = createReadOnlyPerist(rootDir)
        return db.zipState(rootDir, password)
    }
}
