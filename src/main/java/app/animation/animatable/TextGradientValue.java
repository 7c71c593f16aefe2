/*
 * Supplies a linear-gradient shader for text, driven by three animated values: the gradient
 * colors, and start and end points given as fractions of a bounds rectangle. Its states live in
 * the text properties' state container under three fixed keys; create reads them and
 * addAnimatableStates writes them. Each value gets its own keyframe animation, and every getter or
 * shader build first seeks those animations to the layer's current progress. The layer and text
 * properties are held weakly, and shader creation returns null once either has been collected.
 */
package app.animation.animatable;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;

import app.render.CacheKey2;
import app.util2.AppLogger;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.BaseAnimatablesState;
import com.airbnb.lottie.value.Keyframe;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class TextGradientValue implements com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation.ShaderCreator {

    /**
     * Weak so that this value does not keep the layer alive.
     */
    public final WeakReference<com.airbnb.lottie.model.layer.TextLayer> layer;
    public WeakReference<AnimatableTextProperties> textProperties;

    public GradientColorAnimatable colorValue;
    /**
     * Each animation is derived from the animatable beside it and must be recreated whenever that
     * animatable is replaced, as copy does.
     */
    public com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation colorKeyframeAnimation;

    public PointFAnimatable startValue;
    public com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation startAnimation;

    public PointFAnimatable endValue;
    public com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation endAnimation;


    /**
     * Returns null when no gradient color state is stored. A missing start or end state is logged
     * and replaced by a static (0,0), which places that end at the bounds' top-left corner.
     */
    public static TextGradientValue create(com.airbnb.lottie.model.layer.TextLayer layer, AnimatableTextProperties textProperties) {
        BaseAnimatablesState ats = textProperties.textState;
        TextGradientValue value = null;
        AnimatableState<GradientColor> colorState = (AnimatableState<GradientColor>) ats.findAnimatableState("textgradient_color");
        if (colorState != null) {
            GradientColorAnimatable colorValue = new GradientColorAnimatable(layer.a, colorState);
            AnimatableState<PointF> startState = (AnimatableState<PointF>) ats.findAnimatableState("textgradient_start");
            PointFAnimatable startValue;
            if (startState != null) {
                startValue = new PointFAnimatable(layer.a, startState);
            } else {
                AppLogger.error("AnimatableTextGradient", "failed to find gradient text start state");
                startValue = new PointFAnimatable(layer.a, new PointF(0, 0));
            }
            AnimatableState<PointF> endState = (AnimatableState<PointF>) ats.findAnimatableState("textgradient_end");
            PointFAnimatable endValue;
            if (endState != null) {
                endValue = new PointFAnimatable(layer.a, endState);
            } else {
                AppLogger.error("AnimatableTextGradient", "failed to find gradient text endpt state");
                endValue = new PointFAnimatable(layer.a, new PointF(0, 0));
            }

            value = new TextGradientValue(layer, textProperties, colorValue, startValue, endValue);
        }

        return value;
    }

    /**
     * Scratch points reused by create to hold absolute start and end coordinates; they are
     * overwritten on every call.
     */
    public PointF startPoint = new PointF();
    public PointF endPoint = new PointF();

    /**
     * Takes prebuilt animatables and derives their animations immediately, so the value is ready
     * to draw.
     */
    public TextGradientValue(com.airbnb.lottie.model.layer.TextLayer layer, AnimatableTextProperties textProperties, GradientColorAnimatable color, PointFAnimatable start, PointFAnimatable end) {
        this.colorValue = color;
        this.textProperties = new WeakReference<>(textProperties);
        startValue = start;
        endValue = end;

        this.colorKeyframeAnimation = (com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation) this.colorValue.createAnimation();
        this.startAnimation = (com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation) this.startValue.createAnimation();
        this.endAnimation = (com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation) this.endValue.createAnimation();

        this.layer = new WeakReference<>(layer);
    }

    /**
     * Builds static animatables from plain values, passing timeCoefficient to each, and then
     * builds their animations.
     */
    public TextGradientValue(com.airbnb.lottie.model.layer.TextLayer layer, AnimatableTextProperties textProperties, GradientColor color, PointF start, PointF end, double timeCoefficient) {
        this.colorValue = new GradientColorAnimatable(layer.a, color, timeCoefficient);
        this.textProperties = new WeakReference<>(textProperties);

        startValue = new PointFAnimatable(layer.a, start, timeCoefficient);
        endValue = new PointFAnimatable(layer.a, end, timeCoefficient);

        this.colorKeyframeAnimation = (com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation) this.colorValue.createAnimation();
        this.startAnimation = (com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation) this.startValue.createAnimation();
        this.endAnimation = (com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation) this.endValue.createAnimation();

        this.layer = new WeakReference<>(layer);
    }

    /**
     * Leaves the colors, points and animations null; copy fills them right after using this
     * constructor.
     */
    public TextGradientValue(com.airbnb.lottie.model.layer.TextLayer layer, AnimatableTextProperties textProperties) {
        this.textProperties = new WeakReference<>(textProperties);
        this.layer = new WeakReference<>(layer);
    }

    /**
     * Copies each animatable onto newLayer.a, recreates the animations from the copies, and
     * registers the copies in the given text properties' state.
     */
    public TextGradientValue copy(com.airbnb.lottie.model.layer.TextLayer newLayer, AnimatableTextProperties textProperties) {
        TextGradientValue dstValue = new TextGradientValue(newLayer, textProperties);
        dstValue.colorValue = (GradientColorAnimatable) this.colorValue.copy(newLayer.a);
        dstValue.startValue = (PointFAnimatable) this.startValue.copy(newLayer.a);
        dstValue.endValue = (PointFAnimatable) this.endValue.copy(newLayer.a);
        dstValue.colorKeyframeAnimation = (com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation) dstValue.colorValue.createAnimation();
        dstValue.startAnimation = (com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation) dstValue.startValue.createAnimation();
        dstValue.endAnimation = (com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation) dstValue.endValue.createAnimation();
        dstValue.addAnimatableStates(textProperties.textState);//注意每次copy都加会再次重复addAnimateableState
        return dstValue;
    }

    /**
     * Seeks the color animation to the layer's current progress before reading, so the result
     * follows playback.
     */
    public GradientColor getColor() {
        com.airbnb.lottie.model.layer.TextLayer l = layer.get();
        colorKeyframeAnimation.setProgress(l.getCurrentProgress());
        return colorKeyframeAnimation.getCurrentValue();
    }

    /**
     * Returns a fresh PointF, so callers may keep or change it without touching the animation's
     * value.
     */
    public PointF getEndPoint() {
        endAnimation.setProgress(layer.get().getCurrentProgress());
        PointF pt = new PointF();
        pt.set(endAnimation.getCurrentValue());
        return pt;
    }

    public PointF getStartPoint() {
        startAnimation.setProgress(layer.get().getCurrentProgress());
        PointF pt = new PointF();
        pt.set(startAnimation.getCurrentValue());
        return pt;
    }

    /**
     * The key captures the start point, end point and colors at the current progress. The points
     * are the raw fractions, not the bounds-mapped coordinates.
     */
    public CacheKey2 createKey() {
        GradientKey key = new GradientKey(getStartPoint(), getEndPoint(), getColor());
        return key;
    }

    /**
     * True if any of the three parts is not static.
     */
    public boolean hasAnimation() {
        return !startValue.isStatic() || !endValue.isStatic() || !colorValue.isStatic();
    }

    /**
     * Registers the animatables themselves under the keys that create reads;
     * removeAnimatableStates passes the same instances to undo this.
     */
    public void addAnimatableStates(BaseAnimatablesState ats) {
        ats.addAnimatableState("textgradient_color", colorValue);
        ats.addAnimatableState("textgradient_start", startValue);
        ats.addAnimatableState("textgradient_end", endValue);
    }

    public void removeAnimatableStates(BaseAnimatablesState ats) {
        ats.removeAnimatableState("textgradient_color", colorValue);
        ats.removeAnimatableState("textgradient_start", startValue);
        ats.removeAnimatableState("textgradient_end", endValue);
    }

    @Override
    public Shader create(Keyframe<Shader> keyframe, Matrix parentMatrix, float fillOrStroke, float startX, com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation animation, int alpha) {
        com.airbnb.lottie.model.layer.TextLayer l = layer.get();
        AnimatableTextProperties atp = textProperties.get();
        if (l == null || atp == null) {
            return null;
        }
        // All three animations are seeked to the same progress, taken from the layer, so the
        // colors and points agree.
        float drawProgress = layer.get().getCurrentProgress();

        colorKeyframeAnimation.setProgress(drawProgress);
        startAnimation.setProgress(drawProgress);
        endAnimation.setProgress(drawProgress);


        PointF spart = startAnimation.getCurrentValue();
        PointF epart = endAnimation.getCurrentValue();
        // The fractions map into the returned rectangle. For example, left 10, top 20, width 200,
        // height 50 and a start fraction of (0, 0.5) give a start point of (10, 45).
        Rect bounds = l.Wb(atp);
        startPoint.set(bounds.left + bounds.width() * spart.x, bounds.top + bounds.height() * spart.y);
        endPoint.set(bounds.left + bounds.width() * epart.x, bounds.top + bounds.height() * epart.y);


        GradientColor color = this.colorKeyframeAnimation.getCurrentValue();
        if (color == null) {
            return null;
        }

        // blend from the first keyframe's gradient, or from a gradient filled with the given alpha
        GradientColor gradientColor = null;
        if (animation != null) {
            // Only the first keyframe of the animation's animatable is checked. Only a
            // TextGradientValue there contributes colors, and those are copied so the blend does
            // not alter them.
            com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation.ShaderCreator creator = animation.getAnimatable().getKeyframe(0).getStartValue();
            if (creator instanceof TextGradientValue) {
                GradientColor gc = ((TextGradientValue) creator).getColor();
                gradientColor = new GradientColor(gc);
            }
        }
        if (gradientColor == null) {
            // The fallback keeps each color's RGB and replaces its alpha byte. With alpha 128
            // (0x80), 0xFF3366CC becomes 0x803366CC.
            int size = color.getSize();
            int[] colors = new int[size];
            for (int index = 0; index < size; index++) {
                colors[index] = (alpha << 24) | (color.getColors()[index] & 0x00FFFFFF);
            }
            gradientColor = new GradientColor(color.getPositions(), colors);
        }

        // lerp writes into intermediateColor from gradientColor toward color, with startX as the
        // fraction.
        GradientColor intermediateColor = new GradientColor(color);
        intermediateColor.lerp(gradientColor, color, startX);
        // CLAMP repeats the end colors beyond the start and end points.
        return new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, intermediateColor.getColors(), intermediateColor.getPositions(), Shader.TileMode.CLAMP);
    }

    /**
     * Equality and hash use all three fields, so PointF and GradientColor equality decide whether
     * two keys match.
     */
    public class GradientKey extends CacheKey2 {
        public final PointF startPoint;
        public final PointF endPoint;
        public final GradientColor color;

        public GradientKey(PointF startPoint, PointF endPoint, GradientColor color) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GradientKey that = (GradientKey) o;
            return Objects.equals(startPoint, that.startPoint) && Objects.equals(endPoint, that.endPoint) && Objects.equals(color, that.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startPoint, endPoint, color);
        }
    }


}
