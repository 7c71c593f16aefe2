/*
 * Receives a color picked after GradientAdapterListener's add tap, appends it to that listener's
 * adapter, then scrolls to the new last item.
 */
package app.picker;

import app.callback.ActionCallback;

public class ColorSelectCallback implements ActionCallback {
    public final GradientAdapterListener owner;

    public ColorSelectCallback(GradientAdapterListener owner) {
        this.owner = owner;
    }

    @Override
    public void doAction(Object data) {
        int nColor = (Integer)data;
        owner.adapter.addColor(nColor, true);
        owner.recyclerView.scrollToPosition(owner.adapter.getItemCount() - 1);
    }
}
