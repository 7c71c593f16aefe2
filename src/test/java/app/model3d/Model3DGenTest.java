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


/** The Tools tab's 3D model button opens the generation page and its order list; both ask the server, which can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class Model3DGenTest {

    @After
    public void forget() {
        MainScreen.closeAll();
        AppSetting.getInstance().removeSetting("e_server_url");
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
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            MainScreen.settle();
        }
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
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            MainScreen.settle();
        }
        assertNotNull(ShadowToast.getLatestToast());
    }
}
