package app.render;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.notice.ui.CreateToolFragment;

import com.sellelix.videoae.VideoAEMainActivity;
import com.sellelix.videoae.VideoAEWelcomeActivity;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the main screen as a person does on a first run: the welcome screen's consent dialog is
 * agreed to (which sets the app up), with the storage permissions granted, and the activity it
 * starts is shown on its Tools tab.
 */
public final class MainScreen {
    private MainScreen() {
    }

    public static FragmentActivity open() throws InterruptedException {
        // Frames come with the clock, one each 16 ms, as on a device; unpaused, Robolectric
        // answers a frame request at once, and a playing preview asks again from each frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        settle();
        // The app keeps the consent in memory once given, so a later test in the same run finds it.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            assertTrue(consent.findViewById(com.elrirel.R.id.ok).performClick());
            settle();
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        FragmentActivity main = Robolectric.buildActivity(VideoAEMainActivity.class, next).setup().get();
        settle();
        // The notice marquee has no notices here (no server), and Robolectric's ViewAnimator
        // divides by the child count when it flips; it stops as it does when the tab stops.
        ((CreateToolFragment) main.getSupportFragmentManager().findFragmentByTag("f0")).binding.simpleMarqueeView.stopFlipping();
        return main;
    }

    /**
     * Runs what the main looper has due over the next 200 ms of its clock, letting background work
     * post back in between. The clock moves in small steps, so a preview that asks for the next
     * frame on each vsync plays a few frames rather than forever.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }

    /** The last added fragment of the type. */
    public static <T> T top(FragmentActivity activity, Class<T> type) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
        }
        return null;
    }
}
