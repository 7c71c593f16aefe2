package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.i_2;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import app.album.AlbumPickerFragment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The editor's add menu, "resource": media picked from the device's album become layers of the work. */
@RunWith(RobolectricTestRunner.class)
public class MediaImportTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
        MainScreen.closeAll();
    }

    @Test
    public void aPicturePickedFromTheAlbumBecomesAnImageLayer() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        // The album was opened before, and its permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        OperateChooseLayerLayout menu = editor.operateItemLayout.chooseLayerLayout;
        assertEquals(editor.getString(R.string.addlayer_resource), menu.menuItems.get(0).title);
        menu.function1.performClick();
        MainScreen.until(() -> picker(main) != null && picker(main).getMAlbumList().size() == 3);
        AlbumPickerFragment picker = picker(main);
        RecyclerView albums = picker.getView().findViewById(R.id.recyclerview);
        MainScreen.until(() -> albums.getChildCount() >= 2);
        albums.getChildAt(1).performClick();
        RecyclerView grid = picker.getView().findViewById(R.id.pic_all_rv);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        MainScreen.idle(1000);
        picker.getView().findViewById(R.id.start_tv).performClick();
        MainScreen.until(() -> editor.getComposition().H0() == 1);

        assertEquals(1, editor.getComposition().H0());
        Layer layer = editor.getComposition().z0().Ac().get(0);
        assertTrue(layer instanceof i_2);
        assertTrue(!((i_2) layer).isMusicLayer());
    }

    static AlbumPickerFragment picker(VideoAEMainActivity main) {
        return MainScreen.top(main, AlbumPickerFragment.class);
    }
}
