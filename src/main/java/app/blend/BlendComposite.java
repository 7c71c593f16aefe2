/*
 * Blends two bitmaps with GPUImage two-input blend filters, and offers a horizontal picker of
 * blend modes with a strength slider for the UI. Init stores the context and creates the GPUImage.
 * Show then builds the slider bar and the mode list inside a container. Picking a mode or moving
 * the slider sends an ImageEditState to the listener. opTwoBitmap finds the mode by ActionName,
 * and setBitmap crops the overlapping regions into baseBitmap and overlayBitmap. In one overload
 * padToEvenWidth may widen both by a column, and applyBlend then runs the filter into the output
 * and recycles both. Those two bitmap fields carry data between setBitmap, padToEvenWidth and
 * applyBlend, so the three must run in that order for each composite.
 */
package app.blend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.internal.Preconditions;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAddBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDivideBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExclusionBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLinearBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminosityBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSubtractBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

import layout.maker.gifedit.services.IImageComposite;
import layout.maker.gifedit.services.ImageEditState;

import filters.BlendFilterFactory;
import analytics.BitmapPool;
import app.ui.ModeSelectListener;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.view3.ViewUtils;
import adapter.ModeAdapter;

/**
 * The working bitmaps live in fields, so two composites interleaved on one instance would
 * overwrite each other's inputs.
 */
public class BlendComposite implements IImageComposite {
    /**
     * Passed to ModeAdapter as the thumbnail width and height when initModeList builds the list.
     */
    public final int thumbWidth = 50;
    public final int thumbHeight = 50;
    public final String TAG = "ImageComposite";
    /**
     * Array order is part of the contract: adapter positions, selectedIndex and the index given to
     * applyBlend all refer to it, updateSlider treats index 2 (Alpha) specially and getDefualtMode
     * uses index 0. Names are what ActionName is matched against and need not match the filter
     * class names.
     */
    public BlendMode[] modes = new BlendMode[] {
            new BlendMode("Normal", "drawable://" + R.drawable.style_normal, GPUImageNormalBlendFilter.class),
            new BlendMode("Shadow", "drawable://" + R.drawable.style_shadow, GPUImageMultiplyBlendFilter.class),
            new BlendMode("Alpha", "drawable://" + R.drawable.style_alpha, GPUImageAlphaBlendFilter.class),
            new BlendMode("Overlay", "drawable://" + R.drawable.style_overlay, GPUImageOverlayBlendFilter.class),
            new BlendMode("Darken", "drawable://" + R.drawable.style_darken, GPUImageDarkenBlendFilter.class),
            new BlendMode("Lighten", "drawable://" + R.drawable.style_lighten, GPUImageLightenBlendFilter.class),
            new BlendMode("Hue", "drawable://" + R.drawable.style_hue, GPUImageHueBlendFilter.class),
            new BlendMode("Saturation", "drawable://" + R.drawable.style_saturation, GPUImageSaturationBlendFilter.class),
            new BlendMode("Luminosity", "drawable://" + R.drawable.style_luminosity, GPUImageLuminosityBlendFilter.class),
            new BlendMode("Color", "drawable://" + R.drawable.style_color, GPUImageColorBlendFilter.class),
            new BlendMode("LinearBurn", "drawable://" + R.drawable.style_linearburn, GPUImageLinearBurnBlendFilter.class),
            new BlendMode("Burn", "drawable://" + R.drawable.style_burn, GPUImageColorBurnBlendFilter.class),
            new BlendMode("Dodge", "drawable://" + R.drawable.style_dodge, GPUImageColorDodgeBlendFilter.class),
            new BlendMode("Screen", "drawable://" + R.drawable.style_source, GPUImageScreenBlendFilter.class),
            new BlendMode("Exclusion", "drawable://" + R.drawable.style_exclusion, GPUImageExclusionBlendFilter.class),
            new BlendMode("Difference", "drawable://" + R.drawable.style_difference, GPUImageDifferenceBlendFilter.class),
            new BlendMode("Subtract", "drawable://" + R.drawable.style_subtract, GPUImageSubtractBlendFilter.class),
            new BlendMode("HardLight", "drawable://" + R.drawable.style_hardlight, GPUImageHardLightBlendFilter.class),
            new BlendMode("SoftLight", "drawable://" + R.drawable.style_softlight, GPUImageSoftLightBlendFilter.class),
            new BlendMode("Add", "drawable://" + R.drawable.style_add, GPUImageAddBlendFilter.class),
            new BlendMode("Divide", "drawable://" + R.drawable.style_divide, GPUImageDivideBlendFilter.class)
    };

