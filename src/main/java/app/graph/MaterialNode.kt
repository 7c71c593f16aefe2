/*
 * Stores a material's named parameters and named textures and tracks which of them changed since
 * the last frame. updateParameter compares each new value with the stored one: Int, Float and
 * Double arrays by content, everything else by equals. Only on a difference does it store the
 * value, flag it changed and call onParameterChanged, which sets PARAMETER_BIT. Textures are kept
 * as dependencies of the node, so setting or removing one also adds or removes that dependency and
 * sets TEXTURE_BIT. isChanged reports pending changed parameters until completeFrame clears their
 * flags at the end of a round.
 */
package app.graph

import app.data.Float42
import app.data.Matrix42
import app.util2.AppLogger
import app.util2.GlobalFlags

open class MaterialNode(id: Long, name: String, open var material: String) : SceneNode(id, name) {
    /**
     * changed stays true from the update that set value until completeFrame resets it.
     */
    class MaterialParameter(val name: String, var value: Any, var changed: Boolean)

    /**
     * Keyed by parameter name; each name holds at most one MaterialParameter, which
     * updateParameter creates once and then mutates in place.
     */
    private val parameters: MutableMap<String, MaterialParameter> = HashMap()
    /**
     * A null value means removeTexture removed the texture: the key stays, but its dependency is
     * gone.
     */
    val textures = HashMap<String, SizedNode?>()

    override fun isChanged(): Boolean {
        return super.isChanged() || hasChangedParameters()
    }
    override fun completeFrame(roundId: Long): Boolean {
        // The flags are cleared before the base call, so once a frame completes, isChanged falls
        // back to super.isChanged() alone.
        parameters.values.forEach { it.changed = false }
        return super.completeFrame(roundId)
    }

    fun setTexture(name: String, t: SizedNode) {
        val old = textures.get(name)
        // A first texture for this name needs no cleanup; a second, different one drops the old
        // dependency before the new one is added.
        if (old == null) {

        } else {
            // Setting the same instance again returns before TEXTURE_BIT is set, so it leaves the
            // state untouched.
            if (old == t) {
                return
            } else {
                AppLogger.error(MaterialNodeTag.TAG, "set texture:$name multiple times")
                textures.remove(name)
                removeDependency(old)
            }
        }
        setState(NodeStates.TEXTURE_BIT)
        textures.put(name, t)
        addDependency(t)
    }

    fun updateParameter(name: String, value: Any) {
        val param = parameters.get(name)
        // A new name always counts as an update; for an existing name, the comparison with the old
        // value decides.
        var needUpdate = (param == null)
        if (param == null) {
            needUpdate = true
        } else {
            val isValueChanged = when {
                // Array types are compared by content after casting the stored value to the same
                // type, so a name must keep one array type. For example, a stored [1f, 2f] and a
                // new copy [1f, 2f] give contentEquals true and no update.
                value is IntArray -> {
                    !value.contentEquals(param.value as IntArray)
                }
                value is FloatArray -> {
                    !value.contentEquals(param.value as FloatArray)
                }
                value is DoubleArray -> {
                    !value.contentEquals(param.value as DoubleArray)
                }
                else -> {
                    // All other values, including Int and the values from the Matrix42 and Float42
                    // setters, are compared with equals.
                    param.value != value
                }
            }
            needUpdate = isValueChanged
        }

        if (needUpdate) {
            if (param == null) {
                // A new parameter starts with changed = true, so the next getChangedParameters
                // call includes it.
                parameters.put(name, MaterialParameter(name, value, true))
            } else {
                param.value = value
                param.changed = true
            }

            onParameterChanged(name, value)
        }

    }

    /**
     * Returns a new list, so callers can iterate it while parameters are updated; the
     * MaterialParameter objects inside are shared, not copied.
     */
    fun getParameters(): List<MaterialParameter> {
        val l = ArrayList<MaterialParameter>()
        l.addAll(parameters.values)
        return l
    }

    /**
     * Collects only parameters flagged since the last completeFrame; when nothing has changed, it
     * returns an empty list.
     */
    fun getChangedParameters(): List<MaterialParameter> {
        val l = ArrayList<MaterialParameter>()
        parameters.forEach { mp_ ->
            val vp_ = mp_.value
            if (vp_.changed) {
                l.add(vp_)
            }
        }
        return l
    }

    /**
     * Stops at the first flagged parameter; the return leaves the whole function from inside the
     * forEach lambda.
     */
    fun hasChangedParameters(): Boolean {
        parameters.forEach { mp_ ->
            val vp_ = mp_.value
            if (vp_.changed) {
                return true
            }
        }
        return false
    }

    /**
     * Called after the stored value is updated; an override that skips super also skips setting
     * PARAMETER_BIT.
     */
    open fun onParameterChanged(name: String, value: Any) {
        if (GlobalFlags.enabled) {
            AppLogger.error(MaterialNodeTag.TAG, "paramter :$name changed")
        }
        setState(NodeStates.PARAMETER_BIT)
    }


    fun removeParameter(name: String) {
        parameters.remove(name)
    }

    fun removeTexture(name: String) {
        // Only a present, non-null texture triggers work, so removing a missing or already removed
        // name sets no state.
        val old = textures.get(name)
        if (old != null) {
            removeDependency(old)
            setState(NodeStates.TEXTURE_BIT)
            textures.put(name, null)
        }
    }

    fun setIntParameter(name: String, value: Int) {
        updateParameter(name, value)
    }

    fun setVectorParameter(name: String, value: Matrix42) {
        updateParameter(name, value)
    }

    fun setMatrixParameter(name: String, value: Float42) {
        updateParameter(name, value)
    }

    /**
     * The default copy keeps later edits to the caller's array from reaching the stored value.
     * With copy = false the stored array is the caller's own, so editing it in place and setting
     * it again compares equal to itself and is not reported.
     */
    fun setParameter(name: String, value: FloatArray, copy: Boolean = true) {
        updateParameter(name, if (copy) value.copyOf() else value)
    }

    fun setIntArrayParameter(name: String, v: IntArray) {
        // Always copied, for the same reason as setParameter's default.
        val copy = v.copyOf()
        updateParameter(name, copy)
    }





}
