/*
 * Keeps an effect's time window and frame rate and ties them to a layer that is held only weakly.
 * Reads of the window are clamped to the layer's in and out points. Each setter stores the new
 * value and then fires onStartTimeChanged or onEndTimeChanged, and both of these lead to the
 * onTimingChanged hook. setFps rescales the window so that its frame positions stay the same.
 */
package app.anim;

import com.airbnb.lottie.model.layer.Layer;

import java.lang.ref.WeakReference;

import app.util2.AppLogger;

/**
 * effect that is time sensitive
 */
public abstract class BaseTimeEffect implements TimeEffect {
    public double startTime;
    public double endTime;
    public float fps;

    /**
     * A weak reference, so the effect does not keep the layer alive. attachLayer must run first,
     * or getLayer throws a NullPointerException on the null layerRef.
     */
    public WeakReference<Layer> layerRef;

    /**
     * dynamically adjust the fps
     */
    public TimeEffectListener speedListener =new TimeEffectListener() {
        @Override
        public void onTimeChanged(double time) {
            
        }

        @Override
        public void onFpsChanged(float speed) {
            // A frame-rate change pushed through this listener rescales the window through setFps;
            // time changes are ignored.
            setFps(speed);
        }
    };
    
    public Layer getLayer() {
        return layerRef.get();
    }

    /**
     * end time of this effect may be differrent from total time;
     */
    public double getEndTime() {
        Layer l = getLayer();
        if (l==null) {
            AppLogger.error("timeeffect","layer is null");
        }
        if (l!=null) {
            // The window never ends after the layer's out point: with an out point of 5000 and an
            // endTime of 6000, this returns 5000.
            return Math.min(l.getOutPoint(), endTime);
        }
        else {
            return endTime;
        }
    }

    @Override
    public double getStartTime() {
        Layer l = getLayer();
        if (l==null) {
            AppLogger.error("timeeffect","layer is null");
        }
        if (l!=null) {
            return Math.max(l.getInPoint(), startTime);
        }
        else {
            return startTime;
        }
    }

    public void onEndTimeChanged() {
        onTimingChanged();
    }
    public void onStartTimeChanged() {
        onTimingChanged();
    }
    public void onTimingChanged() {

    }

    @Override
    public boolean shiftTime(double delta) {
        if (delta!=0) {
            this.startTime +=delta;
            this.endTime +=delta;
            onStartTimeChanged();
            onEndTimeChanged();
            return true;
        }
        return false;
    }

    @Override
    public void attachLayer(Layer layer) {
        this.layerRef = new WeakReference<>(layer);
        // The layer's frame rate is used only when no fps has been set yet, so a rate loaded
        // earlier survives attaching.
        if (this.fps ==0) {
            this.fps = layer.getFrameRate();
        }
    }

    @Override
    public void setEndTime(double endTime) {
        if (this.endTime != endTime) {
            this.endTime = endTime;
            onEndTimeChanged();
        }
    }

    @Override
    public void setStartTime(double startTime) {
        if (this.startTime != startTime) {
            this.startTime = startTime;
            onStartTimeChanged();
        }
    }

    @Override
    public void setTimeRange(double startTime, double endTime) {
        // Both callbacks fire even when only one end changed.
        if (startTime!= this.startTime || endTime!=this.endTime) {
            this.startTime=startTime;
            this.endTime = endTime;
            onStartTimeChanged();
            onEndTimeChanged();
        }
    }

    /**
     * scale time
     */
    public boolean setFps(float fps) {
        if (fps<=0) {
            return false;
        }
        if (this.fps!=fps) {
            // The first nonzero rate is simply stored, because a zero rate gives no frame duration
            // to rescale from.
            if (this.fps==0) {
                this.fps=fps;
                return true;
            }
            double ms = 1000.0f / this.fps;
            double ns = 1000.f / fps;
            if (ms==ns) {
                return false;
            }
            // The times are turned into frame counts at the old rate and then back into time at
            // the new rate. Going from 25 to 30 fps, a start of 400 gives 10 frames of 40 each,
            // and the new start is 10 × 33.33 = 333.3.
            double sr = this.startTime / ms;
            double er = this.endTime / ms;
            this.fps=fps;
            this.startTime= sr*ns;
            this.endTime = er*ns;
            onTimingChanged();
            return true;
        }
        return false;
    }

    /**
     * Only the window and fps are copied; the layer reference and the listener are not.
     */
    public void copyTo(BaseTimeEffect other) {

        other.startTime = startTime;
        other.endTime = endTime;
        other.fps = fps;
    }

}
