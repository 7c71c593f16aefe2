/*
 * Main-thread notice after an export that failed without being cancelled: it logs the failure and
 * shows a long toast built from a string resource.
 */
package layout.ae.ui;

import android.widget.Toast;

import com.elrirel.R;

import app.util2.AppLogger;

public class MakeFailedRunnable implements Runnable {

    public final MakeGifRunnable maker;

    public MakeFailedRunnable(MakeGifRunnable maker) {
        this.maker = maker;
    }

    @Override
    public void run() {
        AppLogger.error("VideoEditorActivity", "failed to make");
        Toast.makeText(maker.activity.getActivity(), R.string.failedtomakeretry, Toast.LENGTH_LONG).show();
    }
}
