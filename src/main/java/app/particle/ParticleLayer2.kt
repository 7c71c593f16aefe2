/*
 * Connects a particle layer's parameters to a native particle system and turns that system's
 * output into mesh nodes for the scene renderer. Each collectRenderables call first runs
 * updateParticleSystem. That step creates the native system on demand and rebuilds it when the
 * emitter shape changes. It pushes mesh type, emitter snapshot, mesh geometry and render modifiers
 * only when they differ from cached copies, then advances particle lifetimes to the layer's
 * progress. collectRenderables then keeps one ModelNode per native particle mesh, binds
 * attributes, textures, mask and opacity, and outputs them. resetState clears the caches whenever
 * the native system is replaced or released.
 */
package app.particle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import animation.keyframe.WorldCoordinates
import app.async.Supplier2
import app.glb.NativeModelHandle
import app.graph.MeshNode
import app.graph.createIdentityMatrix
import app.render.GroupLayer
import app.render.MediaTextureNode
import app.render.ModelIndicatorNode
import app.render.MaterialConstants
import app.render.ModelNode
import app.render.PartTexture
import app.render.TextureUriNode
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.toFloatArray
import app.util2.ListUtils
import com.airbnb.lottie.model.layer.BaseLayer
import com.airbnb.lottie.persist.MeshInfo
import com.airbnb.lottie.persist.Point3D
import com.sellelix.math.Matrix4
import com.elrirel.R
import com.elrirel.natives.RustNatives
import com.elrirel.utils.FileUtils
import com.nostra13.universalimageloader.core.download.ImageDownloader

class ParticleLayer2(val layer: ParticleLayer) : BaseLayer(layer) {
    /**
     * Native system handle; null until the first updateParticleSystem call and again after
     * release. The methods that read it with !! (getParticleCount, updateMeshEmiter,
     * updateModifiers) must run after that first update.
     */
    var particleSystemId:Long ?= null
    /**
     * 0 means no emitter exists. Each addOr… call receives the current id and returns the one to
     * keep; a non-positive return throws.
     */
    var emiterId:Long = 0
    /**
     * Shape applied on the previous update, compared with emitterTypeParam to decide whether the
     * native system must be rebuilt.
     */
    var shapeType:Int = 0
    /**
     * The emitter is resent only when a new snapshot is not equal to this one, so snapshot
     * equality controls native emitter updates.
     */
    var lastSnapshot: ParticleSystem.EmitterSnapshot ?= null
    /**
     * Previous enabled modifier list; if the new list is equal as a whole, updateModifiers does
     * nothing.
     */
    var lastModifiers:List<ParticleSystem.RenderModifierData>? = null
    /**
     * Null forces the mesh type to be pushed on the next update.
     */
    var meshType:Int? = null
    /**
     * Mesh emitter source last accepted; the model file is reread only when the layer's mesh info
     * differs from it.
     */
    var meshInfo:MeshInfo ?= null
    /**
     * The texture nodes below are created lazily once and reused on later frames.
     */
    var defaultMaskTexture:TextureUriNode ?= null
    var maskTexture: MediaTextureNode ?= null
    private var particleTexture: MediaTextureNode ?= null
    val particleMeshes = ArrayList<ModelNode>()
    /**
     * Ids registered natively; HashSet.add returning true is what triggers addModifier, so each id
     * is added once until removed.
     */
    val modifierIds = HashSet<Int>()
    /**
     * Starts at -1 so it differs from any real progress; the start-of-playback reset fires only on
     * the frame that lands on the start.
     */
    var lastProgress = -1.0f

    fun getParticleSystem(): ParticleSystem {
        return layer.particleSystem!!
    }

    fun toPoint3D(worldCoordinate: WorldCoordinates): Point3D {
        // Only x and y of the position parameter pass through the world coordinates; z is kept as
        // given.
        val m = getParticleSystem().positionParam.value()
        val pt2D = worldCoordinate.toWorldPoint(m.x, m.y)
        return Point3D(pt2D, m.z)
    }

