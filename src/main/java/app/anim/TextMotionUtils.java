/*
 * Turns a motion effect's per-character state into canvas geometry and paint changes for animated
 * text. computeCharTransform samples a path point and converts it into offsets and a rotation,
 * which createMatrix2D and createMatrix3D wrap around a pivot. drawText layers clipping, a
 * backdrop, glow, blur, ghost copies, roller or tear bands, a gradient pass and a cursor bar, each
 * drawn through a caller-supplied CharRenderer that reads the shared fill and stroke paints. Other
 * helpers validate motions, pick a motion name, grow bounds to fit effects and re-lay out a
 * document after its text changes.
 */
package app.anim;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.animation.wrap.AnimationEngine.EffectState;
import app.animation.wrap.TextMotions2;
import app.animation.wrap.TextMotions2.MotionEffect;
import app.animation.wrap.TextPathUtils;
import app.animation.wrap.TextPathUtils.PathPoint;
import app.ui.TextLayoutUtils;
import animation.keyframe.WorldCoordinates;

import com.airbnb.lottie.sellelix.CharInfo;
import com.airbnb.lottie.model.DocumentData;
import com.sellelix.math.Matrix4;
import com.elrirel.data.MySize;

import java.util.ArrayList;
import java.util.List;

public final class TextMotionUtils
{
    /**
     * An implementation should draw with the same fill and stroke Paint objects that were passed
     * to drawText, because drawText changes those paints between calls to alter each pass.
     */
    public interface CharRenderer
    {
        void renderChars(char[] chars);
    }

    public interface CanvasDrawer
    {
        void draw(Canvas canvas);
    }

    /**
     * Returns null when the path has no point for this character. The path position is scaled by
     * the full width (at least 1) times pathScale. For example, width 200, pathScale 0.5 and posX
     * 0.2 give 20 px from fullBounds' centre, minus the normalizing centre. For whole-text motions
     * the two centres cancel, leaving only the path shift.
     */
    public static EffectState computeCharTransform(MotionEffect motion, String text, int charIndex,
                                                   double motionValue, RectF fullBounds, RectF renderBounds)
    {
        PathPoint pathPoint = TextPathUtils.computePoint(motion, text, charIndex, motionValue);
        if (pathPoint == null)
        {
            return null;
        }

        RectF normalizedBounds = TextPathUtils.isWholeMotion(motion.motion) ? fullBounds : renderBounds;
        float translateScale = (float) (Math.max(1.0F, fullBounds.width()) * motion.pathScale);
        EffectState state = new EffectState();
        state.offsetX = fullBounds.centerX() + pathPoint.posX * translateScale - normalizedBounds.centerX();
        state.offsetY = fullBounds.centerY() + pathPoint.posY * translateScale - normalizedBounds.centerY();
        state.angleZ = pathPoint.rotation;
        return state;
    }

    /**
     * Returns an identity matrix when there is no state. Otherwise it rotates about the centre
     * used for normalization and adds the offset after the rotation.
     */
    public static Matrix createMatrix2D(MotionEffect motion, String text, int charIndex,
                                        double motionValue, RectF fullBounds, RectF renderBounds)
    {
        EffectState state = computeCharTransform(motion, text, charIndex, motionValue, fullBounds, renderBounds);
        Matrix matrix = new Matrix();
        if (state == null)
        {
            return matrix;
        }

        RectF pivot = TextPathUtils.isWholeMotion(motion.motion) ? fullBounds : renderBounds;
        matrix.setRotate(state.angleZ, pivot.centerX(), pivot.centerY());
        matrix.postTranslate(state.offsetX, state.offsetY);
        return matrix;
    }

