/*
 * Replaces an image layer's clip with a cutout result the user produces in a separate screen.
 * startCutout takes a snapshot of the composition, root model, clip, clip times, ref count and
 * undo manager, then opens one of two screens; each screen's callback passes that snapshot and its
 * result (bitmaps or an output path) on to saveCutoutAsync. That method writes the result into the
 * effects controller's resource directory on a background pool and registers it as a resource.
 * Back on the main thread it swaps the clip through an undoable SwapMaskAction, but only if
 * isLayerStillValid confirms the snapshot still holds. On any failure the new resource is removed,
 * analytics is finished with a reason and, for automatic runs, a toast is shown.
 */
package cutout

import android.graphics.Bitmap
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.gifmaker.MyGifMaker
import com.elrirel.utils.FileUtils
import com.elrirel.utils.undos.MyUndoManager
import app.animation.timeline.LayerClip
import app.ixbetix.CutoutLauncher
import app.ixbetix.MatteLauncher2
import app.drawable.DrawableCreator
import app.analytics.LayerFeatureTracker
import app.analytics.ToolUsageTracker
import app.picker.LoadingDialog
import app.util2.AppLogger
import app.util2.ThreadPools
import kotlin.jvm.JvmStatic
import layout.ae.persist.WorkSpaceState
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object ImageLayerCutout {
    @JvmStatic
    fun startCutout(
        workspace: EditorView,
        layer: ImageLayer,
        automatic: Boolean,
    ): Boolean {
        // Returns false without opening anything when a prerequisite is missing. Returns true once
        // a screen is opened; the cutout itself is applied later from that screen's callback, so
        // true does not mean the layer changed.
        val activity = workspace.activity ?: return false
        val composition = workspace.composition ?: return false
        val workspaceState = workspace.workspaceState ?: return false
        val currentResource = layer.getAudioResource() ?: return false
        val effectsController = workspace.effectsController ?: return false
        val fm = activity.supportFragmentManager
        // A fragment manager whose state is already saved or destroyed cannot commit a new screen,
        // so the launch is refused rather than attempted.
        if (activity.isFinishing || activity.isDestroyed ||
            fm.isStateSaved() || fm.isDestroyed() ||
            layer.isMusicLayer()
        ) return false

        val resourceHolder = DrawableCreator.createCustomDrawable(currentResource)
        val featureName = LayerFeatureTracker.layerTypeName(layer)
        val analytics = ProductAnalytics.startCreation("cutout", featureName)
        val undoManager = workspace.redoManager
        // These values are captured before the screen opens so that isLayerStillValid can later
        // detect any edit made while the user was in the cutout screen.
        val oldModel = composition.getRootModel()
        val expectedCompositionId = composition.state.id
        val expectedResourceRefCount = currentResource.getResource().getRefCount()
        val expectedBeginTime = currentResource.beginTime
        val expectedEndTime = currentResource.endTime

        // The bitmap path goes through onPngProcessed and always writes a PNG; the other path goes
        // through saveGeneratedPicture with a generated file path and type. The automatic flag
        // becomes rollbackOnFailure further down the chain.
        if (resourceHolder.i() == 1) {
            MatteLauncher2.launchMatteFragment(
                workspace.getCurrentIndex(),
                0L,
                resourceHolder,
                null,
                activity,
                { transferred: Bitmap?, newPhoto: Bitmap?, original: Bitmap? ->
                    onPngProcessed(
                        analytics,
                        activity,
                        effectsController,
                        automatic,
                        workspaceState,
                        layer,
                        undoManager,
                        composition,
                        workspace,
                        expectedCompositionId,
                        oldModel,
                        currentResource,
                        expectedBeginTime,
                        expectedEndTime,
                        expectedResourceRefCount,
                        transferred,
                        newPhoto,
                        original
                    )
                },
            ).apply {
                this.analytics = analytics
                // An automatic cutout runs the one-key matting as soon as the frame is loaded.
                pendingAction = automatic
            }
        } else {
            // Maps the layer's current keyframe time into clip time, then turns it into the sample
            // index handed to the cutout screen.
            val currentTimeOnComposition = layer.mapToResourceTime(layer.getCurrentKeyframeTime())
            val timeToSampleIndex = layer.timeToSampleIndex(currentTimeOnComposition)
            // A null launcher result means no screen was opened, so startCutout reports failure
            // instead of leaving the analytics session waiting for a callback.
            val cutout = CutoutLauncher.createCutoutWithCallback(
                workspace.getCurrentIndex(),
                resourceHolder,
                activity,
                timeToSampleIndex,
            ) { outputPath, outputType ->
                saveGeneratedPicture(
                    analytics,
                    effectsController,
                    automatic,
                    activity,
                    workspaceState,
                    layer,
                    undoManager,
                    composition,
                    workspace,
                    expectedCompositionId,
                    oldModel,
                    currentResource,
                    expectedBeginTime,
                    expectedEndTime,
                    expectedResourceRefCount,
                    outputPath,
                    outputType,
                )
            } ?: return false
            // The screen reports into the same analytics session that saveCutoutAsync later
            // finishes.
            cutout.setEventTracker(analytics)
            cutout.setPendingFeather(automatic)
        }
        return true
    }

    private fun applyCutoutInTransaction(
        workspaceState: WorkSpaceState,
        rollbackOnFailure: Boolean,
        layer: ImageLayer,
        undoManager: MyUndoManager,
        composition: LottieComposition,
        view: EditorView,
        expectedCompositionId: Long,
        oldModel: CompositionModel,
        currentResource: LayerClip,
        expectedBeginTime: Double,
        expectedEndTime: Double,
        expectedResourceRefCount: Long,
        activity: FragmentActivity,
        resourceHolder: ResourceHolder,
        addScaleAction: Boolean,
    ): Boolean {
        // The result is carried out of the transaction block in a local variable; it stays false
        // when validation rejects the edit.
        var applied = false
        workspaceState.runEditTransaction {
            applied = applyLayerReplacement(
                rollbackOnFailure, layer, addScaleAction, resourceHolder,
                undoManager, composition, view, workspaceState, expectedCompositionId,
                oldModel, currentResource, expectedBeginTime,
                expectedEndTime, expectedResourceRefCount, activity
            )
        }
        return applied
    }

    private fun applyLayerReplacement(
        rollbackOnFailure: Boolean,
        layer: ImageLayer,
        addScaleAction: Boolean,
        resourceHolder: ResourceHolder,
        undoManager: MyUndoManager,
        composition: LottieComposition,
        view: EditorView,
        workspaceState: WorkSpaceState,
        expectedCompositionId: Long,
        oldModel: CompositionModel,
        currentResource: LayerClip,
        expectedBeginTime: Double,
        expectedEndTime: Double,
        expectedResourceRefCount: Long,
        activity: FragmentActivity,
    ): Boolean {
        // The snapshot is re-checked because the edit is applied asynchronously and the user may
        // have changed the layer, clip or composition meanwhile. A false result means nothing was
        // changed.
        if (!isLayerStillValid(
                composition, view, workspaceState, expectedCompositionId, oldModel,
                layer, currentResource, expectedBeginTime,
                expectedEndTime, expectedResourceRefCount,
                undoManager, activity,
            )
        ) return false
        // The old clip is read again here, after validation has confirmed it is still the
        // snapshot's currentResource.
        val oldResource = layer.getAudioResource()
        // onPngProcessed passes true and saveGeneratedPicture passes false, so the argument order
        // of the LayerClip constructor depends on which screen produced the result.
        val newResource =
            if (addScaleAction) LayerClip(layer, resourceHolder)
            else LayerClip(resourceHolder, layer)
        with(ImageLayerTool.SwapMaskAction(layer, oldResource, newResource)) {
            if (rollbackOnFailure) {
                // The action is registered first so it can be withdrawn if applying it fails.
                val ticket = undoManager.addRollbackable(this)
                try {
                    perform()
                } catch (throwable: Exception) {
                    try {
                        // Undo runs only if perform got as far as installing newResource;
                        // otherwise it would reverse a swap that never happened.
                        if (layer.getAudioResource() === newResource) undo()
                    } finally {
                        // The registered action is withdrawn even if undo itself throws, so no
                        // undo entry is left for a failed swap.
                        undoManager.rollbackAddedAction(ticket)
                    }
                    // Rethrowing lets saveCutoutAsync record the failure as apply_failed and
                    // remove the new resource.
                    throw throwable
                } finally {
                    // The ticket is released on success and on failure alike.
                    undoManager.releaseRollbackableAdd(ticket)
                }
            } else {
                // Without rollback the action is added only after perform returns, so a throwing
                // perform leaves no undo entry.
                perform()
                undoManager.add(this)
            }
        }
        return true
    }

    private fun saveGeneratedPicture(
        analytics: ToolUsageTracker,
        effectsController: ResourceManager,
        rollbackOnFailure: Boolean,
        activity: FragmentActivity,
        workspaceState: WorkSpaceState,
        layer: ImageLayer,
        undoManager: MyUndoManager,
        composition: LottieComposition,
        view: EditorView,
        expectedCompositionId: Long,
        oldModel: CompositionModel,
        currentResource: LayerClip,
        expectedBeginTime: Double,
        expectedEndTime: Double,
        expectedResourceRefCount: Long,
        outputPath: String?,
        outputType: MyGifMaker.eGeneratePictureType?,
    ) {
        // For example, Gif gives ".gif"; a null or unlisted type gives null and is treated as
        // missing output.
        val outputExtension = when (outputType) {
            MyGifMaker.eGeneratePictureType.Video -> ".webm"
            MyGifMaker.eGeneratePictureType.Gif -> ".gif"
            MyGifMaker.eGeneratePictureType.Webp -> ".webp"
            MyGifMaker.eGeneratePictureType.PNG -> ".png"
            else -> null
        }
        // Nothing is written and no toast is shown here; only the analytics session is closed.
        if (outputPath == null || outputExtension == null) {
            analytics.finish("failure", "output_missing")
            return
        }
        saveCutoutAsync(
            analytics, effectsController, rollbackOnFailure, activity,
            workspaceState, layer, undoManager, composition, view,
            expectedCompositionId, oldModel, currentResource,
            expectedBeginTime, expectedEndTime, expectedResourceRefCount,
            outputExtension, false,
        ) { output ->
            val source = File(outputPath)
            // copyTo does not overwrite an existing target and throws if one is there. The source
            // is deleted only after the copy succeeds, so a failed copy leaves the generated file
            // in place.
            source.copyTo(output)
            source.delete()
        }
    }

    private fun onPngProcessed(
        analytics: ToolUsageTracker,
        activity: FragmentActivity,
        effectsController: ResourceManager,
        showPendingFeather: Boolean,
        workspaceState: WorkSpaceState,
        layer: ImageLayer,
        undoManager: MyUndoManager,
        composition: LottieComposition,
        view: EditorView,
        expectedCompositionId: Long,
        oldModel: CompositionModel,
        currentResource: LayerClip,
        expectedBeginTime: Double,
        expectedEndTime: Double,
        expectedResourceRefCount: Long,
        transferred: Bitmap?,
        replacement: Bitmap?,
        original: Bitmap?,
    ) {
        // Only the replacement bitmap is required; without it the session ends at once with
        // processing_failed.
        if (replacement == null) {
            analytics.finish("failure", "processing_failed")
            return
        }
        // The dialog stays up through the background write and is dismissed in the main-thread
        // step's finally block.
        val dialog = LoadingDialog(activity)
        dialog.setStyle(LoadingDialog.STYLE_LOADING)
        dialog.show()
        // check turns a false return from compress into an IllegalStateException, which
        // saveCutoutAsync handles as a write failure.
        saveCutoutAsync(
            analytics, effectsController, showPendingFeather, activity,
            workspaceState, layer, undoManager, composition, view,
            expectedCompositionId, oldModel, currentResource,
            expectedBeginTime, expectedEndTime, expectedResourceRefCount,
            ".png", true, dialog,
        ) { output ->
            FileOutputStream(output).use { fileOutputStream ->
                check(
                    replacement.compress(
                        Bitmap.CompressFormat.PNG, 100, fileOutputStream
                    )
                )
            }
        }
    }

    private fun saveCutoutAsync(
        analytics: ToolUsageTracker,
        effectsController: ResourceManager,
        rollbackOnFailure: Boolean,
        activity: FragmentActivity,
        workspaceState: WorkSpaceState,
        layer: ImageLayer,
        undoManager: MyUndoManager,
        composition: LottieComposition,
        view: EditorView,
        expectedCompositionId: Long,
        oldModel: CompositionModel,
        currentResource: LayerClip,
        expectedBeginTime: Double,
        expectedEndTime: Double,
        expectedResourceRefCount: Long,
        outputExtension: String,
        addScaleAction: Boolean,
        dialog: LoadingDialog? = null,
        writeOutput: (File) -> Unit,
    ) {
        // The file is written off the main thread; the layer is updated back on the main thread.
        ThreadPools.submitNonNetwork {
            analytics.report("write", "start")
            // Each cutout gets a random file name. For example, a PNG becomes
            // resDir/cutout-<uuid>.png before FileUtils.addAeExt adjusts the path; the adjusted
            // path is the one written and registered.
            val output =
                File(effectsController.resDir, "cutout-${UUID.randomUUID()}$outputExtension")
            val writeOutputPath = output.path
            val addAeExt = FileUtils.addAeExt(writeOutputPath)
            val outputFile = File(addAeExt)
            val holder = try {
                writeOutput(outputFile)
                // An empty file counts as a failed write, even when writeOutput returned normally.
                check(outputFile.length() > 0)
                effectsController.getOrCreateResource(outputFile.path, false).also {
                    analytics.report("write", "success")
                }
            } catch (throwable: Exception) {
                // A partly written file is deleted, and a null holder tells the main-thread step
                // that the write failed.
                outputFile.delete()
                AppLogger.error("ImageLayerCutout", throwable)
                analytics.report("write", "failure", "write_failed")
                null
            }
            ThreadPools.postOnMain {
                // The reason starts as write_failed when there is no holder and stays null only on
                // full success. Later steps overwrite it with context_changed or apply_failed.
                var failureReason = if (holder == null) "write_failed" else null
                try {
                    if (holder != null) {
                        try {
                            analytics.report("apply", "start")
                            // A false result means isLayerStillValid rejected the snapshot and
                            // nothing was changed.
                            if (!applyCutoutInTransaction(
                                    workspaceState, rollbackOnFailure, layer,
                                    undoManager, composition, view,
                                    expectedCompositionId, oldModel,
                                    currentResource, expectedBeginTime,
                                    expectedEndTime, expectedResourceRefCount,
                                    activity, holder, addScaleAction,)
                            ) failureReason = "context_changed"
                        } catch (throwable: Exception) {
                            failureReason = "apply_failed"
                            AppLogger.error("ImageLayerCutout", throwable)
                        }
                    }
                } finally {
                    // The dialog is dismissed even if applying throws something other than an
                    // Exception.
                    dialog?.dismiss()
                }
                if (holder != null) {
                    // A resource that was written but never applied is removed. Saving runs only
                    // when the removal actually took place.
                    if (failureReason != null && effectsController.tryRemoveResource(holder)) {
                        effectsController.saveModified()
                    }
                    // The apply step is reported only when there was something to apply. For
                    // example, a good write with a stale snapshot reports apply failure with
                    // context_changed.
                    analytics.report(
                        "apply",
                        if (failureReason == null) "success" else "failure",
                        failureReason
                    )
                }
                // The creation session is always finished here, exactly once for each callback.
                analytics.finish(if (failureReason == null) "success" else "failure", failureReason)
                // Only automatic runs show a toast, and only while the activity can still display
                // one. A changed target gets its own message; every other reason shares the
                // unavailable message.
                if (rollbackOnFailure && failureReason != null &&
                    !activity.isFinishing && !activity.isDestroyed
                ) {
                    Toast.makeText(
                        activity,
                        if (failureReason == "context_changed") R.string.ai_cutout_target_changed
                        else R.string.ai_cutout_unavailable,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    // True while the workspace, composition, layer and its clip are unchanged since the cutout started.
    private fun isLayerStillValid(
        composition: LottieComposition,
        view: EditorView,
        workspaceState: WorkSpaceState,
        expectedCompositionId: Long,
        oldModel: CompositionModel,
        layer: ImageLayer,
        currentResource: LayerClip,
        expectedBeginTime: Double,
        expectedEndTime: Double,
        expectedResourceRefCount: Long,
        undoManager: MyUndoManager,
        activity: FragmentActivity,
    ): Boolean {
        // Identity checks confirm that the same open composition, root model and workspace state
        // are still attached to this view.
        if (!composition.isOpen() || view.composition !== composition ||
            view.workspaceState !== workspaceState ||
            composition.state.id != expectedCompositionId ||
            composition.getRootModel() !== oldModel
        ) return false
        // The layer must still be in the snapshot's layer list by identity; an equal but different
        // layer does not count.
        var layerStillExists = false
        for (timelineLayer in oldModel.getLayerList()) {
            if (timelineLayer === layer) {
                layerStillExists = true
                break
            }
        }
        // The clip's times are compared for exact equality because they were copied from the same
        // fields. Any change to the clip, its times, its resource ref count or the undo manager,
        // an open undo group, or a finishing activity rejects the edit.
        return layerStillExists && layer.getAudioResource() === currentResource &&
                currentResource.beginTime == expectedBeginTime &&
                currentResource.endTime == expectedEndTime &&
                currentResource.getResource().getRefCount() == expectedResourceRefCount &&
                view.redoManager === undoManager && !undoManager.hasOpenGroup() &&
                !activity.isFinishing && !activity.isDestroyed
    }
}
