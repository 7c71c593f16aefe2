package layout.aftereffects.ui.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import app.export.ExportGifTest;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.io.InputStream;

import login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The finished video's page after an export: play, open elsewhere, delete; watermark removal asks for sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WorksResultTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** A new GIF work exported from the Tools tab: its result page, whose player plays a one-second video. */
    static WorksResultFragment exportGif(FragmentActivity main) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ExportGifTest.export(main, MainScreen.newWork(main, R.id.make_gif), ".gif");
        return MainScreen.top(main, WorksResultFragment.class);
    }

    @Test
    public void theFinishedVideoPlaysOpensElsewhereAndIsDeleted() throws Exception {
        FragmentActivity main = MainScreen.open();
        WorksResultFragment page = exportGif(main);
        File video = new File(page.videoPath);
        assertTrue(video.length() > 0);

        play(page);

        while (shadowOf(main).getNextStartedActivity() != null) {
            // the intents of the start and the export are passed by
        }
        page.getView().findViewById(R.id.edittitle).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        try (InputStream in = main.getContentResolver().openInputStream(open.getData())) {
            assertEquals(video.length(), in.readAllBytes().length);
        }

        // Watermark removal is for members: without membership it asks for sign-in first.
        assertEquals(View.VISIBLE, page.removeWatermarkButton.getVisibility());
        page.removeWatermarkButton.performClick();
        MainScreen.settle();
        assertNotNull(MainScreen.top(main, LoginFragment.class));
        main.getSupportFragmentManager().popBackStack();
        MainScreen.settle();

        page.getView().findViewById(R.id.delete).performClick();
        MainScreen.settle();
        ((app.picker.ConfirmDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        MainScreen.settle();
        assertFalse(video.exists());
        assertEquals(View.INVISIBLE, page.playerView.getVisibility());
    }

    /** Clicks the player's play button and waits until the video plays. */
    static void play(WorksResultFragment page) {
        for (int i = 0; i < page.playerView.getChildCount(); i++) {
            View child = page.playerView.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        MainScreen.until(() -> page.player.isPlaying());
    }

    /** The app goes to the background while the video plays; back in front, the video plays again. */
    @Test
    public void theVideoPlaysAgainAfterTheAppWasInTheBackground() throws Exception {
        FragmentActivity main = MainScreen.open();
        WorksResultFragment page = exportGif(main);
        play(page);

        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        MainScreen.settle();
        assertFalse(page.player.isPlaying());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        MainScreen.settle();
        play(page);
    }
}
