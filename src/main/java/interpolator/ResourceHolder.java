package interpolator;

import android.animation.TimeInterpolator;

/**
 * The "SinTime" curve of a keyframe (KeyframeState saves and restores it under that name): the
 * progress follows a quarter sine wave, fast at the start and easing into the end, from 0 at 0 to
 * 1 at 1.
 */
public class ResourceHolder implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(input * Math.PI / 2);
    }
}
