package layout.ae.ui.pure3d;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;

import analytics.AppSetting;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.global.LogcatHelper;
import com.sellelix.videoae.VideoAEMainActivity;

import java.time.Duration;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.OperateChooseLayerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opens the main screen past its consent dialog, and the editor as the Tools tab's buttons do. */
public final class Editors {
    private Editors() {
    }

    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static FragmentActivity mainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The consent dialog shows until it is agreed to once (the agreement is kept).
        boolean asks = !AppSetting.getInstance().isPrivacyConfigOk();
        FragmentActivity main = Robolectric.buildActivity(VideoAEMainActivity.class).setup().get();
        settle();
        if (asks) {
            Dialog consent = ShadowDialog.getLatestDialog();
            consent.findViewById(com.elrirel.R.id.ok).performClick();
            settle();
        }
        return main;
    }

    /**
     * The app keeps its settings store and its log writer for the whole process, so a test that
     * started the main screen takes the consent back and stops the log writer it started: the next
     * test's app asks again and logs to its own folder, as on a new phone.
     */
    public static void cleanUp() {
        AppSetting.getInstance().removeSetting("k_privacy_config");
        LogcatHelper.getInstance().stop();
    }

    /** The editor in the activity, once its work has loaded (its timeline exists), or null. */
    public static EditorActivity editorOf(FragmentActivity main) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof EditorActivity && ((EditorActivity) f).operateItemLayout != null) {
                    return (EditorActivity) f;
                }
            }
            Thread.sleep(50);
            settle();
        }
        return null;
    }

    /** The Tools tab's "make video": a new empty work in the editor. */
    public static EditorActivity newWork(FragmentActivity main) throws InterruptedException {
        Fragment tools = main.getSupportFragmentManager().findFragmentByTag("f0");
        tools.getView().findViewById(com.elrirel.R.id.make_video_container).performClick();
        settle();
        EditorActivity editor = editorOf(main);
        assertNotNull("make video opened no editor", editor);
        return editor;
    }

    /** The add menu's item of that title, run without membership: it shows the VIP tip. */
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
}
