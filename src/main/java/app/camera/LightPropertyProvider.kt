/*
 * Builds the property panel for one 3D light in the editor: it lists which animated properties of
 * that light can be edited and opens an editor screen for each one on demand. The constructor
 * registers a label string resource for each property, together with the light's animation for it,
 * and picks the set of properties from the light's numeric lightType. Later, createControl
 * receives a label text, compares it with the same string resources and lazily builds an editor
 * bound to the matching animation. Each editor gets a delegate that converts between stored values
 * and the numbers shown in the UI. The editor is cached in a field and shown at the requested
 * time; text that matches no branch yields null.
 */
package app.camera

import android.graphics.PointF
import android.text.TextUtils
import app.animation.animatable.AnimatableValue
import app.animation.valueeditor.AbstractThreeValueDelegate
import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.AnimatableProperty
import app.animation.valueeditor.BaseLayerPanel
import app.animation.valueeditor.ColorPicker
import app.animation.valueeditor.PropertyDelegate
import app.animation.valueeditor.TwoPropertiesEditor
import app.animation.valueeditor.TwoValueDelegate
import callbacks.EditorView
import dratetec.BaseLight
import dratetec.DirectionalLight
import dratetec.PointLight
import dratetec.SpotLight
import dratetec.SunLight
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.Point3DPool
import com.elrirel.R
import com.elrirel.utils.Tuple
import ui.viewstack.ViewStack

/**
 * Holds the edited light and at most one cached editor per property field; the base panel receives
 * the workspace's activity, the composition's 3D scene and the workspace itself, which the editors
 * later use as host.
 */
