/*
 * Ties a 3D mesh model to a native model handle: it creates the handle from the model file, reads
 * bounds and subdivides through NativeMethods, and turns the parts' meshes into styled
 * MeshRenderable children of a ModelNode. Native work goes through E, G or I, which run it on
 * Pure3DLayer.lazyManager keyed by model.m() and record the first thread that runs one. j drives
 * drawing: it refreshes or creates the handle, rebuilds the root part, then collects and styles
 * the meshes. Clearing part meshes makes the next j rebuild them, and scheduleDestroy queues
 * freeing the handle.
 */
package com.airbnb.lottie.model.layer

import android.graphics.Color
import animation.keyframe.WorldCoordinates
import app.animation.timeline.Model3DLayer
import app.animation.timeline.modelBuildTag
import app.async.Supplier2
import app.glb.ModelConverter
import app.render.MaterialBinding
import app.render.MeshRenderable
import app.render.ModelNode
import app.render.PartTexture
import app.util2.AppLogger
import app.util2.KeyedExecutor
import app.util2.ListUtils
import com.airbnb.lottie.persist.Point3D
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils

/**
 * 纯3D TAG
 */
open class NativeModel(val model: Pure3DMeshModel) {
    /**
     * Null until refreshNativeModel stores the result of t(); scheduleDestroy sets it back to null
     * after the native object is freed. E and G compare against it to drop work queued for an
     * older handle.
     */
    var nativeHandle: Long? = null
    /**
     * Holds the first three of the six values from modelCalBox; null when there is no handle or no
     * box came back.
     */
    var boxMin: Point3D? = null
    /**
     * Holds the last three of the six values from modelCalBox.
     */
    var boxMax: Point3D? = null

    // 原生对象创建在哪个线程，对象就属于哪个线程
    // 0表示还没有记录这个值，第一次在原生线程回调时设置
    private var ownerThreadId: Long = 0L

    /**
     * Starts true and is then set by whether t() gave a handle, so j draws nothing after a failed
     * create.
     */
    var loaded = true

    // The model, whether the last native build loaded, and its bounds, under the names their
    // callers use.
    fun w(): Pure3DMeshModel = model
    fun x(): Boolean = loaded
    fun u(): Point3D? = boxMax
    fun v(): Point3D? = boxMin

    /**
     * Queues the runnable without waiting and does nothing when there is no handle. The handle is
     * captured now and compared again on the executor thread, so work queued before a destroy or a
     * new create is logged and skipped instead of touching a freed object.
     */
    fun E(runnable: Runnable) {
        val handle = nativeHandle ?: return
        Pure3DLayer.lazyManager.value.execute(model.m()) {
            if (ownerThreadId != 0L && ownerThreadId != Thread.currentThread().id) {
                // 其他线程在回调，目前不做处理
            }
            // Only the first task that runs records its thread; later tasks never overwrite it.
            if (ownerThreadId == 0L) {
                ownerThreadId = Thread.currentThread().id
            }
            if (handle == nativeHandle) {
                // 回调的时候可能因为销毁的原因，就不再需要了，加个判断
                runnable.run()
            } else {
                AppLogger.error(modelBuildTag, "native obj is different")
            }
        }
    }

    /**
     * Blocking form of E that returns the supplier's value, or null when there is no handle, when
     * the handle changed before the task ran, or when the supplier itself returned null.
     */
    fun <T> G(supplier: Supplier2<T>): T? {
        val handle = nativeHandle ?: return null
        return Pure3DLayer.lazyManager.value.submitAndWait(model.m()) {
            if (ownerThreadId != 0L && ownerThreadId != Thread.currentThread().id) {
                // 其他线程在回调，目前不做处理
            }
            if (ownerThreadId == 0L) {
                ownerThreadId = Thread.currentThread().id
            }
            if (handle == nativeHandle) {
                // 回调的时候可能因为销毁的原因，就不再需要了，加个判断
                supplier.get()
            } else {
                AppLogger.error(modelBuildTag, "native obj is different")
                null
            }
        }
    }

    /**
     * Works like G but has no handle checks, so it runs even while nativeHandle is null.
     */
    fun <T> I(supplier: Supplier2<T>): T? {
        return Pure3DLayer.lazyManager.value.submitAndWait(model.m()) {
            if (ownerThreadId != 0L && ownerThreadId != Thread.currentThread().id) {
                // 其他线程在回调，目前不做处理
            }
            if (ownerThreadId == 0L) {
                ownerThreadId = Thread.currentThread().id
            }
            supplier.get()
        }
    }

