/*
 * Holds one property modifier: a property name, a modifier type and id, an enable flag, and an
 * optional list of UnityValueObject parameters keyed by their name. setParam creates the list on
 * first use, replaces an entry with the same name, or appends one. createWithCurrentValue and
 * clone both return a new instance with its own list holding the same parameter objects.
 */
package com.airbnb.lottie.model.particles

import app.util2.ListUtils
import com.airbnb.lottie.manager.UnityValueObject

import java.io.Serializable

open class PropertyModifierData(val propName: String, val modifierType: Int, val modifyId: Int, var enable: Boolean,
                           var params: ArrayList<UnityValueObject>?=null):Serializable {
    /**
     * Returns the first parameter whose name matches, or null when the list is null or has no
     * match.
     */
    fun getParam(name:String):UnityValueObject? {
        params?.forEach{
            if(it.name == name)
                return it
        }
        return null
    }

    /**
     * Returns false only when a same-named parameter equal to the given one is already stored;
     * every other path stores it and returns true.
     */
    fun setParam(param: UnityValueObject):Boolean {
        if(params == null)
        {
            params = ArrayList()
            params!!.add(param)
            return true
        }
        params!!.forEachIndexed { index, obj ->
            if(obj.name == param.name)
            {
                // Compares with UnityValueObject equality rather than identity.
                if(obj == param)
                    return false
                else
                {
                    params!!.set(index,param)
                    return true
                }
            }
        }
        // No name matched, so the parameter is appended at the end.
        params!!.add(param)
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PropertyModifierData) return false

        if (propName != other.propName) return false
        if (modifierType != other.modifierType) return false
        if (modifyId != other.modifyId) return false
        if (enable != other.enable) return false
        if(!ListUtils.listsEqual(params,other.params)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = propName.hashCode()
        result = 31 * result + modifierType
        result = 31 * result + modifyId
        result = 31 * result + enable.hashCode()
        result = 31 * result + (params?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PropertyModifierData(propName='$propName', modifierType=$modifierType, modifyId=$modifyId, enable=$enable, params=${params?.joinToString()})"
    }


    /**
     * Gives the copy a non-null list even when params is null, so later setParam calls on either
     * object leave the other's list unchanged.
     */
    fun createWithCurrentValue(): PropertyModifierData {
        val pdata = PropertyModifierData(propName,modifierType,modifyId, enable, ArrayList())
        if(getParamCount() > 0) {
            this.params!!.forEach {
                pdata.params!!.add(it)
            }
        }
        return pdata
    }

    /**
     * A null list counts as zero parameters.
     */
    fun getParamCount(): Int {
        return params?.size?:0
    }

    fun clone():PropertyModifierData {
        val param = ArrayList<UnityValueObject>()
        this.params?.forEach {
            param.add(it)
        }
        return PropertyModifierData(propName, modifierType, modifyId, enable,param)
    }
}
