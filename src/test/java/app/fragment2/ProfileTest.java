package app.fragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import analytics.AppSetting;
import app.apprentice.BuyVipFragment;
import app.setting.SettingsAdapter;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Profile tab of a signed-out user: its sign-in entry, the VIP page behind sign-in, the settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aSignedOutUserIsAskedToSignInBeforeTheVipPage() {
        VideoAEMainActivity main = MainScreen.open();
        ProfileFragment profile = (ProfileFragment) MainScreen.tab(main, 3);
        View page = profile.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.unlogin_userblock).getVisibility());
        assertTrue(page.findViewById(R.id.loginblock).getVisibility() != View.VISIBLE);

        // The VIP page asks for sign-in first and opens nothing to buy.
        page.findViewById(R.id.vip_container).performClick();
        MainScreen.settle();
        assertTrue(MainScreen.top(main) instanceof LoginFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof BuyVipFragment));
    }

    @Test
    public void settingsStoreTheirSwitchesAndCopyTheDeviceInfo() {
        VideoAEMainActivity main = MainScreen.open();
        ProfileFragment profile = (ProfileFragment) MainScreen.tab(main, 3);
        profile.getView().findViewById(R.id.setting).performClick();
        MainScreen.settle();
        SettingsFragment settings = (SettingsFragment) MainScreen.top(main);
        // Nobody is signed in, so there is no sign-out button.
        assertEquals(View.GONE, settings.logoutButton.getVisibility());

        ListView list = settings.getView().findViewById(R.id.listview);
        SettingsAdapter adapter = settings.adapter;
        String switchTitle = main.getString(R.string.auto_clean_hae);
        String deviceTitle = main.getString(R.string.device_info) + ":";
        boolean switched = false;
        boolean copied = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            String title = String.valueOf(adapter.getItem(i).title);
            View row = adapter.getView(i, null, list);
            if (title.equals(switchTitle)) {
                ToggleButton toggle = row.findViewById(R.id.mCheckSwithcButton);
                boolean was = AppSetting.getInstance().isAutoCleanHae();
                toggle.performClick();
                assertEquals(!was, AppSetting.getInstance().isAutoCleanHae());
                switched = true;
            } else if (title.startsWith(deviceTitle)) {
                row.performClick();
                ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                assertTrue(clipboard.getText().toString().length() > 0);
                copied = true;
            }
        }
        assertTrue(switched && copied);
    }
}
