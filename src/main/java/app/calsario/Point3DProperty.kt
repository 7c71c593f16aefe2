/*
 * Edits an animatable Point3D through a three-field layout and records drags as keyframes with
 * undo. getView samples the value at the given time and subscribes changeListener so keyframe
 * changes refresh the fields. It builds the layout only once; later calls just update its values.
 * A drag remembers its start time and any keyframe value there, and sets or adds a linear keyframe
 * at that time on every change. At the end of the drag it adds a KeyframeAction to the undo
 * manager. Hiding the layout discards it and unsubscribes the listener.
 */
package app.calsario

import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import interpolation.Interpolators
import app.util2.AppLogger
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.value.Keyframe
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout
import layout.ae.ui.animationassistlayout.Point3ChangeListener
import layout.ae.ui.animationassistlayout.ThreePropertyConfig
import ui.viewstack.ViewStack

class Point3DProperty(
    private val workspace: EditorView, val obj: BaseAnimatableValue<Point3D, Point3D>,
    val title:String,
    val maxValue:Point3D,
    val defaultValue:Point3D,
    val p1_name:String="x",
    val p2_name:String="y",
    val p3_name:String="z",
    val p1_unit:String="",
    val p2_unit:String="",
    val p3_unit:String="",
    val hasCenter:Boolean=true):Predicate<Any, Any> {
    /**
     * Editor screen built on the first getView call and reused until hideEditLayout clears it.
     */
    var layoutView: EditThreePropertiesLayout?=null
    private var currentTime:Double=0.0
    /**
     * Any keyframe or animation change on obj re-reads the value into the open layout through
     * refreshValues.
     */
    private val changeListener : AnimatableValue.AnimatableListener<Point3D> =object : AnimatableValue.AnimatableListener<Point3D>{
        override fun onAddKeyframe(createdKeyframe: Keyframe<Point3D>) {
            refreshValues()
        }

        override fun onOtherKeyframeChanges() {
            refreshValues()
        }

        override fun onRemoveKeyframe(removeKeyframe: Keyframe<Point3D>) {
            refreshValues();
        }

        override fun onAnimatableChange(animated: Boolean) {
            refreshValues()
        }
    }
    fun getView(t:Double): ViewStack.Screen {
        currentTime=t
        var v1=obj.getValueAtTime(t)
        var x:Float=0f
        var y:Float=0f
        var z:Float=0f
        // A null sample leaves all three fields at zero.
        if(v1!=null){
            x=v1.x
            y=v1.y
            z=v1.z
        }
        AppLogger.error(
           EditLogTag.getTag(),"get view at:"+currentTime)
        obj.listeners.add(changeListener)
        // An existing layout only gets the new values and keeps the listeners set when it was
        // built.
        if(layoutView!=null){
            layoutView!!.setFValue(x,y,z)
            return layoutView!!
        }
        layoutView=
            EditThreePropertiesLayout(workspace.activity,
                ThreePropertyConfig(title,p1_name,p2_name,p3_name,p1_unit,p2_unit,p3_unit,hasCenter,defaultValue.x.toInt(),defaultValue.y.toInt(),
                    defaultValue.z.toInt(),
                    maxValue.toIntArray()))
        layoutView!!.setFValue(x,y,z)
        val editor = this@Point3DProperty
        layoutView!!.setOnClickHideListener { hideEditLayout(editor) }
        layoutView!!.setChangeListener(object : Point3ChangeListener{
            // startTime and startValue persist through one drag; onDragStart must run first, or
            // changes land at time 0.0.
            private var startTime=0.0
            private var startValue: Point3D?=null
            override fun onDragStart() {
                AppLogger.error(
                    EditLogTag.getTag(),"onChangeStart:"+this@Point3DProperty.getCurrentTime())
                startTime=this@Point3DProperty.getCurrentTime()
                // The previous value is kept only when a keyframe already exists at the start
                // time; otherwise it stays null.
                if(obj.findKeyframeAt(startTime)!=null){
                    startValue=obj.getValueAtTime(this@Point3DProperty.getCurrentTime())
                }else{
                    startValue=null
                }
            }
            override fun onPointChanged(offset: Float, x: Float, y: Float) {
                // The three reported values fill the point in the order offset, x, y.
                val pValue = Point3D(offset,x,y)
                this@Point3DProperty.getKeyframeHandle()
                AppLogger.error(EditLogTag.getTag(),"onChange:"+this@Point3DProperty.getCurrentTime()+",value:"+pValue)
                // Every change during a drag writes to the keyframe at the drag's start time with
                // linear interpolation, even if the current time has moved since.
                this@Point3DProperty.getProperty().setOrAddValueAt(
                    pValue,
                    startTime,
                    Interpolators.LINEAR,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>
                )
            }

            override fun onDragEnd(offset: Float, x: Float, y: Float) {
                val pValue = Point3D(offset,x,y)
                this@Point3DProperty.getKeyframeHandle()
                AppLogger.error(
                    EditLogTag.getTag(),"onChangeEnd:"+this@Point3DProperty.getCurrentTime()+",value:"+pValue)
                // One undo entry per drag, holding the start time, the pre-drag keyframe value or
                // null, and the final value.
                val action =
                    KeyframeAction(
                        this@Point3DProperty.getProperty(),
                        startTime,
                        startValue,
                        pValue
                    )
                this@Point3DProperty.getWorkspace().undoManager.add(action)
            }
        })
        return layoutView!!
    }
    fun getCurrentTime():Double{
        return currentTime
    }
    fun getProperty():BaseAnimatableValue<Point3D,Point3D>{
        return obj
    }
    fun getKeyframeHandle():Layer.IKeyframeCreator<Point3D>?{
        return null
    }
    fun getWorkspace():EditorView{
        return workspace
    }
    //обновить значения на основании текущего значения анимируемого свойства
    fun refreshValues(){
        // Nothing to update while no layout is shown.
        if(layoutView==null){
            return
        }
        // Samples at the time recorded by the last getView call; a null sample shows zeros.
        var v1=obj.getValueAtTime(currentTime)
        var x:Float=0f
        var y:Float=0f
        var z:Float=0f
        if(v1!=null){
            x=v1.x
            y=v1.y
            z=v1.z
        }
        layoutView!!.setFValue(x,y,z)
    }

    /**
     * Hides the settings view and drops the layout so the next getView builds a new one. It also
     * unsubscribes the listener so hidden fields are no longer refreshed.
     */
    private fun hideEditLayout(target: Point3DProperty) {
        target.workspace.getSettings().hide()
        target.layoutView = null
        target.obj.listeners.remove(target.changeListener)
        AppLogger.error("Point3DEdit","on hide")
    }

    /**
     * Treats the argument as a time; a non-Number argument throws ClassCastException.
     */
    override fun Func1(o1: Any?): Any {
        return getView((o1 as Number).toDouble())
    }

}
