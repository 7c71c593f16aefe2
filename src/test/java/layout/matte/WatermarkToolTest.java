package layout.matte;

import static com.sellelix.videoae.MainScreen.settle;
import static com.sellelix.videoae.MainScreen.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.album.AlbumPickerFragment;
import app.notice.ui.CreateToolFragment;
import com.sellelix.videoae.MainScreen;

import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Tools tab's watermark removal: the picked picture opens the frame screen in video mode, whose
 * one menu item opens the mask editor; the painted mask comes back to the frame screen as an edit,
 * and ok writes the frames out to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WatermarkToolTest {

    @Before
    public void frames() {
        MainScreen.framesWithTheClock();
    }

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    /** Tools tab, remove watermark, the picture picked, its one menu item: the mask editor. */
    static MaskEditorFragment openMaskEditor(FragmentActivity main) throws Exception {
        MainScreen.grantStorage();
        CreateToolFragment tools = (CreateToolFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
        tools.binding.watermarkButton.performClick();
        settle();
        AlbumPickerFragment picker = top(main, AlbumPickerFragment.class);
        File pic = CutoutToolTest.png(main.getFilesDir());
        picker.getPickerParams().deliverItems(Collections.singletonList(new ItemIsStringOrVideo(pic.getPath(), false)));
        MainScreen.until(() -> top(main, VideoFrameCutoutFragment.class) != null);
        settle();
        VideoFrameCutoutFragment frames = top(main, VideoFrameCutoutFragment.class);
        RecyclerView menus = frames.getView().findViewById(R.id.menus);
        assertEquals(1, menus.getAdapter().getItemCount());
        menus.getChildAt(0).performClick();
        settle();
        MaskEditorFragment editor = top(main, MaskEditorFragment.class);
        assertNotNull(editor);
        return editor;
    }

    @Test
    public void paintedMaskBecomesTheFrameScreensEdit() throws Exception {
        // The inpainting model: a small graph that fills the missing pixels with blue.
        OnnxModels.install(org.robolectric.RuntimeEnvironment.getApplication(),
                "onnxmodels/migan_pipeline_v2.onnx", OnnxModels.blueFillInpainter());
        FragmentActivity main = MainScreen.open();
        MaskEditorFragment editor = openMaskEditor(main);
        VideoFrameCutoutFragment frames = top(main, VideoFrameCutoutFragment.class);
        CutoutToolTest.stroke(editor.drawView);
        Bitmap mask = editor.getMask();
        assertTrue(Color.alpha(mask.getPixel(20, 15)) > 0);
        assertEquals(0, Color.alpha(mask.getPixel(20, 2)));
        editor.getView().findViewById(R.id.ok).performClick();
        settle();
        assertNull(top(main, MaskEditorFragment.class));

        // The edit counts: leaving now asks first.
        frames.getView().findViewById(R.id.cancel).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.cancel_text).performClick();
        assertTrue(frames.isResumed());

        // Ok writes the inpainted frame out to the gallery: the model filled the painted stroke.
        frames.getView().findViewById(R.id.ok).performClick();
        MainScreen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(FileUtils.getPicturesDir()).listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, saved.length);
        Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(40, out.getWidth());
        assertEquals(Color.BLUE, out.getPixel(20, 15));
        assertEquals(Color.GREEN, out.getPixel(20, 2));
        assertNull(top(main, VideoFrameCutoutFragment.class));
    }

    @Test
    public void cancelledMaskLeavesNoEdit() throws Exception {
        FragmentActivity main = MainScreen.open();
        MaskEditorFragment editor = openMaskEditor(main);
        CutoutToolTest.stroke(editor.drawView);
        editor.getView().findViewById(R.id.cancel).performClick();
        settle();
        assertNull(top(main, MaskEditorFragment.class));
        // Nothing was edited, so leaving closes the frame screen without asking.
        Dialog before = ShadowDialog.getLatestDialog();
        top(main, VideoFrameCutoutFragment.class).getView().findViewById(R.id.cancel).performClick();
        settle();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(top(main, VideoFrameCutoutFragment.class));
    }
}
