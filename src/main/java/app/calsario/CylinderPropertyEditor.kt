/*
 * Provides the panel for editing a cylinder layer's top radius, base radius, height and sector.
 * The constructor stores the CylinderModel and adds one key/value row per value. When a row is
 * opened, createControl maps the row's stored value back to one of the four model getters and
 * shows that property's editor at the given time. Each AnimatableFloatProperty is built on first
 * request and cached in its own field, so reopening a row reuses the same editor. All four editors
 * share one integer mapping that rounds the edited float and never yields less than 1.
 */
package app.calsario

import app.animation.valueeditor.AbstractPropertyDelegate
import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.BaseLayerPanel
import app.glb.CylinderModel
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import ui.viewstack.ViewStack

/**
 * A BaseLayerPanel whose activity and editing host both come from the workspace passed to the
 * constructor.
 */
class CylinderPropertyEditor : BaseLayerPanel{
    constructor(
        workspace: EditorView,
        layer: Layer,model: CylinderModel) : super(workspace.activity, layer, workspace) {
        // The model is assigned before addProperties runs, because addProperties reads all four of
        // its values to fill the rows.
        this.model=model
        addProperties()
    }
    /**
     * Cached top radius editor, null until getTopRadiusProperty first builds it; every later call
     * returns the same instance.
     */
    private var topRadiusProperty:AnimatableFloatProperty<Int,Int>?=null
    fun getTopRadiusProperty():AnimatableFloatProperty<Int,Int>?{
        if(topRadiusProperty==null){
            // Built from model.getTopRadius(), which must be non-null at this point or the !!
            // throws NullPointerException.
            topRadiusProperty=AnimatableFloatProperty<Int, Int>(
                model.getTopRadius()!!,context,layer,16,host,100f,object:
                    AbstractPropertyDelegate<Int, Int>(){
                    // The layer size is read once, when the delegate is created, and only
                    // defaultValue uses it.
                    private val _size=layer.getLayerSize()

                    override val hint: String get() {
                        return "px"
                    }

                    override val isEditable: Boolean get() {
                        return false
                    }
                    override val title: String get() {
                        return context.getString(R.string.topradius)
                    }

                    override val label: String get() {
                        return context.getString(R.string.topradius)
                    }

                    override val defaultValue: Float get() {
                        // The default is the larger layer side, so a 300 by 200 layer gives 300.
                        return Math.max(_size.width,_size.height).toFloat()
                    }

                    // Rounds to the nearest integer and clamps to at least 1: 2.5 gives 3, 0.4
                    // rounds to 0 and becomes 1, and -3.2 also gives 1.
                    override fun valueAtPercent(percentage: Float):Int {
                        val v= Math.round(percentage)
                        if(v<=0){
                            return 1
                        }
                        return v
                    }

                    // The reverse mapping is the plain value as a float, so 12 becomes 12.0;
                    // together with valueAtPercent, any stored value of at least 1 round-trips
                    // unchanged.
                    override fun valueToPercent(value: Int): Float {
                        return value.toFloat()
                    }
                })
        }
        return  topRadiusProperty
    }

    /**
     * Cached base radius editor, built from model.getBottomRadius() with the same rounding,
     * clamping and default rules as the top radius editor.
     */
    private var baseRadiusProperty:AnimatableFloatProperty<Int,Int>?=null
    fun getBaseRadiusProperty():AnimatableFloatProperty<Int,Int>?{
        if(baseRadiusProperty==null){
            baseRadiusProperty=AnimatableFloatProperty<Int, Int>(
                model.getBottomRadius()!!,context,layer,16,host,100f,object:
                    AbstractPropertyDelegate<Int, Int>(){
                    private val _size=layer.getLayerSize()

                    override val hint: String get() {
                        return "px"
                    }

                    override val isEditable: Boolean get() {
                        return false
                    }
                    override val title: String get() {
                        return context.getString(R.string.baseradius)
                    }

                    override val label: String get() {
                        return context.getString(R.string.baseradius)
                    }

                    override val defaultValue: Float get() {
                        return Math.max(_size.width,_size.height).toFloat()
                    }

                    override fun valueAtPercent(percentage: Float):Int {
                        val v= Math.round(percentage)
                        if(v<=0){
                            return 1
                        }
                        return v
                    }

                    override fun valueToPercent(value: Int): Float {
                        return value.toFloat()
                    }
                })
        }
        return baseRadiusProperty
    }

