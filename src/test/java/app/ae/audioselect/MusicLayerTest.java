package app.ae.audioselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.google.android.material.tabs.TabLayout;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import ae.melvinor.ResourceHolder;
import audio.effects.FadeProcessor;
import callbacks.ResCallback;
import layout.ae.ui.EditorActivity;
import app.keyframe.LayerOptionAdapter;
import layout.ae.ui.audioeffects.AudioEffectsUI;
import layout.ae.ui.audioeffects.FadeEffectUI;
import layout.ae.ui.audioeffects.PitchEffectUI;
import layout.ae.ui.special_effect.SpecialEffectTest;
import layout.ae.ui.tools.SpeedAdjustUI;
import layout.ae.ui.cutmp3.CustomRangeSeekBar;
import layout.ae.ui.cutmp3.CutMusicFragment;
import layout.common.activity.ChooseImageFrom;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The editor's resource chooser offers audio: music picked there and cut becomes an audio layer of
 * the work, from the playhead, as long as the cut; the layer's audio effects then fade it in.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLayerTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void musicCutInTheResourceChooserBecomesAnAudioLayerThatFadesIn() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        int before = editor.getComposition().getLayerCount();
        // A 10 s sound, cut from the middle to its end.
        CutMusicFragment cutter = pickSong(main, editor);
        ChooseImageFrom chooser = (ChooseImageFrom) cutter.getActivity();
        CustomRangeSeekBar range = cutter.getView().findViewById(R.id.range_seekbar);
        // The start thumb is dragged to the middle of the bar.
        float middle = range.getWidth() / 2f;
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, middle, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, middle, 10, 0));
        cutter.getView().findViewById(R.id.btn_cutter_sure).performClick();
        MainScreen.until(() -> editor.getComposition().getLayerCount() > before);

        assertEquals(before + 1, editor.getComposition().getLayerCount());
        ImageLayer music = musicLayer(editor);
        assertTrue(music.isMusicLayer());
        assertEquals(5000, music.getOutPoint() - music.getInPoint(), 1);
        assertTrue(chooser.isFinishing());

        // Selected, the music layer's menu offers its audio effects; the fade-in is dragged to 1 s.
        FadeEffectUI fade = openEffect(editor, music, R.id.fade);
        MainScreen.press(fade.getFf().seekBar2.addButton);

        // One step (a frame) of fade-in: the layer keeps it, its sound track fades in, and undo takes it back.
        long step = (long) editor.getComposition().getFrameDuration();
        assertTrue(step > 0);
        assertEquals(step, (long) music.getFadeInAnimatable().w());
        boolean fades = false;
        for (Object effect : music.buildAudioTrack().getEffects()) {
            fades |= effect instanceof FadeProcessor;
        }
        assertTrue(fades);
        editor.getRedoManager().undoTop();
        assertEquals(0L, (long) music.getFadeInAnimatable().w());
    }

    @Test
    public void theLayersAudioListenersReadTheNewFadeOut() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        ImageLayer music = addSong(main, editor);
        FadeEffectUI fade = openEffect(editor, music, R.id.fade);
        // Told that the audio changed, a listener reads the fade-out that the add button set.
        List<Long> heard = new ArrayList<>();
        music.audioListeners.add(() -> heard.add(music.getFadeOutAnimatable().w()));
        MainScreen.press(fade.getFf().seekBar4.addButton);
        long step = (long) editor.getComposition().getFrameDuration();
        assertEquals(Collections.singletonList(step), heard);
    }

    @Test
    public void thePitchBarDraggedSetsThePitch() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        ImageLayer music = addSong(main, editor);
        PitchEffectUI pitch = openEffect(editor, music, R.id.pitch);
        // The bar runs from 0 to 6: its thumb dragged to the middle sets pitch 3.
        SpecialEffectTest.drag(pitch.getFf().seekBarWithAddAndMinus.seekBar, 0.5f);
        assertEquals(3f, music.getPitchAnimatable().w(), 0.05f);
    }

    @Test
    public void aTapOnTheSpeedRulersMarkKeepsTheSpeed() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        ImageLayer music = addSong(main, editor);
        SpeedAdjustUI speed = openEffect(editor, music, R.id.speed);
        // The ruler's mark shows 1x in its middle: a tap there, without moving it, keeps the speed.
        float x = speed.ruler.getWidth() / 2f;
        float y = speed.ruler.getHeight() / 2f;
        speed.ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        speed.ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.settle();
        assertEquals(1f, music.getSpeed(), 1e-6);
    }

    @Test
    public void undoingAnAlignOfAFastMusicLayerSeeksBackToWhereItWasMade() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        ImageLayer music = addSong(main, editor);
        music.setSpeed(2f);
        // A second into the twice-as-fast layer, its position is aligned; undo comes back there.
        double at = music.getInPoint() + 1000;
        editor.seekTo(at, false);
        MainScreen.settle();
        layout.ae.ui.EditorLayerMenuTest.clickText(editor.topMenuView, editor.getString(R.string.ui_posalign));
        editor.getRedoManager().undoTop();
        MainScreen.settle();
        assertEquals(at, editor.getComposition().getCurrentTime(), 1);
    }

    @Test
    public void aFinishedDownloadHidesTheRowsProgress() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        layout.ae.goods.data.AECommonResource song = new layout.ae.goods.data.AECommonResource();
        song.resId = "a1";
        app.resource2.ResourceListItem2 row = row(main, song);
        app.catalog.ResourceItem<layout.ae.goods.data.AECommonResource> item = row.getItem();
        // The download's progress shows the bar; its end hides it.
        item.getListener().onProgress(song, 1, 2);
        MainScreen.settle();
        assertEquals(View.VISIBLE, row.getBinding().progressBar.getVisibility());
        item.getListener().onFinish(song);
        MainScreen.settle();
        assertEquals(View.GONE, row.getBinding().progressBar.getVisibility());
    }

    @Test
    public void aSongsPlayDownloadShowsTheShareReceived() throws Exception {
        apiserver.ApiServer server = MainScreen.serve();
        java.nio.file.Files.write(new File(server.dir, "files/long.mp3").toPath(), new byte[8 << 20]);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoAEMainActivity main = MainScreen.open();
        layout.ae.goods.data.AECommonResource song = new layout.ae.goods.data.AECommonResource();
        song.resId = "a2";
        song.setDataUri(analytics.AppSetting.getInstance().getString("e_server_url") + "files/long.mp3");
        app.resource2.ResourceListItem2 row = row(main, song);
        // Its play button downloads it; the first bytes in show a small share on the row's bar.
        row.getBinding().svgView.performClick();
        long end = System.currentTimeMillis() + 60000;
        while (row.getBinding().progressBar.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, row.getBinding().progressBar.getVisibility());
        assertTrue(row.getBinding().progressBar.getProgress() < 100);
    }

    /** A row of the sell list showing {@code song}, bound to its view. */
    static app.resource2.ResourceListItem2 row(VideoAEMainActivity main, layout.ae.goods.data.AECommonResource song) {
        app.catalog.ResourceItem<layout.ae.goods.data.AECommonResource> item = new app.catalog.ResourceItem<>(song);
        app.resource2.ResourceListItem2 row = new app.resource2.ResourceListItem2(main, 0, item, app.resource2.ResourceTypes.INSTANCE.getSell());
        row.bindHolder(new app.recycler2.CommonViewHolder(main, android.view.LayoutInflater.from(main).inflate(R.layout.audio_res_item, null)));
        return row;
    }

    /** A 10 s sound picked and its cut confirmed: the editor's new music layer. */
    static ImageLayer addSong(VideoAEMainActivity main, EditorActivity editor) throws Exception {
        pickSong(main, editor).getView().findViewById(R.id.btn_cutter_sure).performClick();
        MainScreen.until(() -> musicLayer(editor) != null);
        return musicLayer(editor);
    }

    /** The music layer's audio effect {@code id}, picked from its menu: the page it opens. */
    @SuppressWarnings("unchecked")
    static <T> T openEffect(EditorActivity editor, ImageLayer music, int id) {
        audioEffects(editor, music).findViewById(id).performClick();
        MainScreen.settle();
        return (T) editor.getSettings().getTopScreen();
    }

    /** From the editor's resource chooser, its local music: a 10 s sound picked, its cutter open. */
    static CutMusicFragment pickSong(VideoAEMainActivity main, EditorActivity editor) throws Exception {
        ChooseImageFrom chooser = openLocalMusic(main, editor);
        File wav = MusicCutTest.file("song.wav", 4000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        local(chooser).getBinding().localContainer.performClick();
        MusicCutTest.answer(chooser, wav);
        return MainScreen.top(chooser, CutMusicFragment.class);
    }

    /** The work's audio layer, or null. */
    static ImageLayer musicLayer(EditorActivity editor) {
        ImageLayer music = null;
        for (Layer layer : editor.getComposition().getActiveComposite().getLayers()) {
            if (layer instanceof ImageLayer) {
                music = (ImageLayer) layer;
            }
        }
        return music;
    }

    /** The music layer selected, its menu's "Audio effects": the panel it opens. */
    static AudioEffectsUI audioEffects(EditorActivity editor, ImageLayer music) {
        editor.getComposition().setSelection(Collections.singletonList(music));
        MainScreen.settle();
        editor.operateItemLayout.ensureTextEditLayout();
        editor.operateItemLayout.textEditLayout.refreshButtons();
        String label = editor.getString(R.string.audio_effects);
        for (LayerOptionAdapter.OptionItem o : editor.operateItemLayout.textEditLayout.actionAdapter.items) {
            if (label.equals(o.text)) {
                o.layerAction.doAction(music);
            }
        }
        MainScreen.until(() -> editor.getSettings().getTopScreen() instanceof AudioEffectsUI);
        return (AudioEffectsUI) editor.getSettings().getTopScreen();
    }

    /** A panel asks the editor for a resource: the editor's resource chooser, on its music picker's "local" tab. */
    static ChooseImageFrom openLocalMusic(VideoAEMainActivity main, EditorActivity editor) throws Exception {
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
        MainScreen.idle(1000);
        MusicPickerFragment picker = MainScreen.top(chooser, MusicPickerFragment.class);
        TabLayout tabs = picker.getBinding().tabLayout;
        tabs.selectTab(tabs.getTabAt(1));
        MainScreen.idle(1000);
        return chooser;
    }

    /** The "local" tab of the chooser's music picker. */
    static AudioSelectFragment local(ChooseImageFrom chooser) {
        return (AudioSelectFragment) MainScreen.top(chooser, MusicPickerFragment.class).getFragmentAt(1);
    }
}
