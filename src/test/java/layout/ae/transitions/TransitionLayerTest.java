package layout.ae.transitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.airbnb.lottie.model.layer.i_2;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;

import app.album.AlbumPickerFragment;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.OperateChooseLayerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The editor's transition layer: pictures picked from the album play one after another in it. */
@RunWith(RobolectricTestRunner.class)
public class TransitionLayerTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void aTransitionLayerHoldsThePicturesPicked() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        for (OperateChooseLayerLayout.MenuItem2 item : editor.operateItemLayout.getMenuItems()) {
            if (editor.getString(R.string.transitionlayer).equals(item.title)) {
                item.action.run();
            }
        }
        MainScreen.until(() -> MainScreen.top(main, AlbumPickerFragment.class) != null
                && MainScreen.top(main, AlbumPickerFragment.class).getView() != null);
        AlbumPickerFragment picker = MainScreen.top(main, AlbumPickerFragment.class);
        RecyclerView albums = picker.getView().findViewById(R.id.recyclerview);
        MainScreen.until(() -> albums.getChildCount() >= 2);
        albums.getChildAt(1).performClick();
        RecyclerView grid = picker.getView().findViewById(R.id.pic_all_rv);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        MainScreen.idle(1000);
        picker.getView().findViewById(R.id.start_tv).performClick();
        MainScreen.until(() -> editor.getComposition().H0() == 1);

        Layer layer = editor.getComposition().z0().Ac().get(0);
        assertTrue(layer instanceof TransitionLayer);
        TransitionLayer slides = (TransitionLayer) layer;
        assertEquals(1, slides.getSublayers().size());
        assertTrue(slides.getSublayers().get(0).getMainLayer() instanceof i_2);
    }
}
