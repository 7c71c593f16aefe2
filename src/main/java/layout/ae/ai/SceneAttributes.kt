/*
 * Builds the list of animated attributes that expose a composition's 3D scene to the editor:
 * camera transforms, exposure and field of view; light colour, intensity, type-specific values and
 * two on/off switches; and two environment values. buildAttributes walks the cameras, then the
 * lights, then the two environment values, and hands each one to addCameraAttribute,
 * addLightAttribute, addLightToggle or addAttribute. Those methods key each attribute by layer id
 * and property path. Every attribute gets three hooks: an alive check, which tests that the scene
 * is still active and that its owner still holds the same state and animatable objects; a change
 * hook that runs applyModification; and a navigation hook that opens a property panel through
 * showPropertyPanel. The only shared state is cameraCache, which keeps field-of-view animatables
 * from being rebuilt on every call.
 */
package layout.ae.ai

import android.graphics.PointF
import app.animation.animatable.AnimatableValue
import app.animation.animatable.FloatAnimatable
import app.camera2.Camera2
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.airbnb.lottie.persist.CameraState
import com.airbnb.lottie.persist.LightState
import com.airbnb.lottie.persist.Point3D
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.elrirel.R
import layout.ae.ai.motion.MotionRejected
import layout.aftereffects.ai.AnimatedAttribute
import layout.aftereffects.ai.AttributeSpec
import layout.aftereffects.ai.StateBinding
import layout.aftereffects.ai.UndoSnapshot
import layout.ae.ui.EditorActivity
import dratetec.BaseLight
import dratetec.DirectionalLight
import dratetec.PointLight
import dratetec.SpotLight
import dratetec.SunLight
import app.calsario.MappingLayerProperties
import app.animation.valueeditor.BaseLayerPanel
import app.camera.CameraPropertyGroup
import app.camera.LightPropertyProvider
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Stateless apart from cameraCache, so attributes from different compositions can be built through
 * the same object.
 */
object SceneAttributes {

    // FOV animatables per camera, reused while they still wrap the camera's current FOV state.
    @JvmField
    val cameraCache = WeakHashMap<Camera2, WeakReference<FloatAnimatable>>()

    /**
     * Equals 180/π, for converting between radians and degrees: 0.5 rad × 57.29578 ≈ 28.65°. It
     * converts the cone angles and is the display scale for environment rotation.
     */
    @JvmField
    val radiansToDegrees = 57.29578f

