package app.apprentice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import apiserver.ApiServer;

import com.elrirel.R;
import com.elrirel.mode.EmojiDataLayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import layout.ae.ui.EditorImageLayerTest;
import layout.common.activity.ChooseImageFrom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile's edit page, signed in by phone: a new nick name and a picture from the album,
 * cropped and uploaded, go into the server's record of the user and show on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aNewNickAndPictureReachTheServerAndShow() throws Exception {
        ApiServer server = MainScreen.serve();
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        VideoAEMainActivity main = MainScreen.open();
        UserPageFragment me = (UserPageFragment) MainScreen.tab(main, 3);
        UserInfoFragment page = profile(main, me, server);

        // The nick name: its row, a new name, OK.
        page.nicknameRow.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof UserInfoEditFragment);
        UserInfoEditFragment edit = (UserInfoEditFragment) MainScreen.top(main);
        edit.input.setText("Sea Painter");
        ViewGroup root = (ViewGroup) edit.getView();
        // Its buttons' row: cancel, OK.
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick();
        MainScreen.until(() -> MainScreen.top(main) == page && "Sea Painter".contentEquals(page.nicknameView.getText()));
        File record = new File(server.dir, "users/p13800138000.json");
        MainScreen.until(() -> {
            JsonObject user = user(record);
            return user.has("nickName") && user.get("nickName").getAsString().equals("Sea Painter");
        });

        // The picture: its row opens the album, the picture is cropped, uploaded and saved.
        page.avatarRow.performClick();
        MainScreen.settle();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ChooseImageFrom> c = Robolectric.buildActivity(ChooseImageFrom.class, asked).setup();
        EditorImageLayerTest.pick(c.get());
        MainScreen.until(c.get()::isFinishing);
        // Android hands the album's answer to the profile's screen and brings that screen back to the front.
        shadowOf(main).receiveResult(asked, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        c.pause().stop().destroy();
        MainScreen.until(() -> MainScreen.top(main, com.cropper.CropperFragment.class) != null);
        com.cropper.CropperFragment crop = MainScreen.top(main, com.cropper.CropperFragment.class);
        // Its bar's last button: OK.
        ViewGroup bar = (ViewGroup) ((ViewGroup) crop.getView()).getChildAt(1);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        MainScreen.until(() -> {
            JsonObject user = user(record);
            return user.has("userPic") && !user.get("userPic").getAsString().equals("files/avatar.png");
        });
        String pic = user(record).get("userPic").getAsString();
        File stored = new File(server.dir, pic);
        assertArrayEquals(Files.readAllBytes(new File(page.localImagePath).toPath()), Files.readAllBytes(stored.toPath()));
        // The app keeps the picture's url on the server, where the server serves the stored file.
        String url = analytics.AppSetting.getInstance().getString("e_server_url") + pic;
        MainScreen.until(() -> url.equals(EmojiDataLayer.getInstance().getUserInfo().userImageUrl));
        assertEquals("Sea Painter", user(record).get("nickName").getAsString());
        MainScreen.until(() -> "Sea Painter".contentEquals(me.uidView.getText()));
        // The Me tab's picture shows as it is, with no tint over it.
        assertNull(me.avatarView.getImageTintList());
    }

    @Test
    public void aNickSentWhileTheNetworkIsDownIsNotKept() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        UserInfoFragment page = profile(main, (UserPageFragment) MainScreen.tab(main, 3), server);

        page.nicknameRow.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof UserInfoEditFragment);
        UserInfoEditFragment edit = (UserInfoEditFragment) MainScreen.top(main);
        edit.input.setText("Sea Painter");
        // The network goes down before OK: the request fails, the person is told, and the
        // profile keeps the name the server holds.
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        ViewGroup root = (ViewGroup) edit.getView();
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick();
        MainScreen.until(() -> ShadowToast.shownToastCount() > toasts, 30);
        assertEquals("user8000", EmojiDataLayer.getInstance().getUserInfo().nickName);
    }

    /** The server's record of the user; empty while the server is writing it. */
    private static JsonObject user(File record) {
        String text = MainScreen.text(record);
        return text.endsWith("}") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    /** The Me tab's profile edit asks for sign-in; signed in by phone, the profile shows the server's nick name. */
    private static UserInfoFragment profile(VideoAEMainActivity main, UserPageFragment me, ApiServer server) throws Exception {
        me.getView().findViewById(R.id.edit_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> MainScreen.top(main) instanceof UserInfoFragment);
        UserInfoFragment page = (UserInfoFragment) MainScreen.top(main);
        MainScreen.until(() -> "user8000".contentEquals(page.nicknameView.getText()));
        return page;
    }
}
