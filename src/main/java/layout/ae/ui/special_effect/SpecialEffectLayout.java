/*
 * Edits the time-ranged effects of one layer. It shows the layer's ScaledTimeEffect filters as a
 * list and as coloured ranges on a thumbnail strip, and two seek bars change the start and end of
 * the selected effect. A resource chosen in the picker is copied on a background pool thread and
 * then applied on the main thread as a GlassSphereFilterLayer through addFilterToLayer, which
 * replaces pendingFilter and records an undoable action. Listeners on the layer and its
 * composition rebuild the list and strip through getLayerItems and refreshTimeViews; onDestroy and
 * setmLayer remove them. Bars and strip ranges hold timeline time while effects hold keyframe
 * time, so values pass through toKeyframeTime, toTimelineTime, toMappedTime and toSourceTime.
 */
package layout.ae.ui.special_effect;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.callback.ActionCallback;
import app.anim.CurveTimeEffect;
import app.anim.ScaledTimeEffect;
import app.anim.TimeEffect;
import app.async.BitmapCallback;
import app.async.HideListener;
import app.config.MakerHub;
import app.dialog3.SearchLauncher;
import app.filter.GlassSphereFilterLayer;
import app.keyframe.EffectListAdapter;
import app.render2.AppInfo;
import app.ui.ToastUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

import animation.effects.FrozenFrameEffect;

import callbacks.EditorView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.UserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import layout.ae.filters.AEFilterItem;
import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.goods.data.AECommonResource;
import layout.ae.ui.layer.MappedLayerThumbView;
import layout.ae.ui.layer.ThumbRangeView;
import layout.common.SeekBarWithAddAndMinus;
import layout.common.recycleview.ExpandStaggeredManager;
import layout.maker.myseekbar.MySeekBar;

import ui.viewstack.ViewStack;

public class SpecialEffectLayout extends FrameLayout implements ViewStack.Screen {
    /**
     * Effect most recently applied from the resource picker. addFilterToLayer takes it off the
     * layer before adding the new one, so a second pick replaces the first instead of stacking;
     * cancelPendingFilter clears it so the next pick is added alongside.
     */
    public TimeEffect pendingFilter;

