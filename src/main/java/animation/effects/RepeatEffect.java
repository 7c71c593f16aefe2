/*
 * Repeats the layer's span between start and end time. write outputs the span's bytes once, then,
 * for each repeat, a copy transformed by ByteUtils.mutateBytes followed by the span again.
 * remapRange, toSourceTime and toLocalTime convert between timeline time and source time using the
 * same added length per repeat. The repeat count is read from the filter state on every call. A
 * weakly held EffectTimeline from addListener is notified of timing changes and asked to resolve
 * overlaps; isEnabled always reports false.
 */
package animation.effects;

import com.airbnb.lottie.model.layer.Layer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import app.anim.BaseTimeEffect;
import app.anim.ByteRangeReader;
import app.anim.CurveTimeEffect;
import app.anim.EffectTimeline;
import app.anim.FilterTimeEffect;
import app.anim.TimeEffect;
import app.anim.Transcoder;

import app.ui.language.LanguageUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ByteUtils;

public class RepeatEffect extends FilterTimeEffect implements CurveTimeEffect, Transcoder {

    public static final String TAG = "c";
    public WeakReference<EffectTimeline> compositionRef;

    @Override
    public void onTimingChanged() {
        super.onTimingChanged();
        EffectTimeline composition = compositionRef != null?compositionRef.get():null;
        if (composition != null) {
            composition.notifyEffectChanged(this);
        }
    }

    @Override
    public String createFilterCreator() {
        return "reverse2";
    }

    @Override
    public String getProperty(String language) {
        return LanguageUtils.isChineseCode(language)?"反复":"Repeat";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }


    @Override
    public boolean write(ByteRangeReader src, OutputStream dest) {
        double re = getLayer().toKeyframeTime(getStartTime());
        double rb = getLayer().toKeyframeTime(getEndTime());
        // A span that is empty or inverted after keyframe conversion is logged and writes nothing.
        if (rb <= re) {
            AppLogger.error(TAG, "read from:%f,read_end:%f,is the same", re, rb);
            return false;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            EffectTimeline.writeRange(src,  re,  rb,  baos);
            int duration = getRepeatCount();
            byte[] data = baos.toByteArray();
            byte[] reverse = new byte[data.length];
            // The transform works on a copy, so data stays untouched for the forward passes
            // written after each reversed one.
            System.arraycopy(data, 0, reverse, 0, data.length);
            ByteUtils.mutateBytes(reverse, 4);
            dest.write(data);
            // With a count of 2 the output is data, reverse, data, reverse, data, which is five
            // spans in all.
            for (int i = 0; i < duration; i++) {
                dest.write(reverse);

                dest.write(data);
            }
            return true;
        } catch (IOException e) {
            AppLogger.error(TAG, "repeat process failed");
            AppLogger.error(TAG, e);
        }

        return false;
    }


    @Override
    public TimeEffect createForLayer(Layer layer) {
        BaseTimeEffect shifter = new RepeatEffect();
        shifter.attachLayer(layer);
        copyTo(shifter);
        return shifter;
    }

    @Override
    public void addListener(EffectTimeline composition) {
        compositionRef = new WeakReference<>(composition);
    }

    @Override
    public Transcoder getWriter() {
        return this;
    }

    @Override
    public double remapRange(double src, double dest) {
        if (getLayer() == null) {
            AppLogger.error(TAG, "layer is null");
        }
        // Only a dest at or after the end time adds length. A dest inside the span or before the
        // start adds 0, and the cast to long drops any fraction before the count multiplies it.
        if (dest <= getStartTime()) {
            return 0;
        } else if (dest >= getEndTime()) {

            // The added length is twice the span minus two frames for each repeat: a span of 1000
            // at rate 30 adds 1940 per repeat, as many as write emits.
            return (long) ((getEndTime() - getStartTime()) * 2 - getLayer().getFrameDuration() * 2) * getRepeatCount();
        }
        return 0;
    }