    /**
     * Clears cached state so the next update resends mesh type, emitter, mesh data and modifiers.
     * It leaves the native handles, emiterId and particleMeshes untouched.
     */
    fun resetState() {
        this.lastModifiers = null
        this.lastSnapshot = null
        this.modifierIds.clear()
        this.meshInfo = null
        this.meshType = null
        this.shapeType = 0
        this.lastProgress = -1.0f
    }

    // 使用第一个粒子网格的变换矩阵，没有网格时使用单位矩阵
    val groundTransformSupplier = Supplier2<FloatArray> {
        if (particleMeshes.size > 0) particleMeshes[0].matrix else createIdentityMatrix()
    }

    /**
     * Parent shared by every particle ModelNode and by the emitter indicator, whose transform
     * comes from groundTransformSupplier.
     */
    val groundDelegate = GroupLayer(this)
    var emiterNode = ModelIndicatorNode(groundDelegate, groundTransformSupplier, false)

    /**
     * Returns true when the rendered particles may have changed. particleSystemCreated marks a new
     * native system and skips the progress reset check. dynamicChanged requests
     * resetParticleSystem. particleSystemChanged feeds the return value.
     */
    fun updateParticleSystem(): Boolean {
        var particleSystemCreated = false
        var particleSystemRecreated = false
        var dynamicChanged = false
        var particleSystemChanged = false
        val particleSystem = getParticleSystem()
        val types = ParticleSystem.EmitterTypes
        val shapeType = particleSystem.emitterTypeParam.w()
        if (this.particleSystemId == null) {
            particleSystemCreated = true
            this.particleSystemId = RustNatives.createParticleSystem()
        } else {
            // 发射器形状改变时重建整个粒子系统
            if (emiterId != 0L && types.isValidEmitterType(this.shapeType) && this.shapeType != shapeType) {
                // The emitter is removed before its system is released. resetState then empties
                // every cache, so all data is resent to the new system below.
                RustNatives.removeEmiter(particleSystemId!!, emiterId)
                emiterId = 0L
                lastSnapshot = null
                RustNatives.releaseParticleSystem(particleSystemId!!)
                particleSystemId = RustNatives.createParticleSystem()
                resetState()
                particleSystemRecreated = true
                particleSystemCreated = true
                dynamicChanged = true
            }
        }
        this.shapeType = shapeType
        // Clearing particleMeshes makes collectRenderables build fresh nodes for the new mesh
        // type.
        if (particleSystemRecreated || this.meshType != particleSystem.meshTypeParam.w()) {
            this.particleMeshes.clear()
            this.meshType = particleSystem.meshTypeParam.w()
            RustNatives.setParticleSystemMeshType(this.particleSystemId!!, this.meshType!!)
            particleSystemChanged = true
            dynamicChanged = true
        }
        val snapshot = particleSystem.buildEmitterSnapshot()
        // A recreated system always gets the emitter sent.
        if (particleSystemRecreated || snapshot != lastSnapshot) {
            // A toggled fillOnStart changes the starting state, so it forces a reset; with no
            // earlier snapshot there is nothing to compare.
            if (this.lastSnapshot != null && snapshot.fillOnStart != this.lastSnapshot!!.fillOnStart) {
                dynamicChanged = true
            }
            // Each branch casts the snapshot to its subtype, so the snapshot class must match
            // emitterTypeParam. An unmatched shape sends nothing but still caches the snapshot.
            if (shapeType == types.cubeType) {
                val s = snapshot as ParticleSystem.CuboidEmitterSnapshot
                emiterId = RustNatives.addOrUpdateCuboidEmiter(
                    particleSystemId!!, emiterId,
                    snapshot.positionArray, snapshot.maxParticleCount, snapshot.spawnRate,
                    snapshot.lifetimeArray, snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque,
                    s.width, s.height, s.depth, s.directionPoints, snapshot.fillOnStart
                )
                // error() throws IllegalStateException, which aborts the update before the
                // snapshot is cached, so the next call retries.
                if (emiterId <= 0) error("emiter id is 0")
            } else if (shapeType == types.pointType) {
                val s = snapshot as ParticleSystem.PointEmitterSnapshot
                emiterId = RustNatives.addOrUpdatePointEmiter(
                    particleSystemId!!, emiterId, snapshot.positionArray,
                    snapshot.maxParticleCount, snapshot.spawnRate, snapshot.lifetimeArray,
                    snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque, s.directionPoints, snapshot.fillOnStart
                )
                if (emiterId <= 0) error("emiter id is 0")
            } else if (shapeType == types.sphereType) {
                val s = snapshot as ParticleSystem.SphereEmitterSnapshot
                emiterId = RustNatives.addOrSphereEmiter(
                    particleSystemId!!, emiterId, snapshot.positionArray,
                    snapshot.maxParticleCount, snapshot.spawnRate, snapshot.lifetimeArray,
                    snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque, s.radius, s.radiusRange,
                    s.directionRandom, snapshot.fillOnStart
                )
                if (emiterId <= 0) error("emiter id is 0")
            } else if (shapeType == types.hemisphereType) {
                val s = snapshot as ParticleSystem.HemisphereEmitterSnapshot
                emiterId = RustNatives.addOrHemisphereEmiter(
                    particleSystemId!!, emiterId, snapshot.positionArray,
                    snapshot.maxParticleCount, snapshot.spawnRate, snapshot.lifetimeArray,
                    snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque, s.radius, s.radiusRange,
                    s.directionRandom, snapshot.fillOnStart
                )
                if (emiterId <= 0) error("emiter id is 0")
            } else if (shapeType == types.cylinderType) {
                val s = snapshot as ParticleSystem.CylinderEmitterSnapshot
                emiterId = RustNatives.addOrUpdateCylinderEmiter(
                    particleSystemId!!, emiterId, snapshot.positionArray,
                    snapshot.maxParticleCount, snapshot.spawnRate, snapshot.lifetimeArray,
                    snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque, s.radius, s.height,
                    s.radiusRange, s.directionRandom, snapshot.fillOnStart
                )
                if (emiterId <= 0) error("emiter id is 0")
            } else if (shapeType == types.coneType) {
                val s = snapshot as ParticleSystem.ConeEmitterSnapshot
                emiterId = RustNatives.addOrConeEmiter(
                    particleSystemId!!, emiterId, snapshot.positionArray,
                    snapshot.maxParticleCount, snapshot.spawnRate, snapshot.lifetimeArray,
                    snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque, s.radius, s.radiusRange,
                    s.directionRandom, s.heightRange, s.emitFromBase, s.angle, snapshot.fillOnStart
                )
                if (emiterId <= 0) error("emiter id is 0")
            } else if (shapeType == types.meshType) {
                val s = snapshot as ParticleSystem.MeshEmitterSnapshot
                emiterId = RustNatives.addOrUpdateMeshEmiter(
                    particleSystemId!!, emiterId, snapshot.positionArray,
                    snapshot.maxParticleCount, snapshot.spawnRate, snapshot.lifetimeArray,
                    snapshot.sizeArray, snapshot.startColors, snapshot.startSpeedArray,
                    snapshot.startColorPositions, snapshot.emitParams, snapshot.endColors,
                    snapshot.endColorPositions, snapshot.opaque, s.directionPoints,
                    s.useNormalAsDir, snapshot.fillOnStart
                )
                if (emiterId <= 0) error("emiter id is 0")
                // Mesh emitters also need geometry; a change to it resets the system.
                if (updateMeshEmiter(emiterId)) {
                    dynamicChanged = true
                }
            }
            this.lastSnapshot = snapshot
            particleSystemChanged = true
        }
        val fps = layer.composition.getFrameRate()
        // 进度回到起点时需要重置粒子系统
        if (!dynamicChanged && !particleSystemCreated) {
            // Example: with startProgress 0.25 and lastProgress 0.8, progress 0.25 resets the
            // system. The next frame, still at 0.25, equals lastProgress and does not. Progress 0
            // also counts as the start.
            val epsilon = layer.composition.frameEpsilon()
            if ((getProgress() == 0f || Math.abs(getProgress() - layer.startProgress) < epsilon) && getProgress() != this.lastProgress) {
                AppLogger.error(ParticleLayerTag.getTag(), "need to reset particle system,progress reset to start")
                dynamicChanged = true
            }
        }
        if (dynamicChanged) {
            AppLogger.error(ParticleLayerTag.getTag(), "need to reset particle system")
            RustNatives.resetParticleSystem(this.particleSystemId!!)
        }
        // Stored after the check so the next frame compares against this one.
        this.lastProgress = getProgress()
        // The lifetime override is only applied while the composition's clock runs (preview or
        // playback) on a work not released, and the owning composition is not rendering its frames.
        if (!layer.getContainerParent().isRendering && layer.composition.isPlaying() && !layer.composition.isReleased()) {
            // A non-null returned value overrides the lifetime of existing particles natively and
            // marks the system changed.
            val lifetime = particleSystem.setCachedFloat(null)
            if (lifetime != null) {
                RustNatives.forceSetLifetimeForParticles(particleSystemId!!, lifetime)
                particleSystemChanged = true
            }
        }
        // The native lifetime step runs on every call at the current progress and frame rate.
        val lifetimeChanged = RustNatives.updateParticleLifetime(particleSystemId!!, getProgress(), fps) || particleSystemChanged
        // updateModifiers is the left operand, so it always runs even when lifetimeChanged is
        // true.
        return updateModifiers() || lifetimeChanged
    }

