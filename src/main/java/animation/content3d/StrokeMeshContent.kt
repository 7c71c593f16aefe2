/*
 * Turns a content group's path and strokes into a FillMesh and one ExtrudedBorderMesh per stroke,
 * and decides on each update how much to rebuild. update copies state from the group and the layer
 * into properties whose setters raise one of two flags. dirtyGeometry covers path, closing, fill
 * type and trim settings; dirtyMesh covers thickness, material and angle settings. A dirty
 * geometry runs rebuildMesh, which recomputes bounds and offset curves, recreates every mesh and
 * then calls generateMesh; a dirty mesh alone only rebuilds the existing meshes. Both flags start
 * set, so the first update does a full rebuild.
 */
package animation.content3d

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.animation.timeline.shrinkRect
import app.animation.timeline.RenderLayer2
import app.geometry2.PathMeshUtils
import app.data.Model3DLayer
import app.util2.AppLogger
import app.util2.GlobalFlags
import com.airbnb.lottie.model.content.ShapeGroup
import java.util.Arrays

/**
 *   Builds the fill mesh and the per-stroke border meshes of a ContentGroup.
 *   Changed geometry inputs rebuild the curves, changed mesh inputs only regenerate the meshes.
 */
class StrokeMeshContent(
    val contentGroup: ContentGroup,
    val renderLayer: RenderLayer2
) {
    /**
     * Compared with equals, so a newly created model that is field-wise equal leaves the geometry
     * clean (FillFrameData and EllipseFrameData define equality that way).
     */
    var pathContent: ContentRender? = null
        set(value) {
            if (field != value) {
                field = value
                dirtyGeometry = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "path content changed")
                }
            }
        }
    //local data used to build mesh

    //same as renderLayer's layerProp.posThick
    var posThick = 0f
        set(value) {
            // The thickness values only drive change detection here; FillMesh.rebuild reads
            // thickness from the layer itself.
            if (field != value) {
                field = value
                dirtyMesh = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "pos thick changed")
                }
            }
        }

    //same as renderLayer's layerProp.negtiveThick by pixel
    var negativeThick = 0f
        set(value) {
            if (field != value) {
                field = value
                dirtyMesh = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "negtiveThickByPixel changed")
                }
            }
        }

    var closeOnTrim = false
        set(value) {
            if (field != value) {
                field = value
                dirtyGeometry = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "closeOnTrim changed")
                }
            }
        }
    var backSides: ShortArray? = null
        set(value) {
            // Arrays are compared by content, so a new array holding the same values does not mark
            // the mesh dirty, and null equals only null.
            if (!Arrays.equals(field, value)) {
                field = value
                dirtyMesh = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "hasBackSides changed")
                }
            }
        }
    var textureStatus: BooleanArray? = null
        set(value) {
            if (!Arrays.equals(field, value)) {
                field = value
                dirtyMesh = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "textureStatus changed")
                }
            }
        }

    var angleLimits: FloatArray? = null
        set(value) {
            if (!Arrays.equals(field, value)) {
                field = value
                dirtyMesh = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "angleLimits changed")
                }
            }
        }
    var fillType = 0
        set(value) {
            if (field != value) {
                field = value
                dirtyGeometry = true
            }
        }

    /**
     * Taken from the path's first contour, then replaced in buildCurves by whether the first front
     * curve is closed.
     */
    private var isClosed = false
    /**
     * True when the group has modifiers; only then is closeOnTrim read and are open back curves
     * closed.
     */
    private var animatedCloseable = false
    /**
     * True only when the group has strokes and no modifiers. FillMesh inverts it for its native
     * call.
     */
    var hasFullBorder = false
        private set
    /**
     * Filled by buildCurves: the front curves feed the border meshes and the back curves feed the
     * fill mesh.
     */
    private var frontCurves: MutableList<MutableList<PointF>>? = null
    private var backCurves: MutableList<MutableList<PointF>>? = null
    //从contentgroup得到的Path
    private var meshPath: Path? = null
    private var pathMeasure: PathMeasure? = null
    var fillMesh: FillMesh? = null
        private set
    private var dirtyGeometry = true
    private var dirtyMesh = true
    //PathData and Content may have different bounds.
    private val pathBounds = RectF()

    private val computedBounds = RectF()
    private val frameBounds = RectF()

    /**
     * When false, rebuildMesh builds no fill mesh and only border meshes are made.
     */
    var trimCloseEnabled = true
        set(value) {
            if (field != value) {
                field = value
                dirtyGeometry = true
                if (GlobalFlags.enabled) {
                    AppLogger.error(MeshLog.TAG, "closeOnTrim changed")
                }
            }
        }
    /**
     * Keyed by stroke; emptied and refilled on every geometry rebuild.
     */
    val borderMeshes = HashMap<BaseStrokeContent, ExtrudedBorderMesh>()
    /**
     * Offsets the contours by minus half the widest stroke, truncated: a widest stroke of 7 gives
     * 3.5, so 3. meshPath must already be set, which rebuildMesh does first.
     */
    fun buildCurves(allborders: List<Content>) {
        //use max border width
        val maxBorderWidth = maxBorderWidth(allborders)
        val extrudeSize = (maxBorderWidth / 2).toInt()
        val extrude = if (extrudeSize < 0) 0 else extrudeSize
        frontCurves = ArrayList()
        backCurves = ArrayList()
        PathMeshUtils.buildOffsetContours(meshPath!!, isClosed, -extrude.toFloat(), frontCurves!!, backCurves!!, true)
        // Whether the first front curve is closed wins over the PathMeasure result from
        // rebuildMesh.
        if (frontCurves!!.size > 0) {
            val firstIsClosed = PathMeshUtils.isClosedCurve(frontCurves!![0])
            if (firstIsClosed != isClosed) {
                isClosed = firstIsClosed
            }
        }
        //opened curves: first.first != last.last  ,we want "first.first = last.last" like closed curves
        if (animatedCloseable && closeOnTrim) {
            // Only back curves are closed here; the front curves used for borders stay as built.
            backCurves?.forEach {
                if (it.size > 0 && !PathMeshUtils.isClosedCurve(it)) {
                    it.add(it.first())
                }
            }
        }
    }

    /**
     * Each border mesh clears its own meshes before the map drops it, so no mesh is kept for a
     * stroke that has gone.
     */
    fun clearBorderMeshes() {
        borderMeshes.forEach {
            it.value.clearMeshes()
        }
        borderMeshes.clear()
    }

    //create front curves from Path vertices
    fun rebuildMesh(sceneRender: WorldCoordinates) {
        // Cleared first here; dirtyMesh is cleared by the generateMesh call at the end.
        dirtyGeometry = false
        //recreate curves
        frontCurves = null
        backCurves = null

        if (GlobalFlags.enabled) {
            AppLogger.error(MeshLog.TAG, "rebuild mesh token for content:" + contentGroup.getName())
        }
        pathBounds.setEmpty()
        clearBorderMeshes()
        meshPath = contentGroup.getPathWithBounds(pathBounds)
        computedBounds.setEmpty()
        meshPath!!.computeBounds(computedBounds, true)
        pathMeasure = PathMeasure(meshPath, false)

        //widthPx and height should not be 0
        if (computedBounds.width() < 1) {
            computedBounds.right = computedBounds.left + 1
        }
        // A flat line from (10,5) to (50,5) has height 0, so bottom becomes 6; FillMesh.rebuild
        // throws on a bound without area.
        if (computedBounds.height() < 1) {
            computedBounds.bottom = computedBounds.top + 1
        }
        if (pathBounds.width() < 1) {
            pathBounds.right = pathBounds.left + 1
        }
        if (pathBounds.height() < 1) {
            pathBounds.bottom = pathBounds.top + 1
        }

        frameBounds.set(computedBounds)
        //remember final result
        isClosed = pathMeasure!!.isClosed
        val allborders = contentGroup.getStrokes()
        buildCurves(allborders)
        fillMesh?.release()
        // The fill mesh is built from the back curves; the previous one was already released
        // above.
        if (trimCloseEnabled) {
            fillMesh = FillMesh(sceneRender, computedBounds, hasFullBorder, isClosed, renderLayer, fillType, backCurves!!)
        } else {
            fillMesh?.release()
            fillMesh = null
        }
        var _tmpRect = RectF()
        allborders.forEach {
            // getStrokes must yield only BaseStrokeContent, or this cast and the one in
            // maxBorderWidth throw.
            val strokeContent = it as BaseStrokeContent
            // Widths round to whole pixels, so anything below 0.5 becomes 0 and that stroke is
            // skipped.
            val border_width = Math.round(strokeContent.getWidthValue())
            if (border_width > 0) {
                _tmpRect!!.set(frameBounds)
                shrinkRect(_tmpRect!!, -Math.round(border_width / 2f).toFloat())
                // The two offsets split the width: 5 gives round(2.5)=3 and 5-3+1=3, while 4 gives
                // 2 and 3.
                val bound = Math.round(border_width / 2.0).toFloat()
                val bound2 = border_width - bound + 1
                val borderCurves = PathMeshUtils.offsetPolygons(frontCurves!!, bound, bound2)
                // A stroke whose offset fails gets no border mesh and is only logged.
                if (borderCurves != null) {
                    val triangleMeshGroup = ExtrudedBorderMesh(sceneRender, renderLayer, _tmpRect!!, isClosed, fillType, borderCurves)
                    borderMeshes[strokeContent] = triangleMeshGroup
                } else {
                    AppLogger.error(MeshLog.TAG, "failed to create shape border curvers,border_width:" + border_width)
                }
            } else {
                AppLogger.error(MeshLog.TAG, "not create content,border is 0 border_width:" + border_width)
            }
        }
        generateMesh()
    }

    /**
     * Regenerates the fill mesh and all border meshes from the current curves.
     */
    fun generateMesh() {
        if (GlobalFlags.enabled) {
            AppLogger.error(MeshLog.TAG, "generate mesh for content:" + contentGroup.getName())
        }
        dirtyMesh = false
        // The fill part does nothing when trimCloseEnabled left fillMesh null.
        fillMesh?.rebuild()
        borderMeshes.forEach { (t, u) -> u.rebuild() }
    }

    /**
     * Returns 0 for an empty list; negative widths never beat the starting 0.
     */
    fun maxBorderWidth(allborders: List<Content>): Float {
        var max = 0f
        for (i in allborders.size - 1 downTo 0) {
            val borderContent = allborders[i] as BaseStrokeContent
            val width = borderContent.getWidthValue()
            if (width > max) {
                max = width
            }
        }
        return max
    }

    /**
     *  Pulls the current state from the content group and the layer, then rebuilds what became dirty.
     */
    fun update(sceneRender: WorldCoordinates) {
        pathContent = contentGroup.createModel(sceneRender)
        val layerProp = renderLayer.getLayer()
        val model = layerProp.getModel3D() as Model3DLayer
        posThick = model.thicknessY
        negativeThick = model.thicknessX
        animatedCloseable = contentGroup.hasModifiers()
        val allborders = contentGroup.getStrokes()
        if (allborders.isNotEmpty() && !animatedCloseable) {
            hasFullBorder = true
        } else {
            hasFullBorder = false
        }
        // Without modifiers closeOnTrim keeps its last value, and buildCurves does not use it
        // then.
        if (animatedCloseable) {
            closeOnTrim = contentGroup.getModel().closeOnTrim.w() as Boolean
        }
        backSides = renderLayer.getMaterialIndices()
        angleLimits = model.getFaceAngles()
        textureStatus = renderLayer.getBooleanFlags()
        // A fill mesh is wanted when the group has contents, when a front or back face is
        // animated, or when there are no strokes and some face is animated.
        trimCloseEnabled = contentGroup.hasContents()||model.isFrontFaceAnimated||model.isBackFaceAnimated||(allborders.size==0&&model.hasAnyFaceAnimation())

        val shapeFrame = contentGroup.getModel()
        fillType = shapeFrame.getFillTypeValue()
        // A geometry rebuild already regenerates the meshes, so dirtyMesh is checked only when the
        // geometry is clean.
        if (dirtyGeometry) {
            rebuildMesh(sceneRender)
        } else if (dirtyMesh) {
            generateMesh()
        }
    }

}
