package app.fragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import app.apprentice.BuyVipFragment;

import com.elrirel.utils.FileUtils;

import java.io.File;
import app.setting.SettingsAdapter;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Profile tab of a signed-out user: its sign-in entry, the VIP page behind sign-in, its settings. */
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
    public void settingsOfASignedOutUserOfferNoSignOutAndCopyTheDeviceInfo() {
        VideoAEMainActivity main = MainScreen.open();
        ProfileFragment profile = (ProfileFragment) MainScreen.tab(main, 3);
        profile.getView().findViewById(R.id.setting).performClick();
        MainScreen.settle();
        SettingsFragment settings = (SettingsFragment) MainScreen.top(main);
        assertEquals(View.GONE, settings.logoutButton.getVisibility());

        ListView list = settings.getView().findViewById(R.id.listview);
        SettingsAdapter adapter = settings.adapter;
        String deviceTitle = main.getString(R.string.device_info) + ":";
        boolean copied = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i).title).startsWith(deviceTitle)) {
                adapter.getView(i, null, list).performClick();
                ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                assertTrue(clipboard.getText().toString().contains(android.os.Build.MODEL));
                copied = true;
            }
        }
        assertTrue(copied);
    }

    @Test
    public void sharingTheLogsUploadsTheirZipAndSaysSoWhenTheUploadFails() {
        VideoAEMainActivity main = MainScreen.open();
        ProfileFragment profile = (ProfileFragment) MainScreen.tab(main, 3);
        profile.getView().findViewById(R.id.setting).performClick();
        MainScreen.settle();
        SettingsFragment settings = (SettingsFragment) MainScreen.top(main);
        ListView list = settings.getView().findViewById(R.id.listview);
        String title = main.getString(R.string.share_log);
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            if (title.equals(String.valueOf(settings.adapter.getItem(i).title))) {
                settings.adapter.getView(i, null, list).performClick();
            }
        }
        // Without QQ the logs are zipped and uploaded; no server is set, so the upload fails.
        MainScreen.until(() -> "上传失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(FileUtils.getSharedFile("log.zip")).length() > 0);
    }
}