    /**
     * Returns an empty list when the composition has no 3D layers or its active composite has no
     * scene. Otherwise the list holds camera attributes in camera order, then light attributes in
     * light order, then the environment intensity and rotation when present.
     */
    fun buildAttributes(composition: LottieComposition): List<AnimatedAttribute> {
        if (!composition.has3DLayers()) return emptyList()
        val main = composition.getActiveComposite()
        val scene = main.getScene3D() ?: return emptyList()
        // Evaluated only when an attribute's alive check runs. If the composition is closed or its
        // scene is replaced after this call, every attribute built here stops being editable.
        val editableProvider = { isCompositionActiveScene(composition, main, scene) }
        return ArrayList<AnimatedAttribute>().also { attributes ->
            scene.getCameras().toList().forEachIndexed { cameraIndex, camera ->
                val state = camera.cameraState
                // Captures the state object the camera holds now. If the camera later gets a
                // different CameraState, this returns false and the camera's attributes go dead.
                val active = { isCameraStateActive(scene, camera, state) }
                // Local helper that fills in the camera-specific arguments. matchesState compares
                // the animation's current state object, by reference, with the matching field of
                // the captured CameraState.
                fun add(
                    property: String,
                    label: String,
                    initial: AnimatableValue<*, *>?,
                    spec: AttributeSpec,
                    resId: Int,
                    matchesState: () -> Boolean,
                ) {
                    addCameraAttribute(
                        state,
                        cameraIndex,
                        active,
                        camera,
                        scene,
                        attributes,
                        main,
                        editableProvider,
                        property,
                        label,
                        initial,
                        spec,
                        matchesState,
                        resId,
                    )
                }

                // Each check uses ===, so an animatable counts as live only while it wraps the
                // very same state instance, not merely an equal one.
                add("position", "位置", camera.positionAnimation, positionAttribute(), R.string.camera_pos) {
                    camera.positionAnimation.state === state.positionState
                }
                add("direction", "朝向", camera.directionAnimation, AttributeSpec.point3dSpec(-7200f, 7200f, "degrees"), R.string.camera_direction) {
                    camera.directionAnimation.state === state.directionState
                }
                add("rotation", "旋转", camera.rotationAnimation, AttributeSpec.point3dSpec(-7200f, 7200f, "degrees"), R.string.camera_rotate) {
                    camera.rotationAnimation.state === state.rotateState
                }
                add("exposure", "曝光（光圈/秒/ISO）", camera.exposureAnimation, exposureAttribute(), R.string.camera_exposure) {
                    camera.exposureAnimation.state === state.exposureState
                }
                // A field-of-view attribute exists only for custom cameras whose state has a FOV
                // set and a non-null degree state. Other cameras get just the four attributes
                // above.
                if (camera.isCustomCamera() && state.fovIsSet && state.fovInDegreeState != null) {
                    // WeakHashMap is not thread-safe, hence the lock. A cached animatable is
                    // reused only when it still wraps the current fovInDegreeState; otherwise a
                    // new one is built and cached. The key and the value are both held weakly, so
                    // an entry can vanish once nothing else holds the animatable.
                    val fov = synchronized(cameraCache) {
                        var value = cameraCache[camera]?.get()
                        if (value?.state !== state.fovInDegreeState) value = null
                        value ?: FloatAnimatable(camera.layer.a, state.fovInDegreeState).also {
                            cameraCache[camera] = WeakReference(it)
                        }
                    }
                    // Registered directly through addAttribute rather than addCameraAttribute,
                    // because matchesCameraProperty has no FOV case. Liveness here comes from
                    // isFovEqual instead.
                    addAttribute(
                        attributes,
                        scene,
                        main,
                        editableProvider,
                        "camera:${state.id}/fov",
                        "相机 ${cameraIndex + 1} 视野角度",
                        fov,
                        AttributeSpec.scaledNumberSpec(1f, 179f, "degrees"),
                        { isFovEqual(active, state, fov) },
                        { editor -> editCameraFov(scene, camera, editor) },
                    )
                }
            }

            // Lights have no separate matchesState. addLightAttribute checks liveness through
            // matchesLightProperty against the light's current animation.
            scene.getLights().toList().forEachIndexed { lightIndex, light ->
                val state = light.lightState
                val active = { isLightStateActive(scene, light, state) }
                fun add(
                    property: String,
                    label: String,
                    initial: AnimatableValue<*, *>?,
                    spec: AttributeSpec,
                    resId: Int,
                ) {
                    addLightAttribute(
                        state,
                        lightIndex,
                        light,
                        active,
                        scene,
                        attributes,
                        main,
                        editableProvider,
                        property,
                        label,
                        initial,
                        spec,
                        resId,
                    )
                }

                add("color", "颜色", light.colorAnimation, AttributeSpec.colorSpec(), R.string.light_color)
                // The unit text ties an editor value of 100 to 200000, which matches the 0.0005
                // scale: 200000 × 0.0005 = 100.
                add("intensity", "强度", light.intensityAnimation, AttributeSpec.scaledNumberSpec(0f, 300f, "editor scale (100=200000)", scale = 0.0005f), R.string.light_intensity)
                // Spot lights get position, direction, falloff and cone; point lights get position
                // and falloff; directional lights get direction. Any other light type gets none of
                // these.
                when (light) {
                    is SpotLight -> {
                        add("position", "位置", light.positionAnimation, positionAttribute(), R.string.light_position)
                        add("direction", "方向向量", light.directionAnimation, AttributeSpec.point3dSpec(-1f, 1f, "direction XYZ"), R.string.light_direction)
                        add("falloff", "衰减半径", light.fallOffAnimation, AttributeSpec.scaledNumberSpec(0.05f, 400f, "m (editor)", scale = 50f), R.string.light_falloff)
                        add("cone", "内外锥角", light.angleAnimation, coneAngleAttribute(), R.string.light_radius)
                    }
                    is PointLight -> {
                        add("position", "位置", light.positionAnimation, positionAttribute(), R.string.light_position)
                        add("falloff", "衰减半径", light.fallOffAnimation, AttributeSpec.scaledNumberSpec(0.05f, 400f, "m (editor)", scale = 50f), R.string.light_falloff)
                    }
                    is DirectionalLight -> add("direction", "方向向量", light.directionAnimation, AttributeSpec.point3dSpec(-1f, 1f, "direction XYZ"), R.string.light_direction)
                }
                // Checked outside the when, so a SunLight gets these three in addition to whatever
                // branch above matched it.
                if (light is SunLight) {
                    add("angularRadius", "太阳角半径", light.sunAngularRadiusAnimation, AttributeSpec.scaledNumberSpec(0.25f, 20f, "degrees"), R.string.light_sunangle)
                    add("haloSize", "太阳光晕大小", light.sunHaloSizeAnimation, AttributeSpec.scaledNumberSpec(1f, 100f), R.string.light_halosize)
                    // Reuses the light_falloff string, so its panel has the same title as the
                    // falloff attribute.
                    add("haloFalloff", "太阳光晕衰减", light.sunHaloFalloffAnimation, AttributeSpec.scaledNumberSpec(0f, 100f), R.string.light_falloff)
                }
                // The toggles have no animatable. They read and write the light's state directly
                // through the StateBinding built in addLightToggle.
                addLightToggle(
                    attributes,
                    scene,
                    state,
                    lightIndex,
                    main,
                    editableProvider,
                    active,
                    "enabled",
                    "启用",
                    { state.castLight },
                    { light.setCastLight(it) },
                )
                addLightToggle(
                    attributes,
                    scene,
                    state,
                    lightIndex,
                    main,
                    editableProvider,
                    active,
                    "castShadow",
                    "投射阴影",
                    { state.castShadow },
                    { light.setCastShadow(it) },
                )
            }

            // Added only when main.mc() is initialized. The alive check also fails once that value
            // is replaced by another object.
            if (main.mc().isInitialized()) {
                val intensity = main.mc().value as AnimatableValue<*, *>
                addAttribute(
                    attributes,
                    scene,
                    main,
                    editableProvider,
                    "ibl/intensity",
                    "环境光强度",
                    intensity,
                    AttributeSpec.scaledNumberSpec(0f, 100f, "×1000 intensity", scale = 0.001f),
                    { main.mc().isInitialized() && main.mc().value === intensity },
                    { editor -> editIblIntensity(scene, main, editor) },
                )
            }

            // With radiansToDegrees as the scale, a stored value of about 3.14159 shows as about
            // 180 in the editor, within the ±7200 range.
            if (main.nc().isInitialized()) {
                val rotation = main.nc().value as AnimatableValue<*, *>
                addAttribute(
                    attributes,
                    scene,
                    main,
                    editableProvider,
                    "ibl/rotation",
                    "环境光旋转",
                    rotation,
                    AttributeSpec.scaledNumberSpec(-7200f, 7200f, "degrees", scale = radiansToDegrees),
                    { main.nc().isInitialized() && main.nc().value === rotation },
                    { editor -> editIblRotation(scene, main, editor) },
                )
            }
        }
    }

