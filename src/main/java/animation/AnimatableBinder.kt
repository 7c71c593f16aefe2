/*
 * Attaches a listener to each non-null animatable paired by index with a function name. Every
 * keyframe or animated-state change goes through notifyUpdate to an UpdateHandler, but only while
 * that name is still bound. The handler is either passed in or built from a GradientPropertyView,
 * whose keys and items are then bound at once. bindAll calls unbindAll first, so each call
 * replaces the previous listeners rather than adding to them.
 */
package animation

import app.animation.animatable.AnimatableValue
import app.calsario.GradientPropertyView
import app.keyframe.KeyFrameAdapter
import app.keyframe.KeyframeBuilder
import com.airbnb.lottie.value.Keyframe

class AnimatableBinder{
    var updateHandler: UpdateHandler
    constructor(updateHandler: UpdateHandler) {
        this.updateHandler = updateHandler
    }

    constructor(
        operateModel: GradientPropertyView,
        operateNameAdapter: KeyframeBuilder,
        keyFrameAdapter: KeyFrameAdapter,
    ) : this(OperateUpdateHandler(operateModel, operateNameAdapter, keyFrameAdapter)) {
        val keys = operateModel.keys
        @Suppress("UNCHECKED_CAST")
        val items = operateModel.items as List<AnimatableValue<Any, Any>?>
        // Runs after the property initializers, which the delegated constructor executes, so the
        // collections below already exist.
        bindAll(keys, items)
    }

    /**
     * Keyed by animatable so unbindAll can remove exactly the listener it added and bindListener
     * can skip duplicates.
     */
    val listeners: HashMap<AnimatableValue<Any, Any>, AnimatableValue.AnimatableListener<Any>> =
       HashMap<AnimatableValue<Any, Any>, AnimatableValue.AnimatableListener<Any>>()
    val animatables: ArrayList<AnimatableValue<Any, Any>> = ArrayList<AnimatableValue<Any, Any>>()
    val functionNames: ArrayList<String?> = ArrayList<String?>()


    class OperateUpdateHandler(
        val operateModel: GradientPropertyView,
        val operateNameAdapter: KeyframeBuilder,
        val keyFrameAdapter: KeyFrameAdapter,
    ) : UpdateHandler {

        // Rebinds the model's layer with both adapters, then refreshes the adapter entry for the
        // changed name.
        override fun onUpdate(functionName: String?, animatable: AnimatableValue<*, *>?) {
            operateModel?.bindLayer(operateNameAdapter, keyFrameAdapter)
            keyFrameAdapter.refreshItem(functionName)
        }
    }

    fun bindListener(functionName: String?, animatable: AnimatableValue<Any, Any>?) {
        if (animatable == null) {
            return
        }
        // An animatable listed twice gets one listener, which keeps reporting the first name it
        // was bound with.
        if (listeners.containsKey(animatable)) {
            return
        }
        // All four callbacks report the same captured name and animatable, so the handler learns
        // what changed but not how.
        val listener = object : AnimatableValue.AnimatableListener<Any> {
            override fun onAddKeyframe(keyframe: Keyframe<Any>) {
                notifyUpdate(functionName, animatable)
            }

            override fun onRemoveKeyframe(keyframe: Keyframe<Any>) {
                notifyUpdate(functionName, animatable)
            }

            override fun onOtherKeyframeChanges() {
                notifyUpdate(functionName, animatable)
            }

            override fun onAnimatableChange(animated: Boolean) {
                notifyUpdate(functionName, animatable)
            }
        }
        animatable.listeners.add(listener)
        listeners[animatable] = listener
    }

    fun unbindAll() {
        for ((animatable, listener) in listeners) {
            animatable.listeners.remove(listener)
        }
        listeners.clear()
        functionNames.clear()
        animatables.clear()
    }

    /**
     * Called when an animatable is updated.
     *
     * @param functionName The function name of the animatable.
     * @param animatable The animatable being updated.
     *
     */
    fun notifyUpdate(functionName: String?, animatable: AnimatableValue<*, *>?) {
        // This is a list membership test, so a null name is forwarded only if a null name was
        // bound.
        if (functionNames.contains(functionName)) {
            updateHandler?.onUpdate(functionName, animatable)
        }
    }

    /**
     * Binds multiple animatables to functions based on their functionName to be used for callbacks.
     *
     * @param strs A List of function names
     * @param objs A list of animatables that correspond to the function names.
     */
    fun bindAll(strs: List<String?>, objs: List<AnimatableValue<Any, Any>?>) {
        unbindAll()

        // Mismatched or empty lists bind nothing, which leaves the binder empty after the unbind
        // above.
        if (strs.size > 0 && objs.size > 0 && objs.size == strs.size ) {
            val size = strs.size
            for (i in 0..<size) {
                val functionName = strs[i]
                // A null entry is skipped entirely and its name is not recorded; for example,
                // names [a, b] with items [x, null] bind only a to x.
                val animatable: AnimatableValue<Any, Any> = objs[i]?: continue
                this.functionNames.add(functionName)
                this.animatables.add(animatable)
                bindListener(functionName, animatable)
            }
        }
    }
}
