/*
 * Builds and caches the editor screens for a camera layer's animated values: position, direction,
 * rotation, exposure and, for custom cameras, field of view. The init block registers one entry
 * per value under its string-resource label. createControl later receives one of those labels,
 * matches it against the same resources and builds that value's property editor the first time it
 * is asked for. Each editor is stored in a field so later requests reuse it. Every three-value
 * editor gets an anonymous delegate that converts between the stored Point3D and the three numbers
 * shown, while the field-of-view editor gets a single-float delegate.
 */
package app.camera

import android.text.TextUtils
import app.animation.valueeditor.AbstractThreeValueDelegate
import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.AnimatableProperty
import app.animation.valueeditor.BaseLayerPanel
import app.animation.valueeditor.PropertyDelegate
import app.camera2.Camera2
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.Point3DPool
import com.elrirel.R
import com.elrirel.utils.Tuple
import ui.viewstack.ViewStack

/**
 * Property panel of a camera layer: position, direction, rotation, exposure and, when available, field of view.
 */
class CameraPropertyGroup(workspace: EditorView, camera: Camera2) : BaseLayerPanel(workspace.activity, workspace.composition.getScene3D(), workspace) {

    /**
     * Kept as a field because createControl runs after construction and still needs the camera's
     * animations, its custom-camera flag and its FOV calculation.
     */
    private val camera : Camera2 = camera
    /**
     * The five nullable fields start null and are filled the first time their label reaches
     * createControl. Each editor is therefore built at most once per panel, and its state lives
     * for as long as the panel does.
     */
    private var position : AnimatableProperty<Point3D, Point3D>? = null
    private var direction : AnimatableProperty<Point3D, Point3D>? = null
    private var rotation : AnimatableProperty<Point3D, Point3D>? = null
    private var exposure : AnimatableProperty<Point3D, Point3D>? = null
    private var fov : AnimatableFloatProperty<Float, Float>? = null
    init {
        addStringResource(R.string.camera_pos, camera.positionAnimation)
        addStringResource(R.string.camera_direction, camera.directionAnimation)
        addStringResource(R.string.camera_rotate, camera.rotationAnimation)
        addStringResource(R.string.camera_exposure, camera.exposureAnimation)
        // The field-of-view entry is only listed when isCustomCamera returns true, so other
        // cameras show four entries.
        if (camera.isCustomCamera()) {
            addStringResource(R.string.camera_fov, camera.getFovAnimation())
        }
    }

    override fun getTitle2(): String {
        return context.getString(R.string.cammera)
    }

    /**
     * Each label is compared with TextUtils.equals against the same string resources used in init,
     * so the labels must match exactly. A label that matches none of the first four, including
     * null, falls through to the field-of-view branch. There typeString!! throws a
     * NullPointerException if the label is null.
     */
    override fun createControl(typeString: String?, keyFrame: Double): ViewStack.Screen {
        if(TextUtils.equals(typeString,context.getString(R.string.camera_pos))) {
            if(position == null){
                // The bound handed to the editor is twice the larger of the two values read from
                // layer.getComposition(). For example, values of 1080 and 1920 give 3840.
                val maxValue = Math.max(layer.getComposition().getWidth(), layer.getComposition().getHeight()) * 2
                // Position stores x and y as fractions and shows them multiplied by 100, while z
                // passes through unchanged.
                val positionDelegate = object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                    // x and y are edited as percentages, z in pixels
                    override fun createValue(x: Float, y: Float, z: Float): Point3D {
                        // A value is taken from Point3DPool.I() instead of being constructed. For
                        // example, entries of 50, 25 and 300 become Point3D(0.5, 0.25, 300).
                        return Point3DPool.I().obtain(x / 100f, y / 100f, z)
                    }

                    override val prefix: String get() {
                        return "px"
                    }

                    override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                        // This is the inverse of createValue, so a stored x of 0.5 is shown as 50.
                        // It keeps the display and the stored value consistent in both directions.
                        return Tuple<Float, Float, Float>(value.x * 100f, value.y * 100f, value.z)
                    }

                    override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                        return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                    }

                    override val isRequired: Boolean get() {
                        return true
                    }

                    override val stepCount: Int get() {
                        // This evaluates to 600, the same number that precision returns below.
                        return 100 * 6
                    }

                    override val iconRes: Int get() {
                        return layer.getComposition().getWidth() * 2
                    }

                    override val keyName: String get() {
                        return "X"
                    }

                    override val labelText: String get() {
                        return "%"
                    }

                    override val unitText: String get() {
                        return "Y"
                    }

                    override val hint: String get() {
                        return "%"
                    }

                    override val precision: Int get() {
                        return 100 * 6
                    }

                    override val suffix: String get() {
                        return "Z"
                    }

                    override val description: String get() {
                        return context.getString(R.string.camera_postitle)
                    }
                }

