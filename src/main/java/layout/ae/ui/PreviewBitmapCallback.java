/*
 * Receives a rendered preview bitmap. A null or recycled bitmap reports false to the optional
 * callback at once. Otherwise the bitmap goes to PreviewBitmapRunnable on the network pool, which
 * checks it and saves it to path.
 */
package layout.ae.ui;

import android.graphics.Bitmap;

import app.async.BitmapCallback;

import app.util2.ThreadPools;

import app.callback.ActionCallback;

public class PreviewBitmapCallback implements BitmapCallback<Bitmap> {

	public final EditorActivity activity;
	public final ActionCallback callback;
	public final String path;

	public PreviewBitmapCallback(EditorActivity activity, ActionCallback callback, String path) {
		this.activity = activity;
		this.callback = callback;
		this.path = path;
	}

	@Override
	public void doAction(Bitmap o) {
		if (o == null || o.isRecycled()) {
			if (callback != null) {
				callback.doAction(false);
			}
			return;
		}

		ThreadPools.executeOnNetworkPool(new PreviewBitmapRunnable(this, o));
	}
}
