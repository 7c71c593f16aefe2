package wakeup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import apiserver.ApiServer;
import app.payment.PaymentFragment;
import app.publish.TemplateDetailFragment;
import app.publish.TemplateUseHelper;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A shared link (sharer and template) opens the app: it offers to take the sharer as master, then
 * asks for sign-in, then shows the template's buy page; paying for the priced template ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeUpLinkTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aSharedLinkOffersTheMasterThenSignInThenTheBuyPageWhichEndsUnpaid() throws Exception {
        ApiServer server = MainScreen.serve();
        MainScreen.grantStorage();
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.deliver(main, new Intent(Intent.ACTION_VIEW, Uri.parse("videoae://open?shareby=u1&rid=t2")));
        MainScreen.idle(1000);
        // The offer names the sharer; declined, the template still opens after sign-in.
        MainScreen.answer("u1", false);
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);

        MainScreen.until(() -> MainScreen.top(main) instanceof TemplateDetailFragment);
        TemplateDetailFragment page = (TemplateDetailFragment) MainScreen.top(main);
        assertEquals("t2", page.getTemplateItem().resId);
        page.binding.make.performClick();
        MainScreen.until(() -> buyDialog() != null);
        buyDialog().findViewById(R.id.buy_for_non_vip).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof PaymentFragment);

        // The balance is 0 and the order is refused: nothing is paid, nothing downloads.
        android.view.View pay = MainScreen.top(main).getView();
        ((android.widget.RadioButton) pay.findViewById(R.id.radioButton21)).setChecked(true);
        pay.findViewById(R.id.payaction).performClick();
        MainScreen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("payment unavailable"));
        assertTrue(MainScreen.top(main) instanceof PaymentFragment);
        assertFalse(new File(TemplateUseHelper.INSTANCE.getTemplateLocalPath(page.getTemplateItem()), "state.zip").exists());
    }

    private static Dialog buyDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.buy_for_non_vip) != null ? d : null;
    }
}
