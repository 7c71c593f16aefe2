/*
 * Narrows BaseKeyframeAnimation to animations whose keyframe type and result type are the same.
 * The base class's no-argument getValue relies on this when it casts its result.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;

public abstract class ObjectKeyframeAnimation<T>
        extends BaseKeyframeAnimation<T, T>{

    public ObjectKeyframeAnimation(AnimatableValue<T, ?> value) {
        super(value);
    }

    public ObjectKeyframeAnimation(AnimatableValue<T, ?> value, long id) {
        super(value, id);
    }


}
