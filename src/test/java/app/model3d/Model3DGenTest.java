package app.model3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.AppSetting;

import java.net.InetAddress;
import java.net.ServerSocket;

import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** The Tools tab's 3D model button opens the generation page and its order list, which ask the server. */
@RunWith(RobolectricTestRunner.class)
public class Model3DGenTest {

    @After
    public void forget() {
        MainScreen.closeAll();
        AppSetting.getInstance().removeSetting("e_server_url");
    }

    @Test
    public void aQuoteStaysAwaitingPaymentAndNoPaymentPasses() throws Exception {
        apiserver.ApiServer server = MainScreen.serve();
        Fragment page = quote(server);
        com.sellelix.videoae.VideoAEMainActivity main = (com.sellelix.videoae.VideoAEMainActivity) page.requireActivity();
        // The payment page asks for its price.
        android.view.View pay = MainScreen.top(main).getView();
        assertTrue(((android.widget.TextView) pay.findViewById(com.elrirel.R.id.payaction)).getText().toString().contains("9.90"));
        java.io.File[] orders = new java.io.File(server.dir, "model3d").listFiles();
        assertEquals(1, orders.length);
        ((android.widget.RadioButton) pay.findViewById(com.elrirel.R.id.radioButton21)).setChecked(true);
        pay.findViewById(com.elrirel.R.id.payaction).performClick();
        MainScreen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("payment unavailable"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(orders[0].toPath())).contains("\"status\":\"pendingpayment\""));

        // My models lists the order the server holds, awaiting payment.
        page.getView().findViewById(com.elrirel.R.id.my_models).performClick();
        MainScreen.settle();
        androidx.recyclerview.widget.RecyclerView list = MainScreen.top(main, MyModel3DListFragment.class).getView().findViewById(com.elrirel.R.id.order_list);
        MainScreen.until(() -> list.getChildCount() == 1);
        assertEquals("a red cup", ((android.widget.TextView) list.getChildAt(0).findViewById(com.elrirel.R.id.order_title)).getText().toString());
    }

    @Test
    public void anOrderCancelledOnTheServerLeavesTheList() throws Exception {
        apiserver.ApiServer server = MainScreen.serve();
        Fragment page = quote(server);
        com.sellelix.videoae.VideoAEMainActivity main = (com.sellelix.videoae.VideoAEMainActivity) page.requireActivity();

        // The server cancels the order; the list opened on it drops it once the server replies.
        java.io.File order = new java.io.File(server.dir, "model3d").listFiles()[0];
        String json = new String(java.nio.file.Files.readAllBytes(order.toPath())).replace("\"pendingpayment\"", "\"cancelled\"");
        java.nio.file.Files.write(order.toPath(), json.getBytes());
        MyModelsNavigator.INSTANCE.openOrderList(page.getId(), main,
                new com.google.gson.Gson().fromJson(json, layout.ae.goods.model3dgen.Model3DGenOrder.class));
        MainScreen.settle();
        android.view.View list = MainScreen.top(main, MyModel3DListFragment.class).getView();
        MainScreen.until(() -> list.findViewById(com.elrirel.R.id.empty_text).getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) list.findViewById(com.elrirel.R.id.order_list)).getAdapter().getItemCount());
    }

    /** Asks the server's one tier for "a red cup", signing in by phone; returns the generation page once the payment page is on top. */
    private static Fragment quote(apiserver.ApiServer server) throws Exception {
        java.nio.file.Files.write(new java.io.File(server.dir, "model3d.json").toPath(),
                "{\"enable\":true,\"maxPromptLen\":200,\"tiers\":[{\"tierId\":\"basic\",\"name\":\"Basic\",\"desc\":\"One model\",\"priceCents\":990}]}".getBytes());
        com.sellelix.videoae.VideoAEMainActivity main = MainScreen.open();
        main.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(com.elrirel.R.id.text_to_3d).performClick();
        MainScreen.settle();
        Fragment page = MainScreen.top(main, Model3DGenFragment.class);
        android.view.View generate = page.getView().findViewById(com.elrirel.R.id.btn_generate);
        // The server's tier is offered with its price.
        MainScreen.until(() -> generate.isEnabled() && ((android.widget.TextView) generate).getText().toString().contains("9.90"));
        ((android.widget.TextView) page.getView().findViewById(com.elrirel.R.id.prompt_edit)).setText("a red cup");
        generate.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);

        // The quote opens an order awaiting payment.
        MainScreen.until(() -> MainScreen.top(main) instanceof app.payment.PaymentFragment);
        return page;
    }

    @Test
    public void toolButtonOpensGenerationPage() throws Exception {
        // The API server setting points at a closed port of this machine: the config request fails.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AppSetting.getInstance().setString("e_server_url", "http://127.0.0.1:" + port + "/");
        FragmentActivity main = MainScreen.open();
        Fragment tools = main.getSupportFragmentManager().findFragmentByTag("f0");
        tools.getView().findViewById(com.elrirel.R.id.text_to_3d).performClick();
        MainScreen.settle();
        Fragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Model3DGenFragment) page = f;
        }
        assertNotNull(page);
        assertTrue(page.isResumed());
        assertNotNull(page.getView().findViewById(com.elrirel.R.id.btn_generate));
        MainScreen.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(page.getString(com.elrirel.R.string.model3dgen_config_failed), ShadowToast.getTextOfLatestToast());

        // "My 3D models" opens the order list over the page, which asks the server for the orders.
        ShadowToast.reset();
        page.getView().findViewById(com.elrirel.R.id.my_models).performClick();
        MainScreen.settle();
        Fragment list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyModel3DListFragment) list = f;
        }
        assertNotNull(list);
        assertTrue(list.isResumed() && page.isHidden());
        MainScreen.until(() -> ShadowToast.getLatestToast() != null);
    }
}
