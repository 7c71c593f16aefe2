/*
 * Holds the editable settings of one particle system: emitter and mesh type, spawn counts and
 * ranges, geometry for each emitter shape, property modifiers and a list of resource ids paired
 * with file names. addModifier and disableModify manage the modifier list, matched by property
 * name plus modifier type, or by modifyId. copyTo, used by clone_2, copies the fields onto another
 * instance. The position, the modifiers and meshInfo are cloned, while the Pair ranges, the
 * direction pairs and the speed array are assigned by reference.
 */
package com.airbnb.lottie.persist

import android.util.Pair
import app.particle.ParticleSystem
import app.util2.ListUtils
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.particles.PropertyModifierData
import java.util.concurrent.CopyOnWriteArrayList

val kDefaultParticleCount = 1000
/**
 * Starting value of particVersion.
 */
val kParticleMinV = 2
class ParticleSystemState : BaseAnimatablesState() {
    var emitterType = ParticleSystem.defaultTypes.defaultEmitter()
    var meshType = ParticleSystem.defaultTypes.defaultMesh()
    var pos = Point3D(0f, -1f, 0f)
    var max_particle_count = kDefaultParticleCount
    var spawn_rate = 500
    var lifetime_range = Pair(1f, 5f)

    var size_range = Pair(5f, 10f)
    var start_speed_range = floatArrayOf(0.1f, 0.1f)
    var rotation_range = Pair(-Math.PI.toFloat(), Math.PI.toFloat())

    var color_range = Pair(GradientColor.createPureColor(-0x1), GradientColor.createPureColor(-0x10000))
    var resourceId = 0L
    var maskResId = -1L
    var name = ""

    /**
     * Copy-on-write, so iteration in copyTo and getPropModifiers works over a snapshot even while
     * addModifier or disableModify runs.
     */
    val propModifiers = CopyOnWriteArrayList<PropertyModifierData>()

    fun addModifier(modifierData: PropertyModifierData) {
        // Replaces rather than stacks: adding a second modifier with the same propName and
        // modifierType first removes the earlier one, so addModifier keeps at most one entry per
        // pair.
        ListUtils.removeMatching(propModifiers) { data ->  data.propName == modifierData.propName && data.modifierType == modifierData.modifierType}
        // Checked after that removal, so an entry that matches on name and type never counts as a
        // clash. A different entry with the same modifyId throws, and any entry removed above
        // stays removed.
        val existedDuplicate = propModifiers.firstOrNull { data ->  data.modifyId == modifierData.modifyId  } != null
        if (existedDuplicate) {
            throw  IllegalStateException("duplicate modifyid:${modifierData},totalmodifiers:${propModifiers.joinToString()}")
        }
        propModifiers.add(modifierData)
    }


    /**
     * Returns a new list in insertion order, which is empty when no modifier targets propName.
     */
    fun getPropModifiers(propName:String): List<PropertyModifierData> = propModifiers.filter { it.propName == propName }

    var cube_width = 1f
    var cube_height = 1f
    var cube_depth = 1f
    var cube_directions = Pair(Point3D(0f, 1f, 0f), Point3D(0f, 1f, 0f))


    var sphere_radius = 0.5f

    var sphere_direction_random = 0f
    var sphere_radius_range = 1f

    var cylinder_height = 1f
    var cylinder_radius = 0.5f
    var cylinder_direction_random = 0f
    var cylinder_radius_range = 1f

    var point_directions: Pair<Point3D, Point3D> = Pair(Point3D(0f, 1f, 0f), Point3D(0f, 1f, 0f))

    var opaque: Float = 1.0f

    var cone_radius = 0.5f
    var cone_angle = Math.PI.toFloat()/2f
    var cone_direction_random = 0f

    var cone_radius_range = 1f
    var cone_height_range = 1f
    var cone_emitFromSpawnPointOnly = false

    var hemisphere_radius = 1f
    var hemisphere_direction_random = 0f
    var hemisphere_radius_range = 1f

    var meshInfo: MeshInfo? = null
    var meshDirections: Pair<Point3D, Point3D> = Pair(Point3D(0f, 1f, 0f), Point3D(0f, 1f, 0f))
    var meshUseMeshNormalsForDirection = true