    @Override
    public double toLocalTime(double t) {
        if (getLayer() == null) {
            AppLogger.error(TAG, "layer is null");
        }
        // Times at or before the start are unchanged. Example used below: start 0, end 1000, frame
        // duration 30, count 2, so pass is 1940 and the total added length is 3880.
        if (t <= getStartTime()) {
            return t;
        }
        double outputDuration = getEndTime() - getStartTime();
        if (t < getStartTime()) {
            return t;
        }
        // Same added length as remapRange: 2 × span − 2 × rate for each repeat.
        double pass = 2 * outputDuration - (long) getLayer().getFrameDuration() * 2;
        int repeatCount = getRepeatCount();
        double expectedOutputTime1 = pass * repeatCount;

        double expectedInputTime1 = outputDuration + expectedOutputTime1;
        // Beyond the expanded region, which here ends at 4880, a time shifts back by the full
        // added length: 5000 maps to 1120.
        if (t>getStartTime() + expectedInputTime1) {
            return t - expectedOutputTime1;
        }

        double inputTimeSinceStartOfThisEffect = t - getStartTime();
        // The first forward play maps to itself: 500 stays 500.
        if (inputTimeSinceStartOfThisEffect < outputDuration)
            return t;
        if (inputTimeSinceStartOfThisEffect <= expectedInputTime1) {
            // Each repeat plays the same backward and forward pass, so the time is taken into
            // the first repeat's pass.
            inputTimeSinceStartOfThisEffect -= Math.min(repeatCount - 1, (int) ((inputTimeSinceStartOfThisEffect - outputDuration) / pass)) * pass;
            // Within a pass, the first span minus one frame (1970 here) plays backward, and the
            // rest plays forward.
            if (inputTimeSinceStartOfThisEffect < (2 * outputDuration - getLayer().getFrameDuration() * 1)) {
                // backwards part
                double remainingInputTime = inputTimeSinceStartOfThisEffect - outputDuration;

                // Plays backward from two frames before the end: 1500 gives 1000 − 60 − 500 = 440.
                // 3500 first drops one pass to 1560 and gives 380.
                double resultTime = getEndTime() - (long) getLayer().getFrameDuration() * 2 - remainingInputTime;
                if (resultTime < 0) {
                    return 0;
                }
                return resultTime;
            } else {
                // forwards part
                double remainingInputTime = inputTimeSinceStartOfThisEffect - 2 * outputDuration + (long) getLayer().getFrameDuration() * 2;

                double resultTime = getStartTime() + remainingInputTime;
                // Results are clamped at 0, so they never fall before the timeline origin.
                if (resultTime < 0) {
                    return 0;
                }
                return resultTime;
            }
        } else {

            double resultTime = t - expectedOutputTime1;
            if (resultTime < 0) {
                return 0;
            }
            return resultTime;

        }


    }



    @Override
    public void setEndTime(double endTime) {
        super.setEndTime(endTime);
        EffectTimeline ref = compositionRef != null?compositionRef.get():null;
        if (ref != null) {
            ref.resolveOverlaps();
        }
    }

    @Override
    public void setStartTime(double startTime) {
        super.setStartTime(startTime);
        EffectTimeline ref = compositionRef != null?compositionRef.get():null;
        if (ref != null) {
            ref.resolveOverlaps();
        }
    }

    @Override
    public void setTimeRange(double startTime, double endTime) {
        super.setTimeRange(startTime, endTime);
        EffectTimeline ref = compositionRef != null?compositionRef.get():null;
        if (ref != null) {
            ref.resolveOverlaps();
        }
    }

    @Override
    public double toSourceTime(double t) {
        // Only times at or after the end gain the added length. With the example above, 1200
        // becomes 5080, while times inside the span are returned unchanged.
        if (t <= getStartTime()) {
            return t;
        } else if (t >= getEndTime())
            return t + ((getEndTime() - getStartTime()) * 2 - (long) getLayer().getFrameDuration() * 2) * getRepeatCount();
        return t;
    }

    /**
     * The repeat count: a missing, unparsable or non-positive count means one.
     */
    public int getRepeatCount() {
        // Read again on every call, so write and all time mappings follow a change to the stored
        // count without any setter.
        int count = AppUtils.parseIntOrZero(readStaticProperty("repeat_effect_count"));
        return count < 1 ? 1 : count;
    }
}
