/*
 * Composes up to twelve media resources side by side into one reused strip bitmap, optionally
 * framed by top and bottom bands with cut-out notches. render derives a RibbonLayout from the slot
 * count and keeps one center-cropped bitmap per slot. A slot is redrawn when its holder, source,
 * reference count or frame-snapped time changes, and the output is repainted only if something
 * changed. release frees the slot and output bitmaps held here.
 */
package ribbon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import ae.melvinor.ClipSource;
import ae.melvinor.MediaSource2;
import ae.melvinor.ResourceHolder;

public final class RibbonRenderer {
    private static final int MAX_SLOTS = 12;
    private static final int MAX_SLOT_WIDTH = 384;
    private static final float FRAME_RATE = 30f;
    public final List<Slot> slots = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Bitmap outputBitmap;
    public RibbonLayout lastLayout;
    public boolean lastClipRounded;
    /**
     * Counts output repaints, not calls to render.
     */
    public long frameCount;

    public long getFrameCount() {
        return frameCount;
    }

    /**
     * Returns the same output bitmap on every call, overwritten in place. It is recycled and
     * replaced when the layout size changes, so an earlier result is not valid after such a
     * change. Throws if a slot frame cannot be decoded.
     */
    public Bitmap render(List<ResourceHolder> slotLayers, double timeMs, boolean clipRounded) {
        RibbonLayout layout = new RibbonLayout(slotLayers.size(), clipRounded);
        // contentWidth depends only on the slot count, so slots are rebuilt when the count changes
        // or no layout exists yet. A change to clipRounded alone keeps the slot bitmaps and only
        // forces a repaint.
        boolean forceRebuild = lastLayout == null
                || lastLayout.contentWidth != layout.contentWidth
                || slots.size() != slotLayers.size();
        boolean changed = forceRebuild || outputBitmap == null || lastClipRounded != clipRounded;
        if (forceRebuild) {
            recycleSlots();
            for (int index = 0; index < slotLayers.size(); index++) {
                slots.add(new Slot());
            }
        }
        for (int index = 0; index < slotLayers.size(); index++) {
            ResourceHolder layer = slotLayers.get(index);
            Slot slot = slots.get(index);
            ClipSource decoder = layer.getResource().getSource();
            MediaSource2 source = decoder.getRender();
            // Snapping gives identical bits for all times inside one source frame, so time alone
            // triggers a re-decode only when a new frame is due.
            double sampleTime = snapTimeToFrame(timeMs, source.getDurationMs(), source.getFrameRate(),
                    source.getFrameCount2() > 1);
            long timeBits = Double.doubleToLongBits(sampleTime);
            boolean bitmapChanged = slot.bitmap == null
                    || slot.layer != layer
                    || slot.source != source
                    || slot.layerVersion != layer.getRefCount()
                    || slot.timeBits != timeBits;
            if (!bitmapChanged) continue;
            Bitmap source2 = decoder.getFrame(false, sampleTime);
            if (source2 == null || source2.isRecycled()) {
                throw new IllegalStateException("Cannot decode ribbon slot " + (index + 1) + " at " + sampleTime + " ms");
            }
            if (slot.bitmap == null) {
                slot.bitmap = Bitmap.createBitmap(layout.contentWidth, layout.slotHeight, Bitmap.Config.ARGB_8888);
            }
            slot.bitmap.eraseColor(0);
            drawCenterCrop(new Canvas(slot.bitmap), source2,
                    new RectF(0f, 0f, layout.contentWidth, layout.slotHeight), paint);
            slot.layer = layer;
            slot.source = source;
            slot.layerVersion = layer.getRefCount();
            slot.timeBits = timeBits;
            changed = true;
        }
        if (outputBitmap == null || outputBitmap.getWidth() != layout.totalWidth || outputBitmap.getHeight() != layout.totalHeight) {
            if (outputBitmap != null) outputBitmap.recycle();
            outputBitmap = Bitmap.createBitmap(layout.totalWidth, layout.totalHeight,
                    Bitmap.Config.ARGB_8888);
            changed = true;
        }
        if (changed) {
            outputBitmap.eraseColor(Color.BLACK);
            Canvas canvas = new Canvas(outputBitmap);
            for (int index = 0; index < slots.size(); index++) {
                Bitmap slotBitmap = slots.get(index).bitmap;
                if (slotBitmap == null) continue;
                // Each slot sits half a gap inside its cell and below the top band, on black. With
                // three slots the cells are 384 wide with a 12-pixel gap, so slot 1 starts at x
                // 390.
                float left = index * layout.slotWidth + layout.gap / 2f;
                canvas.drawBitmap(slotBitmap, left, layout.shadowHeight, paint);
            }
            drawGaps(canvas, layout);
            frameCount++;
        }
        lastLayout = layout;
        lastClipRounded = clipRounded;
        return outputBitmap;
    }

