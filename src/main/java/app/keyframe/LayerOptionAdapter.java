/*
 * Shows a row of text option cells for one Lottie Layer and turns taps on them into layer actions
 * or listener calls. A caller fills the list with setItems and sets the layer with setLayer;
 * onBindViewHolder then draws each OptionItem and picks each cell's selected state from
 * selectedPosition, the hideChecked and muteChecked flags, the layer's isReversed, or, for an
 * AdjustmentLayer, its pa() value. Options are recognised by comparing their text with localized
 * string resources, so the label text is also the option's key. On tap, an item's own clickAction
 * or layerAction runs first, and only items with neither reach the listener and the built-in
 * toggles.
 */
package app.keyframe;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.callback.ActionCallback;
import callback.ResultCallback;
import layout.common.SafeImageView;
import app.util2.AppUtils;
import app.util2.ListUtils;
import app.async.Predicate;

public class LayerOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final int viewTypeItem = 0;
    public int padding;
    public int sizeHint;

    public OnOptionClickListener listener;
    public Context context;
    /**
     * Position that bind draws as selected; -1 matches no position. The tap handler resets it to
     * -1 together with selectedHolder.
     */
    public int selectedPosition = -1;
    public OptionViewHolder selectedHolder = null;
    public Layer layer;
    /**
     * Hide and mute toggle states are held here, not on the layer, so setLayer leaves them
     * unchanged; the setters and taps on the matching option change them.
     */
    public boolean hideChecked = false;
    public boolean muteChecked = false;
    public boolean pendingFlag = false;

    public ArrayList<OptionItem> items = new ArrayList<>();

    public LayerOptionAdapter(Context context, int sizeHint) {
        super();
        this.context = context;
        this.sizeHint = sizeHint;
        // 10dp in pixels, used as the left and right margin of every cell built in
        // onCreateViewHolder.
        this.padding = AppUtils.dpToPxWithContext(10, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Always 0, the only type onCreateViewHolder builds a holder for; any other value would leave
     * it returning null.
     */
    @Override
    public int getItemViewType(int position) {
        //0代表层选项item
        return 0;
    }

    /**
     * isSelected is true only when the tapped position equals selectedPosition and its cell was
     * drawn selected at the moment of the tap.
     */
    public interface OnOptionClickListener {
        void onOptionClick(final OptionViewHolder holder, String text, boolean isSelected);
    }

    /**
     * Redraws only the first item whose text matches option.text; TextUtils.equals also matches
     * two null texts. When nothing matches, the index is negative and every cell is redrawn
     * instead.
     */
    public void refreshItem(OptionItem option) {
        int index = ListUtils.findIndex(items, new Predicate<Boolean, OptionItem>() {
            @Override
            public Boolean Func1(OptionItem optionItem) {
                return TextUtils.equals(optionItem.text, option.text);
            }
        });
        if(index >= 0){
            notifyItemChanged(index);
        }
        else{
            notifyDataSetChanged();
        }

    }

    /**
     * One option cell. On tap, clickAction takes priority over layerAction, and an item with
     * either one skips the listener and the hide, mute and hide-children toggles; holderAction
     * runs on every bind.
     */
    public static class OptionItem {
        public String text;
        public boolean showBadge;
        public Runnable action;
        public ActionCallback<Layer> layerAction;
        public ActionCallback<OptionViewHolder> holderAction;
        public ResultCallback<OptionViewHolder, Layer> clickAction;
    }

    /**
     * label and badge are assigned by onCreateViewHolder after construction, and bind relies on
     * both being set.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView badge;

        public OptionViewHolder(View itemView) {
            super(itemView);
        }

        public void setSelectedState(boolean selected) {
            itemView.setSelected(selected);
        }
    }

    /**
     * Copies the entries into the adapter's own list; null simply leaves the list empty.
     */
    public void setItems(List<OptionItem> items) {
        this.items.clear();
        if(items != null){
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Compares by reference and redraws only for a different instance, because bind reads
     * isReversed and pa() from the current layer.
     */
    public void setLayer(Layer layer) {
        if(this.layer != layer){
            this.layer = layer;

            notifyDataSetChanged();
        }
    }

    public void setHideChecked(boolean checked) {
        if (hideChecked != checked) {
            hideChecked = checked;
            notifyDataSetChanged();
        }
    }

    public void setMuteChecked(boolean checked){
        if(muteChecked != checked){
            muteChecked = checked;
            notifyDataSetChanged();
        }
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof OptionViewHolder) {
            final OptionViewHolder optionHolder = (OptionViewHolder) viewHolder;
            // Base selected state; the text checks below replace it for the hide, reverse, mute
            // and hide-children options.
            if (selectedPosition == position) {
                optionHolder.itemView.setSelected(true);
            } else {
                optionHolder.itemView.setSelected(false);
            }

            final OptionItem item = items.get(position);
            optionHolder.label.setText(item.text);
            if (item.showBadge) {
                optionHolder.badge.setVisibility(View.VISIBLE);
            } else {
                optionHolder.badge.setVisibility(View.GONE);
            }

            // The resource text is converted to a String before the comparison, so a match depends
            // on exact text equality with the current locale's string.
            if (item.text.equals(context.getResources().getText(R.string.hide).toString())) {
                if (hideChecked) {
                    optionHolder.itemView.setSelected(true);
                } else {
                    optionHolder.itemView.setSelected(false);
                }
            } else if (item.text.equals(context.getResources().getText(R.string.reverse))) {
                // Reads the layer on every bind, so a layer must be set before a reverse option is
                // bound.
                if (layer.isReversed()) {
                    optionHolder.itemView.setSelected(true);
                } else {
                    optionHolder.itemView.setSelected(false);
                }
            }
            else if(item.text.equals(context.getResources().getText(R.string.mute).toString())){
                if (muteChecked) {
                    optionHolder.itemView.setSelected(true);
                } else {
                    optionHolder.itemView.setSelected(false);
                }
            }
            else if (layer instanceof AdjustmentLayer && item.text.equals(context.getString(R.string.adjust_hidechildren))) {
                //调整层的隐藏子层
                if (((AdjustmentLayer) layer).pa()) {
                    optionHolder.itemView.setSelected(true);
                } else {
                    optionHolder.itemView.setSelected(false);
                }
            }

            // Runs after the selected state is decided, so a holderAction can override or decorate
            // what was drawn.
            if (null != item.holderAction) {
                item.holderAction.doAction(optionHolder);
            }

            // A new listener is attached on each bind, capturing this bind's position and item.
            optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = false;
                    // The cell is cleared either way; isSelected only records whether it was the
                    // selected position before the tap, and the toggles below set the new state.
                    if (selectedPosition == position && optionHolder.itemView.isSelected()) {
                        optionHolder.itemView.setSelected(false);
                        isSelected = true;
                    } else {
                        optionHolder.itemView.setSelected(false);
                        isSelected = false;
                    }
                    if (null != item.clickAction) {
                        item.clickAction.onResult(optionHolder, layer);
                    } else if (null != item.layerAction) {
                        item.layerAction.doAction(layer);
                    } else {
                        if (listener != null) {
                            listener.onOptionClick(optionHolder, item.text, isSelected);
                        }
                        // Clears the earlier selection highlight so that at most one cell keeps
                        // the selectedPosition highlight.
                        if (selectedHolder != null) {
                            selectedHolder.itemView.setSelected(false);
                            selectedHolder = null;
                            selectedPosition = -1;
                        }
                        // Example: hideChecked false, tap Hide, it becomes true and the cell shows
                        // selected; a second tap turns both back off.
                        if (item.text.equals(context.getResources().getText(R.string.hide).toString())) {
                            hideChecked = !hideChecked;
                            optionHolder.itemView.setSelected(hideChecked);
                        }
                        if(item.text.equals(context.getResources().getText(R.string.mute).toString())){
                            muteChecked = !muteChecked;
                            optionHolder.itemView.setSelected(muteChecked);
                        }
                        // The hide-children state lives on the AdjustmentLayer layer itself, not in this
                        // adapter, so it survives setLayer() and rebinds.
                        if (layer instanceof AdjustmentLayer && item.text.equals(context.getString(R.string.adjust_hidechildren))) {
                            ((AdjustmentLayer) layer).wa(!((AdjustmentLayer) layer).pa());
                            // Reads pa() back after wa() so the cell shows the value stored on the
                            // layer.
                            optionHolder.itemView.setSelected(((AdjustmentLayer) layer).pa());
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null for any view type other than 0.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            //item
            RelativeLayout.LayoutParams params1;
            RelativeLayout.LayoutParams params2;
            RelativeLayout.LayoutParams params3;

            RelativeLayout container = new RelativeLayout(context);
            TextView label = new TextView(context);
            label.setTextSize(14);
            // The id lets the badge's RIGHT_OF and ALIGN_TOP rules refer to the label.
            label.setId(R.id.edit_text_menu);
            label.setIncludeFontPadding(false);
            label.setPadding(0, 0, 0, 0);
            // A colour state list, so the label colour can follow the selected state set on the
            // cell.
            label.setTextColor(context.getResources().getColorStateList(R.color.my_custom_tab_color_state_list));
            SafeImageView badge = new SafeImageView(context);
            badge.setImageResource(R.drawable.text_sign);
            badge.setVisibility(View.GONE);

            // The container wraps its content width, fills the row height and is centred, with the
            // padding margin on both sides.
            params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params1.setMargins(padding, 0, padding, 0);
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(params1);

            params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_VERTICAL);
            label.setLayoutParams(params2);

            // The badge is a 6dp square pinned to the label's top-right corner and stays hidden
            // until bind sees showBadge.
            params3 = new RelativeLayout.LayoutParams(AppUtils.scaleIntDp(6), AppUtils.scaleIntDp(6));
            params3.addRule(RelativeLayout.RIGHT_OF, R.id.edit_text_menu);
            params3.addRule(RelativeLayout.ALIGN_TOP, R.id.edit_text_menu);
            badge.setLayoutParams(params3);

            container.addView(label);
            container.addView(badge);

            // The container is the item view, so setSelected and click listeners in bind act on
            // the whole cell.
            OptionViewHolder optionViewHolder = new OptionViewHolder(container);
            optionViewHolder.label = label;
            optionViewHolder.badge = badge;

            holder = optionViewHolder;
        }
        return holder;
    }
}
