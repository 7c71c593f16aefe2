/*
 * Draws one layer as a horizontal timeline strip: a colored background, a two-row cluster of info
 * badges at the left, type-specific content such as repeated name text or thumbnail tiles, and
 * keyframe markers on top. The view does no drawing of its own; it delegates to a LayerDrawer
 * picked by obtainDrawer, which caches one drawer per layer through weak references so that
 * several views can reuse it. setDrawProxy hands a drawer to the view, and the drawer keeps only a
 * weak link back, treating itself as detached once the view holds another drawer. Image layer
 * drawers decode a thumbnail on a worker thread and post a redraw to the main thread. When a
 * transition links an image layer to a sibling, they also draw in and out markers whose label
 * rectangles act as tap targets that open a transition panel.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import analytics.MediaFrameCache;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.Pure3DLayer;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.model.layer.SolidLayer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.elrirel.R;

import callbacks.EditorView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import app.ui.language.LanguageUtils;

import layout.ae.transitions.ImageLayerTransitions;
import layout.ae.transitions.TransitionPlanner;
import layout.ae.transitions.TransitionSpec;
import layout.ae.ui.transitions.ImageTransitionEditor;

import app.animation.timeline.LayerClip;

import app.particle.ParticleLayer;

import app.timeline.TransitionLayerView;

import app.ui.TextLayoutUtils;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

/**
 * 图层时间线视图,只显示一个图层
 */
public class LayerTimeLineView extends View {

    private static final String TAG = "TimeLineView";
    /**
     * Converted to pixels once by initTrackHeight; each view's measured height is this value plus
     * its vertical padding.
     */
    private static final int TRACK_HEIGHT_DP = 35;

    /**
     * Set together by setLayerRange; only their difference is read, by updateTickCount.
     */
    public int rangeStart;
    public int rangeEnd;

    public static float cornerRadius;
    public LayerDrawer drawer;
    /**
     * One paint shared by every view; drawBackground sets its color just before each use, so a
     * color left by an earlier layer never carries over.
     */
    public static Paint fillPaint = new Paint();

    public int tickCount;
    /**
     * Static, so it is computed from the first context that reaches initTrackHeight and then
     * shared by all instances; zero means it has not been computed yet.
     */
    public static int trackHeight;
    /**
     * Keys are held weakly by the map and values are WeakReferences, so an entry does not keep its
     * layer or drawer alive; a drawer is reused only while something else still references it.
     */
    public static WeakHashMap<Layer, WeakReference<LayerDrawer>> drawerCache = new WeakHashMap<>();
    /**
     * Scratch rectangle shared by LayerDrawer.draw and the badge code in drawLayerInfo, which
     * overwrite it; every user sets it before reading it.
     */
    public static RectF tempRect = new RectF();

