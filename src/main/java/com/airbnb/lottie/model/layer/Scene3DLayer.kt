/*
 * Manages the lights and cameras of a 3D scene, keeping each in a live list mirrored by an entry
 * in the Scene3DLayerState. Construction rebuilds lights and cameras from that state, and each add
 * or remove below updates both the list and the state. Timing queries are delegated to the
 * container parent, which must be set before they run because the !! throws otherwise.
 * updateProgress pushes the render progress to every light, camera and the IBL controller, and
 * isLightingEnabled finds the scene layer for any layer to read its lighting style.
 */
package com.airbnb.lottie.model.layer

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.CameraState
import com.airbnb.lottie.persist.DrateTecState
import com.airbnb.lottie.persist.LightState
import com.airbnb.lottie.persist.Scene3DLayerState
import com.elrirel.R
import com.elrirel.utils.FileUtils
import app.config.MakerHub
import app.render2.RenderConfig
import app.util2.AppLogger
import app.camera2.Camera2
import dratetec.BaseLight
import dratetec.DrateTecController
import dratetec.DirectionalLight
import dratetec.PointLight
import dratetec.SpotLight
import dratetec.SunLight
import java.lang.ref.WeakReference
import kotlin.math.max
import layout.ae.goods.data.AECommonResource

/**
 * 灯光图层,管理场景中的灯光与相机
 */
class Scene3DLayer(comp: LottieComposition, containerMode: CompositionModel, scene3DLayerState: Scene3DLayerState) : Layer(comp, containerMode, Layer.LayerType.Scene3D) {
    private val logTag = "LightLayer"
    /**
     * Live light objects. Their states live in sceneState, and addLight/removeLight change both so
     * the two stay in step.
     */
    private val lights = ArrayList<BaseLight>(5)
    private val sceneState = scene3DLayerState
    private val cameras = ArrayList<Camera2>(5)
    /**
     * The setter writes to sceneState only when the resId differs, so clearing an existing
     * resource with null also counts as a change. It then flags both the state and the layer as
     * changed. The getter reads sceneState directly, so no separate copy is kept.
     */
    val iblResourceHolder = ObservableProperty<AECommonResource>(
            { aeCommonResource ->
                val state = sceneState
                if (aeCommonResource?.resId != state.iblRes?.resId) {
                    state.iblRes = aeCommonResource
                    state.setModified(true)
                    this@Scene3DLayer.markChanged(true)
                }
                aeCommonResource
            },
            { sceneState.iblRes }
    )

    /**
     * Starts the layer with a fresh, empty scene state.
     */
    constructor(comp: LottieComposition, containerMode: CompositionModel) : this(comp, containerMode, Scene3DLayerState())

    init {
        setLayerName(MakerHub.getCurrentActivity().getString(R.string.light))
        // Objects rebuilt here are added straight to the lists instead of through
        // addLight/addCamera, so their states are not added to sceneState a second time.
        if (scene3DLayerState.getLightStates().size > 0) {
            for (state in scene3DLayerState.getLightStates()) {
                val light = BaseLight.create(state, this)
                light.initProperties()
                lights.add(light)
            }
        }
        if (scene3DLayerState.getCameraStates().size > 0) {
            for (state in scene3DLayerState.getCameraStates()) {
                cameras.add(Camera2(this, state))
            }
        }

        // Guarantees the state carries a DrateTecState once construction finishes.
        if (sceneState.drateTecState == null) {
            sceneState.drateTecState = DrateTecState()
        }
    }

    /**
     * Timing is taken from the container parent, so lights and cameras share the container's
     * timeline rather than having one of their own.
     */
    override fun getPlaybackEnd(): Double {
        return getContainerParent()!!.getContentDuration()
    }

    override fun supportsMasks(): Boolean {
        return false
    }

    override fun getBaseTime(): Double {
        return getContainerParent()!!.getBaseTime()
    }

    override fun getDuration(): Double {
        return getContainerParent()!!.getDuration()
    }

    override fun getInPoint(): Double {
        return 0.0
    }

    override fun toKeyframeTime(srctime: Double): Double {
        return getContainerParent()!!.toKeyframeTime(srctime)
    }

