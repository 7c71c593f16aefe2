/*
 * Lists the scene's 3D cameras as rendered tiles. The user can add a camera through
 * CameraChooseUI, delete one while more than one remains, and open time-range or property panels
 * for a camera. Every add, delete and time-range change goes to workspace.redoManager as a
 * UserAction, and its perform and undo post a change on notifyObj. The init block subscribes a
 * WeakUiListener to that same object, so each such post reloads the list from
 * scene3d.getCameras(). onDestroy must run to end that subscription.
 */
package layout.ae.ui.scene3d

import com.airbnb.lottie.persist.CameraState
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.TextPaint
import android.view.Gravity
import android.widget.Toast
import app.camera2.Camera2
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.elrirel.R
import com.elrirel.utils.UserAction
import app.layer.renderer.TimeRange
import app.callback.ActionCallback
import java.lang.ref.WeakReference
import app.camera.CameraPropertyGroup
import layout.ae.ui.layer.CompositeTimeRangeUI
import layout.common.BaseAddDeleteUIFrame
import callbacks.EditorView
import analytics.BitmapPool
import analytics.NotificationCenter
import app.util2.AppUtils
import app.util2.ListUtils
import app.ui.TextLayoutUtils

class CameraAddUI(val workspace: EditorView, context: Context): BaseAddDeleteUIFrame<Camera2>(context, R.string.camera_title) {
    val scene3d = workspace.videoEditView.composition.getScene3D()
    /**
     * buildMenuItems reuses this list on every call, so a list it returned earlier is cleared and
     * refilled the next time it runs.
     */
    val menuitems = ArrayList<MenuItem2<Camera2?>>(10)
    /**
     * Identity token for NotificationCenter: init observes it, the undo actions post on it, and
     * onDestroy releases it.
     */
    val notifyObj = Any()
    val textPaint = TextPaint()
    val gapBetweenText = AppUtils.scaleIntDp(5)

    init {
        // the scene always needs at least one camera
        if (scene3d.getCameras().size < 1) {
            scene3d.createCamera(0)
        }
        // The listener holds this UI only weakly, so the subscription alone does not keep it
        // alive.
        NotificationCenter.observeObject(notifyObj, WeakUiListener(this))
    }

    /**
     * Takes a pooled ARGB bitmap, and for a null value returns it without drawing. Text is centred
     * horizontally, and the y values are baselines, which is why rect.height() is added after
     * centring the block.
     */
    override fun renderBitmap(width: Int, height: Int, value: Camera2?): Bitmap {
        val bmp = BitmapPool.obtainArgb8888(width, height)
        if (value != null) {
            val canvas = Canvas(bmp)
            textPaint.color = Color.WHITE
            textPaint.textSize = AppUtils.scaleIntDp(16).toFloat()
            val rect = Rect()
            val str = getCameraName(value)
            val activeCamera = scene3d.getActiveCamera()
            textPaint.getTextBounds(str, 0, str.length, rect)
            val textHeight = TextLayoutUtils.measureTextHeight(textPaint)
            val centerX = (width - rect.width()) / 2

            if (activeCamera == value) {
                val activeTip = "(${context.getString(R.string.camera_active)})"
                val tipRect = Rect()
                textPaint.getTextBounds(activeTip, 0, activeTip.length, tipRect)
                val tipCenterX = (width - tipRect.width()) / 2
                // Centres a two-line block of height textHeight*2+gap. For height 100, textHeight
                // 20, gap 5 and rect height 15: (100-40-5)/2 = 27 by integer division, plus 15
                // gives baseline 42, and the tip line sits at 42+15+5 = 62.
                val nameCenterY = (height - textHeight * 2 - gapBetweenText) / 2 + rect.height()
                val activeCenterY = nameCenterY + rect.height() + gapBetweenText
                canvas.drawText(str, centerX.toFloat(), nameCenterY.toFloat(), textPaint)
                canvas.drawText(activeTip, tipCenterX.toFloat(), activeCenterY.toFloat(), textPaint)
            } else {
                // Single line: with height 100, textHeight 20 and rect height 15, the baseline is
                // 40+15 = 55.
                val nameCenterY = (canvas.height - textHeight) / 2 + rect.height()
                canvas.drawText(str, centerX.toFloat(), nameCenterY.toFloat(), textPaint)
            }
        }
        return bmp
    }

