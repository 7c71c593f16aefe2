/*
 * Tracks which layers use one ResourceClip and keeps those layers in step when the clip's source,
 * crop, size or name changes. Layers sit in a list of weak references, each with a use count;
 * addLayer and removeLayer change that count and call acquire or release on the clip on every
 * call. Most changing methods call touch, which fires changeListener, stamps lastUsedTime and
 * bumps refCount, and then notify each still-live layer. createSnapshot saves the current render,
 * output size and per-layer restore data, so the restore methods can put them back and give each
 * layer its own saved list. The query methods filter live layers by whether their composition
 * shows them and whether they use this holder.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.RectF
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ListUtils
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import layout.ae.resourcemanage.ui.CropInfo
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * 素材使用是个多对多的关系，resourceManager的职责就是管理这种关系
 */
@Suppress("ConstantConditionIf")

class ResourceHolder(val id: Long, res: ResourceClip) {

    @Volatile
    var changeListener: (() -> Unit)? = null

    /**
     * useCount is the number of addLayer calls for this layer not yet matched by removeLayer; the
     * weak reference lets a layer be collected while still listed, so every reader skips entries
     * whose get() is null.
     */
    data class UsedLayer(val layer: WeakReference<Layer>, var useCount: Int)

    var resource = res
    /**
     * Only touch increments it and nothing in this class decrements it, so it counts changes to
     * the holder; how many users the clip has is tracked by acquire and release on the clip.
     */
    private val refCount: AtomicLong = AtomicLong(0)
    /**
     * Holds one entry per layer as compared with ==, because addLayer reuses an existing entry
     * instead of adding a second one.
     */
    private val layers: MutableList<UsedLayer> = ArrayList()
    var lastUsedTime: Long = System.currentTimeMillis()

    /**
     * Takes the holder id from the clip itself.
     */
    constructor(res: ResourceClip) : this(res.id, res)

    fun getRefCount() = refCount.get()

    data class RenderSnapshot(
        val render: MediaSource2,
        val out_width: Int,
        val out_height: Int,
        val out_resizeType: Int,
        val isPureAudio: Boolean,
        val layer2RestoreState: HashMap<Layer, List<Any>>,
    )

    /**
     * Asks each live layer to write its restore data for this holder into a fresh list, keyed by
     * that layer. It pairs the map with the clip's current render object, output width and height,
     * resize type and pure-audio flag. Layers already collected get no entry, so a later restore
     * passes them null.
     */
    fun createSnapshot(): RenderSnapshot {
        val restoreState = HashMap<Layer, List<Any>>()
        layers.forEach { layer ->
            layer.layer?.get()?.apply {
                val restoreRanges = ArrayList<Any>()
                collectRestoreData(this@ResourceHolder, restoreRanges)
                restoreState.put(this, restoreRanges)
            }
        }
        return RenderSnapshot(
            resource.getSource().getRender(),
            resource.getOutWidth(),
            resource.getOutHeight(),
            resource.getResizeType(),
            resource.isPureAudio(),
            restoreState
        )
    }

    /**
     * The old source must be read before restoring, because restoreSnapshot replaces
     * resource.getSource() and layers need both the old and new source.
     */
    fun restoreSnapshot(snapshot: RenderSnapshot): Boolean {
        val old = resource.getSource()
        val restored = resource.restoreSnapshot(snapshot)
        // Each layer gets the list createSnapshot saved for it, or null if it was not live then;
        // the content-changed call follows after touch.
        notifyRenderChangedWithState(old, resource.getSource(), snapshot.layer2RestoreState)
        touch()
        notifyLayersChanged()
        return restored
    }

    /**
     * Same steps as restoreSnapshot, but layers get onResourceSourceReplaced instead of
     * onResourceSourceChanged.
     */
    fun restoreSnapshotFromHistory(snapshot: RenderSnapshot): Boolean {
        val old = resource.getSource()
        val restored = resource.restoreSnapshot(snapshot)
        notifyRenderReplacedWithState(old, resource.getSource(), snapshot.layer2RestoreState)
        touch()
        notifyLayersChanged()
        return restored
    }

    /** The display name, kept on the clip's media source; rename changes it. */
    val name: String
        get() = resource.getSource().getRender().name