    fun getParticleCount(): Int {
        return RustNatives.getParticleCount(particleSystemId!!)
    }

    fun getDefaultMaskTexture(): PartTexture {
        // The drawable uri is rebuilt and reassigned on every call.
        val defaultUri = ImageDownloader.Scheme.DRAWABLE.wrap(R.drawable.img.toString())
        if (defaultMaskTexture == null) {
            // The node is created once per layer, named after the layer id, and set to 120 by 120; the
            // drawable uri is set again on each call.
            defaultMaskTexture = TextureUriNode("particle_defaultmask_${getLayerId()}",120,120)
        }
        defaultMaskTexture!!.setUri(defaultUri,0)
        return defaultMaskTexture!!
    }
    /**
     * A positive maskResIdParam uses that resource, and a missing resource falls back to the
     * default mask. -1 uses the default drawable. Any other value returns null, which turns the
     * feather texture off in collectRenderables.
     */
    fun getMaskTexture():PartTexture? {
        val ps = getParticleSystem()
        val maskId = ps.maskResIdParam.w()
        if(maskId > 0) {
            if(maskTexture == null) {
                AppLogger.error(ParticleLayerTag.getTag(), "mask texture is not media type")
                maskTexture = MediaTextureNode("particle_mask_texture")
            }
            val res = layer.composition.getResourceManager().findResourceById(maskId)
            if(res == null) {
                AppLogger.error(ParticleLayerTag.getTag(),"failed to find mask texture for particle system id is :$maskId,so use default ")
                return getDefaultMaskTexture()
            }
            // The frame used is the keyframe time passed through loopIntoRange with the resource's
            // duration, then truncated to Long.
            val remapTime = layer.loopIntoRange(0.0,res.resource.getDuration(),layer.getCurrentKeyframeTime())
            maskTexture!!.setResource(res.resource,remapTime.toLong())
            return maskTexture!!
        } else if(maskId == -1L) {
            return  getDefaultMaskTexture()
        }
        return null
    }