    static {
        // The paint is configured once when the class loads; later code changes only its color.
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public LayerTimeLineView(@NonNull Context context) {
        super(context);
        initTrackHeight();
    }

    public LayerTimeLineView(@NonNull Context context, AttributeSet set) {
        // This constructor delegates to the three-argument one, which already calls
        // initTrackHeight; the second call changes nothing because the height is only computed
        // while it is still zero.
        this(context, set, 0);
        initTrackHeight();
    }

    public LayerTimeLineView(@NonNull Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        initTrackHeight();
    }

    /**
     * Returns the cached drawer for this layer if it is still reachable, otherwise builds one that
     * matches the layer's class and caches it. Only ImageLayer and TransitionLayer drawers receive
     * the EditorView; the other drawers ignore it.
     */
    public static LayerDrawer obtainDrawer(Layer layer, Context context, EditorView cacheProvider) {
        WeakReference<LayerDrawer> ref = drawerCache.get(layer);
        LayerDrawer drawer = null;
        if (ref != null) {
            drawer = ref.get();
        }
        // A cache hit returns the existing drawer as is, so context and cacheProvider from this
        // call are not applied to it.
        if (drawer != null) {
            return drawer;
        }
        // The first matching instanceof check wins, so a layer that is an instance of several of
        // these classes gets the drawer of the earliest branch; any other layer gets the plain
        // LayerDrawer.
        if (layer instanceof SolidLayer) {
            drawer = new SolidLayerDrawer(layer, context);
        } else if (layer instanceof ImageLayer) {
            drawer = new ImageLayerDrawer(layer, context, cacheProvider);
        } else if (layer instanceof CompositionModel) {
            drawer = new PrecompLayerDrawer(layer, context);
        } else if (layer instanceof TransitionLayer) {
            drawer = new TransitionLayerView(layer, context, cacheProvider);
        } else if (layer instanceof Pure3DLayer) {
            drawer = new TextLayerDrawer(layer, context);
        } else if (layer instanceof ParticleLayer) {
            drawer = new ParticleLayerDrawer(layer, context);
        } else {
            drawer = new LayerDrawer(layer, context);
        }
        // The new drawer is stored only weakly, so the caller must keep it referenced
        // (setDrawProxy does, through the view's drawer field) or a later call builds a fresh one.
        drawerCache.put(layer, new WeakReference<LayerDrawer>(drawer));
        return drawer;
    }

    /**
     * Builds the text shown next to the in or out marker title. A chain that is not valid always
     * shows the paused string, whatever the transition holds.
     */
    public static String getTransitionLabel(Context context,
                                            TransitionPlanner.Transition transition,
                                            boolean valid) {
        if (!valid) {
            return context.getString(R.string.image_transition_paused);
        }
        // Schema 2 transitions carry a catalog that TransitionSpec parses into a named item; the
        // name comes in the context's language.
        if (transition.schema == 2) {
            try {
                return TransitionSpec.parse(transition.catalog)
                        .getItem()
                        .getShowName(LanguageUtils.getContextLanguage(context));
            } catch (RuntimeException ignored) {
                return context.getString(R.string.image_transition_paused);
            }
        }
        // Every other schema maps its effect to a string resource through ImageLayerTransitions.
        return context.getString(ImageLayerTransitions.effectLabelRes(transition.effect));
    }

    /**
     * Splits the layer range into chunks of one track height, rounded up and never below one.
     * Example: range 0 to 100 with trackHeight 70 gives ceil(100 / 70) = 2 ticks; an empty or
     * reversed range gives 1.
     */
    public void updateTickCount(int newWidth) {
        // While trackHeight is still zero no division is attempted and tickCount keeps its old
        // value.
        if (trackHeight == 0) return;
        tickCount = (int) Math.ceil(((float) rangeEnd - rangeStart) / trackHeight);
        if (tickCount < 1) tickCount = 1;
    }

    public final void initTrackHeight() {
        if (trackHeight == 0) {
            trackHeight = AppUtils.dpToPxWithContext(TRACK_HEIGHT_DP, getContext());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        try {
            super.onDraw(canvas);
            // A canvas with no area has nothing to draw into, so the drawer is not called at all.
            if (canvas.getWidth() < 1 || canvas.getHeight() < 1) return;
            // The drawer stays null until setDrawProxy is called; the view then draws nothing.
            if (drawer != null) {
                drawer.draw(canvas);
            }
        } catch (Exception e) {
            AppLogger.exception(TAG, e);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from padding plus the suggested minimum and is left to the parent's spec;
        // height is padding plus the shared trackHeight.
        int width = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int measuredWidth = resolveSizeAndState(width, widthMeasureSpec, 1);
        int height = getPaddingBottom() + getPaddingTop()
                + trackHeight;
        int measuredHeight = resolveSizeAndState(height, heightMeasureSpec,
                1);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tick count depends on trackHeight and the range, so only a width change triggers a
        // recount here.
        if (w != oldw) {
            updateTickCount(w);
        }
    }

    /**
     * Invalidates only when the drawer actually changes, but attaches and updates even when the
     * same drawer is passed again, which re-installs its touch handling and lets it refresh cached
     * content.
     */
    public void setDrawProxy(LayerDrawer drawer) {
        if(drawer != this.drawer){
            this.drawer = drawer;
           invalidate();
        }
        if(this.drawer != null){
            this.drawer.attachTo(this);
            this.drawer.update();
        }
    }

    /**
     * Storing the range recomputes the tick count and schedules a redraw.
     */
    public void setLayerRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        updateTickCount(getWidth());
        invalidate();
    }

    /**
     * Base drawer for one layer's strip. draw runs the background, solid fill, badges, content and
     * keyframe steps in that order, and subclasses override the hooks drawSolidFill, drawContent,
     * update, attachTo and onTap.
     */
    public static class LayerDrawer {

        public final Context context;

        public final Layer layer;
        /**
         * Created lazily by drawRepeatedText and reconfigured on each call.
         */
        public TextPaint textPaint;
        /**
         * Weak so that a cached drawer does not keep a detached view alive; getView clears it once
         * the view has moved on.
         */
        public WeakReference<LayerTimeLineView> viewRef;
        /**
         * Read by ImageLayerDrawer.onTap when a tap misses the transition labels.
         */
        public OnClickListener clickListener;

        public LayerDrawer(Layer layer, Context context) {
            this.layer = layer;
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public void drawBackground(Canvas canvas, RectF rectF) {
            // The explicit layer type takes priority over class checks. The class-based colors
            // only apply when getLayerType() matches none of these types.
            if (layer.getLayerType() == Layer.LayerType.Adjust) {
                LayerTimeLineView.fillPaint.setColor(adjustColor);
            } else if (layer.getLayerType() == Layer.LayerType.Shape) {
                LayerTimeLineView.fillPaint.setColor(shapeColor);
            } else if (layer.getLayerType() == Layer.LayerType.Text) {
                LayerTimeLineView.fillPaint.setColor(textColor);
            } else if (layer.getLayerType() == Layer.LayerType.Image) {
                LayerTimeLineView.fillPaint.setColor(imageColor);
            } else if (layer.getLayerType() == Layer.LayerType.Scene3D) {
                LayerTimeLineView.fillPaint.setColor(scene3dColor);
            } else {
                if (layer instanceof CompositionModel) {
                    LayerTimeLineView.fillPaint.setColor(precompColor);
                } else if (layer instanceof TransitionLayer) {
                    LayerTimeLineView.fillPaint.setColor(textLayerColor);
                } else if (layer instanceof Pure3DLayer) {
                    LayerTimeLineView.fillPaint.setColor(shapeLayerColor);
                } else if (layer instanceof ParticleLayer) {
                    LayerTimeLineView.fillPaint.setColor(particleColor);
                } else
                    LayerTimeLineView.fillPaint.setColor(defaultColor);
            }
            // Draws with the color chosen above; corners use the static cornerRadius shared by all
            // views.
            canvas.drawRoundRect(rectF, LayerTimeLineView.cornerRadius,
                    LayerTimeLineView.cornerRadius, LayerTimeLineView.fillPaint);
        }

        /**
         * Default content is the layer's display name, repeated across the remaining width.
         */
        public void drawContent(Canvas canvas, RectF rectF) {
            drawLayerName(canvas, rectF);
        }

        /**
         * Pixel sizes computed once from the screen density when the class loads, and shared by
         * every drawer.
         */
        public static int verticalPadding = (int) (AppUtils.getDensity() * 2);
        public static int horizontalPadding = (int) (AppUtils.getDensity() * 3);
        public static int gap = (int) (AppUtils.getDensity() * 3);
        public static Paint markerPaint = new Paint();

        /**
         * A marker near the current frame uses the selected color and large radius, others the
         * default color and small radius; markerPaint is recolored for each marker.
         */
        public static int selectedMarkerColor = Color.GREEN;
        public static int markerColor = Color.argb(255, 255, 0, 255);
        public static int smallMarkerRadius;
        public static int largeMarkerRadius;

        static {
            markerPaint.setColor(markerColor);
            markerPaint.setStyle(Paint.Style.FILL);
            markerPaint.setAntiAlias(true);
            smallMarkerRadius = AppUtils.scaleByDensity(6);
            largeMarkerRadius = AppUtils.scaleByDensity(10);
        }

        /**
         * Keyframes before the layer start, or at or past its end proportion, are skipped. A
         * keyframe within getFrameDuration() of the current frame is drawn larger and in the selected color.
         */
        public void drawKeyframes(Canvas canvas, RectF rectF) {
            List<Double> keyframes = layer.getBeats();
            if (keyframes == null || keyframes.size() < 1) return;
            double totalFrames = layer.getInOutDuration();
            // The division is done on ints before widening, so an odd height rounds down, e.g. 35
            // gives 17.
            float halfHeight = canvas.getHeight() / 2;
            double currentFrame = layer.getCompositionTime();
            double startFrame = layer.getInPoint();
            for (double keyframe : keyframes) {
                if (keyframe < startFrame) {
                    continue;
                }
                // Example: in point 10, in-out duration 100 and a keyframe at 35 give proportion
                // 0.25, so on a 400-pixel canvas the marker center sits at x = 100.
                double proportion = (keyframe - layer.getInPoint()) / (float) totalFrames;
                if (proportion >= 1) {
                    continue;
                }
                // Position is relative to the whole canvas width, not to the content rectangle, so
                // markers can sit under the badges.
                double cx = proportion * canvas.getWidth();
                int radius = smallMarkerRadius;
                if (Math.abs(keyframe - currentFrame) <= layer.getFrameDuration()) {
                    radius = largeMarkerRadius;
                    markerPaint.setColor(selectedMarkerColor);
                } else {
                    markerPaint.setColor(markerColor);
                }
                canvas.drawCircle((float) cx, halfHeight, radius, markerPaint);
            }
        }

        /**
         * No-op hook called between the background and the badges; subclasses fill the strip here.
         */
        public void drawSolidFill(Canvas canvas, RectF tempRect) {

        }

        /**
         * No-op; ImageLayerDrawer overrides it to route taps to transition labels.
         */
        public void onTap(int x, int y) {

        }

        public void setClickListener(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Base drawers take no taps of their own, so attachTo installs no touch handling for them.
         */
        public boolean isInteractive() {
            return false;
        }

        /**
         * Clears any touch listener left by a previous drawer on the same view; interactive
         * subclasses install their own afterwards.
         */
        public void attachTo(LayerTimeLineView timeLineView) {
            viewRef = new WeakReference<>(timeLineView);
            timeLineView.setOnTouchListener(null);
        }

        /**
         * Text paint used for all badge text, rebuilt by getTextPaint when the badge size or font
         * height changes.
         */
        public TextPaint labelPaint;
        public Rect textBounds = new Rect();


        /**
         * itemSize and the four cursor fields hold the layout state of the current drawLayerInfo
         * pass; drawIcon and drawTag read and advance them, so they only make sense while that
         * pass runs.
         */
        public int itemSize;

        /**
         * leftCursor and topY place badges on the top row; rightCursor and bottomY place them on
         * the bottom row.
         */
        public int leftCursor;
        public int topY;
        public int rightCursor;
        public int bottomY;
        /**
         * Strip colors picked by drawBackground; PrecompLayerDrawer also uses precompColor for its
         * full fill.
         */
        public static int adjustColor = Color.parseColor("#f8936f");
        public static int shapeColor = Color.parseColor("#3aa8a9");
        public static int textColor = Color.parseColor("#008de2");
        public static int imageColor = Color.parseColor("#705de5");
        public static int scene3dColor = Color.parseColor("#de4035");
        public static int precompColor = Color.parseColor("#de6065");
        public static int textLayerColor = Color.parseColor("#6495ED");
        public static int shapeLayerColor = Color.parseColor("#87c84e");
        public static int particleColor = Color.parseColor("#BDB76B");
        public static int defaultColor = Color.rgb(39, 39, 45);

        /**
         * Cache keys for labelPaint: the badge size it was fitted to and the font height that fit
         * produced.
         */
        public int cachedTextSize;
        public int cachedTextHeight;


        /**
         * Dark fill drawn behind every badge.
         */
        public static Paint backgroundPaint = new Paint();
        public static float cornerRadiusDp = 3 * AppUtils.getDensity();

        static {
            backgroundPaint.setColor(Color.parseColor("#1b1e21"));
            backgroundPaint.setStyle(Paint.Style.FILL);
        }

        public static void drawRoundBackground(Canvas canvas, RectF bgRect) {
            canvas.drawRoundRect(bgRect, cornerRadiusDp, cornerRadiusDp, backgroundPaint);
        }

        /**
         * Static scratch rectangle for square icon badges, overwritten by each icon before
         * drawing.
         */
        public static final RectF sharedRect = new RectF();

        /**
         * Rounds value up to the next multiple. Example: value 25 and multiple 12 give (25 + 11) /
         * 12 = 3, times 12 = 36; value 0 gives 0. The multiple must be nonzero, since zero throws
         * ArithmeticException.
         */
        public static int ceilToMultiple(int value, int multiple) {
            return ((value + multiple - 1) / multiple) * multiple;
        }

        /**
         * Lays badges out in two rows at the left of the strip and returns the x where content may
         * start: the larger of the two row cursors plus a gap.
         */
        public int drawLayerInfo(Canvas canvas) {
            // Two badge rows and three paddings share the height. Example: height 70 with a
            // padding of 4 gives itemSize (70 - 12) / 2 = 29, a top row at y 4 and a bottom row at
            // y 37.
            itemSize = (canvas.getHeight() - verticalPadding * 3) / 2;
            leftCursor = horizontalPadding;
            topY = verticalPadding;
            rightCursor = leftCursor;
            bottomY = topY + itemSize + verticalPadding;
            // The text paint is sized so its font height fits one badge row.
            TextPaint textPaint = getTextPaint(itemSize);
            // Layers of type Scene3DLayer show only the scene label and return early, skipping all other
            // badges.
            if (layer instanceof Scene3DLayer) {
                String name = context.getString(R.string.scene_name);
                textPaint.getTextBounds(name, 0, name.length(), textBounds);
                int top = (canvas.getHeight() - textBounds.height()) / 2;
                float bgWidth = Math.max(textBounds.width(), itemSize);
                float deltaX = (bgWidth - textBounds.width()) / 2;
                labelRect.set(leftCursor, top, leftCursor + bgWidth, top + itemSize);
                drawRoundBackground(canvas, labelRect);
                canvas.drawText(name, leftCursor + deltaX, TextLayoutUtils.getBaselineOffset(top, textPaint), textPaint);
                leftCursor = rightCursor = (int) (leftCursor + (bgWidth + gap));
                return Math.max(rightCursor, leftCursor) + gap;
            }
            // The first badge is the layer's index counted from the end of its parent's list,
            // computed as parent count minus getIndexInParent().
            String label3 = (layer.getComposition().getRootModel().getLayerCount() - layer.getIndexInParent()) + "";
            textPaint.getTextBounds(label3, 0, label3.length(), textBounds);
            // This badge is centered vertically on the whole strip rather than placed on either
            // row, and both cursors move past it so both rows start to its right.
            int top = (canvas.getHeight() - textBounds.height()) / 2;
            float bgWidth = Math.max(textBounds.width(), itemSize);
            float deltaX = (bgWidth - textBounds.width()) / 2;
            labelRect.set(leftCursor, top, leftCursor + bgWidth, top + itemSize);
            drawRoundBackground(canvas, labelRect);
            canvas.drawText(label3, leftCursor + deltaX, TextLayoutUtils.getBaselineOffset(top, textPaint), textPaint);
            leftCursor = rightCursor = (int) (leftCursor + (bgWidth + gap));
            // The type icon always goes on the top row; no icon is drawn when loadTypeIcon returns
            // null.
            Bitmap drawable = loadTypeIcon(itemSize);
            if (drawable != null) {
                sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                drawRoundBackground(canvas, sharedRect);
                canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                leftCursor += itemSize + gap;
            }
            // The in-out duration badge always starts the bottom row, with its text left-aligned
            // inside the background.
            String text = TimeFormats.formatLocalizedDuration3(Math.round(layer.getInOutDuration()), getContext());
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            bgWidth = Math.max(textBounds.width(), itemSize);
            tempRect.set(rightCursor, bottomY, rightCursor + bgWidth, bottomY + itemSize);
            drawRoundBackground(canvas, tempRect);
            canvas.drawText(text, rightCursor, TextLayoutUtils.getBaselineOffset(bottomY, textPaint), textPaint);
            // The cursor advances by the text width rounded up to whole badge widths, which can
            // exceed the drawn background. Example: text 40 wide with itemSize 29 moves by 58 plus
            // the gap.
            rightCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
            if (layer.is3D()) {
                drawable = load3dIcon(itemSize);
                if (drawable != null) {
                    // Each later badge goes to whichever row is currently shorter, the top row on
                    // a tie, which keeps the two rows balanced.
                    if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                        sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        leftCursor += itemSize + gap;
                    } else {
                        sharedRect.set(rightCursor, bottomY, rightCursor + itemSize, bottomY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        rightCursor += itemSize + gap;
                    }
                    // The extra text tag is drawn for 3D layers that report volume, except
                    // Pure3DLayer instances.
                    if (!(layer instanceof Pure3DLayer) && layer.hasVolume()) {
                        drawTag(canvas, textPaint, "Th");
                    }
                } else {
                    AppLogger.error(TAG, "3d bitmap is null");
                }
            }

            if (layer.hasEnabledSpecialEffect()) {
                drawable = loadDrawable(R.drawable.layerinfo_fx, itemSize);
                if (drawable != null) {
                    if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                        sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        leftCursor += itemSize + gap;
                    } else {
                        sharedRect.set(rightCursor, bottomY, rightCursor + itemSize, bottomY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        rightCursor += itemSize + gap;
                    }
                } else {
                    AppLogger.error(TAG, "failed to load fx bitmap");
                }
            }

            // Repeat, reverse and freeze badges use drawIcon, which applies the same shorter-row
            // placement.
            if (layer.hasRepeatEffect()) {
                drawable = loadDrawable(R.drawable.repeat_icon, itemSize);
                if (drawable != null) {
                    drawIcon(canvas, drawable);
                } else {
                    AppLogger.error(TAG, "failed to load revers ircon");
                }
            }

            if (layer.isReversed()) {
                drawable = loadDrawable(R.drawable.reverse_icon, itemSize);
                if (drawable != null) {
                    drawIcon(canvas, drawable);
                } else {
                    AppLogger.error(TAG, "failed to load revers ircon");
                }
            }

            if (layer.hasFreezeFrame()) {
                drawable = loadDrawable(R.drawable.frozen_icon, itemSize);
                if (drawable != null) {
                    drawIcon(canvas, drawable);
                } else {
                    AppLogger.error(TAG, "failed to load frozen ircon");
                }
            }

            if (layer.isSpeedChanged()) {
                // Locale.ENGLISH keeps a dot as the decimal mark on every device. Example: speed
                // 1.5 gives "1.50X"; a speed curve without a changed speed shows "varX" instead.
                drawTag(canvas, textPaint, String.format(Locale.ENGLISH, "%.2fX", layer.getSpeed()));
            } else if (layer.hasSpeedCurve()) {
                drawTag(canvas, textPaint, "varX");
            }

            // Only image layers can report muted, see isMuted.
            if (isMuted()) {
                drawable = loadDrawable(R.drawable.layerinfo_mute, itemSize);
                if (drawable != null) {
                    if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                        sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        leftCursor += itemSize + gap;
                    } else {
                        sharedRect.set(rightCursor, bottomY, rightCursor + itemSize, bottomY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        rightCursor += itemSize + gap;
                    }
                } else {
                    AppLogger.error(TAG, "failed to load mute bitmap");
                }
            }

            if (layer.hasMasks("layermask")) {
                drawable = loadDrawable(R.drawable.layerinfo_mask, itemSize);
                if (drawable != null) {
                    if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                        sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        leftCursor += itemSize + gap;
                    } else {
                        sharedRect.set(rightCursor, bottomY, rightCursor + itemSize, bottomY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        rightCursor += itemSize + gap;
                    }
                } else {
                    AppLogger.error(TAG, "failed to load mask bitmap");
                }
            }

            // Adjustment layers show their scope as text: the all-layers string when ga() is
            // negative, a bracketed no-children string when it is zero, and otherwise an index
            // range.
            if (layer instanceof AdjustmentLayer) {
                AdjustmentLayer adjustmentLayer = (AdjustmentLayer) layer;
                String info;
                if (adjustmentLayer.ga() < 0) {
                    info = getContext().getString(R.string.adjustmode_all);
                } else if (adjustmentLayer.ga() == 0) {
                    info = String.format("[%s]", getContext().getString(R.string.adjustmode_nochildren));
                } else {
                    Layer first = adjustmentLayer.ha();
                    Layer last = adjustmentLayer.getComposition().getRootModel().pc(adjustmentLayer);
                    if (first != null && last != null) {
                        int layerCount = first.getComposition().getRootModel().getLayerCount();
                        // Indices use the same count-from-the-end numbering as the first badge.
                        // Example: 10 layers, first at index 4 and last at index 7 give 6 and 3,
                        // shown as "[3-6]"; a missing end shows "[0-0]".
                        int firstIndex = layerCount - first.getIndexInParent();
                        int lastIndex = layerCount - last.getIndexInParent();
                        info = String.format("[%d-%d]", lastIndex, firstIndex);
                    } else {
                        info = "[0-0]";
                    }
                }

                // Text badges follow the shorter-row rule: on the top row the text is centered in
                // its background, on the bottom row it is left-aligned.
                if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                    textPaint.getTextBounds(info, 0, info.length(), textBounds);
                    bgWidth = Math.max(textBounds.width(), itemSize);
                    deltaX = (bgWidth - textBounds.width()) / 2;
                    tempRect.set(leftCursor, topY, leftCursor + bgWidth, topY + itemSize);
                    drawRoundBackground(canvas, tempRect);
                    canvas.drawText(info, leftCursor + deltaX, TextLayoutUtils.getBaselineOffset(topY, textPaint), textPaint);
                    leftCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
                } else {
                    textPaint.getTextBounds(info, 0, info.length(), textBounds);
                    bgWidth = Math.max(textBounds.width(), itemSize);
                    tempRect.set(rightCursor, bottomY, rightCursor + bgWidth, bottomY + itemSize);
                    drawRoundBackground(canvas, tempRect);
                    canvas.drawText(info, rightCursor, TextLayoutUtils.getBaselineOffset(bottomY, textPaint), textPaint);
                    rightCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
                }
            } else if (layer instanceof CompositionModel) {
                drawable = loadDrawable(R.drawable.layerinfo_precomp, itemSize);
                if (drawable != null) {
                    if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                        sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        leftCursor += itemSize + gap;
                    } else {
                        sharedRect.set(rightCursor, bottomY, rightCursor + itemSize, bottomY + itemSize);
                        drawRoundBackground(canvas, sharedRect);
                        canvas.drawBitmap(drawable, null, sharedRect, BitmapUtils.antiAliasPaint);
                        rightCursor += itemSize + gap;
                    }
                } else {
                    AppLogger.error(TAG, "failed to load precomp bitmap");
                }
                String info = String.format("[ %d ]", ((CompositionModel) layer).getLayerCount());
                if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                    textPaint.getTextBounds(info, 0, info.length(), textBounds);
                    bgWidth = Math.max(textBounds.width(), itemSize);
                    deltaX = (bgWidth - textBounds.width()) / 2;
                    tempRect.set(leftCursor, topY, leftCursor + bgWidth, topY + itemSize);
                    drawRoundBackground(canvas, tempRect);
                    canvas.drawText(info, leftCursor + deltaX, TextLayoutUtils.getBaselineOffset(topY, textPaint), textPaint);
                    leftCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
                } else {
                    textPaint.getTextBounds(info, 0, info.length(), textBounds);
                    bgWidth = Math.max(textBounds.width(), itemSize);
                    tempRect.set(rightCursor, bottomY, rightCursor + bgWidth, bottomY + itemSize);
                    drawRoundBackground(canvas, tempRect);
                    canvas.drawText(info, rightCursor, TextLayoutUtils.getBaselineOffset(bottomY, textPaint), textPaint);
                    rightCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
                }
            }

            return Math.max(rightCursor, leftCursor) + gap;
        }

        /**
         * Kept as its own method so a subclass can supply another 3D icon.
         */
        public Bitmap load3dIcon(int itemSize) {
            return loadDrawable(R.drawable.layerinfo_3d, itemSize);
        }

        /**
         * Returns a white, left-aligned paint whose font height fits the given badge size; the fit
         * is only redone when the size changes or the current font height no longer matches the
         * cached one.
         */
        public TextPaint getTextPaint(int size) {
            if (cachedTextSize != size || labelPaint == null
                    || cachedTextHeight != RulerView.fontHeight(labelPaint)) {
                if (labelPaint == null) {
                    labelPaint = new TextPaint();
                    labelPaint.setColor(Color.WHITE);
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                }
                // Searches text sizes between 4 pixels and 30 dp; results below 4 are raised to 4
                // so text stays drawable when the badge is tiny.
                float actualSize = fitTextSize(labelPaint, 4, 30 * AppUtils.getDensity(), size);
                if (actualSize < 4) {
                    actualSize = 4;
                }
                labelPaint.setTextSize(actualSize);
                cachedTextSize = size;
                cachedTextHeight = RulerView.fontHeight(labelPaint);
            }
            return labelPaint;
        }

        /**
         * True when the top row is no longer than the bottom row, ties included; itemSize does not
         * affect the result.
         */
        public static boolean isLeftCursorBehind(int leftCursor, int rightCursor, int itemSize) {
            return leftCursor <= rightCursor;
        }

        /**
         * Draws a square icon badge on the shorter row and advances that row's cursor by one badge
         * plus a gap.
         */
        public void drawIcon(Canvas canvas, Bitmap icon) {
            if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                sharedRect.set(leftCursor, topY, leftCursor + itemSize, topY + itemSize);
                drawRoundBackground(canvas, sharedRect);
                canvas.drawBitmap(icon, null, sharedRect, BitmapUtils.antiAliasPaint);
                leftCursor += itemSize + gap;
            } else {
                sharedRect.set(rightCursor, bottomY, rightCursor + itemSize, bottomY + itemSize);
                drawRoundBackground(canvas, sharedRect);
                canvas.drawBitmap(icon, null, sharedRect, BitmapUtils.antiAliasPaint);
                rightCursor += itemSize + gap;
            }

        }

        /**
         * Same placement as drawIcon but for text; the background is at least one badge wide, and
         * the cursor moves by the text width rounded up to whole badges.
         */
        public void drawTag(Canvas canvas, TextPaint textPaint, String str) {
            if (isLeftCursorBehind(leftCursor, rightCursor, itemSize)) {
                textPaint.getTextBounds(str, 0, str.length(), textBounds);
                int bgWidth = Math.max(textBounds.width(), itemSize);
                int deltaX = (bgWidth - textBounds.width()) / 2;
                tempRect.set(leftCursor, topY, leftCursor + bgWidth, topY + itemSize);
                drawRoundBackground(canvas, tempRect);
                canvas.drawText(str, leftCursor + deltaX, TextLayoutUtils.getBaselineOffset(topY, textPaint), textPaint);
                leftCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
            } else {
                textPaint.getTextBounds(str, 0, str.length(), textBounds);
                int bgWidth = Math.max(textBounds.width(), itemSize);
                tempRect.set(rightCursor, bottomY, rightCursor + bgWidth, bottomY + itemSize);
                drawRoundBackground(canvas, tempRect);
                canvas.drawText(str, rightCursor, TextLayoutUtils.getBaselineOffset(bottomY, textPaint), textPaint);
                rightCursor += ceilToMultiple(textBounds.width(), itemSize) + gap;
            }
        }


        /**
         * Rectangle of the first badge, reused by the Scene3DLayer label and the index label.
         */
        public RectF labelRect = new RectF();

        public void drawLayerName(Canvas canvas, RectF rectF) {
            // 绘制文本
            if (layer != null) {

                String imgLayerName = layer.getDisplayName();

                // Null or empty names draw nothing.
                if (!TextUtils.isEmpty(imgLayerName)) {
                    drawRepeatedText(canvas, rectF, imgLayerName);
                }
            }
        }

        /**
         * Draws the name once every stride across the area from rectF.left to the canvas' right
         * edge, vertically centered using the font height.
         */
        public void drawRepeatedText(Canvas canvas, RectF rectF, String name) {
            if (name == null) return;
            if (textPaint == null) {
                textPaint = new TextPaint();
            }
            textPaint.setColor(Color.WHITE);
            // Text size is reset on each call, so a paint left in another state by an earlier call
            // does not matter.
            textPaint.setTextSize(AppUtils.scaleIntDp(16));
            Rect bounds = new Rect();
            textPaint.getTextBounds(name, 0, name.length(), bounds);
            int fontHeight = RulerView.fontHeight(textPaint);
            RectF textRectF = new RectF(rectF);
            float space = canvas.getWidth() - textRectF.left;
            int defaultSpaceWidth = AppUtils.scaleByDensity(200);
            int blockWidth = defaultSpaceWidth + bounds.width();
            // Number of whole blocks, each 200 dp plus the text width, that fit in the remaining
            // space. Example: 400-pixel padding, text 100 wide and 1200 pixels of space give 2
            // blocks, drawn at rectF.left and 500 pixels to its right.
            int blockCount = (int) space / blockWidth;
            float extraSpace = defaultSpaceWidth;
            // When more than 8 blocks fit, the space left after 8 blocks is shared out as extra
            // spacing. Example: 5000 pixels with 500-pixel blocks give 10 blocks and a stride of
            // 400 + 1000 / 8 + 100 = 625.
            if (blockCount > 8) {
                extraSpace += (space - blockWidth * 8) / 8;
            }
            int offset;
            // The do-while draws at least one copy even when no whole block fits.
            do {
                canvas.drawText(name, textRectF.left,
                        (canvas.getHeight() - fontHeight) / 2 + bounds.height(),
                        textPaint);
                // offset to right
                offset = (int) (extraSpace + bounds.width());
                textRectF.offset(offset, 0);
                blockCount--;
            } while (blockCount > 0);
        }

        /**
         * Picks the type badge icon from the layer type, with image layers split into video, audio
         * and still image; ParticleLayer is checked only after every type test fails, and any
         * other layer returns null so no type badge is drawn.
         */
        public Bitmap loadTypeIcon(int actualHeight) {
            final int iconRes;
            if (layer.getLayerType() == Layer.LayerType.Text) {
                iconRes = R.drawable.layerinfo_text;
            } else if (layer.getLayerType() == Layer.LayerType.Shape) {
                iconRes = R.drawable.layerinfo_shape;
            } else if (layer.getLayerType() == Layer.LayerType.Adjust) {
                iconRes = R.drawable.layerinfo_adjust;
            } else if (layer.getLayerType() == Layer.LayerType.Solid) {
                iconRes = R.drawable.layerinfo_color;
            } else if (layer.getLayerType() == Layer.LayerType.Pure3D) {
                iconRes = R.drawable.pure3dmodel;
            } else if (layer.getLayerType() == Layer.LayerType.Image) {
                if (isVideoLayer()) {
                    iconRes = R.drawable.layerinfo_video;
                } else if (isAudioLayer()) {
                    iconRes = R.drawable.layerinfo_audio;
                } else {
                    iconRes = R.drawable.layerinfo_image;
                }
            } else if (layer instanceof ParticleLayer) {
                iconRes = R.drawable.particle_system;
            } else
                return null;
            return loadDrawable(iconRes, actualHeight);
        }

        /**
         * Fixes the order of the drawing steps; the strip-wide rectangle is rebuilt after
         * drawLayerInfo because the badge code overwrites the shared tempRect.
         */
        public void draw(Canvas canvas) {
            tempRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            drawBackground(canvas, tempRect);
            drawSolidFill(canvas, tempRect);
            int rect = drawLayerInfo(canvas);
            tempRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            // Content starts where the badges end, so names and thumbnails never draw under them.
            tempRect.left = rect;
            drawContent(canvas, tempRect);

            drawKeyframes(canvas, tempRect);
        }

        /**
         * Bisects text sizes until the font height falls just under the target, strictly less than
         * it and within 3 pixels of it. Example: if size 32 yields a font height of 37 against a
         * target of 29, the search continues in the lower half, 4 to 32.
         */
        public float fitTextSize(TextPaint paint, float start, float end, int targetHeight) {
            float mid = (start + end) / 2;
            paint.setTextSize(mid);
            int fontHeight = RulerView.fontHeight(paint);
            // Stops when the interval can no longer be split or the paint reports no height, which
            // also ends the recursion once float precision runs out.
            if (fontHeight <= 0 || mid <= start) {
                return start;
            }
            if (mid >= end) {
                return end;
            }
            if (fontHeight < targetHeight && targetHeight < fontHeight + 3) {
                return mid;
            }
            if (fontHeight > targetHeight) {
                return fitTextSize(paint, start, mid, targetHeight);
            }
            return fitTextSize(paint, mid, end, targetHeight);
        }

        /**
         * The gradient runs horizontally from x 0 to the rectangle's width and clamps its edge
         * colors beyond that range; a new Paint is built on each call.
         */
        public static void drawGradient(Canvas canvas, GradientColor gradientColor, RectF rectF) {
            Paint paint = new Paint();
            Shader shader = new LinearGradient(0, 0, rectF.width(), 0, gradientColor.getColors(), gradientColor.getPositions(), Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRect(rectF, paint);
        }

        public static void drawColorRect(Canvas canvas, int solidColor, RectF rectF) {
            Paint paint = new Paint();
            paint.setColor(solidColor);
            canvas.drawRect(rectF, paint);
        }

        /**
         * Tiles a thumbnail across the content area: each tile is as wide as the bitmap, or the
         * area if narrower, and stretched to the area's height, with tiles spaced by the same 200
         * dp padding rule as drawRepeatedText.
         */
        public static void drawBitmapTiles(Canvas canvas, Bitmap bitmap, RectF bounds) {
            if (bitmap == null || bitmap.isRecycled()) return;

            final int tileWidth = (int) Math.min(bitmap.getWidth(), bounds.width());
            final float tileStep = tileWidth;
            final RectF rectBottom = new RectF(
                    bounds.left,
                    bounds.top,
                    bounds.left + tileStep,
                    bounds.bottom
            );

            final float space = canvas.getWidth() - bounds.left;
            final int padding = AppUtils.scaleByDensity(200);
            // Example: a 70-pixel bitmap with 400 pixels of padding gives 470-pixel blocks; 1000
            // pixels of space fit 2, so the stride stays 70 + 400.
            final int blockWidth = bitmap.getWidth() + padding;

            int blockCount = (int) space / blockWidth;
            float extraSpace = padding;
            int limit = 0;

            if (blockCount > 8) {
                extraSpace += (space - blockWidth * 8) / 8;
            }

            // at most four tiles are drawn
            while (rectBottom.right <= canvas.getWidth() && ++limit < 5) {
                // A bitmap recycled during the loop is skipped; the counter still ends the loop.
                if (!bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, null, rectBottom, BitmapUtils.noFilterPaint);
                    rectBottom.offset(tileStep + extraSpace, 0);
                }
            }
        }

        /**
         * Posts a redraw to the UI thread, which makes it usable from worker threads; nothing
         * happens if the drawer has been detached.
         */
        public void invalidateLater() {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LayerTimeLineView timelineView = getView();
                    if (timelineView != null) {
                        timelineView.invalidate();
                    }
                }
            });
        }

        /**
         * Returns the attached view only while that view still uses this drawer. Views can switch
         * to another drawer, so a stale link is dropped here and later calls return null without
         * checking.
         */
        public LayerTimeLineView getView() {
            if (viewRef != null) {
                LayerTimeLineView view = viewRef.get();
                if (view != null && view.drawer == this) {
                    return view;
                }
                viewRef = null;
                return null;
            }
            return null;
        }

        /**
         * No-op hook run by setDrawProxy after attaching; ImageLayerDrawer refreshes its thumbnail
         * here.
         */
        public void update() {

        }

        public boolean isAudioLayer() {
            return layer instanceof ImageLayer && ((ImageLayer) layer).isMusicLayer();
        }

        /**
         * An image layer counts as video here when it has playable audio and is not a music layer.
         */
        public boolean isVideoLayer() {
            return layer instanceof ImageLayer
                    && ((ImageLayer) layer).hasPlayableAudio()
                    && !((ImageLayer) layer).isMusicLayer();
        }

        public boolean isMuted() {
            return layer instanceof ImageLayer && ((ImageLayer) layer).isMuted();
        }

        public Bitmap loadDrawable(int res, int actualHeight) {
            try {
                String url = "drawable://" + Integer.toString(res);
                Bitmap bitmap = MediaFrameCache.getInstance().getMemoryCache().get(url);
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap;
                }
                bitmap = BitmapFactory.decodeResource(context.getResources(), res);
                if (bitmap != null) {
                    if (bitmap.getWidth() > actualHeight && bitmap.getHeight() > actualHeight) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, actualHeight, actualHeight, true);
                    }
                    MediaFrameCache.getInstance().getMemoryCache().put(url, bitmap);
                    return bitmap;
                }
            } catch (Exception ex) {
                AppLogger.exception(TAG, ex);
            }
            return null;
        }
    }

    /**
     * Fills the strip with the solid layer's gradient or color before badges and name are drawn
     * over it.
     */
    public static class SolidLayerDrawer extends LayerDrawer {

        public SolidLayerDrawer(Layer layer, Context context) {
            super(layer, context);
        }

        @Override
        public void drawSolidFill(Canvas canvas, RectF tempRect) {
            SolidLayer solidLayer = (SolidLayer) this.layer;
            // When aa() returns a value it is drawn with drawGradient; otherwise the int from ca()
            // fills the strip as a flat color.
            if (solidLayer.aa() != null) {
                drawGradient(canvas, solidLayer.aa(), tempRect);
            } else {
                drawColorRect(canvas, solidLayer.ca(), tempRect);
            }
        }

        @Override
        public void drawContent(Canvas canvas, RectF rectF) {
            drawLayerName(canvas, rectF);
        }
    }

    /**
     * Drawer for image layers: draws tiled thumbnails or, for music layers, repeated names, plus
     * transition markers whose labels can be tapped.
     */
    public static class ImageLayerDrawer extends LayerDrawer {
        /**
         * Written from a worker thread and read on the main thread during drawing.
         */
        public Bitmap cachedBitmap;
        /**
         * Ref count of the clip's resource when the thumbnail was requested; refreshBitmap
         * compares against it to skip redundant decodes.
         */
        public long cachedVersion;
        public final EditorView cacheProvider;
        /**
         * Tap targets for the incoming and outgoing labels, rebuilt on each draw and empty when no
         * marker is drawn.
         */
        public final RectF inLabelRect = new RectF();
        public final RectF outLabelRect = new RectF();
        /**
         * The sibling whose transition leads into this layer, set during draw; onTap and the
         * outgoing marker's layout read it.
         */
        public Layer transitionLayer;
        /**
         * Coordinates of the latest ACTION_DOWN, used by the click listener, which does not
         * receive coordinates itself.
         */
        public float touchX;
        public float touchY;

        public ImageLayerDrawer(Layer layer, Context context, EditorView cacheProvider) {
            super(layer, context);
            this.cacheProvider = cacheProvider;
            // The cast requires an ImageLayer; obtainDrawer only builds this drawer for those.
            ImageLayer audioImageLayer = (ImageLayer) layer;
            // The first thumbnail is decoded off the main thread; a layer without an audio
            // resource or backing resource gets none, and content stays empty.
            ThreadPools.submitNonNetwork(new Runnable() {
                @Override
                public void run() {
                    LayerClip media = audioImageLayer.getAudioResource();
                    if (media == null || media.getResource() == null) {
                        return;
                    }
                    // The frame at the clip's begin time is rendered as a trackHeight square.
                    Bitmap bmp = media.bitmapAtTime(audioImageLayer.getAudioResource().beginTime, trackHeight, trackHeight);
                    cachedBitmap = bmp;
                    cachedVersion = audioImageLayer.getAudioResource().getResource().getRefCount();
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            LayerTimeLineView timelineView = getView();
                            if (timelineView != null) {
                                timelineView.invalidate();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Taps are handled only with an EditorView to open panels and a transition into or out of
         * this layer.
         */
        @Override
        public boolean isInteractive() {
            return cacheProvider != null
                    && (ImageLayerTransitions.findLink(layer.getLayerState()) != null
                    || findTransitionLayer() != null);
        }

        @Override
        public void attachTo(LayerTimeLineView timeLineView) {
            super.attachTo(timeLineView);
            if (!isInteractive()) {
                return;
            }
            // The touch listener only records the press point and returns false, so the view still
            // runs its normal click handling.
            timeLineView.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                return false;
            });
            timeLineView.setOnClickListener(view -> onTap((int) touchX, (int) touchY));
        }

        @Override
        public void onTap(int x, int y) {
            LayerTimeLineView timelineView = getView();
            float density = context.getResources().getDisplayMetrics().density;
            // Taps within 12 dp of either edge skip the labels and fall through to the click
            // listener.
            float horizontalSlop = 12 * density;
            if (timelineView != null
                    && x >= horizontalSlop
                    && x < timelineView.getWidth() - horizontalSlop) {
                // The outgoing label is tested first, so it wins where the two rectangles overlap.
                if (outLabelRect.contains(x, y)) {
                    ImageTransitionEditor.showTransitionPanel(layer, cacheProvider);
                    return;
                }
                if (transitionLayer != null && inLabelRect.contains(x, y)) {
                    ImageTransitionEditor.showTransitionPanel(transitionLayer, cacheProvider);
                    return;
                }
            }
            // The listener receives the attached view, which can be null after a detach.
            if (clickListener != null) {
                clickListener.onClick(timelineView);
            }
        }

        /**
         * Starts a new thumbnail decode only when the clip's resource ref count differs from the
         * cached one; nothing happens when either the clip or its resource is missing.
         */
        public void refreshBitmap() {
            ImageLayer audioImageLayer = (ImageLayer) layer;
            if (audioImageLayer.getAudioResource() == null || audioImageLayer.getAudioResource().getResource() == null
                    || (cachedVersion == audioImageLayer.getAudioResource().getResource().getRefCount())) {
                return;
            }
            // The version is stored before the decode is queued, so repeated calls with the same
            // count do not queue more decodes.
            cachedVersion = audioImageLayer.getAudioResource().getResource().getRefCount();
            ThreadPools.submitNonNetwork(new Runnable() {
                @Override
                public void run() {
                    LayerClip media = audioImageLayer.getAudioResource();
                    Bitmap bmp = media.bitmapAtTime(audioImageLayer.getAudioResource().beginTime, trackHeight, trackHeight);
                    cachedBitmap = bmp;
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            LayerTimeLineView timelineView = getView();
                            if (timelineView != null) {
                                timelineView.invalidate();
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void draw(Canvas canvas) {
            // Hit rectangles and the incoming sibling are cleared first, so a marker not drawn
            // this frame leaves no stale tap target.
            inLabelRect.setEmpty();
            outLabelRect.setEmpty();
            transitionLayer = null;
            super.draw(canvas);
            if (cacheProvider == null || layer.getContainerParent() == null) {
                return;
            }
            // The outgoing transition is stored on this layer, while the incoming one is found by
            // scanning siblings for a link whose targetId equals this layer's getLayerId(). Both markers
            // can be drawn on the same strip.
            TransitionPlanner.Transition out = ImageLayerTransitions.findLink(layer.getLayerState());
            Layer in = findTransitionLayer();
            if (out == null && in == null) {
                return;
            }
            // One snapshot of the parent's layers serves both markers.
            TransitionPlanner.Snapshot snapshot = ImageLayerTransitions.snapshotTimeline(
                    layer.getContainerParent());
            // The incoming marker is drawn first because it sets transitionLayer, which the
            // outgoing marker reads to keep its label on the right half.
            if (in != null) {
                transitionLayer = in;
                drawTransitionMarker(canvas, snapshot, in, true, inLabelRect);
            }
            if (out != null) {
                drawTransitionMarker(canvas, snapshot, layer, false, outLabelRect);
            }
        }

        public final Layer findTransitionLayer() {
            if (layer.getContainerParent() == null) {
                return null;
            }
            for (Layer candidate : layer.getContainerParent().getLayers()) {
                TransitionPlanner.Transition transition = ImageLayerTransitions.findLink(
                        candidate.getLayerState());
                if (transition != null && transition.targetId == layer.getLayerId()) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Shades the span where the transition runs and draws a rounded label naming it; labelRect
         * receives the label bounds for hit testing.
         */
        public final void drawTransitionMarker(
                Canvas canvas, TransitionPlanner.Snapshot snapshot, Layer image,
                boolean incoming, RectF labelRect) {
            TransitionPlanner.Image2 order = snapshot.getImage(image.getLayerId());
            if (order == null || order.transition == null) {
                return;
            }
            // Positions are scaled by this layer's in-out duration even for the incoming sibling's
            // transition; a zero or negative duration draws nothing.
            double duration = layer.getInOutDuration();
            if (duration <= 0) {
                return;
            }
            boolean valid = TransitionPlanner.isValidChain(snapshot, image.getLayerId());
            float density = context.getResources().getDisplayMetrics().density;
            float width = getVisibleWidth(canvas);
            float height = getVisibleHeight(canvas);
            // The span ends at the image's end time and starts one transition duration earlier.
            // Example: in point 0, duration 100, end time 100, transition 20 and width 500 give
            // start 400 and end 500.
            float start = (float) (((order.times.end - order.transition.duration - layer.getInPoint())
                    / duration) * width);
            float end = (float) (((order.times.end - layer.getInPoint()) / duration) * width);
            if (!valid) {
                // An invalid chain gets a fixed 48 dp block at the left edge for incoming and at
                // the right edge for outgoing.
                start = incoming ? 0 : width - 48 * density;
                end = incoming ? 48 * density : width;
            }
            // Clamps both ends into the visible width and keeps end no smaller than start.
            start = Math.max(0, Math.min(start, width));
            end = Math.max(start, Math.min(end, width));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(valid
                    ? Color.argb(210, 35, 83, 146)
                    : Color.argb(225, 150, 75, 20));
            canvas.drawRect(start, 0, end, height, paint);

            paint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
            String title = context.getString(incoming
                    ? R.string.image_transition_in_marker
                    : R.string.image_transition_out_marker);
            String label = title + " " + getTransitionLabel(context, order.transition, valid);
            // Label width is the text plus 6 dp, at least 48 dp and at most the full width.
            // Example: a 100-pixel label at density 2 is 112 wide, so halfWidth is 56.
            float halfWidth = Math.min(width, Math.max(48 * density, paint.measureText(label) + 6 * density)) / 2;
            // The label is centered on the span but pushed inward so it stays fully inside the
            // strip.
            float center = Math.max(halfWidth, Math.min((start + end) / 2, width - halfWidth));
            labelRect.set(center - halfWidth, 0, center + halfWidth, height);
            if (incoming && ImageLayerTransitions.findLink(layer.getLayerState()) != null) {
                // 入场和出场过渡同时存在时，默认焦点在中间，入场挂在左半边
                labelRect.right = Math.min(labelRect.right, width / 2);
            }
            if (!incoming && transitionLayer != null) {
                // 入场和出场过渡同时存在时，默认焦点在中间，出场挂在右半边
                labelRect.left = Math.max(labelRect.left, width / 2);
            }
            float radius = 3 * density;
            canvas.drawRoundRect(labelRect, radius, radius, paint);
            paint.setColor(Color.WHITE);
            // The text is clipped to the label, so long names are cut off instead of spilling past
            // it.
            int saved = canvas.save();
            canvas.clipRect(labelRect);
            canvas.drawText(label, labelRect.left + radius,
                    height / 2 - (paint.ascent() + paint.descent()) / 2,
                    paint);
            canvas.restoreToCount(saved);
        }

        /**
         * Uses the smaller of the canvas and view heights, or the canvas alone when the drawer is
         * detached.
         */
        public final float getVisibleHeight(Canvas canvas) {
            LayerTimeLineView timelineView = getView();
            return timelineView == null ? canvas.getHeight()
                    : Math.min(canvas.getHeight(), timelineView.getHeight());
        }

        /**
         * Same rule as getVisibleHeight, for width.
         */
        public final float getVisibleWidth(Canvas canvas) {
            LayerTimeLineView timelineView = getView();
            return timelineView == null ? canvas.getWidth()
                    : Math.min(canvas.getWidth(), timelineView.getWidth());
        }

        @Override
        public void drawContent(Canvas canvas, RectF rectF) {
            ImageLayer audioImageLayer = (ImageLayer) this.layer;
            // Layers for which isMusicLayer() is true show repeated name text. All others show the cached
            // thumbnail, which can be null until the background decode finishes.
            if (audioImageLayer.isMusicLayer()) {
                drawRepeatedText(canvas, rectF, audioImageLayer.getDisplayName());
            } else {
                Bitmap bitmap = this.cachedBitmap;
                if (bitmap != null) {
                    drawBitmapTiles(canvas, bitmap, rectF);
                }
            }
        }

        /**
         * Keeps base behavior, then checks whether the thumbnail must be redecoded.
         */
        @Override
        public void update() {
            super.update();
            refreshBitmap();
        }
    }

    /**
     * Precompositions fill the strip with precompColor and repeat their layer name.
     */
    public static class PrecompLayerDrawer extends LayerDrawer {
        public PrecompLayerDrawer(Layer layer, Context context) {
            super(layer, context);
        }

        @Override
        public void drawSolidFill(Canvas canvas, RectF tempRect) {
            // The square fill covers the rounded background drawn just before it.
            Paint paint = new Paint();
            paint.setColor(precompColor);
            canvas.drawRect(tempRect, paint);
        }

        @Override
        public void drawContent(Canvas canvas, RectF rectF) {
            CompositionModel compositionModel = (CompositionModel) this.layer;
            // Uses getLayerName rather than the display name used by other drawers.
            drawRepeatedText(canvas, rectF, compositionModel.getLayerName());
        }
    }

    /**
     * Repeats the display name; obtainDrawer assigns this drawer to Pure3DLayer instances.
     */
    public static class TextLayerDrawer extends LayerDrawer {
        public TextLayerDrawer(Layer layer, Context context) {
            super(layer, context);
        }

        @Override
        public void drawContent(Canvas canvas, RectF rectF) {
            drawRepeatedText(canvas, rectF, layer.getDisplayName());
        }
    }

    /**
     * Repeats the particle layer's display name after the badges.
     */
    public static class ParticleLayerDrawer extends LayerDrawer {
        public ParticleLayerDrawer(Layer layer, Context context) {
            super(layer, context);
        }

        @Override
        public void drawContent(Canvas canvas, RectF rectF) {
            drawRepeatedText(canvas, rectF, layer.getDisplayName());
        }
    }

}
