package layout.matte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;

import app.ixbetix.IxbeTixFragment;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cutout screen's one-key method with a segmentation model in the app's assets (a small graph
 * that marks red pixels as the foreground), run by ONNX Runtime. Its own class: the segmenter keeps
 * its session, or its failure, for the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OneKeyMatteModelTest {

    @Before
    public void frames() {
        MainScreen.framesWithTheClock();
    }

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    @Test
    public void oneKeyMasksWhatTheModelFinds() throws Exception {
        OnnxModels.install(RuntimeEnvironment.getApplication(), "onnxmodels/isnet-general-use.onnx",
                OnnxModels.redPlaneSegmenter());
        FragmentActivity main = MainScreen.open();
        IxbeTixFragment cutout = CutoutToolTest.openCutout(main);
        cutout.getView().findViewById(R.id.onekeycontainer).performClick();
        // The loading dialog goes once the mask is applied (the cut-out runs on a worker after it).
        MainScreen.until(() -> Color.alpha(cutout.getOldMask().getPixel(15, 15)) > 0 && !cutout.loadingDialog.isShowing());
        // The picture's red square is the foreground; its green surround is not.
        assertEquals(0, Color.alpha(cutout.getOldMask().getPixel(3, 3)));
        assertFalse(cutout.loadingDialog.isShowing());
    }
}
