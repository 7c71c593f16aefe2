/*
 * Holds one text animator's keyframe animations and range selector, registers them with a text
 * layer, and uses them to fill LayerTransform slots and to transform single characters. attach
 * stores the weak layer reference, and getCharacterCount, getRangeBounds, mergeInto and
 * removeSpacingAnimation read that reference without a null check, so they need attach to have run
 * first. addAnimation, removeAnimation and detachAnimations do nothing while there is no live
 * layer. When a character is transformed, each transform part is weighted by how much of the
 * character span overlaps the clamped selector range, so a span outside the range is left
 * untouched.
 */
package app.anim;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.animatable.AnimatableTextProperties;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.model.layer.TextRenderLayer;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.sellelix.math.Matrix4;
import animation.keyframe.WorldCoordinates;
import layout.ae.effects.TransformEffect;

import java.lang.ref.WeakReference;

/**
 * AE text animator.
 */
public class TextAnimator {

    public final AnimatableTextProperties pathData;
    public final long index;

    /**
     * Must be assigned before attach, which reads all three of its animations unconditionally, and
     * before any of the range queries below.
     */
    @NonNull
    public RangeSelectorProperties rangeProperties;

    @Nullable
    public IntegerKeyframeAnimation fillOpacity;
    @Nullable
    public IntegerKeyframeAnimation strokeOpacity;
    @Nullable
    public com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation fillColor;
    @Nullable
    public com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation strokeColor;

    public PointFKeyframeAnimation strokeWidth;
    @NonNull
    public ShaderKeyframeAnimation textSpacing;

    @Nullable
    public PureTransformKeyframeAnimation transform;

    @Nullable
    public IntKeyframeAnimation blur;

    /**
     * Assigned only in attach and held weakly, so the animator does not keep the layer reachable.
     */
    public WeakReference<TextRenderLayer> layerRef;

    /**
     * Sets only index and pathData; rangeProperties and every animation field stay null until
     * assigned from outside.
     */
    public TextAnimator(long index, AnimatableTextProperties properties) {
        this.index = index;
        pathData = properties;
    }

    /**
     * Adds the animation only if the layer does not already hold it, then calls setProgress with the layer progress, the
     * same step attach ends with.
     */
    public void addAnimation(BaseKeyframeAnimation<?, ?> animation) {
        if (animation != null) {
            WeakReference<TextRenderLayer> ref = layerRef;
            if (ref != null) {
                TextRenderLayer l = ref.get();
                if (l != null) {
                    if (!l.containsKeyframe(animation)) {
                        l.addKeyframe(animation);
                    }

                    l.setProgress(l.getProgress());
                }
            }
        }
    }

    /**
     * Adds each non-null animation to the layer. Of the three range animations, only endAnimation
     * is checked with containsKeyframe first, while offsetAnimation and startAnimation are added
     * directly.
     */
    public void attach(TextRenderLayer layer) {
        layerRef = new WeakReference<>(layer);

        if (!layer.containsKeyframe(rangeProperties.endAnimation)) {
            layer.addKeyframe(rangeProperties.endAnimation);
        }
        layer.addKeyframe(rangeProperties.offsetAnimation);
        layer.addKeyframe(rangeProperties.startAnimation);
        if (fillOpacity != null) {
            layer.addKeyframe(fillOpacity);
        }
        if (strokeOpacity != null) {
            layer.addKeyframe(strokeOpacity);
        }
        if (fillColor != null) {
            layer.addKeyframe(fillColor);
        }
        if (strokeColor != null) {
            layer.addKeyframe(strokeColor);
        }
        if (strokeWidth != null) {
            layer.addKeyframe(strokeWidth);
        }
        if (textSpacing != null) {
            layer.addKeyframe(textSpacing);
        }
        // transform registers its own parts through addAnimations instead of being added as one
        // keyframe.
        if (transform != null) {
            transform.addAnimations(layer);
        }
        if (blur != null) {
            layer.addKeyframe(blur);
        }
        // Runs after every addition above, so the setProgress call comes after all of the new
        // keyframes are on the layer.
        layer.setProgress(layer.getProgress());
    }

