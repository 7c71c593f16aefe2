package layout.ae.ui.transitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sellelix.videoae.VideoAEMainActivity;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.album.AlbumPickerFragment;
import app.blend.BlendModeTest;
import layout.ae.transitions.ImageLayerTransitions;
import layout.ae.transitions.TransitionPlanner;
import layout.ae.ui.EditorActivity;
import layout.matte.CutoutToolTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A transition between two pictures, set from the first picture's tools in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransitionEditorTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void aTransitionAppliedFromTheToolsLinksThePictureToTheNext() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        // Two pictures picked at once from the add menu's media item.
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function1.performClick();
        MainScreen.settle();
        File a = CutoutToolTest.png(main.getFilesDir());
        File b = new File(main.getFilesDir(), "second.png");
        assertTrue(a.renameTo(b));
        File first = CutoutToolTest.png(main.getFilesDir());
        AlbumPickerFragment picker = (AlbumPickerFragment) MainScreen.top(main);
        picker.getPickerParams().deliverItems(Arrays.asList(
                new ItemIsStringOrVideo(first.getPath(), false), new ItemIsStringOrVideo(b.getPath(), false)));
        List<Layer> layers = editor.getComposition().getActiveComposite().getLayers();
        MainScreen.until(() -> layers.size() >= 2);
        assertEquals(2, layers.size());
        ImageLayer picture = (ImageLayer) layers.get(0);
        editor.getComposition().setSelection(Collections.singletonList(picture));
        MainScreen.settle();

        BlendModeTest.option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        View transition = BlendModeTest.clickableWithText(editor.getTimelineContainer(), editor.getString(R.string.image_transition_title));
        assertNotNull(transition);
        transition.performClick();
        MainScreen.settle();
        ImageTransitionEditor.Panel panel = (ImageTransitionEditor.Panel) editor.getSettings().getTopScreen();
        assertNull(ImageLayerTransitions.findLink(picture.getLayerState()));
        BlendModeTest.clickableWithText(panel, editor.getString(R.string.image_transition_apply)).performClick();
        MainScreen.settle();

        TransitionPlanner.Transition link = ImageLayerTransitions.findLink(picture.getLayerState());
        assertNotNull("the picture now leads into the next one", link);
        assertEquals(layers.get(1).getLayerId(), link.targetId);
    }
}