    public static class BlendMode {
        public String name;
        public String thumbUri;
        public Class<? extends GPUImageTwoInputFilter> filterClass;
        /**
         * Handed by reference to every state from toEditState, so values put into such a state's
         * map, such as the slider's mix, stay here for later states of the same mode.
         */
        public HashMap<String, String> parameters = new HashMap<>();

        public BlendMode(String name, String thumbUri, Class<? extends GPUImageTwoInputFilter> filterClass) {
            this.name = name;
            this.thumbUri = thumbUri;
            this.filterClass = filterClass;
        }

        /**
         * ActionName is set to the mode name because indexOfMode and SelectMode look modes up by
         * that string.
         */
        public ImageEditState toEditState() {
            ImageEditState state = new ImageEditState();
            state.ActionName = name;
            state.parameters = this.parameters;
            state.ComponentId = "ImageEditComponent";
            state.ServiceId = "ITwoImageEffect";

            return state;
        }
    }

    public RecyclerView modeList;
    /**
     * Returned unchanged by canReUse.
     */
    public boolean reusable;
    /**
     * Set by setBitmap, possibly replaced by a wider copy in padToEvenWidth, and recycled and set
     * to null by applyBlend once a blend succeeds.
     */
    public Bitmap baseBitmap;
    public Bitmap overlayBitmap;
    public GPUImage gpuImage;
    public ModeAdapter modeAdapter;
    /**
     * -1 until a mode is picked; SelectMode with a null state sets it to 0.
     */
    public int selectedIndex = -1;
    public Context context;
    public RelativeLayout container;
    public View sliderBar;
    public SeekBar strengthSeekBar;
    public TextView valueText;
    public TextView nameText;
    /**
     * Receives a state whenever a mode is picked in the list or the slider moves.
     */
    public ModeChangeListener listener;

    public BlendComposite(boolean _reusable) {
        reusable = _reusable;
    }

    @Override
    public String[] GetAllCompositeModes() {
        // Names come out in array order, so position i here is also the index used everywhere
        // else.
        String[] modeNames = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            modeNames[i] = modes[i].name;
        }

