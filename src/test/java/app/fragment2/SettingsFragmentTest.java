package app.fragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.AppSetting;
import app.ui.ActionItem;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Profile tab's settings screen: its switches are stored settings, their words on plain pictures; "clean cache" empties the caches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    static final int SDK = Build.VERSION.SDK_INT;

    static void settle(long ms) {
        MainScreen.idle(ms);
    }

    @After
    public void endProcess() {
        MainScreen.closeAll();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    static SettingsFragment openSettings(FragmentActivity main) {
        main.findViewById(R.id.userPageLayout).performClick();
        settle(300);
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("f3");
        assertTrue(profile instanceof ProfileFragment);
        profile.getView().findViewById(R.id.setting).performClick();
        settle(300);
        SettingsFragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment && f.isResumed()) shown = (SettingsFragment) f;
        }
        assertNotNull("the settings screen did not open", shown);
        return shown;
    }

    static int row(SettingsFragment settings, String title) {
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            if (settings.adapter.getItem(i).title.startsWith(title)) return i;
        }
        throw new AssertionError("no settings row " + title);
    }

    /** The cache size the settings row shows, in MB, once it is counted. */
    static double shownCacheMb(FragmentActivity main) {
        SettingsFragment settings = openSettings(main);
        String cleanTitle = main.getString(R.string.clean_cache);
        MainScreen.until(() -> !settings.cacheItem.title.equals(cleanTitle));
        String title = settings.cacheItem.title;
        return Double.parseDouble(title.substring(cleanTitle.length() + 1, title.length() - " MB".length()));
    }

    /** The one colour of the switch's picture, where it is opaque: a word drawn in it fails. */
    static int plainColour(ToggleButton toggle) {
        Bitmap picture = ((BitmapDrawable) toggle.getBackground()).getBitmap();
        Integer colour = null;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int p = picture.getPixel(x, y);
                if (p >>> 24 != 0xFF) continue;
                if (colour == null) colour = p;
                assertEquals("a word is drawn in the switch's picture", (int) colour, p);
            }
        }
        return colour;
    }

    /** The switch shows its own word over a plain picture, of another colour when on. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSwitchsWordLiesOnAPlainPicture() {
        FragmentActivity main = MainScreen.open();
        SettingsFragment settings = openSettings(main);
        View rowView = settings.adapter.getView(row(settings, main.getString(R.string.auto_clean_hae)), null, settings.listView);
        ToggleButton toggle = rowView.findViewById(R.id.mCheckSwithcButton);
        int off = plainColour(toggle);
        toggle.performClick();
        assertNotEquals(off, plainColour(toggle));
        // Off again: the settings' store lives on for the other tests of the run.
        toggle.performClick();
    }

    @Test
    public void autoCleanSwitchIsStoredAcrossARestartAndCleanCacheEmptiesTheCaches() throws Exception {
        FragmentActivity main = MainScreen.open();

        // A file of 2 MB in one of the caches that the app counts and cleans.
        List<String> dirs = FileUtils.getDefaultCacheDirs();
        File cached = new File(dirs.get(dirs.size() - 1), "cached.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2 * 1024 * 1024]);
        }

        SettingsFragment settings = openSettings(main);
        // The row shows the size once it is counted, on a worker.
        MainScreen.until(() -> !settings.cacheItem.title.equals(main.getString(R.string.clean_cache)));
        String cleanTitle = main.getString(R.string.clean_cache);
        ActionItem cacheItem = settings.adapter.getItem(row(settings, cleanTitle));
        assertFalse(cacheItem.title, cacheItem.title.endsWith(":0 MB"));

        // The auto-clean switch, off at first, is turned on as a person would.
        assertFalse(AppSetting.getInstance().isAutoCleanHae());
        int autoRow = row(settings, main.getString(R.string.auto_clean_hae));
        View rowView = settings.adapter.getView(autoRow, null, settings.listView);
        ToggleButton toggle = rowView.findViewById(R.id.mCheckSwithcButton);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(AppSetting.getInstance().isAutoCleanHae());

        // The store is closed as before the process ends; the setting is read back from disk.
        AppSetting.getInstance().notifyCallbacks();
        assertTrue(AppSetting.getInstance().isAutoCleanHae());
        SettingsFragment again = openSettings(main);
        assertNotSame(settings, again);
        View againRow = again.adapter.getView(row(again, main.getString(R.string.auto_clean_hae)), null, again.listView);
        assertTrue(((ToggleButton) againRow.findViewById(R.id.mCheckSwithcButton)).isChecked());

        // "Clean cache" asks first; confirming deletes the cached files and shows the new size.
        again.adapter.getView(row(again, cleanTitle), null, again.listView).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.until(() -> again.cacheItem.title.endsWith(":0 MB"));
        assertFalse(cached.exists());
    }

    @Test
    public void aDownloadedTemplateIsCountedOnceInTheCacheSize() throws Exception {
        FragmentActivity main = MainScreen.open();
        double before = shownCacheMb(main);

        // A downloaded template of 3 MB in the first cache folder, the templates' download folder,
        // which lies inside the templates folder, a cache too.
        List<String> dirs = FileUtils.getDefaultCacheDirs();
        File download = new File(dirs.get(0), "template1/data.bin");
        download.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(new byte[3 * 1024 * 1024]);
        }

        double after = shownCacheMb(main);
        assertEquals(3.0, after - before, 1.0);
    }

    /** "Share log" hands the log files to the messaging app as content URIs, as Android 7 and later require. */
    @Test
    public void sharedLogsGoToTheMessagingAppAsContentUris() {
        FragmentActivity main = MainScreen.open();
        PackageInfo messaging = new PackageInfo();
        messaging.packageName = "com.tencent.mobileqq";
        shadowOf(main.getPackageManager()).installPackage(messaging);
        SettingsFragment settings = openSettings(main);
        // Robolectric runs SDK 35 only; the app reads the version it runs on from SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        settings.adapter.getView(row(settings, main.getString(R.string.share_log)), null, settings.listView).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        while (sent != null && !Intent.ACTION_SEND_MULTIPLE.equals(sent.getAction())) {
            sent = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the logs were not sent", sent);
        ArrayList<Uri> logs = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(logs.isEmpty());
        for (Uri log : logs) {
            assertEquals(log.toString(), "content", log.getScheme());
        }
    }
}
