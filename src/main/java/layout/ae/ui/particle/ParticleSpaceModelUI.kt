/*
 * Builds the emitter-shape settings panel for one ParticleLayer by inflating a view binding into
 * itself and showing one group of editors for each emitter type. The constructor wires the shape
 * selector and the fill-on-start toggle, adds the seven shape groups to a visibility group, and
 * then calls updateShapeControls. That method reads the emitter type and, only when it differs
 * from the last one bound, calls the matching bind method. Each bind method passes its own group
 * to restoreVisibility, registers its editors, and gives each editor a FloatValueOp or
 * Point3DArrayEditController over a parameter of the current ParticleSystem. Handles returned by
 * the change lambdas are disposed through addOnpopCallback.
 */
package layout.ae.ui.particle

import android.view.LayoutInflater
import app.callback.ActionCallback

import app.editor.valueop.FloatValueOp
import app.editor.valueop.IdentityValueTransform

import app.ui.binding.ParticleSpaceModeBinding

import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.ConvertedProperty
import com.airbnb.lottie.persist.MeshInfo
import com.airbnb.lottie.persist.Point3D

import com.elrirel.R

import app.particle.ParticleLayer
import app.particle.ParticleSystem

import callbacks.EditorView

import app.view3.ViewVisibilityGroup

import layout.common.iviews.ViewWithNotifyImpl
import layout.common.valueedit.Point3DArrayEditController
import layout.common.valueedit.Point3DArrayEditView

import app.convert.TwoWayConverter

/**
 * Takes the editor workspace and the layer whose particle system is edited; the layer must hold a
 * non-null particleSystem by the time any member reads currentParticle, the cone_angle initializer
 * included.
 */
class ParticleSpaceModelUI(workspace: EditorView, val layer: ParticleLayer): ViewWithNotifyImpl(workspace) {

    /**
     * Starts at no type, so the first updateShapeControls call binds the editors of the particle's
     * emitter type, the default (point) one included.
     */
    private var shapeType = -1
    /**
     * Assigned once in init; every bind method and the ff getter read this same instance.
     */
    private val binding: ParticleSpaceModeBinding

    /**
     * Holds the seven shape groups in the order added in init; each bind method hands exactly one
     * of them to restoreVisibility.
     */
    private val visibleSelector = ViewVisibilityGroup()

    // Converts between radians and degrees.
    class AngleConverter : TwoWayConverter<Float, Float> {

        // Turns radians into degrees through a double and back to float, so null in gives null
        // out. Example: 1.5708 gives about 90.0.
        override fun reverse(value: Float?): Float? {
            if (value == null)
                return null
            return Math.toDegrees(value.toDouble()).toFloat()
        }

        // The inverse of reverse, degrees to radians, with the same null pass-through. Example: 90
        // gives about 1.5708 and -180 about -3.1416.
        override fun convert(value: Float?): Float? {
            if (value == null)
                return null
            return Math.toRadians(value.toDouble()).toFloat()
        }

    }


    /**
     * Wraps the coneAngleParam of the particle system read at construction time; currentParticle
     * is reread on each access, but this wrapper keeps the first system. It is initialized before
     * the init block below, so only layer must be set by then.
     */
    val cone_angle = ConvertedProperty(currentParticle.coneAngleParam, AngleConverter())

    init {
        // Passing this with attach true adds the inflated views to this view, so the binding
        // fields exist before anything below touches them.
        binding = ParticleSpaceModeBinding.inflate(LayoutInflater.from(context), this, true)
        binding.hide.setOnClickListener {
            workspace.settings.pop()
        }

        // The selector's value op receives this panel as well; refreshValue fills it from the
        // current emitter type before the view is registered.
        binding.shape.valueOp = ParticleBasicUI.EmitterTypeValueOp(workspace, layer, this)
        binding.shape.refreshValue()
        register(binding.shape)
        // Both integer arguments of the lambda are ignored; it reloads the selector and reruns
        // updateShapeControls, which rebinds only if the type number really changed. The returned
        // handle may be null, hence the safe call on disposal.
        val listener = currentParticle.emitterTypeParam.a { integer, integer2 ->
            binding.shape.refreshValue()
            updateShapeControls()
        }
        addOnpopCallback { listener?.dispose() }
        // The toggle edits fillOnStartParam directly, and its changes go through the workspace's
        // redo manager.
        binding.fillOnStart.value = currentParticle.fillOnStartParam
        binding.fillOnStart.undoManage = workspace.redoManager
        // All seven groups must be added before updateShapeControls runs on the last line of init,
        // because each bind method passes its group to restoreVisibility.
        visibleSelector.addView(binding.cubicGroup)
        visibleSelector.addView(binding.cylinderGroup)
        visibleSelector.addView(binding.sphereGroup)
        visibleSelector.addView(binding.pointGroup)
        visibleSelector.addView(binding.coneGroup)
        visibleSelector.addView(binding.hemisphereGroup)
        visibleSelector.addView(binding.meshGroup)
        updateShapeControls()
    }

