/*
 * Builds a panel that lists a layer's transform properties and opens an editor for whichever one
 * the user picks. On construction, addPropertyEntries registers position, anchor, scale and
 * rotation, plus opacity and skew when the transform has them. createControl later maps a key back
 * to its value, compares that value with each TransformValue getter and lazily builds the matching
 * editor, caching it in a field. Each editor gets an anonymous delegate that converts between the
 * stored value and the numbers shown, e.g. stored scale 1.0 shown as 100. The anchor delegate also
 * compares the transform matrix before and after each write and folds any origin shift into the
 * anchor's adjust value; within this class, percent mode and the two tuple converters are read
 * only by that delegate.
 */
package app.calsario

import app.animation.animatable.AnimatableValue
import app.animation.animatable.TransformValue
import app.animation.valueeditor.AbstractPropertyDelegate
import app.animation.valueeditor.AbstractThreeValueDelegate
import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.AnimatableProperty
import app.animation.valueeditor.BaseLayerPanel
import app.animation.valueeditor.Rotation3DProperty
import app.animation.valueeditor.ThreePropertiesEditor
import app.animation.valueeditor.TwoPropertiesEditor
import app.animation.valueeditor.TwoValueDelegate
import app.async.Predicate
import app.util2.AppLogger
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.AnchorPoint
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.SkewXY
import com.elrirel.R
import com.elrirel.utils.Tuple
import ui.viewstack.ViewStack

/**
 * 显示一些vary动画属性
 * 目前有位置、锚点、缩放、旋转等几个属性
 */
class Transform3DEditor(workspace: EditorView,layer: Layer, transf: TransformValue) : BaseLayerPanel(workspace.activity, layer, workspace) {
    /**
     * Editors start null and are built on first request through createControl, then reused on
     * later requests for the same property.
     */
    private var positionEditor: AnimatableProperty<Point3D,Point3D>? = null
    private var anchorEditor: AnimatableProperty<AnchorPoint,AnchorPoint>? = null
    private var opacityEditor: AnimatableFloatProperty<Float,Float>? = null
    private var scaleEditor: ThreePropertiesEditor<Point3D,Point3D>? = null
    private var rotationEditor: Rotation3DProperty? = null
    private var skewEditor : TwoPropertiesEditor<SkewXY, SkewXY>? = null
    /**
     * Optional converters for the anchor delegate; when set, they replace its fixed scale by 100
     * in createValue and toTuple.
     */
    private var toTupleConverter: Predicate<Point3D, Tuple<Float,Float,Float>>? = null
    private var fromTupleConverter: Predicate<Tuple<Float, Float, Float>, Point3D>? = null

    /**
     * When true and the matching converter is null, anchor conversion throws
     * IllegalStateException, so percent mode needs both converters set first; it also switches the
     * anchor's iconRes and prefix.
     */
    private var percentMode = false
    private val transform: TransformValue = transf
    /**
     * Must stay below the transform declaration: property initializers and init blocks run in
     * source order, and addPropertyEntries reads transform.
     */
    init {
        addPropertyEntries()
    }

    fun getToTupleConverter(): Predicate<Point3D, Tuple<Float,Float,Float>>?{
        return toTupleConverter
    }
    fun getFromTupleConverter(): Predicate<Tuple<Float, Float, Float>, Point3D>? {
        return fromTupleConverter
    }

    fun isPercentMode(): Boolean {
        return percentMode
    }

