/*
 * Supplies a keyframe whose value is a shader creator, with its own shader-specific saved state.
 */
package com.airbnb.lottie.value;

import app.animation.animatable.AnimatableValue;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.ShaderKeyframeState;

public class ShaderKeyframe extends Keyframe<ShaderKeyframeAnimation.ShaderCreator>
{
	public ShaderKeyframe(Layer layer, AnimatableValue<  ShaderKeyframeAnimation.ShaderCreator,?> animatableValue,@Nullable ShaderKeyframeAnimation.ShaderCreator startValue, @Nullable InterpolatorItem interpolator, long time)
	{
		// layer.a, not the layer itself, is what the base constructor receives.
		super(layer.a, animatableValue, startValue, interpolator, time);
	}

	@Override
	public KeyframeState createKeyframeState()
	{
		return new ShaderKeyframeState();
	}

	@Override
	public boolean isStatic()
	{
		// Reports non-static whatever its start and end values are.
		return false;
	}
}
