package layout.ae.ui.special_effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import app.blend.BlendModeTest;
import app.filter.GlassSphereFilterLayer;
import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.motionpath.RibbonPanelTest;
import layout.ae.ui.common.TextMenuUI;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;
import app.calsario.MaskPropertiesLayer;
import app.calsario.SpecialEffectEditor;
import app.render.FilterNode;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.maker.myseekbar.MySeekBar2;
import java.util.Arrays;
import java.io.File;
import java.nio.file.Files;
import layout.ae.goods.data.AECommonResource;
import layout.ae.ui.texteditlayout.MaskLayout;
import animation.effects.FrozenFrameEffect;
import animation.effects.RepeatEffect;
import java.util.List;
import app.keyframe.KeyframeBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The special effects of a layer, added from its effect panel in the editor. */
@RunWith(RobolectricTestRunner.class)
public class SpecialEffectTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** The first shown list under the view whose adapter has items. */
    public static RecyclerView filledList(View root) {
        if (root instanceof RecyclerView && root.isShown()
                && ((RecyclerView) root).getAdapter() != null && ((RecyclerView) root).getChildCount() > 0) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView found = filledList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Special effect > Add > the picker's first built-in effect on a new shape layer; the panel is shown again. */
    static GlassSphereFilterLayer addEffect(EditorActivity editor, Layer shape, String name) throws Exception {
        BlendModeTest.option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.special_effect));
        pick(editor, name);
        MainScreen.until(() -> !shape.getFilters().isEmpty());
        assertEquals(1, shape.getFilters().size());
        assertTrue(shape.getFilters().get(0) instanceof GlassSphereFilterLayer);
        return (GlassSphereFilterLayer) shape.getFilters().get(0);
    }

    /** The effect panel's "+" (the last entry of its list), then the picker's entry showing the name. */
    static void pick(EditorActivity editor, String name) throws Exception {
        SpecialEffectLayout panel = (SpecialEffectLayout) editor.getSettings().getTopScreen();
        panel.addedList.getChildAt(panel.addedList.getChildCount() - 1).performClick();
        MainScreen.settle();
        UseResourceUI picker = (UseResourceUI) editor.getSettings().getTopScreen();
        MainScreen.until(() -> filledList(picker) != null);
        RecyclerView effects = filledList(picker);
        entry(effects, name).performClick();
    }

    /** The list's entry showing the text, scrolled into view. */
    static View entry(RecyclerView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            MainScreen.settle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && shows(holder.itemView, text)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    public static boolean shows(View v, String text) {
        if (v instanceof android.widget.TextView) {
            return text.contentEquals(((android.widget.TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A picture from the album through the editor's add menu: an image layer, selected. */
    static Layer addPicture() throws Exception {
        return RibbonPanelTest.editorWithAPicture().getComposition().getActiveComposite().getLayers().get(0);
    }

    static Layer addShape(EditorActivity editor) throws Exception {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        return editor.getComposition().getActiveComposite().getLayers().get(0);
    }

    @Test
    public void anEffectPickedFromTheEffectPanelIsAddedToTheLayer() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer shape = addShape(editor);
        assertTrue(shape.getFilters().isEmpty());
        addEffect(editor, shape, "Bilateral");

        editor.getUndoManager().undoTop();
        assertTrue(shape.getFilters().isEmpty());
    }

    @Test
    public void thePickerOpenedASecondTimeListsTheEffectsAgainAndAddsASecondOne() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer shape = addShape(editor);
        addEffect(editor, shape, "Bilateral");
        ((UseResourceUI) editor.getSettings().getTopScreen()).getFf().hideButton.performClick();
        MainScreen.settle();
        pick(editor, "Glass Sphere");
        MainScreen.until(() -> shape.getFilters().size() == 2);
    }

    /** Taps the panel's selected effect again: its menu (parameters, mask) comes up. */
    static TextMenuUI effectMenu(EditorActivity editor) throws Exception {
        editor.getSettings().pop();
        MainScreen.settle();
        SpecialEffectLayout panel = (SpecialEffectLayout) editor.getSettings().getTopScreen();
        panel.addedList.getChildAt(0).performClick();
        MainScreen.settle();
        return (TextMenuUI) editor.getSettings().getTopScreen();
    }

    @Test
    public void aParameterChangedFromTheAppliedEffectReachesItsRenderNode() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer shape = addShape(editor);
        GlassSphereFilterLayer effect = addEffect(editor, shape, "Glass Sphere");
        TextMenuUI menu = effectMenu(editor);
        menu.getFf().list.getChildAt(0).performClick();
        MainScreen.settle();
        AnimationOperateLayout params = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        SpecialEffectEditor model = (SpecialEffectEditor) params.operateModel;
        assertEquals(Arrays.asList("Rim Opacity", "Highlight Opacity", "Base Opacity"), model.propertyNames);

        // The rim opacity's control takes 40 %: the effect holds it and its render node reads it.
        params.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, "Rim Opacity", true);
        MainScreen.settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        control.editText.setText("40");
        control.applyEditText(false);
        MainScreen.settle();
        assertEquals(40, effect.getCurrentValue("rimOpacity"));
        List<FilterNode> nodes = shape.getRenderer().getEffects();
        assertEquals(1, nodes.size());
        assertEquals(40, nodes.get(0).getParams().get("rimOpacity"));
        assertEquals(100, nodes.get(0).getParams().get("baseOpacity"));

        // A drag of the control's slider to 70 % is one undo step.
        drag(control.seekBar, 0.7f);
        assertEquals(70, (Integer) effect.getCurrentValue("rimOpacity"), 2);
        assertEquals(effect.getCurrentValue("rimOpacity"), shape.getRenderer().getEffects().get(0).getParams().get("rimOpacity"));

        editor.getUndoManager().undoTop();
        assertEquals(40, effect.getCurrentValue("rimOpacity"));
        editor.getUndoManager().undoTop();
        assertEquals(100, effect.getCurrentValue("rimOpacity"));
        assertEquals(100, shape.getRenderer().getEffects().get(0).getParams().get("rimOpacity"));
    }

    @Test
    public void theEffectsMaskMenuMakesAMaskThatItsRenderNodeTakes() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer shape = addShape(editor);
        GlassSphereFilterLayer effect = addEffect(editor, shape, "Glass Sphere");
        TextMenuUI menu = effectMenu(editor);
        entry(menu.getFf().list, editor.getString(R.string.mask)).performClick();
        MainScreen.settle();
        String tag = EffectMaskNamesKt.buildMaskTag(effect);

        // The mask panel for the effect: "+", "shapes", then a shape file.
        MaskLayout panel = (MaskLayout) editor.getSettings().getTopScreen();
        assertEquals(tag, panel.layerKey);
        panel.maskAdapter.listener.onAddClick();
        MainScreen.settle();
        panel.chooseShapeLayout.findViewById(R.id.default_ly).performClick();
        MainScreen.settle();
        File svg = new File(editor.requireContext().getCacheDir(), "square.svg");
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
                + "<path d=\"M25 25 H75 V75 H25 Z\"/></svg>").getBytes());
        AECommonResource square = new AECommonResource();
        square.setDataUri("file://" + svg.getAbsolutePath());
        panel.shapeLayout.applyResource(square);
        MainScreen.until(() -> !shape.getMasks(tag).isEmpty());
        assertEquals(1, shape.getMasks(tag).size());
        assertTrue(shape.getMasks("layermask").isEmpty());

        // The effect's render node is masked by it.
        FilterNode node = shape.getRenderer().getEffects().get(0);
        assertNotNull(node.getMask());

        // Back on the mask panel the new mask is the one its entries act on: its animation
        // entry opens the properties of that mask of the effect.
        editor.getSettings().pop();
        MainScreen.settle();
        int id = shape.getMasks(tag).get(0).getId();
        assertEquals(id, panel.currentShape.index);
        panel.maskAnimationText.performClick();
        MainScreen.settle();
        MaskPropertiesLayer properties = (MaskPropertiesLayer)
                ((AnimationOperateLayout) editor.getSettings().getTopScreen()).operateModel;
        assertEquals(tag, properties.maskName);
        assertEquals(id, properties.maskId);
    }

    /** The layer panel's "time effect", "+", then the chooser's entry at {@code position}: the time effect panel. */
    static TimeEffectUI addTimeEffect(EditorActivity editor, int position) throws Exception {
        BlendModeTest.option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.timeeffect));
        TimeEffectUI panel = (TimeEffectUI) editor.getSettings().getTopScreen();
        panel.addedList.getChildAt(0).performClick();
        MainScreen.settle();
        RecyclerView choices = filledList(((ChooseSpecialEffectLayout) editor.getSettings().getTopScreen()).getView());
        choices.scrollToPosition(position);
        MainScreen.settle();
        choices.findViewHolderForAdapterPosition(position).itemView.performClick();
        MainScreen.settle();
        return panel;
    }

    @Test
    public void aFrozenFrameFromTheTimeEffectPanelHoldsThePictureForItsDuration() throws Exception {
        Layer picture = addPicture();
        EditorActivity editor = EditorActivity.currentRef.get();
        // The chooser's second entry, the frozen frame.
        TimeEffectUI panel = addTimeEffect(editor, 1);
        assertEquals(1, picture.getCurveEffects().size());
        FrozenFrameEffect frozen = (FrozenFrameEffect) picture.getCurveEffects().get(0);
        assertEquals(0, frozen.getStartTime(), 1);

        // A second tap on the added effect opens its duration; 6 s is typed in.
        panel.addedList.getChildAt(0).performClick();
        MainScreen.settle();
        EditOnePropertiesLayout duration = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        duration.editText.setText("6000");
        duration.applyEditText(false);
        MainScreen.settle();
        assertEquals(6000, frozen.getFrozenDuration(), 40);

        // With the panels closed the layer's time stands still at the frozen frame for 6 s.
        editor.getSettings().popUntil(panel);
        MainScreen.settle();
        editor.seekTo(3000, false);
        MainScreen.settle();
        assertEquals(0, picture.getCurrentKeyframeTime(), 1);

        // Undo takes the duration back, then the effect off: the layer's time runs again.
        editor.getUndoManager().undoTop();
        assertEquals(4000, frozen.getFrozenDuration(), 40);
        editor.getUndoManager().undoTop();
        assertTrue(picture.getCurveEffects().isEmpty());
        editor.seekTo(3000, false);
        MainScreen.settle();
        assertEquals(3000, picture.getCurrentKeyframeTime(), 1);
    }

    @Test
    public void aRepeatCountOfTwoShiftsTheTimeAfterItByTwoPasses() throws Exception {
        Layer picture = addPicture();
        EditorActivity editor = EditorActivity.currentRef.get();
        // The chooser's first entry, the repeat.
        TimeEffectUI panel = addTimeEffect(editor, 0);
        RepeatEffect repeat = (RepeatEffect) picture.getCurveEffects().get(0);
        editor.getSettings().popUntil(panel);
        MainScreen.settle();
        double late = repeat.getEndTime() + 60000;
        double once = late - picture.toKeyframeTime(late);
        assertTrue(once > 0);

        // A work saved with the range repeated twice: the layer's time after it is pulled back twice as far.
        repeat.getFilterState().addStaticProperty("repeat_effect_count", "2");
        assertEquals(2 * once, late - picture.toKeyframeTime(late), 1);
    }

    /** Drags the slider's thumb to the fraction of its bar; the values it gives as it goes are applied. */
    public static void drag(MySeekBar2 bar, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.thumbX, y, 0));
        float x = bar.thumbRadius + bar.barWidth * to;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.settle();
    }

    @Test
    public void theEffectsRangeSetOnItsPanelBoundsWhereItIsDrawnAndItsDeleteTakesItOff() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer shape = addShape(editor);
        GlassSphereFilterLayer effect = addEffect(editor, shape, "Bilateral");
        editor.getSettings().pop();
        MainScreen.settle();
        SpecialEffectLayout panel = (SpecialEffectLayout) editor.getSettings().getTopScreen();
        assertEquals(4000, effect.getEndTime(), 1);

        // The start slider moved to the middle of the layer: the effect starts at 2 s, and its
        // render node is there from then on only.
        drag(panel.startSeekBar.seekBar, 0.5f);
        assertEquals(2000, effect.getStartTime(), 100);
        editor.seekTo(1000, false);
        MainScreen.settle();
        assertTrue(shape.getRenderer().getEffects().isEmpty());
        editor.seekTo(3000, false);
        MainScreen.settle();
        assertEquals(1, shape.getRenderer().getEffects().size());
        editor.getUndoManager().undoTop();
        assertEquals(0, effect.getStartTime(), 1);

        // The selected effect's delete button takes it off the layer; undo puts it back.
        panel.addedList.getChildAt(0).findViewById(R.id.delete).performClick();
        MainScreen.settle();
        assertTrue(shape.getFilters().isEmpty());
        assertTrue(shape.getRenderer().getEffects().isEmpty());
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertEquals(1, shape.getFilters().size());
        assertEquals(1, shape.getRenderer().getEffects().size());
    }
}