    /**
     * 标志位全清除,对所有 native对象重置
     */
    fun A() {
        // Every child part and the root part lose their meshes, and the layer is flagged as
        // changed so it redraws.
        model.f0().forEach { part ->
            part.clearMeshes()
        }
        model.h0()!!.also { part ->
            part.clearMeshes()
        }
        model.layer.markChanged(true)
    }

    /**
     * Clears one part and the root, because the root follows its parts (see rebuildRootPart); a
     * null part clears everything through A.
     */
    fun C(part: ModelPart?) {
        if (part == null) {
            A()
            return
        }
        part.clearMeshes()
        model.h0()!!.also { part ->
            part.clearMeshes()
        }
        model.layer.markChanged(true)
    }

    /**
     * Clears only the root part.
     */
    fun D() {
        model.h0()!!.also { part ->
            part.clearMeshes()
        }
        model.layer.markChanged(true)
    }

    /**
     * Same as r: both only schedule the release of the native handle.
     */
    fun z() {
        scheduleDestroy()
    }

    /**
     * Picks the shader pair by part kind, then sets texture, colour and alpha, and last gives each
     * mesh a depth offset per part.
     */
    fun applyPartStyle(
        sceneRenderImpl: WorldCoordinates,
        entity3DPart: MaterialBinding,
        part: ModelPart
    ) {
        val cameraHidden = model.layer.composition.isPreviewCacheOff()
        val previewMode = model.layer.composition.isPreviewing()
        // Outside preview, or with the preview cache off, every part takes the else branch below:
        // its renderer texture if one exists, otherwise plain grey.
        val forBake = cameraHidden || !previewMode
        val renderer: PartTexture? = part.getRenderer(sceneRenderImpl)

        //如果是tile 那么需要一个新的材质
        if (part.x0().w() == ModelPart.C.c()) {
            // Only this kind keeps a uvRange parameter; the other two branches remove it so a part
            // that changes kind keeps no stale range.
            entity3DPart.setOpaqueName("cylinder_opaque_with_uvmatrix")
            entity3DPart.setTransparentName("cylinder_trans_with_uvmatrix")
            entity3DPart.material.setParameter("uvRange", part.getUvRange()!!)
        } else if (part.x0().w() == ModelPart.C.g()) {
            entity3DPart.setOpaqueName("sphere_opaque_with_uvmatrix")
            entity3DPart.setTransparentName("sphere_trans_with_uvmatrix")
            entity3DPart.material.removeParameter("uvRange")
        } else {
            entity3DPart.setOpaqueName("model3d_opaque_with_uvmatrix")
            entity3DPart.setTransparentName("model3d_trans_with_uvmatrix")
            entity3DPart.material.removeParameter("uvRange")
        }

        // A visible part in preview shows its 2D texture when a renderer exists; otherwise it is
        // drawn green, with alpha 100 of 255 when transparent and opaque when not.
        if (part.getVisible() && !forBake) {
            if (renderer != null) {
                //2D渲染到了纹理
                entity3DPart.material.setForceAlpha(false)
                entity3DPart.material.setTexture(renderer)
            } else {
                entity3DPart.material.setForceAlpha(part.isTransparent)
                entity3DPart.material.setTexture(null)
                if (part.isTransparent) {
                    entity3DPart.material.setBaseColor(Color.argb(100, 0, 255, 0))
                } else {
                    entity3DPart.material.setBaseColor(Color.argb(255, 0, 255, 0))
                }
            }
        } else {
            entity3DPart.material.setForceAlpha(false)
            if (renderer != null) {
                entity3DPart.material.setTexture(renderer)
            } else {
                entity3DPart.material.setTexture(null)
                entity3DPart.material.setBaseColor(Color.GRAY)
            }
        }

        val model3dLayer = model.layer.getRenderer() as Model3DLayer
        //透明材质都需要加上
        model3dLayer.applyOpacityToMaterials(ListUtils.listOf(entity3DPart.material))

        // The keyframe opacity is a percentage: a value of 50 gives 0.5, so a material alpha of
        // 0.8 becomes 0.4.
        val transitionOpacity = model.getKeyframeAnimation()!!.opacity.getCurrentValue() / 100.0f
        entity3DPart.material.setAlpha(entity3DPart.material.getAlpha() * transitionOpacity)

        val materialObject = part.l0()!!
        model3dLayer.applyMaterial(materialObject, entity3DPart.material)
        // The depth offset grows with the part's index from d0: index 0 gives 1.0 and index 3
        // gives 1.3.
        entity3DPart.meshes.forEach { mesh ->
            val partIndex = model.d0(part)
            //由于部分是透明，部分是不透明，如果层级关系不一致，就可能透明的和透明的一起渲染
            //为了解决这个问题，每个part有一个深度偏移
            mesh.setOpacity(1f + partIndex * 0.1f)
        }
    }

