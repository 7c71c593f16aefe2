package layout.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;

import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The manifest's clip screen: the video of its "url" extra is read (length, size, frame count, as
 * the device's retriever reports them) and the chosen range goes back as the item the GIF maker
 * decodes its frames from.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipActivityTest {

    /** The clip screen on a video 3 s long, 40 x 30, of 30 frames; its done pressed. */
    static ActivityController<ClipActivity> done(File video) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[100]);
        }
        Uri uri = Uri.fromFile(video);
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "30");

        ActivityController<ClipActivity> c = Robolectric.buildActivity(ClipActivity.class,
                new Intent(app, ClipActivity.class).putExtra("url", uri.toString())).setup();
        ClipActivity clip = c.get();
        // The trimmer's buttons: cancel, done.
        ViewGroup buttons = (ViewGroup) clip.videoTrimmer.getChildAt(clip.videoTrimmer.getChildCount() - 1);
        buttons.getChildAt(1).performClick();
        return c;
    }

    @Test
    public void theChosenRangeOfTheVideoGoesBackForItsGifFrames() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        ActivityController<ClipActivity> c = done(video);
        ClipActivity clip = c.get();
        MainScreen.until(clip::isFinishing);

        assertEquals(1, shadowOf(clip).getResultCode());
        String text = new String(Files.readAllBytes(new File(
                shadowOf(clip).getResultIntent().getStringExtra("framepath")).toPath()));
        assertTrue(text, text.contains(video.getPath()));
        assertTrue(text, text.contains("\"beginTime\":0,"));
        assertTrue(text, text.contains("\"endTime\":3000,"));
        c.pause().stop().destroy();
    }

    /** Paused (screen off, another app) while the range goes back, the screen still hands it back. */
    @Test
    public void aPauseWhileTheRangeGoesBackStillHandsItBack() throws Exception {
        ActivityController<ClipActivity> c = done(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"));
        ClipActivity clip = c.pause().get();
        // The caller gets the result that stands when the screen closes.
        MainScreen.until(clip::isFinishing);
        assertEquals(1, shadowOf(clip).getResultCode());
        c.stop().destroy();
    }
}
