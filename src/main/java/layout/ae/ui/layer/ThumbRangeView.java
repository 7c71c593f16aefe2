/*
 * Draws a horizontal strip of thumbnails for a time span, overlays coloured segment items and a
 * play line, and turns taps into item selection. Subclasses supply the span, frame count, cache
 * key and renderer. Each draw calls updateThumbs, which rebuilds the thumbnail list only when the
 * view size differs from lastWidth and lastHeight. Bitmaps come from the shared memory cache, or
 * from pooled bitmaps that renderFrame fills asynchronously. The built strip's extent is kept in
 * range, which getItemRect, timeToX and xToTime use to map times to x positions. Item rectangles
 * stored during draw are what taps are tested against.
 */
package layout.ae.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import analytics.BitmapPool;
import analytics.MediaFrameCache;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;

import app.callback.ActionCallback;

import app.ui.TaskHandler;

public abstract class ThumbRangeView extends View {
    public final static String TAG = ThumbRangeView.class.getSimpleName();

    /**
     * The current layout's cells in left-to-right order; updateThumbs replaces the list as a
     * whole, and draw paints only loaded cells.
     */
    public final List<Thumb> thumbs = new ArrayList<>();

    //片段
    public static int thumbWidth = (int) (AppUtils.getDensity() * 20);
    //指示线的相对于分割条交接处的间隔
    public static int indicatorMargin;
    /**
     * The size the thumbnails were last built for. updateThumbs rebuilds only when the current
     * size differs, so setting both to 0 forces a rebuild.
     */
    public int lastWidth, lastHeight;
    public Paint paint = new Paint();
    /**
     * Segments drawn over the thumbnails. After the selected item, list order decides which
     * overlapping item a tap picks.
     */
    public final List<Item> items = new ArrayList<>();
    /**
     * Drawn after the other items with its border lines, and tested first on a tap.
     */
    public Item selectedItem;
    public long frameCount;
    public boolean selectedPlaying;
    /**
     * The horizontal extent of the built strip, from the left padding to the end of the last
     * thumbnail. It stays empty until the first rebuild, and every time-to-x mapping scales by its
     * width.
     */
    public Rect range = new Rect();
    public long selectTime;
    /**
     * When true, draw paints the play line at getCurrentTime.
     */
    public boolean showPlayFlag = false;
    public int playIndicatorColor = Color.BLUE;
    public float playIndicatorStrokeWidth = 3 * AppUtils.getDensity();
    public boolean drawBorderLine = true;

    public ThumbRangeView(Context context) {
        super(context);
        // This constructor leaves the init call to the subclass.
        indicatorMargin = (int) (AppUtils.getDensity() * 5);
    }