        return modeNames;
    }

    @Override
    public void Hide(View container) {
        // Only a visible view is hidden; INVISIBLE rather than GONE keeps its space in the layout,
        // and onViewHidden is not called twice for an already hidden view.
        if (container != null && container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.INVISIBLE);
            ViewUtils.onViewHidden(container);
        }
    }

    @Override
    public String serviceID() {
        return "IImageComposite";
    }

    @Override
    public void Init(final Context context) {
        this.context = context;
        initGpuImage();
    }

    @Override
    public void SelectMode(ImageEditState state) {
        if (state != null) {
            String name = state.ActionName;
            for (int i = 0; i < modes.length; i++) {
                if (TextUtils.equals(modes[i].name, name)) {
                    selectedIndex = i;
                    break;
                }
            }

            modeAdapter.setSelectedPosition(selectedIndex);
            // Scrolling two positions early keeps the two modes before the selection in view:
            // index 5 scrolls to 3, while index 0 or 1 scrolls to itself.
            if (selectedIndex >= 2) {
                modeList.scrollToPosition(selectedIndex - 2);
            } else {
                modeList.scrollToPosition(selectedIndex);
            }
        } else {
            selectedIndex = 0;
        }
        if (modeAdapter != null) {
            modeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setModeChangeListener(ModeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void Show(RelativeLayout container) {
        this.container = container;
        ensureSliderBar();
        initModeList(this.context);
        if (null == this.modeList) {
            return;
        }

        // The list is added only once. If it already sits in another parent, a warning is logged
        // and nothing changes. If it is already in this container, nothing is re-added and
        // onViewShown is not repeated.
        if (this.modeList.getParent() != null) {
            if (this.modeList.getParent() != container) {
                AppLogger.warn(TAG, "mRecycleView already added to container");
                return;
            }
        } else {
            this.container.addView(this.modeList);
            ViewUtils.onViewShown(container);
        }
    }

    /**
     * Inflated only once per instance and added to the container hidden; updateSlider decides
     * later whether it shows.
     */
    public void ensureSliderBar() {
        if (sliderBar == null) {
            sliderBar = LayoutInflater.from(this.context).inflate(R.layout.mask_slider_bar, null);
            // Gives the bar the id that initModeList's BELOW rule points at.
            sliderBar.setId(R.id.seek_bar_layout);
            valueText = (TextView) sliderBar.findViewById(R.id.value);
            strengthSeekBar = (SeekBar) sliderBar.findViewById(R.id.seekBar);
            // A range of 0 to 100 maps directly to a mix of 0.0 to 1.0 below.
            strengthSeekBar.setMax(100);
            nameText = (TextView) sliderBar.findViewById(R.id.name);
            strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // SeekBar also calls this for programmatic setProgress whenever the value
                    // changes, so updateSlider's setProgress notifies the listener too.
                    if (valueText != null) {
                        valueText.setText(String.format("%d", progress));
                    }

                    ImageEditState state = modes[selectedIndex].toEditState();
                    // The put goes into the mode's own shared map. For example, progress 50 stores
                    // "mix" as "0.500000".
                    state.parameters.put("mix", String.format("%f", seekBar.getProgress() / 100f));
                    if (listener != null) {
                        listener.onModeChanged(state);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Full width and a fixed height of 44 dp, converted to pixels for this context.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(44.0f, context));
            sliderBar.setLayoutParams(params);
            sliderBar.setVisibility(View.INVISIBLE);
            container.addView(sliderBar);
        }
    }

    /**
     * Only the Alpha mode at index 2 shows the slider, starting at 0.5 (progress 50). Every other
     * mode hides it and resets it to 1.0 (progress 100).
     */
    public void updateSlider(ImageEditState state) {
        float value = 1;
        if (selectedIndex == 2) {
            sliderBar.setVisibility(View.VISIBLE);
            ViewUtils.onViewShown(sliderBar);
            value = 0.5f;
        } else {
            Hide(sliderBar);
        }

        nameText.setText(state.ActionName);
        strengthSeekBar.setProgress((int)(value * 100));
        valueText.setText(String.format("%d", (int)(value * 100)));
    }

    /**
     * Sets the filter, then gives the overlay to the filter and the base to GPUImage before
     * rendering into output. After a success both working bitmaps are recycled and set to null, so
     * setBitmap must run again before the next blend. Any exception is caught and logged with the
     * mode name, and output is left as it stands.
     */
    public void applyBlend(Bitmap output, int index, ImageEditState state) {
        try {
            Preconditions.checkArgument(gpuImage != null, "GPUImage is not initiliazed");
            // The factory gets the mode index, the mode itself and the state's parameters, which
            // is how a value such as mix reaches the filter.
            GPUImageTwoInputFilter f = BlendFilterFactory.create(index, modes[index], state.parameters);
            gpuImage.setFilter(f);
            f.setBitmap(overlayBitmap);
            gpuImage.setImage(baseBitmap);
            gpuImage.g(output);
            overlayBitmap.recycle();
            baseBitmap.recycle();
            baseBitmap = null;
            overlayBitmap = null;
        }catch (Exception ex){
            AppLogger.error(TAG, "Failed to composite with mode:%s", modes[index].name);
            AppLogger.error(TAG, ex);
        }
    }

    @Override
    public boolean canReUse() {
        return this.reusable;
    }

    /**
     * Exact, case-sensitive match on the first mode with that name; -1 means no such mode, which
     * makes both opTwoBitmap overloads return early.
     */
    public int indexOfMode(String name) {
        for (int i = 0; i < modes.length; i++)
            if (modes[i].name.equals(name)) {
                return i;
            }

        return -1;
    }

    /**
     * Returns null for an unknown name.
     */
    public ImageEditState createStateForMode(String name) {
        for (BlendMode mode : modes) {
            if (mode.name.equals(name)) {
                ImageEditState state = mode.toEditState();
                // Copy parameters so the mode's own map stays unchanged
                state.parameters = new HashMap<>(state.parameters);
                return state;
            }
        }
        return null;
    }

    public void initGpuImage() {
        this.gpuImage = new GPUImage(this.context);
    }

    /**
     * Built once per instance. One ModeItem is added per mode in array order, so adapter positions
     * equal indices into modes.
     */
    public void initModeList(Context context) {
        if (modeList == null) {
            modeList = new RecyclerView(context);
            LinearLayoutManager linearManager = new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);
            modeList.setLayoutManager(linearManager);
            List<ModeAdapter.ModeItem> list = new ArrayList<>(modes.length);
            for (int i = 0; i < modes.length; i++) {
                list.add(new ModeAdapter.ModeItem(modes[i].thumbUri, modes[i].name, null));
            }

            modeAdapter = new ModeAdapter(context, list, thumbWidth, thumbHeight);
            modeList.setAdapter(modeAdapter);
            // 70 dp high and pinned to the bottom of the container, under the slider bar through
            // its id.
            int height = AppUtils.dpToPxWithContext(70, context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.seek_bar_layout);
            modeList.setLayoutParams(layoutParams);
            modeAdapter.setOnModeSelectListener(new ModeSelectListener() {
                @Override
                public void onModeSelected(int index) {
                    // Updates the selection before building the state so that updateSlider and the
                    // seek bar listener see the new index.
                    selectedIndex = index;
                    ImageEditState state = modes[selectedIndex].toEditState();
                    updateSlider(state);
                    if (listener != null) {
                        listener.onModeChanged(state);
                    }
                }
            });
        }
    }

    @Override
    public ImageEditState getDefualtMode() {
        // Normal, the first entry, is the default.
        return modes[0].toEditState();
    }

    // Pads base and overlay bitmaps to an even width; returns whether any of them was padded
    public boolean padToEvenWidth() {
        Bitmap result1 = null;
        Bitmap result2 = null;

        // An odd width gains one transparent column on the right: a 301-pixel-wide base becomes
        // 302 wide with the original drawn at the left. The old bitmap is recycled once copied.
        if ((baseBitmap.getWidth() % 2) == 1) {
            result1 = Bitmap.createBitmap(baseBitmap.getWidth() + 1, baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            result1.eraseColor(0);
            Canvas canvas = new Canvas(result1);
            canvas.drawBitmap(baseBitmap, 0, 0, null);
            baseBitmap.recycle();
            baseBitmap = result1;
        }

        // The overlay is checked on its own, so either bitmap, both or neither may be widened.
        if ((overlayBitmap.getWidth() % 2) == 1) {
            result2 = Bitmap.createBitmap(overlayBitmap.getWidth() + 1, overlayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            result2.eraseColor(0);
            Canvas canvas = new Canvas(result2);
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
            overlayBitmap.recycle();
            overlayBitmap = result2;
        }

        // True if either bitmap was widened, which tells the caller to trim a column from the
        // result.
        return (result1 != null) || (result2 != null);
    }

    @Override
    public Bitmap opTwoBitmap(final Context context1, final Bitmap first, final Bitmap second, Rect posInFirst, ImageEditState state) {
        this.context = context1;
        if (gpuImage == null) {
            initGpuImage();
        }

        int index = indexOfMode(state.ActionName);
        if (index < 0) {
            return null;
        }

        setBitmap(first, second, posInFirst);
        boolean padded = padToEvenWidth();

        // Create a dest bitmap with argb888 format
        Bitmap output = Bitmap.createBitmap(baseBitmap.getWidth(),
                baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        applyBlend(output, index, state);
        // Trims the output back by one column: a base of width 301 is padded to 302, blended at
        // 302 and cropped back to 301 from the left edge.
        if (output != null && padded) {
            // Need crop area back
            Bitmap result = Bitmap.createBitmap(output.getWidth() - 1, output.getHeight(),
                    Bitmap.Config.ARGB_8888);
            result.eraseColor(0);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(output, new Rect(0, 0, result.getWidth(), result.getHeight()),
                    new Rect(0, 0, result.getWidth(), result.getHeight()),
                    null);
            output.recycle();
            output = result;
        }

        return output;
    }

    @Override
    public void opTwoBitmap(final Context context1, final Bitmap output, final Bitmap first, final Bitmap second, Rect posInFirst, ImageEditState state) {
        this.context = context1;
        if (gpuImage == null) {
            initGpuImage();
        }

        int index = indexOfMode(state.ActionName);
        if (index < 0) {
            return;
        }

        setBitmap(first, second, posInFirst);
        applyBlend(output, index, state);
    }

    @Override
    public void setBitmap(Bitmap first, Bitmap second, Rect posInFirst) {
        Preconditions.checkArgument(first != null && second != null, "first and second must not be null");
        final Rect firstBounds = new Rect(0, 0, first.getWidth(), first.getHeight());
        // checks that posInFirst overlaps the first bitmap; firstBounds becomes the overlap
        Preconditions.checkState(firstBounds.intersect(posInFirst),
                "invalid posInFirst,not in first bitmap");

        // baseBitmap holds the part of first covered by posInFirst
        Rect src = new Rect(firstBounds.left, firstBounds.top, firstBounds.right, firstBounds.bottom);
        baseBitmap = BitmapPool.obtainArgb8888(src.width(), src.height());
        Canvas canvas1 = new Canvas(baseBitmap);
        // The draw filter clears no flags and adds anti-aliasing and bitmap filtering to every
        // draw on this canvas, including the draw with noFilterPaint.
        canvas1.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        canvas1.drawBitmap(first,
                src,
                new RectF(0, 0, src.width(), src.height()),
                BitmapUtils.noFilterPaint);

        // posInFirst's top-left is treated as second's origin, so shifting by it puts the overlap
        // in second's coordinates: in the example (150,50,200,100) becomes (0,0,50,50).
        firstBounds.offset(-posInFirst.left, -posInFirst.top);
        // overlayBitmap's size is the overlap of second with the visible part of first
        Rect originalSecond = new Rect(0, 0, second.getWidth(), second.getHeight());

        // checks that the visible part overlaps the second bitmap
        Preconditions.checkArgument(originalSecond.intersect(firstBounds),
                "invalid posInFirst, not in second bitmap");
        // Only the overlapping region of second is drawn into this overlap-sized bitmap, so
        // overlayBitmap and baseBitmap end up the same size.
        overlayBitmap = Bitmap.createBitmap(originalSecond.width(), originalSecond.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(overlayBitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        // Source and destination rectangles have the same size, so the overlapping part of second
        // is copied without scaling.
        canvas2.drawBitmap(second,
                originalSecond,
                new Rect(0, 0, originalSecond.width(), originalSecond.height()),
                p);
    }
}
