package stripes;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.data.maker_entity.FontStripesItem;

import java.util.ArrayList;
import java.util.List;

import layout.common.views.MyImageView;

/**
 * The stripe textures a text can be filled with, as square tiles. With showEmptyItem a first
 * "none" tile stands for no stripe; a click on it reports onEmpty, a click on a stripe reports
 * that stripe. The clicked tile is highlighted.
 */
public class ImageSource extends RecyclerView.Adapter<ImageSource.TileHolder> {

    public interface OnItemClickListener {
        void onItemClick(FontStripesItem cover);
    }

    public interface OnEmptyListener {
        void onEmpty();
    }

    private static final int TILE_DP = 56;

    public final Context context;
    private final List<FontStripesItem> items = new ArrayList<>();
    private final boolean showEmptyItem;
    private OnItemClickListener itemClickListener;
    private OnEmptyListener emptyListener;
    private int selectedPosition = -1;

    public ImageSource(Context context, List<FontStripesItem> items, boolean showEmptyItem) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
        this.showEmptyItem = showEmptyItem;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnEmptyListener(OnEmptyListener listener) {
        this.emptyListener = listener;
    }

    private int offset() {
        return showEmptyItem ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size() + offset();
    }

    @NonNull
    @Override
    public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        int size = Math.round(TILE_DP * context.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        int margin = size / 14;
        lp.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(lp);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int pad = margin / 2;
        view.setPadding(pad, pad, pad, pad);
        return new TileHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TileHolder holder, int position) {
        holder.image.setBackgroundColor(position == selectedPosition ? Color.WHITE : Color.TRANSPARENT);
        final int itemIndex = position - offset();
        if (itemIndex < 0) {
            holder.image.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            holder.image.setImageDrawable(null);
            MyImageView.loadImageUrl(holder.image, items.get(itemIndex).getUri());
        }
        holder.image.setOnClickListener(v -> {
            int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION) {
                return;
            }
            int previous = selectedPosition;
            selectedPosition = clicked;
            if (previous >= 0) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(clicked);
            int index = clicked - offset();
            if (index < 0) {
                if (emptyListener != null) {
                    emptyListener.onEmpty();
                }
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(items.get(index));
            }
        });
    }

    public static class TileHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public TileHolder(@NonNull ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