    /**
     * The model is bound to the scene's layer before its control is created, and the control
     * starts at the scene's current editing time. The resource key supplies the panel title.
     */
    fun showPropertyPanel(editor: EditorActivity, scene: Scene3DLayer, model: BaseLayerPanel, key: Int) {
        editor.bindLayerView(model, scene)
        val panel = model.createControl(editor.getString(key), scene.getEditingTime())
        // createControl may return null; then the property model is still set but no panel is
        // pushed.
        if (panel != null) {
            editor.viewStack.push(panel)
        }
    }

    /**
     * Each id takes the form "layer:<layerId>/attribute:scene/<property>". For layer 7 and
     * property "camera:3/fov" it is "layer:7/attribute:scene/camera:3/fov". An attribute is alive
     * only while editableProvider and matchesState are both true.
     */
    private fun addAttribute(
        target: ArrayList<AnimatedAttribute>,
        scene: Scene3DLayer,
        main: CompositionModel,
        editableProvider: () -> Boolean,
        property: String,
        label: String,
        initial: AnimatableValue<*, *>?,
        spec: AttributeSpec,
        matchesState: () -> Boolean,
        afterApply: ((EditorActivity) -> Unit)? = null,
        undoState: UndoSnapshot? = null,
    ) {
        // Adds nothing when the animation is null, so absent animations produce no attribute at
        // all.
        val animatable = initial ?: return
        target.add(
            AnimatedAttribute(
                scene,
                "layer:${scene.getLayerId()}/attribute:scene/$property",
                label,
                animatable,
                spec,
                changed = { applyModification(scene, main) },
                alive = { editableProvider() && matchesState() },
                navigation = afterApply,
                auxiliary = undoState,
            )
        )
    }