    /**
     * Does nothing when the name is unchanged. Otherwise it writes the name onto the render
     * object, calls removeFromManager on the clip, touches, and calls onResourceNameChanged on
     * each live layer.
     */
    fun rename(name: String) {
        if (resource.getSource().getRender().name != name) {
            resource.getSource().getRender().name = name
            resource.removeFromManager()
            touch()
            layers.forEach {
                it.layer.get()?.onResourceNameChanged()
            }
        }
    }

    fun isAudio(): Boolean {
        return resource.getType() == 5
    }

    fun isReadOnly(): Boolean {
        return resource.isPureAudio()
    }

    fun isSpecialType(): Boolean {
        return resource.getType() == 6 || resource.getType() == 3
    }

    /**
     * Changes the flag without touch or any layer call, unlike the other setters; hasUsableLayer,
     * isReadOnly and createSnapshot read it.
     */
    fun setPureAudio(audio: Boolean) {
        resource.setPureAudio(audio)
    }

    /**
     * Stores the rectangle (null is passed through) and the output size, then touches. With
     * fireLayerChange false the listener still fires through touch, but layers hear nothing until
     * notifyLayersChanged is called.
     */
    fun updateRect(rc: RectF?, newWidth: Int, newHeight: Int, fireLayerChange: Boolean) {
        resource.setCropRect(rc)
        resource.setOutputSize(newWidth, newHeight)
        touch()
        if (fireLayerChange) {
            notifyLayersChanged()
        }
    }

    /**
     * Same order as updateRect, but it stores a full CropInfo instead of a rectangle.
     */
    fun applyCrop(rc: CropInfo?, newWidth: Int, newHeight: Int, fireLayerChange: Boolean) {
        resource.setCropInfo(rc)
        resource.setOutputSize(newWidth, newHeight)
        touch()
        if (fireLayerChange) {
            notifyLayersChanged()
        }
    }

    /**
     * The changing methods here call this before their layer calls, so the listener runs first and
     * still sees the previous lastUsedTime.
     */
    fun touch() {
        changeListener?.invoke()
        lastUsedTime = System.currentTimeMillis()
        refCount.incrementAndGet()
    }

