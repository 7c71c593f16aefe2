/*
 * Describes how a clip maps a span of layer time onto remapped time, with reverse and speed
 * options; it is Java-serializable except for the interpolator.
 */
package com.airbnb.lottie.persist;

import android.animation.TimeInterpolator;

import java.io.Serializable;

public class TimeRemapClipState implements Serializable {
    //clip layer start position
    public long layerStart;
    //clip layer end position
    public long layerEnd;
    //clip time remap len
    public long remapTimeLen;

    public boolean isReversed;
    public boolean onlyReverseOne;
    public int reverseCount;
    public float speed = 1.0f;
    /**
     * Transient, so it is null after deserialization and has to be set again.
     */
    public transient TimeInterpolator interpolator;

    public long getSourceTotalTime() {
        // Span of source time: for example, layerStart 1000 and layerEnd 4000 give 3000, and the
        // result is negative if the end comes before the start.
        return layerEnd - layerStart;
    }

    public long getTotalRemappedTime() {
        return remapTimeLen;
    }


    @Override
    public String toString() {
        // Speed and interpolator are left out of the text.
        final StringBuilder sb = new StringBuilder("TimeRemapClipState{");
        sb.append("layerStart=").append(layerStart);
        sb.append(", layerEnd=").append(layerEnd);
        sb.append(", remapTimeLen=").append(remapTimeLen);
        sb.append(", isReversed=").append(isReversed);
        sb.append(", onlyReverseOne=").append(onlyReverseOne);
        sb.append(", reverseCount=").append(reverseCount);
        sb.append('}');
        return sb.toString();
    }
}