    /**
     * Prefixes the property with the camera state's id and the label with the 1-based camera
     * index: index 0 is shown as camera 1. Liveness needs all three: the camera is still active,
     * its state still matches, and the camera still returns this same animation for the property.
     */
    private fun addCameraAttribute(
        state: CameraState,
        index: Int,
        active: () -> Boolean,
        camera: Camera2,
        scene: Scene3DLayer,
        target: ArrayList<AnimatedAttribute>,
        main: CompositionModel,
        editableProvider: () -> Boolean,
        property: String,
        label: String,
        initial: AnimatableValue<*, *>?,
        spec: AttributeSpec,
        matchesState: () -> Boolean,
        resId: Int,
    ) {
        addAttribute(
            target,
            scene,
            main,
            editableProvider,
            "camera:${state.id}/$property",
            "相机 ${index + 1} $label",
            initial,
            spec,
            { active() && matchesState() && matchesCameraProperty(property, camera, initial) },
            { editor -> editCamera(scene, camera, resId, editor) },
        )
    }

    /**
     * Same scheme as for cameras, keyed by the light state's id. It has no matchesState; the alive
     * check is the light still being active plus matchesLightProperty.
     */
    private fun addLightAttribute(
        state: LightState,
        index: Int,
        light: BaseLight,
        active: () -> Boolean,
        scene: Scene3DLayer,
        target: ArrayList<AnimatedAttribute>,
        main: CompositionModel,
        editableProvider: () -> Boolean,
        property: String,
        label: String,
        initial: AnimatableValue<*, *>?,
        spec: AttributeSpec,
        resId: Int,
    ) {
        addAttribute(
            target,
            scene,
            main,
            editableProvider,
            "light:${state.id}/$property",
            "灯光 ${index + 1} $label",
            initial,
            spec,
            { active() && matchesLightProperty(property, light, initial) },
            { editor -> editLightAttribute(scene, light, resId, editor) },
        )
    }

    /**
     * Unlike the animated attributes, the change hook also marks the LightState itself as modified
     * before applyModification. capture stores the flag as the JSON text true or false. restore
     * uses toBooleanStrict, which throws IllegalArgumentException for any other text.
     */
    private fun addLightToggle(
        target: ArrayList<AnimatedAttribute>,
        scene: Scene3DLayer,
        state: LightState,
        index: Int,
        main: CompositionModel,
        editableProvider: () -> Boolean,
        active: () -> Boolean,
        property: String,
        label: String,
        value: () -> Boolean,
        assign: (Boolean) -> Unit,
    ) {
        target.add(
            AnimatedAttribute(
                scene,
                "layer:${scene.getLayerId()}/attribute:scene/light:${state.id}/$property",
                "灯光 ${index + 1} $label",
                null,
                AttributeSpec.booleanSpec(),
                changed = {
                    state.isModified = true
                    applyModification(scene, main)
                },
                alive = { editableProvider() && active() },
                staticAccess = StateBinding(
                    read = { value() },
                    write = { assign(it as Boolean) },
                    capture = { JsonPrimitive(value()).toString() },
                    restore = { assign(it.toBooleanStrict()) },
                ),
            )
        )
    }

