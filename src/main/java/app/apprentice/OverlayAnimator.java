/*
 * Pops an overlay in and then fades and hides it on its own. showThenFade scales and fades it in
 * over 150 ms and schedules fadeOut 1650 ms later. fadeOut animates alpha to zero over 200 ms and
 * then posts hide. reset and showThenFade first drop pending tasks and running animations, so a
 * repeated call restarts the cycle.
 */
package app.apprentice;

import android.view.View;

import java.util.Objects;

public final class OverlayAnimator {
    public final View overlay;
    /**
     * These are kept in fields so removeCallbacks receives the same Runnable instances that were
     * posted.
     */
    public final Runnable fadeOutTask = this::fadeOut;
    public final Runnable hideTask = this::hide;

    public OverlayAnimator(View overlay) {
        this.overlay = Objects.requireNonNull(overlay, "overlay");
    }

    public final void fadeOut() {
        overlay.animate().cancel();
        overlay.animate()
                .alpha(0f)
                .setDuration(200)
                .start();
        // hide is timed to match the 200 ms fade, so the view turns GONE once it is transparent.
        overlay.postDelayed(hideTask, 200);
    }

    public void reset() {
        overlay.removeCallbacks(fadeOutTask);
        overlay.removeCallbacks(hideTask);
        overlay.animate().cancel();
        overlay.setVisibility(View.GONE);
        overlay.setAlpha(0f);
        overlay.setScaleX(1f);
        overlay.setScaleY(1f);
    }

    public final void hide() {
        overlay.setVisibility(View.GONE);
        overlay.setAlpha(0f);
    }

    public void showThenFade() {
        overlay.removeCallbacks(fadeOutTask);
        overlay.removeCallbacks(hideTask);
        overlay.animate().cancel();
        overlay.setVisibility(View.VISIBLE);
        overlay.setAlpha(0f);
        overlay.setScaleX(0.9f);
        overlay.setScaleY(0.9f);
        overlay.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(150)
                .start();
        // After the 150 ms entrance, the overlay stays fully shown for about 1.5 s before fading
        // starts.
        overlay.postDelayed(fadeOutTask, 1650);
    }
}
