/*
 * Wraps another ILayerStorage and forwards every storage call to it unchanged, while putJsonState
 * also inspects each saved state for features that need a newer app version. Some checks raise
 * minimumVersion directly. Others only keep facts for later: perspective versions per animatable
 * id, text and water-reflection filter ids, and GLB model paths. requiredVersion combines all of
 * these, so it gives a complete answer only after every state of a save has gone through
 * putJsonState. Nothing here clears the recorded fields, so results build up over the object's
 * lifetime.
 */
package layout.ae.persist

import app.render2.GlbDocument
import com.airbnb.lottie.model.layer.CompositionModeState
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.FilterState
import com.airbnb.lottie.persist.LayerState
import com.airbnb.lottie.persist.PerspectiveValue
import com.airbnb.lottie.persist.Pure3DModelState
import java.io.File
import java.lang.reflect.Type
import layout.ae.transitions.ImageLayerTransitions
import layout.ae.transitions.ImageTransitionFormatException

/**
 * When packagedModelDir is null, every recorded GLB model is counted as needing extensions.
 */
class TemplateCompatibilityStorage @JvmOverloads constructor(
    private val storage: ILayerStorage,
    private val packagedModelDir: File? = null
) : ILayerStorage {
    private var independentCorners = false
    private var unknownLayerType = false
    /**
     * Maps a perspective animatable id to the version its 3D layer type needs. An entry counts
     * unless perspectiveTracks marks that id as false.
     */
    private val spatialPerspectiveVersions = mutableMapOf<Long, Int>()
    /**
     * True when any perspective value of that animatable is not the identity. Saving the same id
     * again overwrites the earlier result.
     */
    private val perspectiveTracks = mutableMapOf<Long, Boolean>()
    private val textFilterIds = mutableSetOf<Long>()
    private val waterReflectionIds = mutableSetOf<Long>()
    private val glbModels = mutableSetOf<Pair<String, Int>>()
    /**
     * Baseline version. It is only ever raised, through maxOf.
     */
    private var minimumVersion = 76

    override fun beginLoad() = storage.beginLoad()
    override fun beginSave(force: Boolean) = storage.beginSave(force)
    override fun deleteAll() = storage.deleteAll()
    override fun deleteModified() = storage.deleteModified()
    override fun endLoad() = storage.endLoad()
    override fun endSave() = storage.endSave()
    override fun getBytes(key: Long): ByteArray? = storage.getBytes(key)
    override fun <T> getFastValue(key: Long): T? = storage.getFastValue(key)
    override fun <T> getJsonValue(key: Long, tClass: Class<T>): T? = storage.getJsonValue(key, tClass)
    override fun <T> getJsonValue(key: Long, type: Type): T? = storage.getJsonValue(key, type)
    override fun getString(key: Long): String? = storage.getString(key)
    override fun isCurrentStorage(): Boolean = storage.isCurrentStorage()
    override fun needMigrate(): Boolean = storage.needMigrate()
    override fun onBeginLoadLayer(id: Long) = storage.onBeginLoadLayer(id)
    override fun onBeginSaveLayer(id: Long) = storage.onBeginSaveLayer(id)
    override fun onEndLoadLayer(id: Long) = storage.onEndLoadLayer(id)
    override fun onEndSaveLayer(id: Long) = storage.onEndSaveLayer(id)
    override fun putBytes(key: Long, byteArray: ByteArray) = storage.putBytes(key, byteArray)
    override fun <T : BaseState> putFastState(state: T) = storage.putFastState(state)
    override fun <T> putFastValue(key: Long, value: T) = storage.putFastValue(key, value)
    override fun <T> putJsonValue(key: Long, value: T) = storage.putJsonValue(key, value)
    override fun putString(key: Long, str: String) = storage.putString(key, str)
    override fun zipState(rootDir: String, password: String): String =
        storage.zipState(rootDir, password)

    override fun saveAndExit(saveModified: Boolean) = storage.saveAndExit(saveModified)

    // Delegates the save, then records which features the saved state relies on.
    override fun <T : BaseState> putJsonState(state: T) {
        storage.putJsonState(state)
        // A Pure3DModelState returns here, so the layer, animatable and filter checks below never
        // run for it.
        val pure3D = state as? Pure3DModelState
        if (pure3D != null) {
            // Models with an empty relative URL are not recorded.
            if (pure3D.isGlb && pure3D.relurl.isNotEmpty()) {
                glbModels += pure3D.relurl to pure3D.glbMaterialVariant
            }
            return
        }
        val layerState = state as? LayerState
        if (layerState != null) {
            // Composition mode states are left out of the unknown-layer-type check.
            if (layerState !is CompositionModeState) {
                when (layerState.layerType) {
                    null, Layer.LayerType.Unknown -> unknownLayerType = true
                    else -> Unit
                }
            }
            if (layerState.enable3D) {
                // For example, a 3D text layer whose perspective animatable has id 5 stores 5 →
                // 82. Layer types other than text, image and shape store nothing.
                val version = when (layerState.layerType) {
                    Layer.LayerType.Text -> 82
                    Layer.LayerType.Image,
                    Layer.LayerType.Shape -> 80
                    else -> null
                }
                layerState.animatableName2Id["perspective"]?.let {
                    version?.let { value -> spatialPerspectiveVersions[it] = value }
                }
            }
            // These ids are matched against waterReflectionIds only in requiredVersion, so filters
            // and layers may be saved in either order.
            if (layerState.layerType == Layer.LayerType.Text) textFilterIds += layerState.filterIds
            layerState.name2value?.get("image_transition_v1")?.let { link ->
                val version = try {
                    // Schema 1 gives 78 and schema 2 gives 79. Any other schema, or a parse
                    // failure, gives 82.
                    when (ImageLayerTransitions.parse(link).schema) {
                        1 -> 78
                        2 -> 79
                        else -> 82
                    }
                } catch (e: ImageTransitionFormatException) { 82 }
                minimumVersion = maxOf(minimumVersion, version)
            }
            return
        }
        val animatable = state as? AnimatableState<*>
        if (animatable != null) {
            if (animatable.shortNameOfVForJson == "a_perspective") {
                // Collects the default value plus each keyframe's start and end values. Values
                // that are not PerspectiveValue are dropped.
                val values = sequence {
                    yield(animatable.defaultValue)
                    animatable.keyframeStates.forEach { frame ->
                        yield(frame.startValue)
                        yield(frame.endValue)
                    }
                }.filterIsInstance<PerspectiveValue>().toList()
                independentCorners = independentCorners || values.any { it.hasIndependentCorners() }
                perspectiveTracks[animatable.id] = values.any { !it.isIdentity() }
            }
            return
        }
        val filter = state as? FilterState
        if (filter != null) {
            val resource = filter.filterResource
            // Requires 77 if either opacity property appears in the state's items or in the filter
            // definition.
            if (resource?.resId == "glassspherefilter") {
                val property = resource.getAEFilter()
                if (filter.name2PropertyItem.containsKey("highlightOpacity") ||
                    filter.name2PropertyItem.containsKey("baseOpacity") ||
                    property?.findProperty("highlightOpacity") != null ||
                    property?.findProperty("baseOpacity") != null
                ) minimumVersion = maxOf(minimumVersion, 77)
            }
            if (resource?.resId == "water_reflection" || resource?.resId == "builtin_water_reflection") {
                waterReflectionIds += filter.id
            }
        }
    }

    // Lowest app version able to open everything recorded so far.
    fun requiredVersion(): Int {
        // An unknown or missing layer type returns 82 at once and skips every other check.
        if (unknownLayerType) return 82
        val needsExt = glbModels.any { (name, variant) ->
            if (variant != 0 || packagedModelDir == null) true else runCatching {
                val file = File(packagedModelDir, name).canonicalFile
                // Models outside the packaged directory are treated as needing extensions.
                if (!file.path.startsWith(packagedModelDir!!.canonicalPath + File.separator)) return@runCatching true
                // A file that cannot be read as a document counts as needing extensions.
                GlbDocument.fromFile(file)?.requiresExtensions(variant) ?: true
            }.getOrDefault(true)
        }
        // For example, with 5 → 82 and 6 → 80 and perspectiveTracks[5] false, latest is 80. With
        // no qualifying entries it is 76.
        val latest = spatialPerspectiveVersions.filter { perspectiveTracks[it.key] != false }.values.maxOrNull()
            ?: 76
        // True when a text layer uses a filter that was saved as a water reflection.
        val texturedText = textFilterIds.any { it in waterReflectionIds }
        // For example, if the only recorded feature is a GLB model that needs extensions, the
        // result is 81.
        return maxOf(
            minimumVersion,
            latest,
            if (needsExt) 81 else 76,
            if (independentCorners || texturedText) 80
            else 76
        )
    }
}