    /**
     * Runs after every attribute change. It marks the scene state as modified, calls main.Lb(),
     * and then marks the scene as changed, in that order.
     */
    private fun applyModification(scene: Scene3DLayer, main: CompositionModel) {
        scene.getSceneState().isModified = true
        main.Lb()
        scene.markChanged(true)
    }

    /**
     * Multiplies x and y by 100 and leaves z as it is, so (0.5, 0.25, 30) becomes (50, 25, 30).
     * This matches the "X/Y %, Z px" unit in positionAttribute.
     */
    private fun scaleUp(point: Point3D) =
        Point3D(point.x * 100f, point.y * 100f, point.z)

    /**
     * Inverse of scaleUp on x and y: (50, 25, 30) becomes (0.5, 0.25, 30).
     */
    private fun scaleDown(point: Point3D) =
        Point3D(point.x / 100f, point.y / 100f, point.z)

    fun positionAttribute() =
        AttributeSpec.point3dSpec(-100000f, 100000f, "X/Y %, Z px", ::scaleUp, ::scaleDown)

    /**
     * Reuses the base point spec's read and wraps its write with a check on each component. The
     * base range of 0.000001 to 25600 is wider than those checks, so the check below does the real
     * limiting.
     */
    fun exposureAttribute(): AttributeSpec {
        val base = AttributeSpec.point3dSpec(0.000001f, 25600f, "f-number / shutter seconds / ISO")
        return AttributeSpec(
            base.type,
            base.unit,
            base.min,
            base.max,
            base.stateType,
            base.read,
            { value, current ->
                val point = base.write(value, current) as Point3D
                // Aperture, shutter seconds and ISO each have their own valid range.
                if (point.x in 0.5f..64f && point.y in 0.000125f..30f && point.z in 50f..25600f) {
                    // For example, (2.8, 0.01, 100) passes: aperture 2.8, shutter 0.01 s, ISO 100.
                    point
                } else {
                    // For example, (2.8, 0.01, 25) lands here, because an ISO of 25 is below 50.
                    throw MotionRejected("attribute_invalid_value")
                }
            },
        )
    }

    /**
     * The cone is stored as a PointF of inner and outer angles in radians and shown as a
     * two-element JSON array in degrees.
     */
    fun coneAngleAttribute(): AttributeSpec {
        val base = AttributeSpec.pointFSpec(0f, 90f, "degrees (inner/outer)")
        return AttributeSpec(
            base.type,
            base.unit,
            base.min,
            base.max,
            base.stateType,
            { raw ->
                val angles = raw as PointF
                JsonArray().apply {
                    add(angles.x * radiansToDegrees)
                    add(angles.y * radiansToDegrees)
                }
            },
            { value, _ ->
                val values = AttributeSpec.readFloatList(value, 2, 0f, 90f)
                // Rejects an outer angle of zero or less, and an inner angle greater than the
                // outer one. [50, 40] and [0, 0] both fail; [30, 45] becomes PointF(≈0.5236,
                // ≈0.7854).
                if (values[1] <= 0f || values[0] > values[1]) {
                    throw MotionRejected("attribute_invalid_value")
                }
                PointF(values[0] / radiansToDegrees, values[1] / radiansToDegrees)
            },
        )
    }