    /**
     * Replaces pendingFilter with filter, gives filter a keyframe-time range, moves the preview to
     * its start when stopped and records an undoable action. Range bounds come from this.layer
     * while add and remove use the parameter. The caller stores the returned filter as the new
     * pendingFilter.
     */
    public TimeEffect addFilterToLayer(Layer layer, ScaledTimeEffect filter) throws Exception {
        // A previous pending effect is removed through the call that matches its concrete type;
        // one of neither type is left on the layer.
        TimeEffect oldFilter = pendingFilter;
        if (oldFilter != null) {
            if (oldFilter instanceof ScaledTimeEffect) {
                layer.removeSpecialEffect((ScaledTimeEffect) oldFilter);
            } else if (oldFilter instanceof CurveTimeEffect) {
                layer.removeCurveTimeEffect((CurveTimeEffect) oldFilter);
            }
        }
        double startTime, endTime;
        // A range chosen with the seek bars is used only when it is well formed: start
        // non-negative, start before end, and end before the layer's getEndTime() bound. Otherwise the
        // selected item's range is reused, and failing that the whole layer span from getCurrentKeyframeTime() to
        // getEndTime().
        if (this.startTime >= 0 && this.startTime < this.endTime && this.endTime < this.layer.getEndTime()) {
            startTime = this.startTime;
            endTime = this.endTime;
        } else if (currentItem != null) {
            startTime = currentItem.effect.getStartTime();
            endTime = currentItem.effect.getEndTime();
            // A reused item whose range is empty or reversed gets a 1000 span, e.g. start 2000 and
            // end 0 become 2000 to 3000.
            if (endTime <= startTime) {
                endTime = startTime + 1000;
            }
        } else {
            startTime = this.layer.getCurrentKeyframeTime();
            endTime = this.layer.getEndTime();
        }
        // The range is set before addFilter, so the effect already carries it when it joins the
        // layer.
        filter.setTimeRange(startTime, endTime);

        // Playback state is read once. When stopped the preview jumps to the effect start; when
        // playing, a delayed preview refresh is scheduled instead.
        boolean flag = editor.isPlaying();
        if (!flag) {
            // startTime is keyframe time, so it is converted to timeline time and then moved
            // forward onto a frame by toMappedTime before setZoom.
            double zoomTime = this.layer.toTimelineTime(startTime);
            editor.setZoom(toMappedTime(zoomTime));
        }

        layer.addFilter(filter);
        filter.reset();
        if (flag) {
            // At most one refresh is pending: an earlier one is cancelled, so several picks during
            // playback lead to a single refresh 300 ms after the last.
            if (delayedRunnable != null) {
                SpecialEffectLayout.this.removeCallbacks(delayedRunnable);
            }
            postDelayed(delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so a later call does not try to cancel a runnable that has
                    // already run.
                    delayedRunnable = null;
                    editor.getVideoEditView().refreshPreview();
                }
            }, 300);
        }
        // Still the replaced effect, since the caller assigns pendingFilter only after this method
        // returns. The local is final so the anonymous action can capture it.
        TimeEffect oldFilter2 = pendingFilter;
        // perform repeats the replacement for redo; undo removes filter and puts the replaced
        // effect back according to its type.
        editor.getUndoManager().add(new UserAction() {
            @Override
            public void perform() {
                if (oldFilter2 != null) {
                    if (oldFilter2 instanceof ScaledTimeEffect) {
                        layer.removeSpecialEffect((ScaledTimeEffect) oldFilter2);
                    } else if (oldFilter2 instanceof CurveTimeEffect) {
                        layer.removeCurveTimeEffect((CurveTimeEffect) oldFilter2);
                    }
                }
                layer.addFilter(filter);
            }

            @Override
            public void undo() {
                layer.removeSpecialEffect(filter);
                if (oldFilter2 != null) {
                    if (oldFilter2 instanceof ScaledTimeEffect) {
                        // A scaled effect is restored with addFilter() and a curve effect with addCurveTimeEffect(),
                        // matching the removeSpecialEffect()/removeCurveTimeEffect() split used when they were removed.
                        layer.addFilter((ScaledTimeEffect) oldFilter2);
                    } else if (oldFilter2 instanceof CurveTimeEffect) {
                        layer.addCurveTimeEffect((CurveTimeEffect) oldFilter2);
                    }
                }
            }
        });
        return filter;
    }

    public RelativeLayout addedLayout;
    public RecyclerView addedList;
    /**
     * Holds the same LayerEffectItem entries whose ranges are drawn in thumbView; the two are
     * refilled together from getLayerItems.
     */
    public EffectListAdapter adapter;

    /**
     * Receives a selected effect that has parameters but is not a ScaledTimeEffect when its entry
     * is clicked a second time; it is also handed to the filter menu.
     */
    public BitmapCallback clickVaryListener;

    public MappedLayerThumbView thumbView;
    public FrameLayout thumbContainer;

    public Layer layer;
    public EditorView editor;
    /**
     * Keyframe-time range last chosen with the seek bars, used by addFilterToLayer when well
     * formed. Both start at 0.0, so until a bar moves the check start < end fails and the selected
     * item's range is used instead.
     */
    public double startTime, endTime;

    public ImageView hideButton;
    public HideListener hideClickListener;
    /**
     * Each is true only while its bar's onProgressChanged runs, so refreshTimeViews, if reached
     * during that handler, leaves that bar's value alone.
     */
    public boolean startDragging, endDragging;
    public EffectFilterMenu attributePanel;

    /**
     * Single place where the displayed end of an effect is read; refreshTimeViews uses it for both
     * of its layouts.
     */
    public double getEndTime(TimeEffect layerFilter) {
        return layerFilter.getEndTime();
    }

    /**
     * Selected entry, or null. The seek bars, time labels and addFilterToLayer act on it.
     */
    public LayerEffectItem currentItem;
    public TextView titleText;
    public TextView startTimeText, endTimeText;
    public SeekBarWithAddAndMinus startSeekBar, endSeekBar;
    public Group firstGroup, secondGroup;
    public TextView firstTitle, secondTitle;

    /**
     * Handles a resource chosen in the picker: refuses unusable filters with a toast, works out
     * source and target folders, and hands the copy to a background task.
     */
    private class ResourcePickCallback implements ActionCallback<AECommonResource> {
        /**
         * Kept so the static tasks below can reach the layout through this callback.
         */
        final SpecialEffectLayout layout = SpecialEffectLayout.this;

        @Override
        public void doAction(final AECommonResource c) {
            AEFilterItem item = c.getAEFilter();
            if (item == null) {
                AppLogger.debug("effect", "failed to get aefilter");
                ToastUtils.showShortToast(getContext(), R.string.fail_retry_later);
                return;
            }
            // A filter whose minimum version is above the app's version code is refused.
            if (item.getMinVer() > AppInfo.getVersionCode()) {
                ToastUtils.showShortToast(getContext(), R.string.needupgradetousefilter);
                return;
            }
            // Effects that read neighbouring frames, meaning a pre or next frame count above zero,
            // are accepted only on layers of type ImageLayer. Every other layer type is rejected with a
            // message.
            if ((item.getPreFrameCount() > 0 || item.getNextFrameCount() > 0) && !(layer instanceof com.airbnb.lottie.model.layer.ImageLayer)) {
                ToastUtils.showLongToast(MakerHub.getCurrentActivity(), R.string.effectonlysupportimagelayer);
                return;
            }
            String from;
            // A remote resource is read from its download folder for that resource id; a local one
            // is copied straight from its data URI.
            if (FileUtils.isHttpUrl(c.getDataUri())) {
                from = FileUtils.getOrCreateSubDir(FileUtils.getDownloadResDir(c.getResType()), c.resId);
            } else {
                from = c.getDataUri();
            }
            // Files go into a per-resource folder under the composition's effects directory.
            String to = FileUtils.getOrCreateSubDir(editor.getComposition().getEffectsDir(), c.resId);

            AppLogger.debug("SpecialEffectLayout", "copy effect on clicking from:%s , to %s", from, to);
            ThreadPools.submitNonNetwork(new CopyEffectTask(this, from, to, c));
        }
    }

    /**
     * Copies the resource files on a non-network pool thread, then posts ApplyEffectTask to the
     * main thread so the layer and views change there.
     */
    private static class CopyEffectTask implements Runnable {
        public CopyEffectTask(ResourcePickCallback c, String f, String t, AECommonResource rs) {
            from = f;
            to = t;
            callback = c;
            resource = rs;
        }

        private final ResourcePickCallback callback;
        private final AECommonResource resource;
        private final String from, to;

        @Override
        public void run() {
            try {
                FileUtils.copyFilesFromDir(from, to);
                ThreadPools.postOnMain(new ApplyEffectTask(this));
            } catch (Exception e) {
                ToastUtils.showShortToast(callback.layout.editor.getActivity(), e.getMessage());
            }
        }
    }

    /**
     * Builds the filter from the copied resource and makes it the new pendingFilter. If
     * addFilterToLayer throws, the error is logged and pendingFilter keeps its previous value.
     */
    private static class ApplyEffectTask implements Runnable {
        private final CopyEffectTask task;

        public ApplyEffectTask(CopyEffectTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task.resource != null) {
                final GlassSphereFilterLayer f = new GlassSphereFilterLayer(task.callback.layout.editor.getActivity(), task.callback.layout.layer, task.resource);
                try {
                    task.callback.layout.pendingFilter = task.callback.layout.addFilterToLayer(task.callback.layout.layer, f);
                } catch (Exception e1) {
                    AppLogger.error("effects", e1);
                }
            }
        }
    }

    /**
     * Called with a range from the thumbnail strip. It selects the matching entry and then, when
     * stopped, either previews the range or moves the playhead to its start, chosen by the current
     * position.
     */
    public ActionCallback<ThumbRangeView.Item> rangeChangeListener = new ActionCallback<ThumbRangeView.Item>() {
        @Override
        public void doAction(final ThumbRangeView.Item obj) {
            // Ranges are matched to list entries by identity.
            LayerEffectItem data = findItemByRange(obj);
            if (obj.payload != null && obj.payload != currentItem && data != null) {
                selectItem(data);
            }
            if (editor.isPlaying()) {
                return;
            }
            // A position of 1 or less takes the range-preview branch; past that only the playhead
            // moves.
            if (editor.getCurrentPositionMs() <= 1) {
                double startTime = obj.startTime, endTime = obj.endTime;
                // A reversed range is swapped. The old start plus one getFrameDuration() step becomes the new
                // end, so the preview still covers at least one step.
                if (endTime < startTime) {
                    // Example with a frame step of 40: start 400 and end 200 become 200 to 440.
                    double swappedEnd = startTime + layer.getFrameDuration();
                    startTime = endTime;
                    endTime = swappedEnd;
                }
                // The start moves forward onto a frame and the end back onto one, so the preview
                // stays within whole frames of the range.
                startTime = toMappedTime(startTime);
                double res = editor.getComposition().getEndTime();
                // The preview end is clamped to the composition's getEndTime() bound before it is mapped
                // back to source time.
                if (endTime > res) {
                    endTime = res;
                }
                // If roundToFrame(390) returns 400, the preview end becomes 360.
                endTime = toSourceTime(endTime);
                editor.seekPreview(startTime, endTime);
                AppLogger.debug("SpecialEffectLayout", "show time range:[%f,%f]", startTime, endTime);
                thumbView.setShowPlayFlag(true);
            } else {
                thumbView.setShowPlayFlag(false);
                double t = toMappedTime(obj.startTime);
                editor.setZoom(t);
            }
        }
    };
    /**
     * The update is posted through runOnUiThread and marks the current effect as playing only when
     * the position is past 1.
     */
    public LottieComposition.m_2 compositionLoadedListener = new LottieComposition.m_2() {
        @Override
        public void a(LottieComposition composition) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (editor.getCurrentPositionMs() > 1) {
                        thumbView.setCurrentEffectPlayingState(true);
                    } else {
                        thumbView.setCurrentEffectPlayingState(false);
                    }
                }
            });
        }
    };
    /**
     * Registered on the layer's time-map listeners; each call re-reads the labels and bars.
     */
    public Layer.d0_2 layerChangeListener = new Layer.d0_2() {
        @Override
        public void a(Layer addedLayer) {
            refreshTimeViews();
        }
    };


    /**
     * Keeps the list in step with the layer's effects. a only refreshes the time views; b rebuilds
     * and selects the first entry; c rebuilds and selects the entry holding the effect passed in.
     */
    public Layer.EffectListener layerTreeListener = new Layer.EffectListener() {
        @Override
        public void a(TimeEffect filter) {
            refreshTimeViews();
        }

        @Override
        public void b(TimeEffect filter) {
            List<LayerEffectItem> items = getLayerItems();
            thumbView.clearItems();
            if (adapter != null) {
                adapter.setItems(items);
                for (EffectListAdapter.EffectEntry e : items) {
                    thumbView.addItem(e.range, e.effect);
                }
                adapter.setSelectedIndex(0);
                currentItem = (LayerEffectItem) adapter.getSelectedItem();
                onLayersUpdated();
            }
            refreshTimeViews();
        }

        @Override
        public void c(TimeEffect filter) {
            List<LayerEffectItem> items = getLayerItems();
            // Cleared before the rebuild, so when adapter is null it does not point at an entry
            // that is no longer listed.
            currentItem = null;
            thumbView.clearItems();
            if (adapter != null) {
                adapter.setItems(items);
                for (EffectListAdapter.EffectEntry e : items) {
                    thumbView.addItem(e.range, e.effect);
                }
                adapter.setSelectedIndex(indexOfLayer(items, filter));
                currentItem = (LayerEffectItem) adapter.getSelectedItem();
                onLayersUpdated();
            }
            refreshTimeViews();
        }
    };

    /**
     * Empty hook called after each list rebuild; a subclass can override it.
     */
    public void onLayersUpdated() {

    }

    /**
     * Identity search, not equals: returns the position of the entry wrapping exactly this effect,
     * or -1, which c passes on to setSelectedIndex.
     */
    public int indexOfLayer(List<LayerEffectItem> items, TimeEffect filter) {
        int i = 0;
        for (LayerEffectItem item : items) {
            if (item.effect == filter) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Maps a displayed end time to source time. When roundToFrame() rounds up past the input, one getFrameDuration() step
     * is taken off so the range does not include the frame beyond its end.
     */
    public double toSourceTime(double endTime) {
        // Example: with frames 40 apart, if roundToFrame(410) returns 440 the result is 400; an
        // input already on a frame comes back unchanged.
        double sourceEndTime = layer.roundToFrame(endTime);
        // 去掉最后一帧
        if (sourceEndTime > endTime) {
            sourceEndTime -= layer.getFrameDuration();
        }
        return sourceEndTime;
    }

    /**
     * 从实际截取的的帧时间转换为表格上显示的数据(其实有些为了显示得更和谐，时间戳会+1)
     */
    public double toMappedTime(double startTime) {
        // When roundToFrame() rounds below the input, one getFrameDuration() step is added, so the start never lands on
        // the frame before the chosen one.
        double zoomTime = layer.roundToFrame(startTime);
        // Example: if roundToFrame(410) returns 400, the result is 440; an input already on a
        // frame is returned as rounded.
        if (zoomTime < startTime) {
            zoomTime += layer.getFrameDuration();
        }
        return zoomTime;
    }

    /**
     * Only constructor that takes a layer and editor. It sets layer before initViews, which reads
     * it to build the strip and size the seek bars, and it registers the effect and play listeners
     * that onDestroy removes.
     */
    public SpecialEffectLayout(Context context, Layer layerItem, EditorView view) {
        super(context);

        this.layer = layerItem;
        this.editor = view;
        layer.getEffectListeners().add(layerTreeListener);
        this.layer.getComposition().getPlayListeners().add(compositionLoadedListener);
        initViews();
    }

    public SpecialEffectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public SpecialEffectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflates the panel, adds the thumbnail strip, fills the list, wires the button and both seek
     * bars, then syncs the views and starts listening to time-map changes. initAddedList runs
     * after thumbView exists because it adds ranges to it.
     */
    private void initViews() {
        inflate(getContext(), R.layout.video_editor_special_effect_layout, this);
        hideButton = (ImageView) findViewById(R.id.hide_bt);
        firstTitle = (TextView) findViewById(R.id.first_title);
        secondTitle = (TextView) findViewById(R.id.second_title);
        titleText = (TextView) findViewById(R.id.title_textview);
        secondGroup = (Group) findViewById(R.id.second_group);
        firstGroup = (Group) findViewById(R.id.first_group);

        startTimeText = (TextView) findViewById(R.id.start_time);
        endTimeText = (TextView) findViewById(R.id.end_time);
        startSeekBar = (SeekBarWithAddAndMinus) findViewById(R.id.start_seekbar);
        endSeekBar = (SeekBarWithAddAndMinus) findViewById(R.id.end_seekbar);
        thumbContainer = (FrameLayout) findViewById(R.id.thumb_container);
        thumbView = new MappedLayerThumbView(getContext());
        // 5 dp of side padding in pixels, e.g. a density of 3 gives 15 px.
        int paddingDp = (int) (AppUtils.getDensity() * 5);
        thumbView.setPadding(paddingDp, 0, paddingDp, 0);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        thumbView.setLayoutParams(flp);
        thumbContainer.addView(thumbView);
        thumbView.setLayer(layer);

        initAddedList();

        // getButtons returns only the hide button, and buttonClickListener reacts only to that id.
        for (View button : getButtons()) {
            button.setOnClickListener(buttonClickListener);
        }
        // Both seek bars share the bounds getInPoint() to getPlaybackEnd(), with getFrameDuration() as the step.
        startSeekBar.setMinAndMaxValue(layer.getInPoint(), layer.getPlaybackEnd(), layer.getFrameDuration());
        startSeekBar.setOnSeekBarChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float value) {
                // Recorded action holds the start before the drag and the start now; both end
                // values are the current end.
                if (currentItem != null) {
                    editor.getRedoManager().add(new SeekChangeAction(startValue, currentItem.effect.getEndTime(), currentItem.effect.getStartTime(), currentItem.effect.getEndTime(), currentItem.effect, SpecialEffectLayout.this));
                }
            }

            // Start captured when tracking begins so the action can return to it.
            double startValue;

            @Override
            public void onStartTracking() {
                if (currentItem != null) {
                    startValue = currentItem.effect.getStartTime();
                }
            }

            @Override
            public void onProgressChanged(float value) {
                startDragging = true;
                try {
                    if (value < layer.getInPoint()) {
                        value = (float) layer.getInPoint();
                    }

                    // Values past getPlaybackEnd() are clamped to getEndTime(), not getPlaybackEnd(), while the lower clamp uses
                    // getInPoint().
                    if (value > layer.getPlaybackEnd()) {
                        value = (float) layer.getEndTime();
                    }

                    // The bar value is timeline time; the effect stores keyframe time.
                    double zoomTime = layer.toKeyframeTime(value);
                    double mappedTime = value;
                    // The start is kept at least one getFrameDuration() step before the current end, so the
                    // effect can never have zero or negative length.
                    if (currentItem != null && zoomTime >= currentItem.effect.getEndTime()) {
                        // Example: end 1000 and frame step 40 turn any start of 1000 or more into
                        // 960, shown at its timeline time.
                        zoomTime = currentItem.effect.getEndTime() - layer.getFrameDuration();
                        mappedTime = layer.toTimelineTime(zoomTime);
                    }
                    // The field keeps the range for addFilterToLayer even when nothing is
                    // selected.
                    startTime = zoomTime;
                    String timeString = TimeFormats.formatMillisAsHms(mappedTime);
                    startTimeText.setText(timeString);
                    // The clamped value is written back so the thumb shows the limit, not the raw
                    // drag position.
                    startSeekBar.setValue(mappedTime);
                    AppLogger.debug("SpecialEffectLayout", "set start ,srctime:%f, mappedtime:%f", zoomTime, mappedTime);
                    if (currentItem != null) {
                        currentItem.range.startTime = mappedTime;
                        thumbView.selectItem(currentItem.range, true);
                        currentItem.effect.setStartTime(zoomTime);
                        // The just-set start is checked against the other filters' edges.
                        checkOverlap(currentItem.effect, zoomTime);
                    }
                    // The preview moves to the new start, placed on a frame at or after it.
                    editor.setZoom(toMappedTime(mappedTime));
                } finally {
                    startDragging = false;
                }
            }
        });
        endSeekBar.setMinAndMaxValue(layer.getInPoint(), layer.getPlaybackEnd(), layer.getFrameDuration());
        // End label starts at the layer's playback end; refreshTimeViews at the end of initViews
        // may replace it.
        String timeString = TimeFormats.formatMillisAsHms(layer.getPlaybackEnd());
        endTimeText.setText(timeString);
        endSeekBar.setOnSeekBarChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float value) {
                if (currentItem != null) {
                    // Recorded action holds the end before the drag and the end now; both start
                    // values are the current start.
                    editor.getRedoManager().add(new SeekChangeAction(currentItem.effect.getStartTime(), endValue, currentItem.effect.getStartTime(), currentItem.effect.getEndTime(), currentItem.effect, SpecialEffectLayout.this));
                }
            }

            double endValue;

            @Override
            public void onStartTracking() {
                if (currentItem != null) {
                    endValue = currentItem.effect.getEndTime();
                }
            }

            @Override
            public void onProgressChanged(float value) {
                endDragging = true;
                try {
                    double endTime = layer.getPlaybackEnd();

                    if (value < layer.getInPoint()) {
                        value = (float) layer.getInPoint();
                    }

                    if (value > endTime) {
                        value = (float) endTime;
                    }

                    // Unlike the start bar, the end value is rounded to a frame before conversion
                    // to keyframe time.
                    double mappedTime = layer.roundToFrame(value);
                    double zoomTime = layer.toKeyframeTime(mappedTime);
                    // Like the start bar, the end is kept at least one getFrameDuration() step after the start.
                    if (currentItem != null && zoomTime <= currentItem.effect.getStartTime()) {
                        // Example: start 1000 and frame step 40 turn any end at or before 1000
                        // into 1040.
                        zoomTime = currentItem.effect.getStartTime();
                        zoomTime += layer.getFrameDuration();
                        mappedTime = layer.toTimelineTime(zoomTime);
                    }
                    SpecialEffectLayout.this.endTime = zoomTime;
                    String timeString = TimeFormats.formatMillisAsHms(mappedTime);

                    endTimeText.setText(timeString);
                    endSeekBar.setValue(mappedTime);
                    AppLogger.debug("SpecialEffectLayout", "set end ,srctime:%f, mappedtime:%f", zoomTime, mappedTime);
                    if (currentItem != null) {
                        currentItem.range.endTime = mappedTime;
                        thumbView.selectItem(currentItem.range, false);
                        currentItem.effect.setEndTime(zoomTime);
                        // The just-set end is checked against the other filters' edges.
                        checkOverlap(currentItem.effect, zoomTime);
                    }
                    // An end at or past getPlaybackEnd() is stepped back one getFrameDuration() step before seeking, so the
                    // preview shows the last frame inside the layer.
                    if (mappedTime >= endTime) {
                        mappedTime -= layer.getFrameDuration();
                    }
                    // toSourceTime keeps the seek position on a frame no later than the end.
                    editor.setZoom(toSourceTime(mappedTime));
                } finally {
                    endDragging = false;
                }
            }
        });
        refreshTimeViews();
        // Registered after the first refreshTimeViews, once every view that listener updates is
        // bound.
        this.layer.getTimeMapListeners().add(layerChangeListener);
    }

    @Override
    public int getViewLayoutHeight() {
        return RelativeLayout.LayoutParams.MATCH_PARENT;
    }

    public void setClickVaryListener(BitmapCallback cb) {
        clickVaryListener = cb;
    }

    @Override
    public View getView() {
        return SpecialEffectLayout.this;
    }

    /**
     * The screen stack may always pop this panel.
     */
    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The layer-change, composition and layer-tree listeners are removed here. They are
        // swapped in setmLayer().
        this.layer.getTimeMapListeners().remove(layerChangeListener);
        this.layer.getComposition().getPlayListeners().remove(compositionLoadedListener);
        this.layer.getEffectListeners().remove(layerTreeListener);
    }

    @Override
    public void setActive(boolean active) {
        if (currentItem != null) {
            thumbView.selectItem(currentItem.range, true);
        }
    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    public void setOnClickHideListener(HideListener listener) {
        hideClickListener = listener;
    }

    /**
     * Returns null for a range that does not belong to any entry now in the adapter.
     */
    public LayerEffectItem findItemByRange(ThumbRangeView.Item range) {
        for (EffectListAdapter.EffectEntry about : adapter.getItems()) {
            if (about.range == range) {
                return (LayerEffectItem) about;
            }
        }
        return null;
    }

    /**
     * Moves the listeners to the new layer, rebuilds the list and the ranges, and selects the first
     * entry. Nothing happens if the same layer is passed in.
     */
    public void setmLayer(Layer layer) {
        if (this.layer != layer) {
            // Listeners leave the old layer and its composition before the field is reassigned,
            // since afterwards those references are gone.
            this.layer.getEffectListeners().remove(layerTreeListener);
            this.layer.getTimeMapListeners().remove(layerChangeListener);
            this.layer.getComposition().getPlayListeners().remove(compositionLoadedListener);
            this.layer = layer;
            this.layer.getEffectListeners().add(layerTreeListener);
            this.layer.getTimeMapListeners().add(layerChangeListener);
            this.layer.getComposition().getPlayListeners().add(compositionLoadedListener);
            thumbView.setLayer(layer);
            List<LayerEffectItem> items = getLayerItems();
            adapter.setItems(items);
            if (items != null && items.size() > 0) {
                for (EffectListAdapter.EffectEntry e : items) {
                    thumbView.addItem(e.range, e.effect);
                }
            }
            adapter.setSelectedIndex(0);
            currentItem = (LayerEffectItem) adapter.getSelectedItem();
            refreshTimeViews();
            if (currentItem != null) {
                thumbView.selectItem(currentItem.range, true);
            }
            onLayersUpdated();
        }
    }

    /**
     * FrozenFrameEffect has no parameter panel, so refreshTimeViews hides the second group for it;
     * every other effect is treated as having parameters.
     */
    public boolean hasParameters(TimeEffect filter) {
        return !(filter instanceof FrozenFrameEffect);
    }

    public List<View> getButtons() {
        List<View> list = new ArrayList<>();
        list.add(hideButton);
        return list;
    }

    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.hide_bt) {
                if (hideClickListener != null) {
                    hideClickListener.onHide();
                }
            }
        }
    };

    /**
     * Null clears the selection without touching the views.
     */
    public void selectItem(LayerEffectItem item) {
        currentItem = item;
        if (item != null) {
            refreshTimeViews();
            thumbView.selectItem(currentItem.range, true);
            adapter.setSelectedItem(item);
        }
    }

    /**
     * The menu is created on first use and reused for later filters.
     */
    public void showFilterPanel(ScaledTimeEffect filter) {
        if (attributePanel == null) {
            attributePanel = new EffectFilterMenu(layer, editor);
        }
        attributePanel.showFilterMenu(filter, clickVaryListener);
    }

    /**
     * Pairs an effect with its list data and a strip range in timeline time. The constructor also
     * changes the effect itself: an end of 0 becomes the layer end, and an end before the start is
     * raised to the start, e.g. start 500 and end 300 become 500 to 500.
     */
    public static class LayerEffectItem extends EffectListAdapter.EffectEntry {
        public LayerEffectItem(TimeEffect l, SpecialEffectItem f, Layer layer, ActionCallback<ThumbRangeView.Item> callback) {
            effect = l;
            item = f;
            range = new ThumbRangeView.Item();
            range.startTime = layer.toTimelineTime(l.getStartTime());//实际时间和表格所映射的时间的可能性
            // 表格显示 03:11    实际是 03:12
            if (l.getEndTime() == 0) {
                l.setEndTime(layer.getEndTime());
            } else if (l.getEndTime() < l.getStartTime()) {
                l.setEndTime(l.getStartTime());
            }
            range.endTime = layer.toTimelineTime(l.getEndTime());
            // Each entry gets a random translucent colour with alpha 100 and each channel taken
            // from a random int modulo 255; the seed mixes the clock with the object's hashCode.
            Random r = new Random(System.currentTimeMillis() + super.hashCode());
            range.color = Color.argb(100, Math.abs(r.nextInt()) % 255, Math.abs(r.nextInt()) % 255, Math.abs(r.nextInt()) % 255);
            range.action = callback;
        }
    }

    /**
     * Rebuilds list and strip from the layer and selects the entry for lastAdded when it is found,
     * otherwise the first. Unlike the listener rebuilds it leaves currentItem as it is.
     */
    public void refreshAddedList(TimeEffect lastAdded) {
        thumbView.clearItems();
        List<LayerEffectItem> items = getLayerItems();
        adapter.setItems(items);
        for (EffectListAdapter.EffectEntry e : items) {
            thumbView.addItem(e.range, e.effect);
        }
        if (lastAdded != null) {
            int i = indexOfLayer(items, lastAdded);
            if (i >= 0) {
                adapter.setSelectedIndex(i);
            } else {
                adapter.setSelectedIndex(0);
            }
        } else {
            adapter.setSelectedIndex(0);
        }
    }

    public void initAddedList() {
        addedLayout = (RelativeLayout) findViewById(R.id.added_ly);
        addedList = (RecyclerView) findViewById(R.id.added_body);
        // One span in horizontal orientation lays the entries out in a single row.
        ExpandStaggeredManager manager = new ExpandStaggeredManager(1,
                StaggeredGridLayoutManager.HORIZONTAL);
        addedList.setLayoutManager(manager);
        adapter = new EffectListAdapter(getContext(), layer);
        addedList.setAdapter(adapter);
        List<LayerEffectItem> items = getLayerItems();
        if (items != null && items.size() > 0) {
            for (EffectListAdapter.EffectEntry e : items) {
                thumbView.addItem(e.range, e.effect);
            }
        }
        adapter.setItems(items);
        // getLayerItems always returns a new list, so items is never null here.
        if (items.size() > 0) {
            // Taken from the adapter's own selection rather than by index.
            currentItem = (LayerEffectItem) adapter.getSelectedItem();
        } else {
            currentItem = null;
        }
        onLayersUpdated();
        adapter.setListener(new EffectListAdapter.EffectListListener() {
            @Override
            public void onAddClicked() {
                cancelPendingFilter();
            }

            @Override
            public void onItemClicked(EffectListAdapter.EffectEntry entry, boolean clickedSameEntry) {
                try {
                    // Choosing another entry while stopped hides the play flag and, past position
                    // 1, moves the playhead to that entry's start.
                    if (currentItem != entry && !editor.isPlaying()) {
                        thumbView.setShowPlayFlag(false);
                        if (editor.getCurrentPositionMs() > 1) {
                            double t = toMappedTime(entry.range.startTime);
                            editor.setZoom(t);
                        }
                    }
                    currentItem = (LayerEffectItem) entry;
                    // A second click on the same entry opens its parameters: the filter menu for a
                    // ScaledTimeEffect, otherwise clickVaryListener.
                    if (clickedSameEntry && currentItem.item.hasParameters) {
                        TimeEffect simpleTimeEffect = currentItem.effect;
                        if (simpleTimeEffect instanceof ScaledTimeEffect) {
                            showFilterPanel((ScaledTimeEffect) simpleTimeEffect);
                        } else {
                            if (clickVaryListener != null) {
                                clickVaryListener.doAction(simpleTimeEffect);
                            }
                        }
                    }
                    refreshTimeViews();
                    thumbView.selectItem(currentItem.range, true);
                } catch (Exception e) {
                    AppLogger.error("SpecialEffectLayout", e);
                }
            }

            @Override
            public void onItemDeleted(EffectListAdapter.EffectEntry entry) {
                // Only ScaledTimeEffect entries are removed. The removal happens now and is
                // recorded, so undo adds the filter back and reselects it.
                TimeEffect simpleTimeEffect = entry.effect;
                if (simpleTimeEffect instanceof ScaledTimeEffect) {
                    final ScaledTimeEffect filter = (ScaledTimeEffect) simpleTimeEffect;
                    layer.removeSpecialEffect(filter);
                    editor.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            layer.removeSpecialEffect(filter);
                            refreshAddedList(null);
                        }

                        @Override
                        public void undo() {
                            layer.addFilter(filter);
                            refreshAddedList(filter);
                        }
                    });
                }
            }
        });
    }

    /**
     * The picker reports the chosen resource to a new ResourcePickCallback, which starts the
     * copy-then-apply chain.
     */
    public void openResourcePicker() {
        UseResourceUI ui = new UseResourceUI(SearchLauncher.getEffectType(),
                "", editor.getFragmentManager(),
                editor.getSettings(), editor.getCurrentIndex(), editor.getActivity(),
                new ResourcePickCallback(), null, true, "");
        editor.getSettings().show(ui);
    }

    /**
     * Vibrates once when the dragged edge equals the start or end of another filter on the layer.
     * The test is exact double equality, and no range is changed.
     */
    public final void checkOverlap(TimeEffect filter, double startTime) {
        List<ScaledTimeEffect> list = layer.getFilters();
        for (ScaledTimeEffect f : list) {
            if (f == filter) {
                continue;
            }
            double start = f.getStartTime();
            double end = f.getEndTime();
            if (start == startTime || end == startTime) {
                AppUtils.vibrate2();
                return;
            }
        }
    }

    public Runnable delayedRunnable = null;

    /**
     * Writes the selected effect's range into the labels, bars and strip range, converting
     * keyframe to timeline time. Whole-layer effects hide both groups and only update the strip
     * range; with no selection the bars show the full layer span.
     */
    public void refreshTimeViews() {
        // The end bar's bounds are re-read from the layer on each refresh; the start bar keeps the
        // bounds set in initViews.
        endSeekBar.setMinAndMaxValue(layer.getInPoint(), layer.getPlaybackEnd(), layer.getFrameDuration());
        if (currentItem != null) {
            if (currentItem.item.appyTheWholeLayer) {
                firstGroup.setVisibility(GONE);
                secondGroup.setVisibility(GONE);
                double st = currentItem.effect.getStartTime();
                double et = getEndTime(currentItem.effect);
                currentItem.range.startTime = layer.toTimelineTime(st);
                currentItem.range.endTime = layer.toTimelineTime(et);
            } else {
                firstGroup.setVisibility(VISIBLE);
                if (hasParameters(currentItem.effect)) {
                    secondGroup.setVisibility(VISIBLE);
                } else {
                    secondGroup.setVisibility(GONE);
                }
                double startTime = layer.toTimelineTime(currentItem.effect.getStartTime());
                double endTime = getEndTime(currentItem.effect);
                endTime = layer.toTimelineTime(endTime);
                String start = TimeFormats.formatMillisAsHms(startTime);
                startTimeText.setText(start);
                String end = TimeFormats.formatMillisAsHms(endTime);
                endTimeText.setText(end);
                currentItem.range.startTime = startTime;
                currentItem.range.endTime = endTime;
                if (!startDragging) {
                    startSeekBar.setValue(startTime);
                }
                if (!endDragging) {
                    endSeekBar.setValue(endTime);
                }
            }
        } else {
            // TODO:这里显示整个图层的整个时间轴
            secondGroup.setVisibility(VISIBLE);
            double st = layer.getInPoint();
            double et = layer.getPlaybackEnd();
            String start = TimeFormats.formatMillisAsHms(st);
            startTimeText.setText(start);
            String end = TimeFormats.formatMillisAsHms(et);
            endTimeText.setText(end);
            if (!startDragging) {
                startSeekBar.setValue(st);
            }
            if (!endDragging) {
                endSeekBar.setValue(et);
            }
        }
        thumbView.invalidate();
    }

    public void cancelPendingFilter() {
        // Cleared before the picker opens, so the next applied effect does not remove the previous
        // one.
        pendingFilter = null;
        openResourcePicker();
    }

    /**
     * Wraps each filter of the layer in a fresh LayerEffectItem, so each rebuild makes new range
     * objects that findItemByRange matches only against the new list. An entry that throws while
     * being built is logged and left out.
     */
    public List<LayerEffectItem> getLayerItems() {
        List<ScaledTimeEffect> list = layer.getFilters();
        List<SpecialEffectLayout.LayerEffectItem> rvd = new ArrayList<>();
        for (ScaledTimeEffect filter : list) {
            try {
                SpecialEffectItem rv = new SpecialEffectItem();
                rv.layerFilter = filter;
                rv.hasParameters = true;
                if (filter instanceof GlassSphereFilterLayer) {
                    rv.previewUrl = ((GlassSphereFilterLayer) filter).getPreviewUri();
                }
                rvd.add(new SpecialEffectLayout.LayerEffectItem(filter, rv, layer, rangeChangeListener));
            } catch (Exception e) {
                AppLogger.error("SpecialEffectLayout", e);
            }
        }
        return rvd;
    }

    /**
     * Stores a range change as two absolute ranges, so perform and undo each set one of them. The
     * layout is held weakly so a pending action does not keep a closed panel alive; the effect
     * range is still applied when the layout is gone.
     */
    public static class SeekChangeAction extends UserAction {
        public double oldStart, oldEnd;
        public double newStart, newEnd;
        public WeakReference<SpecialEffectLayout> layoutRef;
        public TimeEffect targetLayer;

        public SeekChangeAction(double oldStart, double oldEnd,
                                double newStart, double newEnd, TimeEffect filter, SpecialEffectLayout view) {
            this.oldStart = oldStart;
            this.oldEnd = oldEnd;
            this.newStart = newStart;
            this.newEnd = newEnd;
            this.targetLayer = filter;
            layoutRef = new WeakReference<SpecialEffectLayout>(view);
        }

        @Override
        public void perform() {
            targetLayer.setTimeRange(newStart, newEnd);
            SpecialEffectLayout view = layoutRef.get();
            if (view != null) {
                view.refreshTimeViews();
            }
        }

        @Override
        public void undo() {
            targetLayer.setTimeRange(oldStart, oldEnd);
            SpecialEffectLayout view = layoutRef.get();
            if (view != null) {
                view.refreshTimeViews();
            }
        }
    }
}
