package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;

import app.album.AlbumPickerFragment;
import app.album.VideoTrimFragment;
import ae.melvinor.ResourceClip;
import com.cropper.CropImageView;
import com.cropper.CropperFragment;
import layout.matte.CutoutToolTest;
import layout.ae.ui.motionpath.RibbonPanelTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A video from the album, added through the editor's add menu ("resource") and its trimmer, becomes a video layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorVideoLayerTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void aVideoFromTheAlbumBecomesALayerAsLongAsTheVideoShowingItsFrames() throws Exception {
        EditorActivity editor = editorWithAVideo();

        Layer layer = editor.getComposition().getActiveComposite().getLayers().get(0);
        assertTrue(layer instanceof ImageLayer);
        assertEquals("the layer lasts as the video does", 2000.0, layer.getVisibleLength(), 1);
        // Red in the video's first second, blue in its second (each frame drawn once it is decoded).
        MainScreen.until(() -> centre(editor, layer, 500) == Color.RED);
        MainScreen.until(() -> centre(editor, layer, 1500) == Color.BLUE);
    }

    /** The trimmer made again by the system (the app's process lost): it still has the video and can take it. */
    @Test
    public void theTrimmerMadeAgainKeepsItsVideo() throws Exception {
        MainScreen.installVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        Fragment again = MainScreen.remake(main, trimmer(main, MainScreen.makeVideo(main)));
        assertTrue(EditorLayerMenuTest.find(again.getView(), main.getString(android.R.string.ok)).isEnabled());
    }

    /** Tools, "Clip", the window's top-left corner dragged to (32, 16) of the 64x48 video, OK: the layer is the 32x32 cut. */
    @Test
    public void clipToTheLowerRightCornerMakesTheLayerTheCroppedSize() throws Exception {
        EditorActivity editor = editorWithAVideo();
        FragmentActivity main = editor.requireActivity();
        ResourceClip clip = ((ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0)).getAudioResource().getResource().getResource();
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        EditorLayerMenuTest.clickText(editor.getTimelineContainer(), editor.getString(R.string.tools_clip));
        cropCornerTo(main, 1 / 2f, 1 / 3f);
        MainScreen.until(clip::hasCrop);
        assertEquals(32, clip.getOutWidth());
        assertEquals(32, clip.getOutHeight());
    }

    /** On the crop screen coming up: the window's upper-left corner dragged to that share of its width and height, then OK. */
    public static void cropCornerTo(FragmentActivity main, float x, float y) throws Exception {
        MainScreen.until(() -> MainScreen.top(main, CropperFragment.class) != null);
        View crop = MainScreen.top(main, CropperFragment.class).getView();
        CropImageView view = (CropImageView) ((ViewGroup) crop).getChildAt(0);
        // The window starts over the whole frame.
        RectF frame = view.getWindowRect();
        float toX = frame.left + frame.width() * x, toY = frame.top + frame.height() * y;
        CutoutToolTest.touch(view, MotionEvent.ACTION_DOWN, frame.left, frame.top);
        CutoutToolTest.touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        CutoutToolTest.touch(view, MotionEvent.ACTION_UP, toX, toY);
        EditorLayerMenuTest.clickText(crop, main.getString(android.R.string.ok));
    }

    /** The middle pixel of the layer drawn at the playhead put at the time, red or blue when it is mostly that, else 0. */
    static int centre(EditorActivity editor, Layer layer, double time) {
        try {
            int c = RibbonPanelTest.draw(editor, (ImageLayer) layer, time).getPixel(40, 40);
            return Color.red(c) > 200 && Color.blue(c) < 60 ? Color.RED : Color.blue(c) > 200 && Color.red(c) < 60 ? Color.BLUE : 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Add menu, "resource", the device's one video, kept whole in the trimmer: the editor with one video layer. */
    public static EditorActivity editorWithAVideo() throws Exception {
        MainScreen.installVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        EditorLayerMenuTest.clickText(trimmer(main, editor).getView(), main.getString(android.R.string.ok));
        MainScreen.idle(1000);
        EditorImageLayerTest.picker(main).getView().findViewById(R.id.start_tv).performClick();
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 1);
        return editor;
    }

    /** Add menu, "resource", the device's one video: the trimmer on it. */
    public static VideoTrimFragment trimmer(FragmentActivity main, EditorActivity editor) throws Exception {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function1.performClick();
        pickTheVideo(main);
        MainScreen.until(() -> MainScreen.top(main, VideoTrimFragment.class) != null);
        return MainScreen.top(main, VideoTrimFragment.class);
    }

    /** Opens the album of all videos in the album picker that is open and picks its one video. */
    public static void pickTheVideo(FragmentActivity main) throws Exception {
        MainScreen.until(() -> EditorImageLayerTest.picker(main) != null && EditorImageLayerTest.picker(main).getView() != null);
        AlbumPickerFragment picker = EditorImageLayerTest.picker(main);
        RecyclerView albums = picker.getView().findViewById(R.id.recyclerview);
        MainScreen.until(() -> albums.getChildCount() >= 1);
        albums.getChildAt(0).performClick();
        RecyclerView grid = picker.getView().findViewById(R.id.pic_all_rv);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        MainScreen.idle(1000);
    }
}
