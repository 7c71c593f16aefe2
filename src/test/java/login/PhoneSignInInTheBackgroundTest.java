package login;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import com.elrirel.R;
import com.elrirel.mode.EmojiDataLayer;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phoneauth.PhoneAuthFragment;

/**
 * A phone sign-in from publishing whose answer comes while the app is in the background: on return
 * the sign-in pages are gone and publishing goes on. It has its own class (its own JVM): it leaves
 * the app signed in, in the middle of publishing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignInInTheBackgroundTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void phoneSignInAnsweredInTheBackgroundEndsOnReturnAndPublishingGoesOn() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        View phone = LoginTest.codeSent(main, server);
        // The code typed, and the app sent to the background before the server's answer comes in.
        ((TextView) phone.findViewById(R.id.phone_code)).setText(MainScreen.phoneCode(server));
        MainScreen.background(main, true);
        MainScreen.until(() -> EmojiDataLayer.getInstance().getUserInfo() != null);
        MainScreen.background(main, false);
        MainScreen.settle();
        assertTrue(!(MainScreen.top(main) instanceof PhoneAuthFragment) && !(MainScreen.top(main) instanceof LoginFragment));
        // Publishing goes on: its IP declaration is shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
