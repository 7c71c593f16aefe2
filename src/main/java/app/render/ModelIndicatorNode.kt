/*
 * Draws a model indicator made of an optional bounding-box line node and an anchor image on a
 * two-sided plane. Both are placed with the matrix returned by transformCallback. The init block
 * registers them as dependencies, and once the base completeWait succeeds, completeWait rebuilds
 * entityIds from those nodes and writes their transforms. setIndicatorBounds and setAnchorPoint
 * take box corners and the anchor point from the UI. A changed anchor position sets TRANSFORM_BIT
 * so the node is processed again.
 */
package app.render

import android.graphics.Color
import android.graphics.RectF
import analytics.BitmapPool
import analytics.MediaFrameCache
import animation.keyframe.WorldCoordinates
import app.graph.NodeStates
import app.graph.SceneNode
import android.content.res.Resources
import com.airbnb.lottie.persist.Point3D
import com.sellelix.math.Matrix4
import com.elrirel.R
import com.nostra13.universalimageloader.core.download.ImageDownloader
import app.async.Supplier2

class ModelIndicatorNode(
    group: GroupLayer, val transformCallback: Supplier2<FloatArray>,
    val showLine: Boolean = true
) : RenderEntityGroup(
    "modelIndicator",
    true,
    group
) {

    /**
     * The lambda reads the owner's matrix on every call, so the indicator follows the owner's
     * current transform.
     */
    constructor(group: GroupLayer, ownernode: RenderEntityGroup) : this(
        group,
        {
            readOwnerTransform(ownernode)
        }
    )

    companion object {
        fun readOwnerTransform(m: RenderEntityGroup): FloatArray {
            return m.matrix
        }
        // Converts 100 dp to pixels with the system density; a density of 2 gives 200.
        val ANCHOR_SIZE = 100f * Resources.getSystem().displayMetrics.density
    }

    var showAnchor = false
    /**
     * Built once, on the first setAnchorPoint call.
     */
    var anchorBounds: RectF? = null
    var anchorPosition = Point3D()
    /**
     * The first mapped anchor position; completeWait translates by the difference from it.
     */
    var anchorOffset: Point3D? = null
    private var lineColor = Color.GREEN
    private val indices = shortArrayOf(1, 1)
    private val boundBoxNode: Line3DNode = Line3DNode("boundbox", group)
    private val anchorImageNode = TwoSidedPlaneNode("anchor_image", group)
    private val anchorPointNode: BitmapLayer

    init {
        if (showLine) {
            addDependency(boundBoxNode)
        }
        addDependency(anchorImageNode)
        // Uses BitmapPool.placeholderArgb when the cache returns null.
        anchorPointNode = BitmapLayer(
            MediaFrameCache.getInstance().getLargeImage(
                ImageDownloader.Scheme.DRAWABLE.wrap(
                    R.drawable.anchorpt.toString()
                )
            ) ?: BitmapPool.placeholderArgb,
            "anchorpt"
        )
        addDependency(anchorPointNode)

        // Both faces share one texture, so the anchor looks the same from either side.
        anchorImageNode.frontMaterial.setTexture(anchorPointNode)
        anchorImageNode.backMaterial.setTexture(anchorPointNode)
    }

    /**
     * Returns false without touching entities when the base wait has not completed.
     */
    override fun completeWait(roundId: Long): Boolean {
        if (!super.completeWait(roundId)) {
            return false
        }

        val engine = renderScene.engine
        entityIds.clear()
        if (showLine) {
            // The box's own entityId is collected, but the transform is written to all of its
            // entityIds.
            entityIds.add(boundBoxNode.entityId!!)
        }
        val transform: FloatArray = transformCallback.get()
        if (showLine) {
            for (boxid in boundBoxNode.entityIds) {
                engine.transformManager.setTransform(
                    engine.transformManager.getInstance(boxid),
                    transform
                )
            }
        }
        if (showAnchor) {
            if (anchorImageNode.entityIds.size > 0) {
                entityIds.addAll(anchorImageNode.entityIds)
            } else {
                throw IllegalStateException("image anchor size <= 0")
            }
            // Example: anchorPosition (120,80,0) and anchorOffset (100,50,0) translate by
            // (20,30,0.5). anchorOffset must already be set by setAnchorPoint.
            var m = Matrix4(transform)
            if (anchorImageNode.entityIds.size > 0) {
                m.translate(
                    anchorPosition.x - anchorOffset!!.x,
                    anchorPosition.y - anchorOffset!!.y,
                    anchorPosition.z - anchorOffset!!.z + 0.5f
                )
            } else {
                throw IllegalStateException("image anchor size <= 0")
            }
            for (anchorId in anchorImageNode.entityIds) {
                engine.transformManager.setTransform(
                    engine.transformManager.getInstance(anchorId),
                    m.values
                )
            }
        }
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        return super.finishUse(whoUse, roundId, callDepFinish)
    }

    /**
     * Intentionally empty; the entities come from the dependency nodes and are gathered in
     * completeWait.
     */
    override fun buildEntity() {

    }

    fun updateAnchorPosition(value: Point3D) {
        // Marks state only when the value differs under !=, so repeated equal points cause no
        // update.
        if (anchorPosition != value) {
            anchorPosition = value
            setState(NodeStates.TRANSFORM_BIT)
        }
    }

    /**
     * Gives the box its corners in lineColor, then places the anchor.
     */
    fun setIndicatorBounds(
        minpt: Point3D,
        showAnchor: Boolean,
        maxpt: Point3D,
        achorPosByUI: Point3D,
        worldCoordinate: WorldCoordinates
    ) {
        boundBoxNode.setBoundingBox(minpt, maxpt, lineColor)
        setAnchorPoint(showAnchor, achorPosByUI, worldCoordinate)
    }

    fun setAnchorPoint(
        showAnchor: Boolean,
        achorPosByUI: Point3D,
        worldCoordinate: WorldCoordinates
    ) {
        this.showAnchor = showAnchor
        if (anchorBounds == null) {
            // The bounds are built once from the first UI position and then reused, so later
            // anchor moves change the translation but not the plane's size. Each side extends
            // half of ANCHOR_SIZE from the anchor point.
            anchorBounds = RectF(
                achorPosByUI.x - ANCHOR_SIZE / 2,
                achorPosByUI.y - ANCHOR_SIZE / 2,
                achorPosByUI.x + ANCHOR_SIZE / 2,
                achorPosByUI.y + ANCHOR_SIZE / 2
            )
        }
        // Later calls reuse the first bounds, so the plane keeps its size and only its translation
        // changes.
        anchorImageNode.updateRenderState(indices, anchorBounds!!, false, false, worldCoordinate)
        // A zero-size rect at the UI point is mapped, and its left and top are taken as the mapped
        // point.
        val screenpt = worldCoordinate.mapRect(
            RectF(
                achorPosByUI.x, achorPosByUI.y, achorPosByUI.x,
                achorPosByUI.y
            )
        )
        updateAnchorPosition(Point3D(screenpt.left, screenpt.top, 0f))
        // On the first call the offset equals the position, so the first translation is (0,0,0.5).
        if (anchorOffset == null) {
            anchorOffset = anchorPosition
        }
    }
}
