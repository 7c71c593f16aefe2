package app.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.animation.animatable.BaseAnimatableValue;
import app.async.Predicate;
import app.calsario.ChoiceItem;
import app.keyframe.LayerOptionAdapter;
import app.layer.renderer.SceneLayerController;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;

import ixnetia.ParticleLayerPlugin;

import java.util.Collections;
import java.util.List;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.OperateChooseLayerLayout;
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew;
import layout.ae.ui.particle.ParticleColorTextureUI;
import layout.ae.ui.particle.ParticleBasicUI;
import layout.ae.ui.particle.ParticleVelocityUI;
import layout.common.valueedit.SlideValueEditor;
import layout.matte.CutoutToolTest;
import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A particle layer in a new work: the add menu's VIP gate, the layer, and its emitter panel. */
@RunWith(RobolectricTestRunner.class)
public class ParticleLayerTest {

    @After
    public void forget() {
        MainScreen.closeAll();
    }

    @Test
    public void addParticleLayerAndEditItsEmitter() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        List<Layer> layers = editor.getComposition().getRootModel().getLayers();

        // The add menu's particle item: without membership it shows the VIP tip and adds nothing.
        String particle = main.getString(com.elrirel.R.string.particle);
        MainScreen.assertMenuItemShowsVipTip(main, editor, particle);
        assertTrue(layers.isEmpty());

        // What the item runs for a member.
        editor.operateItemLayout.addParticleLayer();
        MainScreen.settle();
        assertEquals(1, layers.size());
        ParticleLayer layer = (ParticleLayer) layers.get(0);
        assertTrue(layer.getRenderer() instanceof ParticleLayer2);
        ParticleSystem ps = layer.getParticleSystem();
        assertNotNull(ps);

        // Selected, the layer's options come from its particle controller.
        editor.getComposition().setSelection(Collections.singletonList(layer));
        MainScreen.settle();
        editor.operateItemLayout.ensureTextEditLayout();
        SceneLayerController ui = editor.operateItemLayout.textEditLayout.getLayerUI();
        assertTrue(ui instanceof ParticleLayerPlugin);
        String props = main.getString(com.elrirel.R.string.particle_properties);
        LayerOptionAdapter.OptionItem option = null;
        for (LayerOptionAdapter.OptionItem o : ui.getMenuItems(false)) {
            if (props.equals(o.text)) option = o;
        }
        assertNotNull(option);
        option.layerAction.doAction(layer);
        ((ParticleLayerPlugin) ui).openBasicUI();
        MainScreen.settle();
        ParticleBasicUI basic = (ParticleBasicUI) editor.getSettings().getTopScreen();

        // Dragging the spawn rate up raises the emitter's rate by the editor's step.
        int before = ps.getParticleState().getSpawn_rate();
        dragLeft(basic.getFf().spawnRate);
        int after = ps.getParticleState().getSpawn_rate();
        assertTrue(after > before);
        assertEquals(after, ps.buildEmitterSnapshot().getSpawnRate());

        // The layer's saved state reads back with the new rate; undo puts the old rate back.
        assertEquals(after, ParticleSystem.Companion.loadParticleState(ps.saveToJson()).getSpawn_rate());
        editor.getRedoManager().undoTop();
        assertEquals(before, ps.getParticleState().getSpawn_rate());

        // The velocity panel's acceleration box turns that modifier on for the renderer, and off.
        ((ParticleLayerPlugin) ui).openVelocityUI();
        MainScreen.settle();
        ParticleVelocityUI velocity = (ParticleVelocityUI) editor.getSettings().getTopScreen();
        assertTrue(ps.getEnabledRenderModifiers().isEmpty());
        velocity.getFf().acceleration.getFf().checkBox.performClick();
        MainScreen.settle();
        List<ParticleSystem.RenderModifierData> on = ps.getEnabledRenderModifiers();
        assertEquals(1, on.size());
        assertEquals(ParticleSystem.MODIFIER_ACCELERATION, on.get(0).getData().getModifierType());
        velocity.getFf().acceleration.getFf().checkBox.performClick();
        MainScreen.settle();
        assertTrue(ps.getEnabledRenderModifiers().isEmpty());