                // The delegate and the computed maxValue are handed to a new AnimatableProperty
                // bound to the camera's position animation. The result is cached in position.
                position = AnimatableProperty(camera.positionAnimation, context, layer, 2, host, 0, 0, maxValue, positionDelegate)
            }

            // The cached editor produces the screen for the requested label and keyframe time.
            return position!!.showEditor(typeString!!, keyFrame)
        }else if (TextUtils.equals(typeString,context.getString(R.string.camera_direction))) {
            if(direction == null){
                // Direction values are stored exactly as entered, in degrees, so createValue and
                // toTuple copy x, y and z without scaling.
                val directionDelegate = object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                    override fun createValue(x: Float, y: Float, z: Float): Point3D {
                        return Point3DPool.I().obtain(x, y, z)
                    }

                    override val prefix: String get() {
                        return "°"
                    }

                    override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                        return Tuple<Float, Float, Float>(value.x, value.y, value.z)
                    }

                    override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                        return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                    }

                    override val isRequired: Boolean get() {
                        return true
                    }

                    override val stepCount: Int get() {
                        // For both direction and rotation, stepCount, iconRes and precision each
                        // return 360.
                        return 360
                    }

                    override val iconRes: Int get() {
                        return 360
                    }

                    override val keyName: String get() {
                        return "X"
                    }

                    override val labelText: String get() {
                        return "°"
                    }

                    override val unitText: String get() {
                        return "Y"
                    }

                    override val hint: String get() {
                        return "°"
                    }

                    override val precision: Int get() {
                        return 360
                    }

                    override val suffix: String get() {
                        return "Z"
                    }
                    override val description: String get() {
                        return context.getString(R.string.camera_directiontitle)
                    }
                }

                // Direction passes -400 in the same constructor position where the position editor
                // passes maxValue.
                direction = AnimatableProperty(camera.directionAnimation, context, layer, 2, host, 0, 0, -400, directionDelegate)
            }
            return direction!!.showEditor(typeString!!, keyFrame)
        }else if (TextUtils.equals(typeString,context.getString(R.string.camera_rotate))) {
            if(rotation == null){
                // This delegate matches the direction delegate except that isRequired returns
                // false and the description uses the rotation title.
                val rotateDelegate = object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                    override fun createValue(x: Float, y: Float, z: Float): Point3D {
                        return Point3DPool.I().obtain(x, y, z)
                    }

                    override val prefix: String get() {
                        return "°"
                    }

                    override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                        return Tuple<Float, Float, Float>(value.x, value.y, value.z)
                    }

                    override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                        return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                    }

                    override val isRequired: Boolean get() {
                        return false
                    }

                    override val stepCount: Int get() {
                        return 360
                    }

                    override val iconRes: Int get() {
                        return 360
                    }

                    override val keyName: String get() {
                        return "X"
                    }

                    override val labelText: String get() {
                        return "°"
                    }

                    override val unitText: String get() {
                        return "Y"
                    }

                    override val hint: String get() {
                        return "°"
                    }

                    override val precision: Int get() {
                        return 360
                    }

                    override val suffix: String get() {
                        return "Z"
                    }
                    override val description: String get() {
                        return context.getString(R.string.camera_rotatetitle)
                    }
                }

                // Rotation passes 0 in the slot where position passes maxValue and direction
                // passes -400.
                rotation = AnimatableProperty(camera.rotationAnimation, context, layer, 2, host, 0, 0, 0, rotateDelegate)
            }
            return rotation!!.showEditor(typeString!!, keyFrame)
        }else if(TextUtils.equals(typeString,context.getString(R.string.camera_exposure))) {
            if(exposure == null){
                // Exposure packs aperture, shutter speed and sensitivity into one Point3D. Each
                // part uses its own scale factor, and createValue and toTuple apply them in
                // opposite directions.
                val delegate = object : AbstractThreeValueDelegate<Point3D,Point3D>() {
                    // aperture, shutter speed and sensitivity are shown scaled
                    override fun createValue(x: Float, y: Float, z: Float): Point3D {
                        // The Point3D is constructed directly rather than taken from the pool.
                        // Entries of 28, 5 and 10 are stored as (2.8, 0.0005, 100). Dividing the
                        // Float y by 10000 keeps the result a Float.
                        return Point3D(x/10F, y/10000, z*10F)
                    }

                    override val prefix: String get() {
                        return ""
                    }

                    override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                        // This reverses the scaling, so (2.8, 0.0005, 100) is shown again as 28, 5
                        // and 10. Float rounding can make the round trip not exactly equal to the
                        // original entry.
                        return Tuple<Float, Float, Float>(value.x*10F, value.y*10000,value.z/10F)
                    }

                    override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                        return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                    }

                    override val isRequired: Boolean get() {
                        return false
                    }

                    override val stepCount: Int get() {
                        // These evaluate to 640 for stepCount, 2560 for iconRes and, below, 300000
                        // for precision.
                        return 64 * 10
                    }

                    override val iconRes: Int get() {
                        return 256 * 10
                    }

                    override val keyName: String get() {
                        return context.getString(R.string.camera_aperture)
                    }

                    override val labelText: String get() {
                        return ""
                    }

                    override val unitText: String get() {
                        return context.getString(R.string.camera_shuttespeed)
                    }

                    override val hint: String get() {
                        return ""
                    }

                    override val precision: Int get() {
                        return 1000 * 300
                    }

                    override val suffix: String get() {
                        return context.getString(R.string.camera_sensitivity)
                    }

                    override val description: String get() {
                        return context.getString(R.string.camera_exposuretitle)
                    }

                    // Only this delegate overrides getIsEnabled, and it returns false.
                    override fun getIsEnabled(): Boolean {
                        return false
                    }
                }

                // The integer arguments evaluate to 160, 80 and 10. (8 * 10F).toInt() converts the
                // Float product 80.0 to the Int 80.
                exposure = AnimatableProperty(camera.exposureAnimation, context, layer, 2, host, 16 * 10, (8 * 10F).toInt(), 1 * 10, delegate)
            }
            return  exposure!!.showEditor(typeString!!, keyFrame)
        }else {
            // This branch handles every label not matched above, not only the field-of-view label.
            if(fov == null){
                // The field-of-view converter is an identity mapping. valueToPercent and
                // valueAtPercent both return their input, so 60 degrees is reported as 60.
                val converter = object : PropertyDelegate<Float, Float> {

                    override fun valueToPercent(value: Float): Float {
                        return value
                    }

                    override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                        return Layer.g0 as Layer.IKeyframeCreator<Float>
                    }

                    // This converter reports isEditable as false.
                    override val isEditable: Boolean get() {
                        return false
                    }

                    override val defaultValue: Float get() {
                        return 180f
                    }

                    override fun valueAtPercent(progress: Float): Float {
                        return progress
                    }
                    override val title: String get() {
                        return context.getString(R.string.camera_fovtitle)
                    }
                    override val label: String get() {
                        return "FOV"
                    }
                    override val hint: String get() {
                        return "°"
                    }
                }

                // The initial value comes from camera.calculateFov applied to layer.getContainerParent().Nc(), not
                // from the converter's default of 180.
                fov = AnimatableFloatProperty(camera.getFovAnimation(), context, layer, 2, host, camera.calculateFov(layer.getContainerParent().Nc()), converter)
            }
            // This reuses the cached field-of-view editor in the same way as the other branches.
            return fov!!.showEditor(typeString!!, keyFrame)
        }

    }
}