    /**
     * Holds id and filename pairs in insertion order. One id may appear with several filenames.
     */
    var resid2filename = ArrayList<Pair<Long, String>>()
    fun addResIdFileName(id: Long, filename: String) {
        // Only an exact id and filename match is dropped, so re-adding the same pair moves it to
        // the end instead of duplicating it.
        ListUtils.removeMatching(resid2filename) { it.first == id && it.second == filename }
        resid2filename.add(Pair(id, filename))
    }

    fun clearResid2Filename() {
        resid2filename.clear()
    }

    override fun copyTo(state: BaseAnimatablesState?, copyid: Boolean) {
        super.copyTo(state, copyid)
        // Smart-casts the target. A target of any other type, or null, throws here.
        state as ParticleSystemState
        state.particVersion = particVersion

        // Each copy appends a suffix, so copying "Smoke" yields "Smoke(1)" and copying that yields
        // "Smoke(1)(1)".
        state.name = name+"(1)"
        state.emitterType = emitterType
        state.meshType = meshType
        state.pos = this.pos.clone()
        state.max_particle_count = this.max_particle_count
        state.spawn_rate = this.spawn_rate

        state.lifetime_range = this.lifetime_range
        state.size_range = this.size_range


        // The same FloatArray becomes shared, so setting an element through either state changes
        // both.
        state.start_speed_range = this.start_speed_range
        state.rotation_range = this.rotation_range
        state.color_range = this.color_range
        state.resourceId = this.resourceId
        state.maskResId = this.maskResId
        // Appends to the target's list without clearing it. clone_2 passes a fresh state, so there
        // the list starts empty.
        for(item in this.propModifiers) {
            state.propModifiers.add(item.clone())
        }

        state.cube_width = this.cube_width
        state.cube_height = this.cube_height
        state.cube_depth = this.cube_depth
        state.cube_directions = this.cube_directions

        state.sphere_radius = this.sphere_radius
        state.sphere_direction_random = this.sphere_direction_random
        state.sphere_radius_range = this.sphere_radius_range
        
        state.cylinder_height = this.cylinder_height
        state.cylinder_radius = this.cylinder_radius
        state.cylinder_direction_random = this.cylinder_direction_random
        state.cylinder_radius_range = this.cylinder_radius_range
        state.point_directions = this.point_directions
        state.opaque = this.opaque
        
        state.cone_angle = this.cone_angle
        state.cone_radius = this.cone_radius
        state.cone_direction_random = this.cone_direction_random
        state.cone_height_range = this.cone_height_range
        state.cone_radius_range = this.cone_radius_range
        state.cone_emitFromSpawnPointOnly = this.cone_emitFromSpawnPointOnly

        state.hemisphere_radius = this.hemisphere_radius
        state.hemisphere_direction_random = this.hemisphere_direction_random
        state.hemisphere_radius_range = this.hemisphere_radius_range

        // A null meshInfo stays null on the target.
        state.meshInfo = this.meshInfo?.clone()
        state.meshDirections = this.meshDirections
        state.meshUseMeshNormalsForDirection = this.meshUseMeshNormalsForDirection

        // Appends as well, so a target that already holds pairs keeps them.
        state.resid2filename.addAll(this.resid2filename)
        state.fill_on_start = this.fill_on_start
    }
    
    /**
     * Copies into a new default instance with copyid false, so the result carries the "(1)" name
     * suffix.
     */
    fun clone_2() : ParticleSystemState {
        val defState = ParticleSystemState()
        this.copyTo(defState, false)
        return defState
    }

    var particVersion = kParticleMinV


    var fill_on_start: Boolean = false

    /**
     * Acts only on the first modifier with this id. The result is true only when it turned an
     * enabled modifier off, and false when no modifier has the id or that modifier is already
     * disabled.
     */
    fun disableModify(modifyId: Int): Boolean {
        val data = propModifiers.firstOrNull {
            it.modifyId == modifyId
        }
        return if (data != null && data.enable) {
            data.enable = false
            true
        } else false
    }
}
