/*
 * Builds an extruded triangle mesh from polygon contours through a native call, then splits it
 * into six per-face meshes for the scene. rebuild reads thickness, material and face-angle
 * settings from the layer and scales the thickness against the scene. It hands the curves and
 * bounds to NativeMethods, wraps the returned handle in a NativeTriangleMesh and has each FaceMesh
 * pull its arrays before the native mesh is released. The faces keep those arrays afterwards, so
 * frontMesh is non-null only inside rebuild. A failed or empty build leaves every face with empty
 * arrays.
 */
package animation.content3d

import android.graphics.PointF
import android.graphics.RectF
import animation.keyframe.SceneNode
import animation.keyframe.WorldCoordinates
import app.apprentice.UserDataLayer
import app.config.MakerHub as AppRuntime
import app.geometry2.BoundsUtils
import app.geometry2.PathMeshUtils
import app.render2.NativeTriangleMesh
import app.render2.getColorSlot
import app.render2.getIndexSlot
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getTangentSlot
import app.render2.getUvSlot
import app.util2.AppLogger
import app.util2.GlobalFlags
import com.airbnb.lottie.model.layer.BaseLayer
import com.elrirel.natives.NativeMethods

class FillMesh(sceneRender: WorldCoordinates, frontBound: RectF, hasFullBorder: Boolean, isClose: Boolean, renderLayer: BaseLayer,
               val fillType: Int, val curves: List<MutableList<PointF>>) {

    /**
     * Sum of angleMin and angleMax. It stays 0 until the first rebuild, which passes it unscaled
     * as the maximum thickness; angleMin 4 and angleMax 6 give 10.
     */
    var totalAngle = 0f
    /**
     * Read once here from the layer and read again by every rebuild, so later layer edits only
     * take effect after a rebuild.
     */
    var angleMin = renderLayer.getLayerProperties().getThicknessX()
        private set
    var angleMax = renderLayer.getLayerProperties().getThicknessY()
        private set
    private var doubleSideTextures: ShortArray = renderLayer.getMaterialIndices()
        private set
    private var sideMaxMinAngles: FloatArray = renderLayer.getLayerProperties().faceAngles
    private var hasTextures: BooleanArray = renderLayer.getBooleanFlags()

    val scene = sceneRender
    val frontBound = frontBound
    val hasFullBorderFlag = hasFullBorder
    val isClose = isClose
    val renderLayerRef = renderLayer

    /**
     * One face of the extruded mesh, identified by the slot index it requests from frontMesh. Its
     * getters return whatever the last refresh loaded.
     */
    inner class FaceMesh(val faceIndex:Int):SceneNode(){
        var storedUvs = emptyAngles
        private var indices= emptyIndices

        var plainUvs= emptyAngles
        var uvs= emptyAngles
        var angleUvs= emptyAngles

        /**
         * reloads this face's arrays from frontMesh
         */
        fun refresh(){
            //frontMesh may be null for invalid array data
            if(frontMesh==null){
                storedUvs = emptyAngles
                indices = emptyIndices

                plainUvs= emptyAngles
                uvs= emptyAngles
                angleUvs= emptyAngles
                return
            }
            // Any array the native mesh lacks falls back to the shared empty array, so the getters
            // never return null.
            storedUvs = frontMesh!!.getVertices(faceIndex)?:emptyAngles
            indices = frontMesh!!.getIndices(faceIndex)?:emptyIndices

            plainUvs = frontMesh!!.getNorms(faceIndex)?:emptyAngles
            uvs = frontMesh!!.getUVs(faceIndex)?:emptyAngles
            // Front and back faces (position and normal slots) skip angle UVs, so angleUvs stays
            // empty for them; getNormals never returns it for those faces either.
            if(faceIndex!= getPositionSlot()&&faceIndex != getNormalSlot()){
               angleUvs = frontMesh!!.getAngleUVs(faceIndex)?:emptyAngles
            }
        }
        override fun release() {

        }

        override fun getIndices(): IntArray {
            return indices
        }

        override fun getVertices(): FloatArray {
            return plainUvs
        }
        override fun getNormals(): FloatArray {
            // A side face returns angle UVs only when the layer's flag at its face index is set;
            // every other case returns the plain UVs.
            if(faceIndex!= getPositionSlot()&&faceIndex != getNormalSlot()) {
                if(hasTextures[faceIndex]) {
                    if (GlobalFlags.enabled) {
                        AppLogger.error("frontmesh", "face:$faceIndex use angle uvs")
                    }
                    return angleUvs
                }
            }
            return uvs
        }
        override fun getColors(): FloatArray {
            return storedUvs
        }

        /**
         * False after a failed or empty build, because refresh then leaves storedUvs empty.
         */
        fun hasPoints(): Boolean {
            return getColors().size > 0
        }

    }

    var frontMesh: NativeTriangleMesh? = null
        private set

    /**
     * These are declared before the face meshes, so they are set when the face mesh
     * initializers run.
     */
    val emptyAngles = FloatArray(0)
    val emptyIndices= IntArray(0)

    val frontFaceMesh = FaceMesh( getPositionSlot())
    val backFaceMesh = FaceMesh(getNormalSlot())
    val leftFaceMesh = FaceMesh(getUvSlot())
    val rightFaceMesh = FaceMesh(getColorSlot())
    val topFaceMesh = FaceMesh(getTangentSlot())
    val bottomFaceMesh = FaceMesh(getIndexSlot())


    /**
     * Throws IllegalStateException when the scene has no positive width or height. It also throws
     * when curves exist but frontBound has no area.
     */
    fun rebuild(){
        //release resource what is dirty
        frontMesh?.release()
        val layerProperties = renderLayerRef.getLayerProperties()
        angleMin = layerProperties.getThicknessX()
        angleMax = layerProperties.getThicknessY()
        totalAngle = angleMin+angleMax
        doubleSideTextures = renderLayerRef.getMaterialIndices()
        sideMaxMinAngles = layerProperties.faceAngles
        hasTextures = renderLayerRef.getBooleanFlags()
        val totalThickness = totalAngle
        val posResolution = angleMin
        val negResolution = angleMax
        val width = scene.getWidth()
        val height = scene.getHeight()

        if(!(width>0&&height>0)){
            throw IllegalStateException("scene width:${width} or height:${height} <= 0")
        }
        //NOTE : origin might not in scene center !!
        //x2,y2 means offset x and y origin postion
        val x2 = (scene.getLeft())/2
        val y2 = (scene.getTop())/2


        //z means max thickness
        val z3d = totalThickness

        // Positive and negative thickness are scaled through the scene; the total thickness z3d is
        // passed unscaled.
        val y1 = scene.scaleY(posResolution)
        //y1 is the thickness at the contour
        val yNeg = scene.scaleY(negResolution)

        // The camera sits at the scene centre, so a 1080 by 1920 scene gives 540 and 960.
        val cameraX = width/2
        val cameraY = height/2
        var lines = PathMeshUtils.toIntArrays(curves)
        var nativeBoundsArr = BoundsUtils.toIntArray(frontBound)
        if (lines.size > 0) {

            if(!(frontBound.width() > 0 && frontBound.height() > 0)) {
                throw IllegalStateException("bound is <= 0")
            }
            val autoAdptMaterials = renderLayerRef.getLayerProperties().getFaceSizeArray()

            // The native flag is the inverse of hasFullBorderFlag, so a group whose strokes give
            // it a full border passes false here.
            val hasFullSide = !(hasFullBorderFlag)
            var meshNativeInstanace = NativeMethods.triangluateAndExtrudePolygons4(lines,y1,yNeg,z3d,nativeBoundsArr, hasFullSide,cameraX,cameraY,x2,y2,doubleSideTextures,sideMaxMinAngles,false,autoAdptMaterials,isClose,fillType)
            // A zero handle means the native side built nothing. No mesh is kept, so the faces
            // below refresh to empty arrays.
            if(meshNativeInstanace == 0L) {
                UserDataLayer.ensureVipAccess(AppRuntime.getCurrentActivity())
                //just don't build mesh
                frontMesh = null
                //May have curves,but not exist mesh
            } else {
                frontMesh = NativeTriangleMesh(meshNativeInstanace)
            }

        } else {
            AppLogger.error("FillFront", "points is empty")
            frontMesh = null
        }
        // Each face reads from frontMesh, so all six must refresh before it is released below;
        // they keep the arrays they received.
        frontFaceMesh.refresh()
        backFaceMesh.refresh()
        leftFaceMesh.refresh()
        topFaceMesh.refresh()
        rightFaceMesh.refresh()
        bottomFaceMesh.refresh()

        //mesh instance can be deleted
        frontMesh?.release()
        frontMesh = null
    }

    /**
     * Frees any native mesh still held and nulls the field, so a second call does nothing.
     */
    fun release(){
        frontMesh?.release()
        frontMesh = null
    }
    /**
     * Same cleanup as release.
     */
    fun finalize() {
        frontMesh?.release()
        frontMesh = null
    }
}
