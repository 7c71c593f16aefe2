package layout.ae.ui.cutmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.io.FileOutputStream;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The manifest's music chooser: it lists the device's audio files (a text file beside them is
 * not listed); the one tapped opens in the cutter, and its confirm hands the range back.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void theTappedSongIsCutAndHandedBack() throws Exception {
        MainScreen.grantStorage();
        File root = Environment.getExternalStorageDirectory();
        File song = new File(new File(root, "Music"), "song.mp3");
        song.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4000]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(root, "notes.txt"))) {
            out.write(new byte[10]);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        ActivityController<FileChooserActivity> c = Robolectric.buildActivity(FileChooserActivity.class).setup();
        FileChooserActivity chooser = c.get();
        RecyclerView list = chooser.findViewById(R.id.rl_musice);
        MainScreen.until(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        MainScreen.settle();
        CutMusicFragment cutter = MainScreen.top(chooser, CutMusicFragment.class);
        assertEquals(10000f, cutter.getSeekBarAbsoluteMaxValue(), 0f);
        cutter.getView().findViewById(R.id.btn_cutter_sure).performClick();
        MainScreen.settle();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        JSONObject cut = JSON.parseObject(shadowOf(chooser).getResultIntent().getStringExtra("MusicCutItem"));
        assertEquals(song.getPath(), cut.getString("path"));
        assertEquals(0, cut.getIntValue("start"));
        assertEquals(10000, cut.getIntValue("end"));
        c.pause().stop().destroy();
    }

    /** The cutter open on the tapped song, the screen turned: it still shows the song, and its confirm hands it back. */
    @Test
    public void theCutterKeepsItsSongWhenTheScreenTurns() throws Exception {
        MainScreen.grantStorage();
        File song = new File(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3");
        song.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4000]);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<FileChooserActivity> c = Robolectric.buildActivity(FileChooserActivity.class).setup();
        RecyclerView list = c.get().findViewById(R.id.rl_musice);
        MainScreen.until(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        MainScreen.settle();
        String name = ((TextView) MainScreen.top(c.get(), CutMusicFragment.class).getView().findViewById(R.id.music_name)).getText().toString();

        c.recreate();
        MainScreen.settle();
        FileChooserActivity chooser = c.get();
        CutMusicFragment cutter = MainScreen.top(chooser, CutMusicFragment.class);
        assertEquals(name, ((TextView) cutter.getView().findViewById(R.id.music_name)).getText().toString());
        cutter.getView().findViewById(R.id.btn_cutter_sure).performClick();
        MainScreen.settle();

        assertTrue(chooser.isFinishing());
        JSONObject cut = JSON.parseObject(shadowOf(chooser).getResultIntent().getStringExtra("MusicCutItem"));
        assertEquals(song.getPath(), cut.getString("path"));
        c.pause().stop().destroy();
    }
}
