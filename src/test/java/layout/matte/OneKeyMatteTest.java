package layout.matte;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cutout screen's one-key method on the segmentation model that the build puts in the app's
 * assets (IS-Net general use, quantised), run by ONNX Runtime. Its own class: the segmenter keeps
 * its session for the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OneKeyMatteTest {

    @Before
    public void frames() {
        MainScreen.framesWithTheClock();
    }

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    @Test
    public void oneKeyMasksThePictureWithTheShippedModel() throws Exception {
        FragmentActivity main = MainScreen.open();
        IxbeTixFragment cutout = CutoutToolTest.openCutout(main);
        cutout.getView().findViewById(R.id.onekeycontainer).performClick();
        // The loading dialog goes once the mask is applied (the cut-out runs on a worker after it).
        MainScreen.until(() -> Color.alpha(cutout.getOldMask().getPixel(15, 15)) > 0 && !cutout.loadingDialog.isShowing());
        // The picture's red square stands out of its green surround: the model marks it more.
        int square = Color.alpha(cutout.getOldMask().getPixel(15, 15));
        int surround = Color.alpha(cutout.getOldMask().getPixel(3, 3));
        assertTrue(square + " against " + surround, square > surround);
        assertFalse(cutout.loadingDialog.isShowing());
    }
}
