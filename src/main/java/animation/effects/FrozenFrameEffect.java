/*
 * Holds one step-sized slice of PCM taken at the effect's start time for a set duration, and
 * lengthens the timeline by that duration. attach restores the duration from the filter state.
 * setFrozenDuration rounds it up to a whole frame and saves it back. write repeats the captured
 * slice to fill the duration. remapRange, toLocalTime and toSourceTime move times after the start
 * by the same duration, so timeline positions match the written bytes. A weakly held
 * EffectTimeline, set by addListener, supplies the step size and is asked to resolve overlaps when
 * timing changes; once it has been collected, those calls are skipped.
 */
package animation.effects;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.FilterState;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import app.anim.BaseTimeEffect;
import app.anim.ByteRangeReader;
import app.anim.CurveTimeEffect;
import app.anim.EffectTimeline;
import app.anim.FilterTimeEffect;
import app.anim.TimeEffect;
import app.anim.Transcoder;

import app.audio.effect.PcmTimeUtils;
import app.ui.language.LanguageUtils;
import app.util2.AppLogger;

public class FrozenFrameEffect  extends FilterTimeEffect implements CurveTimeEffect ,Transcoder {
    public static final String TAG = "b";
    /**
     * Starts at a raw 4000 that is not frame-aligned; attach replaces it with the stored value or
     * an aligned default.
     */
    public long frozenDuration = 4000;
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
        return "frozen";
    }

    public long getFrozenDuration() {
        return frozenDuration;
    }

    /**
     * Rounds up to the next multiple of the layer's frame duration, truncated to long. With a
     * frame duration of 33, 4000 gives (4000 + 32) / 33 = 122, and 122 × 33 = 4026. The truncated
     * frame duration must not be zero.
     */
    public long alignToFrameRate(final long t) {
        return (t + (long)getLayer().getFrameDuration() - 1)
                / (long)(getLayer().getFrameDuration())
                * (long)getLayer().getFrameDuration();
    }

    public void setFrozenDuration(long freezeDuration) {
        freezeDuration = alignToFrameRate(freezeDuration);
        // Only a real change after alignment is stored, so setting the same value again fires no
        // listeners or overlap resolution.
        if (this.frozenDuration != freezeDuration) {
            // The aligned value is written to the filter state under "frozenduration", which
            // attach reads back when the effect is restored.
            getFilterState().addStaticProperty("frozenduration", this.frozenDuration = freezeDuration);
            if (compositionRef != null && compositionRef.get() != null) {
                compositionRef.get().resolveOverlaps();
            }
            if (getLayer().getEffectListeners() != null) {
                getLayer().getEffectListeners().dispatch("onChanged", listener -> listener.a(this));
            }

            if (getLayer().getComposition() != null) {
                getLayer().notifyLayerChanged();
            }
            // Runs last, after the timeline, listeners and layer have seen the new duration; it
            // then notifies the timeline that this effect changed.
            onTimingChanged();
        }

    }

    @Override
    public double getEndTime() {
        EffectTimeline ref = compositionRef != null?compositionRef.get():null;
        if (ref != null) {
            return getStartTime() + ref.getStepSize();
        }
        return getStartTime() + 10;

    }

    @Override
    public String getProperty(String language) {
        return LanguageUtils.isChineseCode(language)?"冻结帧":"Frozen Frame";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void attach(Layer layer, FilterState state) {
        super.attach(layer, state);
        Long ft = state.getStaticObjectProperty("frozenduration", Long.class);
        try {
            if (ft != null) {
                frozenDuration = ft;
            } else {
                frozenDuration = alignToFrameRate(4000);

            }
        } catch (Exception e) {
            AppLogger.error(TAG, "failed to parse frozentime" + ft);
            AppLogger.error(TAG, e);
        }
        // This end time goes through the overridden setEndTime, so a timeline already linked by
        // addListener resolves overlaps.
        setEndTime(getStartTime() + 100);
    }

    @Override
    public boolean write(ByteRangeReader src, OutputStream dest) {
        double from = getLayer().toKeyframeTime(getStartTime());
        // Needs a live timeline from addListener, because the step size comes from it.
        int stepSize = compositionRef.get().getStepSize();
        double to = from + stepSize;
        byte[] pcmData;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            EffectTimeline.writeRange(src, from, to, baos);
            pcmData = baos.toByteArray();
            // An empty read writes nothing and returns false.
            if (pcmData != null && pcmData.length > 0) {
                // With frozenDuration 4026 and stepSize 1000, the slice is written 4 whole times.
                // The remaining 26 is converted to a byte count, and that many leading bytes of
                // the slice are written once more.
                int count = (int) (frozenDuration / stepSize);
                int extra = (int)frozenDuration % stepSize;
                int extraBytes = extra>0?(int) PcmTimeUtils.durationMsToBytes(extra):0;
                for (int i = 0; i < count; i++) {
                    dest.write(pcmData);
                }
                if (extraBytes > 0) {
                    dest.write(pcmData, 0, extraBytes);
                }
                return true;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "process failed");
            AppLogger.error(TAG, e);
        }

        return false;
    }



    @Override
    public TimeEffect createForLayer(Layer layer) {
        BaseTimeEffect shifter = new FrozenFrameEffect();
        shifter.attachLayer(layer);
        // copyTo goes through setFrozenDuration on the copy, so the copy's filter state also gets
        // the duration.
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
        // Adds nothing when the effect starts at or after dest; otherwise adds the whole frozen
        // duration.
        if (getStartTime() >= dest) {
            return 0;
        }
        return frozenDuration;
    }

    @Override
    public double toLocalTime(double t) {
        // Times inside the freeze fold back onto the start, and later times shift back by the full
        // duration. With start 1000 and duration 4026, 3000 maps to 1000 and 6000 maps to 1974.
        return t > getStartTime() ?
                t - Math.min(t - getStartTime(), frozenDuration) : t;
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
        // The inverse shift for times after the start: with start 1000 and duration 4026, 1500
        // becomes 5526.
        return t > getStartTime() ?
                t + frozenDuration : t;
    }

    @Override
    public void copyTo(BaseTimeEffect copy) {
        super.copyTo(copy);
        ((FrozenFrameEffect) copy).setFrozenDuration(frozenDuration);
    }
}
