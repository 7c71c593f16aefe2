package layout.ae.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.global.LogcatHelper;
import com.sellelix.videoae.VideoAEMainActivity;

import java.time.Duration;

import analytics.AppSetting;
import app.notice.ui.CreateToolFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Starts the main screen and opens the editor on a new work as a person does (Tools tab, "make video"). */
public final class EditorTestSupport {
    private EditorTestSupport() {
    }

    /** Runs the main looper while the pool threads (loading, saving) do their part. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The main screen after consent, with its Tools tab. */
    public static FragmentActivity mainScreen() throws InterruptedException {
        AppSetting.getInstance().setString("k_privacy_config", "ok");
        FragmentActivity main = Robolectric.buildActivity(VideoAEMainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Clicks "make video" and grants the storage permission it asks for; returns the editor once loaded. */
    public static EditorActivity makeVideo(FragmentActivity main) throws InterruptedException {
        CreateToolFragment tools = (CreateToolFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
        tools.binding.makeVideoButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull("make video asks for storage first", asked);
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        EditorActivity editor = null;
        for (int i = 0; i < 30 && (editor == null || !editor.isReady()); i++) {
            settle();
            editor = EditorActivity.currentRef.get();
        }
        assertNotNull(editor);
        assertTrue(editor.isReady());
        return editor;
    }

    /**
     * Closes an editor left open, stops the log writer the main screen starts and takes back the
     * consent: they live on in statics, into the next test classes.
     */
    public static void tearDown() {
        LogcatHelper.getInstance().stop();
        EditorActivity editor = EditorActivity.currentRef.get();
        if (editor != null) {
            editor.releaseEditor();
        }
        AppSetting.getInstance().removeSetting("k_privacy_config");
    }
}