    /**
     * Syncs entity with the model's parts: parts with no meshes are removed, the others reuse
     * their MeshRenderable objects when the counts match or get new ones, and then all meshes
     * become the entity's children.
     */
    fun j(sceneRenderImpl: WorldCoordinates, entity: ModelNode) {
        // 确保模型opened
        refreshNativeModel()
        // A failed create leaves entity unchanged.
        if (!loaded) return
        rebuildRootPart()
        val meshes = ArrayList<MeshRenderable>()
        val collectFunc: (
            asentityhead: Boolean,
            collectedentities: ArrayList<MeshRenderable>,
            part: ModelPart
        ) -> Unit =
            { asentityhead: Boolean, collectedentities: ArrayList<MeshRenderable>, part: ModelPart ->
                val modelLayerMeshes = part.getMeshs()
                if (modelLayerMeshes.size < 1) {
                    //没有有效的网格，则直接不要绘制这个part
                    entity.removePart(part)
                } else {
                    // Reuse pairs meshes index by index, so any change in mesh count drops the old
                    // part and rebuilds it.
                    var entity3DPart = entity.findPart(part)
                    if (null == entity3DPart || entity3DPart.meshes.size != modelLayerMeshes.size) {
                        //fix me.尽量复用而不是重建，这里有风险，比如有人故意改了部分网格（虽然没有相关的接口）
                        entity3DPart?.let {
                            entity.removePart(part)
                        }
                        val meshes = ArrayList<MeshRenderable>()
                        var ix = 0
                        modelLayerMeshes.forEach { srcMesh ->
                            if (srcMesh.getColors().size > 0) {
                                // Only source meshes with colours get a renderable, each named
                                // from n0() plus a running index; the third one kept is named
                                // n0()+2.
                                val impl = MeshRenderable(part.n0() + ix).apply {
                                    setSourceMesh(srcMesh)
                                }
                                meshes.add(impl)
                                ix++
                            }
                        }
                        entity3DPart = entity.addPart(part, meshes)
                    } else {
                        var index = 0
                        entity3DPart.meshes.forEach { vbo ->
                            vbo.setSourceMesh(modelLayerMeshes[index])
                            index++
                        }
                    }
                    // Child parts append their meshes in order, while the root, collected last,
                    // inserts at the front: parts A [a1] and B [b1] with root [r1] give [r1, a1,
                    // b1].
                    if (asentityhead) {
                        collectedentities.addAll(entity3DPart.meshes)
                    } else {
                        collectedentities.addAll(0, entity3DPart.meshes)
                    }
                    applyPartStyle(sceneRenderImpl, entity3DPart, part)
                }
            }

        model.f0().forEach { part ->
            collectFunc.invoke(true, meshes, part)
        }
        collectFunc.invoke(false, meshes, model.h0()!!)
        entity.setChildren(meshes)
    }

    /**
     * With a handle, it hands over to p0 when y() is true and otherwise re-runs subdivision.
     * Without one, it creates the handle through u0 and t(), then reads the box and subdivides.
     */
    open fun refreshNativeModel() {
        if (nativeHandle != null) {
            if (y()) {
                model.p0()
            } else {
                // 得到模型的接口
                val handle = nativeHandle
                val divided = G {
                    NativeMethods.modelSubdivide(
                        handle!!, model.i0().w()!!.toInt()
                    )
                }
                // A true result from modelSubdivide clears all part meshes so that j rebuilds
                // them.
                if (divided == true) {
                    model.f0().forEach {
                        it.clearMeshes()
                    }
                    model.h0()!!.clearMeshes()
                }
                return
            }
        }
        val handle = model.u0 {
            t()
        }
        nativeHandle = handle
        // 得到模型的接口
        if (handle == null) {
            // Without a handle there are no bounds, and j will skip drawing.
            loaded = false
            boxMin = null
            boxMax = null
        } else {
            loaded = true
            //同步方法
            //包围盒
            G { NativeMethods.modelCalBox(handle!!) }?.let { box ->
                if (box.size != 6) {
                    // Any other length throws IllegalStateException before the array is indexed.
                    error("box size is not 6," + box.size)
                }
                // The layout is min x, y, z followed by max x, y, z.
                boxMin = Point3D(box[0], box[1], box[2])
                boxMax = Point3D(box[3], box[4], box[5])
            } ?: run {
                boxMin = null
                boxMax = null
            }
            val divided = G {
                NativeMethods.modelSubdivide(
                    nativeHandle!!, model.i0().w()!!.toInt()
                )
            }
            if (divided == true) {
                model.f0().forEach {
                    it.clearMeshes()
                }
                model.h0()!!.clearMeshes()
            }

        }
    }

