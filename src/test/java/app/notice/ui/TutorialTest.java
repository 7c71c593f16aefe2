package app.notice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Tools tab's help button opens the tutorial page, whose rows lead to the app's channels. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void helpOpensTheTutorialWhoseRowsReachTheChannels() {
        VideoAEMainActivity main = MainScreen.open();
        CreateToolFragment tools = (CreateToolFragment) MainScreen.tab(main, 0);
        tools.binding.helpButton.performClick();
        MainScreen.settle();
        TutorialFragment tutorial = (TutorialFragment) MainScreen.top(main);
        assertTrue(tutorial.isResumed());

        // WeChat: a dialog names the official account; OK copies its name to the clipboard.
        tutorial.ff.textView283.performClick();
        MainScreen.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("示例公众号", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // YouTube: the channel opens in the YouTube app.
        tutorial.ff.textView285.performClick();
        MainScreen.settle();
        Intent youtube = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertTrue(youtube.getDataString().startsWith("https://www.youtube.com/channel/"));

        // Back closes the page and the Tools tab shows again.
        tutorial.ff.backButton.performClick();
        MainScreen.settle();
        assertTrue(tutorial.isRemoving() || !tutorial.isAdded());
    }
}