    /**
     * Fills each LayerTransform slot that is still empty from one of this animator's animations
     * and records this animator as that slot's owner, so slots taken by an earlier call are kept.
     * The pairing is fixed: textSpacing to fillShader, fillOpacity to fillColor, strokeOpacity to
     * strokeColor, fillColor to strokeWidth, strokeColor to tracking, strokeWidth to lineSpacing
     * and blur to opacity.
     */
    public void applyTo(@NonNull LayerTransform layer) {
        // Fill shader and fill color are taken only while both are empty, so one animator never
        // ends up owning just one of the pair.
        if (!layer.hasFillShader() && layer.fillColor == null) {
            if (textSpacing != null) {
                layer.fillShader = textSpacing;
                layer.fillShaderRange = this;
            }
        }
        // hasFillShader is checked again after the shader step above, because that step may have
        // just set fillShader.
        if (fillOpacity != null && layer.fillColor == null && !layer.hasFillShader()) {
            layer.fillColor = fillOpacity;
            layer.fillColorRange = this;
        }
        if (layer.strokeColor == null && strokeOpacity != null) {
            layer.strokeColor = strokeOpacity;
            layer.strokeColorRange = this;
        }
        if (layer.strokeWidth == null && fillColor != null) {
            layer.strokeWidth = fillColor;
            layer.strokeWidthRange = this;
        }
        if (layer.tracking == null && strokeColor != null) {
            layer.tracking = strokeColor;
            layer.trackingRange = this;
        }
        if (layer.lineSpacing == null && strokeWidth != null) {
            layer.lineSpacing = strokeWidth;
            layer.lineSpacingRange = this;
        }
        if (layer.opacity == null && blur != null) {
            layer.opacity = blur;
            layer.opacityRange = this;
        }
    }

    /**
     * Copies this animator's animations into the slots of into that are still null. For each slot,
     * it compares the h2 result for the owner recorded on layer with pos, the h2 result for this
     * animator, and takes the slot only when the recorded value is greater. For example, with pos
     * 1, a recorded value of 3 hands the slot to this animator, and a recorded value of 0 leaves
     * it empty.
     */
    public void mergeInto(LayerTransform layer, @NonNull LayerTransform into) {
        TextRenderLayer l = layerRef.get();
        int pos = l.h2(this);
        // The fill color slot is the only one that also accepts a recorded value of -1. Every
        // other slot requires the matching slot on layer to be set, or, for stroke color, its
        // recorded range.
        if (fillOpacity != null && into.fillColor == null) {
            int indexOf = l.h2(layer.fillColorRange);
            if (indexOf == -1 || indexOf > pos) {
                into.fillColor = fillOpacity;
                into.fillColorRange = this;
            }
        }
        if (!into.hasFillShader() && layer.hasFillShader()) {
            if (l.h2(layer.fillShaderRange) > pos) {
                into.fillShader = textSpacing;
                into.fillShaderRange = this;
            }
        }

        if (into.strokeColor == null) {
            if (layer.strokeColorRange != null && l.h2(layer.strokeColorRange) > pos) {
                into.strokeColor = strokeOpacity;
                into.strokeColorRange = this;
            }
        }
        if (into.strokeWidth == null && layer.strokeWidth != null) {
            if (l.h2(layer.strokeWidthRange) > pos) {
                into.strokeWidth = fillColor;
                into.strokeWidthRange = this;
            }
        }
        if (into.tracking == null && layer.tracking != null) {
            if (l.h2(layer.trackingRange) > pos) {
                into.tracking = strokeColor;
                into.trackingRange = this;
            }
        }
        if (into.lineSpacing == null && layer.lineSpacing != null) {
            if (l.h2(layer.lineSpacingRange) > pos) {
                into.lineSpacing = strokeWidth;
                into.lineSpacingRange = this;
            }
        }
        if (into.opacity == null && layer.opacity != null) {
            if (l.h2(layer.opacityRange) > pos) {
                into.opacity = blur;
                into.opacityRange = this;
            }
        }
    }

