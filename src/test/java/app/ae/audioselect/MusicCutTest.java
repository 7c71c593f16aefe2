package app.ae.audioselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.elrirel.R;
import com.google.android.material.tabs.TabLayout;

import com.sellelix.videoae.MainScreen;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.cutmp3.CutMusicFragment;
import layout.ae.ui.cutmp3.MusicCutItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor's music picker: "local" lets the system picker choose a file, which is copied into the
 * app, opened in the cutter, and the cut range goes back to the panel that asked for music.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicCutTest {

    @After
    public void forgetConsent() {
        MainScreen.closeAll();
    }

    @Test
    public void aLocalAudioFileIsCopiedCutAndHandedToTheEditor() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.newWork(main, R.id.make_gif);
        List<MusicCutItem> cuts = new ArrayList<>();
        // What the editor's resource panel asks for when the user adds music.
        editor.loadMusic(cuts::add, e -> cuts.add(null));
        MainScreen.idle(1000);
        MusicPickerFragment picker = MainScreen.top(main, MusicPickerFragment.class);
        TabLayout tabs = picker.getBinding().tabLayout;
        tabs.selectTab(tabs.getTabAt(1));
        MainScreen.idle(1000);
        AudioSelectFragment local = (AudioSelectFragment) picker.getFragmentAt(1);

        // A file gone from the cache (as a downloaded one can be) opens no cutter.
        assertNull(CutMusicFragment.startFragment(main, editor.getCurrentIndex(), file("gone.mp3", 0) + ".x", "gone"));
        assertEquals(main.getString(R.string.file_error), ShadowToast.getTextOfLatestToast());

        // A file that is no audio is refused.
        File text = file("notes.txt", 10);
        local.getBinding().localContainer.performClick();
        answer(main, text);
        assertEquals(main.getString(R.string.notaudio), ShadowToast.getTextOfLatestToast());
        assertNull(MainScreen.top(main, CutMusicFragment.class));

        // A 10 s sound opens in the cutter with its length; confirming hands on the whole range.
        File wav = file("song.wav", 4000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        local.getBinding().localContainer.performClick();
        answer(main, wav);
        CutMusicFragment cutter = MainScreen.top(main, CutMusicFragment.class);
        assertEquals(10000f, cutter.getSeekBarAbsoluteMaxValue(), 0f);
        cutter.getView().findViewById(R.id.btn_cutter_sure).performClick();
        MainScreen.until(() -> !cuts.isEmpty());

        assertEquals(1, cuts.size());
        MusicCutItem cut = cuts.get(0);
        assertEquals(0, cut.start);
        assertEquals(10000, cut.end);
        assertTrue(!cut.path.equals(wav.getPath()));
        assertEquals(4000, new File(cut.path).length());
        assertNull(MainScreen.top(main, MusicPickerFragment.class));
    }

    static File file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** The system picker answers with the file. */
    static void answer(FragmentActivity main, File picked) throws InterruptedException {
        MainScreen.idle(1000);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The file is copied on a worker; the copy's loading dialog goes when it is handed on.
        android.app.Dialog copying = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        MainScreen.until(() -> !copying.isShowing());
        MainScreen.idle(1000);
    }
}
