package com.sellelix.videoae;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.AppSetting;
import app.notice.ui.CreateToolFragment;
import com.global.LogcatHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.OperateChooseLayerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the main screen the way StartTest does (welcome, agree), for tests of the jobs behind it;
 * opens the editor on a new work as the Tools tab's buttons do; puts a picture on the device.
 */
public final class MainScreen {
    private MainScreen() {
    }

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    public static VideoAEMainActivity open() {
        forgetFileProviderRoots();
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        until(() -> asking() || shadowOf(welcome).peekNextStartedActivity() != null
                || shadowOf(welcome).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        if (asked != null) {
            // A later start's splash ad first asks for the phone and location permissions; they
            // are refused, which skips the ad.
            int[] refused = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        } else if (shadowOf(welcome).peekNextStartedActivity() == null) {
            // Consent is asked once; the app remembers the answer for later starts.
            ShadowDialog.getLatestDialog().findViewById(com.elrirel.R.id.ok).performClick();
        }
        // The hand-over to the main screen (intents naming no activity are passed by).
        Intent[] next = new Intent[1];
        until(() -> {
            for (Intent i = shadowOf(welcome).getNextStartedActivity(); i != null && next[0] == null;
                    i = shadowOf(welcome).getNextStartedActivity()) {
                next[0] = i.getComponent() != null ? i : null;
            }
            return next[0] != null;
        });
        ActivityController<VideoAEMainActivity> controller =
                Robolectric.buildActivity(VideoAEMainActivity.class, next[0]).setup();
        OPEN.add(controller);
        settle();
        // The notice marquee has no notices here (no server), and Robolectric's ViewAnimator
        // divides by the child count when it flips; it stops as it does when the tab stops.
        ((CreateToolFragment) controller.get().getSupportFragmentManager().findFragmentByTag("f0"))
                .binding.simpleMarqueeView.stopFlipping();
        return controller.get();
    }

    /**
     * Frames come with the clock, one each 16 ms, as on a device; unpaused, Robolectric answers a
     * frame request at once, and a preview that plays on its own (the matte screens') asks again
     * from each frame without end.
     */
    public static void framesWithTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private static boolean asking() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Grants the storage and media permissions, as a person who allowed them earlier: the pickers
     * and "make video" then ask no more.
     */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * A button of the Tools tab that makes a new work ("make video", "make GIF"): the editor on
     * the work, once loaded. The storage permission it asks for first (unless granted) is given.
     */
    public static EditorActivity newWork(FragmentActivity main, int button) {
        main.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(button).performClick();
        settle();
        if (main.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertNotNull("the button asks for storage first", asked);
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        return editor(main);
    }

    /** The Tools tab's "make video": the editor on a new, empty work. */
    public static EditorActivity makeVideo(FragmentActivity main) {
        return newWork(main, com.elrirel.R.id.make_video_container);
    }

    /** The editor the activity shows, once it has loaded its work. */
    public static EditorActivity editor(FragmentActivity main) {
        until(() -> top(main, EditorActivity.class) != null && top(main, EditorActivity.class).isReady());
        return top(main, EditorActivity.class);
    }

    /** The editor's add menu item of that title, run without membership: it shows the VIP tip. */
    public static void assertMenuItemShowsVipTip(FragmentActivity main, EditorActivity editor, String title) {
        for (OperateChooseLayerLayout.MenuItem2 item : editor.operateItemLayout.getMenuItems()) {
            if (title.equals(item.title)) item.action.run();
        }
        settle();
        boolean tip = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tip |= f.getClass().getSimpleName().equals("VideoTipDialog");
        }
        assertTrue("no VIP tip shown", tip);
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

    /** The fragment of the type that the activity added last, or null. */
    public static <T> T top(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** Runs what the main looper has due over the next second, letting the app's pool threads post back. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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

    /**
     * Puts one picture on the device: a 40x30 red PNG in the media store's "Camera" album (no
     * videos), readable by the app.
     */
    public static File installMedia(File dir) throws Exception {
        dir.mkdirs();
        Media.picture = new File(dir, "red.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Media.picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        grantStorage();
        return Media.picture;
    }

    /** Puts a picture of the test's own on the device, in place of installMedia's PNG. */
    public static File installMedia(File dir, File picture) throws Exception {
        installMedia(dir);
        Media.picture = picture;
        return picture;
    }

    /** The device's media store as {@link #installMedia} fills it. */
    public static class Media extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPathSegments().contains("images")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = 7L; break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: case MediaStore.MediaColumns.TITLE: row[i] = "red.png"; break;
                        case MediaStore.MediaColumns.SIZE: row[i] = (int) picture.length(); break;
                        case MediaStore.MediaColumns.DATE_ADDED: row[i] = 1700000000L; break;
                        case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                        case MediaStore.MediaColumns.DATA: row[i] = picture.getPath(); break;
                        default: row[i] = 0;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
