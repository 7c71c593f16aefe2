/*
 * KeyframeAddAction.undo posts this with a delay. It puts the original item's range back in the
 * scope list after the action's own range was removed.
 */
package layout.ae.ui.texteditlayout;

public class RefreshAfterUndo implements Runnable {
    public final KeyframeAddAction keyframeAction;

    public RefreshAfterUndo(KeyframeAddAction keyframeAction) {
        this.keyframeAction = keyframeAction;
    }

    @Override
    public void run() {
        keyframeAction.delayedAddAction.scopeListener.layout.scopeAdapter.addRange(keyframeAction.delayedAddAction.item.range);
    }
}
