/*
 * A scene node that stores the parameter map for one filter and sets EFFECT_BIT only when a new
 * map differs. setParams compares the incoming map with the stored one entry by entry, using
 * content equality for arrays, and returns early when nothing changed. On a change it replaces the
 * map and moves the frame-count entry into frameInterval. It then lets applyFilterDefaults adjust
 * values for specific filter ids before setting the state.
 */
package app.graph

import app.filament.MaterialConfig
import app.util2.AppLogger
import layout.ae.filters.AEFilterItem

open class FilterNode(name: String, val filterItem: AEFilterItem) : SceneNode(SceneNode.nextId(), name) {
    val params = HashMap<String, Any>()
    var logEnabled = false
    /**
     * Frame interval used until a params map supplies the frame-count entry.
     */
    var frameInterval = 5

    fun setParams(ps: Map<String, Any>) {
        // The stored params never hold the frame-count entry, so it is counted separately; e.g. 3
        // stored entries match an incoming map of 4 that includes it. A size mismatch skips the
        // comparison and goes straight to replacement.
        if(params.size + (if (ps.containsKey(MaterialConfig.getFrameCountKey())) 1 else 0) == ps.size) {
            var same=true
            for ((k, v2) in ps) {
                // A key missing from params yields null here, which the final else branch treats
                // as a change unless the new value is also null.
                val v1 = params.get(k)
                // The frame count is held in frameInterval, not in params; a non-Int value
                // here throws.
                if (k == MaterialConfig.getFrameCountKey()) {
                    if(v2 is Int)
                    {
                        if(frameInterval!= v2) {
                            same=false
                            break
                        }
                    }
                    else
                        throw IllegalStateException("frameinterval type is not int,but:$v2");
                } else if (v1 is IntArray) {
                    // Casts assume the new value has the same array type as the old; a different
                    // type throws ClassCastException.
                    if (!v1.contentEquals(v2 as IntArray))
                    {
                        same=false
                        if (logEnabled)AppLogger.error(EffectTags.tag,"effect node param:$k is changed from $v1 to $v2")
                        break
                    }
                } else if (v1 is FloatArray) {
                    if (!v1.contentEquals(v2 as FloatArray))
                    {
                        same=false
                        if (logEnabled)AppLogger.error(EffectTags.tag,"effect node param:$k is changed from $v1 to $v2")
                        break
                    }
                } else if (v1 is DoubleArray) {
                    if (!v1.contentEquals(v2 as DoubleArray))
                    {
                        same=false
                        if (logEnabled)AppLogger.error(EffectTags.tag,"effect node param:$k is changed from $v1 to $v2")
                        break
                    }
                } else if (v1 is LongArray) {
                    if (!v1.contentEquals(v2 as LongArray))
                    {
                        same=false
                        if (logEnabled)AppLogger.error(EffectTags.tag,"effect node param:$k is changed from $v1 to $v2")
                        break
                    }
                } else if (v1 is Array<*>) {
                    if (!v1.contentEquals(v2 as Array<*>))
                    {
                        same=false
                        if (logEnabled)AppLogger.error(EffectTags.tag,"effect node param:$k is changed from $v1 to $v2")
                        break
                    }
                } else {
                    if (v2 != v1)
                    {
                        same=false
                        if (logEnabled)AppLogger.error(EffectTags.tag,"effect node param:$k is changed from $v1 to $v2")
                        break
                    }
                }
            }
            if(same)
            {
                if (logEnabled)AppLogger.error(EffectTags.tag,"effect no changed");
                return
            }
        }
        else
        {
            if (logEnabled)AppLogger.error(EffectTags.tag,"effect is changed,size diff");
        }
        // The whole map is replaced rather than merged, so keys absent from ps are dropped.
        params.clear()
        params.putAll(ps)

        if (params.containsKey(MaterialConfig.getFrameCountKey())) {
            // The frame-count entry is removed from params after it is read; a non-Int value
            // throws here on this path.
            frameInterval = params.remove(MaterialConfig.getFrameCountKey()) as Int;
        }
        applyFilterDefaults();
        setState(NodeStates.EFFECT_BIT);
    }

    /**
     * Runs after params are replaced; a missing or differently typed key for the matching filter
     * id throws, and the levels filter needs at least three entries in its array.
     */
    protected fun applyFilterDefaults() {
        if (filterItem.resId == "levelsfilter") {
            val plus5 = (params["blue"] as IntArray).copyOf()
            // Modifies a copy of the array, so the caller's array keeps its values; the copy gains
            // 5 on its first three entries.
            plus5[0] += 5
            plus5[1] += 5
            plus5[2] += 5
            params["blue"] = plus5
        } else if (filterItem.resId == "halftonefilter") {
            val plus34 = params["fraction"] as Int;
            // Raises fraction by 20, so a supplied 10 is stored as 30.
            params["fraction"] = plus34 + 20;
        }
    }
}
