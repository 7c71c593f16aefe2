/*
 * Records an entity index, a color id, an optional base color and a reset flag, and is
 * serializable with the color animatable excluded. Equality and hashing use exactly those four
 * stored fields and ignore the transient color.
 */
package com.airbnb.lottie.persist

import app.animation.animatable.OpacityAnimatable
import com.alibaba.fastjson.annotation.JSONField
import java.io.Serializable

class EntityInfo(val entityIndex: Int, var colorId:Long) : Serializable {
    @JSONField(serialize = false)
    @Transient
    var color: OpacityAnimatable? = null

    var baseColor: Int? = null
    var needReset = false

    /**
     * The copy's color field starts null, since only the persisted fields are carried over.
     */
    fun clone(): EntityInfo {
        val info = EntityInfo(this.entityIndex,this.colorId)
        info.baseColor = this.baseColor
        info.needReset = this.needReset
        return info
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Requires an exact class match, so an instance of a subclass never equals an EntityInfo.
        if (EntityInfo::class.java != other?.javaClass) {
            return false
        }

        other as EntityInfo

        if (this.entityIndex != other.entityIndex) {
            return false
        }
        if (this.colorId != other.colorId) {
            return false
        }
        if (this.baseColor != other.baseColor) {
            return false
        }
        if (this.needReset != other.needReset) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = entityIndex
        result = 31 * result + colorId.hashCode()
        // A null baseColor hashes like a baseColor of 0; this stays consistent with equals, which
        // only requires equal objects to share a hash.
        result = 31 * result + (baseColor ?: 0)
        result = 31 * result + needReset.hashCode()
        return result
    }
}
