/*
 * Feeds a RecyclerView timeline with one row per entry in layers, then pads the list with empty
 * rows. The entries are the composition's visible layers followed by the value of getScene3D. The
 * constructor registers a RefreshListener on the composition so that refreshLayers rebuilds the
 * list when the composition reports a change; release unregisters it, and after that refreshes and
 * selection updates are ignored. Each bound row gets a strip placed by layoutRangeView from the
 * layer's in point and playback end, a range seek bar shown only for selected layers, and a
 * RangeDragListener that turns touches into layer edits. Every row and every drag listener share
 * pixelWidth, timeOffset, rangeMin and rulerPadding, so all rows map time to pixels on the same
 * scale.
 */
package app.keyframe;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;

import java.util.ArrayList;
import java.util.List;

import app.callback.ActionCallback;
import app.anim.LayerSelection;
import app.util2.AppUtils;
import callbacks.EditorView;
import layout.ae.transitions.ImageLayerTransitions;
import layout.ae.ui.transitions.ImageTransitionEditor;
import layout.ae.ui.view.LayerRangeSeekBarView;
import layout.ae.ui.view.LayerTimeLineView;

public class LayerTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source of the row list and owner of the listener list that compositionListener joins in the
     * constructor and leaves in release.
     */
    public LottieComposition composition;

    public final int baseOffset = 0;

    /**
     * Pixel width of the whole time span, including rangeMin and rulerPadding. setPixelWidth
     * rebinds every row when it changes.
     */
    public int pixelWidth;
    /**
     * Added to the composition end time in the denominator of every time-to-percent or
     * time-to-pixel conversion, so a larger value shrinks every strip.
     */
    public double timeOffset;
    /**
     * rangeMin is the left pixel where time zero sits, and rulerPadding is kept free at the right.
     * Their sum is getHorizontalInset.
     */
    public int rulerPadding;
    public int rangeMin;

    /**
     * Set once by release and read by refreshLayers and onLayerSelectionChanged, which then return
     * without touching the list.
     */
    public volatile boolean released;

    /**
     * Row order for binding. After refreshLayers the last entry is the getScene3D value and the
     * ones before it are the visible layers.
     */
    public List<Layer> layers = new ArrayList<>();

    public Context context;
    /**
     * Registered in the constructor and removed in release, so the composition holds a reference
     * to this adapter until release runs.
     */
    public LottieComposition.r_2 compositionListener = new RefreshListener(this);
    public int rowHeight;

    public ActionCallback<Double> seekAction;
    public SelectionListener selectionListener;
    /**
     * Filled only by replaceLayers, which copies the caller's entries into this list instead of
     * keeping the caller's list.
     */
    public List<Layer> selectedLayers = new ArrayList<>();
    public EditorView timelineController;
    /**
     * Two density-independent pixels rounded up, for example a density of 2.75 gives ceil(5.5) = 6
     * px. It is used as spacing before the add button.
     */
    public final int screenPadding;

    /**
     * Receives the proposed selection state. The adapter never changes LayerSelection itself;
     * after calling this it only rebinds the row.
     */
    public interface SelectionListener {
        void onSelectionChanged(Layer layer, boolean selected, int position);
    }

    /**
     * position and layer are set on each bind of a real layer and layer is cleared by
     * resetViewHolder. Click listeners, MoveAction and ResizeAction compare them to detect that
     * the holder now shows another row.
     */
    public class LayerViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public LayerRangeSeekBarView rangeBar;
        public LayerTimeLineView timeLine;
        public TextView addButton;
        public View divider;
        public Layer layer;
        public int position;

        public LayerViewHolder(RelativeLayout itemView) {
            super(itemView);
            root = itemView;
            root.setClickable(true);
        }
    }

    /**
     * If registering the listener or the first refresh throws, release undoes the registration
     * before the error is rethrown. A failure inside release is attached as a suppressed exception
     * so the first error still propagates.
     */
    public LayerTimelineAdapter(Context context, double timeOffset, int initialPixelWidth, int rangeMin, int rulerPadding, LottieComposition composition, EditorView timelineController) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        screenPadding = (int) Math.ceil(density * 2f);
        this.timeOffset = timeOffset;
        this.timelineController = timelineController;
        this.pixelWidth = initialPixelWidth;
        rowHeight = AppUtils.dpToPxWithContext(40, this.context);

        this.rangeMin = rangeMin;
        this.rulerPadding = rulerPadding;
        this.composition = composition;

        try {
            composition.getCountListeners().add(compositionListener);
            refreshLayers();
        } catch (RuntimeException | Error error) {
            try {
                release();
            } catch (RuntimeException | Error releaseError) {
                error.addSuppressed(releaseError);
            }
            throw error;
        }
    }

    // at least 10 rows, otherwise four spare rows after the layers
    public static int paddedCount(int realCount) {
        // Zero to eight entries give ten rows, so the empty space below is filled. Nine entries
        // give 13.
        return realCount > 8 ? realCount + 4 : 10;
    }

    @Override
    public int getItemCount() {
        // Rows at or beyond layers.size() bind as empty padding rows.
        return paddedCount(layers.size());
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Every row gets the same width, so rows line up. The width grows only if any layer can take a
     * transition, to fit the 48dp add button, a 4dp gap and screenPadding after the strip, less
     * the rulerPadding already free. For example, pixelWidth 1000, control 144, gap 12, padding 6
     * and rulerPadding 100 give 1062; with rulerPadding 200 the width stays 1000.
     */
    public int itemWidth() {
        for (Layer layer : layers) {
            if (canAddTransition(layer)) {
                int controlWidth = AppUtils.dpToPxWithContext(48, context);
                int gap = AppUtils.dpToPxWithContext(4, context);
                return pixelWidth + Math.max(0, screenPadding + gap + controlWidth - rulerPadding);
            }
        }
        return pixelWidth;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof LayerViewHolder)) {
            return;
        }
        final LayerViewHolder viewHolder = (LayerViewHolder) holder;
        // Holders are reused, so the previous row's add-button listener and layer reference are
        // cleared before anything is rebound.
        resetViewHolder(viewHolder);

        ViewGroup.LayoutParams localParams = new RelativeLayout.LayoutParams(itemWidth(), rowHeight);
        viewHolder.itemView.setLayoutParams(localParams);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixelWidth, AppUtils.dpToPxWithContext(35, this.context));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        viewHolder.rangeBar.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams localParams1 = new RelativeLayout.LayoutParams(itemWidth(), AppUtils.dpToPxWithContext(1, this.context));
        localParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewHolder.divider.setLayoutParams(localParams1);

        // Padding rows and out-of-range positions get a null layer and fall through to the
        // empty-row branch.
        Layer layer = position < 0 || layers.size() <= position ? null : layers.get(position);
        if (layer != null) {
            // Selection is read from the LayerSelection singleton at bind time. That is why the
            // click handlers call notifyItemChanged after the listener runs: the bar's visibility
            // then follows the new state.
            if (LayerSelection.getInstance().isSelected(layer)) {
                viewHolder.rangeBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rangeBar.setVisibility(View.GONE);
            }

            viewHolder.position = position;
            viewHolder.layer = layer;
            viewHolder.timeLine.setVisibility(View.VISIBLE);
            // The thumbs can travel from rangeMin up to pixelWidth minus rulerPadding, the same
            // span that layoutRangeView uses for the strip.
            viewHolder.rangeBar.setmPixelRangeMin(rangeMin);
            viewHolder.rangeBar.setmPixelRangeMax(pixelWidth - rulerPadding);

            viewHolder.rangeBar.setRulerViewPadding(rangeMin, rulerPadding);
            double layerEnd = layer.getPlaybackEnd();
            double layerStart = layer.getInPoint();
            // Thumb values are percentages of endTime + timeOffset. For example, in point 2 with
            // endTime 8 and timeOffset 2 gives 2 * 100 / 10 = 20.
            viewHolder.rangeBar.setThumbValue(0, layerStart * 100 / (float) (layer.getComposition().getEndTime() + timeOffset));
            viewHolder.rangeBar.setThumbValue(1, layerEnd * 100 / (float) (layer.getComposition().getEndTime() + timeOffset));

            viewHolder.timeLine.setLayerRange(rangeMin, pixelWidth - rulerPadding);

            layoutRangeView(viewHolder.timeLine, layer, layerStart, layerEnd);

            if (canAddTransition(layer)) {
                viewHolder.addButton.setVisibility(View.VISIBLE);
                viewHolder.addButton.setFocusable(true);
                // The listener outlives this bind. It acts only if the holder still shows this
                // layer, the layer is still at the same index of layers, and it can still take a
                // transition. A rebind, recycle or list refresh in between makes the tap a no-op.
                viewHolder.addButton.setOnClickListener(v -> {
                    if (viewHolder.layer != layer
                            || viewHolder.position < 0
                            || viewHolder.position >= layers.size()
                            || layers.get(viewHolder.position) != layer
                            || !canAddTransition(layer)) {
                        return;
                    }
                    ImageTransitionEditor.showTransitionPanel(layer, timelineController);
                });
            }

            LayerTimeLineView.LayerDrawer drawer = LayerTimeLineView.obtainDrawer(layer, timelineController.getActivity(), timelineController);
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the adapter position captured when the row was bound, not the
                    // holder's current one.
                    boolean isSelected = !LayerSelection.getInstance().isSelected(layer);
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(layer, isSelected, position);
                    }
                    notifyItemChanged(position);
                }
            });

            // A fresh drag listener is made on every bind so it captures this layer, holder,
            // drawer and position.
            RangeDragListener dragListener = new RangeDragListener(LayerTimelineAdapter.this, layer, viewHolder, drawer, position);
            viewHolder.rangeBar.setmListener(dragListener);
            viewHolder.timeLine.setDrawProxy(drawer);
            // A non-interactive drawer lets a plain click on the strip toggle selection. An
            // interactive drawer gets the toggle as its own click listener, and taps reach it
            // through RangeDragListener.onTouchTimeline.
            if (!drawer.isInteractive()) {
                viewHolder.timeLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = !LayerSelection.getInstance().isSelected(layer);
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(layer, selected, position);
                        }
                        notifyItemChanged(position);
                    }
                });
            } else {
                viewHolder.timeLine.setClickable(true);
                drawer.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = !LayerSelection.getInstance().isSelected(layer);
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(layer, selected, position);
                        }
                        notifyItemChanged(position);
                    }
                });
            }
        } else {
            // Empty row: the bar and strip are hidden and the root no longer toggles selection.
            viewHolder.rangeBar.setVisibility(View.GONE);
            viewHolder.timeLine.setVisibility(View.GONE);
            viewHolder.root.setOnClickListener(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Views are added in drawing order, so the add button sits above the divider, bar and
        // strip.
        RelativeLayout root = new RelativeLayout(context);
        LayerRangeSeekBarView rangeSeekBarView = new LayerRangeSeekBarView(context);
        LayerTimeLineView timeLineView = new LayerTimeLineView(context);
        TextView addButton = new TextView(context);
        // layoutRangeView finds the button by this tag in the strip's parent, so the two strings
        // must match.
        addButton.setTag("image_transition_add_next");
        addButton.setText("+");
        addButton.setTextSize(26f);
        addButton.setTextColor(Color.WHITE);
        addButton.setGravity(Gravity.CENTER);
        addButton.setIncludeFontPadding(false);
        addButton.setBackground(null);
        addButton.setContentDescription(context.getString(com.elrirel.R.string.image_transition_add_next));
        addButton.setVisibility(View.GONE);

        View divider = new View(context);
        divider.setBackgroundColor(0xFF888888);
        root.addView(timeLineView);
        root.addView(rangeSeekBarView);
        root.addView(divider);
        root.addView(addButton);

        LayerViewHolder viewHolder = new LayerViewHolder(root);
        // The bar starts hidden; bind shows it only for a selected layer.
        rangeSeekBarView.setVisibility(View.GONE);

        viewHolder.rangeBar = rangeSeekBarView;
        viewHolder.timeLine = timeLineView;
        viewHolder.addButton = addButton;
        viewHolder.divider = divider;
        return viewHolder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof LayerViewHolder) {
            resetViewHolder((LayerViewHolder) holder);
        }
        super.onViewRecycled(holder);
    }

    public final void resetViewHolder(LayerViewHolder viewHolder) {
        // Clearing layer makes any click listener still attached from the old bind fail its
        // identity check.
        viewHolder.layer = null;
        viewHolder.addButton.setVisibility(View.GONE);
        viewHolder.addButton.setOnClickListener(null);
        viewHolder.addButton.setClickable(false);
        viewHolder.addButton.setFocusable(false);
    }

    /**
     * Only a layer of type ImageLayer with a non-null getContainerParent, a controller, and a transition requirement of
     * zero can have a transition added.
     */
    public final boolean canAddTransition(Layer layer) {
         return timelineController != null
                 && layer instanceof ImageLayer
                 && layer.getContainerParent() != null
                 && ImageLayerTransitions.requirementOf(layer) == 0;
    }

    /**
     * Compares element by element by reference and returns false when the list already holds the
     * same layers in the same order, so setLayers skips the rebind. For example, [A, B] against
     * [A, B] gives false, and against [B, A] gives true.
     */
    public boolean replaceLayers(List<Layer> selectedList) {
        if (selectedList != null && selectedLayers.size() == selectedList.size()) {
            boolean identical = true;
            for (int index = 0; index < selectedLayers.size(); index++) {
                if (selectedList.get(index) != selectedLayers.get(index)) {
                    identical = false;
                    break;
                }
            }
            if (identical) {
                return false;
            }
        }
        selectedLayers.clear();
        selectedLayers.addAll(selectedList);
        return true;
    }

    public void release() {
        // release can be called more than once; only the first call removes the listener.
        if (released) {
            return;
        }
        released = true;
        composition.getCountListeners().remove(compositionListener);
    }

    public void refreshLayers() {
        if (released || composition == null) {
            return;
        }
        // The new visible layers are compared by reference with layers minus its trailing scene
        // entry, hence the size + 1 check. For example, layers [A, B, S] and new [A, B] return
        // early, while new [A, C] rebuild the list as [A, C, S] and rebind all rows. An empty list
        // always rebuilds.
        List<Layer> newLayers = this.composition.getRootModel().getVisibleLayers();
        if (layers.size() > 0 && newLayers.size() + 1 == layers.size()) {
            boolean same = true;
            for (int i = 0; i < newLayers.size(); i++) {
                if (layers.get(i) != newLayers.get(i)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }

        layers.clear();
        layers.addAll(newLayers);
        // The scene entry goes last, which is what the size + 1 comparison above expects.
        layers.add(composition.getScene3D());
        notifyDataSetChanged();
    }


    /**
     * Start and end become fractions of endTime + timeOffset, then pixels across pixelWidth minus
     * the inset, offset by rangeMin. For example, pixelWidth 1100, rangeMin 50, rulerPadding 50,
     * endTime 8, timeOffset 2, start 2 and end 6 give ratios 0.2 and 0.6, a width of 400 and a
     * left margin of 250.
     */
    public void layoutRangeView(View rangeView, Layer layer, double layerStart, double layerEnd) {
        float startRatio = (float) (layerStart / (float) (layer.getComposition().getEndTime() + timeOffset));
        float endRatio = (float) (layerEnd / (float) (layer.getComposition().getEndTime() + timeOffset));

        int rangeWidth = (int) (((this.pixelWidth - getHorizontalInset()) * (endRatio - startRatio)));
        RelativeLayout.LayoutParams localParams = new RelativeLayout.LayoutParams(rangeWidth, AppUtils.dpToPxWithContext(35, this.context));
        localParams.addRule(RelativeLayout.CENTER_VERTICAL);
        localParams.leftMargin = (int) (((this.pixelWidth - getHorizontalInset()) * startRatio) + rangeMin);
        rangeView.setLayoutParams(localParams);
        // The add button is moved only when the strip is attached to a parent. It goes just past
        // the strip's right edge plus screenPadding and a 4dp gap, at the strip's height.
        if (rangeView.getParent() instanceof ViewGroup) {
            View addButton = ((ViewGroup) rangeView.getParent()).findViewWithTag("image_transition_add_next");
            if (addButton != null) {
                int buttonSize = AppUtils.dpToPxWithContext(48, context);
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, localParams.height);
                buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                buttonParams.leftMargin = localParams.leftMargin
                        + localParams.width
                        + screenPadding
                        + AppUtils.dpToPxWithContext(4, context);
                addButton.setLayoutParams(buttonParams);
                addButton.setVisibility(canAddTransition(layer) ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final int getHorizontalInset() {
        return rangeMin + rulerPadding;
    }

    /**
     * No rebind here; the new offset shows on the next bind or layout call.
     */
    public void setTimeOffset(double timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Rebinding only on a real change avoids a full refresh when the same width is set again.
     */
    public void setPixelWidth(int width) {
        if (pixelWidth != width) {
            this.pixelWidth = width;
            notifyDataSetChanged();
        }
    }

    public void setLayers(List<Layer> layers) {
        if (!replaceLayers(layers)) {
            return;
        }
        notifyDataSetChanged();
    }

    public void setSeekAction(ActionCallback<Double> seekAction) {
        this.seekAction = seekAction;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void onLayerSelectionChanged(List<Layer> layers) {
        if (released) {
            return;
        }
        // A single selected layer found in the list rebinds just its row. Anything else, including
        // an empty list or a layer not shown, rebinds every row.
        if (layers.size() == 1) {
            int offset = this.layers.indexOf(layers.get(0));
            if (offset >= 0) {
                notifyItemChanged(offset);
                return;
            }
        }
        notifyDataSetChanged();
    }
}