    /**
     * Built once and cached. The !! throws if the transform has no opacity; addPropertyEntries
     * registers an opacity entry only when one exists.
     */
    fun getOpacityEditor(): AnimatableFloatProperty<Float,Float>?{
        if (opacityEditor == null){
            val transp = transform.getOpacity()!!
            // Identity mapping: valueToPercent and valueAtPercent pass the number through, so a
            // stored 100 is shown as 100 with a % hint; the default is 100 and the value is not
            // editable.
            val delegate = object : AbstractPropertyDelegate<Float, Float>() {
                override fun valueToPercent(value: Float): Float {
                    return toPercentValue((value as Number).toFloat())
                }

                override fun valueAtPercent(percent: Float): Float {
                    return percent
                }

                private fun toPercentValue(p: Float): Float {
                    return p
                }
                override val hint: String get() {
                    return "%"
                }

                override val defaultValue: Float get() { return 100f}

                override val isEditable: Boolean get() { return false}

                override val title: String get() {
                    return context.resources.getString(R.string.animation_opacity)
                }
                override val label: String get() {return context.resources.getString(R.string.animation_opacity)}
            }
            opacityEditor = AnimatableFloatProperty(transp, context, layer, 64, host, 100f, delegate)
        }
        return opacityEditor
    }
    /**
     * Unlike opacity and skew, rotation is passed on without a null check, and no delegate is
     * supplied.
     */
    fun getRotationEditor(): Rotation3DProperty? {
        if (rotationEditor == null){
            val rotation = transform.getRotation()
            rotationEditor = Rotation3DProperty(rotation, layer, 32, host)
        }
        return rotationEditor
    }
    /**
     * Cached like opacity; the !! relies on a skew value existing, which addPropertyEntries checks
     * before registering the skew entry.
     */
    fun getSkewEditor(): TwoPropertiesEditor<SkewXY,SkewXY>?{
        if (skewEditor == null) {
            val skew = transform.getSkew()!!
            val delegate = object : TwoValueDelegate<SkewXY, SkewXY> {
                override val title: String get() {
                    return context.resources.getString(R.string.skew)
                }

                override val labelText: String get() {
                    return "px"
                }

                override val suffixText: String get() {
                    return "px"
                }

                // Only forwards to the interface's default implementation.
                override fun valueAt(x: AnimatableValue<SkewXY, SkewXY>, y: Double): SkewXY {
                    return super.valueAt(x,y)
                }

                // fromPair and toPair are inverses with no scaling: edited (10, -5) becomes
                // SkewXY(10, -5), and toPair returns xRotation and yRotation as the same pair.
                override fun fromPair(x: Float, y: Float): SkewXY {
                    return SkewXY(x, y)
                }

                override fun toPair(value: SkewXY): Pair<Float, Float> {
                    return Pair(value.xRotation,value.yRotation)
                }

                override val unitText: String get() {
                    return "X"
                }

                override fun getMaxValue(): Int {
                    return 80
                }

                override val hintText: String get() {
                    return "Y"
                }

                override val isEditable: Boolean get() {
                    return false
                }

                override val decimals: Int get() {
                    return 80
                }

                override val keyframeCreator: Layer.IKeyframeCreator<SkewXY> get() {
                    return Layer.g0 as Layer.IKeyframeCreator<SkewXY>
                }

            }
            skewEditor = TwoPropertiesEditor(skew, context, layer, 32, host, 0, 0, delegate)
        }
        return skewEditor
    }