    private var heightProperty:AnimatableFloatProperty<Int,Int>?=null
    fun getHeightProperty():AnimatableFloatProperty<Int,Int>?{
        if(heightProperty==null){
            // Height editor built from model.getCylinderHeight(); it differs from the radius
            // editors only in its title and the 200f constructor argument.
            heightProperty=AnimatableFloatProperty<Int, Int>(
                model.getCylinderHeight()!!,context,layer,16,host,200f,object:
                    AbstractPropertyDelegate<Int, Int>(){
                    private val _size=layer.getLayerSize()

                    override val hint: String get() {
                        return "px"
                    }

                    override val isEditable: Boolean get() {
                        return false
                    }
                    override val title: String get() {
                        return context.getString(R.string.height)
                    }

                    override val label: String get() {
                        return context.getString(R.string.height)
                    }

                    override val defaultValue: Float get() {
                        return Math.max(_size.width,_size.height).toFloat()
                    }

                    override fun valueAtPercent(percentage: Float):Int {
                        val v= Math.round(percentage)
                        if(v<=0){
                            return 1
                        }
                        return v
                    }

                    override fun valueToPercent(value: Int): Float {
                        return value.toFloat()
                    }
                })
        }
        return heightProperty
    }

    /**
     * Sector editor; unlike the others its default is a fixed 100 rather than a layer dimension,
     * and it still clamps values below 1 up to 1.
     */
    private var sectorProperty:AnimatableFloatProperty<Int,Int>?=null
    fun getSectorProperty():AnimatableFloatProperty<Int,Int>?{
        if(sectorProperty==null){
            sectorProperty=AnimatableFloatProperty<Int, Int>(
                model.getCylinderSector()!!,context,layer,16,host,36f,object:
                    AbstractPropertyDelegate<Int, Int>(){
                    private val _size=layer.getLayerSize()

                    override val hint: String get() {
                        return ""
                    }

                    override val isEditable: Boolean get() {
                        return false
                    }
                    override val title: String get() {
                        return context.getString(R.string.sector)
                    }

                    override val label: String get() {
                        return context.getString(R.string.sector)
                    }

                    override val defaultValue: Float get() {
                        return 100f;
                    }

                    override fun valueAtPercent(percentage: Float):Int {
                        val v= Math.round(percentage)
                        if(v<=0){
                            return 1
                        }
                        return v
                    }

                    override fun valueToPercent(value: Int): Float {
                        return value.toFloat()
                    }
                })
        }
        return sectorProperty
    }
    /**
     * Adds one row per cylinder value in the order top radius, base radius, height, sector; the
     * two radius rows use the short label strings.
     */
    fun addProperties(){
        addKeyValue(context.resources.getString(R.string.topradiusshort),model.getTopRadius())
        addKeyValue(context.resources.getString(R.string.baseradiusshort),model.getBottomRadius())
        addKeyValue(context.resources.getString(R.string.height),model.getCylinderHeight())
        addKeyValue(context.resources.getString(R.string.sector),model.getCylinderSector())
    }

    val model: CylinderModel
    /**
     * Looks up the value stored for keyInfo and picks the editor whose model getter equals it. The
     * checks run in the order top radius, base radius, height, sector, so the first equal match
     * wins. keyInfo must be non-null, and a key matching none of the four throws
     * NotImplementedError.
     */
    override fun createControl(
        keyInfo: String?,
        currentTime: Double
    ): ViewStack.Screen {
        val animatable = getValueAt(keyInfo)
        if (animatable == model.getTopRadius()) {
            return getTopRadiusProperty()!!.showEditor((keyInfo)!!, currentTime)
        }
        if (animatable == model.getBottomRadius()) {
            return getBaseRadiusProperty()!!.showEditor((keyInfo)!!, currentTime)
        }
        if (animatable == model.getCylinderHeight()) {
            return getHeightProperty()!!.showEditor((keyInfo)!!, currentTime)
        }
        if (animatable == model.getCylinderSector()) {
            return getSectorProperty()!!.showEditor((keyInfo)!!, currentTime)
        }
        throw NotImplementedError(("no support property:" + keyInfo))
    }
    override fun getTitle2(): String {
        return context.getString(R.string.cylinderproperties)
    }
}
