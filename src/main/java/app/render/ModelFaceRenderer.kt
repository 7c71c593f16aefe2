/*
 * Builds a layered 3D mesh from an image layer's traced outline and hands it out per face.
 * updateParams copies the model node's settings and sets needsTriangulate or needsRegenerate.
 * refreshIfNeeded then either traces the layer bitmap again and triangulates it, or only
 * triangulates the existing polygons again. Each build sets the building flag first. finishBuild
 * copies the native mesh's arrays into the six FaceData objects and then frees the mesh.
 * FaceData.onStop waits on the same flag, so a reader blocks until a running build is done.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import analytics.BitmapPool
import animation.keyframe.SceneNode
import animation.keyframe.WorldCoordinates
import app.apprentice.UserDataLayer
import app.config.MakerHub
import app.geometry2.PathMeshUtils
import app.geometry2.RectUtils
import app.graph.NodeStates
import app.render2.NativeTriangleMesh
import app.render2.getBottomFaceIndex
import app.render2.getLeftFaceIndex
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getRightFaceIndex
import app.render2.getTopFaceIndex
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.GlobalFlags
import app.util2.ListUtils
import com.airbnb.lottie.model.layer.ImageRenderLayer
import com.elrirel.natives.NativeMethods
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registers the model, main mesh and mask layers as dependencies of entity. A change in any of
 * them makes the next refreshIfNeeded trace the outline again.
 */
