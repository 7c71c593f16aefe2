/*
 * Decides whether an animation keeps something on screen for its whole duration, by sampling it
 * one frame step at a time. isCompositionVisible builds one visibility test for each image or
 * solid layer that passes isRenderable and has a usable frame range. It passes those tests, with
 * the composition's time-to-progress curve, to isVisibleInRange, which samples the curve and keeps
 * a layer only while its test passes. Bad input, a thrown error or a count over a cap gives false.
 */
package app.encode;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.SolidLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AnimationFrames {
	/**
	 * Caps the sampling loop, so a duration that needs more steps than this returns false.
	 */
	private static final int MAX_FRAME_SAMPLES = 10_000;
	private static final int MAX_LOTTIE_LAYERS = 1024;

	public interface TimeCurve {
		float valueAt(double timeMs);
	}

	public interface FloatPredicate {
		boolean test(float value);
	}

	public static boolean isVisibleInRange(double durationMs, double frameTimeMs,
						   TimeCurve curve, List<FloatPredicate> visiblePredicates) {
		if (!Double.isFinite(durationMs) || durationMs <= 0d
				|| !Double.isFinite(frameTimeMs) || frameTimeMs <= 0d
				|| visiblePredicates.isEmpty() || visiblePredicates.size() > MAX_LOTTIE_LAYERS) {
			return false;
		}

		// A layer drops out the first time its test fails and never comes back, so true means one
		// single layer passed at every sample.
		boolean[] active = new boolean[visiblePredicates.size()];
		Arrays.fill(active, true);
		double sampleTimeMs = 0d;
		double currentTimeMs = 0d;
		for (int i = 0; i < MAX_FRAME_SAMPLES; i++) {
			float value = curve.valueAt(sampleTimeMs);
			if (!Float.isFinite(value)) {
				return false;
			}

			boolean anyVisible = false;
			for (int layerIndex = 0; layerIndex < active.length; layerIndex++) {
				active[layerIndex] = active[layerIndex]
						&& visiblePredicates.get(layerIndex).test(value);
				anyVisible |= active[layerIndex];
			}
			if (!anyVisible) {
				return false;
			}

			if (currentTimeMs >= durationMs) {
				return true;
			}
			// Example with duration 100 and frame time 40: samples fall at 0, 40 and 80, then at
			// 99, while currentTimeMs becomes 100; the next pass then returns true.
			sampleTimeMs = currentTimeMs + frameTimeMs;
			// Catches overflow, and a step too small to move the time forward in double precision.
			if (!Double.isFinite(sampleTimeMs) || sampleTimeMs <= currentTimeMs) {
				return false;
			}
			if (sampleTimeMs < durationMs) {
				currentTimeMs = sampleTimeMs;
			} else {
				// the last sample is taken just before the end
				sampleTimeMs = durationMs - 1.0;
				currentTimeMs = durationMs;
			}
		}
		return false;
	}

	public static boolean isCompositionVisible(final CompositionModel composition,
										double durationMs, double frameTimeMs) {
		try {
			if (composition == null || composition.hasTimeEffects()) {
				return false;
			}
			List<Layer> layers = composition.getLayers();
			List<FloatPredicate> visiblePredicates = new ArrayList<>();
			// The list stays locked while its size is checked and the start and end frames are
			// read, so all predicates come from one view of it.
			synchronized (layers) {
				if (layers.size() > MAX_LOTTIE_LAYERS) {
					return false;
				}
				for (Layer layer : layers) {
					if (!isRenderable(layer, composition)) {
						continue;
					}
					float startFrame = layer.getInPointFrame();
					float endFrame = layer.getEndFrame();
					if (!Float.isFinite(startFrame) || !Float.isFinite(endFrame)
							|| startFrame >= endFrame) {
						continue;
					}
					// The lambda gets the curve's value, not a time, and passes when the layer's
					// frame for it is finite and in the half-open range [start, end).
					visiblePredicates.add(timeMs -> {
						float frame = layer.frameOfTime(timeMs);
						return Float.isFinite(frame) && frame >= startFrame && frame < endFrame;
					});
				}
			}
			// If no layer qualified, the list is empty and this returns false.
			return isVisibleInRange(durationMs, frameTimeMs,
					timeMs -> composition.timeToProgress(timeMs), visiblePredicates);
		} catch (RuntimeException error) {
			return false;
		}
	}

	/**
	 * Accepts only image or solid layers whose container is this very composition (reference
	 * equality), that are visible and not music layers, and that have no matte, no 3D and no time
	 * effects.
	 */
	public static boolean isRenderable(Layer layer, CompositionModel composition) {
		return layer != null
				&& (layer instanceof ImageLayer || layer instanceof SolidLayer)
				&& layer.getContainerParent() == composition
				&& layer.isVisible()
				&& !(layer instanceof ImageLayer && ((ImageLayer) layer).isMusicLayer())
				&& layer.getMatteLayer() == null
				&& !layer.is3D()
				&& !layer.hasTimeEffects();
	}
}
