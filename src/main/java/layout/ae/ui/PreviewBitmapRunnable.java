/*
 * Saves a scaled preview image for the current work and reports true or false to the optional
 * callback.
 */
package layout.ae.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

import layout.aftereffects.ui.works.WorkUtils;

import app.util2.BitmapUtils;

public class PreviewBitmapRunnable implements Runnable {

	public final PreviewBitmapCallback listener;
	public final Bitmap bitmap;

	public PreviewBitmapRunnable(PreviewBitmapCallback listener, Bitmap bitmap) {
		this.listener = listener;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		final Rect rect = BitmapUtils.getNonTransparentRect(bitmap);

		// an empty preview is not saved
		if (rect.width() <= 1) {
			if (listener.callback != null) {
				listener.callback.doAction(false);
			}
			return;
		}

		// The image is scaled to fit within 400 by 400 pixels before it is written as PNG.
		Bitmap scaled = BitmapUtils.scaleFitInside(bitmap, 400, 400);
		BitmapUtils.saveAsPng(listener.path, scaled);

		// The work is pointed at the new file only after saveAsPng returns, then saved, and the
		// callback hears true last.
		listener.activity.currentWork.previewimagepath = listener.path;
		WorkUtils.saveWork(listener.activity.currentWork);

		if (listener.callback != null) {
			listener.callback.doAction(true);
		}
	}
}