    /**
     * Adds the offset to the start value and clamps the sum to 0..100 before passing it to
     * TextLayer.Ad with the text length. For example, start 30 with offset 80 gives 110, clamped
     * to 100, and start 20 with offset -40 gives 0. Returns 0 when doc is null.
     */
    public int getCharacterCount() {
        int offset = rangeProperties.offsetAnimation.getCurrentValue();
        int start = rangeProperties.startAnimation.getCurrentValue() + offset;
        if (start < 0) {
            start = 0;
        } else if (start > 100) {
            start = 100;
        }
        DocumentData doc = layerRef.get().J1();
        if (doc == null) {
            return 0;
        }
        return TextLayer.Ad(start, doc.text.length());
    }

    /**
     * Clamps start plus offset and end plus offset to 0..100, as getCharacterCount does. It then
     * converts start with TextLayer.Ad and end with TextLayer.zd against the text length and asks
     * the document for the bounds between them, returning an empty Rect when doc is null.
     */
    @NonNull
    public Rect getRangeBounds() {
        DocumentData doc = layerRef.get().J1();
        if (doc == null) {
            return new Rect();
        }
        int offset = rangeProperties.offsetAnimation.getCurrentValue();
        int start = rangeProperties.startAnimation.getCurrentValue() + offset;
        int end = rangeProperties.endAnimation.getCurrentValue() + offset;
        if (start < 0) {
            start = 0;
        } else if (start > 100) {
            start = 100;
        }
        if (end < 0) {
            end = 0;
        } else if (end > 100) {
            end = 100;
        }
        return doc.getPartBound(
            TextLayer.Ad(start, doc.text.length()),
            TextLayer.zd(end, doc.text.length()));
    }

    /**
     * Copies the raw current values into a TextSelectorRange, using 0 for any null value. Offset
     * and clamping are applied later, inside TextSelectorRange.
     */
    @NonNull
    public TextSelectorRange getRangeSelector() {
        Integer ss = rangeProperties.startAnimation.getCurrentValue();
        Integer es = rangeProperties.endAnimation.getCurrentValue();
        Integer os = rangeProperties.offsetAnimation.getCurrentValue();
        return new TextSelectorRange(ss != null ? ss : 0, es != null ? es : 0, os != null ? os : 0);
    }

    /**
     * Uses the document's bounds for the one-character span pos to pos + 1 as the rect that anchor
     * placement works from.
     */
    public void transformCharacter(
        @Nullable WorldCoordinates w, @NonNull Matrix m, @Nullable Matrix4 tranceM,
        @NonNull DocumentData doc, int pos, int start, int end) {
        transformCharacterWithRect(w, m, tranceM, doc, doc.getPartBound(pos, pos + 1), pos, start, end);
    }

