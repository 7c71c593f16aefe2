/*
 * Translates between short names and AnimatableState.animateStateItems entries: a short name maps
 * to its Type, and a state's short name comes from the runtime class of its value, taking the
 * first match in list order.
 */
package app.animation.animatable

import app.util2.AppLogger
import com.airbnb.lottie.persist.AnimatableState
import java.lang.reflect.Type

object AnimateStateUtils {
    val TAG: String = AnimateStateUtils::class.java!!.getSimpleName()


    @JvmStatic
    fun getTypeByShortName(sn: String): Type? {
        val shortNameObj= AnimatableState.animateStateItems.find {item ->
            item.shortName == sn
        }
        // An unknown short name is logged and yields null instead of throwing.
        if (shortNameObj != null)
            return shortNameObj?.type
        else {
            AppLogger.error(TAG, "failed to find animatestate type by shortname:" + sn)
            return null
        }
    }

    @JvmStatic
    fun <T> getShortNameOf(state: AnimatableState<T>): String {
        // With no default value, the first keyframe's start value supplies the class.
        var typeObj: Any? = state.defaultValue
        if (typeObj == null) {
            if (state.keyframeStates != null && state.keyframeStates!!.size > 0)
                typeObj = state.keyframeStates!!.get(0).getStartValue()
        }
        if (typeObj == null) {
            AppLogger.error(TAG, "state default and startvalue isnull :" + state)
            return ""
        }
        val cls = typeObj!!.javaClass
        // Exact class equality is required, so a subclass of a listed class throws.
        val shortNameObj: AnimateStateItem<*>? = AnimatableState.animateStateItems.find { it.cls == cls }
        if (shortNameObj != null)
            return shortNameObj!!.shortName
        else
            throw IllegalArgumentException("failed to find shortname for cls:" + cls)
    }

}