    override fun migrateData(curVersion: Int, newversio: Int) {
        super.migrateData(curVersion, newversio)

        // Runs only for data saved before version 3. Each camera position keyframe is reset to the
        // origin, and each direction keyframe to (0, 0, baseEyes). End values are touched only on
        // non-static keyframes. For a 1920x1080 composition, baseEyes = 1920 * 2 = 3840.
        if (curVersion < 3) {
            //修正Camera的起始参数
            val baseEyes: Float = max(composition.getWidth(), composition.getHeight()).toFloat() * 2f
            if (cameras.size > 0) {
                for (camera in cameras) {
                    camera.let {
                        for (keyframe in camera.positionAnimation.getKeyframes()) {
                            keyframe.startValue.let { value ->
                                value.x = 0f
                                value.y = 0f
                                value.z = 0f
                            }
                            if (!keyframe.isStatic) {
                                keyframe.endValue.let { endValue ->
                                    endValue.x = 0f
                                    endValue.y = 0f
                                    endValue.z = 0f
                                }
                            }
                        }
                        // Marks the animation as modified so the rewritten keyframes are kept.
                        camera.positionAnimation.setModified(true)
                        for (keyframe in camera.directionAnimation.getKeyframes()) {
                            keyframe.startValue.let { value ->
                                value.x = 0f
                                value.y = 0f
                                value.z = baseEyes
                            }
                            if (!keyframe.isStatic) {
                                keyframe.endValue.let { endValue ->
                                    endValue.x = 0f
                                    endValue.y = 0f
                                    endValue.z = baseEyes
                                }
                            }
                        }
                        camera.directionAnimation.setModified(true)
                    }
                }
            }
        }
    }

    /**
     * The new camera spans from 0 with a null end. It is registered in both the list and the
     * state, then synced to the current render progress so its first values match the frame.
     */
    fun createCamera(@CameraState.CameraType cameraType: Int): Camera2 {
        val cam = Camera2(this, cameraType)
        cam.setStartTime(0.0)
        cam.setEndTime(null)
        cameras.add(cam)
        sceneState.addCamera(cam)
        cam.setProgress(getContainerParent()!!.renderProgress)
        return cam
    }

    /**
     * Duplicates, as judged by contains, are ignored without logging, unlike addLight.
     */
    fun addCamera(cam: Camera2) {
        if (cameras.contains(cam)) {
            return
        }

        cameras.add(cam)
        sceneState.addCamera(cam)
        cam.setProgress(getContainerParent()!!.renderProgress)
    }

    /**
     * A duplicate light is logged and rejected. Otherwise the light is given a start of 0 and a
     * null end, stored in the state, and updated to the current progress before sd() is called on
     * the container parent.
     */
    fun addLight(light: BaseLight) {
        if (lights.contains(light)) {
            AppLogger.error(logTag, "light already exists")
            return
        }

        lights.add(light)
        light.setBeginTime(0.0)
        light.setEndTime(null)
        sceneState.addLight(light)
        light.update(getContainerParent()!!.renderProgress)

        getContainerParent()!!.sd()
    }

    fun createDirectionalLight(): PointLight {
        // Builds a PointLight from a new LightState(0) and routes it through addLight.
        val light = PointLight(this, LightState(0))
        light.initProperties()

        addLight(light)
        return light
    }

    fun createPointLight(): SpotLight {
        // Builds a SpotLight from a new LightState(0) and routes it through addLight.
        val light = SpotLight(this, LightState(0))
        light.initProperties()

        addLight(light)
        return light
    }

    override fun getCurrentProgress(): Float {
        return getContainerParent()!!.renderProgress
    }

    fun getOrCreateEnvironmentLight(): SunLight {
        // 取第一个类型为 3 的灯光,没有则新建
        var light: BaseLight? = lights.firstOrNull { it.getLightType() == 3 }
        if (light == null) {
            // Created only when no light of type 3 exists.
            light = SunLight(this, LightState(0))
            light.initProperties()

            addLight(light)
        }
        // Throws ClassCastException if the type-3 light that was found is not a SunLight.
        return light as SunLight
    }

    /**
     * Returns the live list. Changes made through it bypass sceneState.
     */
    fun getCameras(): ArrayList<Camera2> {
        return cameras
    }

    fun getActiveCamera(): Camera2? {
        // With no cameras, this getter creates and registers one as a side effect. It uses type 1
        // when the composition has no 3D layers and type 0 otherwise.
        if (cameras.size < 1) {
            if (!composition.has3DLayers()) {
                return createCamera(1)
            } else {
                return createCamera(0)
            }
        }

        val dc = getContainerParent()!!.getCurrentKeyframeTime()
        // The first camera in list order whose range contains the current keyframe time wins. If
        // none matches, the result is null.
        for (camera in cameras) {
            if (camera.isTimeInRange(dc)) {
                return camera
            }
        }
        return null
    }