    /**
     * Any property other than position, rotation or direction is compared with the exposure
     * animation. Only the four camera properties registered above reach this check.
     */
    private fun matchesCameraProperty(property: String, camera: Camera2, initial: AnimatableValue<*, *>?) = when (property) {
        "position" -> camera.positionAnimation
        "rotation" -> camera.rotationAnimation
        "direction" -> camera.directionAnimation
        else -> camera.exposureAnimation
    } === initial

    /**
     * The safe casts pick the animation from whichever light type has one. A type without it
     * yields null, and so does an unknown property name.
     */
    private fun matchesLightProperty(property: String, light: BaseLight, initial: AnimatableValue<*, *>?) = when (property) {
        "color" -> light.colorAnimation
        "intensity" -> light.intensityAnimation
        "position" -> (light as? SpotLight)?.positionAnimation ?: (light as? PointLight)?.positionAnimation
        "direction" -> (light as? SpotLight)?.directionAnimation ?: (light as? DirectionalLight)?.directionAnimation
        "falloff" -> (light as? SpotLight)?.fallOffAnimation ?: (light as? PointLight)?.fallOffAnimation
        "cone" -> (light as? SpotLight)?.angleAnimation
        "angularRadius" -> (light as? SunLight)?.sunAngularRadiusAnimation
        "haloSize" -> (light as? SunLight)?.sunHaloSizeAnimation
        "haloFalloff" -> (light as? SunLight)?.sunHaloFalloffAnimation
        else -> null
    } === initial

    /**
     * Both tests are by reference: the camera must still be in the scene's list, and it must still
     * hold the captured state.
     */
    private fun isCameraStateActive(scene: Scene3DLayer, camera: Camera2, state: CameraState) =
        scene.getCameras().any { it === camera } && camera.cameraState === state

    /**
     * Same reference checks as for cameras, applied to the light and its LightState.
     */
    private fun isLightStateActive(scene: Scene3DLayer, light: BaseLight, state: LightState) =
        scene.getLights().any { it === light } && light.lightState === state

    /**
     * The FOV attribute stays alive while the camera is active, its FOV is still set, and the
     * cached animatable still wraps the current degree state.
     */
    private fun isFovEqual(active: () -> Boolean, state: CameraState, animatable: FloatAnimatable) =
        active() && state.fovIsSet && state.fovInDegreeState === animatable.state

    // Attributes are editable only while this scene is still the composition's active one.
    private fun isCompositionActiveScene(composition: LottieComposition, main: CompositionModel, scene: Scene3DLayer) =
        composition.isOpen() && main.getScene3D() === scene

    /**
     * Opens the camera property group with the title resource passed in for the edited property.
     */
    private fun editCamera(scene: Scene3DLayer, camera: Camera2, resId: Int, editor: EditorActivity) {
        showPropertyPanel(editor, scene, CameraPropertyGroup(editor, camera), resId)
    }

    /**
     * Uses the same camera property group as editCamera, but always with the camera_fov title.
     */
    private fun editCameraFov(scene: Scene3DLayer, camera: Camera2, editor: EditorActivity) {
        showPropertyPanel(editor, scene, CameraPropertyGroup(editor, camera), R.string.camera_fov)
    }

    /**
     * Opens the light property group with the title resource chosen when the attribute was added.
     */
    private fun editLightAttribute(
        scene: Scene3DLayer,
        light: BaseLight,
        resId: Int,
        editor: EditorActivity,
    ) {
        showPropertyPanel(editor, scene, LightPropertyProvider(editor, light), resId)
    }

    /**
     * Both environment attributes open a panel built from the composition model; only the title
     * differs.
     */
    private fun editIblIntensity(scene: Scene3DLayer, main: CompositionModel, editor: EditorActivity) {
        showPropertyPanel(editor, scene, MappingLayerProperties(main, editor), R.string.intensity)
    }

    /**
     * The same panel as for intensity, with the rotate title.
     */
    private fun editIblRotation(scene: Scene3DLayer, main: CompositionModel, editor: EditorActivity) {
        showPropertyPanel(editor, scene, MappingLayerProperties(main, editor), R.string.rotate)
    }
}