    /**
     * WeakUiListener calls this whenever notifyObj is posted, so undo and redo show the current
     * camera list.
     */
    fun refreshItems() {
        setItems(scene3d.getCameras())
    }

    override fun onPause() {

    }

    /**
     * Reloads from scene3d instead of keeping its own list, so the tiles match the scene each time
     * the screen becomes active.
     */
    override fun setActive(initAdd: Boolean) {
        setItems(scene3d.getCameras())
    }

    fun openCameraProperties(value: Camera2) {
        val panel = CameraPropertyGroup(workspace, value)
        workspace.bindLayerView(panel, scene3d)
    }

    override fun onDestroy() {
        NotificationCenter.stopObservingObject(notifyObj)
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    /**
     * The chooser creates the camera. This callback only shows it and records an AddCameraAction,
     * whose undo removes the camera from scene3d and whose perform adds it again.
     */
    override fun onAddClick() {
        workspace.settings.push(CameraChooseUI(context, workspace, object : ActionCallback<Camera2> {
            override fun doAction(value: Camera2?) {
                if (value != null) {
                    addItem(value)
                    workspace.redoManager.add(AddCameraAction(scene3d, value, notifyObj))
                }
            }
        }))
    }

    override fun onHideClick() {
        workspace.settings.popUntil(this)
    }

    override fun onResume() {

    }

    /**
     * The number is the camera's 1-based position in scene3d.getCameras(), so names shift when an
     * earlier camera is removed. If the camera is not in the list, index ends at the list size.
     * Example: the third camera, not orthographic, gets the perspective label followed by 3.
     */
    fun getCameraName(value: Camera2): String {
        var index = 0
        for (camera in scene3d.getCameras()) {
            if (camera == value) {
                break
            }
            index++
        }
        if (value.cameraState.cameraType == CameraState.kCameraType_Ortho) {
            return "${context.getString(R.string.camera_orthoname)} ${index + 1}"
        } else {
            return "${context.getString(R.string.camera_persponame)} ${index + 1}"
        }
    }

    /**
     * A null item gets an empty list. Otherwise there are two entries, time range and properties,
     * and their actions skip a null value.
     */
    override fun buildMenuItems(item: Camera2?): MutableList<MenuItem2<Camera2?>> {
        if (item == null) return ListUtils.emptyList()
        menuitems.clear()
        val timeRange = MenuItem2<Camera2?>()
        timeRange.label = context.getString(R.string.light_timerange)
        timeRange.action = object : ActionCallback<Camera2?> {
            override fun doAction(value: Camera2?) {
                if (value != null) {
                    openTimeRange(value)
                }
            }
        }
        menuitems.add(timeRange)

        val property = MenuItem2<Camera2?>()
        property.label = context.getString(R.string.camera_property)
        property.action = object : ActionCallback<Camera2?> {
            override fun doAction(value: Camera2?) {
                if (value != null) {
                    openCameraProperties(value)
                }
            }
        }
        menuitems.add(property)

        return menuitems
    }

    /**
     * Passes an effective end to the editor. camera.endTime stays null until the user picks a
     * different end.
     */
    fun openTimeRange(camera: Camera2) {
        var end = camera.endTime
        // An unset end time is shown as the value of composition.getEndTime().
        end = end ?: workspace.composition.getEndTime()

        val bt = CompositeTimeRangeUI(context, workspace, camera.startTime, end, object : TimeRange {
            var oldStart = 0.0
            // Snapshot taken in onBegin, so notifyTimeRange can record the range the edit started
            // from; oldEnd may be null.
            var oldEnd: Double? = 0.0
            override fun getStartTime(): Double {
                return camera.startTime
            }

            override fun getEndTime(): Double {
                return camera.endTime ?: workspace.composition.getEndTime()
            }

            override fun setTimeRange(start: Double, end: Double) {
                // Writes endTime only when the chosen end differs from the effective one. Example:
                // composition end 10 and endTime null; the user moves start to 2 and leaves end at
                // 10, so endTime stays null and only startTime changes.
                if ((camera.endTime ?: workspace.composition.getEndTime()) != end) {
                    camera.endTime = end
                }
                camera.startTime = start
                workspace.composition.invalidate()
            }

            override fun notifyTimeRange(notifyOBject: Any, oldStart: Double, oldEnd: Double) {
                // Uses the fields captured in onBegin, not the oldStart and oldEnd parameters, and
                // takes the camera's current values as the new state.
                workspace.redoManager.add(CameraTimeRangeAction(camera, workspace, this.oldStart, this.oldEnd, camera.startTime, camera.endTime, notifyOBject))
            }

            override fun onBegin() {
                oldStart = camera.startTime
                oldEnd = camera.endTime
            }

        })
        workspace.settings.push(bt)
    }

    /**
     * While exactly one camera remains, shows a centred toast and refuses. Otherwise the camera is
     * removed from scene3d here, before returning true, and a RemoveCameraAction is recorded. A
     * null item returns true without touching the scene.
     */
    override fun canDelete(item: Camera2?): Boolean {
        if (scene3d.getCameras().size == 1) {
            Toast.makeText(context, R.string.scene_musthaveonecamera, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
            return false
        }
        if (item != null) {
            scene3d.removeCamera(item)
            workspace.redoManager.add(RemoveCameraAction(scene3d, item, notifyObj))
        }
        return true
    }

    /**
     * Holds notifyObj weakly so a stored action does not keep a closed UI alive. If the object has
     * been collected, the scene still changes but no refresh is posted.
     */
    class AddCameraAction(private val scene3d: Scene3DLayer, private val camera: Camera2, notiyObj: Any): UserAction() {
        private val notifyRef = WeakReference(notiyObj)
        override fun perform() {
            scene3d.addCamera(camera)
            val obj = notifyRef.get()
            if (obj != null) {
                NotificationCenter.postObjectChange(obj)
            }
        }

        override fun undo() {
            scene3d.removeCamera(camera)
            val obj = notifyRef.get()
            if (obj != null) {
                NotificationCenter.postObjectChange(obj)
            }
        }

    }

    class RemoveCameraAction(private val scene3d: Scene3DLayer, private val camera: Camera2, notifyObj: Any): UserAction() {
        private val notifyRef = WeakReference(notifyObj)
        override fun perform() {
            scene3d.removeCamera(camera)
            val obj = notifyRef.get()
            if (obj != null) {
                NotificationCenter.postObjectChange(obj)
            }
        }

        override fun undo() {
            scene3d.addCamera(camera)
            val obj = notifyRef.get()
            if (obj != null) {
                NotificationCenter.postObjectChange(obj)
            }
        }

    }

    /**
     * Restores both start and end, including a null end, then invalidates the composition so the
     * preview redraws.
     */
    class CameraTimeRangeAction(
        val camera: Camera2,
        val workspace: EditorView,
        val oldStart: Double,
        val oldEnd: Double?,
        val newStart: Double,
        val newEnd: Double?, notifyObject: Any
    ): UserAction() {
        private val notifyRef = WeakReference(notifyObject)

        override fun perform() {
            camera.startTime = newStart
            camera.endTime = newEnd
            workspace.composition.invalidate()
            val obj = notifyRef.get()
            if (obj != null) {
                NotificationCenter.postObjectChange(obj)
            }
        }

        override fun undo() {
            camera.startTime = oldStart
            camera.endTime = oldEnd
            workspace.composition.invalidate()
            val obj = notifyRef.get()
            if (obj != null) {
                NotificationCenter.postObjectChange(obj)
            }
        }

    }

    /**
     * Forwards notifications to refreshItems. Once the UI has been collected, notifications are
     * ignored.
     */
    class WeakUiListener(ui: CameraAddUI): NotificationCenter.ObjectObserver {
        private val uiRef = WeakReference(ui)
        override fun onObjectNotification(obj: Any?, para: MutableMap<String, out Any>?) {
            val ui = uiRef.get()
            if (ui != null) {
                ui.refreshItems()
            }
        }
    }
}
