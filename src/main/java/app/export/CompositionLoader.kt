/*
 * Loads a saved workspace from disk, blocking the caller, and rebuilds it as a LottieComposition.
 * The storage is opened first and moved to the newest format if it needs that. Then the workspace
 * is registered with CacheManager. Reading happens between beginLoad and endLoad, and a workspace
 * saved at a lower version is raised to the current one.
 */
package app.export

import android.content.Context
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.persist.LottieCompositionState
import com.elrirel.mode.CacheManager
import com.elrirel.utils.FileUtils
import layout.ae.persist.ILayerStorage
import layout.ae.persist.PersistFactory
import layout.ae.persist.WorkSpaceState

val buildLabel: String = "Build"

/**
 * 从工作区目录同步载入合成（含磁盘 IO）。
 */
fun loadComposition(context: Context, rootdir: String, onlyForShare: Boolean): LottieComposition {
    val factory = PersistFactory
    // Replaced by the migrated storage below, so every later read comes from the latest format.
    var persistStorage: ILayerStorage = factory.createPerist(false, rootdir)
    // 旧格式的存储先迁移到最新格式
    if (persistStorage.needMigrate()) {
        val newVerSave = factory.createLatestStorageForMigrate(rootdir)
        factory.migrateFrom(persistStorage, newVerSave)
        persistStorage = newVerSave
    }
    CacheManager.setWorkspace(FileUtils.getDirName(rootdir), rootdir)

    // The finally block makes sure endLoad runs even when a lookup or a cast below throws.
    persistStorage.beginLoad()
    val comp: LottieComposition
    try {
        // Key -1 holds the workspace info and key 0 the composition state; a missing state stops
        // the load.
        val info = WorkSpaceState.requireSupportedVersion(
            persistStorage.getFastValue(-1L) as WorkSpaceState.WorkspaceInfo?
        )
        val state = persistStorage.getFastValue(0L) as LottieCompositionState?
            ?: throw IllegalStateException("failed to load composition state")
        state.loadChildFast(persistStorage)

        comp = LottieComposition(context, false, rootdir, state)
        comp.P = onlyForShare
        comp.load()
        // 低版本的工作区升级到当前版本
        val version = info!!.version
        val kVersion = WorkSpaceState.kVersion
        if (version < kVersion) {
            comp.setSize(version, kVersion)
            info.version = WorkSpaceState.kVersion
        }
        comp.setPreviewCacheEnabled(false)
    } finally {
        persistStorage.endLoad()
    }
    return comp
}
