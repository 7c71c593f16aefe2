package wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import apiserver.ApiServer;
import app.apprentice.UserDataLayer;
import app.publish.TemplateDetailFragment;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A shared link (sharer and template) whose offer of the sharer as master is taken: sign-in, the
 * sharer becomes the master, then the template's page opens. (A class of its own: the sign-in
 * stays with the app for the rest of its run.)
 */
@RunWith(RobolectricTestRunner.class)
public class WakeUpMasterTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void takingTheSharerAsMasterSignsInThenOpensTheTemplate() throws Exception {
        ApiServer server = MainScreen.serve();
        MainScreen.grantStorage();
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.deliver(main, new Intent(Intent.ACTION_VIEW, Uri.parse("videoae://open?shareby=u1&rid=t1")));
        MainScreen.idle(1000);
        MainScreen.answer("u1", true);
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);

        MainScreen.until(() -> MainScreen.top(main) instanceof TemplateDetailFragment);
        assertEquals("t1", ((TemplateDetailFragment) MainScreen.top(main)).getTemplateItem().resId);
        assertTrue(UserDataLayer.hasMaster());
    }
}
