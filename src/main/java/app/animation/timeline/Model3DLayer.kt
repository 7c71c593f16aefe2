package app.animation.timeline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import animation.keyframe.WorldCoordinates
import app.graph.MeshNode
import app.render.RenderEntityGroup
import app.util2.CancelToken
import com.airbnb.lottie.model.layer.BaseLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DModel

class Model3DLayer(model3dLayer: Pure3DLayer) : BaseLayer(model3dLayer) {

    val layer2 = model3dLayer

    /**
     * Runs the base progress update first, then passes the progress to every child in ga().
     */
    override fun setProgress(progress: Float) {
        super.setProgress(progress)
        layer2.ga().forEach {
            it.L(getProgress())
        }
    }

    override fun collectRenderables(sceneRender: WorldCoordinates, nodes: MutableList<MeshNode>) {
        // Children whose h() returns null are skipped and add nothing to nodes.
        val hashPairs =
            ArrayList<Pair<List<RenderEntityGroup>, Pure3DModel>>(layer2.ga().size * 2)
        getThickCache().dirty = layer.isSeparateRenderFor3D()
        layer2.ga().forEach {
            val sg = it.h(sceneRender)
            sg?.let { s ->
                hashPairs.add(
                    Pair(s, it)
                )
            }
        }
        // Each child's own matrix is multiplied on the left by this layer matrix, and the result
        // is given to each of its groups. The !! throws if the layer matrix is null while any child produced
        // groups.
        val layerMat = getTransformMatrix(sceneRender, true)
        hashPairs.forEach {
            val mtx = it.second.computeMatrix(sceneRender)
            mtx.mulLeft(layerMat!!)
            it.first.forEach { sg ->
                sg.matrix = mtx.values
                nodes.add(sg)
            }
        }
    }

    /**
     * Left empty, so no bitmap drawing happens here; output goes through the node list in
     * collectRenderables.
     */
    override fun drawLayer(
        canvas: Canvas?,
        bitmap: Bitmap?,
        parentMatrix: Matrix?,
        parentAlpha: Int,
        cancelToken: CancelToken?
    ) {
    }
}
