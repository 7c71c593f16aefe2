/*
 * Passes composition playback times to an AnimationOperateLayout: only callback c acts, posting
 * setTime onto the UI thread, while a and b ignore their values.
 */
package layout.ae.ui.texteditlayout;

import com.airbnb.lottie.LottieComposition;

import app.util2.ThreadPools;

public class TimeListener implements LottieComposition.n_2 {

    private final AnimationOperateLayout layout;

    public TimeListener(AnimationOperateLayout layout) {
        this.layout = layout;
    }


    @Override
    public void a(double timeStart) {

    }

    @Override
    public void b(double timeEnd) {

    }

    @Override
    public void c(double timeUpdate) {
        ThreadPools.runOnUiThread(() -> layout.setTime(timeUpdate));
    }

}
