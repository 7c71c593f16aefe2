/*
 * Declares time conversions between edit, layer, frame and composition time. It also exposes in
 * and out points, stretch, duration and count, and holds an ActionDispatcher of HideListener
 * observers.
 */
package app.lottie

import app.util2.ActionDispatcher
import app.async.HideListener

interface Timeline{

    fun toLayerTime(editTime:Double):Double
    fun toFrameTime(t:Double):Double
    fun getInPoint():Double
    fun getOutPoint():Double
    fun getStretch():Double
    fun toCompTime(editTime:Double):Double
    fun setEditTime(editTime: Double)

    /**
     * to edit time
     */
    fun toEditTime(t:Double):Double
    fun getCurrentTime():Double
    fun toLayerOffset(editTime: Double):Double

    fun fromLayerOffset(editTime:Double):Double

    fun getDuration():Double

    fun reset()

    val observers:ActionDispatcher<HideListener>

    fun setInitialAdd(initAdd:Boolean)

    fun getCount():Int

    fun start()

}
