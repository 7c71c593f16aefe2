package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;

import app.ixbetix.IxbeTixFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The album picker as the Tools tab opens it: the device's pictures, grouped in albums, are picked. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPickerTest {

    @After
    public void forgetConsent() {
        MainScreen.closeAll();
    }

    @Test
    public void cutoutPicksAPictureOfTheDeviceAndOpensTheCutoutOnIt() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        main.getSupportFragmentManager().findFragmentByTag("f0").getView()
                .findViewById(R.id.cutout).performClick();
        MainScreen.until(() -> picker(main) != null && picker(main).getMAlbumList().size() == 3);
        AlbumPickerFragment picker = picker(main);

        // The albums: all videos, all pictures, then the device's own ("Camera") with its picture.
        RecyclerView albums = picker.getView().findViewById(R.id.recyclerview);
        MainScreen.until(() -> albums.getChildCount() >= 2);
        View images = albums.getChildAt(1);
        assertEquals("1", ((TextView) images.findViewById(R.id.count)).getText().toString());
        assertEquals("Camera", picker.getMAlbumList().get(2).getName());

        images.performClick();
        RecyclerView grid = picker.getView().findViewById(R.id.pic_all_rv);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();

        // One item is all the cutout takes: the picker closes and the cutout opens on the picture.
        MainScreen.until(() -> MainScreen.top(main, IxbeTixFragment.class) != null);
        assertNull(picker(main));
        assertNotNull(MainScreen.top(main, IxbeTixFragment.class));
    }

    @Test
    public void aPickerForSeveralItemsKeepsOpenUntilTheLeastIsPicked() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        List<List<ItemIsStringOrVideo>> delivered = new ArrayList<>();
        AlbumPickerFragment picker = ImagePicker.openPickerWithOptions(
                ((com.sellelix.videoae.VideoAEMainActivity) main).getContainerId(), main, "stickers",
                delivered::add, R.string.custom_add, 2, 12, true, false, true);
        MainScreen.until(() -> picker.getView() != null && picker.getMAlbumList().size() == 2);
        RecyclerView albums = picker.getView().findViewById(R.id.recyclerview);
        MainScreen.until(() -> albums.getChildCount() >= 1);
        albums.getChildAt(0).performClick();
        RecyclerView grid = picker.getView().findViewById(R.id.pic_all_rv);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        MainScreen.idle(1000);

        // One of at least two: "next" refuses and says so; the picker stays.
        picker.getView().findViewById(R.id.start_tv).performClick();
        MainScreen.until(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
        assertTrue(delivered.isEmpty());
        assertTrue(picker.isAdded());

        // The same picture again makes two: "next" hands both on and closes the picker.
        grid.getChildAt(0).performClick();
        MainScreen.idle(1000);
        picker.getView().findViewById(R.id.start_tv).performClick();
        MainScreen.until(() -> !delivered.isEmpty());
        assertEquals(2, delivered.get(0).size());
        assertTrue(new File(delivered.get(0).get(0).getmUrl()).length() > 0);
        MainScreen.until(() -> picker(main) == null);
        assertFalse(picker.isAdded());
    }

    /** Made again by the system (the screen turned), the picker still shows its title. */
    @Test
    public void thePickerMadeAgainKeepsItsTitle() {
        FragmentActivity main = MainScreen.open();
        ImagePicker.openPicker(((com.sellelix.videoae.VideoAEMainActivity) main).getContainerId(), main, "stickers", items -> { });
        MainScreen.until(() -> picker(main) != null && picker(main).getView() != null);
        AlbumPickerFragment picker = (AlbumPickerFragment) MainScreen.remake(main, picker(main));
        assertEquals("stickers", ((TextView) picker.getView().findViewById(R.id.title_textview)).getText().toString());
    }

    static AlbumPickerFragment picker(FragmentActivity activity) {
        return MainScreen.top(activity, AlbumPickerFragment.class);
    }
}
