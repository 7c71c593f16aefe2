/*
 * Builds the velocity panel of the particle editor for one layer. It inflates the velocity layout
 * into itself, wires the hide button, and hands the start speed's static value a callback that
 * refreshes the start-speed row. Editor setup is deferred with `post`. That setup gives the
 * start-speed row a two-value lower/upper editor plus an animated alternative, and binds the
 * acceleration and max-velocity rows to the particle system. `currentParticle` is read from the
 * layer on each access and throws NullPointerException if the layer has no particle system.
 */
package layout.ae.ui.particle

import app.async.Predicate
import app.callback.ActionCallback
import android.view.LayoutInflater
import app.calsario.ChoiceItem
import app.calsario.FloatValueProperty
import app.editor.valueop.FloatArrayValueOp
import app.editor.valueop.ExclusiveVisibilityGroup
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.ui.DebouncedClickListener
import app.ui.binding.ParticleVelocityBinding
import app.view3.ScrollUtils
import callbacks.EditorView
import app.animation.animatable.BaseAnimatableValue
import com.elrirel.R
import layout.common.iviews.ViewWithNotifyImpl

class ParticleVelocityUI(workspace: EditorView, val layer: ParticleLayer): ViewWithNotifyImpl(workspace){
    val uniqueSelector = ExclusiveVisibilityGroup()

    val currentParticle: ParticleSystem
        get() = layer.particleSystem!!

    private val binding = ParticleVelocityBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.hide.setOnClickListener(DebouncedClickListener {
            workspace.settings.hide()
        })

        val disposable = currentParticle.startSpeedParam.staticParam.a { old, new ->
            binding.startSpeedRange.refreshValue()
        }
        // Drop the value listener once this view is disposed
        addOnpopCallback {
            disposable?.dispose()
        }

        // Queued on the view's message queue, so the editors are wired only after the constructor
        // returns rather than during inflation.
        post {
            setupEditors()
        }
    }

    fun setupEditors() {
        // `setupEditors` runs after `init`, so this plain listener replaces the debounced one set
        // there.
        binding.hide.setOnClickListener {
            workspace.settings.hide()
        }

        register(binding.startSpeedRange)

        binding.startSpeedRange.supportMoveAnimation = false

        // The editor holds two values, index 0 as lower and 1 as upper, each limited to
        // -10000..10000 by the min and max arrays.
        val arrayOp = FloatArrayValueOp(
            workspace,
            2,
            currentParticle.startSpeedParam.staticParam,
            R.string.particle_edit_start_speed_range,
            intArrayOf(R.string.lower, R.string.upper),
            floatArrayOf(-10000f, -10000f),
            floatArrayOf(10000f, 10000f),
            floatArrayOf(0.01f, 0.01f),
            floatArrayOf(0.1f, 0.1f),
            this,
            formatHandler = Predicate {
                // For values [1.5, 3] this gives the lower label followed by ":1.50", then ", ",
                // then the upper label followed by ":3.00"; the notify form below is "1.50, 3.00".
                context.getString(R.string.lower) + ":" + "%.2f".format(it[0]) + ", " +
                        context.getString(R.string.upper) + ":" + "%.2f".format(it[1])
            },
            formatNotifyHandler = Predicate {
                "%.2f".format(it[0]) + ", " + "%.2f".format(it[1])
            }
        )

        binding.startSpeedRange.valueOp = arrayOp

        // The lambda builds the choice item from the start speed's lazily created animated value,
        // wrapping it in a float property that shares the row's name.
        binding.startSpeedRange.setAnimatableItem(workspace, layer.a, currentParticle.startSpeedParam.useAnimationParam) {
            val value = currentParticle.startSpeedParam.animatedLazy.value
            ChoiceItem(
                value as BaseAnimatableValue<Any?, Any?>,
                binding.startSpeedRange.name,
                FloatValueProperty(
                    workspace,
                    value,
                    context.getString(R.string.particle_edit_start_speed_range),
                    10000f,
                    -10000f,
                    0.1f,
                    0.1f,
                    binding.startSpeedRange.name
                )
            )
        }

        binding.acceleration.setProperty(workspace, this, this, currentParticle)
        // The callback receives a nullable flag; only an explicit true scrolls the expanded row
        // into view inside the scroll container, while false or null does nothing.
        binding.acceleration.runOnExpend = ActionCallback {
            if (it == true) {
                ScrollUtils.scrollChildIntoView(binding.containerscroll, binding.acceleration)
            }
        }

        binding.maxVelocity.setProperty(workspace, this, this, currentParticle)
        binding.maxVelocity.runOnExpend = ActionCallback {
            if (it == true) {
                ScrollUtils.scrollChildIntoView(binding.containerscroll, binding.maxVelocity)
            }
        }
    }

    val ff: ParticleVelocityBinding
        get() = binding
}
