package app.animation.animatable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

import app.util2.ActionDispatcher;

/**
 * One animatable property of a layer: either a single static value or a list of keyframes, kept
 * in step with its persisted state. V is the keyframe value type, O the type the value animation
 * produces. BaseAnimatableValue is the implementation.
 */
public interface AnimatableValue<V, O> {

    /**
     * Told about changes to the keyframes of one animatable value, on the UI thread.
     */
    interface AnimatableListener<V> {
        void onAddKeyframe(Keyframe<V> keyframe);

        void onRemoveKeyframe(Keyframe<V> keyframe);

        /** Keyframes changed in another way: replaced, cleared, retimed or reordered. */
        void onOtherKeyframeChanges();

        /** The value switched between static and animated. */
        void onAnimatableChange(boolean animated);
    }

    AnimatableState<V> getState();

    long getStateId();

    boolean isStatic();

    boolean isAnimating();

    void setStaticValue(V value);

    void updateKeyframes(List<Keyframe<V>> keyframes);

    void setModified(boolean modified);

    List<Keyframe<V>> copyKeyframes();

    void removeAllKeyframes();

    List<Keyframe<V>> getKeyframes();

    void insertKeyframe(Keyframe<V> keyframe, int index);

    void addKeyframe(Keyframe<V> keyframe);

    boolean removeKeyframe(Keyframe<V> keyframe);

    V getValueAtProgress(float progress);

    V getValueAtTime(double compTime);

    void resetToSingleStaticValue();

    int keyframeCount();

    Keyframe<V> getKeyframeAtProgress(float progress);

    Keyframe<V> removeKeyframesAt(double frame);

    Keyframe<V> getKeyframe(int index);

    Keyframe<V> findKeyframeAt(double frame);

    void refreshKeyframes();

    V getStartValue();

    /** redrawMode is one of LottieComposition.RedrawType. */
    void setAnimated(boolean animated, double toTime, int redrawMode);

    void setAnimatedNow(boolean animated, int redrawMode);

    void replaceWithKeyframe(Keyframe<V> keyframe);

    void setContinuous(boolean continuous);

    boolean isContinuous();

    <T extends BaseKeyframeAnimation<V, O>> T getValueAnimation();

    ActionDispatcher<AnimatableListener<V>> getListeners();
}