    fun getParticleTexture(): MediaTextureNode? {
        val ps = getParticleSystem()
        val resId = ps.resourceIdParam.w()
        // Null or 0 means no particle texture; collectRenderables then passes null to every part's
        // material.
        if(resId == null || resId == 0L) {
            return null
        }
        if(this.particleTexture == null) {
            this.particleTexture = MediaTextureNode("particle_texture")
        }
        val res = layer.composition.getResourceManager().findResourceById(resId)
        if(res == null) {
            AppLogger.error(ParticleLayerTag.getTag(),"failed to find texture for particle system id is :$resId")
            return  null
        }
        val remapTime = layer.loopIntoRange(0.0,res.resource.getDuration(),layer.getCurrentKeyframeTime())
        this.particleTexture!!.setResource(res.resource,remapTime.toLong())
        return particleTexture
    }

    // 只有网格信息未改变时返回 false
    fun updateMeshEmiter(emitId: Long): Boolean {
        val ps = getParticleSystem()
        val meshInfo = ps.meshInfoParam.w()
        if (meshInfo == this.meshInfo) {
            AppLogger.error(ParticleLayerTag.getTag(), "mesh info is not changed")
            return false
        }
        if (meshInfo == null) {
            AppLogger.error(ParticleLayerTag.getTag(), "mesh info is null")
            this.meshInfo = null
            RustNatives.setMeshEmiterData(this.particleSystemId!!, emitId, FloatArray(0), IntArray(0), FloatArray(0))
            return true
        }
        val fullPath = layer.composition.toAbsolutePath(meshInfo.uri)
        if (!FileUtils.isReadableFile(fullPath)) {
            this.meshInfo = null
            RustNatives.setMeshEmiterData(this.particleSystemId!!, emitId, FloatArray(0), IntArray(0), FloatArray(0))
            AppLogger.error(ParticleLayerTag.getTag(), "mesh doenst exist,fullpath:$fullPath")
            return true
        }
        // Cached before loading, so a failed load or missing data is not retried until mesh info
        // changes again; no geometry is sent in those cases.
        this.meshInfo = meshInfo
        val handle = NativeModelHandle(fullPath)
        if (!handle.load()) {
            AppLogger.error(ParticleLayerTag.getTag(), "mesh info failed to load")
            // Closed here because the use block below is never reached on this path.
            handle.close()
            return true
        }
        // use closes the handle after the block. Geometry is sent only when vertices, indices and
        // normals are all present.
        handle.use {
            val vertices = handle.getVertices()
            if (vertices == null) {
                AppLogger.error(ParticleLayerTag.getTag(), "failed to get vertex")
            } else {
                val indices = handle.getIndices()
                if (indices == null) {
                    AppLogger.error(ParticleLayerTag.getTag(), "failed to get indices")
                } else {
                    val normals = handle.getNormals()
                    if (normals == null) {
                        AppLogger.error(ParticleLayerTag.getTag(), "failed to get norm")
                    } else {
                        RustNatives.setMeshEmiterData(particleSystemId!!, emitId, vertices, indices, normals)
                    }
                }
            }
        }
        return true
    }

