package app.album;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.sellelix.videoae.VideoAEWelcomeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media store for tests: one PNG picture in the "Camera" album (no videos). Tests of
 * the pickers register it with {@link #install(File)}.
 */
public class DeviceMedia extends ContentProvider {
    static File picture;

    public static File install(File dir) throws Exception {
        dir.mkdirs();
        picture = new File(dir, "red.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        return picture;
    }

    /**
     * The main screen as a first start reaches it: the welcome screen's consent is agreed to (which
     * starts the app's services) and the activity it hands over to is started, with the manifest's
     * permissions granted.
     */
    public static FragmentActivity openMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        // A first start asks for consent; once given (by an earlier test of this run) it asks no more.
        waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(welcome).peekNextStartedActivity() != null);
        if (shadowOf(welcome).peekNextStartedActivity() == null) {
            ShadowDialog.getLatestDialog().findViewById(com.elrirel.R.id.ok).performClick();
        }
        // The hand-over to the main screen (other intents, such as a share service's, are passed by).
        Intent[] next = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(welcome).getNextStartedActivity(); i != null && next[0] == null;
                    i = shadowOf(welcome).getNextStartedActivity()) {
                next[0] = i.getComponent() != null ? i : null;
            }
            return next[0] != null;
        });
        FragmentActivity main = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f0") != null);
        return main;
    }

    /**
     * The settings store and the log writer outlive a test (one of each for the run): the consent
     * given in openMain is taken back, so the next test starts where a first start does, and the
     * log writer the main screen started is stopped.
     */
    public static void forgetConsent() {
        analytics.AppSetting.getInstance().setString("k_privacy_config", "");
        com.global.LogcatHelper.getInstance().stop();
    }

    /** The fragment of the given class that the activity shows last, or null. */
    public static <T> T shown(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** Lets the main looper and the pool threads run for about a second. */
    public static void pause() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper, and lets the app's pool threads work, until done holds (or 10 s pass). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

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
