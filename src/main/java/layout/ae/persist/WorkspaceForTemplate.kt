/*
 * Loads a saved template workspace from the JSON layer storage in tempDir when constructed, and
 * keeps its workspace info, composition state and owner as plain mutable properties. load reads
 * slot -1 for the workspace info and slot 0 for the composition, then has the composition load its
 * children from the same storage. All reads sit between beginLoad and endLoad. saveByFast writes
 * the same three pieces plus the children into another storage between beginSave and endSave, so
 * it needs a load that succeeded first.
 */
package layout.ae.persist

import android.content.Context

import com.airbnb.lottie.persist.LottieCompositionState
import com.elrirel.data.TYUserPublicInfo

import layout.ae.textmotion.TextMotionCompatibilityException

import app.util2.AppLogger

private val TAG = "StateForTemplate"

class WorkspaceForTemplate(val context: Context, val tempDir: String) {

    val layerstorage: ILayerStorage = PersistFactory.createPeristForJson(false, tempDir)

    var compositionMode: LottieCompositionState? = null

    var workspaceInfo: WorkSpaceState.WorkspaceInfo? = null

    var owner: TYUserPublicInfo? = null

    /**
     * Only logs a failed load, so the properties can stay null after construction. A version
     * rejection is not an exception at all: it makes load return false without logging.
     */
    init {
        try {
            load()
        } catch (e: Exception) {
            AppLogger.error(TAG, "failed to open db :$tempDir")
        }

    }

    fun load(): Boolean {

        layerstorage.beginLoad()

        try {
            workspaceInfo = layerstorage.getJsonValue(-1, WorkSpaceState.WorkspaceInfo::class.java)

            // a workspace saved by a newer version cannot be loaded
            workspaceInfo?.let {
                // For example, a stored version of kVersion + 1 clears compositionMode and owner
                // and returns false, but workspaceInfo keeps the value just read.
                if (it.version > WorkSpaceState.kVersion) {
                    compositionMode = null
                    owner = null
                    return false
                }
            }
            compositionMode = layerstorage.getJsonValue(0, LottieCompositionState::class.java)
            owner = WorkSpaceState.getOwner(layerstorage)
            // This plain Exception is not caught below, so it leaves load after endLoad runs; when
            // thrown from init it is only logged.
            if (compositionMode == null) {
                throw Exception("failed to load composition")
            } else {
                compositionMode!!.loadChildJson(layerstorage)
            }
        } catch (e: TextMotionCompatibilityException) {
            // Clears the partly loaded state so callers do not see a half-read workspace, then
            // rethrows.
            compositionMode = null
            owner = null
            throw e
        } finally {
            layerstorage.endLoad()
        }
        return true
    }

    /**
     * Both compositionMode and workspaceInfo must be non-null here. Otherwise the !! throws, and
     * the error is logged and rethrown after endSave.
     */
    fun saveByFast(persit: ILayerStorage) {
        persit.beginSave(true)

        try {
            persit.putFastState(compositionMode!!)
            persit.putFastValue(-1, workspaceInfo!!)
            WorkSpaceState.saveOwner(persit, owner)
            // Children are written after the parent state and owner, matching the order load reads
            // them back.
            compositionMode!!.saveChildFast(persit, true)
        } catch (e: Exception) {
            AppLogger.error(TAG, e)
            throw e
        } finally {
            persit.endSave()
        }
    }
}
