/*
 * Receives a color picked after ColorAdapterListener's add tap, appends it to that listener's
 * adapter, then scrolls to the new last item.
 */
package app.picker;

import app.callback.ActionCallback;

public class ColorSelectCallbackAlt implements ActionCallback {
    public final ColorAdapterListener owner;

    public ColorSelectCallbackAlt(ColorAdapterListener owner) {
        this.owner = owner;
    }

    @Override
    public void doAction(Object data) {
        int nColor = (Integer)data;
        owner.adapter.addColor(nColor, true);
        owner.recyclerView.scrollToPosition(owner.adapter.getItemCount() - 1);
    }
}