    /**
     * Applies the transform to the 2D matrix m, and also to tranceM when both tranceM and w are
     * given. Every weighted part is scaled by f, the overlap ratio of start..end with the clamped
     * selector range.
     */
    public void transformCharacterWithRect(
        @Nullable WorldCoordinates w, @NonNull Matrix m, @Nullable Matrix4 tranceM,
        @NonNull DocumentData doc, @NonNull Rect charRect, int pos, int start, int end) {
        TextSelectorRange r = getRangeSelector();
        Point3D pos1;
        float tx, ty;

        // With f 0 the span lies outside the range and nothing changes. With f 1 the full
        // transform is applied, and with f 0.5 a position of (40, 10) becomes (20, 5).
        float f = r.getOverlapRatio(start, end);
        if (f == 0) {
            return;
        }
        PureTransformKeyframeAnimation tra = transform;
        if (tra == null) {
            return;
        }
        // Position is post-concatenated, so it moves the character after all the pre-concatenated
        // steps below; its z part only reaches the 3D matrix.
        if (tra.position != null) {
            Point3D v = tra.position.getCurrentValue();
            if (v.x != 0 || v.y != 0 || v.z != 0) {
                tx = v.x * f;
                ty = v.y * f;
                m.postTranslate(tx, ty);
                if (tranceM != null && w != null) {
                    TransformEffect.translateMatrix(
                        tranceM,
                        w.toScreenX(tx),
                        w.toScreenY(ty),
                        w.scaleX(v.z * f));
                }
            }
        }
        // The pivot pos1 is the anchor multiplied by the character rect's size and shifted to its
        // corner. For example, anchor (0.5, 0.5) on a rect at left 10, top 0, 20 wide and 40 high
        // gives (20, 20).
        if (tra.anchor != null) {
            pos1 = new Point3D();
            AnchorPoint v = tra.anchor.getCurrentValue();
            pos1.set(v.getAnchorPoint());
            pos1.x *= charRect.width();
            pos1.y *= charRect.height();
            pos1.x += charRect.left;
            pos1.y += charRect.top;

            // The adjust offsets are applied as given, without the f weighting that position
            // receives.
            if (v.getAdjustX() != 0 || v.getAdjustY() != 0 || v.getAdjustZ() != 0) {
                m.preTranslate(v.getAdjustX(), v.getAdjustY());
                if (tranceM != null && w != null) {
                    tranceM.translate(w.toScreenX(v.getAdjustX()), w.toScreenY(v.getAdjustY()), 0);
                }
            }
        } else {
            pos1 = new Point3D();
        }
        PointF pos2 = null;
        float pos2z = 0;
        // tranceM is moved to the mapped pivot here and moved back by the last step, so the 3D
        // rotation, skew and scale act around the pivot. pos2 is only set under this same
        // condition, and the closing translate checks it again.
        if (tranceM != null && w != null) {
            pos2 = w.mapPoint(pos1.x, pos1.y);
            pos2z = w.toScreenX(pos1.z);
            tranceM.translate(pos2.x, pos2.y, pos2z);
        }

        if (tra.rotation != null) {
            Point3D v = tra.rotation.getCurrentValue();

            // Each 2D step is wrapped in a translate to pos1 and back, so it acts around the
            // pivot. Because the last pre-concatenation applies first, a point is scaled, then
            // skewed, then rotated, then shifted by the adjust. The 2D matrix only takes the z
            // rotation, for example 90 degrees with f 0.5 gives 45.
            if (v.z != 0) {
                m.preTranslate(pos1.x, pos1.y);
                m.preRotate(v.z * f);
                m.preTranslate(-pos1.x, -pos1.y);
            }
            if (tranceM != null) {
                if (v.x != 0 || v.y != 0 || v.z != 0) {
                    TransformEffect.rotateMatrix(tranceM, v.x * f, v.y * f, v.z * f);
                }
            }
        }

        if (tra.skew != null) {
            SkewXY v = tra.skew.getCurrentValue();
            // A static skew with both angles zero is skipped, while an animated skew is always
            // applied. Float.MAX_VALUE on either axis is read as 0 before the f weighting.
            if (!tra.skew.isStatic() || (v.getYRotation() != 0 || v.getXRotation() != 0)) {
                if (v.getXRotation() != Float.MAX_VALUE) {
                    tx = v.getXRotation();
                } else {
                    tx = 0;
                }
                if (v.getYRotation() != Float.MAX_VALUE) {
                    ty = v.getYRotation();
                } else {
                    ty = 0;
                }
                tx *= f;
                ty *= f;

                m.preTranslate(pos1.x, pos1.y);
                m.preSkew(tx, ty);
                m.preTranslate(-pos1.x, -pos1.y);
                if (tranceM != null) {
                    TransformEffect.skewMatrix(tranceM, tx, ty);
                }
            }
        }
        if (tra.scale != null) {
            Point3D v = tra.scale.getCurrentValue();
            if (v.x != 1 || v.y != 1 || v.z != 1) {
                m.preTranslate(pos1.x, pos1.y);

                float scaleX = PureTransformKeyframeAnimation.minAbsScale(v.x);
                float scaleY = PureTransformKeyframeAnimation.minAbsScale(v.y);
                float scaleZ = PureTransformKeyframeAnimation.minAbsScale(v.z);
                // a zero scale on any axis collapses all axes
                if (scaleX == 0) {
                    scaleY = scaleZ = 0;
                } else if (scaleY == 0) {
                    scaleX = scaleZ = 0;
                } else if (scaleZ == 0) {
                    scaleX = scaleY = 0;
                }

                // Each axis moves from 1 toward its target by f: target 2 with f 0.5 gives 1.5,
                // target 0 with f 0.5 gives 0.5, and f 1 gives the target.
                scaleX = 1 + ((scaleX - 1) * f);
                scaleY = 1 + ((scaleY - 1) * f);
                scaleZ = 1 + ((scaleZ - 1) * f);

                m.preScale(scaleX, scaleY);
                m.preTranslate(-pos1.x, -pos1.y);
                if (tranceM != null) {
                    tranceM.scale(scaleX, scaleY, scaleZ);
                }
            }
        }
        if (tranceM != null && w != null) {
            tranceM.translate(-pos2.x, -pos2.y, -pos2z);
        }
    }