    public ThumbRangeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        indicatorMargin = (int) (AppUtils.getDensity() * 5);
        init(context);
    }

    public void init(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(AppUtils.getDensity() * 3);
        // Clickable makes View's own onTouchEvent take ACTION_DOWN when the listener returns false
        // from onDown. The rest of the gesture, including the up that fires onSingleTapUp,
        // therefore still reaches the listener.
        this.setClickable(true);
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The selected item is tested first, so it wins where items overlap, matching the
                // order draw paints them in. Otherwise the first item in list order that contains
                // the point is selected. Before any draw, item bounds are empty and nothing
                // matches.
                float x = e.getX(), y = e.getY();
                if (items.size() > 0) {
                    if (selectedItem != null && selectedItem.contains(x, y)) {
                        selectedItem.select();
                        invalidate();
                        return true;
                    }
                    for (Item item : items) {
                        if (item.contains(x, y)) {
                            item.select();
                            invalidate();
                            break;
                        }
                    }
                }
                // The tap is consumed whether or not an item was hit.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void addItem(Item item, Object payload) {
        // The selection is cleared even when the item is already present. payload is set only on a
        // newly added item.
        selectedItem = null;
        if (!items.contains(item)) {
            item.payload = payload;
            items.add(item);
            this.invalidate();
        }
    }

    /**
     * Exceptions are caught and logged, so draw can carry on. Earlier thumbs have their tokens
     * cancelled before the list is cleared. Their late render results then return bitmaps to the
     * pool instead of caching them.
     */
    public void updateThumbs() {
        try {
            long frames = getTotalFrames();
            // With no frames there is no strip: pending renders are cancelled and the list is
            // emptied, whatever the size.
            if (frames < 1) {
                for (Thumb thumb : thumbs) {
                    thumb.task.cancel();
                }
                thumbs.clear();
                return;
            }
            if (getWidth() > 0 && getHeight() > 0) {
                // A view with zero width or height keeps its current thumbs until a later draw
                // sees a real size.
                if (getWidth() != lastWidth || getHeight() != lastHeight) {
                    for (Thumb thumb : thumbs) {
                        thumb.task.cancel();
                    }
                    thumbs.clear();
                    //初始化thumbnails
                    lastWidth = getWidth();
                    lastHeight = getHeight();
                    int thumb_width = thumbWidth;
                    int thumb_count;
                    int per_thumb_width;
                    int totalwidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                    // With thumbWidth at 40 px and 400 px of content width, thumb_count is 10.
                    // Below 1, the method returns after clearing, but lastWidth and lastHeight are
                    // already set, so nothing is built until the size changes.
                    thumb_count = totalwidth / thumb_width;
                    this.frameCount = frames;
                    if (thumb_count < 1) {
                        AppLogger.errorFormat(TAG, "thumb_count < 1,totalwidth:%d,thumb_width:%d", totalwidth, thumbWidth);
                        return;
                    } else {
                        long skip = 1;
                        if (frames < 1) {
                            AppLogger.errorFormat(TAG, "layer frames < 1");
                            return;
                        } else if (frames < thumb_count) {
                            // Fewer frames than slots gives one thumbnail per frame, widened but
                            // capped at three times thumbWidth. With 4 frames each thumbnail is
                            // 100 px; with 2 frames each is 120 px, so the strip ends at 240 of
                            // 400 px.
                            per_thumb_width = (int) (totalwidth / frames);
                            per_thumb_width = per_thumb_width >= thumbWidth * 3 ? thumbWidth * 3 : per_thumb_width;
                        } else {
                            // Ceiling division picks the smallest step that keeps the count within
                            // thumb_count. With 25 frames, skip is 3 and finalCount is 8, so each
                            // thumbnail is 50 px. With 20 frames, skip is 2 and finalCount equals
                            // thumb_count, so the plain 40 px width is used.
                            skip = (int) ((frames + thumb_count - 1) / thumb_count);
                            long finalCount = frames / skip;
                            per_thumb_width = finalCount == thumb_count ? thumb_width : (int) (totalwidth / finalCount);
                        }
                        int left = this.getPaddingLeft();
                        int top = this.getThumbTop();
                        int bottom = this.getThumbBottom();
                        range.left = left;
                        range.top = top;
                        range.bottom = bottom;

                        String string = getCacheKey();
                        long totalCount = frames;
                        if (skip > 1) {
                            // Rounds down to a multiple of skip, 98 in the example, so the loop
                            // makes frames / skip thumbnails, matching per_thumb_width.
                            totalCount = (frames / skip) * skip;
                        }
                        for (long i = 0; i < totalCount; i += skip) {
                            boolean render = false;
                            Thumb thumb = new Thumb();
                            thumb.frame = i;
                            thumb.bounds.set(left, top, left + per_thumb_width, bottom);
                            // The cache key is the view key plus the loop index.
                            String s = "thumb_view:" + string + "," + i;
                            // A cache hit is drawable at once. A miss takes a pooled bitmap of the
                            // cell's size and queues a render.
                            thumb.bitmap = MediaFrameCache.getInstance().getMemoryCache().get(s);
                            if (thumb.bitmap == null) {
                                thumb.bitmap = BitmapPool.obtainArgb8888(thumb.bounds.width(), thumb.bounds.height());
                                render = true;
                            } else {
                                thumb.loaded = true;

                            }
                            thumbs.add(thumb);
                            if (render) {
                                renderFrame(thumb.frame, thumb.bitmap, thumb.task, new TaskHandler.Callback() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        // A cancelled token means this cell belongs to a discarded
                                        // layout, so its bitmap goes back to the pool uncached.
                                        // Otherwise the cell becomes drawable and its bitmap is
                                        // cached under the same key.
                                        if (thumb.task.isCancelled()) {
                                            BitmapPool.returnToPool(thumb.bitmap);
                                        } else {
                                            thumb.loaded = true;
                                            MediaFrameCache.getInstance().getMemoryCache().put(s,
                                                    thumb.bitmap);
                                        }
                                        // Posted so that invalidate runs on the UI thread,
                                        // whichever thread calls back.
                                        ThreadPools.runOnUiThread(() -> ThumbRangeView.this.invalidate());
                                    }

                                    @Override
                                    public void onFailed(Exception ex) {
                                        // loaded stays false, so draw never paints this cell.
                                        BitmapPool.returnToPool(thumb.bitmap);
                                        AppLogger.error(TAG, ex);
                                    }
                                });
                            }
                            left += per_thumb_width;
                        }
                        // range ends at the last thumbnail, which can fall short of the content
                        // width after integer division or the width cap.
                        range.right = left;
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.error(TAG, ex);
        }
    }

    public void clearItems() {
        selectedItem = null;
        items.clear();
        this.invalidate();
    }

    public boolean isDrawBorderLine() {
        return drawBorderLine;
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        try {
            // Running updateThumbs here picks up size changes on the next draw. The paint order is
            // loaded thumbnails, unselected items, the selected item with its border lines, and
            // then the play line.
            updateThumbs();
            for (Thumb thumb : thumbs) {
                if (thumb.loaded) {
                    canvas.drawBitmap(thumb.bitmap, null, thumb.bounds,BitmapUtils.antiAliasPaint);
                }
            }
            if (items.size() > 0) {
                Rect selectedItemRect = null;
                // Each item's bounds are refreshed here for later tap hit tests.
                for (Item item : items) {
                    Rect rect = getItemRect(item);
                    item.bounds = rect;
                    if (item == selectedItem) {
                        selectedItemRect = rect;
                        continue;
                    }
                    // Every unselected item has pressed and playing cleared on each draw, so only
                    // the selected item can stay playing.
                    item.updatePressed(false);
                    item.draw2(getContext(),canvas, rect, false);
                }
                // selectedItemRect stays null when selectedItem isn't in items, so such a
                // selection isn't drawn.
                if (selectedItem != null && selectedItemRect != null) {
                    //绘制选中的项
                    selectedItem.draw2(getContext(),canvas, selectedItemRect, true);
                    if(isDrawBorderLine()){
                        int sx = 0;
                        // An edge beyond the canvas is drawn one stroke width inside the right
                        // edge so the line stays visible. Lines run from indicatorMargin above the
                        // item to indicatorMargin below it.
                        if (selectedItemRect.left < canvas.getWidth()) {
                            sx = selectedItemRect.left;
                        } else {
                            sx = (int) (canvas.getWidth() - paint.getStrokeWidth());
                        }
                        int sy = selectedItemRect.top;
                        int ey = selectedItemRect.bottom + indicatorMargin;
                        paint.setColor(Color.RED);
                        canvas.drawLine(sx, sy - indicatorMargin, sx, ey, paint);
                    }
                    // The green right-edge line follows the same placement and appears only when
                    // the item asks for it.
                    if (isDrawBorderLine()&&selectedItem.showEndMarker) {
                        int sx = 0;
                        if (selectedItemRect.right < canvas.getWidth()) {
                            sx = selectedItemRect.right;
                        } else {
                            sx = (int) (canvas.getWidth() - paint.getStrokeWidth());
                        }
                        int sy = selectedItemRect.top;
                        int ey = selectedItemRect.bottom + indicatorMargin;
                        paint.setColor(Color.GREEN);
                        canvas.drawLine(sx, sy - indicatorMargin, sx, ey, paint);
                    }
                }
            }
            if (showPlayFlag) {
                int x = (int) this.timeToX(getCurrentTime());
                // paint is shared with the border lines, so its stroke width is swapped for the
                // indicator width and restored afterwards.
                float originStrokeWidth = paint.getStrokeWidth();
                paint.setStrokeWidth(playIndicatorStrokeWidth);
                if (x > canvas.getWidth()) {
                    x = (int) (canvas.getWidth() - paint.getStrokeWidth());
                }

                int starty = (int) (getIndicatorTop());
                int stopy = (int) (getIndicatorBottom());
                paint.setColor(playIndicatorColor);
                canvas.drawLine(x, starty, x, stopy, paint);
                paint.setStrokeWidth(originStrokeWidth);
            }

        } catch (Exception ex) {
            AppLogger.error(TAG, ex);
        }
    }

    /**
     * Maps an item's times linearly into range. With a start time of 0, a duration of 10 and range
     * from 0 to 400, an item from 2.5 to 5 spans x 100 to 200. Vertically it is inset by
     * indicatorMargin at the top and twice that at the bottom.
     */
    public Rect getItemRect(Item item) {
        double totalDuration = getTotalDuration();
        double s = item.startTime - getStartTime();
        double e = item.endTime - getStartTime();
        int start = (int) (s / (float) totalDuration * range.width() + range.left);
        int end = (int) (e / (float) totalDuration * range.width() + range.left);
        return new Rect(start, getPaddingTop() + indicatorMargin,
                end, getHeight() - getPaddingTop() - indicatorMargin * 2);
    }

    public long getIndicatorTop() {
        return getPaddingTop() + indicatorMargin;
    }

    public long getIndicatorBottom() {
        return getHeight() - getPaddingTop() - getPaddingBottom() - indicatorMargin * 2;
    }

    /**
     * The inverse of timeToX: with the same numbers, x = 100 gives 2.5.
     */
    public double xToTime(int x) {
        x -= range.left;
        return (x / (float) range.width()) * getTotalDuration() + getStartTime();
    }

    public int getThumbBottom() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    public int getThumbTop() {
        return getPaddingTop();
    }

    /**
     * Uses the same linear mapping as getItemRect.
     */
    public long timeToX(double time) {
        double t = getTotalDuration();
        return (long) ((time - getStartTime()) / (float) t * range.width() + range.left);
    }

    /**
     * Changes only this view's selection fields. The item's own pressed and playing flags are left
     * alone.
     */
    public void selectItem(Item item, boolean pressed) {
        selectedItem = item;
        selectedPlaying = pressed;
        selectTime = System.currentTimeMillis();
        this.invalidate();
    }

    /**
     * Does nothing without a selection. Otherwise the play line is shown exactly while the
     * selected item is marked playing.
     */
    public void setCurrentEffectPlayingState(boolean playing) {
        if (selectedItem != null) {
            Item.setPlaying(selectedItem, playing);
            if (playing) {
                setShowPlayFlag(true);
            } else {
                setShowPlayFlag(false);
            }
            this.invalidate();
        }
    }

    /**
     * The play line position, in the same time units as getStartTime and getTotalDuration.
     */
    public abstract double getCurrentTime();

    public abstract double getStartTime();

    /**
     * The span that range's width stands for; every time-to-x mapping divides by it.
     */
    public abstract double getTotalDuration();

    /**
     * Below 1 means no thumbnails. Frames passed to renderFrame lie between 0 and this count minus
     * 1.
     */
    public abstract long getTotalFrames();

    /**
     * Must fill bitmap for the frame and report through callback. The token is cancelled once the
     * layout that asked for the frame is discarded.
     */
    public abstract void renderFrame(long frame, Bitmap bitmap, CancelToken task, TaskHandler.Callback callback);

    /**
     * The prefix of the memory-cache keys, so cells with the same key and frame are reused across
     * rebuilds.
     */
    public abstract String getCacheKey();


    public void setDrawBorderLine(boolean drawBorderLine) {
        this.drawBorderLine = drawBorderLine;
        this.invalidate();
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setPlayIndicatorColor(int playIndicatorColor) {
        if (playIndicatorColor != this.playIndicatorColor) {
            this.playIndicatorColor = playIndicatorColor;
            this.invalidate();
        }
    }

    public void setPlayIndicatorStrokeWidth(float playIndicatorStrokeWidth) {
        if (this.playIndicatorStrokeWidth != playIndicatorStrokeWidth) {
            this.playIndicatorStrokeWidth = playIndicatorStrokeWidth;
            this.invalidate();
        }
    }

    public void setShowPlayFlag(boolean showPlayFlag) {
        this.showPlayFlag = showPlayFlag;
        this.invalidate();
    }

    /**
     * A coloured time segment drawn over the strip. bounds holds the last drawn rectangle, and
     * taps are tested against it.
     */
    public static class Item {

        public double startTime;
        public double endTime;
        public int color;
        public Rect bounds = new Rect();
        public Object payload;
        public boolean pressed;
        public boolean playing;
        public ActionCallback<Item> action;
        public boolean showEndMarker = true;
        public boolean showPlayButton = true;
        public boolean showBackground = true;
        /**
         * Static and shared by all items; draw2 sets its colour before each fill.
         */
        public static Paint fillPaint = new Paint();
        static{
            fillPaint.setStyle(Paint.Style.FILL);
        }
        /**
         * Returns the value it stores.
         */
        public static boolean setPlaying(Item item, boolean playing) {
            item.playing = playing;
            return playing;
        }
        public boolean contains(float x, float y) {
            return bounds.contains((int) x, (int) y);
        }

        /**
         * 子类可override实现更自定义的绘图
         */
        public void draw2(Context context,Canvas canvas, Rect bounds, boolean required){
            // required is true only for the selected item, and only then is the play or pause icon
            // drawn, chosen by playing. Each icon is decoded once and kept in the shared memory
            // cache under its resource id.
            Bitmap mb = null;
            if(showBackground) {
                fillPaint.setColor(color);
                canvas.drawRect(bounds, fillPaint);
            }
            if(required&&showPlayButton){
                if (playing) {
                    int resId = R.drawable.pause;
                    String cacheKey = Integer.toString(resId);
                    mb = MediaFrameCache.getInstance().getMemoryCache().get(cacheKey);
                    if (mb == null) {
                        mb = BitmapFactory.decodeResource(context.getResources(), resId);
                        if (mb != null) {
                            MediaFrameCache.getInstance().getMemoryCache().put(cacheKey, mb);
                        }
                    }
                } else {
                    int resId = R.drawable.play;
                    String cacheKey = Integer.toString(resId);
                    mb = MediaFrameCache.getInstance().getMemoryCache().get(cacheKey);
                    if (mb == null) {
                        mb = BitmapFactory.decodeResource(context.getResources(), resId);
                        if (mb != null) {
                            MediaFrameCache.getInstance().getMemoryCache().put(cacheKey, mb);
                        }
                    }
                }
                if (mb != null) {
                    // The icon is a centred square one third of the item's height, so a 60 px item
                    // gets a 20 px icon.
                    int d = bounds.height() / 3;
                    int cx = (bounds.centerX() - d / 2), cy = (bounds.centerY() - d / 2);
                    canvas.drawBitmap(mb, null, new Rect(cx, cy, cx + d, cy + d),BitmapUtils.antiAliasPaint);
                }
            }
        }

        /**
         * Pressing toggles playing; releasing clears both flags.
         */
        public void updatePressed(boolean pressed) {
            if (pressed) {
                this.pressed = pressed;
                if (playing) {
                    playing = false;
                } else {
                    playing = true;
                }
            } else {
                playing = false;
                this.pressed = pressed;
            }
        }

        /**
         * playing is toggled before the action runs, so the action sees the new state.
         */
        public void select() {
            updatePressed(true);
            if (action != null) {
                action.doAction(this);
            }
        }


    }
    /**
     * One cell of the strip; its bitmap is drawn only after loaded becomes true.
     */
    public static class Thumb {
        public Bitmap bitmap;
        public long frame;
        public boolean loaded = false;
        /**
         * Cancelled when the layout is rebuilt, which makes a pending render return its bitmap to
         * the pool.
         */
        public CancelToken task = new CancelToken();
        public final Rect bounds = new Rect();
    }
}
