/*
 * Lists a layer's masks as square tiles followed by one trailing add tile, and tracks which mask
 * is selected. The adapter has masks.size()+1 positions; the last one is the add tile, and
 * getItemViewType chooses between the two holder kinds that onCreateViewHolder builds. Selection
 * is held as selectedIndex plus selectedHolder, the holder last bound or tapped as selected, and
 * taps, setSelectedMask, setMasks and removeMask change it. A change listener is registered on the
 * layer at construction and redraws all tiles when its e callback fires. Taps on the add tile, a
 * mask tile and a delete button are reported through OnMaskActionListener.
 */
package app.keyframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.adapter.MaskAddedItemView;
import layout.common.SafeImageView;
import app.util2.AppUtils;
import app.util2.ThreadPools;

public class MaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list; setMasks copies entries into it rather than keeping the caller's
     * list.
     */
    public List<Mask> masks = new ArrayList<>();
    /**
     * Lets a tap clear the previous tile's highlight directly, without redrawing the whole list.
     */
    public MaskViewHolder selectedHolder = null;
    public int selectedIndex = -1;
    public Context context;
    public Layer layer;
    public LayoutInflater inflater;
    /**
     * The two view types: a mask tile, and the add tile that always sits at the last position.
     */
    public final int viewTypeItem = 0;
    public final int viewTypeAdd = 1;

    /**
     * Only e acts, and the other callbacks are empty.
     */
    public Layer.ChangeListener layerListener = new Layer.ChangeListener() {
        @Override
        public void a(Layer layer, Layer.LayerChangedFrom layerChangedFrom) {

        }

        @Override
        public void b(Layer layer) {

        }

        @Override
        public void c(Layer layer, Layer.LayerChangedFrom layerChangedFrom) {

        }

        @Override
        public void d(Layer layer) {

        }

        @Override
        public void e(Layer layer, Layer.LayerChangedFrom layerChangedFrom) {
            // Posts the redraw through ThreadPools.runOnUiThread, so the RecyclerView is touched
            // from the UI thread whatever thread calls e.
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void f(Layer layer) {

        }

        @Override
        public void g(Layer layer) {

        }

        @Override
        public void h(Layer layer) {

        }

        @Override
        public void i(Layer layer) {

        }

        @Override
        public void j(Layer layer, Layer.LayerChangedFrom layerChangedFrom) {

        }

        @Override
        public void k(Layer layer, Layer.LayerChangedFrom layerChangedFrom) {

        }

        @Override
        public void l(Layer layer, Layer.LayerChangedFrom layerChangedFrom) {

        }
    };

    /**
     * The layer must be non-null, since the listener is registered on it right away.
     */
    public MaskListAdapter(Context context, Layer layer) {
        super();
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(context);
        }
        this.context = context;
        this.layer = layer;
        layer.addChangeListener(layerListener);
    }

    /**
     * Unregisters the listener added in the constructor.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        layer.removeChangeListener(layerListener);
    }

    @Override
    public int getItemCount() {
        // The extra position is the add tile, so an empty mask list still shows one tile.
        return masks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 masks, positions 0 to 2 are masks and position 3 is the add tile.
        if (masks.size() == position) {
            return viewTypeAdd;
        }
        return viewTypeItem;
    }

    public interface OnMaskActionListener {
        void onAddClick();
        void onDeleteMask(Mask mask);
        void onSelectMask(Mask mask);
    }

    /**
     * Returns whether some mask is still selected afterwards. An index above 0 is stepped back by
     * one when the removed mask sat at or before it. Example: selection 2, remove mask 1,
     * selection becomes 1; remove mask 3, selection stays 2. A selection of 0 stays 0 while masks
     * remain, and becomes -1 when the list empties.
     */
    public boolean removeMask(Mask mask){
        //返回移除后是否仍有选中的mask
        int removedIndex = masks.indexOf(mask);
        // Removes the first element equal to mask; removedIndex is where it sat before removal.
        masks.remove(mask);
        if(selectedIndex > 0){
            if(removedIndex <= selectedIndex){
                selectedIndex = selectedIndex - 1;
            }
        }
        else {
            // A selection of -1 is also set to 0 here when masks remain. Example: selection -1,
            // remove one of 3 masks, and the selection becomes 0.
            if(masks.size() > 0){
                selectedIndex = 0;
            }
            else if(masks.size() == 0){
                selectedIndex = -1;
            }
        }
        // Full redraw, because every later tile shifts one position and its captured click
        // handlers must be rebuilt.
        notifyDataSetChanged();
        return selectedIndex >= 0;
    }

    /**
     * Returns null for -1 and for an index left beyond the current list.
     */
    public Mask getSelectedMask(){
        if(selectedIndex < 0 || selectedIndex >= masks.size()){
            return null;
        }
        return masks.get(selectedIndex);
    }

    /**
     * indexOf gives -1 for a mask not in the list, so no tile is highlighted.
     */
    public void setSelectedMask(Mask mask) {
        this.selectedIndex = masks.indexOf(mask);
        notifyDataSetChanged();
    }

    /**
     * The argument must be non-null. An out-of-range selection resets to 0; for example, selection
     * 4 with a new list of 2 masks becomes 0. With an empty list it is also 0, and getSelectedMask
     * then returns null.
     */
    public void setMasks(List<Mask> masks) {
        this.masks.clear();
        this.masks.addAll(masks);

        if(selectedIndex < 0 || selectedIndex >= masks.size()){
            selectedIndex = 0;
        }
        notifyDataSetChanged();
    }

    public OnMaskActionListener listener;

    public void setOnMaskActionListener(OnMaskActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof MaskAddViewHolder) {
            MaskAddViewHolder addHolder = (MaskAddViewHolder) viewHolder;
            // Each bind rebinds the add handler, since holders are reused.
            addHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        } else if (viewHolder instanceof MaskViewHolder) {
            final MaskViewHolder maskHolder = (MaskViewHolder) viewHolder;
            final Mask mask = masks.get(position);
            if (maskHolder.maskView != null) {

                // Binding a selected tile records its holder, so the next tap can clear it.
                if (selectedIndex == position) {
                    selectedHolder = maskHolder;
                    maskHolder.container.setSelected(true);
                } else {
                    maskHolder.container.setSelected(false);
                }

                maskHolder.maskView.setmMask(mask);
                maskHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a different tile is cleared; tapping the selected tile again leaves
                        // it selected and reports it again.
                        if (selectedHolder != null && selectedIndex != position) {
                            selectedHolder.container.setSelected(false);
                        }
                        maskHolder.container.setSelected(true);
                        // Uses the position captured at bind time; this is correct because
                        // removals redraw every tile.
                        selectedIndex = position;
                        selectedHolder = maskHolder;
                        if (listener != null) {
                            listener.onSelectMask(mask);
                        }
                    }
                });

                maskHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list and selection are updated before the listener hears
                        // onDeleteMask, so it already sees the list without the mask.
                        removeMask(mask);
                        if(listener != null){
                            listener.onDeleteMask(mask);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Add tile: a 100dp outer frame, an 80dp rounded container centred with 5dp margins, and
        // the icon inset 25dp on each side.
        if (viewType == viewTypeAdd) {
            RelativeLayout.LayoutParams params1;
            RelativeLayout.LayoutParams params2;
            RelativeLayout.LayoutParams params3;

            RelativeLayout layoutItem = new RelativeLayout(context);
            RelativeLayout container = new RelativeLayout(context);
            final SafeImageView addIcon = new SafeImageView(context, null);

            container.setBackground(context.getResources().getDrawable(R.drawable.button_round_solid_bg));

            addIcon.setImageResource(R.drawable.image_add_white);

            container.addView(addIcon);
            layoutItem.addView(container);

            int padding_5 = AppUtils.dpToPxWithContext(5, context);
            int padding_1 = AppUtils.dpToPxWithContext(1, context);

            params1 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(100, context), AppUtils.dpToPxWithContext(100, context));
            layoutItem.setLayoutParams(params1);

            params2 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(80, context), AppUtils.dpToPxWithContext(80, context));
            params2.setMargins(padding_5, padding_5, padding_5, padding_5);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(params2);
            container.setPadding(padding_1, padding_1, padding_1, padding_1);

            params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params3.setMargins(padding_5 * 5, padding_5 * 5, padding_5 * 5, padding_5 * 5);
            addIcon.setLayoutParams(params3);

            MaskAddViewHolder maskAddViewHolder = new MaskAddViewHolder(layoutItem);
            maskAddViewHolder.container = container;
            maskAddViewHolder.addIcon = addIcon;

            holder = maskAddViewHolder;
        } else {
            // Mask tile: a 95dp outer frame, an 80dp container whose selector background follows
            // setSelected, and the mask view inset 15dp inside it.
            RelativeLayout.LayoutParams params1;
            RelativeLayout.LayoutParams params2;
            RelativeLayout.LayoutParams params3;

            RelativeLayout layoutItem = new RelativeLayout(context);
            RelativeLayout container = new RelativeLayout(context);
            final MaskAddedItemView maskView = new MaskAddedItemView(context, null, layer);
            final SafeImageView deleteButton = new SafeImageView(context);

            container.setBackground(context.getResources().getDrawable(R.drawable.border_orange_button_bgselector));

            deleteButton.setImageResource(R.drawable.sticker_delete);

            container.addView(maskView);
            layoutItem.addView(container);
            layoutItem.addView(deleteButton);

            int padding_5 = AppUtils.dpToPxWithContext(5, context);
            int padding_1 = AppUtils.dpToPxWithContext(1, context);

            params1 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(95, context), AppUtils.dpToPxWithContext(95, context));
            layoutItem.setLayoutParams(params1);

            params2 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(80, context), AppUtils.dpToPxWithContext(80, context));
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(params2);
            container.setPadding(padding_1, padding_1, padding_1, padding_1);

            params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params3.setMargins(padding_5 * 3, padding_5 * 3, padding_5 * 3, padding_5 * 3);
            maskView.setLayoutParams(params3);

            // params1 is reused here for the 15dp delete button pinned to the top-right of the
            // outer frame, after the frame already took the first params object.
            params1 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(15, context), AppUtils.dpToPxWithContext(15, context));
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteButton.setLayoutParams(params1);

            MaskViewHolder maskViewHolder = new MaskViewHolder(layoutItem);
            maskViewHolder.container = container;
            maskViewHolder.maskView = maskView;
            maskViewHolder.deleteButton = deleteButton;

            holder = maskViewHolder;
        }
        return holder;
    }

    /**
     * The fields are filled by onCreateViewHolder after construction, not by this constructor.
     */
    public class MaskViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public MaskAddedItemView maskView;
        public ImageView deleteButton;

        public MaskViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class MaskAddViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView addIcon;

        public MaskAddViewHolder(View itemView) {
            super(itemView);
        }
    }
}
