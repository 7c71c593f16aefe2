package interpolation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.airbnb.lottie.persist.InterpolatorItem;

/**
 * Shared interpolator items for new keyframes. Keyframes that name no curve are linear, so the
 * default is the linear item. The accelerate and decelerate items use factor 2, the factor that
 * KeyframeState maps back to these shared items when it reads a saved keyframe.
 */
public final class Interpolators {
    public static final InterpolatorItem LINEAR = item(new LinearInterpolator(), null);
    public static final InterpolatorItem ACCELERATE = item(new AccelerateInterpolator(2f), "2");
    public static final InterpolatorItem DECELERATE = item(new DecelerateInterpolator(2f), "2");
    public static final InterpolatorItem DEFAULT = LINEAR;

    // The same items under the other names the callers use.
    public static final InterpolatorItem linear = LINEAR;
    public static final InterpolatorItem linearInterpolator = LINEAR;
    public static final InterpolatorItem LINEAR_INTERPOLATOR = LINEAR;
    public static final InterpolatorItem DEFAULT_INTERPOLATOR = DEFAULT;
    public static final InterpolatorItem defaultInterpolator = DEFAULT;
    public static final InterpolatorItem interpolator = DEFAULT;
    public static final InterpolatorItem accelerate = ACCELERATE;
    public static final InterpolatorItem accelerateInterpolator = ACCELERATE;
    public static final InterpolatorItem decelerate = DECELERATE;
    public static final InterpolatorItem decelerateInterpolator = DECELERATE;

    private Interpolators() {
    }

    private static InterpolatorItem item(android.animation.TimeInterpolator interpolator, String factor) {
        InterpolatorItem item = new InterpolatorItem();
        item.interpolator = interpolator;
        if (factor != null) {
            item.parameters.put("factor", factor);
        }
        return item;
    }
}
