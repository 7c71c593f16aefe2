package layout.matte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;

import app.ixbetix.IxbeTixFragment;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.sellelix.videoae.MainScreen;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
    public void oneKeyMasksThePictureWithTheShippedModelAndOkSavesTheOpaqueSubject() throws Exception {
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

        // OK saves the picture cut by the mask: the red square as it is, edges too (the mask's
        // see-through colour only shows the selection).
        cutout.getView().findViewById(R.id.ok).performClick();
        MainScreen.until(() -> main.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(FileUtils.getPicturesDir()).listFiles((d, n) -> n.endsWith(".png"));
        Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(Color.RED, out.getPixel(10, 10));
        assertEquals(Color.RED, out.getPixel(15, 15));
    }
}
