package layout.matte;

import static com.sellelix.videoae.MainScreen.settle;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The cutout screen's one-key method. Its segmentation model (an onnx asset run by ONNX Runtime's
 * Android natives) is not in this build, so the segmenter answers nothing. Its own class: the
 * segmenter's worker stays behind in the process.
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
    public void oneKeyWithoutASegmentationModelSaysItFoundNoPerson() throws Exception {
        FragmentActivity main = MainScreen.open();
        IxbeTixFragment cutout = CutoutToolTest.openCutout(main);
        cutout.getView().findViewById(R.id.onekeycontainer).performClick();
        // The segmentation model is not in this build, so the segmenter finds nothing: the
        // loading dialog goes, the person-only notice shows and the mask stays empty.
        for (int i = 0; i < 100 && !main.getString(R.string.matte_onekey_onlyapply_person)
                .equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            settle();
        }
        assertEquals(main.getString(R.string.matte_onekey_onlyapply_person),
                ShadowToast.getTextOfLatestToast());
        assertFalse(cutout.loadingDialog.isShowing());
        assertEquals(0, Color.alpha(cutout.getOldMask().getPixel(15, 15)));
    }
}