    // Rebinds the editors only when the emitter shape has changed.
    private fun updateShapeControls() {
        // The !! assertion throws if the emitter type result is null. The check after it makes a
        // repeated notification with the same type leave the current editors untouched; a type
        // matching none of the seven constants is still stored, but nothing is bound and
        // visibility stays as it was.
        val shapeType = currentParticle.emitterTypeParam.w()!!
        if (this.shapeType != shapeType) {
            this.shapeType = shapeType
            // Exactly one branch runs per change. Example: a switch from cube to cone calls only
            // bindConeControls, and a later switch back to cube calls bindCubicControls again.
            if (shapeType == ParticleSystem.EMITTER_CUBE) {
                bindCubicControls()
            } else if (shapeType == ParticleSystem.EMITTER_CYLINDER) {
                bindCylinderControls()
            } else if (shapeType == ParticleSystem.EMITTER_SPHERE) {
                bindSphereControls()
            } else if (shapeType == ParticleSystem.EMITTER_POINT) {
                bindPointControls()
            } else if (shapeType == ParticleSystem.EMITTER_CONE) {
                bindConeControls()
            } else if (shapeType == ParticleSystem.EMITTER_HEMISPHERE) {
                bindHemisphereControls()
            } else if (shapeType == ParticleSystem.EMITTER_MESH) {
                bindMeshControls()
            }
        }
    }

    /**
     * Binds radius, emission range and direction randomness, each with move animation turned off,
     * then attaches a refresh lambda for each of the three params.
     */
    private fun bindSphereControls() {
        visibleSelector.restoreVisibility(binding.sphereGroup)
        val radiusParam = currentParticle.sphereRadiusParam

        register(binding.sphereRadius)
        binding.sphereRadius.supportMoveAnimation = false
        // Radius passes the numbers 0.001, 10, 0.01 and 1, the same set the cone and hemisphere
        // radius editors use.
        binding.sphereRadius.valueOp =
            FloatValueOp(
                workspace,
                radiusParam,
                R.string.particle_edit_sphere_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.01f, 1f, IdentityValueTransform(), this
            )
        
        register(binding.sphereRadiusRange)
        binding.sphereRadiusRange.supportMoveAnimation = false
        // The trailing argument 2 is also passed by the hemisphere and cylinder range editors, but
        // not by the cone range editor.
        binding.sphereRadiusRange.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.sphereRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this, 2
            )
        

