/*
 * Supplies the log tag for media list messages and a helper that gives every clip in a multi-clip
 * list one decode frame rate. It shortens single-frame clips to one frame interval.
 */
package ae.melvinor

import com.elrirel.data.maker_entity.VideoToGifItem

private val TAG = "AEMediaList"

fun getTag(): String {
    return TAG
}

fun alignFrameRates(mediaList: List<VideoToGifItem>) {
if(mediaList.size>1){
    var frameRate = mediaList.firstOrNull { it.getFrameCount() > 1 }?.decode_framerate ?: 10.0f
    if(frameRate<=0.0f){
        frameRate = 10.0f
    }
    // The interval is rounded up to whole milliseconds: 30 fps gives 33.33, which becomes 34.
    var interval = 1000/frameRate
    val intervalInt = interval.toInt()
    if(interval>intervalInt){
        interval = (intervalInt +1).toFloat()
    }
    mediaList.forEach {
        if (mediaList.size > 1 && it.getFrameCount() <= 1) {
            it.endTime = interval.toLong()
        }
        it.setDecodeFrameRate(frameRate)
    }
    return
}
}
