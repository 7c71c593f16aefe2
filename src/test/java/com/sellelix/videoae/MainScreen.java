package com.sellelix.videoae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import analytics.AppSetting;
import com.global.LogcatHelper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for tests that start the app. Robolectric keeps the app's static state from one
 * test class to the next in the same JVM, so each such test calls {@link #end()} afterwards: the
 * next test then meets what a new process meets (no consent stored, no log writer running).
 */
public final class MainScreen {
    private MainScreen() {
    }

    /** Runs the main looper for about {@code ms}, letting background work post back to it. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The start as a person makes it: the welcome screen's consent is agreed to, and the main screen opens. */
    public static VideoAEMainActivity start() {
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        idle(300);
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(com.elrirel.R.id.ok).performClick();
            idle(300);
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        VideoAEMainActivity main = Robolectric.buildActivity(VideoAEMainActivity.class, next).setup().get();
        idle(300);
        return main;
    }

    /** Undoes what a started app leaves in static state that a new process would not have. */
    public static void end() {
        LogcatHelper.getInstance().stop();
        AppSetting.getInstance().removeSetting("k_privacy_config");
    }
}
