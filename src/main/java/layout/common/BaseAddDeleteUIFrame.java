/*
 * Shows a titled screen with a horizontal strip of item thumbnails ending in an "add" cell, and a
 * second horizontal strip of action buttons for whichever item is selected. Subclasses supply the
 * items, the thumbnails or labels, the per-item actions and the add, hide and delete decisions.
 * Selection is tracked by three fields kept in step: the index, the item and the view holder of
 * the highlighted cell. Each change to the items runs through selectItem, which rebuilds the
 * action strip through updateMenuItems. Thumbnails are rendered off the main thread by
 * BitmapLoadTask and applied by BitmapSetTask.
 */
package layout.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.viewstack.ViewStack;

import com.elrirel.R;
import com.zhy.adapter.recyclerview.CommonAdapter;

import app.select.SpacingDecoration;
import app.util2.AppUtils;
import app.util2.ListUtils;
import app.util2.ThreadPools;
import app.async.HideListener;
import app.async.Predicate;
import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BaseAddDeleteUIFrame<T> extends FrameLayout implements ViewStack.Screen {
    public TextView titleView;
    public RecyclerView previewList;
    public ItemAdapter previewAdapter;
    public RecyclerView actionMenuList;
    public CommonAdapter<MenuItem2<T>> actionAdapter;
    public List<T> items = new ArrayList<>();
    /**
     * -1 means nothing is selected. It is kept in step with selectedItem and selectedHolder by
     * selectItem, setItems and removeItem.
     */
    public int selectedIndex = -1;
    /**
     * This can be null while an item is selected, because the cell may not be laid out yet.
     * onBindViewHolder fills it in when that cell is bound.
     */
    public ItemViewHolder selectedHolder;
    public T selectedItem;
    /**
     * 80 dp converted to pixels. It is the side of each thumbnail cell and the width and height
     * passed to renderBitmap.
     */
    public static final int ITEM_SIZE = (int) (80 * AppUtils.getDensity());
    public List<MenuItem2<T>> menuItems = new ArrayList<>();
    /**
     * When true, selecting the already selected item clears the selection instead of reselecting
     * it.
     */
    public boolean allowDeselect = false;

    public BaseAddDeleteUIFrame(@NonNull Context context, String title) {
        super(context);
        // initView has to run first because it is what assigns titleView.
        initView(context);
        titleView.setText(title);
    }

    public BaseAddDeleteUIFrame(@NonNull Context context, int text_id) {
        super(context);
        initView(context);
        titleView.setText(text_id);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public Object getIdentifier() {
        return null;
    }

    public boolean isTextOnly(T item) {
        return false;
    }

    /**
     * Called on every selection change. The result is compared by label with the current buttons,
     * so it may return a fresh list each time.
     */
    public abstract List<MenuItem2<T>> buildMenuItems(T t);

    public void initView(Context context) {
        inflate(context, R.layout.add_delete_menu_container, this);
        titleView = findViewById(R.id.title_textview);
        ImageView imageView = findViewById(R.id.hide_bt);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHideClick();
            }
        });
        previewList = findViewById(R.id.previewcontainer);
        actionMenuList = findViewById(R.id.actionmenucontainer);
        initPreview();
        initActionMenu();
    }

    public abstract void onAddClick();

    public abstract void onHideClick();

    public abstract boolean canDelete(T item);

    public void initPreview() {
        previewAdapter = new ItemAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        previewList.setLayoutManager(layoutManager);
        previewList.setItemAnimator(null);
        previewList.setAdapter(previewAdapter);
    }

    public void initActionMenu() {
        // The adapter is handed menuItems itself, so the list is always cleared and refilled in
        // place and then notified, never replaced.
        actionAdapter = new TextItemAdapter<>(this, getContext(), R.layout.recycleview_text_item, menuItems);
        actionMenuList.setAdapter(actionAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        actionMenuList.setLayoutManager(layoutManager);
        SpacingDecoration decoration = new SpacingDecoration((int) (16 * AppUtils.getDensity()), 0);
        actionMenuList.addItemDecoration(decoration);
        actionMenuList.setItemAnimator(null);
    }

    public void setItems(List<T> _items) {
        // If the new list holds equal elements in the same order, nothing changes and the current
        // selection is kept as it is.
        if (_items.size() == items.size()) {
            boolean same = true;
            for (int i = 0; i < items.size(); i++) {
                if (!Objects.equals(items.get(i), _items.get(i))) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }
        // The selection is carried across by value. Example: items [A,B,C] with B selected, then
        // setItems([C,B]) selects B at index 1, while setItems([D]) falls back to index 0.
        T selectItem = null;
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            selectItem = items.get(selectedIndex);
        }
        items.clear();
        items.addAll(_items);
        if (previewAdapter != null) {
            previewAdapter.notifyDataSetChanged();
        }
        if (items.size() > 0) {
            int s0 = 0;
            if (selectItem != null) {
                s0 = items.indexOf(selectItem);
            }
            if (s0 < 0) {
                s0 = 0;
            }
            // Clearing this first stops selectItem from treating the reselection as a second tap
            // and deselecting when allowDeselect is set.
            selectedItem = null;
            selectItem(items.get(s0));
        } else {
            // With no items, all selection state and the action buttons are cleared.
            selectedIndex = -1;
            selectedItem = null;
            selectedHolder = null;
            menuItems.clear();
            actionAdapter.notifyDataSetChanged();
        }
    }

    public void addItem(T item) {
        int selectItem = -1;
        // A duplicate is not added again, but it still goes on to be selected below.
        if (items.indexOf(item) < 0) {
            items.add(item);
            if (previewAdapter != null) {
                previewAdapter.notifyDataSetChanged();
            }
            selectItem = items.size() - 1;
        }
        // This skips reselecting an item that is already selected, so that adding it again does
        // not toggle it off under allowDeselect.
        if (!(selectedItem == item && allowDeselect)) {
            selectItem(item);
        }
    }

    public void removeItem(T item) {
        int index = items.indexOf(item);
        if (index < 0 || index >= items.size()) {
            return;
        }
        T selected = null;
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            selected = items.get(selectedIndex);
        }
        // The subclass can veto deletion. In that case the list and the selection stay untouched.
        if (!canDelete(items.get(index))) {
            return;
        }
        if (index < items.size()) {
            items.remove(index);
        }
        previewAdapter.notifyDataSetChanged();
        //如果当前选中的是被删除的
        if (index == selectedIndex || selected == null) {
            // If the selected item was removed, or nothing was selected, the previous neighbour is
            // selected, otherwise index 0. Example: in [A,B,C] with C selected, removing C gives
            // _sel 1, so B is selected. Removing A while A is selected gives _sel -1, so the new
            // first item is selected.
            int s0 = 0;
            int _sel = selectedIndex - 1;
            selectedIndex = -1;
            selectedHolder = null;
            if (_sel >= 0 && _sel < items.size()) {
                s0 = _sel;
            }
            if (items.size() > 0) {
                selectItem(items.get(s0));
            } else {
                //同步清空按钮
                menuItems.clear();
                actionAdapter.notifyDataSetChanged();
            }
        } else {
            //选中的没有被删除，那么重新设置以下选中项
            selectedIndex = items.indexOf(selected);
            // The surviving item's index may have shifted. selectedItem is nulled so selectItem
            // re-highlights the item rather than toggling it off.
            selectedItem = null;
            selectItem(selected);
        }
    }

    public void refreshActions() {
        actionAdapter.notifyDataSetChanged();
    }

    /**
     * A null item means no selection. The buttons are then replaced with whatever
     * ListUtils.getScratchList returns.
     */
    public void updateMenuItems(T item) {
        if (item == null) {
            menuItems.clear();
            menuItems.addAll(ListUtils.getScratchList());
            actionAdapter.notifyDataSetChanged();
            return;
        }
        List<MenuItem2<T>> _mtItems = buildMenuItems(item);
        // The adapter is only notified when the button labels differ, because MenuItem2 equality
        // compares labels only. When the labels match, the existing MenuItem2 objects stay in the
        // list.
        if (menuItems.size() != _mtItems.size()) {
            menuItems.clear();
            menuItems.addAll(_mtItems);
            actionAdapter.notifyDataSetChanged();
        } else {
            boolean same = true;
            for (int i = 0; i < menuItems.size(); i++) {
                if (!menuItems.get(i).equals(_mtItems.get(i))) {
                    same = false;
                    break;
                }
            }
            if (!same) {
                menuItems.clear();
                menuItems.addAll(_mtItems);
                actionAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Items absent from the list leave the selection fields as they were, except that selectedItem
     * is set to null.
     */
    public void selectItem(T item) {
        int index = items.indexOf(item);
        if (index < 0 || index >= items.size()) {
            selectedItem = null;
            return;
        }
        //取消选中
        if (selectedItem == item && allowDeselect) {
            // The match is by reference (==), not equals, so an equal but distinct object counts
            // as a new selection.
            selectedItem = null;
            selectedIndex = -1;
            if (selectedHolder != null) {
                selectedHolder.container.setSelected(false);
                selectedHolder = null;
            }
            updateMenuItems(null);
            return;
        }
        selectedItem = item;
        // The old cell is unhighlighted only when the index changes. Re-selecting the same index
        // keeps its highlight.
        if (selectedHolder != null && selectedIndex != index) {
            selectedHolder.container.setSelected(false);
        }
        // This returns null for cells that are off screen or not yet laid out. onBindViewHolder
        // then applies the highlight from selectedIndex when the cell is bound.
        ItemViewHolder holder = (ItemViewHolder) previewList.findViewHolderForAdapterPosition(index);
        if (holder != null) {
            holder.container.setSelected(true);
        }
        selectedHolder = holder;
        selectedIndex = index;
        updateMenuItems(items.get(index));
    }

    public String getItemLabel(T item) {
        return null;
    }

    public boolean isEditable(T item) {
        return true;
    }

    public Bitmap renderBitmap(int w, int h, T item) {
        return null;
    }

    public void refreshPreview() {
        previewAdapter.notifyDataSetChanged();
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Adapter for the thumbnail strip. It always shows one cell more than there are items.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // The extra last position is the add button. Example: 3 items give a count of 4, and
            // position 3 is the add cell.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            //最后一项为添加按钮
            return position == items.size() ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 is the add cell: a 100 dp box holding an ITEM_SIZE rounded square with a
            // plus icon.
            if (viewType == 1) {
                RelativeLayout container = new RelativeLayout(getContext());
                RelativeLayout real_cont = new RelativeLayout(getContext());
                SafeImageView imageView = new SafeImageView(getContext(), null);
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.button_round_solid_bg);
                real_cont.setBackground(drawable);
                imageView.setImageResource(R.drawable.image_add_white);
                real_cont.addView(imageView);
                container.addView(real_cont);
                int p0 = AppUtils.dpToPxWithContext(5, getContext());
                int p1 = AppUtils.dpToPxWithContext(1, getContext());
                RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(100, getContext()), AppUtils.dpToPxWithContext(100, getContext()));
                container.setLayoutParams(layoutParams0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ITEM_SIZE, ITEM_SIZE);
                layoutParams.setMargins(p0, p0, p0, p0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                real_cont.setLayoutParams(layoutParams);
                real_cont.setPadding(p1, p1, p1, p1);
                MarginLayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // This makes the icon inset 25 dp on each side (5 times the 5 dp margin).
                p0 = 5 * p0;
                imageParams.setMargins(p0, p0, p0, p0);
                imageView.setLayoutParams(imageParams);
                ItemViewHolder holder = new ItemViewHolder(container);
                holder.container = real_cont;
                holder.imageView = imageView;
                holder.isAddButton = true;
                return holder;
            } else {
                RelativeLayout container = new RelativeLayout(getContext());
                RelativeLayout real_cont = new RelativeLayout(getContext());
                SafeImageView imageView = new SafeImageView(getContext());
                TextView textView = new TextView(getContext());
                textView.setTextColor(getResources().getColor(R.color.text));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(AppUtils.pxToDp(16));
                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                SafeImageView deleteIcon = new SafeImageView(getContext());
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.border_orange_button_bgselector);
                real_cont.setBackground(drawable);
                deleteIcon.setImageResource(R.drawable.sticker_delete);
                real_cont.addView(imageView);
                container.addView(real_cont);
                container.addView(deleteIcon);
                container.addView(textView);
                // Item cell: a 95 dp box holding an ITEM_SIZE square. The square holds the image
                // inset 9 dp, with a text label and a delete badge laid over the box.
                int p0 = AppUtils.dpToPxWithContext(3, getContext());
                int p1 = AppUtils.dpToPxWithContext(1, getContext());
                RelativeLayout.LayoutParams lp_small = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(95, getContext()), AppUtils.dpToPxWithContext(95, getContext()));
                container.setLayoutParams(lp_small);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ITEM_SIZE, ITEM_SIZE);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                real_cont.setLayoutParams(layoutParams);
                real_cont.setPadding(p1, p1, p1, p1);
                MarginLayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                imageParams.setMargins(p0 * 3, p0 * 3, p0 * 3, p0 * 3);
                imageView.setLayoutParams(imageParams);
                MarginLayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                textParams.setMargins(p0, p0, p0, p0);
                textView.setLayoutParams(textParams);
                // The delete badge is 15 dp and pinned to the top-right of the outer box.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(15, getContext()), AppUtils.dpToPxWithContext(15, getContext()));
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                deleteIcon.setLayoutParams(lp);
                ItemViewHolder holder = new ItemViewHolder(container);
                holder.container = real_cont;
                holder.imageView = imageView;
                holder.deleteIcon = deleteIcon;
                holder.textView = textView;
                // The label starts hidden. onBindViewHolder shows either the label or the image,
                // depending on isTextOnly.
                textView.setVisibility(View.GONE);
                holder.isAddButton = false;
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            ItemViewHolder holder = (ItemViewHolder) holder1;
            if (holder.isAddButton) {
                holder.container.setSelected(false);
                holder.container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddClick();
                    }
                });
            } else {
                T item = items.get(position);
                // Holders are recycled, so the listeners below and the thumbnail tasks read
                // boundPosition at the time they run rather than the position captured here.
                holder.boundPosition = position;
                if (holder.imageView != null) {
                    // The highlight is restored from selectedIndex on every bind, which is also
                    // where a selected cell that was off screen gets its selectedHolder.
                    if (selectedIndex == position) {
                        selectedHolder = holder;
                        holder.container.setSelected(true);
                    } else {
                        holder.container.setSelected(false);
                    }
                    if (!isTextOnly(item)) {
                        holder.textView.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        loadThumbnail(holder, item, position);
                    } else {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.imageView.setVisibility(View.GONE);
                        holder.textView.setText(getItemLabel(item));
                    }
                    holder.container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.boundPosition >= 0 && holder.boundPosition < items.size()) {
                                T item = items.get(holder.boundPosition);
                                if (item != null) {
                                    selectItem(item);
                                }
                            }
                        }
                    });
                    // Non-editable items keep the badge's space (INVISIBLE) and have their delete
                    // listener removed.
                    boolean editable = isEditable(item);
                    if (editable) {
                        holder.deleteIcon.setVisibility(VISIBLE);
                        holder.deleteIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.boundPosition >= 0 && holder.boundPosition < items.size()) {
                                    T item = items.get(holder.boundPosition);
                                    if (item != null) {
                                        removeItem(item);
                                    }
                                }
                            }
                        });
                    } else {
                        holder.deleteIcon.setVisibility(INVISIBLE);
                        holder.deleteIcon.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * The bitmap is rendered on a background pool. The result is applied only if the holder is
     * still bound to index when it arrives.
     */
    public void loadThumbnail(final ItemViewHolder holder, final T item, final int index) {
        ThreadPools.submitToFiveThreadPool(new BitmapLoadTask(this, item, holder, index));
    }

    /**
     * container is the inner square that shows the selection and takes clicks, not itemView.
     * boundPosition is the item index last bound, and it is not updated for the add cell.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public boolean isAddButton = false;
        public ImageView imageView;
        public ImageView deleteIcon;
        public TextView textView;
        public int boundPosition;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * A button in the action strip. Two buttons are equal when their labels match, whatever their
     * action, refresher or check.
     */
    public static class MenuItem2<T> {
        public String label;
        public HideListener refresher;
        public ActionCallback<T> action;
        public Predicate<Boolean, T> checkFunc;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MenuItem2)) return false;

            MenuItem2<?> menuItem2 = (MenuItem2<?>) o;

            // Only the label is compared, and hashCode matches this by hashing the label alone.
            if (label != null ? !label.equals(menuItem2.label) : menuItem2.label != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = label != null ? label.hashCode() : 0;

            return result;
        }
    }
}
