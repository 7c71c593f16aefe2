package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;

import com.sellelix.videoae.MainScreen;

import java.time.Duration;

import animation.ActionDispatcher;
import app.keyframe.KeyframeBuilder;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.textmotion.TextMotionPanel;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Animation jobs of the editor, started as a person does: "make video" on the Tools tab opens the
 * editor on a new work, a text layer is added, and the layer's menu actions open the panels.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorAnimationTest {

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    /** Runs the main looper and gives the editor's worker threads time to post back. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Main screen, Tools tab, "make video": the editor on a new work. */
    static EditorActivity openNewVideo() {
        MainScreen.grantStorage();
        return MainScreen.makeVideo(MainScreen.open());
    }

    /** The text entry of the add-layer menu: the typed text becomes a layer, selected. */
    static TextLayer addText(EditorActivity editor, String text) {
        editor.onAddText(text, 40, true, false);
        MainScreen.until(() -> !editor.getComposition().getSelectedLayers().isEmpty());
        assertEquals(1, editor.getComposition().getSelectedLayers().size());
        return (TextLayer) editor.getComposition().getSelectedLayers().get(0);
    }

    @Test
    public void opacityKeyframesAnimateTheLayerBetweenThem() {
        EditorActivity editor = openNewVideo();
        Layer layer = addText(editor, "Hello");
        assertEquals(255f, layer.getCurrentOpacity(), 0.01f);

        // The layer menu's "vary" entry opens the keyframe panel with the layer's properties.
        ActionDispatcher.getInstance().dispatch(layer, 102, null);
        settle();
        AnimationOperateLayout panel = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        String opacity = editor.getString(R.string.opaque);
        assertTrue(panel.nameAdapter.names.contains(opacity));

        // The rhombus of the opacity row: a keyframe at the playhead (0), opacity still full.
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_KEYFRAME, opacity, true);
        settle();
        assertTrue(layer.isOpacityAnimated());
        assertNotNull(layer.getOpacityKeyframe(0));

        // At 1 s the opacity row's editor takes 0 %: a second keyframe.
        editor.seekTo(1000, false);
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, opacity, true);
        settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        control.editText.setText("0");
        control.applyEditText(false);
        settle();

        assertEquals(0f, opacityAt(editor, layer, 1000), 0.01f);
        assertEquals(127.5f, opacityAt(editor, layer, 500), 1f);
        assertEquals(255f, opacityAt(editor, layer, 0), 0.01f);

        // Undo takes the second keyframe away again: full opacity throughout.
        editor.rootView.findViewById(R.id.undo).performClick();
        settle();
        assertNull(layer.getOpacityKeyframe(editor.getComposition().snapToFrame(1000)));
        assertEquals(255f, opacityAt(editor, layer, 500), 0.01f);

        // The rhombus again turns the keyframes off: one value, no animation.
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_KEYFRAME, opacity, false);
        settle();
        assertFalse(layer.isOpacityAnimated());
        assertEquals(255f, opacityAt(editor, layer, 1000), 0.01f);
    }

    static float opacityAt(EditorActivity editor, Layer layer, double time) {
        editor.seekTo(time, false);
        settle();
        return layer.getCurrentOpacity();
    }

    @Test
    public void textMotionPresetIsSavedOnTheLayerAndUndone() {
        EditorActivity editor = openNewVideo();
        TextLayer layer = addText(editor, "Motion");
        assertNull(layer.Dc().effects.get("in"));

        // The layer menu's text motion entry opens the preset panel on its "in" slot.
        ActionDispatcher.getInstance().dispatch(layer, 115, null);
        settle();
        TextMotionPanel panel = (TextMotionPanel) editor.getSettings().getTopScreen();
        ViewGroup motions = panel.motions;
        assertTrue("no in-presets listed", motions.getChildCount() > 1);
        motions.getChildAt(1).performClick();
        String chosen = panel.controller.getCurrent().effects.get("in").motion;

        // Its close button saves the choice on the layer as one undoable change.
        ((ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        settle();
        assertEquals(chosen, layer.Dc().effects.get("in").motion);

        editor.rootView.findViewById(R.id.undo).performClick();
        settle();
        assertNull(layer.Dc().effects.get("in"));
        assertFalse(editor.getSettings().getTopScreen() instanceof TextMotionPanel);
    }

    @Test
    public void motionPathLinePresetMovesTheLayerAlongALine() {
        EditorActivity editor = openNewVideo();
        TextLayer layer = addText(editor, "Path");
        Point3D start = layer.getPositionAnimatable().getValueAtTime(0);

        // Vary, the location row's editor, its "motion path" action, then the line preset.
        ActionDispatcher.getInstance().dispatch(layer, 102, null);
        settle();
        AnimationOperateLayout panel = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, editor.getString(R.string.location), true);
        settle();
        ((View) editor.getSettings().getTopScreen()).findViewById(R.id.extra_action_bt).performClick();
        settle();
        View pathPanel = (View) editor.getSettings().getTopScreen();
        pathPanel.findViewById(R.id.preset_line_bt).performClick();
        settle();

        // The layer runs the length of the line at an even pace, keeping its height.
        Point3D begin = positionAt(editor, layer, 0);
        Point3D middle = positionAt(editor, layer, 2000);
        Point3D end = positionAt(editor, layer, layer.getOutPoint());
        assertEquals(start.x, begin.x, 1e-4);
        assertTrue(end.x > begin.x);
        assertEquals((begin.x + end.x) / 2, middle.x, 1e-3);
        assertEquals(begin.y, middle.y, 1e-4);
        assertEquals(begin.y, end.y, 1e-4);

        // Undo takes the preset back to the short path the panel drew on opening (its own undo
        // step); a second undo takes that back too, and the layer stands where it stood.
        editor.rootView.findViewById(R.id.undo).performClick();
        settle();
        assertEquals(2, layer.getPositionAnimatable().keyframeCount());
        assertEquals(start.x + 0.25f, layer.getPositionAnimatable().getLastKeyframe().getStartValue().x, 1e-4);
        editor.rootView.findViewById(R.id.undo).performClick();
        settle();
        assertEquals(start.x, positionAt(editor, layer, 2000).x, 1e-4);
    }

    static Point3D positionAt(EditorActivity editor, Layer layer, double time) {
        editor.seekTo(time, false);
        settle();
        return layer.getPositionAnimatable().getValueAtTime(editor.getComposition().getCurrentTime());
    }
}