    public static Matrix4 createMatrix3D(MotionEffect motion, String text, int charIndex,
                                         double motionValue, RectF fullBounds, RectF renderBounds,
                                         WorldCoordinates world)
    {
        EffectState state = computeCharTransform(motion, text, charIndex, motionValue, fullBounds, renderBounds);
        Matrix4 matrix = new Matrix4();
        if (state == null)
        {
            return matrix;
        }

        RectF pivot = TextPathUtils.isWholeMotion(motion.motion) ? fullBounds : renderBounds;
        applyTransform3D(matrix, state, pivot.centerX(), pivot.centerY(), world);
        return matrix;
    }

    /**
     * Moves the pivot to the origin, scales, rotates, then moves back to the pivot plus the
     * offset. Pre-concatenating applies this to the drawing before the canvas's existing matrix.
     * For example, with pivot (50, 20) and offsetX 5, the pivot itself lands at (55, 20).
     */
    public static void applyTransform(Matrix canvasMatrix, EffectState state, float pivotX, float pivotY)
    {
        Matrix transform = new Matrix();
        transform.setTranslate(-pivotX, -pivotY);
        transform.postScale(state.scaleX, state.scaleY);
        transform.postRotate(state.angleZ);
        transform.postTranslate(pivotX + state.offsetX, pivotY + state.offsetY);
        canvasMatrix.preConcat(transform);
    }

    /**
     * Maps the pivot through world.mapPoint, the offsets through toScreenX and toScreenY, and
     * spacing through world.scaleX to use as the z translation. The calls go: translate, rotate
     * about z by the negative angleZ, rotate about y and then x, scale, translate by the negative
     * pivot. The result is then multiplied onto canvasMatrix.
     */
    public static void applyTransform3D(Matrix4 canvasMatrix, EffectState state, float pivotX, float pivotY,
                                        WorldCoordinates world)
    {
        PointF pivotInWorld = world.mapPoint(pivotX, pivotY);
        pivotX = pivotInWorld.x;
        pivotY = pivotInWorld.y;
        Matrix4 transform = new Matrix4();
        transform.translate(world.toScreenX(state.offsetX) + pivotX, world.toScreenY(state.offsetY) + pivotY,
                world.scaleX(state.spacing));
        transform.rotate(0.0F, 0.0F, 1.0F, -state.angleZ);
        transform.rotate(0.0F, 1.0F, 0.0F, state.rotationY);
        transform.rotate(1.0F, 0.0F, 0.0F, state.rotationX);
        transform.scale(state.scaleX, state.scaleY, 1.0F);
        transform.translate(-pivotX, -pivotY, 0.0F);
        canvasMatrix.mul(transform);
    }

    /**
     * Uses colorScaleR and colorScaleG as scale and tilt as rotation, leaving offsets at
     * their EffectState defaults.
     */
    public static void applyTransformSimple(Matrix matrix, EffectState state, float pivotX, float pivotY)
    {
        EffectState temp = new EffectState();
        temp.scaleX = state.colorScaleR;
        temp.scaleY = state.colorScaleG;
        temp.angleZ = state.tilt;
        applyTransform(matrix, temp, pivotX, pivotY);
    }

    /**
     * Feeds colorScaleR, colorScaleG and tilt into the 3D path the same way applyTransformSimple
     * does for 2D.
     */
    public static void applyTransform3DSimple(Matrix4 matrix, EffectState state, float pivotX, float pivotY,
                                              WorldCoordinates world)
    {
        EffectState temp = new EffectState();
        temp.scaleX = state.colorScaleR;
        temp.scaleY = state.colorScaleG;
        temp.angleZ = state.tilt;
        applyTransform3D(matrix, temp, pivotX, pivotY, world);
    }

    /**
     * A null state leaves both paints untouched; otherwise each paint gets the same tint and alpha
     * scaling.
     */
    public static void applyFilterToPaints(Paint fillPaint, Paint strokePaint, EffectState state)
    {
        if (state == null)
        {
            return;
        }

        applyColorAndAlpha(fillPaint, state);
        applyColorAndAlpha(strokePaint, state);
    }