    /**
     * Anchor (transform.anchor) alone does not count, since it only positions the other transform
     * parts.
     */
    public boolean hasAnimations() {
        // Only checks whether fields are non-null, not their values, so a constant animation still
        // counts.
        if (fillOpacity != null || strokeOpacity != null || strokeWidth != null || fillColor != null || strokeColor != null || textSpacing != null) {
            return true;
        }
        if (transform != null) {
            if (transform.position != null || transform.scale != null || transform.rotation != null
                || transform.skew != null) {
                return true;
            }
        }
        return blur != null;
    }


    /**
     * Returns false once the TextLayer.zd result for the clamped end is at or before start.
     * Otherwise it returns true only when index is at or past the TextLayer.Ad result for the
     * clamped start.
     */
    public boolean isCharacterVisible(int start, int index, int totalLen) {
        TextSelectorRange r = getRangeSelector();
        int rs = r.getStartClamped();
        int re = r.getEndClamped();
        int begin = TextLayer.Ad(rs, totalLen);
        if (TextLayer.zd(re, totalLen) <= start) {
            return false;
        }
        return index >= begin;
    }

    public boolean isCharacterInRange(int index, int totalLen) {
        return getRangeSelector().covers(index, totalLen);
    }

    /**
     * Leaves the field that held the animation unchanged and does nothing when the animation is
     * null or the layer is missing or collected.
     */
    public void removeAnimation(BaseKeyframeAnimation<?, ?> animation) {
        if (animation != null) {
            WeakReference<TextRenderLayer> r = this.layerRef;
            if (r != null) {
                com.airbnb.lottie.model.layer.BaseLayer l = r.get();
                if (l != null) {
                    l.removeKeyframe(animation);
                }
            }
        }
    }

    /**
     * Removes each non-null animation by its id and nulls its field, but only while the layer is
     * still reachable; with no layer, all fields stay as they are. The range selector animations
     * are not removed.
     */
    public void detachAnimations() {
        WeakReference<TextRenderLayer> r = this.layerRef;
        com.airbnb.lottie.model.layer.BaseLayer l = r != null ? r.get() : null;
        if (l != null) {
            if (fillOpacity != null) {
                l.removeKeyframeById(fillOpacity.id);
                fillOpacity = null;
            }
            if (strokeOpacity != null) {
                l.removeKeyframeById(strokeOpacity.id);
                strokeOpacity = null;
            }
            if (fillColor != null) {
                l.removeKeyframeById(fillColor.id);
                fillColor = null;
            }
            if (transform != null) {
                transform.removeAnimations(l);
                transform = null;
            }
            if (blur != null) {
                l.removeKeyframeById(blur.id);
                blur = null;
            }
            if (textSpacing != null) {
                l.removeKeyframeById(textSpacing.id);
                textSpacing = null;
            }
            if (strokeColor != null) {
                l.removeKeyframeById(strokeColor.id);
                strokeColor = null;
            }
            if (strokeWidth != null) {
                l.removeKeyframeById(strokeWidth.id);
                strokeWidth = null;
            }
        }
    }

    /**
     * Once spacing is gone, an animator that hasAnimations no longer counts, such as one whose
     * transform holds only an anchor, drops its remaining animations through detachAnimations.
     */
    public void removeSpacingAnimation() {
        com.airbnb.lottie.model.layer.BaseLayer l = layerRef.get();
        if (l != null) {
            if (textSpacing != null) {
                l.removeKeyframeById(textSpacing.id);
                textSpacing = null;
            }
            if (!hasAnimations()) {
                detachAnimations();
            }
        }
    }
}
