/*
 * Describes one texture slot of a GLB model by its index and resource id, with size and crop kept
 * for persistence. The runtime texture object, the cached resource and the logging flag are
 * transient and skipped by fastjson. Swapping the resource goes through
 * replaceResDataWithoutLayerAccounting, and updateResData also moves the layer's registration from
 * the old holder to the new one. Equality and hashing use only textureIndex and resId.
 */
package com.airbnb.lottie.persist

import com.alibaba.fastjson.annotation.JSONField

import com.airbnb.lottie.model.pure3d.GlbModel
import app.util2.AppLogger
import ae.melvinor.ResourceHolder
import com.airbnb.lottie.model.layer.Layer

import java.io.Serializable

import layout.ae.resourcemanage.ui.CropInfo

open class GlbTextureInfo(val textureIndex: Int, var resId: Long? = null) : Serializable{
    var width = -1
    var height = -1
    var cropInfo:CropInfo? = null

    @Transient
    @JSONField(serialize = false)
    var rawTextureObj:Any? = null

    @Transient
    @JSONField(serialize = false)
    private var resData: ResourceHolder? = null

    @Transient
    @JSONField(serialize = false)
    var logError = true

    fun clone(): GlbTextureInfo {
        // Copies only persisted fields; cropInfo is shared by reference, and transient fields
        // start fresh (no resource or texture object, logging on).
        return GlbTextureInfo(textureIndex).also {
            it.width = width
            it.height = height
            it.cropInfo = cropInfo
            it.resId = resId
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GlbTextureInfo

        if (textureIndex != other.textureIndex) return false
        if (resId != other.resId) return false

        return true
    }

    internal fun cacheResolvedResource(resource: ResourceHolder?) {
        resData = resource
    }

    internal fun replaceResDataWithoutLayerAccounting(resource: ResourceHolder?): Boolean {
        // No change is reported when the holder is the same one and resId already matches it; a
        // null resource with a null resId is also a no-op.
        if (resData == resource && resId == resource?.id) {
            return false
        }

        resData = resource
        resId = resource?.id
        return true
    }

    /**
     * Replaces the resource as replaceResDataWithoutLayerAccounting does, and also moves the
     * layer's use from the old resource to the new one.
     */
    fun updateResData(resource: ResourceHolder?, layer: Layer): Boolean {
        val old = resData
        // Returning before the layer calls keeps a repeated update from registering the layer
        // twice.
        if (!replaceResDataWithoutLayerAccounting(resource)) {
            return false
        }
        old?.removeLayer(layer)
        resource?.addLayer(layer)
        return true
    }

    fun getResData(model: GlbModel): ResourceHolder? {
        resId?.let { id ->
            model.findResolvedResource(id)?.let { resource ->
                logError = true
                return resource
            }

            // A missing id is logged once; the flag is set again only after a lookup succeeds, so
            // the next miss logs again.
            if (logError) {
                AppLogger.error("glbtext", "resdata is null,id:$id")
                logError = false
            }
            return null
        }

        return null
    }

    override fun hashCode(): Int {
        var result = textureIndex
        result = 31 * result + (resId?.hashCode() ?: 0)
        return result
    }

}
