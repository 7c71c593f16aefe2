package com.sellelix.videoae;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import analytics.AppSetting;
import com.global.LogcatHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens the main screen the way StartTest does (welcome, agree), for tests of the jobs behind it. */
public final class MainScreen {
    private MainScreen() {
    }

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    public static VideoAEMainActivity open() {
        forgetFileProviderRoots();
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        settle();
        if (shadowOf(welcome).peekNextStartedActivity() == null) {
            // Consent is asked once; the app remembers the answer for later starts.
            Dialog consent = ShadowDialog.getLatestDialog();
            consent.findViewById(com.elrirel.R.id.ok).performClick();
            settle();
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        ActivityController<VideoAEMainActivity> controller =
                Robolectric.buildActivity(VideoAEMainActivity.class, next).setup();
        OPEN.add(controller);
        settle();
        return controller.get();
    }

    /**
     * The file provider keeps the folders it serves per authority for the process; each test's app
     * has folders of its own, so the ones an earlier test's app had are dropped.
     */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the running main screen a new intent, as Android does for its singleTask activity. */
    public static void deliver(VideoAEMainActivity main, Intent intent) {
        for (ActivityController<?> c : OPEN) {
            if (c.get() == main) {
                c.newIntent(intent);
            }
        }
        settle();
    }

    /** The tab's fragment after a click on its button (0 tools, 1 explore, 2 works, 3 profile). */
    public static Fragment tab(VideoAEMainActivity main, int index) {
        main.tabViews.get(index).performClick();
        settle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("f" + index);
        assertTrue(f != null && f.isResumed());
        return f;
    }

    /** The fragment shown last in the activity's container. */
    public static Fragment top(VideoAEMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(main.getContainerId());
    }

    public static void settle() {
        AppStart.settle();
    }

    /** Runs the main looper for about {@code ms} of real time, letting background work post back to it. */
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

    /** Settles until the condition holds, giving background work (the app's thread pools) time. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Destroys the screens opened, so pages that hold static state while shown (the login page)
     * are closed before the next test.
     */
    public static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
        settle();
        // The settings live in one store for the whole test run: withdraw the consent again, as
        // the settings' privacy row does, so the next start asks for it like a fresh install.
        AppSetting.getInstance().setString("k_privacy_config", "");
        LogcatHelper.getInstance().stop();
    }
}
