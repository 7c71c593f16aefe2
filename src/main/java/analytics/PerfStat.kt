/*
 * Accumulates timing samples into a count, a total, a minimum and a maximum. It also keeps an
 * optional description for the sample that set each extreme. Every add method funnels into
 * recordTime. printEveryWithDesc logs the toString summary whenever count is a multiple of the
 * interval.
 */
package analytics

import android.text.TextUtils
import app.util2.AppLogger

class PerfStat(val name:String = "") {
    var totalTime = 0L
        private set
    var count = 0
    /**
     * Starts at Int.MAX_VALUE so that any smaller first sample becomes the minimum.
     */
    var min = Integer.MAX_VALUE
    var max = 0
    var maxDesc:String? = null
    var minDesc:String? = null
    fun addSample(data:Int){
        addTime(data.toLong())
    }
    fun addSampleWithDesc(consume:Int,desc:String?){
        recordTime(consume.toLong(),desc)
    }
    fun addTime(consume:Long){
        recordTime(consume,null)
    }
    fun recordTime(consume:Long,desc:String?){
        // The comparisons are strict, so a tie keeps the description of the earlier sample.
        if(consume>max){
            max = consume.toInt()
            maxDesc = desc
        }
        if(consume<min){
            min = consume.toInt()
            minDesc = desc
        }
        count++
        totalTime += consume.toInt()
    }
    fun printEvery(freqinterval:Int){
        printEveryWithDesc(freqinterval,null)
    }
    fun printEveryWithDesc(freqinterval:Int,descFunc:(()->String)?=null){
        // freqinterval must be nonzero. With 10, it logs at counts 0, 10, 20 and so on.
        if(count % freqinterval == 0){
            val desc = if(descFunc!= null) descFunc() else ""
            if(!TextUtils.isEmpty(desc)) {
                AppLogger.error("perftest", " $this,$desc")
            }else{
                AppLogger.error("perftest", " $this")
            }
        }
    }
    override fun toString(): String {
        // With no samples the result is an empty string, and the division below is never reached.
        if(count <= 0){
            return ""
        }
        // This is integer division, so a total of 25 over 2 samples gives an average of 12.
        val avertime = totalTime / count

        val desc = StringBuilder()
        if(name.length > 0){
            desc.append("name:$name: aver:$avertime")
                .append(" max:$max")
                .append(",min:$min")
                .append(",totalTime:$totalTime")
                .append(",totalCount:$count")
        }else{
            desc.append("avertime:$avertime")
                    .append(" maxTime:$max")
                    .append(",minTime:$min")
                    .append(",totalTime:$totalTime")
                    .append(",totalCount:$count")
        }
        if(!TextUtils.isEmpty(maxDesc)){
            desc.append(",maxDesc:$maxDesc")
        }
        if(!TextUtils.isEmpty(minDesc)){
            desc.append(",minDesc:$minDesc")
        }
        return desc.toString()
    }
}