        register(binding.sphereDirectionRandom)
        binding.sphereDirectionRandom.supportMoveAnimation = false
        binding.sphereDirectionRandom.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.sphereDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 10f, 0.01f, 0f, IdentityValueTransform(), this
            )
        
        // Each lambda only refreshes its own editor from the param; the three handles are disposed
        // together in the single pop callback below.
        val radiusRef = radiusParam.a { ds, ds1 ->
            binding.sphereRadius.refreshValue()
        }
        val radiusRangeRef = currentParticle.sphereRadiusRangeParam.a { ds, ds1 ->
            binding.sphereRadiusRange.refreshValue()
        }
        val directionRef = currentParticle.sphereDirRandomParam.a { ds, ds1 ->
            binding.sphereDirectionRandom.refreshValue()
        }
        addOnpopCallback { radiusRef?.dispose(); radiusRangeRef?.dispose(); directionRef?.dispose()}
    }

    /**
     * Unlike the sphere, cylinder and cube bindings, this one attaches no change lambdas; each
     * cone editor sets autoMoniterValueChange instead, so no handles are added to the pop
     * callbacks.
     */
    private fun bindConeControls() {
        visibleSelector.restoreVisibility(binding.coneGroup)
        register(binding.coneRadius)
        // coneAngle is registered here with the other cone editors, but its value op is assigned
        // further down, together with the other settings.
        register(binding.coneAngle)
        binding.coneRadius.autoMoniterValueChange = true
        binding.coneRadius.supportMoveAnimation = false
        binding.coneRadius.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.coneRadiusParam,
                R.string.particle_edit_cone_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.01f, 1f, IdentityValueTransform(), this
            )
        
        binding.coneAngle.autoMoniterValueChange = true
        binding.coneAngle.supportMoveAnimation = false
        // Edits cone_angle rather than coneAngleParam itself, so values pass through
        // AngleConverter; the numbers -180, 180, 1 and 90 given here go to the editor, not to the
        // stored param.
        binding.coneAngle.valueOp =
            FloatValueOp(
                workspace,
                cone_angle,
                R.string.particle_edit_cone_angle,
                context.getString(R.string.angle),
                -180f,
                180f, 1f, 90f, IdentityValueTransform(), this
            )
        
        register(binding.coneRadiusRange)
        binding.coneRadiusRange.autoMoniterValueChange = true
        binding.coneRadiusRange.supportMoveAnimation = false
        binding.coneRadiusRange.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.coneRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this
            )
        

        register(binding.coneHeightRange)

        binding.coneHeightRange.autoMoniterValueChange = true
        binding.coneHeightRange.supportMoveAnimation = false
        // This height-range editor is bound to coneHeightRangeParam and limited to 0..1.
        binding.coneHeightRange.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.coneHeightRangeParam,
                R.string.particle_edit_height_range,
                context.getString(R.string.particle_height_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this
            )
        

        // The redo manager is set before the value here, the reverse of the order used for
        // fillOnStart in init.
        binding.coneEmitFromBase.undoManage = workspace.redoManager
        binding.coneEmitFromBase.value = currentParticle.coneEmitFromSpawnPointOnlyParam

        register(binding.coneDirectionRandom)
        binding.coneDirectionRandom.autoMoniterValueChange = true
        binding.coneDirectionRandom.supportMoveAnimation = false

        // This is the only direction-random editor that passes 0.01 rather than 0 in the fourth
        // numeric slot.
        binding.coneDirectionRandom.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.coneDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 1f, 0.01f, 0.01f, IdentityValueTransform(),
                this
            )
        
    }

    /**
     * Follows the cone pattern: autoMoniterValueChange on each editor, move animation off, and no
     * change lambdas or pop callbacks.
     */
    private fun bindHemisphereControls() {
        visibleSelector.restoreVisibility(binding.hemisphereGroup)
        register(binding.hemisphereRadius)
        binding.hemisphereRadius.autoMoniterValueChange = true
        binding.hemisphereRadius.supportMoveAnimation = false
        binding.hemisphereRadius.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.hemisphereRadiusParam,
                R.string.particle_edit_sphere_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.01f, 1f, IdentityValueTransform(), this
            )
        

        register(binding.hemisphereRadiusRange)
        binding.hemisphereRadiusRange.autoMoniterValueChange = true
        binding.hemisphereRadiusRange.supportMoveAnimation = false
        // Matches the sphere range editor, trailing 2 included, but edits
        // hemisphereRadiusRangeParam.
        binding.hemisphereRadiusRange.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.hemisphereRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this, 2
            )
        

        register(binding.hemisphereDirectionRandom)
        binding.hemisphereDirectionRandom.autoMoniterValueChange = true
        binding.hemisphereDirectionRandom.supportMoveAnimation = false
        binding.hemisphereDirectionRandom.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.hemisphereDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 1f, 0.01f, 0f, IdentityValueTransform(),
                this
            )
        
    }

    /**
     * Point emission edits a lower and an upper 3D bound on pointDirectionParam. Each axis may go
     * from -10 to 10.
     */
    private fun bindPointControls() {
        // Registers the direction view before its controller is built and assigned, unlike the
        // cube binding, which registers after assignment.
        visibleSelector.restoreVisibility(binding.pointGroup)
        register(binding.pointDirection)

        // Both specs share the default point (0, 1, 0) and step 0.001 and differ only in their
        // title strings.
        val lowerTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_lower,
                R.string.lower,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -10f,
                10f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                unit = ""
            )
        val upperTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_upper,
                R.string.upper,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -10f,
                10f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                unit = ""
            )

        // The array order puts the lower spec first and the upper spec second; the 0.01 and the
        // trailing null are passed the same way by the cube and mesh controllers.
        val valueController = Point3DArrayEditController(
            workspace,
            currentParticle.pointDirectionParam,
            R.string.particle_edit_emit_direction,
            0.01f,
            arrayOf(lowerTitle, upperTitle),
            null
        )
        binding.pointDirection.valueOp = valueController
        binding.pointDirection.supportMoveAnimation = false
        // Refreshes the direction editor when pointDirectionParam changes. Disposal is registered
        // together with the view's other dispose actions.
        val valueRef = currentParticle.pointDirectionParam.a { ds, ds1 ->
            binding.pointDirection.refreshValue()
        }
        addOnpopCallback { valueRef?.dispose() }
    }

    /**
     * Binds height, radius, emission range and direction randomness with move animation off, then
     * attaches one refresh lambda per param.
     */
    private fun bindCylinderControls() {
        visibleSelector.restoreVisibility(binding.cylinderGroup)
        register(binding.cylinderHeight)

        val heightParam = currentParticle.cylinderHeightParam
        val cylinderRadiusParam = currentParticle.cylinderRadiusParam

        // Height and radius pass a step-slot value of 0.001, finer than the 0.01 the cube, sphere
        // and cone editors pass.
        binding.cylinderHeight.valueOp =
            FloatValueOp(
                workspace,
                heightParam,
                R.string.particle_edit_cylinder_height,
                context.getString(R.string.height),
                0.001f,
                10f, 0.001f, 1f, IdentityValueTransform(), this
            )
        

        binding.cylinderHeight.supportMoveAnimation = false

        register(binding.cylinderRadius)

        binding.cylinderRadius.supportMoveAnimation = false
        binding.cylinderRadius.valueOp =
            FloatValueOp(
                workspace,
                cylinderRadiusParam,
                R.string.particle_edit_cylinder_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.001f, 1f, IdentityValueTransform(), this
            )
        

        register(binding.cylinderRadiusRange)
        binding.cylinderRadiusRange.supportMoveAnimation = false

        // The range editor passes 0.1 in the step slot, coarser than the 0.01 used by the other
        // shapes' range editors.
        binding.cylinderRadiusRange.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.cylinderRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.1f, 1f, IdentityValueTransform(),
                this, 2
            )
        

        register(binding.cylinderDirectionRandom)
        binding.cylinderDirectionRandom.supportMoveAnimation = false
        binding.cylinderDirectionRandom.valueOp =
            FloatValueOp(
                workspace,
                currentParticle.cylinderDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 1f, 0.001f, 0f, IdentityValueTransform(), this
            )
        
        // Reads heightParam and cylinderRadiusParam through the locals taken at the start, so the
        // lambdas and the editors use the same param objects.
        val heightRef = heightParam.a { ds, ds1 ->
            binding.cylinderHeight.refreshValue()
        }
        val radiusRef = cylinderRadiusParam.a { ds, ds1 ->
            binding.cylinderRadius.refreshValue()
        }
        val radiusRangeRef = currentParticle.cylinderRadiusRangeParam.a { ds, ds1 ->
            binding.cylinderRadiusRange.refreshValue()
        }
        val directionRef = currentParticle.cylinderDirRandomParam.a { ds, ds1 ->
            binding.cylinderDirectionRandom.refreshValue()
        }
        // Disposes all four handles in one callback; each safe call skips a handle that is null.
        addOnpopCallback { radiusRef?.dispose(); heightRef?.dispose(); radiusRangeRef?.dispose(); directionRef?.dispose()}
    }

    /**
     * Returns the same binding instance as the private field on every read.
     */
    val ff:ParticleSpaceModeBinding get() { return binding}

    /**
     * Rereads layer.particleSystem on every access and throws through !! when it is null, so every
     * bind method depends on the layer still having a particle system.
     */
    val currentParticle: ParticleSystem get() {
        return layer.particleSystem!!
    }

    /**
     * Hands out the same visibility group this panel uses internally, not a copy.
     */
    val uniqueVisibleSelector : ViewVisibilityGroup get() {
        return visibleSelector
    }

    /**
     * Binds width, height and depth editors with refresh lambdas, then a two-point direction
     * editor whose axes are limited to -1..1, narrower than the point emitter's -10..10.
     */
    private fun bindCubicControls() {
        visibleSelector.restoreVisibility(binding.cubicGroup)
        register(binding.cubicDepth)
        register(binding.cubicWidth)
        register(binding.cubicHeight)

        val widthParam = currentParticle.cubeWidthParam
        val heightParam = currentParticle.cubeHeightParam
        val depthParam = currentParticle.cubeDepthParam
        binding.cubicDepth.supportMoveAnimation = false
        binding.cubicWidth.supportMoveAnimation = false
        binding.cubicHeight.supportMoveAnimation = false

        // All three dimension editors pass the numbers 0.001, 10, 0.01 and 1.
        binding.cubicWidth.valueOp =
            FloatValueOp(workspace, widthParam, R.string.particle_edit_cubic_width, context.getString(R.string.width), 0.001f, 10f, 0.01f, 1f, IdentityValueTransform(), this)

        binding.cubicHeight.valueOp =
            FloatValueOp(workspace, heightParam, R.string.particle_edit_cubic_height, context.getString(R.string.height), 0.001f, 10f, 0.01f, 1f, IdentityValueTransform(), this)

        binding.cubicDepth.supportMoveAnimation = false
        binding.cubicDepth.valueOp =
            FloatValueOp(workspace, depthParam, R.string.particle_edit_cubic_depth, context.getString(R.string.depth), 0.001f, 10f, 0.01f, 1f, IdentityValueTransform(), this)
        // One lambda per dimension, each refreshing only the matching editor.
        val widthRef = widthParam.a { ds, ds1 ->
            binding.cubicWidth.refreshValue()
        }
        val heightRef = heightParam.a { ds, ds1 ->
            binding.cubicHeight.refreshValue()
        }
        val depthRef = depthParam.a { ds, ds1 ->
            binding.cubicDepth.refreshValue()
        }
        // Only the three dimension handles are disposed here; the direction handle below gets its
        // own pop callback.
        addOnpopCallback { widthRef?.dispose();heightRef?.dispose();depthRef?.dispose() }

        val lowerTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_lower,
                R.string.lower,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                unit = ""
            )
        val upperTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_upper,
                R.string.upper,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                unit = ""
            )

        // Edits cubeDirectionParam, which is separate from the direction params used by the point
        // and mesh emitters.
        val valueController = Point3DArrayEditController(
                workspace,
                currentParticle.cubeDirectionParam,
                R.string.particle_edit_emit_direction,
                0.01f,
                arrayOf(lowerTitle, upperTitle),
                null
            )
        binding.cubicDirection.valueOp = valueController
        register(binding.cubicDirection)
        binding.cubicDirection.supportMoveAnimation = false
        // Refreshes the cube direction editor when the lambda fires; the handle is disposed in the
        // next callback.
        val valueRef = currentParticle.cubeDirectionParam.a { ds, ds1 ->
            binding.cubicDirection.refreshValue()
        }
        addOnpopCallback { valueRef?.dispose() }
    }

    /**
     * The mesh edits meshDirectionParam for its direction bounds, with a range of -1..1 per axis.
     */
    private fun bindMeshControls() {
        // Binds the direction editor, the use-normals toggle and the mesh shape view, attaching no
        // change lambdas and adding no pop callbacks.
        visibleSelector.restoreVisibility(binding.meshGroup)
        register(binding.meshDirection)
        val lowerTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_lower,
                R.string.lower,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                unit = ""
            )
        val upperTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_upper,
                R.string.upper,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                unit = ""
            )

        // The mesh emitter keeps its own direction bounds, apart from the point emitter's.
        val valueController = Point3DArrayEditController(
            workspace,
            currentParticle.meshDirectionParam,
            R.string.particle_edit_emit_direction,
            0.01f,
            arrayOf(lowerTitle, upperTitle),
            null
        )
        binding.meshDirection.valueOp = valueController
        binding.meshDirection.supportMoveAnimation = false
        // Set after the value op is assigned, as the cone and hemisphere editors do.
        binding.meshDirection.autoMoniterValueChange = true
        // The use-normals toggle edits meshUseNormalsParam directly, with undo going through the
        // workspace's redo manager.
        binding.meshUseNormDir.undoManage = workspace.redoManager
        binding.meshUseNormDir.value = currentParticle.meshUseNormalsParam
        // The emit direction is not editable while normal directions are used.
        binding.meshUseNormDir.onCheckCallback = ActionCallback { enable ->
            if (enable) {
                // The callback only toggles editability on a check change; the initial enabled
                // state is set from meshUseNormalsParam below.
                binding.meshDirection.setEnabled(false)
            } else
                binding.meshDirection.setEnabled(true)
        }
        // The != true test treats a null value the same as false, so the direction editor starts
        // enabled unless the param is exactly true.
        binding.meshDirection.setEnabled(currentParticle.meshUseNormalsParam.w() != true)
        // The cast to ObservableProperty<MeshInfo> checks only the raw type at run time, because
        // the MeshInfo type argument is erased.
        binding.meshShape.setWorkspaceAndObj(workspace, currentParticle.meshInfoParam as ObservableProperty<MeshInfo>)
    }
}
