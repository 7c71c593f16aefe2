/*
 * A contract for objects that hold a start and end time as doubles, which can be set, read and
 * pushed to the UI.
 */
package app.layer.renderer

interface TimeRange{
    fun onBegin()

    fun getStartTime(): Double

    fun getEndTime(): Double
    fun setTimeRange(startTime: Double, endTime: Double)

    /**
     * 通知界面，更新下时间的范围
     */
    fun notifyTimeRange(notifyObject: Any, startTime: Double, endTime: Double)
}
