package app.ui;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of views of which one at a time is selected, like tabs or radio options. Clicking a view
 * selects it: the previous one is unselected and told so, the new one is told it was selected, and
 * a click on the selected view reports a reselection.
 */
public class SelectGroup {

    public interface ClickStateListener {
        void onSelected();

        default void onReselected() {
        }

        default void onUnselected() {
            onDeselected();
        }

        default void onDeselected() {
        }
    }

    private final Map<View, ClickStateListener> items = new LinkedHashMap<>();
    private View selectedItem;

    /**
     * Adds view to the group and makes a click on it select it.
     */
    public void addItem(View view, ClickStateListener listener) {
        items.put(view, listener);
        view.setOnClickListener(this::select);
    }

    public void add(View view, ClickStateListener listener) {
        addItem(view, listener);
    }

    public View getSelectedItem() {
        return selectedItem;
    }

    /**
     * Selects view; a view that is not in the group (or null) is ignored.
     */
    public void select(View view) {
        ClickStateListener listener = view == null ? null : items.get(view);
        if (listener == null) {
            return;
        }
        if (view == selectedItem) {
            listener.onReselected();
            return;
        }
        View previous = selectedItem;
        selectedItem = view;
        if (previous != null) {
            previous.setSelected(false);
            ClickStateListener previousListener = items.get(previous);
            if (previousListener != null) {
                previousListener.onUnselected();
            }
        }
        view.setSelected(true);
        listener.onSelected();
    }
}