    /**
     * distinct() drops any layer that shows up in more than one entry.
     */
    fun getLayers(): List<Layer> {
        val result = ArrayList<Layer>()
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                result.add(this)
            }
        }
        return result.distinct()
    }

    /**
     * The old source is read before setRender so layers receive both the old and the new source;
     * keepSize and resizeType (default 0) go to the clip unchanged.
     */
    fun setRender(render: MediaSource2, keepSize: Boolean, resizeType: Int = 0) {
        if (resource.getSource() != render) {
            val old = resource.getSource()
            resource.setRender(render, keepSize, resizeType)
            touch()
            notifyRenderChanged(old, resource.getSource())
            notifyLayersChanged()
        }
    }

    /**
     * Unlike setRender, this always replaces the source, keeps the size with resize type 1, and
     * ends with onResourceReset on layers instead of a content-changed call.
     */
    fun replaceRender(render: MediaSource2) {
        val old = resource.getSource()
        resource.setRender(render, true, 1)
        touch()
        notifyRenderReplaced(old, resource.getSource())
        notifyLayersReset()
    }

    /**
     * A layer added twice keeps one entry with useCount 2, but acquire runs on both calls.
     * Example: add A, add A, remove A leaves A listed with useCount 1 and one acquire still open.
     */
    fun addLayer(layer: Layer) {
        val existLayer = layers.find {
            it.layer.get() == layer
        }
        if (existLayer == null) {
            layers.add(UsedLayer(WeakReference(layer), 1))
        } else {
            existLayer.useCount++
        }
        resource.acquire()
    }

    /**
     * Delegates to countVisibleLayers, so a layer counts only if it uses this holder and sits in a
     * shown composite.
     */
    fun isUsed(): Boolean {
        return countVisibleLayers() > 0
    }

    /**
     * Pure-audio clips and empty lists give false. The scan stops at the first live layer that
     * passes its type check: a shown ImageLayer that is not a music layer, a shown Pure3DLayer, or
     * any other layer that accepts this holder. The inner search below then decides the answer; if
     * no layer passes, the result is false.
     */
    fun hasUsableLayer(): Boolean {
        if (resource.isPureAudio()) {
            return false
        }
        if (layers.size < 1) {
            return false
        }
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                if (this is ImageLayer) {
                    if (!getComposition().isInShownComposite(this) || isMusicLayer()) {
                        return@forEach
                    }
                } else if (this is Pure3DLayer) {
                    if (!getComposition().isInShownComposite(this)) {
                        return@forEach
                    }
                } else if (!acceptsResource(this@ResourceHolder)) {
                    return@forEach
                }
                // True if any live layer in the list passes acceptsResource, not just the current one.
                val existLayer = layers.firstOrNull {
                    val layer = it.layer.get()
                    if (layer != null) {
                        return@firstOrNull layer.acceptsResource(this@ResourceHolder)
                    }
                    false
                } != null
                return existLayer
            }
        }
        return false
    }

    /**
     * Counts only live layers whose usesResource is true, so an entry can stay listed while this
     * returns true.
     */
    fun isUnused(): Boolean {
        val count = layers.count {
            it.layer.get()?.usesResource(this) ?: false
        }
        return count == 0
    }

    /**
     * Copies the clip and returns the holder that attachDrawResource builds for the copy.
     */
    fun copy(): ResourceHolder {
        return resource.getCalvivo().attachDrawResource(resource.copy())
    }

    fun containsLayer(layer: Layer): Boolean {
        val existLayer = layers.find { usedLayer ->
            usedLayer.layer.get() == layer
        }
        return existLayer != null
    }

    /**
     * release runs even when the layer is not listed; an entry is dropped only when its count
     * reaches zero.
     */
    fun removeLayer(layer: Layer) {
        val existLayer = layers.find {
            it.layer.get() == layer
        }
        if (existLayer != null) {
            existLayer.useCount--
            if (existLayer.useCount == 0) {
                layers.remove(existLayer)
            }
        }
        resource.release()
    }

    fun notifyLayersChanged() {
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                onResourceContentChanged()
            }
        }
    }

    fun notifyLayersReset() {
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                onResourceReset()
            }
        }
    }

    /**
     * With no snapshot, each layer gets ListUtils' scratch list as restore data; the WithState
     * variants pass each layer's saved list instead.
     */
    fun notifyRenderChanged(old: ClipSource, newone: ClipSource) {
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                onResourceSourceChanged(old, newone, ListUtils.getScratchList())
            }
        }
    }

    /**
     * A layer missing from the map receives null.
     */
    fun notifyRenderChangedWithState(
        old: ClipSource,
        newone: ClipSource,
        restoreState: HashMap<Layer, List<Any>>
    ) {
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                onResourceSourceChanged(old, newone, restoreState[this])
            }
        }
    }

    /**
     * Same as notifyRenderChanged, but calls onResourceSourceReplaced.
     */
    fun notifyRenderReplaced(old: ClipSource, newone: ClipSource) {
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                onResourceSourceReplaced(old, newone, ListUtils.getScratchList())
            }
        }
    }

    fun notifyRenderReplacedWithState(
        old: ClipSource,
        newone: ClipSource,
        restoreState: HashMap<Layer, List<Any>>
    ) {
        layers.forEach { usedLayer ->
            usedLayer.layer.get()?.apply {
                onResourceSourceReplaced(old, newone, restoreState[this])
            }
        }
    }

    /**
     * A live layer is added whenever the cached composition is non-null.
     */
    fun getCompositionLayers(): List<Layer> {
        val result = ArrayList<Layer>()
        var composition: LottieComposition? = null
        // getComposition of the first live layer is reused for all later ones, so layers are assumed to share
        // one composition.
        if (layers.size > 0) {
            layers.forEach { l ->
                l.layer.get()?.apply {
                    if (composition == null) {
                        composition = getComposition()
                    }
                    composition?.run {
                        result.add(this@apply)
                    }
                }
            }
        }
        return result
    }

    /**
     * Builds a comma-separated list with one value per composition layer, in list order: the root
     * model's layer count minus the index in parent, taken from the owner layer when there is one.
     * Example: 10 layers and index 3 give 7, and two such layers give "7,7". The result is empty
     * when no layer is live.
     */
    val layerOffsets: String
        get() {
            val compositionLayers = getCompositionLayers()
            val offsetStr = StringBuilder()
            compositionLayers.forEach { layer ->
                var duration: Int = 0;
                var offset: Int = 0
                layer.getOwnerLayer()?.run {
                    duration = getComposition().getRootModel().getLayerCount()
                    offset = getIndexInParent()
                } ?: run {
                    duration = layer.getComposition().getRootModel().getLayerCount()
                    offset = layer.getIndexInParent()
                }
                val restDuration = duration - offset
                if (offsetStr.isNotEmpty()) {
                    offsetStr.append("," + restDuration)
                } else {
                    offsetStr.append(restDuration.toString())
                }
            }
            return offsetStr.toString()
        }

    /**
     * Counts live layers that use this holder and are shown. A top-level layer counts when its
     * composition shows it. A layer with an owner counts when the owner is shown and the layer is
     * either shown or isShownAsTexture. The composition comes from the first layer that passes
     * usesResource; layers that fail that check are logged and skipped.
     */
    fun countLayersUsing(): Int {
        var count = 0
        var composition: LottieComposition? = null
        if (layers.size > 0) {
            layers.forEach { l ->
                l.layer.get()?.apply {
                    if (!usesResource(this@ResourceHolder)) {
                        AppLogger.error("reslayer", "layer is not use this res")
                        return@forEach
                    }
                    if (composition == null) {
                        composition = getComposition()
                    }
                    val layerDuration = composition?.let {
                        val ownerLayer = getOwnerLayer()
                        if (ownerLayer == null) {
                            //主轨显示才能算
                            if (it.isInShownComposite(this@apply)) {
                                return@let true
                            }
                        } else {
                            //或者子轨
                            if (it.isInShownComposite(ownerLayer) && (it.isInShownComposite(this@apply) || isShownAsTexture())) {
                                return@let true
                            }
                        }
                        false
                    } ?: false
                    if (layerDuration) {
                        count++
                    }
                }
            }
        }
        return count
    }

    fun getRenderName() = resource.getSource().getRender().name
    fun getResourcePath() = resource.getUri()

    /**
     * Takes the frame at time through getFrame(false, time) and scales it down to fit maxwidth by
     * maxheight.
     */
    fun getBitmapAt(time: Double, maxwidth: Int, maxheight: Int): Bitmap? {
        return BitmapUtils.scaleDown(resource.getSource().getFrame(false, time), maxwidth, maxheight)
    }

    /**
     * Same frame, but center-cropped to with by height instead of scaled.
     */
    fun getPreviewBitmap(time: Double, with: Int, height: Int): Bitmap? {
        return BitmapUtils.centerCrop(resource.getSource().getFrame(false, time), with, height)
    }

    /**
     * Uses the composition of the first live layer for every layer, as getCompositionLayers does.
     */
    fun getVisibleLayers(): List<Layer> {
        val result = ArrayList<Layer>()
        var composition: LottieComposition? = null
        if (layers.size > 0) {
            layers.forEach { l ->
                l.layer.get()?.apply {
                    if (composition == null) {
                        composition = getComposition()
                    }
                    composition?.run {
                        if (isInShownComposite(this@apply)) {
                            result.add(this@apply)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Same filter as getVisibleLayers, plus the usesResource check, so the two can differ in size.
     */
    fun countVisibleLayers(): Int {
        var count = 0
        var composition: LottieComposition? = null
        if (layers.size > 0) {
            layers.forEach { l ->
                l.layer.get()?.apply {
                    if (!usesResource(this@ResourceHolder)) {
                        AppLogger.error("reslayer", "layer is not use this res")
                        return@forEach
                    }
                    if (composition == null) {
                        composition = getComposition()
                    }
                    composition?.run {
                        if (isInShownComposite(this@apply)) {
                            count++
                        }
                    }
                }
            }
        }
        return count
    }

    fun isLoaded(): Boolean {
        return resource.isFlipped()
    }

    val isDisposed: Boolean
        get() = resource.hasCrop()
}
