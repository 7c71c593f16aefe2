/*
 * Drives a horizontal RecyclerView of SpecialEffectItem rows inside a given container, tracks a
 * single selected row and passes choices to one listener. attachTo must run first: it builds the
 * list and adapter on first use and records the layer that later binding and dispatchSelect
 * consult. Items arrive through appendItems and are cleared with reset; both change the list the
 * adapter was built on and then notify it. Each bind requests a preview from EffectRegistry and
 * applies it only if the row still shows the same position.
 */
package layout.ae.ui.special_effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

import app.view3.ViewUtils;

import app.util2.AppUtils;
import app.util2.AppLogger;

import app.recycler2.CommonViewHolder;

import app.ui.ToastUtils;

import app.config.MakerHub;

import callback.ResultCallback;

import app.util2.CancelToken;

public class EffectListController {

    public interface OnEffectSelectedListener {
        void onEffectSelected(SpecialEffectItem item);
    }

    public List<SpecialEffectItem> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public CommonAdapter adapter;
    public Layer layer;
    /**
     * -1 means nothing is selected, and reset returns to it.
     */
    public int selectedPosition = -1;
    /**
     * The holder last highlighted, kept so its border can be cleared when another row is clicked.
     */
    public CommonViewHolder selectedHolder;

    public OnEffectSelectedListener listener;

    public class EffectAdapter extends CommonAdapter<SpecialEffectItem> {

        public EffectAdapter(Context context) {
            // The adapter is handed the controller's own items list, which appendItems and reset
            // change in place.
            super(context, R.layout.item_special_effect, items);
        }

        @Override
        public void convert(
                final CommonViewHolder holder,
                final SpecialEffectItem item, final int position) {
            try {
                final Context context = recyclerView.getContext();
                // Called before loadPreview because getShowName builds the item's layer filter,
                // and the preview task chooses what to load by that filter's type.
                holder.setText2(R.id.name, item.getShowName(context, layer));
                // Tags the row with the position it is bound to now. A recycled holder gets a new
                // tag, so a late preview for its old position is ignored.
                holder.setTag2(R.id.name, position);
                CancelToken ct = new CancelToken();
                EffectRegistry.getInstance().loadPreview(context, layer, item, ct, new ResultCallback<Drawable, SpecialEffectItem>() {

                    @Override
                    public void onResult(Drawable result, SpecialEffectItem item) {
                        int currentPosition = (int) ((TextView) holder.getView(R.id.name)).getTag();
                        if (currentPosition == position) {
                            applyPreview(holder, result, position);
                        }
                    }
                });
                // Rows are recycled, so each bind reapplies or clears the highlight from
                // selectedPosition rather than relying on the view's previous state.
                if (position == selectedPosition) {
                    selectedHolder = holder;
                    holder.setBackgroundResource2(R.id.mask_view, R.drawable.imageview_border);
                } else {
                    holder.setBackgroundColor2(R.id.mask_view, 0);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicking the row that is already selected does nothing, so the listener
                        // does not fire twice for the same choice.
                        if (position != selectedPosition) {
                            if (selectedHolder != null) {
                                selectedHolder.setBackgroundColor2(R.id.mask_view, 0);
                            }
                            selectedPosition = position;
                            selectedHolder = holder;
                            selectedHolder.setBackgroundResource2(R.id.mask_view, R.drawable.imageview_border);
                            dispatchSelect(item);
                        }
                    }
                });
            } catch (Exception e) {
                AppLogger.error("SpecialEffectCommon", e);
            }
        }
    }

    public final void dispatchSelect(SpecialEffectItem item) {
        // Effects that need neighbouring frames are refused unless the layer is an ImageLayer; a toast is
        // shown instead and the listener is not called. The highlight has already moved by this
        // point.
        if (item.needPrevAndNextFrames() && !(layer instanceof com.airbnb.lottie.model.layer.ImageLayer)) {
            ToastUtils.showLongToast(MakerHub.getCurrentActivity(), R.string.effectonlysupportimagelayer);
            return;
        }
        if (listener != null) {
            listener.onEffectSelected(item);
        }
    }

    /**
     * Builds the list only once per controller; later calls keep the first list and adapter.
     */
    public void ensureRecyclerView(Context context) {
        if (recyclerView != null) {
            return;
        }
        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored to the container's bottom and placed below the view with id seek_bar_layout,
        // with a 20 dp margin underneath.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.BELOW, R.id.seek_bar_layout);
        lp.bottomMargin = AppUtils.dpToPxWithContext(20, context);
        recyclerView.setLayoutParams(lp);
        adapter = new EffectAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public void attachTo(RelativeLayout effectContainer, Layer layer, Context context) {
        ensureRecyclerView(context);
        this.layer = layer;
        // When the list already sits in another container, it is moved from there to this one.
        if (recyclerView != null) {
            if (recyclerView.getParent() != null) {
                if (recyclerView.getParent() != effectContainer) {
                    ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
                    AppLogger.warn("", "mRecycleView already added to container");
                    effectContainer.addView(recyclerView);
                    ViewUtils.refreshLayout(effectContainer);
                }
            } else {
                effectContainer.addView(recyclerView);
                ViewUtils.refreshLayout(effectContainer);
            }
        }
    }

    public void appendItems(List<SpecialEffectItem> items) {
        // New rows go after the current ones. With 2 items present and 3 appended, rows 2 to 4 are
        // announced as inserted.
        int insertPosition = this.items.size();
        this.items.addAll(items);
        adapter.notifyItemRangeInserted(insertPosition, items.size());
    }

    public void reset() {
        items.clear();
        // The selection is dropped with the data, so no stale highlight or holder carries over
        // into the new list.
        selectedPosition = -1;
        selectedHolder = null;
        adapter.notifyDataSetChanged();
    }

    public void applyPreview(CommonViewHolder holder, Drawable drawable, int position) {
        // A second check on the holder's current adapter position, on top of the tag check in
        // convert.
        if (holder.getAdapterPosition() == position) {
            holder.setImageDrawable2(R.id.iv_icon, drawable);
        }
    }

    public void setOnEffectSelectedListener(OnEffectSelectedListener listener) {
        this.listener = listener;
    }
}