    /**
     * With a null state the chars are rendered once, with no canvas save and no paint change.
     * Otherwise both paints are copied up front. Those copies and the canvas save count are
     * restored both on normal exit and when a Throwable escapes, which undoes the effect settings
     * made here.
     */
    public static void drawText(Canvas canvas, Paint fillPaint, Paint strokePaint, char[] textChars,
                                EffectState state, RectF fullBounds, RectF renderBounds,
                                String shaderDirection, boolean applyGradient, CharRenderer charRenderer)
    {
        if (state == null)
        {
            charRenderer.renderChars(textChars);
            return;
        }
        Paint originalFILL = new Paint(fillPaint);
        Paint originalSTROKE = new Paint(strokePaint);

        int i = canvas.save();
        try
        {
            // Keeps a clipProgress fraction of renderBounds: the part next to the right edge for
            // "right", the bottom for "up", the top for "down", and the left edge otherwise. For
            // example, width 100, progress 0.4 and "right" keep the rightmost 40 px.
            if (state.clipProgress < 1.0F)
            {
                RectF clip = new RectF(renderBounds);
                if ("right".equals(shaderDirection))
                {
                    clip.left = clip.right - clip.width() * state.clipProgress;
                }
                else if ("up".equals(shaderDirection))
                {
                    clip.top = clip.bottom - clip.height() * state.clipProgress;
                }
                else if ("down".equals(shaderDirection))
                {
                    clip.bottom = clip.top + clip.height() * state.clipProgress;
                }
                else
                {
                    clip.right = clip.left + clip.width() * state.clipProgress;
                }
                canvas.clipRect(clip);
            }

            // state.skewX drives the backdrop opacity: 1 with alpha 1 gives alpha 180, and
            // the box reaches 3 px past the text horizontally and 2 px vertically.
            if (state.skewX > 0.0F)
            {
                Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
                dim.setColor(state.colorA);
                dim.setAlpha(Math.round(state.skewX * 180.0F * state.alpha));
                RectF out = new RectF(fullBounds);
                out.inset(-3.0F, -2.0F);
                canvas.drawRoundRect(out, 3.0F, 3.0F, dim);
            }

            char[] drawChars = state.text == null ? textChars : state.text.toCharArray();
            // Glow and blur are set on the shared paints before any pass, so the ghost, main and
            // gradient renders all carry them until the final restore.
            if (state.glow > 0.0F)
            {
                fillPaint.setShadowLayer(state.glow, 0.0F, 0.0F, state.colorB);
                strokePaint.setShadowLayer(state.glow, 0.0F, 0.0F, state.colorB);
            }
            if (state.blur > 0.01F)
            {
                fillPaint.setMaskFilter(new BlurMaskFilter(state.blur, BlurMaskFilter.Blur.NORMAL));
                strokePaint.setMaskFilter(new BlurMaskFilter(state.blur, BlurMaskFilter.Blur.NORMAL));
            }

            // Draws two half-alpha ghost copies in two fixed colours, with no shader or colour
            // filter, shifted by -tremble and then +tremble. The three translations sum to zero,
            // and the paints go back to their pre-ghost copies before the main pass. With alpha
            // 200, each ghost uses 100.
            if (state.tremble > 0.01F)
            {
                Paint originalF = new Paint(fillPaint);
                Paint originalS = new Paint(strokePaint);
                fillPaint.setShader(null);
                strokePaint.setShader(null);
                fillPaint.setColorFilter(null);
                strokePaint.setColorFilter(null);

                fillPaint.setColor(0xFF00FFFF);
                fillPaint.setAlpha(originalF.getAlpha() / 2);
                strokePaint.setColor(0xFF00FFFF);
                strokePaint.setAlpha(originalS.getAlpha() / 2);
                canvas.translate(-state.tremble, 0.0F);
                charRenderer.renderChars(drawChars);

                canvas.translate(state.tremble * 2.0F, 0.0F);
                fillPaint.setColor(0xFFFF00FF);
                fillPaint.setAlpha(originalF.getAlpha() / 2);
                strokePaint.setColor(0xFFFF00FF);
                strokePaint.setAlpha(originalS.getAlpha() / 2);
                charRenderer.renderChars(drawChars);

                canvas.translate(-state.tremble, 0.0F);
                fillPaint.set(originalF);
                strokePaint.set(originalS);
            }

            // Roller takes priority over tear. The current text is lifted by rollerFraction of the
            // height, and the next text is drawn one full height below it, clipped to fullBounds.
            // For example, height 40 and fraction 0.25 put the current text 10 px up and the next
            // text 30 px down.
            if (state.rollerFraction > 0.0F && state.nextText != null)
            {
                int rollerSave = canvas.save();
                canvas.clipRect(fullBounds);
                canvas.translate(0.0F, -(state.rollerFraction * fullBounds.height()));
                charRenderer.renderChars(drawChars);
                canvas.translate(0.0F, fullBounds.height());
                charRenderer.renderChars(state.nextText.toCharArray());
                canvas.restoreToCount(rollerSave);
            }
            else if (Math.abs(state.tear) > 0.01F)
            {
                // five horizontal bands, shifted alternately left and right
                for (int band = 0; band < 5; band++)
                {
                    int bandSave = canvas.save();
                    // Each band is a fifth of the full height. With height 50, band 2 spans top+20
                    // to top+30 and shifts right by tear, while odd bands shift left. Band widths
                    // follow renderBounds.
                    float top = fullBounds.top + fullBounds.height() * band / 5.0F;
                    canvas.clipRect(renderBounds.left, top, renderBounds.right, top + fullBounds.height() / 5.0F);
                    canvas.translate((band % 2 == 0 ? 1 : -1) * state.tear, 0.0F);
                    charRenderer.renderChars(drawChars);
                    canvas.restoreToCount(bandSave);
                }
            }
            else
            {
                charRenderer.renderChars(drawChars);
            }

            // A second pass draws the text with a three-stop gradient that is transparent at both
            // ends and peaks at colorC, with its alpha scaled by state.scale.
            if (applyGradient)
            {
                boolean vertical = "up".equals(state.direction) || "down".equals(state.direction);
                // For example, direction "left", progress 0.3, left 10 and width 200 give ratio
                // 0.7 and origin 150. A shadowOffset of 0.1 then gives softness max(2, 10) = 10,
                // so the gradient spans 140 to 160.
                float ratio = "up".equals(state.direction) || "left".equals(state.direction) ? 1.0F - state.progress : state.progress;
                float length = vertical ? renderBounds.height() : renderBounds.width();
                float origin = (vertical ? renderBounds.top : renderBounds.left) + ratio * length;
                float softness = Math.max(2.0F, length * state.shadowOffset / 2.0F);
                int shadow0 = Color.argb(Math.round(Color.alpha(state.colorC) * state.scale),
                        Color.red(state.colorC), Color.green(state.colorC), Color.blue(state.colorC));
                // Masking with 16777215 keeps colorC's RGB and sets its alpha to zero.
                int shadow1 = state.colorC & 16777215;
                fillPaint.setColorFilter(null);
                fillPaint.setShader(new LinearGradient(vertical ? 0.0F : origin - softness,
                        vertical ? origin - softness : 0.0F, vertical ? 0.0F : origin + softness,
                        vertical ? origin + softness : 0.0F, new int[]{shadow1, shadow0, shadow1},
                        new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
                fillPaint.setAlpha(originalFILL.getAlpha());
                charRenderer.renderChars(drawChars);
            }

            // Draws a 2 px bar with the entry fill paint, shader removed. When flashing, the bar
            // sits at the left edge at full alpha; otherwise it sits just right of the text at the
            // entry alpha.
            if (state.highlighted)
            {
                Paint cursor = new Paint(originalFILL);
                cursor.setShader(null);
                if (state.flashing)
                {
                    cursor.setAlpha(255);
                }
                Paint.Style FILL = Paint.Style.FILL;
                cursor.setStyle(FILL);
                float left = state.flashing ? fullBounds.left : fullBounds.right;
                canvas.drawRect(left + 1.0F, fullBounds.top, left + 3.0F, fullBounds.bottom, cursor);
            }
            fillPaint.set(originalFILL);
            strokePaint.set(originalSTROKE);
            canvas.restoreToCount(i);
        }
        catch (Throwable FINAL)
        {
            fillPaint.set(originalFILL);
            strokePaint.set(originalSTROKE);
            canvas.restoreToCount(i);
            throw FINAL;
        }
    }

    /**
     * Renders into a temporary bitmap sized to the outward-rounded bounds (at least 1x1) and draws
     * it back at the same spot. For example, left 10.5 and right 20.2 give x 10 and width 11. The
     * bitmap is recycled even if the drawer throws.
     */
    public static void drawCachedLayer(Canvas canvas, RectF bounds, CanvasDrawer drawer)
    {
        int left = (int) Math.floor(bounds.left);
        int top = (int) Math.floor(bounds.top);
        int width = Math.max(1, (int) Math.ceil(bounds.right) - left);
        int height = Math.max(1, (int) Math.ceil(bounds.bottom) - top);
        Bitmap cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        try
        {
            Canvas tempCanvas = new Canvas(cache);
            tempCanvas.translate(-left, -top);
            drawer.draw(tempCanvas);
            canvas.drawBitmap(cache, left, top, null);
        }
        finally
        {
            cache.recycle();
        }
    }

    /**
     * Grows each side by three times the larger of blur and glow, plus |tremble|, plus |tear|,
     * plus 8 when highlighted. For example, blur 2, glow 4, tremble 1, tear -3 and highlighted
     * give 12 + 1 + 3 + 8 = 24 px per side.
     */
    public static RectF expandBoundsForEffects(RectF bounds, EffectState state)
    {
        RectF result = new RectF(bounds);
        float inset = -(Math.max(state.blur, state.glow) * 3.0F + Math.abs(state.tremble) + Math.abs(state.tear)
                + (state.highlighted ? 8 : 0));
        result.inset(inset, inset);
        return result;
    }

    /**
     * Throws IllegalStateException listing the codes whenever validate reports any.
     */
    public static void assertRenderable(TextMotions2 motions2)
    {
        List<?> issueCodes = motions2.validate();
        if (!issueCodes.isEmpty())
        {
            throw new IllegalStateException("Cannot render text motion: " + issueCodes);
        }
    }

    /**
     * True as soon as one effect uses a listed motion name; an empty effects map gives false.
     */
    public static boolean hasSupportedMotion(TextMotions2 motions2)
    {
        for (MotionEffect motionEffect : motions2.effects.values())
        {
            switch (motionEffect.motion)
            {
                case "B2_TITLE":
                case "B3_COLOR":
                case "B2_BLUR":
                case "B2_NEON":
                case "B2_TEAR":
                case "B2_WIPE":
                case "A09":
                case "A10":
                case "B3_KARAOKE":
                case "B1_BACKSPACE":
                case "B1_DECODE":
                case "B1_TYPEWRITER":
                case "B1_COUNTER":
                case "B1_ROLLER":
                case "B2_RGB":
                case "B3_BOX":
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns null when the flag is off, when textMotions2 or its effects map is null, or when
     * nothing qualifies. Otherwise it returns the motion of the first non-null effect, in map
     * iteration order, whose name isNotMotionKeyword rejects.
     */
    public static String findFirstMotionName(TextMotions2 textMotions2, boolean isSrcEnabled)
    {
        if (isSrcEnabled && textMotions2 != null)
        {
            if (textMotions2.effects == null)
            {
                return null;
            }
            for (MotionEffect effect : textMotions2.effects.values())
            {
                if (effect != null && !isNotMotionKeyword(effect.motion))
                {
                    return effect.motion;
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * False only for glyph motions and the names listed, which are exactly the motions
     * findFirstMotionName will return.
     */
    public static boolean isNotMotionKeyword(String motion)
    {
        return !TextPathUtils.isGlyphMotion(motion)
                && !"A10".equals(motion)
                && !"B1_TYPEWRITER".equals(motion)
                && !"B1_BACKSPACE".equals(motion)
                && !"B1_ROLLER".equals(motion)
                && !"B2_WIPE".equals(motion)
                && !"B2_TITLE".equals(motion)
                && !"B2_RGB".equals(motion)
                && !"B2_TEAR".equals(motion)
                && !"B2_BLUR".equals(motion)
                && !"B2_NEON".equals(motion)
                && !"B3_BOX".equals(motion);
    }

    /**
     * Returns the same instance when the text is unchanged. Otherwise it clones the document, lays
     * the text out in a StaticLayout as wide as the measured text using the clone's font and size
     * (at least 1), and rebuilds the char positions. Every char is then offset so the new bounds
     * keep the old horizontal centre and top edge; for example, old centre 100 and new centre 80
     * give dx 20.
     */
    public static DocumentData updateDocumentText(DocumentData documentData, String text)
    {
        if (text.equals(documentData.text))
        {
            return documentData;
        }
        DocumentData updatedDocument = documentData.clone();
        updatedDocument.setText(text);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(updatedDocument.getFont());
        paint.setTextSize( Math.max(1.0F, updatedDocument.size));
        updatedDocument.setPaintFlag(paint, true);
        MySize textSize = TextLayoutUtils.measureTextSize(text, paint, updatedDocument.textAlign, null);
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, textSize.width),
                TextLayoutUtils.toAlignment(updatedDocument.textAlign), 1.0F, 0.0F, true);
        List<CharInfo> updatedChars = TextLayoutUtils.buildCharInfos(layout, text);
        updatedDocument.setFullTextPos(updatedChars);
        Rect oldBounds = documentData.getBound();
        Rect newBounds = updatedDocument.getBound();
        int dx = Math.round(oldBounds.exactCenterX() - newBounds.exactCenterX());
        int dy = oldBounds.top - newBounds.top;
        ArrayList<CharInfo> adjustedChars = new ArrayList<>();
        for (CharInfo charInfo : updatedDocument.getFullTextPos())
        {
            CharInfo copy = new CharInfo(charInfo);
            copy.rc.offset(dx, dy);
            copy.baseline += dy;
            adjustedChars.add(copy);
        }
        updatedDocument.setFullTextPos(adjustedChars);
        return updatedDocument;
    }

    /**
     * Clamps blendWeight and state.alpha to 0..1. A weight of 0.25 makes each RGB channel 0.75 of
     * itself plus 0.25 of blendedColor, and a weight of 0 removes any colour filter. Alpha scales
     * the paint's current value, so 200 at 0.5 becomes 100.
     */
    public static void applyColorAndAlpha(Paint paint, EffectState state)
    {
        int baseAlpha = paint.getAlpha();
        float mix = Math.max(0.0F, Math.min(1.0F, state.blendWeight));
        paint.setColorFilter(mix == 0.0F ? null : new ColorMatrixColorFilter(
                new float[]{
                        1 - mix, 0, 0, 0, Color.red(state.blendedColor) * mix,
                        0, 1 - mix, 0, 0, Color.green(state.blendedColor) * mix,
                        0, 0, 1 - mix, 0, Color.blue(state.blendedColor) * mix,
                        0, 0, 0, 1, 0
                }));
        paint.setAlpha(Math.round(baseAlpha * Math.max(0.0F, Math.min(1.0F, state.alpha))));
    }
}
