package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import apiserver.ApiServer;
import com.elrirel.mode.EmojiDataLayer;
import android.widget.CheckBox;
import android.widget.TextView;

import app.catalog.SearchResultFragment;
import app.fragment2.ProfileFragment;
import app.fragment2.SettingsFragment;
import app.notice.ui.CreateToolFragment;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phoneauth.PhoneAuthFragment;

/**
 * Publishing asks a signed-out user to sign in first; the sign-in page holds every way in behind
 * the terms check box. With no server set, phone sign-in ends at its "unavailable" message; with
 * the API server's replacement it signs in with the code sent and refuses a wrong one. Signing out
 * in Settings leaves no user until the next sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void publishAsksForSignInWhoseWaysWaitForTheTerms() {
        VideoAEMainActivity main = MainScreen.open();
        CreateToolFragment tools = (CreateToolFragment) MainScreen.tab(main, 0);
        tools.binding.publishButton.performClick();
        MainScreen.settle();
        LoginFragment login = (LoginFragment) MainScreen.top(main);
        View page = login.getView();

        // Every way in waits for the terms.
        page.findViewById(R.id.wechatImageView).performClick();
        assertEquals("登陆之前需要先勾选下方隐私条款", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.phone_login_button).performClick();
        MainScreen.settle();
        assertEquals(main.getString(R.string.phone_consent_required), ShadowToast.getTextOfLatestToast());
        assertTrue(MainScreen.top(main) == login);

        ((CheckBox) page.findViewById(R.id.checkBox3)).setChecked(true);
        // WeChat sign-in needs the WeChat app.
        page.findViewById(R.id.wechatImageView).performClick();
        assertEquals("请确认已安装微信", ShadowToast.getTextOfLatestToast());

        // Phone sign-in opens its page, which asks the server what it offers; with none set up it
        // says the service is unavailable.
        page.findViewById(R.id.phone_login_button).performClick();
        MainScreen.settle();
        PhoneAuthFragment phone = (PhoneAuthFragment) MainScreen.top(main);
        TextView message = phone.getView().findViewById(R.id.phone_message);
        MainScreen.until(() -> main.getString(R.string.phone_unavailable).equals(message.getText().toString()));
        // Its button then offers to ask again.
        TextView send = phone.getView().findViewById(R.id.phone_send);
        assertEquals(main.getString(R.string.phone_retry), send.getText().toString());
        assertTrue(send.isEnabled());
    }

    /** The Tools page made again by the system (the app's process lost): its publish still opens the sign-in page in the screen's container. */
    @Test
    public void theToolsPageMadeAgainOpensSignInInItsPlace() {
        VideoAEMainActivity main = MainScreen.open();
        CreateToolFragment tools = (CreateToolFragment) MainScreen.remake(main, MainScreen.tab(main, 0));
        tools.binding.simpleMarqueeView.stopFlipping();
        tools.binding.publishButton.performClick();
        MainScreen.settle();
        assertTrue(MainScreen.top(main) instanceof LoginFragment);
    }

    @Test
    public void phoneSignInTakesTheCodeSent() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        ((CreateToolFragment) MainScreen.tab(main, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        MainScreen.signInByPhone(main, server);
        assertEquals("p13800138000", EmojiDataLayer.getInstance().getUserInfo().userId);
    }

    @Test
    public void phoneSignInRefusesAWrongCode() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        View phone = codeSent(main, server);
        String sent = MainScreen.phoneCode(server);

        // A full code submits itself; a wrong one is refused.
        ((TextView) phone.findViewById(R.id.phone_code)).setText(sent.equals("0000") ? "1111" : "0000");
        TextView message = phone.findViewById(R.id.phone_message);
        MainScreen.until(() -> main.getString(R.string.phone_error).equals(message.getText().toString()));
        assertEquals(null, EmojiDataLayer.getInstance().getUserInfo());
    }

    @Test
    public void signOutInSettingsLeavesNoUserUntilTheNextSignIn() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        ProfileFragment me = (ProfileFragment) MainScreen.tab(main, 3);
        View page = me.getView();
        page.findViewById(R.id.unlogin_id).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof LoginFragment);
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> me.uidView.isShown() && "user8000".contentEquals(me.uidView.getText()));

        // Me, Settings, sign out: the Me tab offers sign-in again, and Favorites asks for it.
        page.findViewById(R.id.setting).performClick();
        MainScreen.settle();
        View out = MainScreen.top(main, SettingsFragment.class).logoutButton;
        assertTrue(out.isShown());
        out.performClick();
        MainScreen.settle();
        assertEquals(null, EmojiDataLayer.getInstance().getUserInfo());
        assertTrue(page.findViewById(R.id.unlogin_id).isShown() && !me.uidView.isShown());
        page.findViewById(R.id.favorite_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof LoginFragment);

        // Signing in again opens the favourites, and the Me tab shows the user.
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> MainScreen.top(main) instanceof SearchResultFragment);
        main.onBackPressed();
        MainScreen.until(() -> me.uidView.isShown() && "user8000".contentEquals(me.uidView.getText()));
    }

    /** The phone sign-in page as "publish" opens it (terms ticked), once a code is sent to a number. */
    static View codeSent(VideoAEMainActivity main, ApiServer server) {
        ((CreateToolFragment) MainScreen.tab(main, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        return MainScreen.sendPhoneCode(main, server);
    }
}
