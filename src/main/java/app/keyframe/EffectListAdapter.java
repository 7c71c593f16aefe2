package app.keyframe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.anim.TimeEffect;
import app.recycler2.CommonViewHolder;
import app.util2.CancelToken;
import app.util2.ThreadPools;
import callback.ResultCallback;
import layout.ae.ui.layer.ThumbRangeView;
import layout.ae.ui.special_effect.EffectRegistry;
import layout.ae.ui.special_effect.SpecialEffectItem;

/**
 * The time effects added to a layer, as tiles: each shows the effect's preview and name, the
 * selected one is framed and carries a delete button, and one trailing "add" tile asks for a new
 * effect. A click on the selected tile is reported as a second click.
 */
public class EffectListAdapter extends RecyclerView.Adapter<CommonViewHolder> {

    /** One added effect: the effect on the layer, its catalogue item and its range on the strip. */
    public static class EffectEntry {
        public TimeEffect effect;
        public SpecialEffectItem item;
        public ThumbRangeView.Item range;
    }

    public interface EffectListListener {
        void onAddClicked();

        void onItemClicked(EffectEntry entry, boolean clickedSameEntry);

        void onItemDeleted(EffectEntry entry);
    }

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_ADD = 1;

    public final Context context;
    public final Layer layer;
    private final List<EffectEntry> items = new ArrayList<>();
    /** Index into items of the selected entry; -1 when none. */
    private int selectedIndex = -1;
    private EffectListListener listener;

    public EffectListAdapter(Context context, Layer layer) {
        this.context = context;
        this.layer = layer;
    }

    public void setListener(EffectListListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the entries. The selected entry stays selected while it is still listed; otherwise
     * the first entry is selected, or none when the list is empty.
     */
    public void setItems(List<? extends EffectEntry> entries) {
        EffectEntry selected = getSelectedItem();
        items.clear();
        if (entries != null) {
            items.addAll(entries);
        }
        int index = selected != null ? items.indexOf(selected) : -1;
        selectedIndex = index >= 0 ? index : (items.isEmpty() ? -1 : 0);
        notifyDataSetChanged();
    }

    public List<EffectEntry> getItems() {
        return new ArrayList<>(items);
    }

    /** Selects the entry at index; an index outside the list clears the selection. */
    public void setSelectedIndex(int index) {
        selectedIndex = index >= 0 && index < items.size() ? index : -1;
        notifyDataSetChanged();
    }

    public void setSelectedItem(EffectEntry entry) {
        setSelectedIndex(items.indexOf(entry));
    }

    public EffectEntry getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : null;
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_ADD;
    }

    @NonNull
    @Override
    public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return CommonViewHolder.create(context, parent, R.layout.effect_list_entry);
    }

    @Override
    public void onBindViewHolder(@NonNull final CommonViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ADD) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.image_add_white);
            holder.setText2(R.id.name, context.getString(R.string.add));
            holder.setBackgroundColor2(R.id.mask_view, 0);
            holder.setVisible(R.id.delete, false);
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClicked();
                    }
                }
            });
            return;
        }
        final EffectEntry entry = items.get(position);
        final boolean selected = position == selectedIndex;
        holder.setImageDrawable2(R.id.iv_icon, null);
        holder.setText2(R.id.name, entry.item != null ? entry.item.getShowName(context, layer) : "");
        if (selected) {
            holder.setBackgroundResource2(R.id.mask_view, R.drawable.imageview_border);
        } else {
            holder.setBackgroundColor2(R.id.mask_view, 0);
        }
        holder.setVisible(R.id.delete, selected);
        holder.setOnClickListener2(R.id.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDeleted(entry);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = items.indexOf(entry);
                if (index < 0) {
                    return;
                }
                boolean same = index == selectedIndex;
                if (!same) {
                    setSelectedIndex(index);
                }
                if (listener != null) {
                    listener.onItemClicked(entry, same);
                }
            }
        });
        if (entry.item != null) {
            // Previews load off the UI thread; a holder rebound to another entry meanwhile keeps
            // its own image.
            holder.itemView.setTag(entry);
            EffectRegistry.getInstance().loadPreview(context, layer, entry.item, new CancelToken(),
                    new ResultCallback<Drawable, SpecialEffectItem>() {
                        @Override
                        public void onResult(final Drawable result, SpecialEffectItem item) {
                            ThreadPools.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.itemView.getTag() == entry) {
                                        holder.setImageDrawable2(R.id.iv_icon, result);
                                    }
                                }
                            });
                        }
                    });
        }
    }
}
