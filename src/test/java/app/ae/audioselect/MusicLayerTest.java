package app.ae.audioselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.i_2;
import com.elrirel.R;
import com.google.android.material.tabs.TabLayout;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import ae.melvinor.ResourceHolder;
import app.album.DeviceMedia;
import callbacks.ResCallback;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorTestSupport;
import layout.ae.ui.cutmp3.CustomRangeSeekBar;
import layout.ae.ui.cutmp3.CutMusicFragment;
import layout.common.activity.ChooseImageFrom;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The editor's resource chooser offers audio: music picked there and cut becomes an audio layer of
 * the work, from the playhead, as long as the cut.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLayerTest {

    @After
    public void tearDown() {
        EditorTestSupport.tearDown();
        MainScreen.closeAll();
    }

    @Test
    public void musicCutInTheResourceChooserBecomesAnAudioLayerOfTheCutsLength() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = EditorTestSupport.makeVideo(main);
        int before = editor.getComposition().H0();
        // A panel asks the editor for a resource: the editor starts its resource chooser.
        editor.setSelectionListener(new ResCallback() {
            @Override
            public void onResult(ResourceHolder res, boolean isFromCalviVo) {
            }

            @Override
            public void onError(Exception ex) {
            }
        });
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        ChooseImageFrom chooser = Robolectric.buildActivity(ChooseImageFrom.class, asked).setup().get();
        chooser.findViewById(R.id.audio).performClick();
        DeviceMedia.pause();
        MusicPickerFragment picker = DeviceMedia.shown(chooser, MusicPickerFragment.class);
        TabLayout tabs = picker.getBinding().tabLayout;
        tabs.selectTab(tabs.getTabAt(1));
        DeviceMedia.pause();
        AudioSelectFragment local = (AudioSelectFragment) picker.getFragmentAt(1);

        // A 10 s sound, cut from the middle to its end.
        File wav = MusicCutTest.file("song.wav", 4000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        local.getBinding().localContainer.performClick();
        MusicCutTest.answer(chooser, wav);
        CutMusicFragment cutter = DeviceMedia.shown(chooser, CutMusicFragment.class);
        CustomRangeSeekBar range = cutter.getView().findViewById(R.id.range_seekbar);
        // The start thumb is dragged to the middle of the bar.
        float middle = range.getWidth() / 2f;
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, middle, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, middle, 10, 0));
        cutter.getView().findViewById(R.id.btn_cutter_sure).performClick();
        DeviceMedia.waitFor(() -> editor.getComposition().H0() > before);

        assertEquals(before + 1, editor.getComposition().H0());
        i_2 music = null;
        for (Layer layer : editor.getComposition().z0().Ac()) {
            if (layer instanceof i_2) {
                music = (i_2) layer;
            }
        }
        assertTrue(music.isMusicLayer());
        assertEquals(5000, music.u5() - music.F5(), 1);
        assertTrue(chooser.isFinishing());
    }
}
