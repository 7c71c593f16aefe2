package ae.melvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.airbnb.lottie.model.layer.ImageLayer;
import com.sellelix.videoae.MainScreen;

import java.util.ArrayList;
import java.util.List;

import app.ae.audioselect.LocalMusicTest;
import app.encode.MediaConvert;
import app.encode.VideoGrabber;
import com.elrirel.utils.FileUtils;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorVideoLayerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clips of a work, cut as an upload cuts them, give files of the cut's length. */
@RunWith(RobolectricTestRunner.class)
public class ClipCutTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void theFirstSecondOfAVideoLayersClipIsCutIntoAFileOfOneSecond() throws Exception {
        EditorActivity editor = EditorVideoLayerTest.editorWithAVideo();
        ImageLayer layer = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        String clip = layer.getAudioResource().getResource().getResource().getUri();
        List<String> cut = new ArrayList<>();
        List<Long> start = new ArrayList<>();
        BaseResource.ConvertItem item = new BaseResource.ConvertItem(false, clip, 0, 1000, (path, from, resources) -> {
            start.add(from);
            cut.add(path);
        });
        item.startConvert(editor.getResourceManager());
        MainScreen.until(() -> !cut.isEmpty());

        assertNotEquals("the cut, not the whole clip", clip, cut.get(0));
        assertEquals(0L, (long) start.get(0));
        VideoGrabber video = new VideoGrabber(cut.get(0));
        assertEquals(1000f, video.getTotalDuration(), 1f);
        assertEquals(10, video.getFrameCount());
        video.release();
    }

    @Test
    public void halfASecondOfASoundIsCutIntoAnM4aOfHalfASecond() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        String sound = LocalMusicTest.wav("tone.wav", 1500).getPath();
        List<String> cut = new ArrayList<>();
        new BaseResource.ConvertItem(true, sound, 500, 1000, (path, from, resources) -> cut.add(path))
                .startConvert(editor.getResourceManager());
        MainScreen.until(() -> !cut.isEmpty());

        assertNotEquals("the cut, not the whole sound", sound, cut.get(0));
        assertEquals("m4a", FileUtils.getFileExt(cut.get(0)));
        assertEquals(500, MediaConvert.getDuration(cut.get(0)));
    }
}
