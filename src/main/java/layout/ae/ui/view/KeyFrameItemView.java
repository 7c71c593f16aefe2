/*
 * Draws one keyframe track as a horizontal strip. Each keyframe becomes a rhombus marker, placed
 * along the width between the ruler paddings according to its holder's fractional value. Behind
 * the markers it draws dashed curves of the numeric parts parsed from each keyframe's start value,
 * or color bars when the owner is an IntegerAnimatable. A touch is hit-tested against marker
 * positions: a quick tap toggles a marker's selection through the listener, while holding for 500
 * ms arms dragging, reports each move as a percent, and reports the final percent on release.
 * Paints, rhombus bitmaps and a weakly held list of all live views are static, so pressing a
 * marker in one view deselects the markers in every other view.
 */
package layout.ae.ui.view;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.IntegerAnimatable;
import app.async.Predicate;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.ListUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.PerspectiveValue;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class KeyFrameItemView extends View {
    /**
     * Set together with animatableValue by setAnimatableValue.
     */
    public String animatableName;
    public AnimatableValue animatableValue;

    /**
     * Callbacks raised from onTouchEvent. onItemMoved fires on each applied drag step and
     * onItemReleased on lift after a long press; both pass the item's percent of the ruler width
     * as keyframeValue. confirmSelection follows a tap, and its return value becomes the item's
     * selection. onItemClicked fires when a press that hit no marker lifts without moving.
     */
    public interface OnRhombusChangeListener
    {
        void onItemMoved(int index, double keyframeValue);
        void onItemReleased(int index, double keyframeValue);
        boolean confirmSelection(int index, boolean isSelected);
        void onItemClicked(KeyFrameItemView rhombusView);
    }
    /**
     * Supplies each marker's data: getKeyframe feeds value parsing, the type checks and duplicate
     * detection by start time, and getValue is read as a fraction of the ruler width that becomes
     * a percent when multiplied by 100.
     */
    public interface KeyframeHolder
    {
        Keyframe getKeyframe();
        AnimatableValue getAnimatableValue();
        double getValue();
        double getScaledValue();
        double valueToPixel(double value);
    }
    /**
     * Registry of every constructed view, held through weak references so the list itself does not
     * keep views alive; clearOtherSelections walks it to deselect markers in other tracks.
     */
    public static List<WeakReference<KeyFrameItemView>> instances = new ArrayList<>();
    /**
     * Drops entries whose view has been garbage-collected; the predicate matches references whose
     * get() returns null.
     */
    public static void removeClearedReferences(){
        ListUtils.removeMatching(instances, new Predicate<Boolean, WeakReference<KeyFrameItemView>>() {
            @Override
            public Boolean Func1(WeakReference<KeyFrameItemView> arg1) {
                return arg1.get()==null;
            }
        });
    }
    /**
     * Horizontal insets of the ruler in pixels; percentToPixel and pixelToPercent map 0 to 100
     * percent onto the span between them.
     */
    public float rulerPaddingStart;
    public float rulerPaddingEnd;

    /**
     * Prunes stale registry entries before registering, so the static list does not grow with
     * every view ever created.
     */
    public KeyFrameItemView(@NonNull Context context) {
        super(context);
        initialize();
        removeClearedReferences();
        instances.add(new WeakReference<KeyFrameItemView>(this));
    }

    /**
     * Shared by all instances: three dashed curve paints, plus one fill paint whose color
     * drawColorBars resets for each bar.
     */
    public static Paint redPaint=new Paint();
    public static Paint greenPaint=new Paint();
    public static Paint yellowPaint=new Paint();
    public static Paint fillPaint=new Paint();
    public static float barThickness=0;
    /**
     * Decoded lazily by loadRhombusBitmaps and reused by every marker in every view.
     */
    public static Bitmap rhombusBitmap=null;
    public static Bitmap selectedRhombusBitmap=null;
    static{
        // The stroke is 0.5 dp and the bar height 4 dp, converted to pixels by density. The dash
        // effect alternates 4 units drawn with 4 units of gap, and each curve color uses alpha 100
        // of 255 so the curves stay translucent.
        float thick= 0.5f*AppUtils.getDensity();
        barThickness=4*AppUtils.getDensity();
        DashPathEffect dpf=new DashPathEffect(new float[] { 4, 4 }, 0);
        redPaint.setStrokeWidth(thick);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setColor(Color.argb(100,255,0,0));
        redPaint.setPathEffect(dpf);

        greenPaint.setStrokeWidth(thick);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setColor(Color.argb(100,0,255,0));
        greenPaint.setPathEffect(dpf);

        yellowPaint.setStrokeWidth(thick);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setColor(Color.argb(100,255,255,0));
        yellowPaint.setPathEffect(dpf);

        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Size in pixels set by onMeasure; setmViewWidth can also force viewWidth, which is the base
     * of every percent and pixel conversion.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Clamp bounds for a dragged marker's x in pixels; with the default maximum of 5000, the upper
     * clamp applies only past 5000 px unless setmPixelRangeMax lowers it.
     */
    public float pixelRangeMin = 0;
    public float pixelRangeMax = 5000;
    public final String logTag="keyframeview";

    /**
     * Whether this whole track is selected; it picks the background color and is set true on every
     * ACTION_UP.
     */
    public boolean selected = false;

    /**
     * One marker: its bitmaps and size, up to three numeric parts of the keyframe's start value,
     * and its position as both a percent and an x pixel.
     */
    public class RhombusItem {
        public Bitmap normalBitmap;
        public Bitmap selectedBitmap;
        public boolean selected = false;
        public int width;
        public int height;
        /**
         * A null entry means the start value has no such part; the curve and bar drawers skip null
         * entries.
         */
        public Double[] values = new Double[3];
        public double percent = 0;
        public double xPosition = 0;
        /**
         * The touch x recorded on press and during unclamped drag steps.
         */
        public double rulerValue;

        public final KeyframeHolder keyframeHolder;
        /**
         * Loads the shared bitmaps and parses the keyframe at once, so width, height and values
         * are ready before the item is positioned.
         */
        public RhombusItem(Resources resources, KeyframeHolder keyframeHolder) {
            this.keyframeHolder = keyframeHolder;
            loadBitmaps(resources);
        }

        public Double getFirstValue() {
            return values[0];
        }

        public final int getHeight() {
            return height;
        }

        public double getRulerValue() {
            return rulerValue;
        }

        public double getXPosition() {
            return xPosition;
        }

        public Double getSecondValue() {
            return values[1];
        }

        public Double getThirdValue() {
            return values[2];
        }

        public double getPercent() {
            return percent;
        }

        public int getWidth() {
            return width;
        }

        public Bitmap getBitmap() {
            if (selected) {
                return selectedBitmap;
            } else {
                return normalBitmap;
            }
        }

        /**
         * Order matters: setNormalBitmap reads width and height from the bitmap, which must
         * already be loaded.
         */
        public void loadBitmaps(Resources resources) {
            loadRhombusBitmaps(resources);
            setNormalBitmap(rhombusBitmap);
            setSelectedBitmap(selectedRhombusBitmap);
            parseKeyframeValues();
        }

        // Splits the keyframe start value into up to three numeric components for the curves.
        public final void parseKeyframeValues() {
            // A null keyframe is logged and leaves all three values null, so this item adds
            // nothing to any curve or bar.
            Keyframe keyframe = keyframeHolder.getKeyframe();
            if (keyframe == null) {
                AppLogger.error(logTag, "keyframe is null");
                return;
            }
            // Scalars and PerspectiveValue fill only values[0], two-part types fill the first two
            // slots, and 3D types fill all three. Arrays fill as many slots as they have elements,
            // up to three. Example: float[]{1.5f, 2f} gives {1.5, 2.0, null}.
            if (keyframe.getStartValue() instanceof Integer) {
                values[0] = ((Integer) keyframe.getStartValue()).doubleValue();
            } else if (keyframe.getStartValue() instanceof Float) {
                values[0] = ((Float) keyframe.getStartValue()).doubleValue();
            } else if (keyframe.getStartValue() instanceof Double) {
                values[0] = ((Double) keyframe.getStartValue()).doubleValue();
            } else if (keyframe.getStartValue() instanceof Long) {
                values[0] = ((Long) keyframe.getStartValue()).doubleValue();
            } else if (keyframe.getStartValue() instanceof PerspectiveValue) {
                values[0] = (double) ((PerspectiveValue) keyframe.getStartValue()).getAmount();
            } else if (keyframe.getStartValue() instanceof Point) {
                values[0] = (double) ((Point) keyframe.getStartValue()).x;
                values[1] = (double) ((Point) keyframe.getStartValue()).y;
            } else if (keyframe.getStartValue() instanceof PointF) {
                values[0] = (double) ((PointF) keyframe.getStartValue()).x;
                values[1] = (double) ((PointF) keyframe.getStartValue()).y;
            } else if (keyframe.getStartValue() instanceof com.airbnb.lottie.value.ScaleXY) {
                values[0] = (double) ((com.airbnb.lottie.value.ScaleXY) keyframe.getStartValue()).getScaleX();
                values[1] = (double) ((com.airbnb.lottie.value.ScaleXY) keyframe.getStartValue()).getScaleY();
            } else if (keyframe.getStartValue() instanceof SkewXY) {
                values[0] = (double) ((SkewXY) keyframe.getStartValue()).getXRotation();
                values[1] = (double) ((SkewXY) keyframe.getStartValue()).getYRotation();
            } else if (keyframe.getStartValue() instanceof AnchorPoint) {
                values[0] = (double) ((AnchorPoint) keyframe.getStartValue()).getAnchorPoint().x;
                values[1] = (double) ((AnchorPoint) keyframe.getStartValue()).getAnchorPoint().y;
                values[2] = (double) ((AnchorPoint) keyframe.getStartValue()).getAnchorPoint().z;
            } else if (keyframe.getStartValue() instanceof Point3D) {
                values[0] = (double) ((Point3D) keyframe.getStartValue()).x;
                values[1] = (double) ((Point3D) keyframe.getStartValue()).y;
                values[2] = (double) ((Point3D) keyframe.getStartValue()).z;
            } else if (keyframe.getStartValue() instanceof float[]) {
                float[] floats = (float[]) keyframe.getStartValue();
                if (floats.length > 0)
                {
                    values[0] = (double) floats[0];
                }
                if (floats.length > 1)
                {
                    values[1] = (double) floats[1];
                }
                if (floats.length > 2)
                {
                    values[2] = (double) floats[2];
                }
            } else if (keyframe.getStartValue() instanceof int[]) {
                int[] integers = (int[]) keyframe.getStartValue();
                if (integers.length > 0)
                {
                    values[0] = (double) integers[0];
                }
                if (integers.length > 1)
                {
                    values[1] = (double) integers[1];
                }
                if (integers.length > 2)
                {
                    values[2] = (double) integers[2];
                }
            } else if (keyframe.getStartValue() != null) {
                AppLogger.error(logTag, "unknown keyframe value type:%s", keyframe.getStartValue().getClass().toString());
            }
        }



        /**
         * The item's width and height follow from this bitmap; getItemLeft and hit testing use
         * this size whichever bitmap is shown.
         */
        public final void setNormalBitmap(@NonNull Bitmap bitmap) {
            normalBitmap = bitmap;
            width = normalBitmap.getWidth();
            height = normalBitmap.getHeight();
        }

        public void setSelectedBitmap(Bitmap bm) {
            selectedBitmap = bm;
        }

        public void setRulerValue(double val) {
            rulerValue = val;
        }

        public void setXPosition(double xPosition) {
            this.xPosition = xPosition;
        }

        public void setPercent(double percent) {
            this.percent = percent;
        }

        public boolean isSelected()
        {
            return selected;
        }
        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
    }

    /**
     * Static route to the private getActiveRhombusIndex, used by the long-press runnable; as a
     * side effect it may rebind selectedItem.
     */
    public static int peekActiveRhombusIndex(KeyFrameItemView rhombusItemView) {
        return rhombusItemView.getActiveRhombusIndex();
    }

    public static void loadRhombusBitmaps(Resources resources)
    {
        // Decoding happens only on the first call, while either bitmap is still null; each
        // drawable is scaled to fit inside 18 by 30 dp.
        if (rhombusBitmap != null && selectedRhombusBitmap != null)
            return;
        int resId = R.drawable.rhombus;
        int resIdSelected = R.drawable.rhombus_selected;
        int width = (int) (AppUtils.getDensity() * 18);
        int height = (int) (AppUtils.getDensity() * 30);
        rhombusBitmap = BitmapUtils.scaleFitInside(BitmapFactory.decodeResource(resources, resId), width, height);
        selectedRhombusBitmap = BitmapUtils.scaleFitInside(BitmapFactory.decodeResource(resources, resIdSelected), width, height);
    }
    /**
     * Re-syncs a marker with its holder. getValue is treated as a fraction, so 0.25 becomes 25
     * percent, and x is derived from that percent.
     */
    public void refreshItemValue(RhombusItem item)
    {
        KeyframeHolder keyframeHolder = item.keyframeHolder;
        item.setPercent(keyframeHolder.getValue() * 100);
        item.setXPosition(percentToPixel(keyframeHolder.getValue() * 100));
        invalidate();
    }

    /**
     * Maps 0 to 100 percent onto the span between the paddings. Example: viewWidth 1000 with
     * paddings 20 and 30, at percent 50, gives 0.5 * 950 + 20 = 495.
     */
    public final double percentToPixel(double percent) {
        return percent / 100 * (viewWidth - (rulerPaddingEnd + rulerPaddingStart)) + rulerPaddingStart;
    }

    /**
     * Selects or clears every marker and the track itself, then redraws once.
     */
    public void setAllSelected(boolean selected) {
        for (RhombusItem item : items) {
            item.setSelected(selected);
        }
        setSelected(selected);
        invalidate();
    }

    /**
     * Moves the active marker by the horizontal distance since the last applied step, not since
     * the press point.
     */
    public final void dragItem(float currentTouchPointX, float currentTouchPointY, double rulerValue) {
        final int activeItemIndex = getActiveRhombusIndex();
        if (activeItemIndex < 0) {
            // fatal error, reset all touch states.
            resetTouchState();
            return;
        }
        // Steps under 4 px return before lastTouchX is updated, so small moves add up until they
        // reach 4 px instead of being lost.
        float dx = currentTouchPointX - lastTouchX;
        if (Math.abs(dx) < 4)
            return;
        lastTouchX = currentTouchPointX;
        lastTouchY = currentTouchPointY;
        // Clamps the new x into pixelRangeMin..pixelRangeMax, and records the ruler value only
        // when x is not clamped. Example: x 100 with dx -130 and minimum 0 sets x to 0 and the
        // percent of pixel 0, which is negative when rulerPaddingStart is positive.
        double currentXPixel = selectedItem.getXPosition() + dx;
        if (currentXPixel >= pixelRangeMax) {
            selectedItem.setXPosition(pixelRangeMax);
            selectedItem.setPercent(pixelToPercent(pixelRangeMax));
        } else if (currentXPixel <= pixelRangeMin) {
            selectedItem.setXPosition(pixelRangeMin);
            selectedItem.setPercent(pixelToPercent(pixelRangeMin));
        } else {
            selectedItem.setXPosition(currentXPixel);
            selectedItem.setPercent(pixelToPercent(currentXPixel));
            selectedItem.setRulerValue(rulerValue);
        }
        // The listener receives the percent on every applied step.
        if (rhombusChangeListener != null) {
            rhombusChangeListener.onItemMoved(activeItemIndex,selectedItem.getPercent());
        }
        invalidate();
    }

    /**
     * Inverse of percentToPixel: with the same numbers, pixel 495 gives (495 - 20) / 950 * 100 =
     * 50. If the width equals the combined paddings, this divides by zero and yields infinity or
     * NaN in double arithmetic.
     */
    public final double pixelToPercent(double xPixel) {
        return (xPixel - rulerPaddingStart) / (viewWidth - (rulerPaddingEnd + rulerPaddingStart)) * 100.0;
    }

    /**
     * selectedItem is the marker under the current press; lastSelectedItem is the marker left
     * selected by the last tap, so the next tap can clear it.
     */
    public RhombusItem selectedItem;
    public RhombusItem lastSelectedItem;

    /**
     * Index found on ACTION_DOWN, or -1 when the press missed every marker. onTouchEvent uses it
     * only to tell a hit from a miss, while getActiveRhombusIndex supplies the current index.
     */
    public int selectedIndex = -1;

    /**
     * Markers in insertion order; curves run through them in this order, and hit testing prefers
     * later entries.
     */
    public final List<RhombusItem> items = new ArrayList<>();

    /**
     * Keyframes are matched by start time. An item with an equal start time is reused and keeps
     * its original holder; only its position and selection are updated. Nothing here calls
     * invalidate, so a redraw must come from the caller.
     */
    public void addItem(final KeyframeHolder keyframeHolder, boolean selected) {

        RhombusItem newItem=null;
        for (RhombusItem item:
                items) {
            if(item.keyframeHolder.getKeyframe().getStartTime()==keyframeHolder.getKeyframe().getStartTime())
            {
                newItem=item;
                break;
            }
        }
        if(newItem==null)
        {
            newItem=new RhombusItem(getResources(), keyframeHolder);
            items.add(newItem);
        }
        newItem.setPercent(keyframeHolder.getValue() * 100);
        newItem.setXPosition(percentToPixel(keyframeHolder.getValue() * 100));
        newItem.setSelected(selected);
    }

        /**
         * Created on the looper of the thread that builds the view. It carries only the long-press
         * timer, so removeCallbacksAndMessages(null) cancels a pending long press.
         */
        public Handler handler = new Handler();

    /**
     * Gesture state: longPressed arms dragging, and moved marks a press that travelled
     * horizontally past touchSlop. down* is the press point, and lastTouch* is the point drag
     * steps are measured from.
     */
    public boolean longPressed = false;
    public float lastTouchX = 0, lastTouchY = 0;
    public float downX = 0, downY = 0;
    public boolean moved = false;
    public float touchSlop=AppUtils.scaleByDensity2(8);
    /**
     * Abandons the current gesture: cancels the long-press timer, drops the selection and lets the
     * parent intercept again. moved is set true so that a following ACTION_UP, now with
     * selectedIndex -1, is not reported as a click.
     */
    public final void resetTouchState() {
        handler.removeCallbacksAndMessages(null);
        longPressed = false;
        moved = true;
        selectedIndex = -1;
        selectedItem = null;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(false);
    }

    public final void initialize() {

    }

    /**
     * Stores the sizes resolved from the specs against padding plus the suggested minimum; these
     * drive every x conversion and the vertical centering of markers.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        viewWidth = View.resolveSizeAndState(minw, widthMeasureSpec, 1);

        int minh = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
        viewHeight = View.resolveSizeAndState(minh, heightMeasureSpec, 1);
    }

    // The touch area around each rhombus is 1.2 times its width; the last matching item wins.
    public final int findItemIndexAt(double xPixel) {
        // All markers share one static bitmap size, so the first item's width stands for all.
        // hotWidth / 2 is integer division. Example: width 27 gives hotWidth 32, so a touch within
        // 16 px either side of a marker's x hits it.
        if (items.isEmpty()) {
            return -1;
        }
        int hotWidth = (int) (items.get(0).getWidth() * 1.2);
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            double xPosition = items.get(i).getXPosition();
            if (xPixel >= xPosition - hotWidth / 2 && xPixel <= items.get(i).getXPosition() + hotWidth / 2) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Centers the bitmap on xPosition and shifts it by the left padding. Example: x 495, width 27
     * and padding 0 give round(481.5) = 482.
     */
    public final int getItemLeft(RhombusItem item) {
        return Math.round((float)(item.getXPosition() - item.getWidth() / 2.0f + getPaddingLeft()));
    }

    public final int getItemRight(RhombusItem item) {
        return getItemLeft(item) + item.getWidth();
    }

    /**
     * Returns the bottom edge of the vertically centered bitmap, which drawColorBars uses as the
     * top of each bar. Example: viewHeight 100 and bitmap height 30 give 35 + 30 = 65.
     */
    public final int getItemTop(RhombusItem item) {
        return Math.round((viewHeight - item.getHeight()) / 2.0f + item.getHeight());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The raw x serves both for hit testing and as the ruler value.
        double xPositionOnRuler = event.getX();
        int action = event.getAction();
        // If the pressed marker is no longer in items and cannot be rebound by its keyframe, any
        // event other than a new press resets the gesture and is consumed.
        if(action!=MotionEvent.ACTION_DOWN&&selectedIndex>=0&&this.getActiveRhombusIndex()<0)
        {
            resetTouchState();
            return true;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        // Only the four basic actions are handled; getAction is compared unmasked, so any other
        // action value falls through and returns false.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new press cancels any leftover timer and clears the flags from the previous
                // gesture.
                handler.removeCallbacksAndMessages(null);
                longPressed = false;
                moved=false;
                AppLogger.error(logTag,"action move");
                selectedIndex = findItemIndexAt(xPositionOnRuler);
                lastTouchX = touchX;
                downX = touchX;
                lastTouchY = touchY;
                downY = touchY;
                // DOWN is consumed even on a miss, so the view still receives the ACTION_UP that
                // may report onItemClicked.
                if (selectedIndex == -1) {
                    AppLogger.error(logTag,"select -1,down");
                } else {
                    // A hit clears markers in all other tracks and stops the parent from
                    // intercepting, so the following moves stay with this view.
                    clearOtherSelections();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // A press held for 500 ms switches the item into drag mode.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The timer rechecks the selection because the item list may have
                            // changed during the 500 ms. A missing item aborts the gesture;
                            // otherwise dragging is armed and AppUtils.vibrate2 signals it.
                            if (peekActiveRhombusIndex(KeyFrameItemView.this) < 0) {
                                resetTouchState();
                            }else {
                                longPressed = true;
                                AppUtils.vibrate2();
                            }
                        }
                    }, 500);
                    // Other markers in this track are cleared, but the pressed one keeps its state
                    // so the tap handling on UP can toggle it.
                    selectedItem=items.get(selectedIndex);
                    for(RhombusItem item:items)
                    {
                        if(item!=selectedItem)
                        {
                            item.setSelected(false);
                        }
                    }
                    selectedItem.setRulerValue(xPositionOnRuler);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                try {
                    // Any release marks the whole track selected, which switches its background
                    // color.
                    setSelected(true);
                    handler.removeCallbacksAndMessages(null);
                    if (selectedIndex == -1) {
                        AppLogger.error(logTag, "select =-1,ismoved:%s,up",moved);
                        // A miss counts as a click on the track only if the finger did not travel
                        // past touchSlop.
                        if(!moved&&rhombusChangeListener!=null)
                        {
                            rhombusChangeListener.onItemClicked(KeyFrameItemView.this);
                        }
                        return true;
                    }else
                    if (longPressed) {
                        AppLogger.error(logTag,"up,longpress");
                        // The lift position is applied as a final drag step before the release is
                        // reported.
                        dragItem(touchX, touchY, xPositionOnRuler);
                        longPressed = false;
                        int activeItemIndex = getActiveRhombusIndex();
                        if (activeItemIndex < 0) {
                            // fatal error, reset all touch states.
                            resetTouchState();
                            return true;
                        }
                        if (rhombusChangeListener != null) {
                            rhombusChangeListener.onItemReleased(activeItemIndex,selectedItem.getPercent());
                        }
                    } else {
                        AppLogger.error(logTag,"up,isMove:%s",moved);
                        // A tap toggles the marker and clears the previous tap's marker. The
                        // listener can then override the result, and its return value becomes the
                        // final state.
                        if(!moved)
                        {
                            selectedItem.setSelected(!selectedItem.isSelected());
                            if(lastSelectedItem!=null&&lastSelectedItem!=selectedItem)
                            {
                                lastSelectedItem.setSelected(false);
                            }
                            if(selectedItem.isSelected())
                            {
                                lastSelectedItem = selectedItem;
                            }else {
                                lastSelectedItem=null;
                            }
                            if(rhombusChangeListener!=null)
                            {
                                selectedItem.setSelected(rhombusChangeListener.confirmSelection(items.indexOf(selectedItem),selectedItem.isSelected()));
                            }
                        }
                    }
                    // Every hit ends by re-syncing the position from the holder's value, so after
                    // a drag the marker rests where that value places it, not where the finger
                    // left it.
                    refreshItemValue(selectedItem);
                    invalidate();
                } finally {
                    // Always hands intercepting back to the parent and clears moved, even when a
                    // branch returns early.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    moved=false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                try {
                    AppLogger.error(logTag,"action cancel");
                    // A cancelled press stops a pending long press and unselects the pressed
                    // marker; a miss needs no cleanup besides restoring the intercept flag.
                    handler.removeCallbacksAndMessages(null);
                    if (selectedIndex == -1) {
                        return true;
                    }
                    longPressed = false;
                    selectedItem.setSelected(false);
                    invalidate();
                } finally {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel from the press point counts. Passing touchSlop marks the
                // gesture as moved and cancels the long-press timer, so a press that slides before
                // 500 ms never becomes a drag.
                float dx = touchX - downX;
                float dy = touchY - downY;
                if (Math.abs(dx) > touchSlop){
                    AppLogger.error(logTag, "set move to true, because dx:%f,dy:%f,mindiff:%f", dy, dx, touchSlop);
                    moved=true;
                    handler.removeCallbacksAndMessages(null);
                }

                if (selectedIndex == -1) {
                    return true;
                }
                // Before the long press fires, lastTouch follows the finger, so the first drag
                // step measures from the current point rather than the press point.
                if (longPressed) {
                    dragItem(touchX, touchY, xPositionOnRuler);
                } else {
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                }
                return true;
        }
        return false;
    }

    /**
     * Removes every marker but leaves selectedItem as it is; getActiveRhombusIndex then yields -1
     * on the next lookup.
     */
    public void clearItems() {
        items.clear();
        invalidate();
    }

    /**
     * Only stores the paddings: existing markers keep their x until refreshItemValue or addItem
     * recomputes it, and no redraw is requested.
     */
    public void setRulerViewPadding(float start, float end) {
        rulerPaddingStart = start;
        rulerPaddingEnd = end;
    }
    public void setOnRhombusChangeListener(OnRhombusChangeListener listener)
    {
        rhombusChangeListener =listener;
    }
    /**
     * Optional; every call site here checks it for null.
     */
    public OnRhombusChangeListener rhombusChangeListener;
    /**
     * Stores the flag in this class's selected field without calling super, and redraws only when
     * the value actually changes.
     */
    @Override
    public void setSelected(boolean selected)
    {
        if(this.selected!=selected)
        {
            this.selected=selected;
            invalidate();
        }
    }
    public void deselectAll() {
        for (RhombusItem item : items) {
            item.setSelected(false);
        }
        invalidate();
    }

    /**
     * Deselects markers in every other live track, skipping references whose view has been
     * collected.
     */
    public void clearOtherSelections() {
        List<WeakReference<KeyFrameItemView>> toBeRemoved = new ArrayList<>();
        for (WeakReference<KeyFrameItemView> item : instances) {
            if (item.get() == this) {
                continue;
            }
            KeyFrameItemView rhombusView = item.get();
            if (rhombusView == null) {
                toBeRemoved.add(item);
                continue;
            }
            rhombusView.deselectAll();
        }
    }

    /**
     * Draw order puts the background first, the curves or color bars next, and the markers on top.
     */
    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawValues(canvas);
        drawBitmaps(canvas);
    }

    /**
     * Selected and unselected tracks use different color resources.
     */
    public void drawBackground(Canvas canvas) {
        if (!selected) {
            canvas.drawColor(getContext().getResources().getColor(R.color.blockcolor));
        } else {
            canvas.drawColor(getContext().getResources().getColor(R.color.bkground));
        }
    }

    /**
     * For tracks owned by an IntegerAnimatable: each marker's first value, truncated to int, is
     * used as an ARGB color for a bar barThickness high under the marker, as wide as the marker.
     */
    public void drawColorBars(Canvas canvas) {
        List<Pair<RhombusItem,Integer>> colorBars=new ArrayList<>();
        for(RhombusItem item:items)
        {
            Double v = item.getFirstValue();
            if(v==null)
            {
                continue;
            }
            colorBars.add(new Pair<RhombusItem, Integer>(item, (int)v.doubleValue()));
        }
        if(colorBars.size()<1)
            return;
        for(Pair<RhombusItem,Integer> item:colorBars)
        {
            float left=getItemLeft(item.first);
            float top=getItemTop(item.first);
            float right=getItemRight(item.first);
            float bottom=top+barThickness;
            fillPaint.setColor(item.second);
            canvas.drawRect(left,top,right,bottom,fillPaint);

        }
    }
    /**
     * Only the first item's keyframe decides what is drawn, and the owner check takes precedence
     * over the part count; a start value matching none of the checks draws nothing.
     */
    public void drawValues(Canvas canvas) {
        if(items.size()>0)
        {
            if (hasOwnerKeyframe()){
                drawColorBars(canvas);
            }
            else if(isSingleValueKeyframe())
            {
                drawRedCurve(canvas);
            }else if(isTwoValueKeyframe())
            {
                drawRedCurve(canvas);
                drawGreenCurve(canvas);
            }else if(isThreeValueKeyframe())
            {
                drawRedCurve(canvas);
                drawGreenCurve(canvas);
                drawYellowCurve(canvas);
            }
        }
    }

    /**
     * Collects the non-null first parts with their extremes, so this curve spans the full height
     * range for this part alone.
     */
    public void drawRedCurve(Canvas canvas) {
        List<Pair<RhombusItem, Double>> dataPoints = new ArrayList<>();
        double maxValue = -Double.MAX_VALUE;
        double minValue = Double.MAX_VALUE;
        for (RhombusItem item : items) {
            Double firstValue = item.getFirstValue();
            if (firstValue == null)
                continue;
            dataPoints.add(new Pair<RhombusItem, Double>(item, firstValue));
            if (firstValue > maxValue) {
                maxValue = firstValue;
            }
            if (firstValue < minValue) {
                minValue = firstValue;
            }
        }
        if (dataPoints.size() < 1)
            return;
        drawCurve(canvas, redPaint, dataPoints, maxValue, minValue);
    }

    /**
     * Same as drawRedCurve for the second part, scaled by its own minimum and maximum.
     */
    public void drawGreenCurve(Canvas canvas) {
        List<Pair<RhombusItem, Double>> dataPoints = new ArrayList<>();
        double maxValue = -Double.MAX_VALUE;
        double minValue = Double.MAX_VALUE;
        for (RhombusItem item : items) {
            Double secondValue = item.getSecondValue();
            if (secondValue == null)
                continue;
            dataPoints.add(new Pair<RhombusItem, Double>(item, secondValue));
            if (secondValue > maxValue) {
                maxValue = secondValue;
            }
            if (secondValue < minValue) {
                minValue = secondValue;
            }
        }
        if (dataPoints.size() > 0)
            drawCurve(canvas, greenPaint, dataPoints, maxValue, minValue);
    }

    /**
     * Same as drawRedCurve for the third part, scaled by its own minimum and maximum.
     */
    public void drawYellowCurve(Canvas canvas) {
        List<Pair<RhombusItem, Double>> dataPoints = new ArrayList<>();
        double maxValue = -Double.MAX_VALUE;
        double minValue = Double.MAX_VALUE;
        for (RhombusItem item : items) {
            Double thirdValue = item.getThirdValue();
            if(thirdValue==null)
                continue;
            dataPoints.add(new Pair<RhombusItem, Double>(item, thirdValue));
            if (thirdValue > maxValue) {
                maxValue = thirdValue;
            }
            if (thirdValue < minValue) {
                minValue = thirdValue;
            }
        }
        if (dataPoints.size() > 0)
            drawCurve(canvas, yellowPaint, dataPoints, maxValue, minValue);
    }

    // Draws the values as a polyline scaled into the middle three quarters of the view height;
    // equal values collapse to a horizontal line.
    public void drawCurve(Canvas canvas, Paint paint, List<Pair<RhombusItem, Double>> dataPoints, double max, double min) {
        // Example: if every value is 3.0, max - min is 0, so a single line runs at half height
        // from the first marker's center to the right edge.
        if(Math.abs(max-min)<0.000001){
            canvas.drawLine(getItemRight(dataPoints.get(0).first) - dataPoints.get(0).first.getWidth() / 2,canvas.getHeight()/2,canvas.getWidth(),canvas.getHeight()/2,paint);
            return;
        }
        // maxY is three quarters of the height and minY is the top margin. Example: height 80
        // gives maxY 60 and minY 10, so the minimum plots at y 70 and the maximum at y 10, with
        // larger values drawn higher.
        int maxY = canvas.getHeight() * 3 / 4;
        int minY = (canvas.getHeight() - maxY) / 2;
        Path path = new Path();
        boolean first = true;
        int lastYPixel = 0;
        for (Pair<RhombusItem, Double> point : dataPoints) {
            int xPixel = getItemLeft(point.first);
            double value = point.second;
            lastYPixel = (int) ((1 - (value - min) / (max - min)) * maxY) + minY;
            // Adding half the width to the bitmap's left edge gives the marker's center.
            xPixel += point.first.getWidth() / 2;
            if (first) {
                path.moveTo(xPixel, lastYPixel);
                first = false;
            } else {
                path.lineTo(xPixel, lastYPixel);
            }
        }
        // The last value is held flat out to the right edge.
        path.lineTo(canvas.getWidth(), lastYPixel);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws each marker's normal or selected bitmap, centered vertically.
     */
    public final void drawBitmaps(@NonNull Canvas canvas) {
        if(items.isEmpty())
            return;
        for (RhombusItem item : items) {
            float left = getItemLeft(item);
            canvas.drawBitmap(item.getBitmap(), left, (viewHeight - item.getHeight()) / 2.0f, null);
        }
    }

    // Returns the index of the selected item; if the list was rebuilt, rebinds the selection
    // to the item holding the same keyframe.
    private int getActiveRhombusIndex() {
        // Example: after items is rebuilt with new RhombusItem objects, indexOf misses. The item
        // whose holder returns the same Keyframe instance takes over the old item's selection,
        // percent, x and ruler value, and becomes selectedItem. x is recomputed from the percent
        // so the current width applies.
        if(selectedItem==null)
            return -1;
        int indexOf = items.indexOf(selectedItem);
        if (indexOf >= 0) {
            return indexOf;
        } else {
            Keyframe keyframe = selectedItem.keyframeHolder.getKeyframe();
            if (keyframe != null) {
                for (int i = 0; i < items.size(); i++) {
                    RhombusItem item = items.get(i);
                    if (item.keyframeHolder.getKeyframe() == keyframe) {
                        item.setSelected(selectedItem.isSelected());
                        item.setPercent(selectedItem.getPercent());
                        item.setXPosition(percentToPixel(selectedItem.getPercent()));
                        item.setRulerValue(selectedItem.getRulerValue());
                        selectedItem = item;
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Overrides the measured width until the next onMeasure replaces it.
     */
    public void setmViewWidth(int width)
    {
        viewWidth =width;
    }
    public void setmPixelRangeMin(float value)
    {
        pixelRangeMin =value;
    }
    public void setmPixelRangeMax(float value)
    {
        pixelRangeMax =value;
    }
    /**
     * Only stores the property name and value.
     */
    public void setAnimatableValue(String PropertyName,AnimatableValue animatableValue)
    {
        this.animatableValue=animatableValue;
        this.animatableName=PropertyName;
    }
    /**
     * True when the first item's keyframe owner is an IntegerAnimatable; a null owner is logged
     * and counts as false.
     */
    public boolean hasOwnerKeyframe() {
        if(items.size()>0){
            Keyframe keyframe = items.get(0).keyframeHolder.getKeyframe();
            if(keyframe!=null){
                if(keyframe.getOwner()!=null)
                {
                    if (keyframe.getOwner() instanceof IntegerAnimatable) {
                        return true;
                    }
                }else
                    {
                        AppLogger.error("keyframe", "keyframe owner is null");
                    }

            }
        }
        return false;
    }

    /**
     * Single-part cases match parseKeyframeValues: one-element arrays, boxed numbers and
     * PerspectiveValue.
     */
    public boolean isSingleValueKeyframe() {
        if(items.size()>0){
            Keyframe keyframe = items.get(0).keyframeHolder.getKeyframe();
            if(keyframe!=null) {
                if (keyframe.getStartValue() instanceof float[]) {
                    return ((float[]) keyframe.getStartValue()).length == 1;
                } else if (keyframe.getStartValue() instanceof int[]) {
                    return ((int[]) keyframe.getStartValue()).length == 1;
                } else if (keyframe.getStartValue() instanceof Integer
                        || keyframe.getStartValue() instanceof Float
                        || keyframe.getStartValue() instanceof Double
                        || keyframe.getStartValue() instanceof Long) {
                    return true;
                }else if(keyframe.getStartValue() instanceof PerspectiveValue){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Three-part cases: three-element arrays, Point3D and AnchorPoint.
     */
    public boolean isThreeValueKeyframe() {
        if(items.size()>0){
            Keyframe keyframe = items.get(0).keyframeHolder.getKeyframe();
            if(keyframe!=null) {

                if (keyframe.getStartValue() instanceof float[]) {
                    return ((float[]) keyframe.getStartValue()).length == 3;
                } else if (keyframe.getStartValue() instanceof int[]) {
                    return ((int[]) keyframe.getStartValue()).length == 3;
                } else if (keyframe.getStartValue() instanceof Point3D || keyframe.getStartValue() instanceof AnchorPoint) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two-part cases: two-element arrays, Point, PointF, ScaleXY and SkewXY. Arrays of any other
     * length match none of the three checks and draw no curve.
     */
    public boolean isTwoValueKeyframe() {
        if(items.size()>0){
          Keyframe keyframe = items.get(0).keyframeHolder.getKeyframe();
          if(keyframe!=null) {
              if (keyframe.getStartValue() instanceof float[]) {
                  return ((float[]) keyframe.getStartValue()).length == 2;
              } else if (keyframe.getStartValue() instanceof int[]) {
                  return ((int[]) keyframe.getStartValue()).length == 2;
              } else if (keyframe.getStartValue() instanceof Point
                      || keyframe.getStartValue() instanceof PointF
                      || keyframe.getStartValue() instanceof com.airbnb.lottie.value.ScaleXY
                      || keyframe.getStartValue() instanceof SkewXY) {
                  return true;
              }
          }
        }
        return false;
    }
}
