package app.select;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.async.HideListener;
import app.callback.ActionCallback;
import app.util2.AppUtils;

/**
 * A dialog that lists items to pick up to maxSelect of them (with one, a tap replaces the pick).
 * OK hands the picked values, in list order, to the callback; cancel runs the cancel listener.
 * Picked rows show a check mark when showSelectedIcon is on; unpicked rows show an empty box
 * when showUnselected is on.
 */
public class MultiSelectDialog<T> {

    public static class SelectItem<T> {
        public final T value;
        public final String title;
        public final Drawable icon;
        public boolean selected;

        public SelectItem(T value, String title, Drawable icon) {
            this.value = value;
            this.title = title;
            this.icon = icon;
        }
    }

    public final Context context;
    public final List<SelectItem<T>> items;
    public final ActionCallback<List<T>> onConfirm;
    public final int maxSelect;
    public final HideListener onCancel;
    public String message;
    public boolean showUnselected = true;
    public boolean showSelectedIcon = true;

    public MultiSelectDialog(Context context, List<SelectItem<T>> items, ActionCallback<List<T>> onConfirm,
                             int maxSelect, HideListener onCancel) {
        this.context = context;
        this.items = items;
        this.onConfirm = onConfirm;
        this.maxSelect = Math.max(1, maxSelect);
        this.onCancel = onCancel;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowUnselected(boolean showUnselected) {
        this.showUnselected = showUnselected;
    }

    public void setShowSelectedIcon(boolean showSelectedIcon) {
        this.showSelectedIcon = showSelectedIcon;
    }

    /** Toggles an item; with one pick allowed the others are cleared, beyond maxSelect nothing changes. */
    public void toggle(int position) {
        SelectItem<T> item = items.get(position);
        if (item.selected) {
            item.selected = false;
            return;
        }
        if (maxSelect == 1) {
            for (SelectItem<T> other : items) {
                other.selected = false;
            }
        } else if (getSelectedValues().size() >= maxSelect) {
            return;
        }
        item.selected = true;
    }

    public List<T> getSelectedValues() {
        List<T> values = new ArrayList<>();
        for (SelectItem<T> item : items) {
            if (item.selected) {
                values.add(item.value);
            }
        }
        return values;
    }

    public AlertDialog show() {
        ListView list = new ListView(context);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = convertView instanceof CheckedTextView
                        ? (CheckedTextView) convertView : new CheckedTextView(context);
                int padding = AppUtils.dpToPxWithContext(16, context);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                SelectItem<T> item = items.get(position);
                row.setText(item.title);
                row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
                row.setChecked(item.selected);
                if (item.selected) {
                    row.setCheckMarkDrawable(showSelectedIcon ? android.R.drawable.checkbox_on_background : 0);
                } else {
                    row.setCheckMarkDrawable(showUnselected ? android.R.drawable.checkbox_off_background : 0);
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            toggle(position);
            adapter.notifyDataSetChanged();
        });
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(message)
                .setView(list)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (onConfirm != null) {
                        onConfirm.doAction(getSelectedValues());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (onCancel != null) {
                        onCancel.onHide();
                    }
                })
                .setOnCancelListener(d -> {
                    if (onCancel != null) {
                        onCancel.onHide();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
