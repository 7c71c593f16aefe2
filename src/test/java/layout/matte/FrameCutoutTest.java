package layout.matte;

import static com.sellelix.videoae.MainScreen.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import app.album.AlbumPickerFragment;
import app.drawable.DrawableCreator;
import app.drawable.WebpPictureTest;
import app.maker.GifFileMaker;
import app.ixbetix.CutoutLauncher;
import com.sellelix.videoae.MainScreen;

import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.utils.FileUtils;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.util.Collections;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The frame cutout screen, as the Tools tab opens it for a picked source with a matte: ok writes
 * each frame cut by the matte; feathering is for members only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FrameCutoutTest {

    @Before
    public void frames() {
        MainScreen.framesWithTheClock();
    }

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    @Test
    public void okWritesTheFramesCutByTheMatte() throws Exception {
        VideoAEMainActivity main = (VideoAEMainActivity) MainScreen.open();
        File pic = CutoutToolTest.png(main.getFilesDir());
        // The matte keeps the left half of the picture.
        Bitmap mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 20; x++) {
                mask.setPixel(x, y, 0x99ff0000);
            }
        }
        CutoutLauncher.createCutout(main.getContainerId(),
                DrawableCreator.createFromItems(Collections.singletonList(new ItemIsStringOrVideo(pic.getPath(), false))),
                mask, main, 0L);
        MainScreen.until(() -> MainScreen.top(main, VideoFrameCutoutFragment.class) != null);
        settle();
        VideoFrameCutoutFragment frames = MainScreen.top(main, VideoFrameCutoutFragment.class);
        RecyclerView menus = frames.getView().findViewById(R.id.menus);
        assertEquals(3, menus.getAdapter().getItemCount());

        // Feathering asks for membership, which a new user doesn't have.
        menus.getChildAt(2).performClick();
        assertEquals(main.getString(R.string.featherneedvip), ShadowToast.getTextOfLatestToast());

        frames.getView().findViewById(R.id.ok).performClick();
        MainScreen.until(() -> main.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MainScreen.top(main, VideoFrameCutoutFragment.class));
        File[] saved = new File(FileUtils.getPicturesDir()).listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, saved.length);
        Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
        // Inside the matte the picture stays as it was (the red square's left part too); outside it
        // nothing is kept.
        assertEquals(Color.GREEN, out.getPixel(5, 5));
        assertEquals(Color.RED, out.getPixel(15, 15));
        assertEquals(0, Color.alpha(out.getPixel(30, 15)));
    }

    @Test
    public void anAnimatedGifFromTheToolsTabIsSavedAsAGifOfItsFrames() throws Exception {
        VideoAEMainActivity main = (VideoAEMainActivity) MainScreen.open();
        MainScreen.grantStorage();
        File gif = new File(main.getFilesDir(), "anim.gif");
        GifFileMaker maker = new GifFileMaker(40, 30, 0, 0, gif.getPath(), false, 0);
        maker.addFrame(WebpPictureTest.solid(Color.RED), 500);
        maker.addFrame(WebpPictureTest.solid(Color.BLUE), 500);
        assertTrue(maker.finish());
        main.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.cutout).performClick();
        settle();
        MainScreen.top(main, AlbumPickerFragment.class).getPickerParams()
                .deliverItems(Collections.singletonList(new ItemIsStringOrVideo(gif.getPath(), false)));
        MainScreen.until(() -> MainScreen.top(main, VideoFrameCutoutFragment.class) != null);
        settle();
        MainScreen.top(main, VideoFrameCutoutFragment.class).getView().findViewById(R.id.ok).performClick();
        MainScreen.until(() -> main.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(FileUtils.getPicturesDir()).listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, saved.length);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(saved[0]));
        assertTrue(reader.getNumImages(true) > 1);
        assertEquals(Color.RED, reader.read(0).getRGB(20, 15));
        assertEquals(Color.BLUE, reader.read(reader.getNumImages(true) - 1).getRGB(20, 15));
    }
}
