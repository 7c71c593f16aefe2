/*
 * Lists the lights of the composition's 3D scene as a BaseAddDeleteUIFrame, drawing each item as a
 * centered text label made of a type name and a number. Adding goes through a LightsChooseUI
 * pushed onto workspace.settings, and deleting goes through canDelete, which refuses to remove the
 * last light. Each add, each delete and each finished time range edit is recorded on
 * workspace.redoManager as a UserAction. The perform and undo of that action change scene3d, and
 * the light actions also refresh this list through a weak reference. The per-item menu opens
 * either a CompositeTimeRangeUI driven by TimeRangeListener or a LightPropertyProvider bound to
 * the workspace.
 */
package layout.ae.ui.scene3d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.TextPaint
import android.view.Gravity
import android.widget.Toast
import analytics.BitmapPool
import analytics.NotificationCenter
import app.camera.LightPropertyProvider
import app.layer.renderer.TimeRange
import app.ui.TextLayoutUtils
import callbacks.EditorView
import app.util2.AppUtils
import app.util2.ListUtils
import dratetec.BaseLight
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.elrirel.R
import com.elrirel.utils.UserAction
import app.callback.ActionCallback
import java.lang.ref.WeakReference
import layout.ae.ui.layer.CompositeTimeRangeUI
import layout.common.BaseAddDeleteUIFrame
import layout.common.BaseAddDeleteUIFrame.MenuItem2

class LightAddUI(val workspace: EditorView, context:Context): BaseAddDeleteUIFrame<BaseLight>(context, R.string.light_name){


    /**
     * Read once at construction; listing, adding, deleting and naming all work on this one layer.
     */
    val scene3d = workspace.videoEditView.composition.getScene3D()
    val textPaint = TextPaint()

    /**
     * Shared by every buildMenuItems call instead of being allocated anew each time.
     */
    val menuitems:ArrayList<MenuItem2<BaseLight>> = ArrayList(10)

    init {
        // A scene with no lights gets one from getOrCreateEnvironmentLight() here, so canDelete's rule that at least one
        // light must remain holds from the start.
        if(scene3d.getLights().size < 1)
            scene3d.getOrCreateEnvironmentLight()

    }


    /**
     * Returns a pooled ARGB_8888 bitmap, and for a null value nothing is drawn on it. The label is
     * centered horizontally: with w = 100 and a text width of 40, x = (100 - 40) / 2 = 30. For y,
     * the measured text height is centered in the canvas and the bound height is added to reach
     * the baseline.
     */
    override fun renderBitmap(w: Int, h: Int, value: BaseLight?):Bitmap {
        val bitmap = BitmapPool.obtainArgb8888(w, h)
        if(null != value) {
            val canvas = Canvas(bitmap)
            textPaint.color = Color.WHITE
            textPaint.textSize = AppUtils.scaleIntDp( 10).toFloat()
            var textBound = Rect()

            val s = getLightName(value)

            textPaint.getTextBounds(s, 0, s.length,textBound )
            val a1 = TextLayoutUtils.measureTextHeight(textPaint)
            canvas.drawText(s, ((w - textBound.width()) / 2).toFloat(), ((canvas.height - a1) / 2 + textBound.height()).toFloat(), textPaint)
        }
        return bitmap
    }



    /**
     * Binds a LightPropertyProvider for this light to the workspace, together with scene3d.
     */
    fun showProperties(light: BaseLight) {
        val value1 = LightPropertyProvider(workspace, light)
        workspace.bindLayerView(value1, scene3d)
    }

    fun showTimeRange(light: BaseLight) {
        // A null endTime means the light runs to the composition end, so that end is passed to the
        // time range screen instead.
        val cameraEnd = if (light.endTime == null) workspace.composition.getEndTime() else light.endTime

        val ui = CompositeTimeRangeUI(
            context, workspace, light.beginTime,
            cameraEnd!!, TimeRangeListener(light, this@LightAddUI)
        )
        workspace.settings.push(ui)

    }



    /**
     * Connects a CompositeTimeRangeUI to one light. onBegin snapshots the times, setTimeRange
     * applies changes live, and notifyTimeRange records the change as one undoable step from the
     * snapshot to the current values. onBegin has to run before notifyTimeRange, or the step's old
     * values are the 0.0 defaults.
     */
    class TimeRangeListener(private val light: BaseLight, private val ui: LightAddUI): TimeRange {
        private  var saveStartTime:Double = 0.0
        private  var saveEndTime:Double? = 0.0
        override fun getStartTime(): Double = light.beginTime

        override fun getEndTime(): Double =
                light.endTime ?: ui.workspace.composition.getEndTime()

        override fun setTimeRange(startTime: Double, endTime: Double) {
            // Writes endTime only when the effective end changes, so a light that runs to the end
            // keeps its null endTime. Example: with endTime null and a composition end of 10.0,
            // setTimeRange(2.0, 10.0) leaves endTime null and sets beginTime to 2.0.
            if(light.endTime ?: ui.workspace.composition.getEndTime() != endTime)
                light.endTime = endTime
            light.beginTime = startTime
            ui.workspace.composition.invalidate()
        }

        override fun notifyTimeRange(notifyOBject: Any, startTime: Double, endTime: Double) {

            // The old values are the onBegin snapshot; the new values are read from the light,
            // which setTimeRange has already updated.
            ui.workspace.redoManager.add(LightTimeRangeAction(light, ui.workspace,
                saveStartTime,saveEndTime,
                light.beginTime,light.endTime,
                notifyOBject))
        }

        override fun onBegin(){
            saveStartTime = light.beginTime
            saveEndTime = light.endTime
        }

    }





    override fun onPause() {

    }

