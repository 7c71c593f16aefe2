package app.render

import android.graphics.PointF
import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.graph.createIdentityMatrix
import app.graph.NodeStates
import app.util2.ListUtils
import com.google.android.filament.RenderableManager
import java.util.Arrays

open class Render2DEntity @JvmOverloads constructor(name: String,group: GroupLayer,hasDepth:Boolean=false): RenderEntityGroup(name,hasDepth,group){
	val mesh=MeshNode(name+"_mesh")
	val material=Model2dNode(name+"_material")
	val bounds=RectF()
	var entityId:Int?=null
	var entityCount=0
	var hasCustomTransform:Boolean=false
	init {
		setChildren(ListUtils.asList(mesh))
		addDependency(material)
		mesh.material = material
	}
	override fun needsRefresh(): Boolean {
		// While the mesh needs rebuilding, refresh depends only on the mesh state bit or a dirty
		// material, not on the group's own check.
		if (mesh.dirty){
			return hasStateBit(NodeStates.MESH_BIT)||mesh.material?.isChanged() == true
		}
		return super.needsRefresh()
	}
	override fun buildEntity(){
		// The previous cached entity is removed before a new one is created under the same id, so
		// only one entity stays registered.
		entityIds.clear()
		entityId?.let{
			renderScene.removeEntity(id)
		}
		val index=0
		entityId=renderScene.createEntity(id)
		val renderState=RenderableManager.Builder(1)
			.culling(false)
			.castShadows(false)
			.receiveShadows(false)
		entityCount=1
		val meshBuffers=mesh.geometry!!
		renderState.geometry(index, RenderableManager.PrimitiveType.TRIANGLES,meshBuffers.vertexBuffer!!,
				meshBuffers.indexBuffer!!)
		renderState.material(index,(mesh.material as Model2dNode).materialInstance)
		renderState.castShadows(false)
		renderState.build(renderScene.engine,entityId!!)
		entityIds.add(entityId!!)
	}
	override fun onCoordinateUpdate(worldCoordinate: WorldCoordinates, groupIndex: Int, totalOrder: Int) {
		val engine=renderScene.engine
		if (entityIds.size<=0){
			thrtEx("entity is null")
		}
		if (entityIds.size!=1)thrtEx("2d should only one entity")
		// blend order starts 10 above the total order
		var order=totalOrder+10
		val base=engine.renderableManager.getInstance(entityIds[0])
		repeat(entityCount){
			val realOrder=order+it
			engine.renderableManager.setBlendOrderAt(base,it,realOrder)
		}
	}

	override var matrix: FloatArray
		get() = super.matrix
		set(value) {
			if (Arrays.equals(super.matrix,value)){
				return
			}
			super.matrix=value
			// A custom transform is kept only without depth and when the matrix has a projective
			// row (elements 3, 7, 11 not zero or 15 not one); the material then applies it and the
			// entity transform is reset to identity.
			hasCustomTransform=!hasDepth&&(value[3]!=0f||value[7]!=0f||value[11]!=0f||value[15]!=1f)
			material.setProjectiveTransform(if (hasCustomTransform)value else null)
		}

	override fun applyTransforms() {
		if (!hasCustomTransform){
			super.applyTransforms()
			return
		}
		val engine=renderScene.engine
		val transformMngr = engine.transformManager
		transformMngr.setTransform(transformMngr.
			getInstance(entityIds.single()),	IDENTITY_MATRIX)
	}
	companion object {
		private val IDENTITY_MATRIX = createIdentityMatrix()
	}
	fun updateBounds(rc:RectF, worldCoordinate: WorldCoordinates){
		// Equal bounds return early so the mesh and material are not rebuilt for an unchanged
		// rectangle.
		if (rc==bounds){
			return
		}
		bounds.set(rc)
		val scaledRect=worldCoordinate.mapRect(bounds)
		mesh.setBounds(scaledRect)
		val offset=PointF(worldCoordinate.getLeft(),worldCoordinate.getTop())
		material.setOffset(offset)
	}
}