class ModelFaceRenderer(val entity: ModelNode,
                        val renderLayer : ImageRenderLayer
) {
    /**
     * Assigning a different texture unregisters the old one and marks the node's mesh bit,
     * registers the new one, and forces a full regeneration.
     */
    var model : PartTexture? = null
        set(value) {
            if( field != value) {
                field?.let {
                    entity.removeDependency(it)
                    entity.setState(NodeStates.MESH_BIT)
                }
                if( value != null)
                    entity.addDependency(value)
                field = value
                needsRegenerate = true
            }
        }
    /**
     * updateParams assigns a new list on every call. The setter acts only when
     * ListUtils.listsEqual reports a difference. Unlike the other two setters, it also sets the
     * mesh bit when it registers a new non-null list.
     */
    var meshList: List<MaskLayerRef>? = null
        set(value) {
            if (!ListUtils.listsEqual(value, field)) {
                field?.let {
                    for (mesh in it)
                        entity.removeDependency(mesh)
                    entity.setState(NodeStates.MESH_BIT)
                }
                if( value != null) {
                    entity.addDependencies(value)
                    entity.setState(NodeStates.MESH_BIT)
                }
                needsRegenerate = true
                field = value
            }
        }
    /**
     * Works like the model setter. Its lastUpdateTime is cached separately in cachedMainVersion.
     */
    var mainMesh: MaskLayerRef? = null
        set(value) {
            if( value != field) {
                field?.let {
                    entity.removeDependency(it)
                    entity.setState(NodeStates.MESH_BIT)
                }
                if( value != null)
                    entity.addDependency(value)
                needsRegenerate = true
                field = value
            }
        }
    var worldCoordinate: WorldCoordinates? = null
    /**
     * Indexed by face slot. FaceData.getNormals reads it for side faces, so updateParams must run
     * before those are read.
     */
    var textureStatuses: BooleanArray? = null
    var hasBackSide : ShortArray? = null
    // positive and negative plane depth of in unit
    var posThickness: Float = 0.0f
    var negThickness: Float = 0.0f
    var angleLimits: FloatArray? = null
    // width and height of scene in pixel
    var sceneWidth: Float = 0f
    var sceneHeight: Float = 0f
    // control when to regenerate control points
    var cachedModelVersion: Long =0
    var cachedMainVersion: Long =0
    var polygons: List<MutableList<PointF>>? = null
    var triangles: NativeTriangleMesh? = null
    var needsRegenerate : Boolean = true
    var needsTriangulate : Boolean = true
    /**
     * Serves both as the "build in progress" flag and as the monitor that FaceData.onStop waits
     * on. Every path that sets it true must reach finishBuild or the early release in triangulate.
     */
    val building = AtomicBoolean(false)

    /**
     * Six faces, one per native face slot. FaceData checks that each slot is within 0..5.
     */
    val backFace: FaceData = FaceData(getNormalSlot())
    val frontFace: FaceData = FaceData(getPositionSlot())
    val leftFace: FaceData = FaceData(getLeftFaceIndex())
    val rightFace: FaceData = FaceData(getRightFaceIndex())
    val topFace: FaceData = FaceData(getTopFaceIndex())
    val bottomFace: FaceData = FaceData(getBottomFaceIndex())

    /**
     * triangulate converts this unit depth to world X before it is passed to the native call.
     */
    val totalThickness : Float
        get() { return posThickness + negThickness }

    // rebuild mesh or triangles or both
    fun refreshIfNeeded(){
        // A full regeneration happens when the texture or the main mesh reports a change or a new
        // update time, when any mask layer is busy, or when a setter or a scene-size change asked
        // for it. Otherwise only a thickness, back-side or angle change triangulates again. model
        // must be non-null here.
        if (model!!.isChanged() || hasBusyLayer() ||
            ( mainMesh != null && (mainMesh!!.isChanged() || cachedMainVersion != mainMesh!!.lastUpdateTime))
            || needsRegenerate || (cachedModelVersion != model!!.lastUpdateTime)) {
            cachedModelVersion = model!!.lastUpdateTime
            mainMesh?.let{
                cachedMainVersion = it.lastUpdateTime
            }
            if(GlobalFlags.enabled ) AppLogger.error(ImageCurveTag.getTag(),"need regenerate all points and build triangles")
            regeneratePoints()
        }else{
            if( needsTriangulate ) {
                if(GlobalFlags.enabled ) AppLogger.error(ImageCurveTag.getTag(),"need build triangles")
                rebuildTriangles()
            }
        }
    }

    /**
     * Needs polygons and worldCoordinate to be set, so it runs after regeneratePoints has traced
     * at least once and after updateParams.
     */
    fun triangulate(){
        val polys = polygons!!
        val coords = worldCoordinate!!
        val worldThickness = coords.toWorldX(totalThickness)
        val bound = renderLayer.getLayer().getLayerRect()
        val intBound = RectUtils.toIntArray(bound)

        // If the scene size is invalid, the flag is cleared and a waiter is woken before check
        // throws, so a thread blocked in FaceData.onStop is not left waiting.
        if (!(sceneWidth > 0 && sceneHeight > 0)) synchronized(building) {
            building.set(false)
            (building as Object).notify()
        }
        check(sceneWidth > 0 && sceneHeight > 0 ){ "scene width:$sceneWidth or height:$sceneHeight <= 0" }
        // Half of the coordinate system's left and top are passed as the offsets. Half of the
        // scene size in pixels goes in the same way further down.
        val txOffSet = coords.getLeft()/2
        val tyOffSet = coords.getTop()/2
        val intPolygons = PathMeshUtils.toIntArrays(polys)
        val effectColor : IntArray = renderLayer.getLayerProperties().getFaceSizeArray()
        val lightenStroke = true
        // A traced bitmap outline has no fill type of its own: the native call gets the default 0.
        val fillType = 0
        // Returns a native handle to the extruded triangle mesh, or 0 when nothing was built.
        val mTriangleRef = NativeMethods.triangluateAndExtrudePolygons4( intPolygons, negThickness,
            posThickness,worldThickness,intBound,true, sceneWidth/2, sceneHeight/2,
            txOffSet,tyOffSet, hasBackSide, angleLimits, false,effectColor,lightenStroke,fillType)

        // A zero handle from the native call means no mesh was built. The old mesh is released and
        // cleared, so a later finishBuild keeps the previous face arrays.
        if (mTriangleRef == 0L){
            UserDataLayer.ensureVipAccess(MakerHub.getCurrentActivity())
            triangles?.release()
            triangles = null
            AppLogger.error(ImageCurveTag.getTag(),"triangle return null")
        }else{
            // The previous native mesh is freed before it is replaced, so only one handle is held
            // at a time.
            triangles?.release()
            triangles = NativeTriangleMesh(mTriangleRef)
        }
    }

    /**
     * Keeps the current polygons and only extrudes them again. Both flags are cleared up front
     * because a triangulation also covers any pending regeneration request.
     */
    fun rebuildTriangles(){
        building.set(true)
        needsTriangulate = false
        needsRegenerate = false
        triangulate()
        finishBuild()
    }

    // regenerate points from the outline of the layer bitmap
    fun regeneratePoints(){
        // Both flags are cleared here because this path also triangulates at its end.
        building.set(true)
        needsTriangulate = false
        needsRegenerate = false
        val rect = renderLayer.getLayer().getLayerRect()
        val outlineRect = renderLayer.getTransformedBounds(BitmapUtils.matrix)
        // Copies only the layer's transformed bounds out of the current frame.
        var inputBitmap : Bitmap = renderLayer.copyBitmapRegion(renderLayer.getCurrentFrame(), outlineRect)

        // The alpha filter leaves the frame as it is unless the layer removes a black border.
        inputBitmap = renderLayer.applyAlphaFilter(inputBitmap)

        // When the layer has a mask, the crop is drawn at its place on a composition-sized pooled
        // bitmap so the mask lines up. The masked result is then cut back to outlineRect.
        if(renderLayer.hasLayerMaskOrParent(false)) {
            val layerSize = renderLayer.composition.getSize()
            var matteInputTexture = BitmapPool.obtainArgb8888(layerSize.width,layerSize.height)
            Canvas(matteInputTexture).drawBitmap(inputBitmap, null, outlineRect, BitmapUtils.antiAliasPaint)
            val maskedView = renderLayer.applyLayerMask(matteInputTexture,false,false )
            // If masking produced a new bitmap, the pooled one is returned at once and the masked
            // one is cropped instead.
            if( maskedView != null){
                BitmapPool.returnToPool(matteInputTexture)
                matteInputTexture = maskedView
            }
            // clamp the crop size to the texture bounds
            val width = if (outlineRect.width().toInt() + outlineRect.left > matteInputTexture.width) {
                (matteInputTexture.width - outlineRect.left).toInt()
            } else outlineRect.width().toInt()
            val height = if (outlineRect.height().toInt() + outlineRect.top > matteInputTexture.height) {
                (matteInputTexture.height - outlineRect.top).toInt()
            } else outlineRect.height().toInt()
            val croppedTexture = Bitmap.createBitmap(matteInputTexture, outlineRect.left.toInt(),outlineRect.top.toInt(),width, height)
            // Without a mask result the pooled bitmap was used as the crop source. It is returned
            // only after createBitmap has read it.
            if( maskedView == null)
                BitmapPool.returnToPool(matteInputTexture)

            inputBitmap = croppedTexture
        }
        // Outline points are offset by the layer rect's left and top.
        polygons = renderLayer.traceBitmapOutline(inputBitmap, rect.left, rect.top )

        // If tracing yields nothing, the layer rectangle's corners serve as the single outline, so
        // triangulation still gets input.
        if( polygons == null){
            AppLogger.error(ImageCurveTag.getTag(),"")
            polygons = ImageRenderLayer.rectCorners(rect)
        }

        // fix opened curve point
        if( polygons!!.size > 0) {
            // Each non-empty open polygon is closed by appending a copy of its first point. For
            // example, (0,0),(10,0),(10,10) gains (0,0) at its end.
            for( polygon in polygons!!){
                if( polygon.size > 0 && !PathMeshUtils.isClosedCurve(polygon) ){
                    // fix polygon
                    polygon.add(PointF(polygon[0].x, polygon[0].y))
                }
            }
        }
        triangulate()
        finishBuild()
    }

    /**
     * Frees a native mesh that is still held if the renderer is collected between triangulate and
     * finishBuild.
     */
    protected fun finalize(){
        triangles?.release()
        triangles = null
    }

    // sync main thread if triangules is not ready
    inner class FaceData(val faceIndex: Int) : SceneNode(){
        private var vertices: FloatArray? = null
        private var indices: IntArray? = null
        private var normals: FloatArray? = null
        private var uvs: FloatArray? = null
        private var sideUvs: FloatArray? = null
        /**
         * The getters throw until loadArrays has run at least once.
         */
        override fun getIndices(): IntArray {return indices!!}
        /** The face's triangle indices, null until loadArrays ran (getIndices throws then). */
        fun getSlotIndices(): IntArray? = indices

        init {
            check( faceIndex in 0..5 ){"invalid face index:$faceIndex"}
        }

        override fun getVertices(): FloatArray {return normals!! }
        override fun release() {}

        override fun getNormals(): FloatArray {
            // The front and back faces always use the plain UVs. A side face uses the angle UVs
            // only when its texture status is true.
            if( faceIndex == getPositionSlot() || faceIndex == getNormalSlot() ||  !textureStatuses!![faceIndex]){
                return uvs!!
            }else{
                return sideUvs!!
            }
        }

        override fun getColors(): FloatArray {return vertices!! }

        /**
         * Blocks the caller until any running build has loaded the face arrays and cleared the
         * flag.
         */
        override fun onStop() {
            synchronized(building) {
                while( building.get()){
                    (building as Object).wait()
                }
            }
        }

        /**
         * Copies this face's slot from the native mesh. Any missing array becomes an empty one, so
         * later reads get length zero instead of null.
         */
        fun loadArrays(){
            vertices = triangles!!.getVertices(faceIndex)
            if( vertices == null)
                vertices = FloatArray(0)

            val triIndices = triangles!!.getIndices(faceIndex)
            indices = if( triIndices == null){
                IntArray(0)
            }else
                triIndices

            normals = triangles!!.getNorms(faceIndex)
            if( normals == null)
                normals = FloatArray(0)

            uvs = triangles!!.getUVs(faceIndex)
            if( uvs == null)
                uvs = FloatArray(0)
            // Only side faces have angle UVs. For the front and back faces sideUvs stays null, and
            // getNormals never reads it for them.
            if( faceIndex != getPositionSlot() && faceIndex != getNormalSlot()) {
                sideUvs = triangles!!.getAngleUVs(faceIndex)
                if (sideUvs == null)
                    sideUvs = FloatArray(0)
            }
        }
    }

    /**
     * The face arrays are loaded before the building flag is cleared and waiters are notified, so
     * a waiter reads the new arrays. Each face must load before triangles is released and
     * set to null, because loadArrays dereferences triangles.
     */
    fun finishBuild(){
        synchronized(building){
            if (triangles != null) {
                frontFace.loadArrays()
                backFace.loadArrays()
                leftFace.loadArrays()
                topFace.loadArrays()
                rightFace.loadArrays()
                bottomFace.loadArrays()
                triangles!!.release()
                triangles = null
            }
            building.set(false)
            (building as Object).notify()
        }
    }

    /**
     * Returns true as soon as any registered mask layer reports a change. With no list it returns
     * false.
     */
    fun hasBusyLayer(): Boolean {
        meshList?: return false
        for( mesh in meshList!!){
            if(mesh.isChanged()){
                return true
            }
        }
        return false
    }

    // synchronize from model node
    fun updateParams(textureStatuss: BooleanArray, hasBackSide: ShortArray, posthick: Float, negthick: Float,
                     angleLimits: FloatArray, sceneWidthInPx: Float, sceneHeightInPx: Float, worldCoordinate: WorldCoordinates){
        // Texture statuses only change what the faces hand out, so they set no rebuild flag.
        // Back-side, thickness and angle limits need a new extrusion. The scene size needs a new
        // trace.
        this.worldCoordinate =  worldCoordinate
        if( !textureStatuss.contentEquals(this.textureStatuses) ) {
            this.textureStatuses = textureStatuss
        }
        if( !hasBackSide.contentEquals( this.hasBackSide) ){
            this.hasBackSide = hasBackSide
            needsTriangulate = true
        }
        if( posthick != posThickness  ){
            posThickness = posthick
            needsTriangulate = true
        }
        if( negthick != negThickness  ){
            negThickness = negthick
            needsTriangulate = true
        }
        if( sceneHeight != sceneHeightInPx){
            sceneHeight = sceneHeightInPx
            needsRegenerate = true
        }
        if( sceneWidth != sceneWidthInPx) {
            sceneWidth = sceneWidthInPx
            needsRegenerate = true
        }
        if( !angleLimits.contentEquals(this.angleLimits) ){
            needsTriangulate = true
            this.angleLimits = angleLimits
        }
        // The mask layers are collected again on every call. The meshList setter decides whether
        // they count as changed.
        val list = ArrayList<MaskLayerRef>()
        renderLayer.collectLayerMasks(list)
        this.meshList = list
        // Any pending flag is acted on at once, so every updateParams call can start a blocking
        // build.
        refreshIfNeeded()
    }
}
