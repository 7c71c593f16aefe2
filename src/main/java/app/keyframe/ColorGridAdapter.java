package app.keyframe;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

/**
 * The colours of a gradient as a strip of swatches with an "add" cell at the end: tapping a
 * swatch edits that colour, tapping the add cell asks for a new one. Every change of the list
 * that is applied (not the silent loading) is reported to the colours-changed listener.
 */
public class ColorGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface GridListener {
        void onAddClick();

        void onEditClick(int position, int color);
    }

    public interface ColorsChangedListener {
        void onColorsChanged(List<Integer> colors);
    }

    public static final int TYPE_COLOR = 0;
    public static final int TYPE_ADD = 1;

    public final Context context;
    public final int itemSize;
    public final List<Integer> colorList = new ArrayList<>();
    public GridListener gridListener;
    public ColorsChangedListener colorsChangedListener;
    /** Swatches are drawn round instead of as rounded squares. */
    public boolean alternateMode;

    public ColorGridAdapter(Context context, int itemSize) {
        this.context = context;
        this.itemSize = itemSize;
    }

    public void setGridListener(GridListener listener) {
        this.gridListener = listener;
    }

    public void setColorsChangedListener(ColorsChangedListener listener) {
        this.colorsChangedListener = listener;
    }

    /** Appends a colour; with notifyChange the listener gets the new list. */
    public void addColor(int color, boolean notifyChange) {
        colorList.add(color);
        notifyDataSetChanged();
        if (notifyChange) {
            dispatchColorsChanged();
        }
    }

    public void replaceColor(int position, int color) {
        if (position < 0 || position >= colorList.size()) {
            return;
        }
        colorList.set(position, color);
        notifyItemChanged(position);
        dispatchColorsChanged();
    }

    public void dispatchColorsChanged() {
        if (colorsChangedListener != null) {
            colorsChangedListener.onColorsChanged(new ArrayList<>(colorList));
        }
    }

    @Override
    public int getItemCount() {
        return colorList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < colorList.size() ? TYPE_COLOR : TYPE_ADD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int margin = AppUtils.dpToPxWithContext(4, context);
        int cellSize = Math.max(1, itemSize / 2);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(cellSize, cellSize);
        params.setMargins(margin, margin, margin, margin);
        if (viewType == TYPE_ADD) {
            ImageView add = new ImageView(context);
            add.setImageResource(R.drawable.style_add);
            add.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            add.setLayoutParams(params);
            return new RecyclerView.ViewHolder(add) {
            };
        }
        View swatch = new View(context);
        swatch.setLayoutParams(params);
        return new RecyclerView.ViewHolder(swatch) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.itemView.setOnClickListener(v -> {
                if (gridListener != null) {
                    gridListener.onAddClick();
                }
            });
            return;
        }
        int color = colorList.get(position);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(color);
        if (alternateMode) {
            swatch.setShape(GradientDrawable.OVAL);
        } else {
            swatch.setCornerRadius(AppUtils.dpToPxWithContext(4, context));
        }
        holder.itemView.setBackground(swatch);
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (gridListener != null && at >= 0 && at < colorList.size()) {
                gridListener.onEditClick(at, colorList.get(at));
            }
        });
    }
}
