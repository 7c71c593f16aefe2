package com.airbnb.lottie.model.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.sellelix.CharInfo;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.facebook.common.internal.Preconditions;
import com.sellelix.math.Matrix4;
import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.FontNameAndPath;

import analytics.BitmapPool;
import animation.content3d.ContentGroup;
import animation.keyframe.WorldCoordinates;
import app.async.Predicate;
import app.geometry.CodePointIterator;
import app.geometry.KeyframeCurves;
import app.geometry.MathUtils;
import app.geometry.MatrixUtils;
import app.geometry.MiscUtils;
import app.geometry.PathLengthTable;
import app.geometry.SpatialPath;
import layout.ae.textmotion.TextMotionCompatibilityException;
import app.graph.MeshNode;
import app.geometry2.LineSegment;
import app.geometry2.PathMeshUtils;
import app.geom.RectPool;
import app.render.CacheKey2;
import render.CacheKeyList;
import app.render.MaskEffectLayer;
import app.render.TextLayerTextureNode;
import app.render.WaterReflectionHelper;
import app.anim.LayerTransform;
import app.anim.ElementList;
import app.anim.TextAnimator;
import app.anim.TextMotionUtils;
import app.anim.TextSelectorRange;
import app.animation.wrap.AnimationEngine;
import app.animation.wrap.SpatialTextConfig;
import app.animation.wrap.SpatialTextUtils;
import app.animation.wrap.TextMotionCompatibility;
import app.animation.wrap.TextMotions2;
import app.animation.wrap.TextPathUtils;
import app.animation.wrap.TextSegmenter;
import app.animation.animatable.AnimatableTextProperties;
import app.animation.timeline.TextLayer2DDataPerFrame;
import app.animation.timeline.TextureOrColor;
import colors.ColorDefaults;
import app.data.MeshItem;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import com.elrirel.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class TextRenderLayer extends BaseLayer {
    /**
     * Created lazily by X0 the first time editing handles are needed, then shared by all
     * instances. C0 and D0 are circles of radius B0 on squares of side (int) B0 * 2, painted with
     * A0 in two different colors for the gradient start and end points.
     */
    public static Bitmap C0;
    public static Bitmap D0;
    /**
     * Created once by g1 as a filled circle in F0 on a square of side (int)(density * 6), then
     * shared by every instance as the anchor-point marker placed into patches.
     */
    public static Bitmap G0;
    /**
     * Shared by X0 and drawLayer, which both set its color right before each circle. Nothing may
     * rely on the color left in it between calls.
     */
    public static final Paint A0 = new Paint();
    /**
     * Marker radius in pixels: density times 5. With density 2 the dots have radius 10, and X0's
     * bitmaps are 20 by 20.
     */
    public static final float B0;
    /**
     * Color of the selection cursor: q0 paints lines with it and h1 fills its cursor bitmaps with
     * it.
     */
    public static final int E0;
    public static Paint F0;
    public static AtomicInteger H0;
    public static AtomicInteger I0;
    /**
     * Current animator. Z0 sets it on every add, so after k2 it is the last property's animator.
     * v2 switches it by id, and o2 moves it to the first remaining animator when the current one
     * is removed. I1, X0, g1, j1 and drawLayer read it.
     */
    public TextAnimator M;
    /**
     * O and P cache the curves last returned by O1 and the length table built from them. V1
     * rebuilds P only when a new O1 result differs element by element.
     */
    public float[][] O;
    public PathLengthTable P;
    /**
     * Q and R are the wrap-mode counterpart, built by B2 from KeyframeCurves; X1 samples Q.
     */
    public SpatialPath Q;
    public float[][] R;
    /**
     * S holds the raw spatial text config last read and T its parsed form. W1 parses again only
     * when the raw string changes or T is still null.
     */
    public String S;
    public SpatialTextConfig T;
    /**
     * U is the text V was computed for. V holds one path fraction per UTF-16 index, with -1 for
     * indices in segments that contain a line break.
     */
    public String U;
    public float[] V;
    /**
     * Cache for J1's substituted document. W is the rewritten copy, X the source document it came
     * from, Y that document's layout version and Z the revision from b2().Fc(). All four must
     * still match, along with the shown text, for W to be reused.
     */
    public DocumentData W;
    public DocumentData X;
    public long Y;
    public long Z;
    /**
     * Progress last set on the main thread (a0) and on any other thread (b0). Keeping them apart
     * lets y2 compute each thread's time from that thread's own frame.
     */
    public Float a0;
    public Float b0;
    /**
     * Grapheme lookup cache for z2: c0 is the text, and d0 maps each UTF-16 index to the segment
     * that covers it.
     */
    public String c0;
    public TextSegmenter.Segment[] d0;
    /**
     * Composition bounds seen by the last drawLayer call. When they change, drawLayer clears k0
     * through e1.
     */
    public RectF l0;
    /**
     * Per-character draw state written by j2 and read while that character is drawn. m0 and n0
     * feed p1 and m1; o0 and p0 keep the fill and stroke alpha as they were before
     * applyFilterToPaints.
     */
    public AnimationEngine.EffectState m0;
    public int n0;
    public int o0;
    public int p0;
    /**
     * Inputs K1 compared on its last call: layout key, timing key, document object and that
     * document's layout version. A change in any one of them empties the bounds cache r0.
     */
    public CacheKey2 s0;
    public CacheKey2 t0;
    public DocumentData u0;
    public long v0;
    /**
     * 3D helpers created on first use. collectRenderables drops whichever one the current mode
     * does not use.
     */
    public FlatText3DRenderer w0;
    public TextLayerTextureNode x0;
    public MaskEffectLayer y0;
    public ThickText3DRenderer z0;
    public final RectF G = new RectF();
    public final Matrix H = new Matrix();
    /**
     * Fill paint shared by every character. j2 resets its color, alpha and filter for each
     * character, and r1 and y1 set its shader, typeface and size.
     */
    public final Paint I = new TextPaint(193) {
        {
            setStyle(Paint.Style.FILL);
        }
    };
    /**
     * Stroke paint with round joins. j2 sets its color, alpha and width per character, and l1
     * draws no stroke while its width is zero.
     */
    public final Paint J = new TextPaint(193) {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeJoin(Paint.Join.ROUND);
        }
    };
    public final Map<Object, List<ContentGroup>> K = new HashMap<>();
    /**
     * Selection-editing flag set by u2 and v2. While it is set, and the preview cache is on and
     * playback is stopped, selection cursors are drawn or patched. d2 also puts the current time
     * into its key when it is set.
     */
    public boolean e0 = false;
    /**
     * Stroke color (f0) and fill color (g0) chosen by j2 for the current character. A value of 0
     * makes l1 and o1 skip that part.
     */
    public int f0 = 0;
    public int g0 = 0;
    public short[] h0 = {1, 1};
    /**
     * Translation matrix reused by i1, so no Matrix is allocated per thumbnail.
     */
    public final Matrix i0 = new Matrix();
    public final String j0;
    public Map<Float, List<PointF>> k0;
    /**
     * Cursor line paint. Its stroke width, density times 2, sets both the cursor x offset in d1
     * and n1 and the side of h1's square bitmap.
     */
    public Paint q0;
    /**
     * Text bounds keyed by progress value. All access, in H1, c1 and p2, synchronizes on this map
     * itself.
     */
    public Map<Float, RectF> r0;
    /**
     * Document keyframe animation; J1 reads its current value as the text to show.
     */
    public com.airbnb.lottie.animation.keyframe.DocumentDataKeyframeAnimation L;
    /**
     * Animator list. Per-character queries in g2, e2, s1 and a2 all go through it.
     */
    public ElementList N;

    static {
        A0.setColor(-16776961);
        A0.setStyle(Paint.Style.FILL);
        B0 = MathUtils.getDensity() * 5.0F;
        E0 = Color.rgb(216, 30, 6);
        F0 = new Paint(1) {
            {
                setColor(-65536);
                setStyle(Paint.Style.FILL);
            }
        };
        H0 = new AtomicInteger();
        I0 = new AtomicInteger();
    }

    public TextRenderLayer(TextLayer layerModel) {
        super(layerModel);
        j0 = "x_2";
        k0 = new HashMap<>();
        q0 = new Paint(1) {
            {
                setColor(TextRenderLayer.E0);
                setStrokeWidth(AppUtils.getDensity() * 2.0F);
            }
        };
        r0 = new HashMap<>();
        addKeyframe(L = layerModel.sc().createAnimation());
        N = new ElementList();
        // Runs last because Z0 needs N. Each property's range animation is added in list order,
        // which leaves M on the last one.
        k2(layerModel.Ic());
    }

    /**
     * True only for a one-char array holding a line feed, a carriage return or a space character.
     * A surrogate pair, which is two chars long, never counts as a line break or space here.
     */
    public static boolean l2(char[] chars) {
        boolean newLine = chars.length == 1 && (chars[0] == '\n' || chars[0] == '\r');
        boolean space = chars.length == 1 && Character.isSpaceChar(chars[0]);
        return newLine || space;
    }

    /**
     * Rotates an offset by the path's rotation at character 0, but only for a whole-text path
     * motion with flipX set. Every other case, including a null sample point, returns (x, y)
     * unchanged. Example: a rotation of 90 degrees turns (10, 0) into about (0, 10).
     */
    public static PointF r2(TextMotions2.MotionEffect pathEffect, String text, double time, float x, float y) {
        if (pathEffect != null && TextPathUtils.isWholeMotion(pathEffect.motion) && pathEffect.flipX) {
            TextPathUtils.PathPoint point = TextPathUtils.computePoint(pathEffect, text, 0, time);
            if (point == null) {
                return new PointF(x, y);
            }
            double radians = Math.toRadians(point.rotation);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            return new PointF((float) (x * cos - y * sin), (float) (x * sin + y * cos));
        }
        return new PointF(x, y);
    }

    /**
     * Key list for one cached output: timing (c2), 2D or 3D geometry (Q1), the shown document's
     * per-frame data and each property's tracking part. Equal lists mean none of these inputs
     * changed.
     */
    public CacheKeyList A1(WorldCoordinates coords) {
        CacheKeyList keys = new CacheKeyList();
        keys.add(c2());
        keys.add(Q1(coords));
        DocumentData data = J1();
        if (data != null) {
            keys.add(data.getDPF());
        }
        for (AnimatableTextProperties props : ((TextLayer) layer).q0) {
            keys.add(props.resolveTracking());
        }
        return keys;
    }

    /**
     * Layout-only pass over y1. No canvas or bitmap is needed, because layoutOnly skips the bitmap
     * size check and all texture work. Cached nodes that match a character are updated in place
     * with their matrices and points, and the list y1 returns is discarded along with the patches.
     */
    public void A2(DocumentData data, List<GlyphNode> nodes, WorldCoordinates coords) {
        y1(data, nodes, new Matrix4(), coords, null, null, new ArrayList<>(), 255, false, false, true);
    }

    /**
     * Like A1, but with the 2D layout key and each property's stroke-style part. The transform
     * snapshot is added only when b2().nd() returns true.
     */
    public CacheKeyList B1() {
        CacheKeyList keys = new CacheKeyList();
        keys.add(c2());
        keys.add(P1());
        if (b2().nd()) {
            keys.add(animatableTransform.snapshot());
        }
        DocumentData data = J1();
        if (data != null) {
            keys.add(data.getDPF());
        }
        for (AnimatableTextProperties props : ((TextLayer) layer).q0) {
            keys.add(props.resolveStrokeStyle());
        }
        return keys;
    }

    /**
     * Rebuilds Q only when the curves differ from R by content. Repeated calls within a frame,
     * from setProgress, Q1 and X1, therefore keep the same SpatialPath.
     */
    public final void B2() {
        float[][] curves = KeyframeCurves.buildKeyframeCurves(layer);
        if (!Arrays.deepEquals(curves, R)) {
            R = curves;
            Q = new SpatialPath(curves);
        }
    }

    /**
     * Key for motion content: the wrap flag, the text AnimationEngine would show now, the layer
     * rect, the document data, each property's advanced part and the b2().dd() value. A counter
     * that changes its digits therefore changes the key.
     */
    public CacheKeyList C1(WorldCoordinates coords) {
        CacheKeyList keys = new CacheKeyList();
        keys.put("spatial_glyphs", m2());
        DocumentData data = L.getCurrentValue();
        // Reads the document from L rather than from J1, so the key is computed from the source
        // text that the shown text is rendered from.
        keys.put("motion_content", AnimationEngine.renderText(b2().Ec(), data.text, y2(), w2()));
        keys.add(new BoundsKey(layer.getLayerRect()));
        DocumentData shownData = J1();
        if (shownData != null) {
            keys.add(shownData.getDPF());
        }
        for (AnimatableTextProperties props : ((TextLayer) layer).q0) {
            keys.add(props.resolveAdvanced());
        }
        keys.put("paint_on_thick", ((TextLayer) layer).dd());
        return keys;
    }

    @Override
    public Bitmap createPartBitmap(int alpha, CancelToken token) {
        // When is3D is true the base class creates the surface.
        if (layer.is3D()) {
            return super.createPartBitmap(alpha, token);
        }
        // 2D path: draws into a surface of the layer's size, then crops it to the layer rect.
        MySize size = getLayer().getLayerSize();
        Bitmap bitmap = BitmapPool.obtainArgb8888(size.width, size.height);
        if (bitmap == null) {
            Log.e("x_2", "OOM on createLayerSurface");
            return null;
        }
        // Outside the layer's time range the surface is returned without any drawing.
        if (!isInRange()) {
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        // Scales the caller's alpha by the layer opacity in percent. Example: alpha 255 with
        // opacity 50 gives 255 / 255 * 50 / 100 * 255 = 127.5, truncated to 127.
        int layerAlpha = (int) (alpha / 255.0F * (Float) animatableTransform.getOpacity().getCurrentValue() / 100.0F * 255.0F);
        // The surface has the layer's own size, so the text is drawn in layer space (as the
        // scene's texture, v1, is); the layer's transform places it, not this surface. H applies.
        Matrix matrix = new Matrix(H);
        drawLayer(canvas, bitmap, matrix, layerAlpha, CancelToken.DEFAULT);
        Bitmap part = BitmapUtils.cropToRect(bitmap, layer.getLayerRect());
        // The full surface goes back to the pool only when cropping made a new bitmap. Returning
        // it when cropToRect handed back the same object would pool the result that is still in
        // use.
        if (part != bitmap) {
            BitmapPool.returnToPool(bitmap);
        }
        if (part == null) {
            AppLogger.error("x_2", "failed to create part bitmap for rendertexture");
            return null;
        }
        return part;
    }

    /**
     * Key for spatial text. It also includes the two flags that ThickText3DRenderer and FlatText3DRenderer rendering depend on.
     */
    public CacheKeyList D1(WorldCoordinates coords) {
        CacheKeyList keys = new CacheKeyList();
        keys.put("spatial_glyphs", m2());
        keys.add(c2());
        DocumentData data = J1();
        if (data != null) {
            keys.add(data.getDPF());
        }
        TextLayer layerModel = (TextLayer) layer;
        // Spacing is the only property part in this key. The g entry adds the values of b2().Wc()
        // and b2().Vc().
        for (AnimatableTextProperties props : layerModel.q0) {
            keys.add(props.resolveSpacing());
        }
        keys.add(new g(layerModel.Wc(), layerModel.Vc()));
        return keys;
    }

    /**
     * Same shape as A1, but uses d2, whose timing also covers wrap mode and selection editing, and
     * each property's basic-text part.
     */
    public CacheKeyList E1(WorldCoordinates coords) {
        CacheKeyList keys = new CacheKeyList();
        keys.add(d2());
        keys.add(Q1(coords));
        DocumentData data = J1();
        if (data != null) {
            keys.add(data.getDPF());
        }
        for (AnimatableTextProperties props : ((TextLayer) layer).q0) {
            keys.add(props.resolveBasicText());
        }
        return keys;
    }

    /**
     * Key without geometry: it depends on timing, document data, the layer rect, the b2().bd()
     * value held in f_2 and each property's no-transform part for these coordinates.
     */
    public CacheKeyList F1(WorldCoordinates coords) {
        CacheKeyList keys = new CacheKeyList();
        keys.add(d2());
        DocumentData data = J1();
        if (data != null) {
            keys.add(data.getDPF());
        }
        keys.add(new BoundsKey(layer.getLayerRect()));
        keys.add(new f_2(b2()));
        for (AnimatableTextProperties props : ((TextLayer) layer).q0) {
            keys.add(props.resolveNoTransform(coords));
        }
        return keys;
    }

    @Override
    public Bitmap renderLayerToBitmap(Bitmap background, int width, int height, Matrix matrix, int alpha, CancelToken token) {
        // Draws the text in layer space on a layer-sized surface and crops it to the layer rect
        // mapped through H. The crop can optionally be placed over a background.
        MySize size = getLayer().getLayerSize();
        Bitmap surface = BitmapPool.obtainArgb8888(size.getWidth(), size.getHeight());
        if (surface == null) {
            Log.e("x_2", "OOM on createLayerSurface");
            return null;
        }
        if (isInRange()) {
            Canvas canvas = new Canvas(surface);
            int layerAlpha = (int) (alpha / 255.0F * (Float) animatableTransform.getOpacity().getCurrentValue() / 100.0F * 255.0F);
            // In layer space on the layer-sized surface, as in createPartBitmap.
            Matrix layerMatrix = new Matrix(H);
            drawLayer(canvas, surface, layerMatrix, layerAlpha, CancelToken.DEFAULT);
            RectF layerBounds = layer.getLayerRect();
            RectF mapped = new RectF(layerBounds);
            H.mapRect(mapped);
            // Each edge is rounded, and negative values become 0; right and bottom are also capped
            // at the surface size. Example: mapped (-3.4, 10.6, 120.5, 300) on a 100 by 200
            // surface gives left 0, top 11, right 100, bottom 200, a 100 by 189 crop.
            float leftValue = mapped.left;
            int left;
            if (leftValue >= 0.0F) {
                left = Math.round(leftValue);
            } else {
                left = 0;
            }
            float topValue = mapped.top;
            int top;
            if (topValue >= 0.0F) {
                top = Math.round(topValue);
            } else {
                top = 0;
            }
            float rightValue = mapped.right;
            int right;
            if (rightValue >= 0.0F) {
                right = Math.round(rightValue);
            } else {
                right = 0;
            }
            if (right > surface.getWidth()) {
                right = surface.getWidth();
            }
            float bottomValue = mapped.bottom;
            int bottom;
            if (bottomValue >= 0.0F) {
                bottom = Math.round(bottomValue);
            } else {
                bottom = 0;
            }
            int clampedBottom = bottom > surface.getHeight() ? surface.getHeight() : bottom;
            RectPool.Companion pool = RectPool.Companion;
            Rect rect = pool.getInstance().obtainRect(left, top, right, clampedBottom);
            // A crop under 1 pixel wide or high is not made; the whole surface is returned
            // instead.
            if (rect.width() >= 1 && rect.height() >= 1) {
                Bitmap part = BitmapUtils.cropRect(surface, left, top, rect.width(), rect.height());
                // With a live background, a new bitmap of the crop size first gets the whole
                // background stretched into it, and then the text crop is drawn over it.
                if (background != null && !background.isRecycled()) {
                    Bitmap result = BitmapPool.obtainArgb8888(part.getWidth(), part.getHeight());
                    Canvas resultCanvas = new Canvas(result);
                    Rect target = pool.getInstance().obtainRect(0, 0, rect.width(), rect.height());
                    Rect backgroundRect = new Rect(0, 0, background.getWidth(), background.getHeight());
                    Paint paint = BitmapUtils.bitmapPaint;
                    resultCanvas.drawBitmap(background, backgroundRect, target, paint);
                    rect.set(0, 0, part.getWidth(), part.getHeight());
                    resultCanvas.drawBitmap(part, rect, target, paint);
                    part.recycle();
                    BitmapPool.returnToPool(surface);
                    pool.getInstance().recycleRect(rect);
                    pool.getInstance().recycleRect(target);
                    part.recycle();
                    return result;
                }
                // No background: the crop is the result, and the surface goes back to the pool.
                BitmapPool.returnToPool(surface);
                pool.getInstance().recycleRect(rect);
                return part;
            }
        }
        return surface;
    }

    public LottieComposition G1() {
        return composition;
    }

    /**
     * Returns a copy of the bounds cached for the current progress, or null. The copy lets callers
     * change the rectangle without touching r0.
     */
    public RectF H1() {
        RectF bounds;
        synchronized (r0) {
            RectF cached = r0.get(getProgress());
            if (cached == null) {
                return null;
            }
            bounds = new RectF(cached);
        }
        return bounds;
    }

    @Override
    public Matrix getMaskMatrix(int forMaskId) {
        // Moves the origin to the text bounds' top-left, because surfaces are sized to those
        // bounds. A copy is moved, since the base matrix is shared.
        Matrix matrix = new Matrix(super.getMaskMatrix(forMaskId));
        RectF bounds = K1();
        matrix.postTranslate(-bounds.left, -bounds.top);
        return matrix;
    }

    /**
     * Selection range in percent, from the current animator's start, end and offset, with null
     * values read as 0, 100 and 0. End is clamped to 0..100. Start is capped at 100, left at 0
     * when negative, and end is raised to start if it is smaller. Example: start 20, end 90,
     * offset 30 gives (50, 100); start 10 with offset -40 gives start 0. Without an animator the
     * range is (0, 100).
     */
    public Pair<Integer, Integer> I1() {
        TextAnimator animator = M;
        int start = 0;
        int end = 100;
        if (animator != null) {
            int offset;
            if (animator.rangeProperties.offsetAnimation.getCurrentValue() != null) {
                offset = M.rangeProperties.offsetAnimation.getCurrentValue().intValue();
            } else {
                offset = 0;
            }
            int rangeStart = (M.rangeProperties.startAnimation.getCurrentValue() != null ? M.rangeProperties.startAnimation.getCurrentValue().intValue() : 0) + offset;
            int rangeEnd = (M.rangeProperties.endAnimation.getCurrentValue() != null ? M.rangeProperties.endAnimation.getCurrentValue().intValue() : 100) + offset;
            if (rangeEnd > 100) {
                rangeEnd = 100;
            } else if (rangeEnd < 0) {
                rangeEnd = 0;
            }
            if (rangeStart > 100) {
                start = 100;
            } else if (rangeStart >= 0) {
                start = rangeStart;
            }
            end = start > rangeEnd ? start : rangeEnd;
        }
        return new Pair<>(start, end);
    }

    @Override
    public void setProgress(float progress) {
        // Progress is stored for this thread before the base update, so y2 on this thread uses it
        // for the motion time.
        if (ThreadUtils.isMainThread()) {
            a0 = progress;
        } else {
            b0 = progress;
        }
        super.setProgress(progress);
        // In wrap mode the spatial path is rebuilt from the new frame's keyframes if they changed.
        if (m2()) {
            B2();
        }
        TextLayer layerModel = (TextLayer) layer;
        // Each mesh item that is present is given the progress the base class now reports.
        MeshItem primaryTarget = layerModel.s0;
        if (primaryTarget != null) {
            primaryTarget.setKeyframeProgress(getProgress());
        }
        MeshItem secondaryTarget = layerModel.r0;
        if (secondaryTarget != null) {
            secondaryTarget.setKeyframeProgress(getProgress());
        }
    }

    /**
     * Document to draw: the keyframe value, or, for a counter or roller motion, a copy whose text
     * is the rendered value.
     */
    public DocumentData J1() {
        DocumentData data = L.getCurrentValue();
        TextMotions2 motion = b2().Ec();
        // These checks come first, so an incompatible motion throws
        // TextMotionCompatibilityException from every caller, including the key builders and K1.
        TextMotionUtils.assertRenderable(motion);
        String incompatibility = TextMotionCompatibility.describeIncompatibility(b2(), motion);
        if (incompatibility != null) {
            throw new TextMotionCompatibilityException(b2(), incompatibility);
        }
        if (!motion.isEmpty()) {
            TextMotions2.MotionEffect effect = motion.effects.get("effect");
            // 计数、滚动类动效会替换显示的文字
            if (effect != null && ("B1_COUNTER".equals(effect.motion) || "B1_ROLLER".equals(effect.motion))) {
                String shownText = AnimationEngine.renderText(motion, data.text, y2(), w2());
                // When the rendered text equals the source text, the source object is returned as
                // it is and W is left untouched.
                if (shownText.equals(data.text)) {
                    return data;
                }
                long revision = b2().Fc();
                // The copy is rebuilt only when the source object, its layout version, the
                // revision or the shown text changed. Otherwise the same W object is returned,
                // which keeps K1's identity check on the document stable from frame to frame.
                if (W == null || X != data || Y != data.getTextLayoutVersion() || Z != revision || !shownText.equals(W.text)) {
                    W = TextMotionUtils.updateDocumentText(data, shownText);
                    X = data;
                    Y = data.getTextLayoutVersion();
                    Z = revision;
                }
                data = W;
            }
        }
        return data;
    }

    /**
     * Text bounds in layer space for the current frame. They are measured the same way r1 places
     * characters, and cached per progress in r0.
     */
    public RectF K1() {
        DocumentData data = J1();
        CacheKey2 layoutKey = P1();
        CacheKey2 timingKey = c2();
        // A different document object, layout version, layout key or timing key empties every
        // cached entry before anything is looked up.
        if (data != u0 || data.getTextLayoutVersion() != v0 || !layoutKey.equals(s0) || !timingKey.equals(t0)) {
            p2();
            u0 = data;
            v0 = data.getTextLayoutVersion();
            s0 = layoutKey;
            t0 = timingKey;
        }
        String text = data.text;
        // Null text yields an empty rectangle, which is not cached.
        if (text == null) {
            return new RectF();
        }
        RectF cached = H1();
        // An empty cached rectangle is measured again rather than returned.
        if (cached != null && cached.width() > 0.0F && cached.height() > 0.0F) {
            return cached;
        }
        RectF bounds = new RectF();
        CodePointIterator iterator = new CodePointIterator(data.text);
        PointF lineOffset = new PointF();
        List<CharInfo> fullTextPos = data.getFullTextPos();
        if (fullTextPos != null && fullTextPos.size() >= 1) {
            RectF charBounds = new RectF();
            float trackingOffset = 0.0F;
            float trackingSpan = 0.0F;
            int line = 0;
            // Walks code points in the order r1 draws them, with the same line offset and tracking
            // state, so each character's box lands where it will be drawn.
            while (iterator.hasNext()) {
                int index = iterator.position();
                char[] chars = iterator.nextChars();
                try {
                    Pair<Integer, Integer> range = data.index2percentagerange.get(index);
                    Rect rc = fullTextPos.get(index).rc;
                    charBounds.set(rc);
                    boolean newLine = chars.length == 1 && (chars[0] == '\n' || chars[0] == '\r');
                    boolean space = chars.length == 1 && Character.isSpaceChar(chars[0]);
                    // At each line break, the animator covering the new line, if any, adds its
                    // vector scaled by how much its selector covers that line. The sum carries
                    // over to all later lines.
                    if (newLine) {
                        line++;
                        DocumentData.TextLineInfo lineInfo = data.lineindex2linecharcount.get(line);
                        if (lineInfo != null) {
                            TextAnimator animator = s1(lineInfo.fromIndex, lineInfo.endIndex, text.length());
                            if (animator != null) {
                                TextSelectorRange selector = animator.getRangeSelector();
                                Pair<Integer, Integer> fromRange = data.index2percentagerange.get(lineInfo.fromIndex);
                                Pair<Integer, Integer> endRange = data.index2percentagerange.get(lineInfo.endIndex);
                                float ratio = selector.getOverlapRatio(fromRange.first, endRange.second);
                                PointF position = animator.strokeWidth.getCurrentValue();
                                MiscUtils.addScaledVector(position, data.vertexSpace, position, ratio);
                                lineOffset.x += position.x;
                                lineOffset.y += position.y;
                            }
                        }
                    }
                    // props is the character's animated transform; offsetProps gives the base
                    // values that tracking blends from.
                    LayerTransform props = g2(null, index, rc, data.text.length(), data, null);
                    LayerTransform offsetProps = e2(props, index, data.text.length(), data);
                    if (!newLine) {
                        Matrix charMatrix = new Matrix();
                        // The tracking shift uses the running offset when this character has
                        // tracking, and the last span otherwise. The shift then goes through the
                        // path rotation in q2.
                        PointF shift = q2((props.tracking != null ? trackingOffset : trackingSpan) + lineOffset.x, lineOffset.y, data);
                        charMatrix.preTranslate(shift.x, shift.y);
                        Matrix propsMatrix = props.matrix;
                        if (propsMatrix != null) {
                            charMatrix.preConcat(propsMatrix);
                        }
                        // Maps the character's layout box through the shift and its own matrix,
                        // then widens it for any motion effect, before adding it to the union.
                        charMatrix.mapRect(charBounds);
                        AnimationEngine.EffectState effectState = props.effectState;
                        if (effectState != null) {
                            charBounds.set(TextMotionUtils.expandBoundsForEffects(charBounds, effectState));
                        }
                        bounds.union(charBounds);
                    }
                    if (!newLine) {
                        // Tracking is updated after the box is measured, so a character's spacing
                        // moves only the characters after it. Space characters leave the tracking
                        // state unchanged.
                        if (props.tracking != null && !space) {
                            Float value = (Float) props.tracking.getCurrentValue();
                            float spacing;
                            if (value != null) {
                                spacing = value;
                            } else {
                                spacing = 0.0F;
                            }
                            float baseSpacing;
                            if (offsetProps != null && offsetProps.tracking != null && offsetProps.tracking.getCurrentValue() != null) {
                                baseSpacing = offsetProps.tracking.getCurrentValue().floatValue();
                            } else {
                                baseSpacing = data.tracking;
                            }
                            TextSelectorRange selector = props.trackingRange.getRangeSelector();
                            // Span example: a selector from 20 to 70 on 10 characters with spacing
                            // 3 gives round(50 * 10 / 100) * 3 = 15.
                            trackingSpan = Math.round((float) (selector.getEndClamped() - selector.getStartClamped()) * text.length() / 100.0F) * spacing;
                            trackingOffset += MiscUtils.interpolateSpacing(baseSpacing, spacing,
                                    selector.getOverlapRatio(range.first, range.second));
                        }
                    } else {
                        // A line break resets both values, so each line starts without a tracking
                        // shift.
                        trackingOffset = 0.0F;
                        trackingSpan = 0.0F;
                    }
                } catch (Exception e) {
                    // An exception at one character is logged here and the loop moves on, leaving
                    // that character out of the bounds.
                    AppLogger.exception("x_2", e);
                }
            }
            // Only bounds measured from position data are cached; the empty result below is not.
            c1(bounds);
            return bounds;
        }
        AppLogger.error("x_2", "textinfos is null or empty");
        return bounds;
    }

    public AnimatableTextProperties L1() {
        TextAnimator animator = M;
        if (animator == null) {
            return null;
        }
        return animator.pathData;
    }

    public Long M1() {
        TextAnimator animator = M;
        if (animator != null) {
            return animator.index;
        }
        return null;
    }

    /**
     * Offset of the anchor in layer pixels. The anchor (in screen context), the document bound's
     * top-left and the position (in layer context) go through MatrixUtils.mapPoint with Z1's
     * matrix without perspective. Without a document, anchor or position the result is (0, 0).
     */
    public PointF N1() {
        DocumentData data = J1();
        if (data != null) {
            com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation transform = animatableTransform;
            if (transform.anchor != null && transform.position != null) {
                Rect bound = data.getBound();
                Point3D anchorPoint = transform.anchor.getCurrentValue().getAnchorPoint();
                Point3D position = transform.position.getCurrentValue();
                com.airbnb.lottie.animation.keyframe.KeyframeContext layerSpace = layer.getKeyframeContext();
                com.airbnb.lottie.animation.keyframe.KeyframeContext screenSpace = layer.getScreenContext();
                return MatrixUtils.mapPoint(Z1(layerSpace, screenSpace, false), screenSpace.toPixelX(anchorPoint.x),
                        screenSpace.toPixelY(anchorPoint.y), bound.left, bound.top, layerSpace.toPixelX(position.x), layerSpace.toPixelY(position.y));
            }
        }
        return new PointF();
    }

    /**
     * Position path as cubic segments in pixels, one per pair of neighbouring keyframes: [start x,
     * start y, control 1 x, control 1 y, control 2 x, control 2 y, end x, end y]. With 3 keyframes
     * there are 2 segments; with 0 or 1 the array is empty.
     */
    public final float[][] O1() {
        List<Keyframe<Point3D>> keyframes = layer.getPositionAnimatable().getKeyframes();
        float[][] curves = new float[Math.max(0, keyframes.size() - 1)][8];
        com.airbnb.lottie.animation.keyframe.KeyframeContext layerSpace = layer.getKeyframeContext();
        PointF anchorOffset = N1();
        for (int i = 0; i < curves.length; i++) {
            Keyframe<Point3D> keyframe = keyframes.get(i);
            Point3D startValue = keyframe.getStartValue();
            Point3D endValue = keyframes.get(i + 1).getStartValue();
            PointF cp1 = keyframe.getPathCp1();
            PointF cp2 = keyframe.getPathCp2();
            float[] curve = curves[i];
            // Each endpoint is shifted by N1's anchor offset, so the path runs where the text's
            // anchor sits.
            curve[0] = layerSpace.toPixelX(startValue.x) + anchorOffset.x;
            curve[1] = layerSpace.toPixelY(startValue.y) + anchorOffset.y;
            curve[6] = layerSpace.toPixelX(endValue.x) + anchorOffset.x;
            curve[7] = layerSpace.toPixelY(endValue.y) + anchorOffset.y;
            // Control points are stored relative to their endpoint: the out-tangent from the start
            // and the in-tangent from the end. A null tangent puts the control point on its
            // endpoint.
            curve[2] = curve[0] + (cp1 == null ? 0.0F : layerSpace.toPixelX(cp1.x));
            curve[3] = curve[1] + (cp1 == null ? 0.0F : layerSpace.toPixelY(cp1.y));
            curve[4] = curve[6] + (cp2 == null ? 0.0F : layerSpace.toPixelX(cp2.x));
            curve[5] = curve[7] + (cp2 == null ? 0.0F : layerSpace.toPixelY(cp2.y));
        }
        return curves;
    }

    @Override
    public void applyLayerTransform(Matrix matrix, com.airbnb.lottie.animation.keyframe.KeyframeContext layerSpace,
            com.airbnb.lottie.animation.keyframe.KeyframeContext screenSpace) {
        // Bounds in draw space. When the target space has a different size, they are normalized in
        // the layer's own context and re-expressed in target pixels.
        RectF bounds = K1();
        if (!layerSpace.getSize().equals(layer.getKeyframeContext().getSize())) {
            bounds = layerSpace.toPixelRect(layer.getKeyframeContext().normalizeRect(bounds));
        }
        // The full transform goes on first, then a move to the bounds' top-left. Because both are
        // pre-calls, the move applies to points first, so the surface origin (0, 0) lands on the
        // bounds' corner.
        matrix.preConcat(Y1(layerSpace, screenSpace));
        matrix.preTranslate(bounds.left, bounds.top);
    }

    public final CacheKey2 P1() {
        return Q1(null);
    }

    /**
     * Geometry key. When neither wrap mode nor b2().nd() applies, the values stay all zero and the
     * curves empty, so frames that differ only in transform share one key.
     */
    public final CacheKey2 Q1(WorldCoordinates coords) {
        boolean wrap = m2();
        if (wrap) {
            B2();
        }
        boolean transformed = wrap || b2().nd();
        // 9 values for a 2D Matrix, or 16 for a 3D Matrix4 when coordinates are given.
        float[] values = new float[coords == null ? 9 : 16];
        if (transformed) {
            if (coords == null) {
                Z1(layer.getKeyframeContext(), layer.getScreenContext(), false).getValues(values);
            } else {
                // Cloned so the key does not share the array that getValues returns.
                values = S1(coords).getValues().clone();
            }
        }
        // The spatial raw text is included only in wrap mode, and the time only when the wrap
        // speed is non-zero, so wrapped text standing still does not change the key every frame.
        return new GeometryKey(transformed, b2().md(), transformed && layer.isOrientAlongPath(), transformed ? wrap ? R : O1() : new float[0][], values,
                wrap ? S : null, wrap && W1().speed != 0.0F ? y2() : 0.0);
    }

    /**
     * How far the parent matrix moves the anchor: position plus anchor offset is mapped through
     * applyParentMatrix, and the position is then subtracted. With an identity parent this equals
     * N1().
     */
    public PointF R1() {
        PointF anchorOffset = N1();
        com.airbnb.lottie.animation.keyframe.KeyframeContext layerSpace = layer.getKeyframeContext();
        Point3D position = animatableTransform.position.getCurrentValue();
        float x = layerSpace.toPixelX(position.x);
        float y = layerSpace.toPixelY(position.y);
        float[] points = {anchorOffset.x + x, anchorOffset.y + y};
        Matrix matrix = new Matrix();
        applyParentMatrix(matrix, layerSpace);
        matrix.mapPoints(points);
        return new PointF(points[0] - x, points[1] - y);
    }

    /**
     * Layer transform as a Matrix4 for the given coordinates. In texture editing it uses
     * computeTransformAt with layer.l and layer.m.
     */
    public final Matrix4 S1(WorldCoordinates coords) {
        if (layer.isTextureEditing()) {
            return animatableTransform.computeTransformAt(layer, coords, layer.getLayerRect(), layer.l, layer.m, layer.getKeyframeContext(), false);
        }
        return animatableTransform.computeTransform(layer, coords, layer.getLayerRect(), layer.getKeyframeContext(), false);
    }

    /**
     * 2D matrix that places one character on the path. Wrap mode samples X1; otherwise V1 samples
     * the position path. Null means there is no sample, and the character keeps its other
     * transforms.
     */
    public final Matrix T1(DocumentData data, int index) {
        boolean wrap = m2();
        float[] point;
        if (wrap) {
            point = X1(data, index);
        } else {
            point = V1(data, index);
        }
        if (point == null) {
            return null;
        }
        // In wrap mode only elements 0, 1, 3 and 4 of the sample go to createPathMatrix.
        float[] pathPoint = wrap ? new float[]{point[0], point[1], point[3], point[4]} : point;
        CharInfo info = data.getFullTextPos().get(index);
        // In wrap mode the pivot is the whole grapheme's box, so combined characters turn
        // together.
        Rect rect = wrap ? x2(data, index, info.rc) : info.rc;
        return MatrixUtils.createPathMatrix(pathPoint, Z1(layer.getKeyframeContext(), layer.getScreenContext(), false), rect.exactCenterX(), info.baseline,
                wrap ? W1().independent : b2().md());
    }

    /**
     * 3D counterpart of T1, built on S1's Matrix4. Outside wrap mode, a 3D layer adds its position
     * z, scaled by coords, as depth.
     */
    public final Matrix4 U1(DocumentData data, int index, WorldCoordinates coords) {
        if (m2()) {
            float[] point = X1(data, index);
            if (point == null) {
                return null;
            }
            CharInfo info = data.getFullTextPos().get(index);
            Rect rect = x2(data, index, info.rc);
            return MatrixUtils.createPathTransform(point, S1(coords), coords, rect.exactCenterX(), info.baseline,
                    W1().independent, animatableTransform.getScale());
        }
        float[] point = V1(data, index);
        if (point == null) {
            return null;
        }
        CharInfo info = data.getFullTextPos().get(index);
        float translateZ = layer.is3D() ? coords.scaleY(animatableTransform.position.getCurrentValue().z) : 0.0F;
        return MatrixUtils.createOrientedTransform(point, S1(coords), coords, info.rc.exactCenterX(), info.baseline,
                translateZ, b2().md());
    }

    /**
     * Samples the position path at this character's fraction of its line. Returns null when a path
     * motion effect exists, when b2().nd() is false, when fractionOfLine is negative, or when the
     * index has no position.
     */
    public final float[] V1(DocumentData data, int index) {
        if (b2().Ec().effects.containsKey("path")) {
            return null;
        }
        if (!b2().nd()) {
            return null;
        }
        float fraction = PathLengthTable.fractionOfLine(data.text, index);
        if (fraction < 0.0F) {
            return null;
        }
        List<CharInfo> fullTextPos = data.getFullTextPos();
        if (fullTextPos != null && index < fullTextPos.size()) {
            float[][] curves = O1();
            // The length table is rebuilt only when the curves change by content, so unchanged
            // keyframes reuse P across calls.
            if (!Arrays.deepEquals(curves, O)) {
                O = curves;
                P = new PathLengthTable(curves);
            }
            PathLengthTable table = P;
            if (table == null) {
                return null;
            }
            return table.sampleAt(fraction);
        }
        return null;
    }

    public final SpatialTextConfig W1() {
        String raw = SpatialTextUtils.readRaw(layer);
        if (T == null || !Objects.equals(raw, S)) {
            T = SpatialTextUtils.read(layer);
            S = raw;
        }
        return T;
    }

    /**
     * Editing-only gradient handles. When the preview cache is on, playback is stopped and the
     * current animator has both a range and a gradient, it returns two patches for the start and
     * end points; otherwise it returns null.
     */
    public List<BitmapPatch> X0() {
        if (!composition.isPreviewCacheOff() && !composition.isPlaying()) {
            TextAnimator animator = M;
            if (animator != null && animator.pathData.isRangeEnabled() && M.pathData.getGradient() != null) {
                Rect rect = M.getRangeBounds();
                PointF startRatio = M.pathData.getGradient().getStartPoint();
                PointF endRatio = M.pathData.getGradient().getEndPoint();
                // Gradient points are fractions of the range bounds. Example: rect (0, 0, 200,
                // 100) with start (0.25, 0.5) puts the start dot at (50, 50).
                PointF start = new PointF(rect.left + rect.width() * startRatio.x, rect.top + rect.height() * startRatio.y);
                PointF end = new PointF(rect.left + rect.width() * endRatio.x, rect.top + rect.height() * endRatio.y);
                if (C0 == null) {
                    float radius = B0;
                    int diameter = (int) radius * 2;
                    C0 = BitmapPool.obtainArgb8888(diameter, diameter);
                    Canvas canvas = new Canvas(C0);
                    Paint paint = A0;
                    paint.setColor(-16776961);
                    float center = diameter / 2;
                    canvas.drawCircle(center, center, radius, paint);
                    D0 = BitmapPool.obtainArgb8888(diameter, diameter);
                    Canvas endCanvas = new Canvas(D0);
                    paint.setColor(-65536);
                    endCanvas.drawCircle(center, center, radius, paint);
                }
                int halfWidth = C0.getWidth() / 2;
                float half = halfWidth;
                // Each patch centers its bitmap on its point, extending half the bitmap width on
                // every side.
                BitmapPatch startDot = new BitmapPatch(C0, new RectF(start.x - half, start.y - half, start.x + half, start.y + half));
                BitmapPatch endDot = new BitmapPatch(D0, new RectF(end.x - half, end.y - half, end.x + half, end.y + half));
                ArrayList<BitmapPatch> list = new ArrayList<>(2);
                list.add(startDot);
                list.add(endDot);
                return list;
            }
        }
        return null;
    }

    /**
     * Position of a character on the spatial path in wrap mode. Null when wrap is off, when a path
     * motion effect exists, when the index is out of range, or when it lies on a line break.
     */
    public final float[] X1(DocumentData data, int index) {
        if (m2() && !b2().Ec().effects.containsKey("path")) {
            List<CharInfo> fullTextPos = data.getFullTextPos();
            if (fullTextPos != null && index >= 0 && index < fullTextPos.size()) {
                String text = data.text;
                if (text != null && index < text.length()) {
                    // 文本变化时才重新计算：每个非换行片段按顺序均分路径上的位置
                    if (!Objects.equals(data.text, U)) {
                        U = data.text;
                        V = new float[U.length()];
                        Arrays.fill(V, -1.0F);
                        List<TextSegmenter.Segment> segments = TextSegmenter.splitGraphemes(data.text);
                        int current = 0;
                        int total = 0;
                        // Graphemes without a line break are counted first, so each can take the
                        // middle of an equal share. Example: if splitGraphemes yields a, b, a line
                        // break, c and d, the fractions are 0.125, 0.375, -1, 0.625 and 0.875.
                        for (TextSegmenter.Segment segment : segments) {
                            if (!segment.text.contains("\n") && !segment.text.contains("\r")) {
                                total++;
                            }
                        }
                        for (TextSegmenter.Segment segment : segments) {
                            if (!segment.text.contains("\n") && !segment.text.contains("\r")) {
                                float fraction = (current + 0.5F) / total;
                                for (int i = segment.start; i < segment.end; i++) {
                                    V[i] = fraction;
                                }
                                current++;
                            }
                        }
                    }
                    float fraction = V[index];
                    if (fraction < 0.0F) {
                        return null;
                    }
                    // Q is still null if B2 has not run yet, so it is built here on demand.
                    if (Q == null) {
                        B2();
                    }
                    SpatialPath path = Q;
                    if (path == null) {
                        return null;
                    }
                    // W1 turns the fraction into a distance along the path from the path length
                    // and the current time, so the position can change with time.
                    return path.sampleAt(W1().positionAt(fraction, Q.getLength(), y2()));
                }
            }
        }
        return null;
    }

    public void Y0(WorldCoordinates coords, List<MeshNode> meshes) {
        // Flat 3D mode: the helper is made once and kept while this mode lasts.
        if (w0 == null) {
            w0 = new FlatText3DRenderer(this);
        }
        w0.c(coords, meshes);
    }

    public final Matrix Y1(com.airbnb.lottie.animation.keyframe.KeyframeContext layerSpace,
            com.airbnb.lottie.animation.keyframe.KeyframeContext screenSpace) {
        // Same as Z1, with perspective included.
        return Z1(layerSpace, screenSpace, true);
    }

    public void Z0(TextAnimator animator) {
        // Adds an animator to N and makes it current. attach runs only when add returns true, but
        // M is set either way.
        if (N == null) {
            N = new ElementList();
        }
        if (N.add(animator)) {
            animator.attach(this);
        }
        M = animator;
    }

    /**
     * Applies the layer transform around the bounds' top-left in the target space instead of
     * around the origin. fullTransform picks getMatrix over getMatrixWithoutPerspective.
     */
    public final Matrix Z1(com.airbnb.lottie.animation.keyframe.KeyframeContext layerSpace,
            com.airbnb.lottie.animation.keyframe.KeyframeContext screenSpace, boolean fullTransform) {
        Matrix matrix;
        if (fullTransform) {
            matrix = animatableTransform.getMatrix(layerSpace, screenSpace);
        } else {
            matrix = animatableTransform.getMatrixWithoutPerspective(layerSpace, screenSpace);
        }
        // Conjugates the transform with a move to the layer rect's top-left, converted from the
        // layer's own context into the target one. Example: with the top-left at (40, 20), a 90
        // degree rotation turns around (40, 20) rather than (0, 0).
        RectF bounds = layer.getLayerRect();
        com.airbnb.lottie.animation.keyframe.KeyframeContext ownSpace = layer.getKeyframeContext();
        float x = layerSpace.toPixelX(ownSpace.toNormalizedX(bounds.left));
        float y = layerSpace.toPixelY(ownSpace.toNormalizedY(bounds.top));
        matrix.postTranslate(x, y);
        matrix.preTranslate(-x, -y);
        return matrix;
    }

    public void a1(WorldCoordinates coords, List<MeshNode> meshes) {
        if (z0 == null) {
            z0 = new ThickText3DRenderer(this);
        }
        z0.b(coords, meshes);
    }

    public void a2(Matrix matrix, int index, int length, DocumentData data) {
        // Applies one character's animator layers, path effect and path placement to matrix, in
        // that order. A missing range entry is logged and leaves matrix unchanged.
        if (N != null) {
            Pair<Integer, Integer> range = data.index2percentagerange.get(index);
            if (range == null) {
                AppLogger.error("x_2", "not find range for idx:%d", index);
                return;
            }
            N.drawLayers(null, matrix, data, index, length, range.first, range.second);
            b1(matrix, null, null, data, index, data.getBound());
            Matrix charMatrix = T1(data, index);
            if (charMatrix != null) {
                matrix.postConcat(charMatrix);
            }
        }
    }

    public final void b1(Matrix matrix, Matrix4 matrix3d, WorldCoordinates coords, DocumentData data, int index, Rect rect) {
        // Only a path motion effect changes anything. Its 2D matrix is post-concatenated, and the
        // 3D matrix is left-multiplied only when both coordinates and a Matrix4 are given.
        TextMotions2.MotionEffect pathEffect = b2().Ec().effects.get("path");
        if (pathEffect != null) {
            RectF textBounds = new RectF(data.getBound());
            RectF charBounds = new RectF(x2(data, index, rect));
            matrix.postConcat(TextMotionUtils.createMatrix2D(pathEffect, data.text, index, y2(), textBounds, charBounds));
            if (coords != null && matrix3d != null) {
                matrix3d.mulLeft(TextMotionUtils.createMatrix3D(pathEffect, data.text, index, y2(), textBounds, charBounds, coords));
            }
        }
    }

    public TextLayer b2() {
        return (TextLayer) layer;
    }

    /**
     * Modes: when is3D is false the base class renders. When hasVolume is false, FlatText3DRenderer renders. Otherwise ThickText3DRenderer
     * renders. The helper that is not in use is dropped so it does not go stale.
     */
    @Override
    public void collectRenderables(WorldCoordinates coords, List<MeshNode> meshes) {
        if (!layer.is3D()) {
            super.collectRenderables(coords, meshes);
            z0 = null;
            w0 = null;
            return;
        }
        if (!layer.hasVolume()) {
            Y0(coords, meshes);
            z0 = null;
            return;
        }
        w0 = null;
        a1(coords, meshes);
    }

    public void c1(RectF bounds) {
        synchronized (r0) {
            // Stores a copy, so later changes to the measured rectangle do not alter the cache.
            r0.put(getProgress(), new RectF(bounds));
        }
    }

    public CacheKey2 c2() {
        TextMotions2 motion = b2().Ec();
        TextMotionUtils.assertRenderable(motion);
        // The time is 0 when there is no motion, so the key stays the same across frames of static
        // text.
        return new TimingKey(b2().Fc(), motion.isEmpty() ? 0.0 : y2(), w2());
    }

    public PointF[] d1(CharInfo info, boolean atEnd) {
        // Cursor endpoints relative to the character origin. The start cursor sits one line width
        // left of the box, or one line width right of its origin when rc.left is below that width.
        // The end cursor sits one line width inside the right edge. Both run from the ascent down
        // by the box height. Example: line width 2 with rc.left 0 gives x = 2.
        int lineWidth = (int) q0.getStrokeWidth();
        PointF[] points = {new PointF(), new PointF()};
        Rect rc = info.rc;
        if (!atEnd) {
            int x = rc.left >= lineWidth ? -lineWidth : lineWidth;
            int top = (int) info.asent;
            int bottom = rc.height() + top;
            points[0].x = x;
            points[0].y = top;
            points[1].x = x;
            points[1].y = bottom;
            return points;
        }
        int x = rc.width() - lineWidth;
        int top = (int) info.asent;
        int bottom = rc.height() + top;
        points[0].x = x;
        points[0].y = top;
        points[1].x = x;
        points[1].y = bottom;
        return points;
    }

    public final CacheKey2 d2() {
        TextMotions2 motion = b2().Ec();
        TextMotionUtils.assertRenderable(motion);
        // Time joins the key when a supported motion exists, when selection editing is on, or when
        // b2().ed() is true. The wrap flag is part of the key as well.
        boolean timed = TextMotionUtils.hasSupportedMotion(motion) || e0 || b2().ed();
        return new TimingKey(b2().Fc(), timed ? y2() : 0.0, w2(), m2());
    }

    public void e1() {
        k0.clear();
    }

    public LayerTransform e2(LayerTransform props, int index, int length, DocumentData data) {
        // Base properties for a character, from N.collectMattes. Null without N or without a range
        // entry for the index. Tracking, opacity, colors, stroke width and shaders blend from
        // these values.
        if (N == null) {
            return null;
        }
        Pair<Integer, Integer> range = data.index2percentagerange.get(index);
        if (range == null) {
            AppLogger.error("x_2", "not find range for idx:%d", index);
            return null;
        }
        return N.collectMattes(props, data, index, length, range.first, range.second);
    }

    public void f1(DocumentData data, Paint paint) {
        data.clearPaintFlag(paint, b2().bd());
    }

    public List<PointF> f2(DocumentData data) {
        return data.getTextPts();
    }

    public BitmapPatch g1(CharInfo info, PointF origin, int index, int length) {
        // Patch form of j1 for the texture path. While editing, and only when the current
        // animator's transform covers the index, it returns the shared G0 dot at the anchor
        // fraction of the character box. Unlike j1, it does not subtract the origin.
        if (!composition.isPreviewCacheOff() && !composition.isPlaying()) {
            if (G0 == null) {
                int size = (int) (MathUtils.getDensity() * 3.0F * 2.0F);
                G0 = BitmapPool.obtainArgb8888(size, size);
                Canvas canvas = new Canvas(G0);
                float radius = size / 2;
                canvas.drawCircle(radius, radius, radius, F0);
            }
            TextAnimator animator = M;
            if (animator != null && animator.transform != null && animator.getRangeSelector().covers(index, length)) {
                Point3D anchorPoint = M.transform.anchor.getCurrentValue().getAnchorPoint();
                Rect rc = info.rc;
                // Example: anchor (0.5, 0.5) on box (10, 0, 30, 40) gives (20, 20).
                PointF position = new PointF(anchorPoint.x * info.rc.width() + rc.left,
                        anchorPoint.y * rc.height() + info.rc.top);
                return new BitmapPatch(G0, new RectF(position.x, position.y, G0.getWidth() + position.x, position.y + G0.getHeight()));
            }
        }
        return null;
    }

    public LayerTransform g2(WorldCoordinates coords, int index, Rect rect, int length, DocumentData data, List<Point3D> points) {
        // Builds one character's transform: animator layers first, then motion effects, then the
        // path effect, then path placement in 2D and, with coordinates, in 3D. Null without N or
        // without a range entry.
        if (N == null) {
            return null;
        }
        Pair<Integer, Integer> range = data.index2percentagerange.get(index);
        if (range == null) {
            AppLogger.error("x_2", "not find range for idx:%d", index);
            return null;
        }
        LayerTransform props = N.buildFrameState(coords, data, rect, index, length, range.first, range.second, points);
        if (!b2().Ec().isEmpty()) {
            Rect charRect = x2(data, index, rect);
            AnimationEngine.EffectState effectState = s2(data, index, charRect);
            props.effectState = effectState;
            props.charIndex = index;
            Rect bound = data.getBound();
            // The text-centered effect form goes in before the character-centered one, so each
            // uses its own pivot: the document bound's center, then the grapheme box's center.
            TextMotionUtils.applyTransformSimple(props.matrix, effectState, bound.exactCenterX(), bound.exactCenterY());
            TextMotionUtils.applyTransform(props.matrix, effectState, charRect.exactCenterX(), charRect.exactCenterY());
            if (coords != null) {
                TextMotionUtils.applyTransform3DSimple(props.matrix3d, effectState, bound.exactCenterX(), bound.exactCenterY(), coords);
                TextMotionUtils.applyTransform3D(props.matrix3d, effectState, charRect.exactCenterX(), charRect.exactCenterY(), coords);
            }
        }
        b1(props.matrix, props.matrix3d, coords, data, index, rect);
        Matrix charMatrix = T1(data, index);
        if (charMatrix != null) {
            props.matrix.postConcat(charMatrix);
        }
        // 3D placement runs only with coordinates; otherwise matrix3d keeps only what
        // buildFrameState and the effects put into it.
        if (coords != null) {
            Matrix4 charMatrix3d = U1(data, index, coords);
            if (charMatrix3d != null) {
                props.matrix3d.mulLeft(charMatrix3d);
            }
        }
        return props;
    }

    @Override
    public TextureOrColor createFallbackTexture(WorldCoordinates coords) {
        // The texture node and effect layer are made once and refreshed on each call: texture key
        // from z1, bounds from K1, effects at the current time, and the layer mask when one
        // applies.
        if (x0 == null) {
            x0 = new TextLayerTextureNode(this);
        }
        x0.setTextureSource(z1(coords));
        if (y0 == null) {
            y0 = new MaskEffectLayer(getDebugName(), G1().getEffectsDir());
        }
        y0.setRawTexture(x0);
        y0.setBound(K1());
        // Effects are shown only for a 2D layer.
        y0.setShowEffect(!layer.is3D());
        y0.updateEffects(getEffects(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
        if (hasLayerMaskOrParent(false)) {
            y0.setMask(getMaskTexture("layermask"));
        } else {
            y0.setMask(null);
        }
        return new TextureOrColor(y0, null);
    }

    public Bitmap h1() {
        // A new, unpooled square bitmap whose side equals the cursor stroke width, filled with E0.
        // y1 places one in each cursor patch, with the rectangle height set to the cursor length.
        Bitmap bitmap = Bitmap.createBitmap((int) q0.getStrokeWidth(), (int) q0.getStrokeWidth(),
                Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(E0);
        return bitmap;
    }

    public int h2(TextAnimator animator) {
        ElementList list = N;
        if (list != null) {
            return list.indexOf(animator);
        }
        return -1;
    }

    public final Bitmap i1(RectF bounds) {
        // Renders a thumbnail of bounds. The surface is 20 pixels larger on each axis, drawing is
        // moved so the bounds' top-left lands at (20, 20), and that area is cut out. Example:
        // bounds (30, 40, 130, 90) give a 120 by 70 surface, a move of (-10, -20) and a 100 by 50
        // crop from (20, 20).
        Bitmap bitmap = BitmapPool.obtainArgb8888((int) bounds.width() + 20, (int) bounds.height() + 20);
        Canvas canvas = new Canvas(bitmap);
        float dx = -bounds.left + 20.0F;
        float dy = 20.0F + -bounds.top;
        i0.setTranslate(dx, dy);
        drawLayer(canvas, bitmap, i0, 255, CancelToken.DEFAULT);
        Bitmap cropped = BitmapUtils.cropRect(bitmap, (int) (bounds.left + dx), (int) (bounds.top + dy), (int) bounds.width(),
                (int) bounds.height());
        // As in createPartBitmap, the surface returns to the pool only when the crop is a separate
        // bitmap.
        if (cropped != bitmap) {
            BitmapPool.returnToPool(bitmap);
        }
        return cropped;
    }

    public boolean i2() {
        // A stroke is active when j2 picked a non-zero color and the width is non-zero.
        return f0 != 0 && J.getStrokeWidth() != 0.0F;
    }

    public final void j1(Canvas canvas, CharInfo info, PointF origin, int index, int length) {
        TextAnimator animator = M;
        // The canvas here has already been moved to the character origin, so the anchor position
        // is shifted back by origin before drawing.
        if (animator != null && animator.transform != null && animator.getRangeSelector().covers(index, length)) {
            Point3D anchorPoint = M.transform.anchor.getCurrentValue().getAnchorPoint();
            Rect rc = info.rc;
            PointF position = new PointF(anchorPoint.x * info.rc.width() + rc.left,
                    anchorPoint.y * rc.height() + info.rc.top);
            position.x -= origin.x;
            position.y -= origin.y;
            canvas.drawCircle(position.x, position.y, MathUtils.getDensity() * 3.0F, F0);
        }
    }

    public void j2(LayerTransform offsetProps, Pair<Integer, Integer> range, LayerTransform props, Matrix matrix, DocumentData data, int alpha) {
        m0 = props == null ? null : props.effectState;
        n0 = props == null ? 0 : props.charIndex;
        // Filters left from the previous character are cleared before the new ones are applied at
        // the end.
        I.setColorFilter(null);
        J.setColorFilter(null);
        float charAlpha;
        if (props != null && props.opacity != null) {
            float ratio = props.opacityRange.getRangeSelector().getOverlapRatio(range.first.intValue(), range.second.intValue());
            Integer opacity = props.opacity.getCurrentValue();
            int target;
            if (opacity != null) {
                target = opacity;
            } else {
                target = 255;
            }
            if (target > 255) {
                target = 255;
            }
            int base;
            if (offsetProps != null && offsetProps.opacity != null && offsetProps.opacity.getCurrentValue() != null) {
                base = offsetProps.opacity.getCurrentValue().intValue();
            } else {
                base = 255;
            }
            if (base > 255) {
                base = 255;
            }
            // Opacity blends from base to target by the selector ratio, then scales the caller's
            // alpha. Example: alpha 255, target 0, base 255 and ratio 0.4 give (0 - 255) * 0.4 +
            // 255 = 153.
            charAlpha = alpha / 255.0F * (int) ((target - base) * ratio + base);
        } else {
            charAlpha = alpha;
        }
        float alphaScale = charAlpha / 255.0F;
        int fillAlpha;
        if (props != null && props.fillColor != null) {
            TextSelectorRange selector = props.fillColorRange.getRangeSelector();
            float ratio = selector.getOverlapRatio(range.first.intValue(), range.second.intValue());
            Integer color = props.fillColor.getCurrentValue();
            // A missing fill value becomes 0, which makes l1 skip the fill.
            g0 = color != null ? color.intValue() : 0;
            // Fill is blended from the base only when the base has no fill shader and the selector
            // is not the default one. Otherwise the animated color is used directly.
            if (offsetProps != null && !offsetProps.hasFillShader() && !selector.isDefault()) {
                g0 = MiscUtils.interpolateColor(offsetProps.fillColor != null && offsetProps.fillColor.getCurrentValue() != null
                        ? offsetProps.fillColor.getCurrentValue().intValue() : data.fillColor, g0, ratio);
            }
            I.setColor(g0);
            fillAlpha = Color.alpha(g0);
        } else {
            g0 = data.fillColor;
            I.setColor(g0);
            fillAlpha = Color.alpha(g0);
        }
        // The color's own alpha is scaled by the character alpha. Example: a fill with alpha 128
        // at full character alpha 255 stays 128, and at character alpha 128 it ends at about 64.
        I.setAlpha((int) (fillAlpha * alphaScale));
        int strokeAlpha;
        if (props != null && props.strokeColor != null) {
            float ratio = props.strokeColorRange.getRangeSelector().getOverlapRatio(range.first.intValue(), range.second.intValue());
            Integer color = props.strokeColor.getCurrentValue();
            f0 = color != null ? color.intValue() : 0;
            int baseColor;
            if (offsetProps != null && offsetProps.strokeColor != null && offsetProps.strokeColor.getCurrentValue() != null) {
                baseColor = offsetProps.strokeColor.getCurrentValue().intValue();
            } else {
                baseColor = data.strokeColor;
                // A document stroke color of 0 is replaced by ColorDefaults.DEFAULT_STROKE_COLOR
                // as the start of the blend.
                if (baseColor == 0) {
                    baseColor = ColorDefaults.DEFAULT_STROKE_COLOR;
                }
            }
            f0 = MiscUtils.interpolateColor(baseColor, f0, ratio);
            J.setColor(f0);
            strokeAlpha = Color.alpha(f0);
        } else {
            f0 = data.strokeColor;
            J.setColor(f0);
            strokeAlpha = Color.alpha(f0);
        }
        J.setAlpha((int) (strokeAlpha * alphaScale));
        // The stroke width is scaled by matrix, which y1 passes as the identity and r1 as the
        // character matrix.
        float scale = MathUtils.matrixScale(matrix);
        float strokeWidth = 0.0F;
        if (props != null && props.strokeWidth != null) {
            Float width = (Float) props.strokeWidth.getCurrentValue();
            float ratio = props.strokeWidthRange.getRangeSelector().getOverlapRatio(range.first.intValue(), range.second.intValue());
            if (width != null) {
                strokeWidth = width;
            }
            float baseWidth;
            if (offsetProps != null && offsetProps.strokeWidth != null && offsetProps.strokeWidth.getCurrentValue() != null) {
                baseWidth = offsetProps.strokeWidth.getCurrentValue().floatValue();
            } else {
                baseWidth = data.strokeWidth;
            }
            // Example: base 2, animated 6, ratio 0.5 and scale 2 give (2 + 0.5 * 4) * 2 = 8.
            // Without an animated width the stroke width is 0.
            strokeWidth = (baseWidth + ratio * (strokeWidth - baseWidth)) * scale;
        }
        J.setStrokeWidth(strokeWidth);
        // Alphas are saved before applyFilterToPaints, so y1 can later restore them or keep the
        // fill alpha.
        o0 = I.getAlpha();
        p0 = J.getAlpha();
        TextMotionUtils.applyFilterToPaints(I, J, props != null ? props.effectState : null);
    }

    public final void k1(char[] chars, Paint paint, Canvas canvas) {
        // Skips a paint whose color int is 0, and a stroke of zero width. Text is drawn at (0, 0),
        // so the caller must already have moved the canvas to the baseline origin.
        if (paint.getColor() == 0 || paint.getStyle() == Paint.Style.STROKE && paint.getStrokeWidth() == 0.0F) {
            return;
        }
        canvas.drawText(chars, 0, chars.length, 0.0F, 0.0F, paint);
    }

    public void k2(List<AnimatableTextProperties> list) {
        // A null or empty list adds nothing.
        if (list != null && list.size() >= 1) {
            for (AnimatableTextProperties props : list) {
                Z0(props.ensureRangeAnimation());
            }
        }
    }

    public final void l1(char[] chars, int pass, DocumentData data, Canvas canvas, boolean withStroke) {
        // Chooses what each pass draws. With an active stroke and strokeOverFill set, pass 0 fills
        // and pass 1 strokes; without strokeOverFill the order is reversed. With no active stroke,
        // or with withStroke false, every pass draws the fill.
        if (withStroke && f0 != 0 && J.getStrokeWidth() != 0.0F) {
            if (data.strokeOverFill) {
                if (pass == 0) {
                    if (g0 != 0) {
                        k1(chars, I, canvas);
                    }
                } else if (f0 != 0) {
                    k1(chars, J, canvas);
                }
            } else if (pass == 0) {
                if (f0 != 0) {
                    k1(chars, J, canvas);
                }
            } else if (g0 != 0) {
                k1(chars, I, canvas);
            }
        } else if (g0 != 0) {
            k1(chars, I, canvas);
        }
    }

    public final void m1(char[] chars, int pass, DocumentData data, Canvas canvas) {
        // Emoji with a motion effect: the glyph goes through a cached layer sized to the grapheme
        // box in baseline-relative space, widened for the effect and by the stroke width on each
        // side.
        CharInfo info = data.getFullTextPos().get(n0);
        RectF charBounds = new RectF(x2(data, n0, info.rc));
        charBounds.offset(-info.rc.left, -info.baseline);
        RectF layerBounds = TextMotionUtils.expandBoundsForEffects(charBounds, m0);
        layerBounds.inset(-J.getStrokeWidth(), -J.getStrokeWidth());
        TextMotionUtils.drawCachedLayer(canvas, layerBounds, layerCanvas -> p1(chars, pass, data, layerCanvas));
    }

    public final boolean m2() {
        // Wrap mode applies only to 3D layers whose spatial config sets wrap.
        return layer.is3D() && W1().wrap;
    }

    public final void n1(Canvas canvas, CharInfo info, boolean atEnd) {
        // On-canvas cursor: same x as d1, but running from the ascent to the descent.
        int lineWidth = (int) q0.getStrokeWidth();
        if (!atEnd) {
            int x = info.rc.left >= lineWidth ? -lineWidth : lineWidth;
            int top = (int) info.asent;
            int bottom = (int) info.desent;
            float lineX = x;
            canvas.drawLine(lineX, top, lineX, bottom, q0);
            return;
        }
        int x = info.rc.width() - lineWidth;
        int top = (int) info.asent;
        int bottom = (int) info.desent;
        float lineX = x;
        canvas.drawLine(lineX, top, lineX, bottom, q0);
    }

    public final char[] n2(DocumentData data, int index, int codePoint) {
        // Chars to draw at index. With no motion and no wrap, each code point is drawn alone.
        // Otherwise the whole grapheme is returned at its first index and null at its other
        // indices, which callers skip. Example: e followed by a combining accent gives both chars
        // at the e and null at the accent.
        if (b2().Ec().isEmpty() && !m2()) {
            return Character.toChars(codePoint);
        }
        TextSegmenter.Segment segment = z2(data.text, index);
        if (segment == null) {
            return Character.toChars(codePoint);
        }
        // 片段只在它的首个下标处绘制
        if (segment.start != index) {
            return null;
        }
        return segment.text.toCharArray();
    }

    public void o1(Rect rect, Canvas canvas, DocumentData data, int pass) {
        // Fills the whole document bound. When a stroke is active it uses the stroke color, with J
        // switched to FILL for the moment; otherwise it uses the fill color when that is non-zero.
        if (i2()) {
            J.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, J);
            J.setStyle(Paint.Style.STROKE);
            return;
        }
        if (g0 != 0) {
            canvas.drawRect(rect, I);
        }
    }

    public void o2(long id) {
        // Removes an animator by id and detaches its animations. If it was the current one, M
        // becomes the list's first element.
        ElementList list = N;
        if (list != null) {
            TextAnimator removed = list.removeById(id);
            if (removed != null) {
                removed.detachAnimations();
            }
            TextAnimator current = M;
            if (current != null && current.index == id) {
                M = N.first();
            }
        }
    }

    @Override
    public void drawLayer(Canvas canvas, Bitmap bitmap, Matrix matrix, int alpha, CancelToken token) {
        // A cancelled draw returns before erasing, leaving the bitmap as it was.
        if (token.isCancelled()) {
            return;
        }
        // The whole bitmap is cleared, not just the text area, so it must not hold other content
        // the caller needs.
        bitmap.eraseColor(Color.argb(0, 255, 255, 255));
        canvas.save();
        try {
            canvas.setMatrix(matrix);
            // A change in composition bounds clears k0 through e1.
            if (l0 == null) {
                l0 = composition.getBounds();
            } else if (!composition.getBounds().equals(l0)) {
                e1();
                l0 = composition.getBounds();
            }
            DocumentData data = J1();
            // Text is drawn first and the gradient handles after it, so the handles sit on top.
            r1(data, matrix, canvas, alpha, token);
            if (!composition.isPreviewCacheOff() && !composition.isPlaying()) {
                TextAnimator animator = M;
                if (animator != null && animator.pathData.isRangeEnabled() && M.pathData.getGradient() != null) {
                    Rect rect = M.getRangeBounds();
                    PointF startRatio = M.pathData.getGradient().getStartPoint();
                    PointF endRatio = M.pathData.getGradient().getEndPoint();
                    // The handles follow the character at the animator's character count, placed
                    // by a2 the same way as that character's glyph.
                    int charIndex = M.getCharacterCount();
                    Matrix charMatrix = new Matrix();
                    a2(charMatrix, charIndex, data.text.length(), data);
                    PointF start = new PointF(rect.left + rect.width() * startRatio.x, rect.top + rect.height() * startRatio.y);
                    PointF end = new PointF(rect.left + rect.width() * endRatio.x, rect.top + rect.height() * endRatio.y);
                    // Handles are drawn on the canvas only for 2D layers; for 3D layers, y1 adds
                    // them as patches from X0.
                    if (!layer.is3D()) {
                        canvas.save();
                        canvas.concat(charMatrix);
                        Paint paint = A0;
                        paint.setColor(-16776961);
                        float radius = B0;
                        canvas.drawCircle(start.x, start.y, radius, paint);
                        paint.setColor(-65536);
                        canvas.drawCircle(end.x, end.y, radius, paint);
                        canvas.restore();
                    }
                }
            }
        } finally {
            // Balances the save above even when drawing throws.
            canvas.restore();
        }
    }

    public void p1(char[] chars, int pass, DocumentData data, Canvas canvas) {
        // Draws one character's pass. Without effect state it calls l1 directly. With effect
        // state, TextMotionUtils.drawText receives the character and text bounds relative to the
        // baseline origin and calls l1 for the chars it shows.
        if (this.m0 == null) {
            l1(chars, pass, data, canvas, true);
            return;
        }
        CharInfo info = data.getFullTextPos().get(n0);
        RectF charBounds = new RectF(x2(data, n0, info.rc));
        charBounds.offset(-info.rc.left, -info.baseline);
        RectF textBounds = new RectF(data.getBound());
        textBounds.offset(-info.rc.left, -info.baseline);
        String direction = "left";
        // Direction defaults to left and takes the value of the last wipe or title effect in the
        // effects map's iteration order.
        for (TextMotions2.MotionEffect effect : b2().Ec().effects.values()) {
            if (!"B2_WIPE".equals(effect.motion) && !"B2_TITLE".equals(effect.motion)) {
                continue;
            }
            direction = effect.direction;
        }
        Paint fillPaint = I;
        Paint strokePaint = J;
        AnimationEngine.EffectState effectState = this.m0;
        // flip is set when clipProgress is 0 or more.
        boolean flip = effectState.clipProgress >= 0.0F;
        TextMotionUtils.drawText(canvas, fillPaint, strokePaint, chars, effectState, charBounds, textBounds, direction, flip,
                shownChars -> l1(shownChars, pass, data, canvas, true));
    }

    public void p2() {
        synchronized (r0) {
            r0.clear();
        }
    }

    public Rect q1(int count, boolean emoji, LayerTransform props, LayerTransform offsetProps, Pair<Integer, Integer> range,
            DocumentData data, Rect rect, Canvas canvas, Bitmap bitmap, boolean solidFill, char[] chars, boolean outlineMode) {
        // Fills the document bound on a cleared bitmap for count passes; emoji draw nothing.
        // Non-solid mode draws through o1. Solid mode draws the fill only when it is non-zero,
        // with antialiasing off in outline mode. It returns the rect it was given.
        bitmap.eraseColor(0);
        canvas.save();
        try {
            for (int pass = 0; pass < count; pass++) {
                if (!emoji) {
                    if (props != null) {
                        if (props.fillShader != null) {
                            float ratio = props.fillShaderRange.getRangeSelector().getOverlapRatio(range.first.intValue(),
                                    range.second.intValue());
                            com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation baseShader = null;
                            if (offsetProps != null) {
                                baseShader = offsetProps.fillShader;
                            }
                            int baseColor;
                            if (offsetProps != null && offsetProps.fillColor != null) {
                                baseColor = offsetProps.fillColor.getCurrentValue();
                            } else {
                                baseColor = data.fillColor;
                            }
                            // The fill shader blends from the base shader and base color by the
                            // selector ratio, and is set with an identity matrix.
                            props.fillShader.configure(baseShader, baseColor, ratio);
                            Matrix shaderMatrix = new Matrix();
                            props.fillShader.setMatrix(shaderMatrix);
                            Matrix localMatrix = new Matrix();
                            Shader shader = props.fillShader.getCurrentValue();
                            if (shader != null) {
                                shader.getLocalMatrix(localMatrix);
                                shader.setLocalMatrix(localMatrix);
                            }
                            I.setShader(shader);
                        } else {
                            I.setShader(null);
                        }
                    } else {
                        I.setShader(null);
                    }
                    if (!solidFill) {
                        o1(data.getBound(), canvas, data, pass);
                    } else {
                        if (outlineMode) {
                            I.setAntiAlias(false);
                            J.setAntiAlias(false);
                        } else {
                            I.setAntiAlias(true);
                            J.setAntiAlias(true);
                        }
                        if (g0 != 0) {
                            canvas.drawRect(data.getBound(), I);
                        }
                    }
                }
            }
        } finally {
            canvas.restore();
        }
        return rect;
    }

    public final PointF q2(float x, float y, DocumentData data) {
        // Path-aware offset: sends (x, y) through r2 with the current path effect and time.
        return r2(b2().Ec().effects.get("path"), data.text, y2(), x, y);
    }

    public final void r1(DocumentData data, Matrix matrix, Canvas canvas, int alpha, CancelToken token) {
        // Draws every character onto canvas, with per-character matrices, line offsets, tracking,
        // editing markers and fill or stroke passes.
        String text = data.text;
        Typeface font = data.getFont(composition.e);
        // Without a font nothing is drawn.
        if (font == null) {
            return;
        }
        I.setTypeface(font);
        CompositionModel.ViewportMapper viewport = getLayer().getContainerParent().Nc();
        t2(data, I);
        t2(data, J);
        float size = data.size;
        // A size of 0 or less becomes 1.
        float textSize = size <= 0.0F ? 1.0F : size;
        I.setTextSize(textSize);
        J.setTypeface(I.getTypeface());
        J.setTextSize(I.getTextSize());
        List<PointF> textPoints = f2(data);
        List<CharInfo> fullTextPos = data.getFullTextPos();
        Pair<Integer, Integer> selection = I1();
        int start = selection.first.intValue();
        int end = selection.second.intValue();
        CodePointIterator iterator = new CodePointIterator(text);
        int selectionStart = TextLayer.Ad(start, text.length());
        int selectionEnd = TextLayer.zd(end, text.length());
        PointF lineOffset = new PointF();
        float trackingOffset = 0.0F;
        float trackingSpan = 0.0F;
        int line = 0;
        // Cancellation is checked between characters, so a cancelled draw stops after the current
        // one.
        while (iterator.hasNext() && !token.isCancelled()) {
            int index = iterator.position();
            Pair<Integer, Integer> range = data.index2percentagerange.get(index);
            char[] chars = n2(data, index, Character.codePointAt(iterator.nextChars(), 0));
            // Indices inside a grapheme are skipped, because n2 gave their chars to the grapheme's
            // first index.
            if (chars == null) {
                continue;
            }
            boolean emoji = com.vdurmont.emoji.EmojiManager.isEmoji(chars).exactMatch();
            canvas.save();
            // Every continue inside this try still passes through finally, which balances the save
            // above.
            try {
                if (fullTextPos == null) {
                    AppLogger.error("x_2", "textinfos is empty for draw 3dtext");
                    continue;
                }
                if (index >= fullTextPos.size()) {
                    Log.e("x_2", "Text position not found for index:" + index + ",char:" + text.charAt(index));
                    continue;
                }
                CharInfo info = fullTextPos.get(index);
                boolean newLine = chars.length == 1 && (chars[0] == '\n' || chars[0] == '\r');
                boolean space = chars.length == 1 && Character.isSpaceChar(chars[0]);
                if (newLine) {
                    line++;
                    DocumentData.TextLineInfo lineInfo = data.lineindex2linecharcount.get(line);
                    if (lineInfo != null) {
                        TextAnimator animator = s1(lineInfo.fromIndex, lineInfo.endIndex, text.length());
                        if (animator != null) {
                            TextSelectorRange selector = animator.getRangeSelector();
                            Pair<Integer, Integer> fromRange = data.index2percentagerange.get(lineInfo.fromIndex);
                            Pair<Integer, Integer> endRange = data.index2percentagerange.get(lineInfo.endIndex);
                            float ratio = selector.getOverlapRatio(fromRange.first, endRange.second);
                            PointF position = animator.strokeWidth.getCurrentValue();
                            MiscUtils.addScaledVector(position, data.vertexSpace, position, ratio);
                            lineOffset.x += position.x;
                            lineOffset.y += position.y;
                        }
                    }
                }
                PointF origin;
                if (textPoints != null) {
                    if (index >= textPoints.size()) {
                        Log.e("x_2", "Text position not found for index:" + index + ",char:" + text.charAt(index));
                        continue;
                    }
                    origin = textPoints.get(index);
                } else {
                    origin = new PointF();
                }
                // Line and tracking shifts are canvas translations made before the character
                // matrix, so they move the character in text space.
                if (lineOffset.x != 0.0F || lineOffset.y != 0.0F) {
                    PointF shift = q2(lineOffset.x, lineOffset.y, data);
                    canvas.translate(shift.x, shift.y);
                }
                Matrix shaderOffset = new Matrix();
                shaderOffset.setTranslate(-origin.x, -origin.y);
                Rect charRect;
                if (!m2()) {
                    charRect = info.rc;
                } else {
                    charRect = x2(data, index, info.rc);
                }
                LayerTransform props = g2(viewport, index, charRect, text.length(), data, null);
                LayerTransform offsetProps = e2(props, index, text.length(), data);
                // The tracking shift uses the state left by earlier characters. This character's
                // own tracking is added further down and affects only the characters after it.
                if (trackingOffset != 0.0F) {
                    float dx;
                    if (props != null) {
                        dx = props.tracking == null ? trackingSpan : trackingOffset;
                    } else {
                        dx = trackingSpan;
                    }
                    PointF shift = q2(dx, 0.0F, data);
                    canvas.translate(shift.x, shift.y);
                }
                Matrix charMatrix;
                if (props != null) {
                    charMatrix = props.matrix;
                } else {
                    charMatrix = new Matrix();
                }
                // Character matrix first, then a move to the baseline origin, so k1 can draw at
                // (0, 0).
                canvas.concat(charMatrix);
                canvas.translate(origin.x, origin.y);
                if (!newLine) {
                    if (props.tracking != null && !space) {
                        Float value = (Float) props.tracking.getCurrentValue();
                        float spacing;
                        if (value != null) {
                            spacing = value;
                        } else {
                            spacing = 0.0F;
                        }
                        float baseSpacing;
                        if (offsetProps != null && offsetProps.tracking != null && offsetProps.tracking.getCurrentValue() != null) {
                            baseSpacing = offsetProps.tracking.getCurrentValue().floatValue();
                        } else {
                            baseSpacing = data.tracking;
                        }
                        TextSelectorRange selector = props.trackingRange.getRangeSelector();
                        float rangeSpan = selector.getEndClamped() - selector.getStartClamped();
                        // Same span and offset rule as in K1.
                        trackingSpan = Math.round(text.length() * rangeSpan / 100.0F) * spacing;
                        trackingOffset += MiscUtils.interpolateSpacing(baseSpacing, spacing,
                                selector.getOverlapRatio(range.first, range.second));
                    }
                } else {
                    trackingOffset = 0.0F;
                    trackingSpan = 0.0F;
                }
                // Editing markers are drawn only while the preview cache is on and playback is
                // stopped.
                if (!composition.isPreviewCacheOff() && !composition.isPlaying()) {
                    if (e0) {
                        // Start cursor when the selection start falls within this grapheme's
                        // chars; end cursor when the selection end falls in (index, index +
                        // length].
                        if (selectionStart >= index && selectionStart < chars.length + index) {
                            n1(canvas, fullTextPos.get(index), false);
                        }
                        if (chars.length + index >= selectionEnd && selectionEnd > index) {
                            n1(canvas, fullTextPos.get(index), true);
                        }
                    }
                    if (((TextLayer) layer).ed()) {
                        j1(canvas, fullTextPos.get(index), origin, index, data.text.length());
                    }
                }
                int passes = 1;
                if (!newLine) {
                    if (props.strokeColor != null) {
                        passes = 2;
                    }
                    // Drawing is skipped when the combined scale of the character matrix and the
                    // canvas matrix falls below 1e-6.
                    float scale = Math.abs(MathUtils.matrixScale(charMatrix) * MathUtils.matrixScale(matrix));
                    if (!(scale < 1e-06)) {
                        // j2 runs once per character, before all passes, because every pass reads
                        // the colors and alphas it sets.
                        j2(offsetProps, range, props, charMatrix, data, alpha);
                        Bitmap emojiBitmap = null;
                        for (int pass = 0; pass < passes; pass++) {
                            // Three routes: emoji with effects go through m1, other emoji through
                            // a separate bitmap, and normal glyphs are drawn directly with the
                            // fill shader set.
                            if (emoji && props.effectState != null) {
                                m1(chars, pass, data, canvas);
                            } else if (emoji && index < fullTextPos.size()) {
                                // 表情先画到单独的位图上再贴回
                                Rect rc = fullTextPos.get(index).rc;
                                // The emoji bitmap is reused between passes when the box size
                                // matches; otherwise it is swapped for a new pooled one.
                                if (emojiBitmap != null && (emojiBitmap.getHeight() == rc.height()
                                        && emojiBitmap.getWidth() == rc.width())) {
                                    emojiBitmap.eraseColor(0);
                                } else {
                                    if (emojiBitmap != null) {
                                        BitmapPool.returnToPool(emojiBitmap);
                                    }
                                    emojiBitmap = BitmapPool.obtainArgb8888(rc.width(), rc.height());
                                }
                                Canvas emojiCanvas = new Canvas(emojiBitmap);
                                // dy is the distance from the box top to the baseline. The canvas
                                // is shifted by -dy for the blit and then back, so the bitmap's
                                // top meets the box top.
                                float dy = origin.y - rc.top;
                                emojiCanvas.translate(0.0F, dy);
                                p1(chars, pass, data, emojiCanvas);
                                canvas.translate(0.0F, -dy);
                                canvas.drawBitmap(emojiBitmap, 0.0F, 0.0F, I);
                                canvas.translate(0.0F, dy);
                            } else {
                                if (props.fillShader != null) {
                                    float ratio = props.fillShaderRange.getRangeSelector().getOverlapRatio(range.first, range.second);
                                    com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation baseShader;
                                    if (offsetProps != null) {
                                        baseShader = offsetProps.fillShader;
                                    } else {
                                        baseShader = null;
                                    }
                                    int baseColor;
                                    if (offsetProps != null && offsetProps.fillColor != null && offsetProps.fillColor.getCurrentValue() != null) {
                                        baseColor = offsetProps.fillColor.getCurrentValue().intValue();
                                    } else {
                                        baseColor = data.fillColor;
                                    }
                                    props.fillShader.configure(baseShader, baseColor, ratio);
                                    // The shader takes the caller's matrix, and its local matrix
                                    // is moved by -origin because the canvas was translated to
                                    // origin. This keeps the gradient fixed in text space instead
                                    // of restarting at each character.
                                    props.fillShader.setMatrix(matrix);
                                    Matrix localMatrix = new Matrix();
                                    Shader shader = props.fillShader.getCurrentValue();
                                    if (shader != null) {
                                        localMatrix.reset();
                                        shader.getLocalMatrix(localMatrix);
                                        localMatrix.postConcat(shaderOffset);
                                        shader.setLocalMatrix(localMatrix);
                                    }
                                    I.setShader(shader);
                                } else {
                                    I.setShader(null);
                                }
                                p1(chars, pass, data, canvas);
                            }
                        }
                        // Earlier sizes were returned to the pool when they were swapped; this
                        // returns the last one.
                        if (emojiBitmap != null) {
                            BitmapPool.returnToPool(emojiBitmap);
                        }
                    } else {
                        AppLogger.error("x_2", "scale is near 0");
                    }
                }
            } catch (Exception e) {
                AppLogger.exception("x_2", e);
            } finally {
                canvas.restore();
            }
        }
    }

    public TextAnimator s1(int startIndex, int endIndex, int length) {
        return N.findLayerAt(startIndex, endIndex, length);
    }

    public final AnimationEngine.EffectState s2(DocumentData data, int index, Rect rect) {
        // Motion state for a character, from the offset of its box center to the document bound's
        // center, the text size, the time and the duration.
        Rect bound = data.getBound();
        return AnimationEngine.computeState(b2().Ec(), data.text, index, y2(), w2(), data.size,
                rect.exactCenterX() - bound.exactCenterX(), rect.exactCenterY() - bound.exactCenterY());
    }

    public GlyphNode t1(CharId id, List<GlyphNode> nodes) {
        // Reuses the cached node whose CharId equals id, meaning the same chars and index;
        // otherwise it makes a new node. The search is linear.
        if (nodes != null && nodes.size() >= 1) {
            for (GlyphNode node : nodes) {
                if (node.f.equals(id)) {
                    return node;
                }
            }
            return new GlyphNode(id);
        }
        return new GlyphNode(id);
    }

    public void t2(DocumentData data, Paint paint) {
        data.setPaintFlag(paint, b2().bd());
    }

    public TextAnimator u1(long id) {
        ElementList list = N;
        if (list != null) {
            return list.findById(id);
        }
        return null;
    }

    public void u2(boolean active) {
        e0 = active;
    }

    public Bitmap v1(int size) {
        // Thumbnail of the current bounds, rounded by BaseLayer.roundRect. With no text the shared
        // placeholder bitmap is returned.
        DocumentData data = J1();
        if (data != null) {
            String text = data.text;
            if (text != null && text.length() >= 1) {
                return i1(BaseLayer.roundRect(K1()));
            }
        }
        return BitmapPool.placeholderArgb;
    }

    public void v2(long id) {
        // Turns selection editing on. It makes the animator with this id current, and marks the
        // layer changed, only when that animator is not current already.
        e0 = true;
        TextAnimator current = M;
        if (current == null || current.index != id) {
            ElementList list = N;
            if (list != null) {
                M = list.findById(id);
                layer.markChanged(true, 16);
            }
        }
    }

    @Override
    public RectF getLayerRect() {
        RectF bounds = K1();
        // Non-empty bounds are adjusted for a water reflection effect; empty bounds are returned
        // as they are.
        return !bounds.isEmpty() && WaterReflectionHelper.hasWaterReflection(getEffects())
                ? WaterReflectionHelper.adjustTextRect(bounds) : bounds;
    }

    public List<CharId> w1(DocumentData data) {
        // Character ids in the same form y1 gives its nodes, including motion replacement text, so
        // they can be matched against those nodes.
        CodePointIterator iterator = new CodePointIterator(data.text);
        List<CharId> ids = new ArrayList<>();
        while (iterator.hasNext()) {
            int index = iterator.position();
            char[] chars = n2(data, index, Character.codePointAt(iterator.nextChars(), 0));
            if (chars == null) {
                continue;
            }
            if (!b2().Ec().isEmpty()) {
                String replacement = s2(data, index, data.getFullTextPos().get(index).rc).text;
                if (replacement != null) {
                    chars = replacement.toCharArray();
                }
            }
            ids.add(new CharId(chars, index, this));
        }
        return ids;
    }

    /**
     * The getInOutDuration value in seconds.
     */
    public double w2() {
        return layer.getInOutDuration() / 1000.0;
    }

    @Override
    public MySize getClampedSize() {
        RectF bounds = K1();
        // Never smaller than 1 by 1, even for empty text.
        return new MySize(Math.max(bounds.width(), 1.0F), Math.max(bounds.height(), 1.0F));
    }

    public List<GlyphNode> x1(DocumentData data, List<GlyphNode> nodes, Matrix4 parentMatrix, WorldCoordinates coords, Canvas canvas,
            Bitmap bitmap, List<BitmapPatch> patches, int alpha, boolean withStroke, boolean outlineMode) {
        return y1(data, nodes, parentMatrix, coords, canvas, bitmap, patches, alpha, withStroke, outlineMode, false);
    }

    public final Rect x2(DocumentData data, int index, Rect rect) {
        // Box of the grapheme covering index, from getPartBound, or rect when there is no segment
        // or part box.
        TextSegmenter.Segment segment = z2(data.text, index);
        if (segment != null) {
            Rect partBound = data.getPartBound(segment.start, segment.end);
            if (partBound != null) {
                return partBound;
            }
        }
        return rect;
    }

    public final List<GlyphNode> y1(DocumentData data, List<GlyphNode> cached, Matrix4 parentMatrix, WorldCoordinates coords,
            Canvas canvas, Bitmap bitmap, List<BitmapPatch> patches, int alpha, boolean withStroke, boolean outlineMode,
            boolean layoutOnly) {
        // Builds one GlyphNode per drawn grapheme: 2D and 3D matrices, alphas and, unless
        // layoutOnly is set, a texture or an outline path with its bitmaps. Cursor, gradient and
        // anchor markers go into patches. Whitespace and line-break nodes are left out.
        if (alpha > 255) {
            alpha = 255;
        }
        List<CharInfo> fullTextPos = data.getFullTextPos();
        Rect bound = data.getBound();
        boolean ownsBitmap;
        Bitmap workBitmap;
        Canvas workCanvas;
        // A larger pooled work bitmap is used when the document bound exceeds the caller's bitmap.
        // Only this bitmap is returned to the pool at the end.
        if (!layoutOnly && (bound.width() > bitmap.getWidth() || bound.height() > bitmap.getHeight())) {
            workBitmap = BitmapPool.obtainArgb8888(Math.max(bound.width(), bitmap.getWidth()),
                    Math.max(bound.height(), bitmap.getHeight()));
            workCanvas = new Canvas(workBitmap);
            ownsBitmap = true;
        } else {
            workCanvas = canvas;
            workBitmap = bitmap;
            ownsBitmap = false;
        }
        Pair<Integer, Integer> selection = I1();
        int start = selection.first.intValue();
        int end = selection.second.intValue();
        String text = data.text;
        Typeface font = data.getFont(composition.e);
        I.setTypeface(font);
        // Outline mode clears the paint flags unless b2().dd() is true; the other modes set them.
        if (!outlineMode) {
            t2(data, I);
            t2(data, J);
        } else if (b2().dd()) {
            t2(data, I);
            t2(data, J);
        } else {
            f1(data, I);
            f1(data, J);
        }
        float size = data.size;
        float textSize = size <= 0.0F ? 1.0F : size;
        I.setTextSize(textSize);
        J.setTypeface(I.getTypeface());
        J.setTextSize(I.getTextSize());
        CodePointIterator iterator = new CodePointIterator(text);
        int selectionStart = TextLayer.Ad(start, text.length());
        int selectionEnd = TextLayer.zd(end, text.length());
        List<PointF> textPoints = f2(data);
        PointF lineOffset = new PointF();
        List<GlyphNode> nodes = new ArrayList<>();
        // Markers are built only while editing: preview cache on, playback stopped and the
        // selection flag set.
        boolean showSelection = !composition.isPreviewCacheOff() && !composition.isPlaying() && e0;
        Map<Integer, GlyphNode> lineNodes = new HashMap<>();
        float trackingSpan = 0.0F;
        boolean cursorsAdded = false;
        // Stays true until the first character whose drawn area exceeds 1.2 times its box. From
        // then on, every later character is trimmed instead of cropped.
        boolean cropToCharSize = true;
        float trackingOffset = 0.0F;
        int line = 0;
        while (iterator.hasNext()) {
            int index = iterator.position();
            Pair<Integer, Integer> range = data.index2percentagerange.get(index);
            char[] chars = n2(data, index, Character.codePointAt(iterator.nextChars(), 0));
            if (chars == null) {
                continue;
            }
            // With a motion, the effect may replace the chars. The node id uses the replacement,
            // so changed text gives a new node.
            if (!b2().Ec().isEmpty()) {
                String replacement = s2(data, index, data.getFullTextPos().get(index).rc).text;
                if (replacement != null) {
                    chars = replacement.toCharArray();
                }
            }
            boolean emoji = com.vdurmont.emoji.EmojiManager.isEmoji(chars).exactMatch();
            GlyphNode node = t1(new CharId(chars, index, this), cached);
            // In layout-only mode a reused node restarts from identity matrices and an empty point
            // list, because the steps below accumulate onto them.
            if (layoutOnly) {
                node.c.idt();
                node.b.reset();
                node.d.clear();
            }
            // Line number before this character is read, so a line break's node keeps the line it
            // ends.
            node.a = line;
            try {
                boolean newLine = chars.length == 1 && (chars[0] == '\n' || chars[0] == '\r');
                boolean space = chars.length == 1 && Character.isSpaceChar(chars[0]);
                if (newLine) {
                    line++;
                    DocumentData.TextLineInfo lineInfo = data.lineindex2linecharcount.get(line);
                    if (lineInfo != null) {
                        TextAnimator animator = s1(lineInfo.fromIndex, lineInfo.endIndex, text.length());
                        if (animator != null) {
                            TextSelectorRange selector = animator.getRangeSelector();
                            Pair<Integer, Integer> fromRange = data.index2percentagerange.get(lineInfo.fromIndex);
                            Pair<Integer, Integer> endRange = data.index2percentagerange.get(lineInfo.endIndex);
                            float ratio = selector.getOverlapRatio(fromRange.first, endRange.second);
                            PointF position = animator.strokeWidth.getCurrentValue();
                            MiscUtils.addScaledVector(position, data.vertexSpace, position, ratio);
                            lineOffset.x += position.x;
                            lineOffset.y += position.y;
                        }
                    }
                }
                if (fullTextPos == null) {
                    AppLogger.error("x_2", "textinfos is empty for draw 3dtext");
                    continue;
                }
                if (index >= fullTextPos.size()) {
                    AppLogger.error("x_2", "Text position not found for index:" + index + ",char:" + text.charAt(index));
                    continue;
                }
                CharInfo info = fullTextPos.get(index);
                Rect charRect;
                if (!m2()) {
                    charRect = info.rc;
                } else {
                    charRect = x2(data, index, info.rc);
                }
                Rect rect = new Rect(charRect);
                if (lineOffset.x != 0.0F || lineOffset.y != 0.0F) {
                    PointF shift = q2(lineOffset.x, lineOffset.y, data);
                    // Each shift goes into both matrices: converted to screen units for the 3D
                    // one, and raw for the 2D one.
                    node.c.translate(coords.toScreenX(shift.x), coords.toScreenY(shift.y), 0.0F);
                    node.b.preTranslate(shift.x, shift.y);
                }
                LayerTransform props = g2(coords, index, rect, text.length(), data, node.d);
                LayerTransform offsetProps = e2(props, index, text.length(), data);
                if (trackingOffset != 0.0F) {
                    PointF shift = q2(props.tracking != null ? trackingOffset : trackingSpan, 0.0F, data);
                    node.c.translate(coords.toScreenX(shift.x), coords.toScreenY(shift.y), 0.0F);
                    node.b.preTranslate(shift.x, shift.y);
                }
                // The character transform is applied after the shifts, matching r1's order.
                node.c.mul(props.matrix3d);
                node.b.preConcat(props.matrix);
                if (!newLine) {
                    if (props.tracking != null && !space) {
                        Float value = (Float) props.tracking.getCurrentValue();
                        float spacing;
                        if (value != null) {
                            spacing = value;
                        } else {
                            spacing = 0.0F;
                        }
                        float baseSpacing;
                        if (offsetProps != null && offsetProps.tracking != null && offsetProps.tracking.getCurrentValue() != null) {
                            baseSpacing = offsetProps.tracking.getCurrentValue().floatValue();
                        } else {
                            baseSpacing = data.tracking;
                        }
                        TextSelectorRange selector = props.trackingRange.getRangeSelector();
                        trackingSpan = Math.round((float) (selector.getEndClamped() - selector.getStartClamped())
                                * text.length() / 100.0F) * spacing;
                        trackingOffset += MiscUtils.interpolateSpacing(baseSpacing, spacing,
                                selector.getOverlapRatio(range.first, range.second));
                    }
                } else {
                    trackingOffset = 0.0F;
                    trackingSpan = 0.0F;
                }
                PointF origin = textPoints.get(index);
                if (showSelection) {
                    // Cursor patch: the marker's endpoints move to the origin, and the patch is as
                    // wide as h1's bitmap and as tall as the cursor. Its matrix is the node's 3D
                    // matrix with the parent matrix applied on the left.
                    if (selectionStart >= index && selectionStart < chars.length + index) {
                        PointF[] marker = d1(fullTextPos.get(index), false);
                        PointF top = marker[0];
                        top.y += origin.y;
                        top.x += origin.x;
                        PointF bottom = marker[1];
                        bottom.y += origin.y;
                        bottom.x += origin.x;
                        Bitmap lineBitmap = h1();
                        float height = LineSegment.distance(marker[0].x, marker[0].y, marker[1].x, marker[1].y);
                        RectF markerRect = new RectF(marker[0].x, marker[0].y, lineBitmap.getWidth() + marker[0].x,
                                marker[0].y + height);
                        BitmapPatch patch = new BitmapPatch(lineBitmap, markerRect);
                        patch.a.set(node.c);
                        patch.a.mulLeft(parentMatrix);
                        patches.add(patch);
                    }
                    if (chars.length + index >= selectionEnd && selectionEnd > index) {
                        PointF[] marker = d1(fullTextPos.get(index), true);
                        PointF top = marker[0];
                        top.y += origin.y;
                        top.x += origin.x;
                        PointF bottom = marker[1];
                        bottom.y += origin.y;
                        bottom.x += origin.x;
                        Bitmap lineBitmap = h1();
                        float height = LineSegment.distance(marker[0].x, marker[0].y, marker[1].x, marker[1].y);
                        RectF markerRect = new RectF(marker[0].x, marker[0].y, lineBitmap.getWidth() + marker[0].x,
                                marker[0].y + height);
                        BitmapPatch patch = new BitmapPatch(lineBitmap, markerRect);
                        patch.a.set(node.c);
                        patch.a.mulLeft(parentMatrix);
                        patches.add(patch);
                    }
                }
                // Gradient handles from X0 are added once, attached to the first character that
                // reaches this point.
                if (!cursorsAdded) {
                    List<BitmapPatch> dots = X0();
                    if (dots != null) {
                        for (BitmapPatch dot : dots) {
                            dot.a.set(node.c);
                            dot.a.mulLeft(parentMatrix);
                        }
                        patches.addAll(dots);
                        cursorsAdded = true;
                    }
                }
                // Line breaks and whitespace contribute matrices and markers but no node.
                if (newLine) {
                    continue;
                }
                if (node.f()) {
                    continue;
                }
                int passes;
                if (props.strokeColor != null) {
                    passes = 2;
                } else {
                    passes = 1;
                }
                // Emoji have no outline and are dropped in outline mode.
                if (emoji && outlineMode) {
                    continue;
                }
                if (((TextLayer) layer).ed()) {
                    BitmapPatch anchorDot = g1(fullTextPos.get(index), origin, index, data.text.length());
                    if (anchorDot != null) {
                        patches.add(anchorDot);
                        anchorDot.a.set(node.c);
                        anchorDot.a.mulLeft(parentMatrix);
                    }
                }
                Matrix paintMatrix = BitmapUtils.identityMatrix;
                // The identity matrix makes j2 leave the stroke width unscaled.
                j2(offsetProps, range, props, paintMatrix, data, alpha);
                node.s = I.getAlpha();
                // Stroke alpha counts only when there is a stroke. Without one, the effect's alpha
                // scaled to 0..255 is used when an effect exists. Example: effect alpha 0.5 gives
                // round(127.5) = 128.
                node.r = J.getStrokeWidth() > 0.0F ? J.getAlpha() : 255;
                if (J.getStrokeWidth() <= 0.0F) {
                    AnimationEngine.EffectState effectState = props.effectState;
                    if (effectState != null) {
                        node.r = Math.round(effectState.alpha * 255.0F);
                    }
                }
                AnimationEngine.EffectState effectState = props.effectState;
                if (effectState != null) {
                    // With keepFillAlpha, the node takes the pre-filter fill alpha. Otherwise the
                    // paints get their pre-filter alphas back before drawing.
                    if (effectState.keepFillAlpha) {
                        node.s = o0;
                    } else {
                        I.setAlpha(o0);
                        J.setAlpha(p0);
                    }
                }
                if (!layoutOnly) {
                    node.u = new RectF();
                    node.e = J.getStrokeWidth();
                    node.g = data.fontInfo;
                    node.h.set(origin);
                    node.k = data.isVerticalText;
                    node.j = data.textAlign;
                    node.i = data.size;
                    if (node.i <= 0.0F) {
                        node.i = 1.0F;
                    }
                    // Outline mode keeps the glyph path at (0, 0) with the origin stored beside
                    // it, offsets the path bounds by the origin, and adds optional bitmaps from
                    // q1.
                    if (outlineMode) {
                        Path path = new Path();
                        I.getTextPath(chars, 0, chars.length, 0.0F, 0.0F, path);
                        node.l = path;
                        node.m = origin.x;
                        node.n = origin.y;
                        // A non-solid bitmap is made only when the layer does not show flat and
                        // the node has a visible border of width 1 or more.
                        boolean needBorderBitmap = !layer.showsFlat() && node.e();
                        path.computeBounds(node.u, true);
                        node.u.offset(origin.x, origin.y);
                        if (needBorderBitmap) {
                            // When the work bitmap is too small, it is replaced by one twice the
                            // box size.
                            if (workBitmap.getWidth() < rect.width() || workBitmap.getHeight() < rect.height()) {
                                workBitmap = BitmapPool.obtainArgb8888(rect.width() * 2, rect.height() * 2);
                                workCanvas = new Canvas(workBitmap);
                            }
                            Rect drawn = q1(1, emoji, props, offsetProps, range, data, rect, workCanvas, workBitmap, false,
                                    chars, outlineMode);
                            if (drawn.width() > 0 && drawn.height() > 0) {
                                node.o = BitmapUtils.cropRect(workBitmap, drawn.left, drawn.top, drawn.width(), drawn.height());
                            }
                        }
                        if (withStroke) {
                            if (workBitmap.getWidth() < rect.width() || workBitmap.getHeight() < rect.height()) {
                                workBitmap = BitmapPool.obtainArgb8888(rect.width() * 2, rect.height() * 2);
                                workCanvas = new Canvas(workBitmap);
                            }
                            Rect drawn = q1(1, emoji, props, offsetProps, range, data, rect, workCanvas, workBitmap, true,
                                    chars, outlineMode);
                            if (drawn.width() > 0 && drawn.height() > 0) {
                                node.p = BitmapUtils.cropRect(workBitmap, drawn.left, drawn.top, drawn.width(), drawn.height());
                            }
                        }
                    } else {
                        // Texture mode: the bounds start at the box and grow by the rounded stroke
                        // width on each side when the stroke is visible.
                        node.u.set(rect);
                        int border = Math.round(J.getStrokeWidth());
                        if (border != 0) {
                            if (J.getAlpha() > 0) {
                                RectF nodeBounds = node.u;
                                float grow = border;
                                nodeBounds.left -= grow;
                                nodeBounds.top -= grow;
                                nodeBounds.right += grow;
                                nodeBounds.bottom += grow;
                            } else {
                                border = 0;
                            }
                        } else {
                            border = 0;
                        }
                        int width = Math.round(node.u.width());
                        int height = Math.round(node.u.height());
                        // Example: bounds of 30 by 40 give half 40 and an 80 by 80 texture. With
                        // an effect, the texture is 160 by 160 and half becomes 80.
                        int half = Math.max(width, height);
                        int textureSize;
                        if (props.effectState == null) {
                            textureSize = half * 2;
                        } else {
                            textureSize = half * 4;
                        }
                        node.q = BitmapPool.obtainArgb8888(textureSize, textureSize);
                        if (props.effectState != null) {
                            half *= 2;
                        }
                        Canvas textureCanvas = new Canvas(node.q);
                        float padding = half;
                        // The glyph is drawn half in from the top-left, with the baseline lowered
                        // by origin.y - rect.top, so the box top sits at the padding.
                        textureCanvas.translate(padding, padding);
                        textureCanvas.translate(0.0F, origin.y - rect.top);
                        Matrix shaderOffset = new Matrix();
                        shaderOffset.setTranslate(-origin.x, -origin.y);
                        Bitmap emojiBitmap = null;
                        for (int pass = 0; pass < passes; pass++) {
                            if (emoji && props.effectState != null) {
                                m1(chars, pass, data, textureCanvas);
                                continue;
                            }
                            if (emoji) {
                                // 表情先画到临时位图，裁掉透明边后贴回
                                Rect rc = info.rc;
                                // The scratch bitmap's side is twice the larger box side, with
                                // drawing centered. An all-transparent result is replaced by a
                                // box-sized pooled bitmap, and the loop breaks after the first
                                // pass, so an emoji gets only one pass.
                                int emojiSize = Math.max(rc.width(), rc.height()) * 2;
                                emojiBitmap = BitmapPool.obtainArgb8888(emojiSize, emojiSize);
                                Canvas emojiCanvas = new Canvas(emojiBitmap);
                                emojiCanvas.translate(emojiSize / 2, emojiSize / 2);
                                float dy = origin.y - rc.top;
                                emojiCanvas.translate(0.0F, dy);
                                l1(chars, pass, data, emojiCanvas, false);
                                Rect opaque = BitmapUtils.getNonTransparentRect(emojiBitmap);
                                Bitmap trimmed;
                                if (opaque.width() > 0 && opaque.height() > 0) {
                                    trimmed = Bitmap.createBitmap(emojiBitmap, opaque.left, opaque.top, opaque.width(),
                                            opaque.height());
                                } else {
                                    trimmed = BitmapPool.obtainArgb8888(rc.width(), rc.height());
                                }
                                textureCanvas.translate(0.0F, -dy);
                                textureCanvas.drawBitmap(trimmed, 0.0F, 0.0F, I);
                                textureCanvas.translate(0.0F, dy);
                                break;
                            }
                            // Fill shader set up as in r1, but with an identity shader matrix,
                            // since the texture is drawn in character space.
                            if (props.fillShader != null) {
                                float ratio = props.fillShaderRange.getRangeSelector().getOverlapRatio(range.first, range.second);
                                com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation baseShader;
                                if (offsetProps != null) {
                                    baseShader = offsetProps.fillShader;
                                } else {
                                    baseShader = null;
                                }
                                int baseColor;
                                if (offsetProps != null && offsetProps.fillColor != null && offsetProps.fillColor.getCurrentValue() != null) {
                                    baseColor = offsetProps.fillColor.getCurrentValue().intValue();
                                } else {
                                    baseColor = data.fillColor;
                                }
                                props.fillShader.configure(baseShader, baseColor, ratio);
                                props.fillShader.setMatrix(BitmapUtils.identityMatrix);
                                Matrix localMatrix = new Matrix();
                                Shader shader = props.fillShader.getCurrentValue();
                                if (shader != null) {
                                    localMatrix.reset();
                                    shader.getLocalMatrix(localMatrix);
                                    localMatrix.postConcat(shaderOffset);
                                    shader.setLocalMatrix(localMatrix);
                                }
                                I.setShader(shader);
                            } else {
                                I.setShader(null);
                            }
                            p1(chars, pass, data, textureCanvas);
                        }
                        // The opaque area of the drawn texture decides how it is cropped.
                        Rect opaque = BitmapUtils.getNonTransparentRect(node.q);
                        if (props.effectState == null) {
                            // Crops to the box size at the padding, nudged to the opaque edge
                            // minus half the border when ink starts before the padding. Example:
                            // half 40, border 0 and opaque left 38 give crop left 38; opaque left
                            // 42 gives 40.
                            if (cropToCharSize && opaque.width() <= width * 1.2 && opaque.height() <= height * 1.2) {
                                int cropTop = half - border;
                                int cropLeft;
                                if (cropTop > opaque.left) {
                                    cropLeft = opaque.left - border / 2;
                                } else {
                                    cropLeft = cropTop;
                                }
                                if (cropTop > opaque.top) {
                                    cropTop = opaque.top - border / 2;
                                }
                                Bitmap cropped = node.q = BitmapUtils.cropRect(node.q, cropLeft, cropTop, width, height);
                                if (cropped == null) {
                                    node.q = BitmapPool.placeholderArgb;
                                }
                                // The node becomes its line's reference for characters placed
                                // later.
                                lineNodes.put(info.lineno, node);
                            } else {
                                // Oversized ink: the texture is trimmed to its opaque area, and
                                // the node's bounds are set from the box left with the trimmed
                                // size.
                                int trimmedWidth;
                                int trimmedHeight;
                                if (opaque.width() > 0 && opaque.height() > 0) {
                                    node.q = Bitmap.createBitmap(node.q, opaque.left, opaque.top, opaque.width(), opaque.height());
                                    trimmedWidth = opaque.width();
                                    trimmedHeight = opaque.height();
                                } else {
                                    node.q = BitmapPool.placeholderArgb;
                                    trimmedWidth = rect.width();
                                    trimmedHeight = rect.height();
                                }
                                cropToCharSize = false;
                                // 同一行的字符共用行的顶部
                                GlyphNode sameLine = lineNodes.get(info.lineno);
                                if (sameLine != null) {
                                    RectF nodeBounds = node.u;
                                    int left = rect.left;
                                    float top = sameLine.u.top;
                                    nodeBounds.set(left, top, left + trimmedWidth, trimmedHeight + top);
                                } else {
                                    int lineno = info.lineno;
                                    if (lineno == 0) {
                                        RectF nodeBounds = node.u;
                                        int left = rect.left;
                                        int top = rect.top;
                                        nodeBounds.set(left, top, left + trimmedWidth, top + trimmedHeight);
                                    } else {
                                        lineno--;
                                        GlyphNode previousLine = lineNodes.get(lineno);
                                        float top;
                                        if (previousLine != null) {
                                            top = previousLine.u.bottom;
                                        } else {
                                            top = data.getBound().top + info.lineno * trimmedHeight;
                                        }
                                        RectF nodeBounds = node.u;
                                        int left = rect.left;
                                        nodeBounds.set(left, top, left + trimmedWidth, trimmedHeight + top);
                                    }
                                    lineNodes.put(info.lineno, node);
                                }
                            }
                        } else {
                            // Effect case: crops to the grapheme box widened for the effect and
                            // the border, shifted by the padding and clamped to the texture.
                            Rect partRect = x2(data, index, rect);
                            RectF effectBounds = TextMotionUtils.expandBoundsForEffects(new RectF(partRect), props.effectState);
                            float grow = -border;
                            effectBounds.inset(grow, grow);
                            int left = Math.max(0, (int) Math.floor(padding + effectBounds.left - rect.left));
                            int top = Math.max(0, (int) Math.floor(padding + effectBounds.top - rect.top));
                            int cropWidth = Math.min(textureSize - left, Math.max(1, (int) Math.ceil(effectBounds.width())));
                            int cropHeight = Math.min(textureSize - top, Math.max(1, (int) Math.ceil(effectBounds.height())));
                            node.q = BitmapUtils.cropRect(node.q, left, top, cropWidth, cropHeight);
                            node.u.set(effectBounds);
                        }
                        BitmapPool.returnToPool(emojiBitmap);
                    }
                }
                nodes.add(node);
            } catch (Exception e) {
                AppLogger.exception("x_2", e);
            }
        }
        // Drops any node whose chars are a single whitespace char.
        ListUtils.removeIf(nodes, new Predicate<Boolean, GlyphNode>() {
            @Override
            public Boolean Func1(GlyphNode node) {
                return node.f();
            }
        });
        // Only the work bitmap made at the start is returned to the pool; the caller's bitmap
        // stays with the caller.
        if (ownsBitmap) {
            BitmapPool.returnToPool(workBitmap);
        }
        return nodes;
    }

    /**
     * Time relative to getInPoint, in seconds. The progress recorded for this thread is mapped through getContainerParent
     * when possible, and getCompositionTime is used otherwise.
     */
    public double y2() {
        Float progress;
        if (ThreadUtils.isMainThread()) {
            progress = this.a0;
        } else {
            progress = b0;
        }
        // Example: a mapped time of 2500 ms with an in point of 1000 ms gives 1.5 s. Without a
        // stored progress or a container parent, the composition time is used.
        return ((progress != null && layer.getContainerParent() != null ? layer.getContainerParent().timeAtProgress(progress.floatValue()) : layer.getCompositionTime()) - layer.getInPoint()) / 1000.0;
    }

    public CacheKey2 z1(WorldCoordinates coords) {
        // Texture key for createFallbackTexture: layout, timing, document data and each property's
        // full resolution for these coordinates, with the b2().bd() value as the dirty flag.
        TextLayer2DDataPerFrame key = new TextLayer2DDataPerFrame();
        key.setDirty(b2().bd());
        DocumentData data = J1();
        List items = key.getItems();
        items.add(P1());
        items.add(c2());
        if (data != null) {
            items.add(data.getDPF());
        }
        for (AnimatableTextProperties props : ((TextLayer) layer).q0) {
            items.add(props.resolveAll(coords));
        }
        return key;
    }

    public final TextSegmenter.Segment z2(String text, int index) {
        // Rebuilds the index-to-segment table only when the text changes; every index of a
        // grapheme maps to the same segment object. Negative or out-of-range indices give null.
        if (!text.equals(this.c0)) {
            this.c0 = text;
            this.d0 = new TextSegmenter.Segment[text.length()];
            for (TextSegmenter.Segment segment : TextSegmenter.splitGraphemes(text)) {
                for (int i = segment.start; i < segment.end; i++) {
                    this.d0[i] = segment;
                }
            }
        }
        if (index >= 0) {
            TextSegmenter.Segment[] segments = this.d0;
            if (index < segments.length) {
                return segments[index];
            }
        }
        return null;
    }

    /**
     * Geometry part of a cache key. equals compares arrays by content and doubles with
     * Double.compare, and hashCode hashes the same fields the same way, so equal keys hash alike.
     */
    public static class GeometryKey extends CacheKey2 {
        public final boolean a;
        public final boolean b;
        public final boolean c;
        public final float[][] d;
        public final float[] e;
        public final String f;
        public final double g;

        public GeometryKey(boolean transformed, boolean pathRotate, boolean layerMask, float[][] curves, float[] values,
                String spatialRaw, double motionTime) {
            a = transformed;
            b = pathRotate;
            c = layerMask;
            d = curves;
            e = values;
            f = spatialRaw;
            g = motionTime;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GeometryKey)) {
                return false;
            }
            GeometryKey other = (GeometryKey) o;
            return a == other.a && b == other.b && c == other.c && Arrays.deepEquals(d, other.d) && Arrays.equals(e, other.e)
                    && Objects.equals(f, other.f) && Double.compare(g, other.g) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b, c, Arrays.deepHashCode(d), Arrays.hashCode(e), f, g);
        }
    }

    /**
     * Timing part of a cache key: revision, motion time, duration and wrap flag. The
     * three-argument constructor sets wrap to false.
     */
    public static final class TimingKey extends CacheKey2 {
        public final long a;
        public final double b;
        public final double c;
        public final boolean d;

        public TimingKey(long revision, double motionTime, double duration) {
            this(revision, motionTime, duration, false);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TimingKey)) {
                return false;
            }
            TimingKey other = (TimingKey) o;
            return a == other.a && b == other.b && c == other.c && d == other.d;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b, c, d);
        }

        public TimingKey(long revision, double motionTime, double duration, boolean wrap) {
            a = revision;
            b = motionTime;
            c = duration;
            d = wrap;
        }
    }

    /**
     * Per-grapheme output of y1. Matrices b and c collect the 2D and 3D placement, u holds the
     * bounds, q the texture, and l with m and n the outline path and its origin. o and p are
     * bitmaps from q1 in non-solid and solid mode, and r, s and t are alphas.
     */
    public static class GlyphNode {
        public float e;
        public FontNameAndPath g;
        public float i;
        public int j;
        public boolean k;
        public Path l;
        public float m;
        public float n;
        public Bitmap o;
        public Bitmap p;
        public Bitmap q;
        public RectF u;
        public List<List<PointF>> v;
        public List<Pair<List<List<PointF>>, List<List<PointF>>>> w;
        public int a = 0;
        public Matrix b = new Matrix();
        public Matrix4 c = new Matrix4();
        public List<Point3D> d = new ArrayList<>();
        public PointF h = new PointF();
        /**
         * Alphas: r for the stroke, s for the fill, and t an extra multiplier set by g. b and d
         * scale r and s by t. Example: t 128 and s 255 give 128.
         */
        public int r = 255;
        public int s = 255;
        public int t = 255;
        public boolean x = false;
        public final CharId f;

        public GlyphNode(CharId id) {
            f = id;
        }

        // 由字形路径生成描边轮廓点，只生成一次
        public void a() {
            // x is set before the work, so later calls do nothing even if this one throws. Border
            // width is the stroke width minus its truncated half: e 5 gives 5 - 2 = 3, and 4.6
            // gives 4 - 2 = 2. The meshes are built from the path at (0, 0) and then moved by (m,
            // n) to the glyph origin. Runs over 10 ms are logged.
            if (!x) {
                long startTime = System.currentTimeMillis();
                x = true;
                v = new ArrayList<>();
                w = new ArrayList<>();
                float strokeWidth = e;
                int borderWidth = (int) strokeWidth - (int) strokeWidth / 2;
                PathMeshUtils.buildBorders(l, true, borderWidth, v, w);
                PathMeshUtils.translatePoints(v, m, n);
                for (Pair<List<List<PointF>>, List<List<PointF>>> pair : w) {
                    PathMeshUtils.translatePoints(pair.first, m, n);
                    PathMeshUtils.translatePoints(pair.second, m, n);
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 10L) {
                    AppLogger.error("createpath", "text create path timeconsumed:%d", elapsed);
                }
            }
        }

        public int b() {
            return t * r / 255;
        }

        public RectF c() {
            // Border-inclusive bounds: u grown by half the stroke width when the width is above 1,
            // else by 1. Example: width 6 grows each side by 3. Calling this without a visible
            // border fails the precondition.
            Preconditions.checkArgument(e(), "no border");
            RectF rect = new RectF(u);
            float strokeWidth = e;
            float space = 1.0F;
            if (strokeWidth > 1.0F) {
                space = strokeWidth / 2.0F;
            }
            rect.left -= space;
            rect.top -= space;
            rect.right += space;
            rect.bottom += space;
            return rect;
        }

        public int d() {
            return t * s / 255;
        }

        public boolean e() {
            // Visible border: the scaled stroke alpha is above 0 and the width is at least 1.
            return b() > 0 && e >= 1.0F;
        }

        public boolean f() {
            char[] chars = f.a;
            // True for a single char that is a space or whitespace char. A surrogate pair or
            // anything longer never counts as whitespace here.
            if (chars != null && chars.length == 1) {
                return Character.isSpaceChar(chars[0]) || Character.isWhitespace(f.a[0]) || f.a[0] == '\t';
            }
            return false;
        }

        public void g(int alpha) {
            t = alpha;
        }
    }

    /**
     * A bitmap to draw over a rect. a starts as a new Matrix4, and callers set it to a node matrix
     * with the parent matrix applied on the left.
     */
    public static class BitmapPatch {
        public Matrix4 a = new Matrix4();
        public final Bitmap b;
        public final RectF c;

        public BitmapPatch(Bitmap bitmap, RectF rect) {
            b = bitmap;
            c = rect;
        }
    }

    /**
     * Holds the passed RectF itself, not a copy, and compares it by value.
     */
    public static class BoundsKey extends CacheKey2 {
        public final RectF a;

        public BoundsKey(RectF bounds) {
            a = bounds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                BoundsKey other = (BoundsKey) o;
                return Objects.equals(a, other.a);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a);
        }
    }

    /**
     * Holds the b2().bd() value taken at construction.
     */
    public static class f_2 extends CacheKey2 {
        public final boolean a;

        public f_2(TextLayer layerModel) {
            a = layerModel.bd();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof f_2)) {
                return false;
            }
            f_2 other = (f_2) o;
            return a == other.a;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a);
        }
    }

    /**
     * Non-static inner key holding two flags; equals and hashCode use only those.
     */
    public class g extends CacheKey2 {
        public final boolean a;
        public final boolean b;

        public g(boolean first, boolean second) {
            a = first;
            b = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof g)) {
                return false;
            }
            g other = (g) o;
            return a == other.a && b == other.b;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b);
        }
    }

    /**
     * Character identity: two ids are equal when both the index and the chars match. The owner is
     * ignored by equals and hashCode.
     */
    public static class CharId {
        public final char[] a;
        public final int b;
        public final TextRenderLayer c;

        public CharId(char[] chars, int index, TextRenderLayer owner) {
            a = chars;
            b = index;
            c = owner;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CharId)) {
                return false;
            }
            CharId other = (CharId) o;
            if (b != other.b) {
                return false;
            }
            return Arrays.equals(a, other.a);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(a) * 31 + b;
        }

        @Override
        public String toString() {
            return Arrays.toString(a) + ",idx:" + b;
        }
    }
}
