/*
 * Supplies a RecyclerView with square colour swatches, optionally led by a straw item at position
 * 0 and a ring item right after it. Every item is one SafeImageView of a single view type. Binding
 * maps the adapter position back to an index in colors by subtracting the leading items, and the
 * click handler repeats the same mapping to report the colour. The straw and ring items show
 * drawables on a transparent background and report Color.TRANSPARENT when clicked. Size and margin
 * are applied on every bind from itemWidth and margin.
 */
package colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.util.List;

import layout.common.SafeImageView;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<Integer> colors;
    public int itemWidth;
    public int margin;
    public OnColorClickListener listener;
    public boolean showStrawItem;
    public boolean showRingItem;
    public ColorAdapter(Context context, List<Integer>colors, int itemWidth, int margin, boolean showStrawItem, boolean showRingItem){
        this.context=context;
        this.colors=colors;
        this.itemWidth=itemWidth;
        this.margin=margin;
        this.showStrawItem=showStrawItem;
        this.showRingItem=showRingItem;
    }
    /**
     * This is the only view type getItemViewType returns, so onCreateViewHolder always takes its
     * first branch.
     */
    public final int viewType=0;
    @Override
    public int getItemViewType(int position) {
        return viewType;
    }
    @Override
    public int getItemCount(){
        // Adds one item for each enabled leading item; 5 colours with both enabled give 7.
        int count=0;
        if(showStrawItem) {
            count++;
        }
        if(showRingItem){
            count++;
        }
        return colors.size()+count;
    }
    public void setListener(OnColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position){
        if(holder instanceof ColorViewHolder) {
            ColorViewHolder h = (ColorViewHolder)holder;
            // With the straw shown, the colour index is the position minus 2 when the ring follows
            // it, and minus 1 otherwise; position 2 with both items maps to colors[0].
            if(showStrawItem){//first show straw item
                if (position == 0) {
                    h.getImage().setBackgroundColor(Color.TRANSPARENT);
                    h.getImage().setImageResource(R.drawable.straw_bt);
                } else if(position==1&&showRingItem){
                    h.getImage().setBackgroundColor(Color.TRANSPARENT);
                    h.getImage().setImageResource(R.drawable.color_ring);
                }
                else if(colors!=null&&colors.size()>0) {

                    int color = colors.get(position - (showRingItem?2:1));
                    // A colour value of 0, which equals Color.TRANSPARENT, shows the
                    // repeat_transparentbg drawable instead of a background; the branch without
                    // the straw sets such a value as a background like any other colour.
                    if (color == 0) {
                        h.getImage().setImageResource(R.drawable.repeat_transparentbg);
                    } else {
                        h.getImage().setBackgroundColor(color);
                    }
                }
            }
            else {
                if (colors != null && colors.size() > 0) {
                    // Without the straw, the ring takes position 0 when shown and colours start at
                    // 1; otherwise colours start at 0.
                    int offset=showRingItem?1:0;
                    if (position == 0&&offset==1) {
                        h.getImage().setBackgroundColor(Color.TRANSPARENT);
                        h.getImage().setImageResource(R.drawable.color_ring);
                    }
                    else {
                        int color = colors.get(position - offset);
                        h.getImage().setBackgroundColor(color);
                    }
                }
            }
            // A new click listener is set on each bind and captures this position, so the reported
            // position is the one the holder was last bound to.
            if(listener!=null) {
                h.getImage().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(showStrawItem){
                            if(position==0) {
                                listener.onColorClick(Color.TRANSPARENT,position);
                            }
                            else if(position==1&&showRingItem){
                                listener.onColorClick(Color.TRANSPARENT,position);
                            }
                            else {
                                listener.onColorClick(colors.get(position - (showRingItem?2:1)),position);
                            }
                        }
                        else {
                            int offset = showRingItem ? 1 : 0;

                            if (position == 0 && offset == 1) {
                                listener.onColorClick(Color.TRANSPARENT,position);
                            } else {
                                listener.onColorClick(colors.get(position - offset),position);
                            }

                        }

                    }
                });
            }
            // Size and margins go on the image itself, because each holder's item view is that
            // image.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(itemWidth,itemWidth);
            params.setMargins(margin,margin,margin,margin);
            h.getImage().setLayoutParams(params);
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //视图
        if(viewType==this.viewType) {
            ImageView view = new SafeImageView(context);
            ColorViewHolder holder = new ColorViewHolder(view);
            return holder;
        }
        // Any other view type gets null.
        return null;
    }
    public interface OnColorClickListener {
        void onColorClick(int color,int position);
    }
    /**
     * Binding a plain colour sets only the background, so clearing the drawable here keeps a
     * reused holder that showed the straw, ring or transparent image from still showing it.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ColorViewHolder) {
            ColorViewHolder colorHolder = (ColorViewHolder) holder;
            // 清理ImageView资源
            if (colorHolder.getImage() != null) {
                // 清除ImageView显示内容
                colorHolder.getImage().setImageBitmap(null);
            }
        }
    }
    /**
     * Holds the swatch; the item view and the image are the same view.
     */
    public class ColorViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public ColorViewHolder(ImageView itemView) {
            super(itemView);
            image = itemView;
        }

        /**
         * 获取视图
         */
        public ImageView getImage() {
            return image;
        }
    }


}
