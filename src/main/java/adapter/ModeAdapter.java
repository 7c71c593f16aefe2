package adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.mode.MyImageManage;

import java.util.List;

import app.ui.ModeSelectListener;
import app.util2.AppUtils;

/**
 * The horizontal list of blend modes: each row shows the mode's thumbnail over its name. The
 * selected mode is drawn selected; a tap selects the mode and hands its index to the listener.
 */
public class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeViewHolder> {

    public static class ModeItem {
        public final String thumbUri;
        public final String name;
        public final Object tag;

        public ModeItem(String thumbUri, String name, Object tag) {
            this.thumbUri = thumbUri;
            this.name = name;
            this.tag = tag;
        }
    }

    public static class ModeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumb;
        public final TextView name;

        public ModeViewHolder(@NonNull View itemView, ImageView thumb, TextView name) {
            super(itemView);
            this.thumb = thumb;
            this.name = name;
        }
    }

    public final Context context;
    public final List<ModeItem> items;
    /** Thumbnail size in dp. */
    public final int thumbWidth;
    public final int thumbHeight;
    public int selectedPosition = -1;
    public ModeSelectListener listener;

    public ModeAdapter(Context context, List<ModeItem> items, int thumbWidth, int thumbHeight) {
        this.context = context;
        this.items = items;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
    }

    public void setOnModeSelectListener(ModeSelectListener listener) {
        this.listener = listener;
    }

    /** Only the rows of the old and the new selection are redrawn. */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old < items.size()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < items.size() && position != old) {
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public ModeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = AppUtils.dpToPxWithContext(4, context);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(thumb, new LinearLayout.LayoutParams(AppUtils.dpToPxWithContext(thumbWidth, context),
                AppUtils.dpToPxWithContext(thumbHeight, context)));

        TextView name = new TextView(context);
        name.setTextSize(10);
        name.setGravity(Gravity.CENTER);
        row.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ModeViewHolder(row, thumb, name);
    }

    @Override
    public void onBindViewHolder(@NonNull ModeViewHolder holder, int position) {
        ModeItem item = items.get(position);
        MyImageManage.displayImage(item.thumbUri, holder.thumb, null);
        holder.name.setText(item.name);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getBindingAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            setSelectedPosition(index);
            if (listener != null) {
                listener.onModeSelected(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
