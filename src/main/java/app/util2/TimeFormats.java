/*
 * Formats dates, millisecond durations and elapsed times as strings for display and file names.
 * Date patterns use a new SimpleDateFormat on each call, so no formatter is shared between
 * threads, and output follows the default locale and time zone. Duration methods split a
 * millisecond count into hours, minutes, seconds and a fraction by repeated division and
 * subtraction. The localized variants take unit labels from string resources through a Context,
 * while formatRelativeTime reads them through MakerHub.getActivity(). Overloads taking double
 * truncate to long first, and the methods at the end forward under other names.
 */
package app.util2;

import android.content.Context;

import app.config.MakerHub;

import com.elrirel.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 实用工具类，一些格式化相关方法
 */

public class TimeFormats {
    ////////////////////////////////////
    ////////////////////////////////////
    ////////////各种日期、时间格式化///////////
    ////////////////////////////////////
    ////////////////////////////////////

    /**
     * 格式化传入的date类型时间，举例：  2017/06/26
     * @param date
     * @return
     */
    public static String formatDate(Date date){
        if(date == null){
            return "";
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");//设置日期格式
        return df.format(date);
    }

    /**
     * 按照yyyy_MM_dd_HH_mm_ss格式，格式化传入的时间，为null时使用当前时间
     * @param date
     * @return
     */
    public static String formatFileTimestamp(Date date) {
        if(date == null){
            // Null means now, so a caller always gets a usable file-name stamp.
            date = new Date();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");//设置日期格式
        return df.format(date);
    }

    /**
     * 格式化传入的ms时间（毫秒时间），举例：05:23:20.033，格式通常是HH:mm:ss.SSS
     * @param timeInMs
     * @return
     */
    public static String formatMillisAsHms(double timeInMs){
        // The cast truncates, so 1500.9 ms formats as 1500 ms.
        return formatHmsMillis((long)timeInMs);
    }

    /**
     * 格式化传入的ms时间（毫秒时间），举例：05:23:20.033，格式通常是HH:mm:ss.SSS
     * @param timems
     * @return
     */
    public static String formatHmsMillis(long timems){
        long hour = 0;
        long min = 0;
        long sec = 0;
        long rst = 0;

        //小时
        hour = timems / (60*60*1000);
        //剩余毫秒数
        long second = timems;
        if(hour > 0){
            second = second - hour * 60*60 * 1000;
        }
        //分钟
        min = second / (60 * 1000);
        //剩余毫秒
        rst = timems;
        if(hour > 0){
            rst = rst - hour * 60*60* 1000;
        }
        if(min > 0){
            rst = rst - min * 60 * 1000;
        }
        //毫秒
        sec = rst / 1000;
        if(sec > 0){
            rst = rst - sec * 1000;
        }


        // Trace: 3723456 ms gives hour 1, leaving 123456; min 2, leaving 3456; sec 3 and 456 ms,
        // so "01:02:03.456". Hours are not capped, so 100 hours print as "100".
        return String.format("%02d:%02d:%02d.%03d", hour, min, sec, rst);
    }

    /**
     * 格式化传入的ms时间（毫秒时间），举例：05:23:20.9，格式通常是HH:mm:ss.0
     * @param time_input_ms
     * @return
     */
    public static String formatHmsTenths(long time_input_ms){
        long time = time_input_ms;
        long hour = 0;
        long min = 0;
        long sec = 0;
        long rst = 0;

        //小时
        hour = time/(60*60*1000);
        if(hour > 0){
            time -= hour*60*60*1000;
        }

        min = time/(60*1000);
        if(min > 0){
            time -= min*60*1000;
        }

        sec = time/(1000);
        if(sec > 0){
            time -= sec*1000;
        }

        rst = time;

        // Tenths are truncated rather than rounded: 3723456 ms leaves 456 ms, and 456/100 gives
        // "01:02:03.4".
        return  String.format("%02d:%02d:%02d.%1d", hour, min, sec, rst/100);
    }

    /**
     * 格式化传入的ms时间（毫秒时间），举例：20.033，格式通常是ss.SSS
     * @param timems
     * @return
     */
    public static String formatSecondsMillis(long timems){
        long sec = 0;
        long rst = 0;

        long second = timems;
        //毫秒
        rst = timems;
        sec = second / 1000;
        if(sec > 0){
            rst = rst - sec * 1000;
        }

        // Minutes are not split off, so 83456 ms gives "83.456".
        return String.format("%d.%03d", sec, rst);
    }

    /**
     * 格式化毫秒时间，举例：1m20.033s, 格式会根据翻译情况调整
     * @param millis
     * @param context
     * @return
     */
    public static String formatLocalizedDuration(double millis, Context context){
        // Truncates to whole milliseconds before delegating.
        return formatLocalizedDuration3((long)(millis), context);
    }
    /**
     * 格式化毫秒时间，举例：1m20.033s, 格式会根据翻译情况调整
     * @param millis
     * @param context
     * @return
     */
    public static String formatLocalizedDuration3(long millis, Context context){
        // Whole minutes are removed first and the rest becomes fractional seconds: 80033 ms gives
        // minute 1 and second 20.033.
        long minute = millis / (60*1000);
        millis = millis - minute * 60 * 1000;
        float second = millis / 1000.0f;

        String szTimeString = "";
        if(minute > 0) {
            if (second > 0) {

                szTimeString = String.format("%d%s%.3f%s", minute, context.getString(R.string.minutes), second, context.getString(R.string.seconds));
            } else {
                // A whole number of minutes, such as 60000 ms, uses a literal "m" instead of the
                // localized minutes string.
                szTimeString = String.format("%dm", minute);
            }
        }else {
            // Under a minute only seconds appear: 500 ms gives "0.500" followed by the seconds
            // label; the decimal separator follows the default locale.
            szTimeString = String.format("%.3f%s", second, context.getString(R.string.seconds));
        }

        return szTimeString;
    }


    /**
     * 格式化毫秒时间，举例：1m20.3s, 格式会根据翻译情况调整
     * @param millis
     * @param context
     * @return
     */
    public static String formatLocalizedDurationInt(int millis, Context context){
        return formatLocalizedDuration1(millis, context);
    }
    /**
     * 格式化毫秒时间，举例：1m20.3s, 格式会根据翻译情况调整
     * @param millisL
     * @param context
     * @return
     */
    public static String formatLocalizedDuration1(long millisL, Context context){
        long minute = millisL/(60*1000);
        millisL -= minute *60 * 1000;
        float second = millisL/1000.0f;

        String szTimeString = "";
        if(minute > 0) {
            if (second > 0) {

                // Rounding happens in the %.1f format, so 80033 ms shows 20.0 seconds after the
                // minutes label.
                szTimeString = String.format("%d%s%.1f%s", minute, context.getString(R.string.minutes), second, context.getString(R.string.seconds));
            } else {
                szTimeString = String.format("%dm", minute);
            }
        }else {
            // Rounding can reach 60.0: 59960 ms has minute 0 and shows "60.0" followed by the
            // seconds label.
            szTimeString = String.format("%.1f%s", second, context.getString(R.string.seconds));
        }

        return szTimeString;
    }

    /**
     * 格式化毫秒，举例：小时:分钟:秒, 举例 ： 08:20:20
     * @param millis 毫秒
     * @return
     */
    public static String formatHms(long millis) {
        long time = millis;
        long hour = 0;
        long second;
        long min = 0;
        long sec = 0;

        //小时
        hour = time / (60 * 60 * 1000);
        if (hour > 0) {
            time -= hour * 60 * 60 * 1000;
        }

        //总秒数
        second = time / 1000;
        //分钟
        min = second / 60;
        if (min > 0) {
            time -= min * 60 * 1000;
        }

        //秒
        sec = time / 1000;

        // Trace: 3723456 ms gives hour 1, leaving 123456; min 2, leaving 3456; sec 3, so
        // "01:02:03".
        return String.format("%02d:%02d:%02d", hour, min, sec, time);
    }

    /**
     * 格式化相对时间，举例：52 hours ago
     * @param date
     * @return
     */
    public static String formatRelativeTime(Date date){
        if(date == null){
            return "";
        }
        // Elapsed time from date to now; a date in the future makes this negative.
        long time = new Date().getTime() - date.getTime();
        long day = 0;
        long hour = 0;
        long min = 0;
        long sec = 0;

        String szTime = "";
        //天
        day = time / (24 * 60 * 60 * 1000);
        if(day < 1){
            //小时
            if(time > 0){
                hour = time / (60 * 60 * 1000);
                if (hour > 0){
                    time -= hour * (60 * 60 * 1000);
                }
            }

            //分钟
            if(time > 0){
                min = time / (60 * 1000);
                if (min > 0){
                    time -= min * (60 * 1000);
                }
            }

            //秒
            if(time > 0){
                sec = time / (1000);
            }

            // Hours take priority, then minutes, then seconds, so 1 h 5 min shows only "1" with
            // the hour label.
            if(hour >= 1) {
                szTime = String.format("%d %s %s", hour, MakerHub.getActivity().getString(R.string.hour), MakerHub.getActivity().getString(R.string.ago));
            }else{
                if(min > 0) {
                    szTime = String.format("%d %s %s", min, MakerHub.getActivity().getString(R.string.minutes), MakerHub.getActivity().getString(R.string.ago));
                }else{
                    //至少显示1秒
                    if(sec < 1){
                        sec = 1;
                    }
                    szTime = String.format("%d %s %s", sec, MakerHub.getActivity().getString(R.string.seconds), MakerHub.getActivity().getString(R.string.ago));
                }
            }
        }else if(day < 4) {
            szTime = String.format("%d %s %s", day, MakerHub.getActivity().getString(R.string.day), MakerHub.getActivity().getString(R.string.ago));
        }else{
            szTime = formatDate(date);
        }
        return  szTime;
    }

    /**
     * 格式化传入的时间，年份/月份/日期 时分秒
     * 举例：2017/07/04 16:36:57
     * @param date
     * @return
     */
    public static String formatDateTime(Date date){
        if(date == null){
            return "";
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//设置日期格式
        return df.format(date);
    }

    /**
     * 获取当前系统的时间，按照 yyyy-MM-dd 的格式
     * @return
     */
    public static String nowDate() {
        Date date = new Date(System.currentTimeMillis());
        return formatDateDash(date);
    }

    /**
     * 格式化传入的时间，按照 yyyy-MM-dd 的格式
     * 举例：2017-07-05
     * @return
     */
    public static String formatDateDash(Date date){
        // Unlike formatDate, there is no null check here.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        return df.format(date);
    }

    public static String nowFileStamp() {
        // Uses a two-digit year, unlike the four-digit formatFileTimestamp.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd_HH_mm_ss");//设置日期格式
        Date date = new Date(System.currentTimeMillis());

        return format.format(date);
    }

    // The names that callers use for the formats above.

    public static String formatTime(double timeInMs) {
        return formatMillisAsHms(timeInMs);
    }

    public static String formatMillis(long timems) {
        return formatHmsMillis(timems);
    }

    public static String formatDuration(double millis, Context context) {
        return formatLocalizedDuration(millis, context);
    }

    /**
     * This overload and the double one both give the three-decimal form, not the one-decimal form.
     */
    public static String formatDuration(long millis, Context context) {
        return formatLocalizedDuration3(millis, context);
    }

    public static String formatDurationLocalized(double millis, Context context) {
        return formatLocalizedDuration(millis, context);
    }
}
