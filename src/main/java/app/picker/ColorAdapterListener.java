/*
 * Handles add and edit taps from the color grid in DialogHelper.showGradientDialog. Each tap logs
 * a UI action and opens DialogHelper.showColorPicker. Adding starts the picker at opaque black and
 * appends the result through ColorSelectCallbackAlt; editing starts at the tapped color and
 * replaces it.
 */
package app.picker;

import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;

import app.callback.ActionCallback;

import app.config.MakerHub;

import app.keyframe.ColorGridAdapter;

public class ColorAdapterListener implements ColorGridAdapter.GridListener {
    public final ColorGridAdapter adapter;
    public final RecyclerView recyclerView;

    public ColorAdapterListener(ColorGridAdapter adapter, RecyclerView recyclerView) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;

    }

    @Override
    public void onAddClick() {
        AnalyticsTracker.INSTANCE.sendUiAction("","");
        DialogHelper.showColorPicker(MakerHub.getCurrentActivity(), 0xFF000000, new ColorSelectCallbackAlt(this));
    }

    @Override
    public void onEditClick(final int position, int color) {
        AnalyticsTracker.INSTANCE.sendUiAction("","");
        DialogHelper.showColorPicker(MakerHub.getCurrentActivity(), color, new ActionCallback() {
            @Override
            public void doAction(Object data) {
                int nColor = (Integer)data;
                // position was captured as final when the picker opened, so the entry the user
                // tapped is the one replaced.
                adapter.replaceColor(position, nColor);
            }
        });
    }
}