    /**
     * Always false here; a subclass that returns true sends refreshes of an existing handle to
     * model.p0() instead of to subdivision.
     */
    open fun y(): Boolean {
        return false
    }

    /**
     * Prefers the converted file when it is readable, else the original path. A 0 from modelCreate
     * returns null, and for the converted file also deletes it, so the next call falls back to the
     * source. A -1 returns 0L, which refreshNativeModel treats as a loaded handle.
     */
    open fun t(): Long? {
        val modelPath = model.q()
        if (null == modelPath || !FileUtils.isReadableFile(modelPath)) {
            AppLogger.error(modelBuildTag, "model path not exists,$modelPath")
            return null
        } else {
            modelPath.let { src ->
                // 如果存在转换后的文件，那么使用转后的文件，否则使用原始文件
                val converted = ModelConverter.getConvertedModelPath(src)
                return if (FileUtils.isReadableFile(converted)) {
                    val file = converted
                    val nativeHandle =
                        NativeMethods.modelCreate(file) // 创建模型
                    if (0L == nativeHandle) {
                        // 删除缓存文件
                        AppLogger.error(modelBuildTag, "delete model files because failed to create :$file")
                        FileUtils.deleteFile(file)
                        return null
                    } else if (-1L == nativeHandle) {
                        AppLogger.error(modelBuildTag, "need vip")
                        return 0L
                    }
                    nativeHandle
                } else {
                    // 如果不存在则加载原始文件
                    val file = src
                    val nativeHandle =
                        NativeMethods.modelCreate(file) // 创建模型
                    if (0L == nativeHandle) {
                        AppLogger.error(modelBuildTag, "delete model files because failed to create :$file")
                        return null
                    } else if (-1L == nativeHandle) {
                        AppLogger.error(modelBuildTag, "need vip")
                        return 0L
                    }
                    nativeHandle
                }
            }
        }
    }


    /**
     * Requires nativeHandle to be set. Binds the root and every child part to the handle; a
     * selected child has its meshes cleared, and then the root is cleared too.
     */
    fun rebuildRootPart() {
        val rootPart = model.h0()!!
        rootPart.createNative(nativeHandle!!)
        var dirty = false
        if (model.f0().size > 0) {
            // go through all parts to find out selected part
            model.f0().forEach { part ->
                part.createNative(nativeHandle!!)
                if (part.isSelected()) {
                    //如果部分 需要更新，父部分明显也是需要更新
                    part.clearMeshes()
                    dirty = true
                }
            }
        }
        if (rootPart.isSelected() || dirty) {
            rootPart.clearMeshes()
            AppLogger.error(modelBuildTag, "need to rebuild rootpart")
        }
    }

    /**
     * Runs the destroy on the executor through E, so it is skipped when there is no handle or the
     * handle was replaced first. After freeing, nativeHandle is cleared, so later E and G calls do
     * nothing.
     */
    open fun scheduleDestroy() {
        if (nativeHandle == null) return
        // 只管创建线程的销毁
        E {
            if (ownerThreadId != 0L && ownerThreadId != Thread.currentThread().id) {
                // 其他线程在回调，目前不做处理
            }

            if (ownerThreadId == 0L) {
                // Initialize current thread id if nothing else
                ownerThreadId = Thread.currentThread().id
            }

            nativeHandle ?: return@E
            NativeMethods.modelDestroy(nativeHandle!!)
            nativeHandle = null
        }
    }

    /**
     * Same as z.
     */
    fun r() {
        scheduleDestroy()
    }
}
