/*
 * Hide listener given to each action button as its refresher. Each hide posts a RefreshRunnable to
 * the main thread.
 */
package layout.common;

import app.async.HideListener;
import app.util2.ThreadPools;

class RefreshCallback implements HideListener {
    final TextItemAdapter adapter;

    public RefreshCallback(TextItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onHide() {
        ThreadPools.postOnMain(new RefreshRunnable(this));
    }
}
