package app.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;

import app.maker.GifFileMaker;
import app.maker.WebpFileMaker;

import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.io.FileOutputStream;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorImageLayerTest;
import layout.ae.ui.motionpath.RibbonPanelTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** WebP and GIF pictures picked from the album into a new work: the image layer shows them, frame by frame as time passes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebpPictureTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    public static Bitmap solid(int colour) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    /** The picture on the device, "make video", the add menu's "resource", the picture picked. */
    static EditorActivity pick(File picture) throws Exception {
        MainScreen.installMedia(picture.getParentFile(), picture);
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function1.performClick();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 1);
        return editor;
    }

    /** The layer's middle pixel with the editor's playhead at the time. */
    static int middle(EditorActivity editor, double time) throws Exception {
        ImageLayer layer = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        return RibbonPanelTest.draw(editor, layer, time).getPixel(40, 40);
    }

    @Test
    public void aStillWebpShowsItsPicture() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        dir.mkdirs();
        File webp = new File(dir, "still.webp");
        try (FileOutputStream out = new FileOutputStream(webp)) {
            assertTrue(solid(Color.GREEN).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out));
        }
        EditorActivity editor = pick(webp);
        assertEquals(Color.GREEN, middle(editor, 0));
        assertEquals(Color.GREEN, middle(editor, 1500));
    }

    @Test
    public void anAnimatedWebpIsShownAndEachOfItsFramesRead() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        dir.mkdirs();
        File webp = new File(dir, "anim.webp");
        // The app's animated WebP writer: red, then blue, then green, 500 ms each.
        WebpFileMaker maker = new WebpFileMaker(40, 30, webp.getPath());
        maker.addFrame(solid(Color.RED), 500);
        maker.addFrame(solid(Color.BLUE), 500);
        maker.addFrame(solid(Color.GREEN), 500);
        assertTrue(maker.finish());
        // The picked file becomes an image layer that shows each frame in its time.
        EditorActivity editor = pick(webp);
        assertEquals(Color.RED, middle(editor, 100));
        assertEquals(Color.BLUE, middle(editor, 600));
        assertEquals(Color.GREEN, middle(editor, 1100));
        // The app's reader for such a file gives each frame, forward and back.
        WebpDrawable frames = (WebpDrawable) DrawableCreator.createDrawable(webp.getPath());
        assertEquals(3, frames.i());
        assertEquals(1500, frames.getDuration());
        Bitmap buffer = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frames.j(buffer, 1);
        assertEquals(Color.BLUE, buffer.getPixel(20, 15));
        frames.j(buffer, 2);
        assertEquals(Color.GREEN, buffer.getPixel(20, 15));
        frames.j(buffer, 0);
        assertEquals(Color.RED, buffer.getPixel(20, 15));
    }

    @Test
    public void anAnimatedGifShowsItsFramesAsTimePasses() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        dir.mkdirs();
        File gif = new File(dir, "anim.gif");
        GifFileMaker maker = new GifFileMaker(40, 30, 0, 0, gif.getPath(), false, 0);
        maker.addFrame(solid(Color.RED), 500);
        maker.addFrame(solid(Color.BLUE), 500);
        assertTrue(maker.finish());
        EditorActivity editor = pick(gif);
        assertEquals(Color.RED, middle(editor, 100));
        assertEquals(Color.BLUE, middle(editor, 600));
    }
}
