/*
 * RecyclerView adapter that shows sticker images in square cells sized from the screen width, each
 * loading its image URL from AppSetting. Holders are created from the sticker_item layout, bound
 * with layout params and an image URL per position, and have their drawable cleared when recycled.
 * An optional StickerItemClickListener receives the item view and bound position when an image is
 * tapped.
 */
package colorpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import analytics.AppSetting;

import app.util2.AppUtils;
import app.util2.BitmapUtils;

import com.elrirel.R;
import com.elrirel.data.MyStickerItem;

import java.util.ArrayList;
import java.util.List;

import layout.common.views.MyImageView;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
    public final String TAG = "MyStickerAdapter";
    public final int spanCount = 0;
    /**
     * Replaced by the constructor or setStickers; a null list yields an item count of zero.
     */
    public List<MyStickerItem> stickers = new ArrayList<>();
    public LayoutInflater inflater;
    public Context context;

    public interface StickerItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * Optional; when null, bound images get no click handler.
     */
    public StickerItemClickListener itemClickListener;
    /**
     * Holds the URL of the most recently bound item, overwritten on every bind.
     */
    public String imageUrl;

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * imageView is assigned by onCreateViewHolder after construction, so it can be null until
     * then.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        public MyImageView imageView;
        public StickerViewHolder(View itemView) {
            super(itemView);
        }

        public void clearImage() {
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
        }

        @Override
        public void finalize() throws Throwable {
            super.finalize();
            clearImage();
        }
    }

    public StickerAdapter(Context context1, List<MyStickerItem> data) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context1);
        }
        context = context1;
        this.stickers = data;
    }

    public void setStickers(List<MyStickerItem> stickers) {
        this.stickers = stickers;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        // A null entry is skipped and its holder is left as it was.
        MyStickerItem entry = stickers.get(position);
        if (entry != null) {
            imageUrl = AppSetting.getInstance().getStickerImageUrl(entry);
            if (holder.imageView != null) {
                int widthPx = BitmapUtils.getScreenSize(context).width;
                // Cells are a quarter of the screen width; if 20dp converts to 60px and 10dp to
                // 30px, a 1080px screen gives 270px cells, 210px images and 30px margins each
                // side, so four cells fill the row.
                int itemSizePx = widthPx / 4 ;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSizePx - AppUtils.dpToPxWithContext(20,context), itemSizePx - AppUtils.dpToPxWithContext(20,context));
                int margin = AppUtils.dpToPxWithContext(10,context);
                layoutParams.setMargins(margin,margin,margin,margin);
                holder.imageView.setLayoutParams(layoutParams);
                // The entry's byte size is passed along with the URL.
                holder.imageView.setImageUrl(imageUrl,null,false,entry.fileSizeInBytes);
            }
            if(itemClickListener != null) {
                // The position captured at bind time is what the listener receives.
                holder.imageView.setImageClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(holder.itemView,position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        if (stickers != null) {
            return stickers.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches it.
        View view = inflater.inflate(R.layout.sticker_item,parent,false);
        StickerViewHolder vh = new StickerViewHolder(view);
        vh.imageView = (MyImageView) view.findViewById(R.id.sticker_item_gif_id);
        return vh;
    }

    /**
     * Clearing the drawable keeps a reused holder from showing the previous sticker before its new
     * image loads.
     */
    @Override
    public void onViewRecycled(StickerViewHolder holder) {
        super.onViewRecycled(holder);
        holder.clearImage();
    }

    public void setItemClickListener(StickerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