    /**
     * Single-frame sources, bad durations and non-finite times give 0. Otherwise the time wraps
     * into the duration and drops to the start of its frame. Example: 1050 ms in a 1000 ms clip at
     * 24 fps wraps to 50, which is frame 1, about 41.67 ms.
     */
    public static double snapTimeToFrame(double timeMs, double durationMs, double frameRate,
                                         boolean looping) {
        if (!looping || durationMs <= 0d || !Double.isFinite(durationMs) || !Double.isFinite(timeMs)) {
            return 0d;
        }
        double wrapped = ((timeMs % durationMs) + durationMs) % durationMs;
        double effectiveFrameRate =
                frameRate > 0d && Double.isFinite(frameRate) ? frameRate : FRAME_RATE;
        double frame = Math.floor(wrapped * effectiveFrameRate / 1000d);
        return frame * 1000d / effectiveFrameRate;
    }

    public void release() {
        recycleSlots();
        if (outputBitmap != null) outputBitmap.recycle();
        outputBitmap = null;
        lastLayout = null;
    }

    public final void recycleSlots() {
        for (Slot slot : slots) if (slot.bitmap != null) slot.bitmap.recycle();
        slots.clear();
    }

    /**
     * Takes the largest centered source rectangle with the target's aspect ratio and scales it to
     * fill the target. Example: 1920x1080 into 372x496 (ratio .75) uses width 810 at full height,
     * starting at x 555.
     */
    public static void drawCenterCrop(Canvas canvas, Bitmap bitmap, RectF target, Paint paint) {
        float targetRatio = target.width() / target.height();
        int sourceWidth = Math.min(bitmap.getWidth(), Math.round(bitmap.getHeight() * targetRatio));
        int sourceHeight = Math.min(bitmap.getHeight(), Math.round(bitmap.getWidth() / targetRatio));
        int sourceLeft = (bitmap.getWidth() - sourceWidth) / 2;
        int sourceTop = (bitmap.getHeight() - sourceHeight) / 2;
        canvas.drawBitmap(bitmap, new Rect(sourceLeft, sourceTop, sourceLeft + sourceWidth,
                sourceTop + sourceHeight), target, paint);
    }

    /**
     * Clears rounded notches to transparency in the middle half of each band. With 384-pixel slots
     * the notches repeat every 64 pixels, each 32 wide, starting at x 16.
     */
    public static void drawGaps(Canvas canvas, RibbonLayout layout) {
        if (layout.shadowHeight == 0) return;
        Paint gap = new Paint(Paint.ANTI_ALIAS_FLAG);
        gap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int notchSpacing = Math.max(12, layout.slotWidth / 6);
        int notchWidth = Math.max(4, notchSpacing / 2);
        for (int x = notchSpacing / 4; x < layout.totalWidth; x += notchSpacing) {
            canvas.drawRoundRect(new RectF(x, layout.shadowHeight * .25f, x + notchWidth, layout.shadowHeight * .75f), 2f, 2f, gap);
            canvas.drawRoundRect(new RectF(x, layout.totalHeight - layout.shadowHeight * .75f, x + notchWidth, layout.totalHeight - layout.shadowHeight * .25f), 2f, 2f, gap);
        }
    }

    /**
     * Holds the cache key and image of one slot. layer and source are compared by reference, and
     * layerVersion holds the holder's getRefCount value.
     */
    public static final class Slot {
        public ResourceHolder layer;
        public Object source;
        public long layerVersion;
        public long timeBits;
        public Bitmap bitmap;
    }

    public static final class RibbonLayout {
        public final int slotWidth;
        public final int gap;
        public final int contentWidth;
        public final int slotHeight;
        public final int shadowHeight;
        public final int totalWidth;
        public final int totalHeight;

        /**
         * The slots share 4096 pixels of width, at most 384 each, and each content area is 3:4.
         * Example: 3 slots give 384-pixel cells, a 12-pixel gap, 372x496 content, a 49-pixel band
         * when clipRounded, and a 1152x594 output. With 12 slots the cells shrink to 341 pixels.
         */
        public RibbonLayout(int slots, boolean clipRounded) {
            if (slots < 1 || slots > MAX_SLOTS) {
                throw new IllegalArgumentException("Select 1–12 media items");
            }
            slotWidth = Math.min(MAX_SLOT_WIDTH, 4096 / slots);
            gap = Math.max(2, slotWidth / 32);
            contentWidth = slotWidth - gap;
            slotHeight = Math.round(contentWidth * 4f / 3f);
            shadowHeight = clipRounded ? Math.max(8, slotHeight / 10) : 0;
            totalWidth = slots * slotWidth;
            totalHeight = slotHeight + shadowHeight * 2;
        }
    }
}
