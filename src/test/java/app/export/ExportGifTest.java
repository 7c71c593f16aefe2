package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMuxer;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieComposition;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import layout.ae.ui.EditorActivity;
import layout.aftereffects.ui.works.WorksResultFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

/**
 * Exporting a work from the editor's OK button: each frame is drawn by the 3D renderer (the
 * Filament stand-in presents it empty), read back and written; the finished page opens on the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportGifTest {

    @After
    public void forgetConsent() {
        MainScreen.closeAll();
    }

    /** "make GIF" or "make video" with a text and a shape layer, OK pressed: the exported file. */
    public static File export(FragmentActivity main, EditorActivity editor, String suffix) {
        editor.onAddText("Hi", 40, true, false);
        MainScreen.until(() -> !editor.videoEditView.getComposition().getRootModel().getLayerList().isEmpty());
        editor.onAddShape();
        MainScreen.settle();
        editor.getView().findViewById(R.id.btn_ok).performClick();
        MainScreen.until(() -> MainScreen.top(main, WorksResultFragment.class) != null);
        File out = new File(main.getCacheDir(), editor.currentWork.workId + suffix);
        assertTrue(out.length() > 0);
        return out;
    }

    @Test
    public void aGifOfTwoLayersIsExportedWithEachFrameAndItsDelay() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.newWork(main, R.id.make_gif);
        LottieComposition work = editor.videoEditView.getComposition();
        File gif = export(main, editor, ".gif");

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            int frames = reader.getNumImages(true);
            assertEquals(Math.round(work.getExportDuration() * work.getFrameRate() / 1000.0), frames);
            assertEquals(work.getSize().width, reader.getWidth(0));
            assertEquals(work.getSize().height, reader.getHeight(0));
            long total = 0;
            for (int i = 0; i < frames; i++) {
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
                total += Integer.parseInt(control.getAttribute("delayTime")) * 10L;
            }
            assertTrue(Math.abs(total - work.getExportDuration()) <= frames * 10);
        }
    }

    /** The host's muxer, with its track's format and the time of each sample written kept. */
    @Implements(MediaMuxer.class)
    public static class MuxerTimes extends ShadowMediaMuxer {
        static final List<Long> SAMPLES = new ArrayList<>();
        static final Map<String, Object> FORMAT = new HashMap<>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            for (int i = 0; i < keys.length; i++) {
                FORMAT.put(keys[i], values[i]);
            }
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                                                    long ptsUs, int flags) {
            synchronized (SAMPLES) {
                SAMPLES.add(ptsUs);
            }
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, ptsUs, flags);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = MuxerTimes.class)
    public void aVideoOfTwoLayersHoldsOneFrameEachFrameTime() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        LottieComposition work = editor.videoEditView.getComposition();
        export(main, editor, ".mp4");

        int frames = (int) Math.round(work.getExportDuration() * work.getFrameRate() / 1000.0);
        assertEquals(frames, MuxerTimes.SAMPLES.size());
        for (int i = 0; i < frames; i++) {
            assertEquals(Math.round(i * 1e6 / work.getFrameRate()), (long) MuxerTimes.SAMPLES.get(i), 1);
        }
        assertEquals(work.getSize().width, MuxerTimes.FORMAT.get("width"));
        assertEquals(work.getSize().height, MuxerTimes.FORMAT.get("height"));
    }
}
