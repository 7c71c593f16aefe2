package animation.content3d

import android.graphics.PointF
import android.graphics.RectF
import android.util.Pair
import animation.keyframe.WorldCoordinates
import com.airbnb.lottie.model.layer.BaseLayer

/**
 * The extruded mesh of one border (stroke) of a shape or text. Each curve pair holds the outer and
 * the inner contour of the border band; both go to the same extrusion as the fill, so the inner
 * contours cut the band out of the outer ones. The side faces are always built, because a border
 * is the outermost part of the solid.
 */
class ExtrudedBorderMesh(
    sceneRender: WorldCoordinates,
    renderLayer: BaseLayer,
    bound: RectF,
    isClose: Boolean,
    fillType: Int,
    curvePairs: List<Pair<out List<out List<PointF>>, out List<out List<PointF>>>>,
) {
    /** The band's bounds (the shape bounds grown by half the border width). */
    val borderBounds: RectF = bound

    private val mesh = FillMesh(sceneRender, bound, false, isClose, renderLayer, fillType, toContours(curvePairs))

    val frontFace: FillMesh.FaceMesh get() = mesh.frontFaceMesh
    val backFace: FillMesh.FaceMesh get() = mesh.backFaceMesh
    val leftFace: FillMesh.FaceMesh get() = mesh.leftFaceMesh
    val rightFace: FillMesh.FaceMesh get() = mesh.rightFaceMesh
    val topFace: FillMesh.FaceMesh get() = mesh.topFaceMesh
    val bottomFace: FillMesh.FaceMesh get() = mesh.bottomFaceMesh

    fun rebuild() {
        mesh.rebuild()
    }

    /** Frees the native mesh; the faces keep the arrays of the last rebuild. */
    fun clearMeshes() {
        mesh.release()
    }

    companion object {
        fun toContours(curvePairs: List<Pair<out List<out List<PointF>>, out List<out List<PointF>>>>): List<MutableList<PointF>> {
            val contours = ArrayList<MutableList<PointF>>()
            for (pair in curvePairs) {
                pair.first?.forEach { contours.add(ArrayList(it)) }
                pair.second?.forEach { contours.add(ArrayList(it)) }
            }
            return contours
        }
    }
}
