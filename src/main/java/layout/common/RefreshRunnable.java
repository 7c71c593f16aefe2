/*
 * Main-thread step that asks the action adapter to rebind the position equal to
 * frame.selectedIndex.
 */
package layout.common;

class RefreshRunnable implements Runnable {
    private final RefreshCallback callback;

    public RefreshRunnable(RefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs only while that index is within frame.items, so nothing happens with no selection.
        if (callback.adapter.frame.selectedIndex >= 0 && callback.adapter.frame.selectedIndex < callback.adapter.frame.items.size()) {
            callback.adapter.notifyItemChanged(callback.adapter.frame.selectedIndex);//刷新当前项
        }
    }
}
