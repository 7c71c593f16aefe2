/*
 * KeyframeAddAction.perform posts this with a delay. It adds that action's range back to the scope
 * list after the old item's row was removed.
 */
package layout.ae.ui.texteditlayout;

public class RefreshAfterPerform implements Runnable {
    public final KeyframeAddAction keyframeAction;

    public RefreshAfterPerform(KeyframeAddAction keyframeAction) {
        this.keyframeAction = keyframeAction;
    }

    @Override
    public void run() {
        keyframeAction.delayedAddAction.scopeListener.layout.scopeAdapter.addRange(keyframeAction.range);
    }
}
