package app.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import analytics.AppSetting;
import app.notice.ui.CreateToolFragment;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Tools tab's feedback button: the page for the user's language, and mail with the app's logs. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    private static Fragment openFeedback(VideoAEMainActivity main) {
        CreateToolFragment tools = (CreateToolFragment) MainScreen.tab(main, 0);
        tools.binding.feedbackButton.performClick();
        MainScreen.settle();
        return MainScreen.top(main);
    }

    @Test
    public void emailSendsTheZippedLogsToTheFeedbackAddress() throws Exception {
        MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        // The app takes the server's settings a few seconds after it starts.
        MainScreen.until(() -> !AppSetting.getInstance().getFeedbackEmail().isEmpty());
        EnFeedbackFragment page = (EnFeedbackFragment) openFeedback(main);

        page.emailButton.performClick();
        MainScreen.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull("the logs are attached", logs);
        assertTrue(logs.toString().endsWith("sendlogs.vcf"));

        page.cancelButton.performClick();
        MainScreen.settle();
        assertTrue(!page.isAdded());
    }

    /** Email, then back out of the page while the logs are still being zipped: the mail is still offered. */
    @Test
    public void leavingThePageWhileTheLogsZipStillOffersTheMail() {
        VideoAEMainActivity main = MainScreen.open();
        ((EnFeedbackFragment) openFeedback(main)).emailButton.performClick();
        assertMailAfterLeaving(main);
    }

    private static void assertMailAfterLeaving(VideoAEMainActivity main) {
        main.getSupportFragmentManager().popBackStackImmediate();
        MainScreen.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aChineseUserGetsTheChinesePage() {
        // The language the settings' language page stores.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cur_language", "zh").commit();
        VideoAEMainActivity main = MainScreen.open();
        Fragment page = openFeedback(main);
        assertTrue(page instanceof ZhFeedbackFragment);
        // Its email, the page left while the logs are still being zipped.
        ((ZhFeedbackFragment) page).emailButton.performClick();
        assertMailAfterLeaving(main);
    }
}