    /**
     * Example: previous ids {1,2,3} and current {2,4} leave toRemove {1,3}. Id 4 is added natively
     * if not yet in modifierIds. Ids 2 and 4 get their params resent, and ids 1 and 3 are removed.
     */
    fun updateModifiers(): Boolean {
        val modifiers = getParticleSystem().getEnabledRenderModifiers()
        if (ListUtils.isEqual(modifiers, lastModifiers)) {
            return false
        }
        // The local keeps the old list after the field takes the new one.
        val lastModifiers = lastModifiers
        this.lastModifiers = modifiers
        val toRemove:HashSet<Int> = HashSet()
        if(lastModifiers != null) {
            lastModifiers.forEach {
                toRemove.add(it.data.modifyId)
            }
        }

        modifiers?.forEach { modifier ->
            toRemove.remove(modifier.data.modifyId)
            if(modifierIds.add(modifier.data.modifyId)) {
                RustNatives.addModifier(particleSystemId!!,modifier.data.modifierType,modifier.data.modifyId)
            }
            // A modifier without params stays registered but is neither cleared nor updated.
            if(modifier.data.params == null || modifier.data.params!!.size <= 0) {
                return@forEach
            }
            // Cleared before resending so params from the previous update do not pile up.
            RustNatives.clearModifierBeforeUpdate(particleSystemId!!,modifier.data.modifyId)
            // getCurveParams returns every curve of the modifier at once. They are sent on the
            // first curve param only, and later curve params are skipped.
            var curvesSent = false
            modifier.data.params!!.forEach {
                // Constants use progress range 0 to 1 with first as both bounds and no control
                // points. Random params send first and second with their control points.
                if(it.isConst()) {
                    RustNatives.updateModifer(particleSystemId!!,
                        modifier.data.modifyId,
                        it.name,
                        it.type,
                        0.0f,1.0f,
                        it.first,it.first,
                        floatArrayOf(),
                        floatArrayOf()
                    )
                } else if(it.isRandom()) {
                    RustNatives.updateModifer(particleSystemId!!,
                        modifier.data.modifyId,
                        it.name,
                        it.type,
                        0.0f,1.0f,
                        it.first,it.second,
                        it.ctr0.toFloatArray(),
                        it.ctr1.toFloatArray()
                    )
                } else if(it.isCurve() && !curvesSent) {
                    curvesSent = true
                    modifier.getCurveParams().forEach {
                        // Each curve is sent as segments, each with its own begin and end
                        // progress.
                        var id = it.key
                        val curvePs = it.value
                        AppLogger.error(ParticleLayerTag.getTag(),"start to update update modifier curve param:$id")
                        curvePs.forEach {
                            RustNatives.updateModifer(
                                particleSystemId!!,
                                modifier.data.modifyId,
                                id,
                                it.type,
                                it.begin_progress,
                                it.end_progress,
                                it.first,it.second,
                                it.ctr0.toFloatArray(),
                                it.ctr1.toFloatArray()
                            )
                            AppLogger.error(ParticleLayerTag.getTag(),"cur value:$it")
                        }
                        AppLogger.error(ParticleLayerTag.getTag(),"finish updating update modifier curve param:$id")
                    }
                }
            }
        }
        // Removal runs after the loop, so ids still in the current list were already dropped from
        // toRemove.
        toRemove.forEach { RustNatives.removeModifier(particleSystemId!!,it); modifierIds.remove(it) }
        return true
    }