class LightPropertyProvider(workspace: EditorView, light: BaseLight) :
    BaseLayerPanel(workspace.activity, workspace.composition.getScene3D(), workspace) {
    /**
     * The light that every editor and delegate reads from and writes to; it is assigned once in
     * init and never replaced.
     */
    @JvmField
    val light: BaseLight
    /**
     * Intensity editor, built on the first intensity request and reused for every later one.
     */
    @JvmField
    var intensityAnimation: AnimatableFloatProperty<Float, Float>? = null
    /**
     * Color editor, created lazily like the others and reused through showColorEditor.
     */
    @JvmField
    var colorAnimation: ColorPicker? = null
    /**
     * Shared by the spot and point branches of createControl; because the light never changes,
     * only one of those branches can ever fill it for a given provider.
     */
    @JvmField
    var positionAnimation: AnimatableProperty<Point3D, Point3D>? = null
    /**
     * Shared by the spot and directional branches; as with position, the fixed light means only
     * one branch ever writes it.
     */
    @JvmField
    var directionAnimation: AnimatableProperty<Point3D, Point3D>? = null
    /**
     * Falloff editor shared by the spot, point and sun branches; whichever branch matches this
     * provider's light fills it on the first falloff request.
     */
    @JvmField
    var falloffAnimation: AnimatableFloatProperty<Float, Float>? = null
    /**
     * Edits the spot light's angleAnimation as a pair of degree values through the delegate built
     * in the radius branch.
     */
    @JvmField
    var radiusAnimation: TwoPropertiesEditor<PointF, PointF>? = null
    /**
     * Written by the halo-size branch, which does not check it first, so each halo-size request
     * stores a newly built editor here.
     */
    @JvmField
    var haloSizeAnimation: AnimatableFloatProperty<Float, Float>? = null
    /**
     * Sun angular-radius editor, built once on the first sun-angle request.
     */
    @JvmField
    var sunAngleAnimation: AnimatableFloatProperty<Float, Float>? = null

    // intensity value shown as 100 percent
    val intensityScale: Int
    /**
     * Panel title, taken from the light_property string resource.
     */
    override fun getTitle2(): String {
        return context.getString(R.string.light_property)
    }

    /**
     * Returns 2 for every label; the text argument is not consulted.
     */
    override fun getDimensions(text: String?): Int {
        return 2
    }

    /**
     * Lets the delegates' value lookups read the provider's current light rather than the
     * animation instance passed to them.
     */
    fun getLight(): BaseLight {
        return light
    }

    /**
     * Color and intensity are registered for every light; the other labels depend on lightType.
     * The same string ids are compared against in createControl, so a label added here needs a
     * matching branch there or createControl returns null for it.
     */
    init {
        this.light = light
        addStringResource(R.string.light_color, light.colorAnimation)
        addStringResource(R.string.light_intensity, light.intensityAnimation)
        // light types: 2 spot, 1 point, 0 directional, 3 sun
        if (light.lightType == 2) {
            // The cast relies on lightType 2 meaning a SpotLight; any other class would throw
            // ClassCastException here.
            val spotLight = light as SpotLight
            addStringResource(R.string.light_position, spotLight.positionAnimation)
            addStringResource(R.string.light_direction, spotLight.directionAnimation)
            addStringResource(R.string.light_falloff, spotLight.fallOffAnimation)
            addStringResource(R.string.light_radius, spotLight.angleAnimation)
        } else if (light.lightType == 1) {
            // lightType 1 is cast to PointLight, so the registered position and falloff come from
            // the point light's own animations.
            val pointLight = light as PointLight
            addStringResource(R.string.light_position, pointLight.positionAnimation)
            addStringResource(R.string.light_falloff, pointLight.fallOffAnimation)
        } else if (light.lightType == 0 || light.lightType == 3) {
            // Types 0 and 3 are both cast to DirectionalLight, so a type-3 light must be a
            // DirectionalLight instance as well as a SunLight for both casts to succeed.
            val parallelLight = light as DirectionalLight
            addStringResource(R.string.light_direction, parallelLight.directionAnimation)
            // Sun-only labels: angular radius, halo size and halo falloff. The falloff label
            // reuses light_falloff, which createControl resolves in its DirectionalLight branch to
            // the sun's halo falloff animation.
            if ((light as DirectionalLight).lightType == 3) {
                val sunLight = light as SunLight
                addStringResource(R.string.light_sunangle, sunLight.sunAngularRadiusAnimation)
                addStringResource(R.string.light_halosize, sunLight.sunHaloSizeAnimation)
                addStringResource(R.string.light_falloff, sunLight.sunHaloFalloffAnimation)
            }
        }
        // Assigned after all registrations; it is read only when a delegate converts a value,
        // which happens after construction has finished.
        intensityScale = 200000
    }

    /**
     * Intensity and color are checked first for every light; the remaining labels are checked
     * inside the branch for the light's runtime class, using is-checks rather than lightType. A
     * matched text is never null, because TextUtils.equals returns true for a null text only when
     * the other string is also null, and getString returns a real string. That is why the text!!
     * calls below do not throw. Each branch builds its editor only when the cached field is null,
     * except halo size, and then shows it at curTime.
     */
    override fun createControl(text: String?, curTime: Double): ViewStack.Screen? {
        if (TextUtils.equals(text, context.getString(R.string.light_intensity))) {
            // A cached editor is reused, so its delegate and scale are fixed by the first request.
            if (intensityAnimation != null) {
                return intensityAnimation!!.showEditor(
                    text!!,
                    curTime
                )
            }
            // With intensityScale 200000 this is 1.1E7 / 200000 = 55; it is passed to
            // AnimatableFloatProperty as its scale argument.
            val scale: Float = 1.1E7f / intensityScale
            val intensityDelegate: PropertyDelegate<Float, Float> = object : PropertyDelegate<Float, Float> {
                override val defaultValue: Float get() {
                    return 300f
                }

                override val label: String get() {
                    return context.getString(R.string.light_intensity)
                }

                override val isEditable: Boolean get() {
                    return false
                }

                // Maps a percent to a stored intensity: 50 gives 50 * 200000 / 100 = 100000, and
                // 100 gives 200000.
                override fun valueAtPercent(percent: Float): Float {
                    return percent * intensityScale / 100
                }

                // Inverse of valueAtPercent: a stored 300 shows as 300 * 100 / 200000 = 0.15.
                override fun valueToPercent(value: Float): Float {
                    return toPercent(value)
                }

                private fun toPercent(value: Float): Float {
                    return value * 100 / intensityScale
                }

                override val title: String get() {
                    return context.getString(R.string.light_intensity)
                }

                override val hint: String get() {
                    return ""
                }

                override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                    return Layer.g0 as Layer.IKeyframeCreator<Float>
                }
            }
            // Binds the editor to the light's intensity animation and stores it, so later
            // intensity requests return at the cached check above.
            intensityAnimation = AnimatableFloatProperty(
                light.intensityAnimation,
                context,
                layer,
                2,
                host,
                scale,
                intensityDelegate
            )
            return intensityAnimation!!.showEditor(
                text!!,
                curTime
            )
        }
        if (TextUtils.equals(
                text,
                context.getString(R.string.light_color)
            )
        ) {
            if (colorAnimation != null) {
                // Reuses the existing picker so repeated color requests do not rebuild it.
                return colorAnimation!!.showColorEditor(text!!, curTime)
            }
            // The picker receives both the color animation and the light's separate colorKeyframes
            // object.
            val animation = light.colorAnimation
            val callback = light.colorKeyframes
            colorAnimation = ColorPicker(
                animation,
                callback,
                layer,
                false,
                host,
                context,
                2
            )
            return colorAnimation!!.showColorEditor(text!!, curTime)
        }
        // From here on the label is resolved per light class; only the first matching class branch
        // is tried, and a label not handled there falls through to return null.
        if (light is SpotLight) {
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_position)
                )
            ) {
                // The size range and delegate are built only once; later position requests skip
                // straight to showEditor.
                if (positionAnimation == null) {
                    // The larger composition side: a 1920x1080 composition gives 1920. It also
                    // feeds the delegate's iconRes, which is captured when the delegate is
                    // created.
                    val maxPX: Int = Math.max(
                        layer.getComposition().getWidth(),
                        layer.getComposition().getHeight()
                    )
                    // The third element is 3% of maxPX, truncated: 1920 * 0.03 = 57.6 becomes 57.
                    // The three values are passed as AnimatableProperty's three int arguments.
                    val sizeRange = Tuple(
                        22,
                        25,
                        (maxPX.toDouble() * 0.03).toInt()
                    )
                    val animation = (light as SpotLight).positionAnimation
                    // Shows X and Y as the stored value times 100 and passes Z through unscaled;
                    // the two conversions below must stay inverse to each other.
                    val delegate: AbstractThreeValueDelegate<Point3D, Point3D> =
                        object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                            override val description: String get() {
                                return context.getString(R.string.light_positiontile)
                            }

                            override val keyName: String get() {
                                return "X"
                            }

                            override val suffix: String get() {
                                return "Z"
                            }

                            override val hint: String get() {
                                return "%"
                            }

                            override val unitText: String get() {
                                return "Y"
                            }

                            override val labelText: String get() {
                                return "%"
                            }

                            override val precision: Int get() {
                                return 400
                            }

                            override val iconRes: Int get() {
                                return maxPX
                            }

                            override val stepCount: Int get() {
                                return 400
                            }

                            override val prefix: String get() {
                                return "px"
                            }

                            override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                                return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                            }

                            override val isRequired: Boolean get() {
                                return true
                            }

                            // Scales only the first two fields: createValue(50, 25, 300) obtains
                            // (0.5, 0.25, 300) from Point3DPool instead of allocating a new
                            // Point3D.
                            override fun createValue(width: Float, height: Float, depth: Float): Point3D {
                                return Point3DPool.I()
                                    .obtain(width / 100f, height / 100f, depth)
                            }

                            // Inverse of createValue: (0.5, 0.25, 300) becomes (50, 25, 300), so a
                            // value read and written back unchanged stays the same.
                            override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                                return Tuple(
                                    value.x * 100f,
                                    value.y * 100f,
                                    value.z
                                )
                            }
                        }
                    // Stores the editor so that later position requests reuse it along with its
                    // size range.
                    positionAnimation = AnimatableProperty<Point3D, Point3D>(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        sizeRange.first, sizeRange.second, sizeRange.third,
                        delegate
                    )
                }
                // Reached on both the first and later position requests, after the lazy setup.
                return positionAnimation!!.showEditor(text!!, curTime)
            }
            // Matched against the light_direction id used in init.
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_direction)
                )
            ) {
                // Unlike position, the three int arguments are fixed constants that do not depend
                // on composition size.
                if (directionAnimation == null) {
                    val sizeRange = Tuple(
                        -27,
                        -21,
                        0
                    )
                    // Reads the spot light's direction animation, which is distinct from the
                    // directional-light direction used in the later branch.
                    val animation = (light as SpotLight).directionAnimation
                    // All three axes are scaled by 100, unlike position, where Z is left as
                    // stored.
                    val delegate: AbstractThreeValueDelegate<Point3D, Point3D> =
                        object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                            override val description: String get() {
                                return context.getString(R.string.light_lightdirectiontitle)
                            }

                            override val keyName: String get() {
                                return "X"
                            }

                            override val suffix: String get() {
                                return "Z"
                            }

                            override val hint: String get() {
                                return "%"
                            }

                            override val unitText: String get() {
                                return "Y"
                            }

                            override val labelText: String get() {
                                return "%"
                            }

                            override val precision: Int get() {
                                return 100
                            }

                            override val iconRes: Int get() {
                                return 100
                            }

                            override val stepCount: Int get() {
                                return 100
                            }

                            override val prefix: String get() {
                                return "%"
                            }

                            override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                                return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                            }

                            override val isRequired: Boolean get() {
                                return true
                            }

                            // createValue(50, -100, 25) obtains (0.5, -1.0, 0.25); every field is
                            // divided by 100.
                            override fun createValue(top: Float, left: Float, width: Float): Point3D {
                                return Point3DPool.I()
                                    .obtain(top / 100f, left / 100f, width / 100f)
                            }

                            // Inverse of createValue, multiplying every field by 100: (0.5, -1.0,
                            // 0.25) becomes (50, -100, 25).
                            override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                                return Tuple(
                                    value.x * 100f,
                                    value.y * 100f,
                                    value.z * 100f
                                )
                            }
                        }
                    directionAnimation = AnimatableProperty<Point3D, Point3D>(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        sizeRange.first, sizeRange.second, sizeRange.third,
                        delegate
                    )
                }
                return directionAnimation!!.showEditor(text!!, curTime)
            }
            // Spot-light falloff; the same label is handled by separate delegates in the point and
            // sun branches.
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_falloff)
                )
            ) {
                if (falloffAnimation == null) {
                    val animation = (light as SpotLight).fallOffAnimation
                    val delegate: PropertyDelegate<Float, Float> = object : PropertyDelegate<Float, Float> {
                        override val hint: String get() {
                            return "m"
                        }

                        // Stored falloff is the percent divided by 50: 25 gives 0.5 and 100 gives
                        // 2.0.
                        override fun valueAtPercent(percent: Float): Float {
                            return percent / 50
                        }

                        override val defaultValue: Float get() {
                            return 400f
                        }

                        override val label: String get() {
                            return context.getString(R.string.light_falloffdist)
                        }

                        override val isEditable: Boolean get() {
                            return false
                        }

                        override fun valueToPercent(value: Float): Float {
                            return toPercent(value)
                        }

                        // Inverse of valueAtPercent: 2.0 shows as 100.
                        private fun toPercent(value: Float): Float {
                            return value * 50
                        }

                        override val title: String get() {
                            return context.getString(R.string.light_fallofftitle)
                        }

                        override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                            return Layer.g0 as Layer.IKeyframeCreator<Float>
                        }
                    }
                    // Binds the delegate to the spot light's fallOffAnimation with a scale
                    // argument of 50.
                    falloffAnimation = AnimatableFloatProperty(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        50f,
                        delegate
                    )
                }
                return falloffAnimation!!.showEditor(text!!, curTime)
            }
            // Edits the spot's inner and outer angles, stored in angleAnimation as a PointF.
            if (TextUtils.equals(text, context.getString(R.string.light_radius))) {
                if (radiusAnimation == null) {
                    val animation = (light as SpotLight).angleAnimation
                    val delegate: TwoValueDelegate<PointF, PointF> =
                        object : TwoValueDelegate<PointF, PointF> {
                            // Both getMaxValue and decimals return 180, matching the 180-degree
                            // bound of the conversions below.
                            override fun getMaxValue(): Int {
                                return 180
                            }

                            override val decimals: Int get() {
                                return 180
                            }

                            override val suffixText: String get() {
                                return "\u00B0"
                            }

                            override val title: String get() {
                                return context.getString(R.string.light_spotinnerouttilte)
                            }

                            override val labelText: String get() {
                                return "\u00B0"
                            }

                            override val hintText: String get() {
                                return context.getString(R.string.light_spotout)
                            }

                            override val unitText: String get() {
                                return context.getString(R.string.light_spotinner)
                            }

                            override val keyframeCreator: Layer.IKeyframeCreator<PointF> get() {
                                return Layer.g0 as Layer.IKeyframeCreator<PointF>
                            }

                            override val isEditable: Boolean get() {
                                return false
                            }

                            // Ignores the animation argument and reads angleAnimation from
                            // getLight() at the given time, so the shown value always comes from
                            // the provider's light.
                            override fun valueAt(
                                animation: AnimatableValue<PointF, PointF>,
                                time: Double
                            ): PointF {
                                return (getLight() as SpotLight).angleAnimation.getValueAtTime(time)
                            }

                            // Converts degrees to radians for storage: fromPair(30, 45) gives
                            // about (0.5236, 0.7854), that is π/6 and π/4.
                            override fun fromPair(x: Float, y: Float): PointF {
                                return PointF(
                                    ((x / 180f * Math.PI).toFloat()),
                                    ((y / 180f * Math.PI).toFloat())
                                )
                            }

                            // Converts radians back to degrees; x divides first and y multiplies
                            // first, but both compute value * 180 / π, so (0.5236, 0.7854) returns
                            // about (30, 45).
                            override fun toPair(value: PointF): Pair<Float, Float> {
                                return Pair(
                                    ((value.x / Math.PI * 180).toFloat()),
                                    ((value.y * 180 / Math.PI).toFloat())
                                )
                            }
                        }
                    // Passes 30 and 45 as int arguments alongside the delegate and caches the
                    // editor.
                    radiusAnimation =
                        TwoPropertiesEditor(animation, context, layer, 2, host, 30, 45, delegate)
                }
                return radiusAnimation!!.showEditor(text!!, curTime)
            }
        } else if (light is PointLight) {
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_position)
                )
            ) {
                // Computed on every position request, but it is used only when a new delegate is
                // built below.
                val maxPX: Int = Math.max(
                    layer.getComposition().getWidth(),
                    layer.getComposition().getHeight()
                )
                if (positionAnimation == null) {
                    val animation = (light as PointLight).positionAnimation
                    val delegate: AbstractThreeValueDelegate<Point3D, Point3D> =
                        object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                            override val description: String get() {
                                return context.getString(R.string.light_positiontile)
                            }

                            override val keyName: String get() {
                                return "X"
                            }

                            override val suffix: String get() {
                                return "Z"
                            }

                            override val hint: String get() {
                                return "%"
                            }

                            override val unitText: String get() {
                                return "Y"
                            }

                            override val labelText: String get() {
                                return "%"
                            }

                            override val precision: Int get() {
                                return 400
                            }

                            override val iconRes: Int get() {
                                return maxPX
                            }

                            override val stepCount: Int get() {
                                return 400
                            }

                            override val prefix: String get() {
                                return "px"
                            }

                            override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                                return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                            }

                            override val isRequired: Boolean get() {
                                return true
                            }

                            // Reads positionAnimation from getLight() at the given time instead of
                            // using the passed animation, like the spot radius delegate.
                            override fun getValueAt(
                                animation: AnimatableValue<Point3D, Point3D>,
                                time: Double
                            ): Point3D {
                                return (getLight() as PointLight).positionAnimation.getValueAtTime(time)
                            }

                            // Same scaling as the spot position: (50, 25, 300) becomes (0.5, 0.25,
                            // 300), with depth unscaled.
                            override fun createValue(width: Float, height: Float, depth: Float): Point3D {
                                return Point3DPool.I()
                                    .obtain(width / 100f, height / 100f, depth)
                            }

                            override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                                return Tuple(
                                    value.x * 100f,
                                    value.y * 100f,
                                    value.z
                                )
                            }
                        }
                    // Passes 0, 0, 0 for the three int arguments, where the spot-light branch
                    // passes the size range derived from composition size.
                    positionAnimation =
                        AnimatableProperty<Point3D, Point3D>(
                            animation,
                            context,
                            layer,
                            2,
                            host,
                            0, 0, 0,
                            delegate
                        )
                }
                return positionAnimation!!.showEditor(text!!, curTime)
            }
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_falloff)
                )
            ) {
                // The falloff editor is built once and reused for every later point-light falloff
                // request.
                if (falloffAnimation == null) {
                    val animation = (light as PointLight).fallOffAnimation
                    val delegate: PropertyDelegate<Float, Float> = object : PropertyDelegate<Float, Float> {
                        override val hint: String get() {
                            return "m"
                        }

                        // Same mapping as the spot falloff: 25 percent gives 0.5 stored.
                        override fun valueAtPercent(percent: Float): Float {
                            return percent / 50
                        }

                        override val defaultValue: Float get() {
                            return 400f
                        }

                        override val label: String get() {
                            return context.getString(R.string.light_falloffdist)
                        }

                        override val isEditable: Boolean get() {
                            return false
                        }

                        override fun valueToPercent(value: Float): Float {
                            return toPercent(value)
                        }

                        private fun toPercent(value: Float): Float {
                            return value * 50
                        }

                        override val title: String get() {
                            return context.getString(R.string.light_fallofftitle)
                        }

                        override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                            return Layer.g0 as Layer.IKeyframeCreator<Float>
                        }
                    }
                    falloffAnimation = AnimatableFloatProperty(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        50f,
                        delegate
                    )
                }
                return falloffAnimation!!.showEditor(text!!, curTime)
            }
        } else if (light is DirectionalLight) {
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_direction)
                )
            ) {
                if (directionAnimation == null) {
                    val animation = (light as DirectionalLight).directionAnimation
                    // Each component is multiplied by 100 and truncated toward zero by toInt; for
                    // example, a component of 0.707 becomes 70.
                    val v: Point3D = DirectionalLight.DOWN_DIRECTION
                    val sizeRange = Tuple(
                        (v.x * 100).toInt(),
                        (v.y * 100).toInt(),
                        (v.z * 100).toInt()
                    )
                    val delegate: AbstractThreeValueDelegate<Point3D, Point3D> =
                        object : AbstractThreeValueDelegate<Point3D, Point3D>() {
                            override val description: String get() {
                                return context.getString(R.string.light_lightdirectiontitle)
                            }

                            override val keyName: String get() {
                                return "X"
                            }

                            override val suffix: String get() {
                                return "Z"
                            }

                            override val hint: String get() {
                                return "%"
                            }

                            override val unitText: String get() {
                                return "Y"
                            }

                            override val labelText: String get() {
                                return "%"
                            }

                            override val precision: Int get() {
                                return 100
                            }

                            override val iconRes: Int get() {
                                return 100
                            }

                            override val stepCount: Int get() {
                                return 100
                            }

                            override val prefix: String get() {
                                return "%"
                            }

                            override val keyframeCreator: Layer.IKeyframeCreator<Point3D> get() {
                                return Layer.g0 as Layer.IKeyframeCreator<Point3D>
                            }

                            override val isRequired: Boolean get() {
                                return true
                            }

                            // Divides every field by 100, matching the percent-style direction
                            // fields; (50, -100, 0) becomes (0.5, -1.0, 0).
                            override fun createValue(top: Float, left: Float, width: Float): Point3D {
                                return Point3DPool.I()
                                    .obtain(top / 100f, left / 100f, width / 100f)
                            }

                            // Multiplies every field by 100, so a stored (0.5, -1.0, 0) is shown
                            // as (50, -100, 0).
                            override fun toTuple(value: Point3D): Tuple<Float, Float, Float> {
                                return Tuple(
                                    value.x * 100f,
                                    value.y * 100f,
                                    value.z * 100f
                                )
                            }
                        }
                    directionAnimation = AnimatableProperty<Point3D, Point3D>(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        sizeRange.first, sizeRange.second, sizeRange.third,
                        delegate
                    )
                }
                return directionAnimation!!.showEditor(text!!, curTime)
            }
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_sunangle)
                )
            ) {
                // The sun angle editor is built once; the SunLight cast below runs only on that
                // first request.
                if (sunAngleAnimation == null) {
                    val animation = (light as SunLight).sunAngularRadiusAnimation
                    val delegate: PropertyDelegate<Float, Float> = object : PropertyDelegate<Float, Float> {
                        override val defaultValue: Float get() {
                            return 100f
                        }

                        // Maps percent 0..500 linearly onto 0.25..20: 0 gives 0.25, 100 gives 4.2
                        // and 500 gives 20.0.
                        override fun valueAtPercent(percent: Float): Float {
                            return percent / 500 * 19.75f + 0.25f
                        }

                        override val isEditable: Boolean get() {
                            return false
                        }

                        override fun valueToPercent(value: Float): Float {
                            return toPercent(value)
                        }

                        private fun toPercent(value: Float): Float {
                            // Inverse of valueAtPercent: 4.2 gives (4.2 - 0.25) * 500 / 19.75 =
                            // 100.
                            return (value - 0.25f) * 500 / 19.75f
                        }

                        override val label: String get() {
                            return context.getString(R.string.light_degree)
                        }

                        override val hint: String get() {
                            return "\u00B0"
                        }

                        override val title: String get() {
                            return context.getString(R.string.light_sunangletitle)
                        }

                        override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                            return Layer.g0 as Layer.IKeyframeCreator<Float>
                        }
                    }
                    // 500 * 0.295 / 19.75 is about 7.47, which equals toPercent(0.545), since
                    // (0.545 - 0.25) * 500 / 19.75 gives the same number.
                    sunAngleAnimation = AnimatableFloatProperty(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        500 * 0.29500002f / 19.75f,
                        delegate
                    )
                }
                return sunAngleAnimation!!.showEditor(text!!, curTime)
            }
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_halosize)
                )
            ) {
                // There is no cached-editor check here, so every halo-size request builds a new
                // delegate and editor and overwrites haloSizeAnimation.
                val animation = (light as SunLight).sunHaloSizeAnimation
                val delegate: PropertyDelegate<Float, Float> = object : PropertyDelegate<Float, Float> {
                    // Identity mapping: the stored halo size equals the shown value, so 100 stays
                    // 100.
                    override fun valueAtPercent(percent: Float): Float {
                        return percent
                    }

                    override val defaultValue: Float get() {
                        return 100f
                    }

                    override val hint: String get() {
                        return ""
                    }

                    override val label: String get() {
                        return context.getString(R.string.light_halosize)
                    }

                    override val isEditable: Boolean get() {
                        return false
                    }

                    override fun valueToPercent(value: Float): Float {
                        return toPercent(value)
                    }

                    private fun toPercent(value: Float): Float {
                        return value
                    }

                    override val title: String get() {
                        return context.getString(R.string.light_halosizetitle)
                    }

                    override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                        return Layer.g0 as Layer.IKeyframeCreator<Float>
                    }
                }
                // Built with a scale argument of 10 and shown immediately after being stored.
                haloSizeAnimation = AnimatableFloatProperty(
                    animation,
                    context,
                    layer,
                    2,
                    host,
                    10f,
                    delegate
                )
                return haloSizeAnimation!!.showEditor(text!!, curTime)
            }
            // For a type-0 directional light init registers no falloff label, so this branch is
            // reached through the sun registration. The cast to SunLight selects the halo falloff
            // animation.
            if (TextUtils.equals(
                    text,
                    context.getString(R.string.light_falloff)
                )
            ) {
                if (falloffAnimation == null) {
                    val animation = (light as SunLight).sunHaloFalloffAnimation
                    val delegate: PropertyDelegate<Float, Float> = object : PropertyDelegate<Float, Float> {
                        // Identity mapping in both directions: the stored halo falloff equals the
                        // shown value.
                        override fun valueAtPercent(percent: Float): Float {
                            return percent
                        }

                        override val defaultValue: Float get() {
                            return 200f
                        }

                        override val hint: String get() {
                            return ""
                        }

                        override val label: String get() {
                            return context.getString(R.string.light_falloffdist)
                        }

                        override val isEditable: Boolean get() {
                            return false
                        }

                        override fun valueToPercent(value: Float): Float {
                            return toPercent(value)
                        }

                        fun toPercent(value: Float): Float {
                            return value
                        }

                        override val title: String get() {
                            return context.getString(R.string.light_fallofftitle)
                        }

                        override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                            return Layer.g0 as Layer.IKeyframeCreator<Float>
                        }
                    }
                    // Built with a scale argument of 80 and cached, unlike the halo-size editor.
                    falloffAnimation = AnimatableFloatProperty(
                        animation,
                        context,
                        layer,
                        2,
                        host,
                        80f,
                        delegate
                    )
                }
                return falloffAnimation!!.showEditor(text!!, curTime)
            }
        }
        // Returned when the text matches no branch for this light's class, for example a sun-only
        // label on a spot light.
        return null
    }
}
