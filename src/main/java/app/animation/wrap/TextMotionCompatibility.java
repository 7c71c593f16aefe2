/*
 * Decides whether a text layer's motion effects conflict with its thickness and throws
 * TextMotionCompatibilityException naming the first motion found when they do. A conflict needs a
 * motion in use, either 3D selected or an effect whose catalog entry is 3D. It also needs a
 * thickness that is constant and non-zero, non-zero at the current frame, or non-zero inside a
 * keyframe run within the layer's range. checkState applies the constant test to persisted state,
 * and checkLayerCompatible applies a start-value test.
 */
package app.animation.wrap;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.PointFAnimatable;

import android.graphics.PointF;

import app.anim.TextMotionUtils;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.TextLayerState;
import com.airbnb.lottie.value.Keyframe;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;

import layout.ae.textmotion.TextMotionCompatibilityException;

public final class TextMotionCompatibility {

    /**
     * Null effects, null entries and ids missing from the catalog count as not 3D.
     */
    public static boolean usesMotion(TextMotions2 config, boolean selected3D) {
        if (selected3D) return true;
        if (config.effects != null) {
            for (TextMotions2.MotionEffect effect : config.effects.values()) {
                TextMotions.TextMotionInfo info = effect == null ? null : TextMotions.lookup(effect.motion);
                if (info != null && info.is3D) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the state holds one non-zero value over all its keyframes.
     */
    public static boolean isConstant(AnimatableState<?> state) {
        if (state == null) {
            return false;
        }
        // With no keyframes the default value alone decides; otherwise every start value must
        // equal the first under equals.
        if (state.keyframeStates == null || state.keyframeStates.isEmpty()) {
            return isNonZero(state.defaultValue);
        }
        Object first = state.keyframeStates.get(0).getStartValue();
        if (!isNonZero(first)) return false;
        for (KeyframeState<?> keyframe : state.keyframeStates) {
            if (!Objects.equals(first, keyframe.getStartValue())) return false;
        }
        return true;
    }

    /**
     * A PointF counts if either coordinate is non-zero; null and non-number values count as zero.
     */
    public static boolean isNonZero(Object value) {
        if (value instanceof PointF) {
            PointF point = (PointF) value;
            return point.x != 0 || point.y != 0;
        }
        return value instanceof Number && ((Number) value).floatValue() != 0;
    }

    public static String describeIncompatibility(TextLayer layer, TextMotions2 config) {
        return describeIncompatibilityFor(layer, config, layer.Bc().enable3D);
    }

    public static String describeIncompatibilityFor(TextLayer layer, TextMotions2 config, boolean selected3D) {
        // A null result means compatible; otherwise it is the motion id to report.
        if (!usesMotion(config, selected3D)) return null;
        String motionId = TextMotionUtils.findFirstMotionName(config, true);
        if (motionId == null) return null;
        AnimatableState<?> thickness = layer.Bc().findAnimatableState("thick");
        if (thickness == null) return null;
        // A constant non-zero thickness is a conflict without sampling any time.
        if (isConstant(thickness)) return motionId;
        AnimatableState clone = thickness.clone();
        DelegatingAnimatable owner = new DelegatingAnimatable(layer.a);
        // Wraps the cloned state in a float or point animatable, chosen by the default value's
        // type, so it can be sampled by progress and by time.
        AnimatableValue<?, ?> value = clone.defaultValue instanceof Float
                ? new FloatAnimatable(owner, clone)
                : new PointFAnimatable(owner, clone);
        double currentFrame = layer.getCurrentKeyframeTime();
        double start = layer.getInPoint();
        double end = layer.getEndTime();
        // The current frame must fall in the start-inclusive, end-exclusive range before its value
        // is checked.
        if (currentFrame >= start && currentFrame < end
                && isNonZero(value.getValueAtProgress(layer.getCurrentProgress()))) {
            return motionId;
        }
        // Otherwise look for a non-zero value in each keyframe run inside the layer's range.
        if (layer.hasTimeEffects() || layer.getContainerParent() == null || !layer.getContainerParent().nd()
                || layer.getContainerParent().hasTimeEffects()) {
            return null;
        }
        List<? extends Keyframe<?>> keyframes = value.getKeyframes();
        for (int index = 0; index < keyframes.size(); index++) {
            // Each run is clipped to the layer range, and the last one ends at the range end; with
            // range 0 to 100 and keyframes at 20 and 60, times 20, 40, 60 and 80 are sampled.
            double runStart = Math.max(start, keyframes.get(index).getStartTime());
            double runEnd = Math.min(end, index + 1 < keyframes.size()
                    ? keyframes.get(index + 1).getStartTime() : end);
            if (runStart < runEnd
                    && (isNonZero(value.getValueAtTime(runStart))
                    || isNonZero(value.getValueAtTime(runStart + (runEnd - runStart) / 2d)))) {
                return motionId;
            }
        }
        return null;
    }

    public static void requireCompatible(TextLayer layer, TextMotions2 config, boolean selected3D) {
        String motionId = describeIncompatibilityFor(layer, config, selected3D);
        if (motionId != null) throw new TextMotionCompatibilityException(motionId);
    }

    public static void checkLayerCompatible(Layer layer,
                                            float startX, float startY, double frame) {
        // Zero start thickness, a layer failing is3D, or a frame outside the start-inclusive,
        // end-exclusive range needs no check.
        if (!(layer instanceof TextLayer) || (startX == 0 && startY == 0)
                || !layer.is3D() || frame < layer.getInPoint() || frame >= layer.getEndTime()) {
            return;
        }
        String motionId = TextMotionUtils.findFirstMotionName(((TextLayer) layer).Ec(), true);
        if (motionId != null) {
            throw new TextMotionCompatibilityException(motionId);
        }
    }

    public static void checkState(LayerState state) {
        if (!(state instanceof TextLayerState)) return;
        // The motion config is read from its own static property as JSON.
        String json = (String) state.getStaticObjectProperty("text_motion_v1", String.class);
        if (json == null) return;
        TextMotions2 config;
        try {
            config = JSON.parseObject(json, TextMotions2.class);
        } catch (RuntimeException ignored) {
            return;
        }
        if (config == null || !config.validate().isEmpty()
                || !usesMotion(config, state.enable3D)) return;
        String motionId = TextMotionUtils.findFirstMotionName(config, true);
        // Only the constant test applies here; a missing thickness state makes isConstant false.
        if (motionId != null && isConstant(state.findAnimatableState("thick"))) {
            throw new TextMotionCompatibilityException(motionId);
        }
    }
}
