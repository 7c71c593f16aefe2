/*
 * Feeds a RecyclerView with image-above-text buttons built from a list of ButtonItem label and
 * icon pairs. setItems replaces the backing list, and onCreateViewHolder builds one button per
 * holder, sized and colored from the adapter's fields. onBindViewHolder then copies an item's
 * label and icon into a reused button. Clicks go to the single OnItemClickListener, which receives
 * the button itself rather than a position.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;
import layout.common.views.MyImageAboveTextButton;

public class IconButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public int buttonSize;
    public final int viewType = 0;
    public OnItemClickListener clickListener;
    /**
     * Read only when a button is created, so changing it later leaves already built buttons in
     * their old color.
     */
    public int textColor = Color.BLACK;
    public ArrayList<ButtonItem> items = new ArrayList<>();

    public static class ButtonItem {
        public String label;
        public int iconResId;
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        public MyImageAboveTextButton button;

        public ButtonViewHolder(MyImageAboveTextButton button) {
            super(button);
            this.button = button;
        }

        public MyImageAboveTextButton getButton() {
            return button;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MyImageAboveTextButton button);
    }

    public IconButtonAdapter(Context context,int buttonSize) {
        this.context = context;
        // The given size is scaled by the AppUtils density factor and truncated by the int cast:
        // 45 at a factor of 1.5 gives 67.
        this.buttonSize = (int) (buttonSize * AppUtils.getDensity());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.clickListener = l;
    }

    public void setItems(List<ButtonItem> its) {
        // Copies the caller's elements into the adapter's own list, so later changes to the passed
        // list are not seen; a null list leaves the adapter empty.
        items.clear();
        if (its != null) {
            items.addAll(its);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ButtonViewHolder) {
            ButtonViewHolder goatSmallViewHolder = (ButtonViewHolder) holder;
            if (items != null && items.size() > 0) {
                ButtonItem item = items.get(position);
                if (item != null) {
                    if (!TextUtils.isEmpty(item.label)) {
                        goatSmallViewHolder.getButton().label.setText(item.label);
                        goatSmallViewHolder.getButton().label.setVisibility(View.VISIBLE);
                    }else{
                        // Views are reused, so a hidden label is shown again above when the
                        // next item has one.
                        goatSmallViewHolder.getButton().label.setVisibility(View.GONE);
                    }
                    // The icon resource id is also stored on the button, so a click listener,
                    // which only gets the button, can tell which item's icon was pressed.
                    goatSmallViewHolder.getButton().counter = item.iconResId;
                    goatSmallViewHolder.getButton().icon.setImageResource(item.iconResId);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        RecyclerView.ViewHolder holder = null;
        // getItemViewType always returns viewType, so this branch is taken for every holder; any
        // other type would yield a null holder.
        if (viewType == this.viewType) {
            MyImageAboveTextButton button = new MyImageAboveTextButton(context, this.buttonSize);
            button.setTextColor(textColor);
            holder = new ButtonViewHolder(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof MyImageAboveTextButton) {
                        MyImageAboveTextButton button = (MyImageAboveTextButton) v;
                        if (clickListener != null) {
                            clickListener.onItemClick(button);
                        }
                    }

                }
            });
        }
        return holder;
    }

}
