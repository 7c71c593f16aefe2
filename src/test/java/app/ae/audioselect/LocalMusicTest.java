package app.ae.audioselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorVideoLayerTest;
import layout.ae.ui.cutmp3.CutMusicFragment;
import layout.common.activity.ChooseImageFrom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Sound files of the device, picked in the editor's music picker: their lengths are read from the files. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void aWavAndAnMp3ShowTheirLengthsInTheCutterAndBecomeAudioLayersAsLong() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        // The host's player reports no length, so the cutter reads it from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp3");
        try (InputStream in = getClass().getResourceAsStream("tone.mp3")) {
            Files.copy(in, mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        assertEquals(1500, cutWhole(main, editor, wav("tone.wav", 1500)), 1);
        // 1 s of sound, with the encoder's delay and padding.
        assertEquals(1080, cutWhole(main, editor, mp3), 30);
    }

    @Test
    public void aVideoWithoutSoundPickedForItsSoundIsInvalidAudio() throws Exception {
        MainScreen.installVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        ChooseImageFrom chooser = MusicLayerTest.openLocalMusic(main, editor);
        MusicLayerTest.local(chooser).getBinding().textView146.performClick();
        EditorVideoLayerTest.pickTheVideo(chooser);
        String invalid = chooser.getString(R.string.invalidaudio);
        MainScreen.until(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
    }

    /** The file picked in the music picker, kept whole in the cutter: the length shown, which the new audio layer has. */
    private static float cutWhole(VideoAEMainActivity main, EditorActivity editor, File file) throws Exception {
        int before = editor.getComposition().getLayerCount();
        List<Layer> old = new ArrayList<>(editor.getComposition().getActiveComposite().getLayers());
        ChooseImageFrom chooser = MusicLayerTest.openLocalMusic(main, editor);
        MusicLayerTest.local(chooser).getBinding().localContainer.performClick();
        MusicCutTest.answer(chooser, file);
        CutMusicFragment cutter = MainScreen.top(chooser, CutMusicFragment.class);
        MainScreen.until(() -> cutter.getSeekBarAbsoluteMaxValue() > 0);
        float shown = cutter.getSeekBarAbsoluteMaxValue();
        cutter.getView().findViewById(R.id.btn_cutter_sure).performClick();
        MainScreen.until(() -> editor.getComposition().getLayerCount() > before);
        List<Layer> added = new ArrayList<>(editor.getComposition().getActiveComposite().getLayers());
        added.removeAll(old);
        Layer music = added.get(0);
        assertTrue(((ImageLayer) music).isMusicLayer());
        assertEquals(shown, music.getOutPoint() - music.getInPoint(), 1);
        return shown;
    }

    /** A WAV file of a 440 Hz tone: 16-bit mono at 22.05 kHz. */
    public static File wav(String name, int ms) throws Exception {
        int frames = 22050 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }
}