    override fun setActive(initAdd: Boolean) {
        // Rebuilds the item list from the scene each time the screen becomes active.
        setItems(scene3d.getLights())
    }

    override fun onDestroy() {

    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun onAddClick() {

        var ui = LightsChooseUI(context,workspace,
            object : ActionCallback<BaseLight> {
                override fun doAction(value: BaseLight?) {
                    value?.let {

                        // New lights start at scene3d.getEditingTime() and have a null endTime, meaning they
                        // run to the end of the composition.
                        value.beginTime =  scene3d.getEditingTime()
                        value.endTime =  null
                        addItem(it)
                        // The action keeps this same light instance, so its undo removes exactly
                        // that light from scene3d and then reloads the list.
                        workspace.redoManager.add(AddLightAction(scene3d,value,this@LightAddUI))
                    }
                }
            })

        workspace.settings.push(ui)



    }

    override fun onHideClick() {
        workspace.settings.popUntil(this)
    }
    override fun onResume() {

    }

    /**
     * Numbers a light by its position among lights of the same type, in scene order, starting at
     * 1. Example: with lights [sun, point A, point B], point B counts one earlier point and gets
     * the point name followed by " 2". A light not found in the list counts every light of its
     * type. Types other than 3, 1 and 2 get only the space and the number.
     */
    fun getLightName(value:BaseLight):String{
        var index = 0
        // Count earlier lights of the same type to number this one
        for (light in scene3d.getLights()) {
            if(light == value)
                break
            if(light.lightType == value.lightType)
                ++index
        }
        var lightname = if (value.lightType == 3 ) context.getString(R.string.light_sun) else
            if (value.lightType == 1 ) context.getString(R.string.light_point) else
                if (value.lightType == 2 ) context.getString(R.string.light_spot) else ""
        lightname += " " + ( index + 1)
        return lightname
    }

    /**
     * Returns an empty list for null. Otherwise it clears and refills the shared menuitems with
     * two entries, time range and properties, so a list returned earlier changes on the next call.
     */
    override fun buildMenuItems(item: BaseLight?): List<MenuItem2<BaseLight>> {
        if(item == null)
            return ListUtils.emptyList()
        menuitems.clear()
        var mi = MenuItem2<BaseLight>().apply {
            label = context.getString(R.string.light_timerange)
            action = object : ActionCallback<BaseLight?> {
                override fun doAction(value: BaseLight?) {
                    value?.let {
                        showTimeRange(it);
                    }
                }
            }
        }
        menuitems.add(mi)
        mi = MenuItem2<BaseLight>().apply {
            label = context.getString(R.string.light_property)
            action = object : ActionCallback<BaseLight?> {
                override fun doAction(value: BaseLight?) {
                    value?.let {
                        showProperties(it);
                    }
                }
            }
        }
        menuitems.add(mi)


        return menuitems
    }

    /**
     * This method performs the delete itself. When more than one light exists, it removes the item
     * from scene3d, records a RemoveLightAction and returns true. With exactly one light it shows
     * a centered toast and returns false, leaving the scene unchanged.
     */
    override fun canDelete(item: BaseLight?): Boolean {
        if(scene3d.getLights().size == 1){
            val toast = Toast.makeText(context, R.string.scene_musthaveonelight, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return false
        }
        scene3d.removeLight(item!!)
        workspace.redoManager.add(RemoveLightAction(scene3d,item,this@LightAddUI))
        return true
    }

    /**
     * The UI is held through a WeakReference so the undo history does not keep this screen
     * reachable. Once the screen is gone, perform and undo still change scene3d but skip the list
     * refresh.
     */
    class AddLightAction(private val scene3d:Scene3DLayer,private val light:BaseLight,ui:LightAddUI): UserAction(){
        private val uiRef = WeakReference(ui)

        override fun perform() {
            scene3d.addLight(light)
            uiRef.get()?.addItem(light)
        }

        /**
         * Undo rebuilds the whole list from the scene rather than removing a single entry.
         */
        override fun undo() {
            scene3d.removeLight(light)
            uiRef.get()?.setItems(scene3d.getLights())
        }
    }
    /**
     * Mirrors AddLightAction: perform removes the light and rebuilds the list, while undo adds the
     * light back and appends it.
     */
    class RemoveLightAction(private val scene3d:Scene3DLayer,private val light:BaseLight,ui:LightAddUI): UserAction(){
        private val uiRef = WeakReference(ui)

        override fun perform() {
            scene3d.removeLight(light)
            uiRef.get()?.setItems(scene3d.getLights())
        }

        override fun undo() {
            scene3d.addLight(light)
            uiRef.get()?.addItem(light)
        }
    }
    /**
     * Both end times are nullable so that undo or redo can restore a null end, which means running
     * to the composition end.
     */
    class LightTimeRangeAction(private val light: BaseLight,
                          private val workspace: EditorView,
                          private val oldStartTime:Double,
                          private val oldEndTime:Double?,
                          private val newStartTime:Double,
                          private val newEndTime:Double?,
                          notifyObject:Any): UserAction() {

        private val notifyRef = WeakReference<Any>(notifyObject)

        override fun perform() {


            light.beginTime = newStartTime
            light.endTime = newEndTime
            workspace.composition.invalidate()
            // The change is posted for notifyObject only while the weak reference still reaches
            // it.
            notifyRef.get()?.let {
                NotificationCenter.postObjectChange(it)
            }
        }

        override fun undo() {
            light.beginTime = oldStartTime
            light.endTime = oldEndTime
            workspace.composition.invalidate()
            notifyRef.get()?.let {
                NotificationCenter.postObjectChange(it)
            }
        }
    }


}