    fun getImageLight(): DirectionalLight? {
        // Searches all lights regardless of time. The first light of type 0 or 3 decides the
        // result, and the safe cast yields null if it is not a DirectionalLight, even when a later
        // light would match.
        for (light in lights) {
            if (light.getLightType() == 0 || light.getLightType() == 3) {
                return light as? DirectionalLight
            }
        }
        return null
    }

    fun getIblPath(): String? {
        // With no IBL resource, the bundled studio environment is used only while lighting is
        // enabled.
        if (sceneState.iblRes == null) {
            return if (isLightingEnabled(this)) {
                FileUtils.toAssetUri("envs/studio_env/studio_env_ibl.ktx")
            } else {
                null
            }
        }

        if (FileUtils.isAssetsUri(sceneState.iblRes!!.dataUri)) {
            return sceneState.iblRes!!.dataUri
        }

        // Local resources resolve to a file in the resource directory, named from resId, a dot and
        // the extension of dataUri.
        return FileUtils.joinFilePath(composition.getResourceManager().resDir, sceneState.iblRes!!.resId + "." + FileUtils.getFileExt(sceneState.iblRes!!.dataUri))
    }


    override fun collectExportFiles(fileToAdd: MutableList<String>) {
        super.collectExportFiles(fileToAdd)
        val iblPath = getIblPath()
        // Only a non-null, non-asset IBL path is exported. Both branches log at error level.
        if (iblPath != null && !FileUtils.isAssetsUri(iblPath)) {
            AppLogger.error(logTag, "env mapping needed to upload,$iblPath")
            fileToAdd.add(iblPath)
        } else {
            AppLogger.error(logTag, "scene3d has null or asset env mapping")
        }
    }

    fun getLights(): ArrayList<BaseLight> {
        return lights
    }

    fun getSceneState(): Scene3DLayerState {
        return sceneState
    }

    /**
     * Works like getImageLight but considers only lights active at the current keyframe time.
     */
    fun findImageLight(): DirectionalLight? {
        val outlights = ArrayList<BaseLight>(lights.size)
        collectActiveLights(outlights)

        for (light in outlights) {
            if (light.getLightType() == 0 || light.getLightType() == 3) {
                return light as? DirectionalLight
            }
        }
        return null
    }

    /**
     * Appends to outlights without clearing it first, so callers pass an empty list.
     */
    fun collectActiveLights(outlights: ArrayList<BaseLight>) {
        val dc = getContainerParent()!!.getCurrentKeyframeTime()
        for (light in lights) {
            if (light.isActiveAt(dc)) {
                outlights.add(light)
            }
        }
    }

    fun hasImageLight(): Boolean {
        return getImageLight() != null
    }

    override fun getEndTime(): Double {
        return getContainerParent()!!.getEndTime()
    }

    fun removeCamera(cam: Camera2) {
        // State and change flag are touched only when the camera was present.
        if (cameras.remove(cam)) {
            sceneState.removeCamera(cam)
            markChanged(true, 2)
        }
    }

    fun removeLight(light: BaseLight) {
        if (lights.remove(light)) {
            sceneState.removeLight(light)
            markChanged(true, 2)
        } else {
            AppLogger.error(logTag, "light not exists")
        }
    }

    override fun getOutPoint(): Double {
        return getContainerParent()!!.getOutPoint()
    }

    /**
     * Call once per frame change so lights, cameras and the IBL controller show the same progress.
     */
    fun updateProgress(progress: Float) {
        for (light in lights) {
            light.update(progress)
        }

        for (camera in cameras) {
            camera.setProgress(progress)
        }

        iblController?.setProgress(progress)
    }

    /**
     * Holds the layer only through a WeakReference.
     */
    val iblController = DrateTecController(WeakReference(this))

    companion object {
        @JvmStatic
        //是否启用了灯光
        fun isLightingEnabled(layer: Layer?): Boolean {
            // A forced config setting overrides the scene's own lighting style.
            if (RenderConfig.forceLightingEnabled) {
                return true
            }

            // Resolves the scene layer: the layer itself, a composition's scene, or the scene of
            // the layer's container parent.
            val lightLayer = when (layer) {
                is Scene3DLayer -> layer
                is CompositionModel -> layer.getScene3D()
                null -> null
                else -> layer.getContainerParent()?.getScene3D()
            }
            // Lighting is on when lightingStyle is 1 or more. A missing layer or state counts as
            // 0, which means off.
            return (lightLayer?.getSceneState()?.lightingStyle ?: 0) >= 1
        }
    }
}