    // 收集粒子网格渲染节点，并把相机位置传入模型空间
    override fun collectRenderables(sceneRender: WorldCoordinates?, nodes: MutableList<MeshNode>) {
        // Must run first: it creates the native system that particleSystemId!! below relies on.
        var particleSystemChanged = this.updateParticleSystem()
        val numParticles = this.getParticleCount()

        if(numParticles >= 1) {
            val particlesLen = RustNatives.getParticleMeshCount(particleSystemId!!)
            // Example: 3 nodes and a native mesh count of 5 rebuild 5 nodes named with the layer
            // id plus _0 to _4, and force the attribute binding below.
            if (particleMeshes.size < 1 || particleMeshes.size != particlesLen) {
                particleMeshes.clear()
                for (i in 0 until particlesLen) {
                    particleMeshes.add(ModelNode("${getLayerId()}_${i}",groundDelegate))
                }
                particleSystemChanged = true
            }
            // 图层透明度
            val opacity = this.getOpacity() / 255f
            val meshType = meshType!!
            val groundMatrix = getTransformMatrix(sceneRender, true)

            var modelMatrixInv: Matrix4
            // If inverting throws, a default-constructed Matrix4 is used instead.
            try {
                modelMatrixInv = Matrix4(groundMatrix).inv()
            } catch (e: Exception) {
                modelMatrixInv = Matrix4()
            }

            val view = layer.getContainerParent()
            // 相机在世界空间中的位置
            val camPos3DLocal = view.toPoint3D(sceneRender!!).toFloatArray()
            // 变换到模型局部空间
            Matrix4.mulVec(modelMatrixInv.`val`, camPos3DLocal)
            // NaN components, such as from a degenerate inverse, become Float.MAX_VALUE before
            // being sent natively.
            for (i in camPos3DLocal.indices) {
                if (camPos3DLocal[i].isNaN()) {
                    camPos3DLocal[i] = Float.MAX_VALUE
                }
            }
            RustNatives.updateCameraPosInModelSpace(particleSystemId!!, camPos3DLocal)

            // Attributes, colors and source mesh are rebound only when the system or node count
            // changed. Other frames reuse the bound ParticleMeshData.
            if(particleSystemChanged) {
                particleMeshes.forEachIndexed { index, node ->
                    val part = node.getOrAddPart(0)
                    part.getSingleMesh().resetPrimitiveType()
                    part.setTransparentName("rect_particle")
                    val mesh  =ParticleMeshData(this.particleSystemId!!,index,meshType)
                    part.getSingleMesh().clearCustomAttributes()
                    // Slot 0 carries the per-particle rotation and size data from
                    // ParticleMeshData.
                    part.getSingleMesh().setCustomAttribute(0,"rotationAndSize",mesh.attributes!!)
                    val colors2 = mesh.getColors2()
                    // Colors are set only when non-empty.
                    if(colors2 != null && colors2.size > 0) {
                        part.getSingleMesh().setColor(colors2)
                    }
                    part.getSingleMesh().setSourceMesh(mesh)
                    part.getMaterial().setFaceMaterialType(MaterialConstants.modeTransparent)
                    part.getMaterial().setIntParameter("particleMode", 1)
                    node.setChildren(ListUtils.listOf(part.getSingleMesh()))
                }
            }
            // Fetched once per frame and shared by all particle nodes.
            val texture = getParticleTexture()
            val maskTexture = getMaskTexture()
            // 核心数据绑定
            particleMeshes.forEach {
                // Every node gets the same layer transform; groundTransformSupplier reads the
                // first node's matrix for the emitter indicator.
                it.matrix = groundMatrix.getValues()
                val part = it.getOrAddPart(0)
                val m = part.getMaterial()
                m.setAlpha(opacity)
                if(maskTexture != null) {
                    m.setTexture("feather",maskTexture)
                    m.setIntParameter("feather_used",1)
                } else {
                    m.removeTexture("feather")
                    m.setIntParameter("feather_used",0)
                }
                m.setTextureMask(getMatteEffect())
                // Passes the scene's left and top as the texture offset for the shader.
                m.setParameter("textureOffset", floatArrayOf(sceneRender.getLeft(), sceneRender.getTop()))
                it.getParts().forEach {
                    it.getMaterial().setTexture(texture)
                }
            }
            
            // 注入渲染队列
            nodes.addAll(particleMeshes)
            // 发射器预览节点
            if (layer.isVisible() && layer.useMeshPreview) {
                emiterNode.setAnchorPoint(true, toPoint3D(sceneRender), sceneRender)
                nodes.add(emiterNode)
            }
        }
    }

    /**
     * Draws nothing on the canvas; particles reach the screen only through collectRenderables.
     */
    override fun drawLayer(canvas: Canvas?, bitmap: Bitmap?, parentMatrix: Matrix?, parentAlpha: Int, cancelToken: CancelToken?) {
    }

    /**
     * Order matters: the emitter is removed before its system is released. The handle is nulled so
     * a later update creates a new system, and resetState forces everything to be resent.
     */
    override fun release() {
        super.release()
        particleMeshes.clear()
        if(emiterId != 0L) {
            RustNatives.removeEmiter(particleSystemId!!,emiterId)
            emiterId = 0
        }
        particleSystemId?.let {
            RustNatives.releaseParticleSystem(it)
            particleSystemId = null
        }
        resetState()
    }
}