        // The shape panel of the new (point) emitter shows the point's direction, not another shape's values.
        ((ParticleLayerPlugin) ui).openSpaceModelUI();
        MainScreen.settle();
        View space = editor.getSettings().getTopScreen().getView();
        assertTrue(space.findViewById(com.elrirel.R.id.point_direction).isShown());
        assertEquals(View.GONE, space.findViewById(com.elrirel.R.id.cone_angle).getVisibility());
    }

    /** Drags the value editor's slider 100 px to the left, the way that raises its value. */
    static void dragLeft(View editor) {
        View slider = editor.findViewById(com.elrirel.R.id.value_container);
        CutoutToolTest.touch(slider, MotionEvent.ACTION_DOWN, 300f, 10f);
        CutoutToolTest.touch(slider, MotionEvent.ACTION_MOVE, 200f, 10f);
        CutoutToolTest.touch(slider, MotionEvent.ACTION_UP, 200f, 10f);
        MainScreen.settle();
    }

    /** Dragging the point emitter's direction left raises it, as it raises every other value. */
    @Test
    public void draggingThePointDirectionLeftRaisesIt() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.operateItemLayout.addParticleLayer();
        MainScreen.settle();
        editor.getComposition().setSelection(Collections.singletonList(editor.getComposition().getRootModel().getLayers().get(0)));
        MainScreen.settle();
        editor.operateItemLayout.ensureTextEditLayout();
        ((ParticleLayerPlugin) editor.operateItemLayout.textEditLayout.getLayerUI()).openSpaceModelUI();
        MainScreen.settle();
        SlideValueEditor direction = editor.getSettings().getTopScreen().getView().findViewById(com.elrirel.R.id.point_direction);
        float before = direction.getValue().toPoint3DArray()[0].x;
        dragLeft(direction);
        assertTrue(direction.getValue().toPoint3DArray()[0].x > before);
    }

    @Test
    public void openGradientEditorShowsTheColoursAnUndoPutsBack() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.operateItemLayout.addParticleLayer();
        MainScreen.settle();
        ParticleLayer layer = (ParticleLayer) editor.getComposition().getRootModel().getLayers().get(0);
        editor.getComposition().setSelection(Collections.singletonList(layer));
        MainScreen.settle();
        editor.operateItemLayout.ensureTextEditLayout();
        ParticleLayerPlugin ui = (ParticleLayerPlugin) editor.operateItemLayout.textEditLayout.getLayerUI();
        ui.openColorTextureUI();
        MainScreen.settle();
        ParticleColorTextureUI colors = (ParticleColorTextureUI) editor.getSettings().getTopScreen();

        // Animated colour: the gradient editor of the colour track, at time 0.
        colors.getFf().colorEditor.getFf().thirdImage.performClick();
        ChoiceItem item = colors.getFf().colorEditor.getObjFetch().get();
        BaseAnimatableValue track = item.getTarget();
        int[] before = ((GradientColor) track.getValueAtTime(0)).getColors();
        EditGradientLayoutNew gradient = (EditGradientLayoutNew) ((Predicate) item.getViewCallback()).Func1(0.0);
        editor.getSettings().push(gradient);
        MainScreen.settle();

        // Two colours picked in the strip go to the track; OK records them.
        gradient.colorRangeSeekBar.setColorArray(new int[]{Color.RED, Color.BLUE});
        MainScreen.settle();
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, ((GradientColor) track.getValueAtTime(0)).getColors());
        gradient.okButton.performClick();
        MainScreen.settle();

        // Opened again, the editor shows them; an undo while it is open shows the colours before.
        editor.getSettings().push((EditGradientLayoutNew) ((Predicate) item.getViewCallback()).Func1(0.0));
        MainScreen.settle();
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, gradient.colorRangeSeekBar.getStopColors());
        editor.getRedoManager().undoTop();
        MainScreen.settle();
        assertArrayEquals(before, gradient.colorRangeSeekBar.getStopColors());
    }
}