    fun getTransform(): TransformValue{
        return transform
    }
    /**
     * Replaces positionEditor on every call; createControl calls it only while the field is null.
     */
    fun initPositionEditor(){
        val pos = transform.getTranslate()

        val delegate = object : AbstractThreeValueDelegate<Point3D,Point3D>(){
            override fun createValue(x: Float, y: Float, z: Float): Point3D {
                // Values are normalised through layer.getKeyframeContext() on the way in, and toTuple maps them
                // back through the same object, so both directions stay paired.
                val p = layer.getKeyframeContext().normalizePoint3D(Point3D(x, y, z))
                return p
            }

            override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                val p = layer.getKeyframeContext().toPixelPoint3D(value)
                return Tuple(p.x,p.y,p.z)
            }

            override val isRequired: Boolean get() {
                return true
            }

            // These getters read the composition size on every access, so a composition 1000 wide
            // and 600 high gives stepCount and iconRes of 1500 and precision of 900.
            override val stepCount: Int get() { return (host.getComposition().getWidth() * 1.5).toInt()}
            override val precision: Int get() { return (host.getComposition().getHeight() * 1.5).toInt()}
            override val iconRes: Int get() {return (host.getComposition().getWidth() * 1.5).toInt()}
            override val keyName: String get() { return "X"}
            override val labelText: String get() { return "px"}
            override val unitText: String get() { return "Y"}
            override val suffix: String get() { return "Z"}
            override val hint: String get() {return "px"}
            override val prefix: String get() {return "px"}
            override val description: String get() {return context.resources.getString(R.string.location)}
        }
        positionEditor = AnimatableProperty(pos,context,layer,32,host,0,0,0,delegate)
    }
    /**
     * createControl finds the editor by comparing the value registered here with these same
     * getters, so each getter must return the same instance on every call for a lookup to match.
     */
    fun addPropertyEntries() {
        addKeyValue(context.resources.getString(R.string.location), transform.getTranslate())
        addKeyValue(context.resources.getString(R.string.anchorpoint), transform.getAnchor())
        addKeyValue(context.resources.getString(R.string.animation_scale), transform.getScale())
        addKeyValue(context.resources.getString(R.string.rotate), transform.getRotation())

        if (transform.getOpacity() != null){
            addKeyValue(context.resources.getString(R.string.opaque), transform.getOpacity())
        }
        if (transform.getSkew() != null){
            addKeyValue(context.resources.getString(R.string.skew), transform.getSkew())
        }
    }

    /**
     * Builds the anchor editor on each call; createControl calls it only while anchorEditor is
     * null.
     */
    fun initAnchorEditor(){
        val anchor = transform.getAnchor()
        val delegate = object : AbstractThreeValueDelegate<AnchorPoint,AnchorPoint>(){
            // State shared between calls: toTuple records the last value and its adjust value, and
            // the write methods update adjustValue after compensating, so createValue can copy it
            // onto the new AnchorPoint.
            private var anchorValue: AnchorPoint? = null
            private var adjustValue: Point3D? = null
            override fun createValue(x: Float, y: Float, z: Float): AnchorPoint {
                val anchor: AnchorPoint
                // Without a converter, only x and y are divided by 100: shown 50, 50, 0 becomes
                // anchor (0.5, 0.5, 0).
                if (getToTupleConverter() == null) {
                    if (isPercentMode()) {
                        throw IllegalStateException("anchoz is percent")
                    }
                    anchor = AnchorPoint(x / 100, y / 100, z)
                } else {
                    // The converter's Func1 result supplies all three coordinates directly, with
                    // no scaling by 100.
                    val q = getToTupleConverter()!!.Func1(Tuple(x,y,z))
                    anchor = AnchorPoint(q.x, q.y, q.z)
                }
                // The adjust value is copied only once toTuple has seen a value; before that, the
                // new anchor keeps what its constructor set.
                if (anchorValue != null) {
                    anchor.setAdjustValue(adjustValue)
                }
                return anchor
            }

            override val isRequired: Boolean get() {
                return true
            }

            // Compensates for moving the anchor: it takes the transform matrix at the frame's
            // progress before and after the base write, and the origin shift between the two
            // becomes an adjust value on the anchor.
            override fun setKeyframeValue(layer: Layer, animatable: AnimatableValue<AnchorPoint, AnchorPoint>, realvalue: AnchorPoint, atFrame: Double, redrawTypeOnChange: Int) {

                val time = layer.timeToProgress(atFrame)
                val transform = getTransform().getTransformAnimation()

                val left = transform.getMatrixAtProgress(layer.getKeyframeContext(), layer.getScreenContext(), time)
                // The first matrix must be read before this write; reading both afterwards would
                // make them equal and the shift always zero.
                super.setKeyframeValue(layer, animatable, realvalue, atFrame, redrawTypeOnChange)
                val right = getTransform().getTransformAnimation().getMatrixAtProgress(layer.getKeyframeContext(), layer.getScreenContext(), time)
                val delta = Layer.originShift(left, right)
                // A zero shift on both axes skips the adjustment and leaves the modified flags as
                // they were.
                if (delta.x != 0f || delta.y != 0f) {
                    // The shift is normalised through the keyframe context, the same space
                    // createValue's anchors live in.
                    val ch = layer.getKeyframeContext().normalizePoint(delta)

                    realvalue.addAdjustValue(ch)
                    animatable.getState().setModified(true)
                    layer.markChanged(true)
                    adjustValue = realvalue.getAdjustValue()
                }
            }

            // Same before/after matrix comparison as setKeyframeValue, wrapped around the base
            // writeValue instead.
            override fun writeValue(layer: Layer, animatable: AnimatableValue<AnchorPoint, AnchorPoint>, realvalue: AnchorPoint, atFrame: Double, redrawTypeOnChange: Int) {
                val time = layer.timeToProgress(atFrame)
                val transform = getTransform().getTransformAnimation()

                val left = transform.getMatrixAtProgress(layer.getKeyframeContext(), layer.getScreenContext(), time)
                super.writeValue(layer, animatable, realvalue, atFrame, redrawTypeOnChange)
                val right = getTransform().getTransformAnimation().getMatrixAtProgress(layer.getKeyframeContext(), layer.getScreenContext(), time)
                val delta = Layer.originShift(left, right)
                if (delta.x != 0f || delta.y != 0f) {
                    val ch = layer.getKeyframeContext().normalizePoint(delta)

                    realvalue.addAdjustValue(ch)
                    animatable.getState().setModified(true)
                    layer.markChanged(true)
                    adjustValue = realvalue.getAdjustValue()
                }
            }

            // Records the value and its adjust value before converting. Without a converter, x and
            // y are multiplied by 100 and z is kept: anchor (0.5, 0.25, 3) shows as 50, 25, 3.
            override fun toTuple(value: AnchorPoint): Tuple<Float, Float, Float> {
                anchorValue = value
                adjustValue = value.getAdjustValue()
                val tuple: Tuple<Float, Float, Float>
                if (getFromTupleConverter() == null) {
                    if (isPercentMode()) {
                        throw IllegalStateException("anchoz is percent")
                    }
                    tuple = Tuple(value.getAnchorX() * 100, value.getAnchorY() * 100, value.getAnchorZ())
                } else {
                    // The converter receives value.anchorPoint, not the AnchorPoint itself.
                    tuple = getFromTupleConverter()!!.Func1(value.anchorPoint)
                }
                return tuple
            }

            override val stepCount: Int get(){return 200}

            override val precision: Int get(){return 200}

            override val iconRes: Int get() {
                // Outside percent mode the value is twice the figure from layer.getComposition().getWidth(),
                // truncated to an Int. In percent mode it is a fixed 200.
                return if (!isPercentMode()) {
                    (layer.getComposition().getWidth() * 2).toInt()
                } else {
                    200
                }
            }

            override val keyName: String get(){return "X"}

            override val labelText: String get(){return "%"}

            override val unitText: String get(){return "Y"}

            override val suffix: String get(){return "Z"}
            override val hint: String get(){return "%"}
            // Only prefix and iconRes follow percent mode; labelText and hint stay "%" in both
            // modes.
            override val prefix: String get(){
                return if (isPercentMode()) {
                    "%"
                } else "px"
            }
            override val description: String get(){
                return context.getString(R.string.anchorpoint)
            }
        }
        anchorEditor = AnimatableProperty(anchor,context,layer,32,host,50,50,0,delegate)
        // The listener's boolean is forwarded to applyLayerVisibility, so changes reported by the
        // anchor editor show or hide the whole layer.
        anchorEditor!!.setChangeListener{ visible -> applyLayerVisibility(visible)}
    }

    /**
     * The early return makes repeated calls harmless, so createControl calls it without its own
     * null check.
     */
    fun initScaleEditor(){
        if (scaleEditor != null) {
            return
        }
        val scale = transform.getScale()
        val delegate = object : AbstractThreeValueDelegate<Point3D,Point3D>(){

            // All three axes are shown as percentages: stored (1.5, 1, 1) displays as 150, 100,
            // 100, and entering 50 stores 0.5.
            override fun createValue(x: Float, y: Float, z: Float): Point3D {return Point3D(x / 100,y / 100,z / 100)}

            override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {return Tuple(value.x * 100,value.y * 100,value.z * 100)}

            override val isRequired: Boolean get() {return true}
            override val stepCount: Int get(){return 400}
            override val precision: Int get(){return 400}
            override val iconRes: Int get(){return 400}
            override val keyName: String get(){return "X"}
            override val labelText: String get(){return "%"}
            override val unitText: String get(){return "Y"}
            override val suffix: String get(){return "Z"}
            override val hint: String get(){return "%"}
            override val prefix: String get(){return "%"}
            override val description: String get(){ return context.resources.getString(R.string.animation_scale) }

        }
        scaleEditor = ThreePropertiesEditor(scale,context,layer,32,host,100,100,100,delegate)
    }
    /**
     * Both branches together amount to layer.setVisible(visible).
     */
    private fun applyLayerVisibility(visible: Boolean) {
        if (visible) {
            layer.setVisible(true)
        } else {
            layer.setVisible(false)
        }
    }

    /**
     * These setters affect only anchor conversion and are read on every createValue or toTuple
     * call, so changes take effect on the next conversion even after the editor exists.
     */
    fun setToTupleConverter(converter: Predicate<Point3D, Tuple<Float,Float,Float>>?) {
        this.toTupleConverter = converter
    }
    fun setFromTupleConverter(converter: Predicate<Tuple<Float, Float, Float>, Point3D>?) {
        this.fromTupleConverter = converter
    }
    fun setPercentMode(percent: Boolean) {
        this.percentMode = percent
    }

    /**
     * Looks up the value registered for key and tests it against anchor, position, scale,
     * rotation, opacity and skew in that order; the first equal one wins. Returns null when
     * nothing matches, and key must be non-null on any matching path because of key!!.
     */
    override fun createControl(key: String?, curTime: Double): ViewStack.Screen? {
        val animatable = getValueAt(key)
        if (animatable == transform.getAnchor()) {
            if (anchorEditor == null) {
                initAnchorEditor()
            }
            return anchorEditor!!.showEditor(key!!, curTime)
        }
        else if (animatable == transform.getTranslate()) {
            if (positionEditor == null) {
                initPositionEditor()
            }
            return positionEditor!!.showEditor(key!!, curTime)
        }
        else if (animatable == transform.getScale()) {
            initScaleEditor()
            return scaleEditor!!.showEditor(key!!, curTime)
        }
        else if (animatable == transform.getRotation()) {

            return getRotationEditor()!!.showEditor(key!!, curTime)
        }
        else if (animatable == transform.getOpacity()) {
            return getOpacityEditor()!!.showEditor(key!!, curTime)
        }
        else if (animatable == transform.getSkew()) {

            return getSkewEditor()!!.showEditor(key!!, curTime)
        }
        return null
    }

    override fun getTitle2(): String {
        return context.getString(R.string.vary)
    }

    override fun release() {
        super.release()
    }

    override fun close() {
        super.close()
    }

    /**
     * The JVM may call this before the panel is garbage-collected, and it only writes a log line.
     */
    protected fun finalize() {
        AppLogger.error("3edit","tran3d fianlize")
    }
}
