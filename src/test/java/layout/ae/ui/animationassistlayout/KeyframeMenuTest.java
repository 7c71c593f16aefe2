package layout.ae.ui.animationassistlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import animation.ActionDispatcher;
import app.animation.animatable.BaseAnimatableValue;
import app.keyframe.KeyframeBuilder;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.common_animation.AllKeyframeUI;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;
import layout.ae.ui.view.KeyFrameItemView;
import layout.ae.ui.view.KeyframeSpeedUI;
import layout.matte.CutoutToolTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keyframe row of the vary panel: a tapped keyframe opens its menu (easing curve), a tap beside
 * the keyframes opens the panel of all keyframes of the row.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyframeMenuTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** A text layer whose opacity runs from full at 0 s to none at 1 s; the vary panel on top. */
    static AnimationOperateLayout fadingLayer(EditorActivity editor, Layer[] out) throws InterruptedException {
        editor.onAddText("Ease", 40, true, false);
        MainScreen.until(() -> !editor.getComposition().getSelectedLayers().isEmpty());
        Layer layer = editor.getComposition().getSelectedLayers().get(0);
        out[0] = layer;
        ActionDispatcher.getInstance().dispatch(layer, 102, null);
        MainScreen.settle();
        AnimationOperateLayout panel = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        String opacity = editor.getString(R.string.opaque);
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_KEYFRAME, opacity, true);
        MainScreen.settle();
        editor.seekTo(1000, false);
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, opacity, true);
        MainScreen.settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        control.editText.setText("0");
        control.applyEditText(false);
        MainScreen.settle();
        editor.getSettings().popIfTop(control);
        MainScreen.settle();
        return panel;
    }

    /** The keyframe strip of the panel's opacity row, scrolled into view. */
    static KeyFrameItemView opacityRow(EditorActivity editor, AnimationOperateLayout panel) throws InterruptedException {
        int index = panel.nameAdapter.names.indexOf(editor.getString(R.string.opaque));
        panel.keyFrameList.scrollToPosition(index);
        MainScreen.settle();
        RecyclerView.ViewHolder row = panel.keyFrameList.findViewHolderForAdapterPosition(index);
        return (KeyFrameItemView) ((ViewGroup) row.itemView).getChildAt(0);
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static float opacityAt(EditorActivity editor, Layer layer, double time) throws InterruptedException {
        editor.seekTo(time, false);
        MainScreen.settle();
        return layer.getCurrentOpacity();
    }

    @Test
    public void easingChosenForAKeyframeShapesTheFade() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer[] layer = new Layer[1];
        AnimationOperateLayout panel = fadingLayer(editor, layer);
        assertEquals(127.5f, opacityAt(editor, layer[0], 500), 1f);

        // A tap on the first keyframe opens its menu; its curve entry opens the easing presets.
        KeyFrameItemView row = opacityRow(editor, panel);
        tap(row, (float) row.items.get(0).getXPosition());
        MainScreen.settle();
        EditKeyFrameMenuLayout menu = (EditKeyFrameMenuLayout) editor.getSettings().getTopScreen();
        menu.findViewById(R.id.speed).performClick();
        MainScreen.settle();
        KeyframeSpeedUI curves = (KeyframeSpeedUI) editor.getSettings().getTopScreen();

        // "Ease in" (the third preset): the fade starts slowly, so half-way more is still shown.
        RecyclerView presets = curves.getFf().recyclerView;
        presets.getChildAt(2).performClick();
        MainScreen.settle();
        Keyframe<?> first = ((BaseAnimatableValue<?, ?>) row.animatableValue).getKeyframe(0);
        assertEquals(0.42f, first.getInterpolator().getCtr0().x, 1e-4);
        float eased = opacityAt(editor, layer[0], 500);
        assertTrue("eased opacity " + eased, eased > 150f);
        assertEquals(0f, opacityAt(editor, layer[0], 1000), 0.01f);

        // The undo button takes the curve back: an even fade again.
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(127.5f, opacityAt(editor, layer[0], 500), 1f);
    }

    /** A touch on the curve's first control point marks the handle button that selects that point. */
    @Test
    public void touchingTheFirstPointOnTheCurveMarksItsHandle() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        KeyFrameItemView row = opacityRow(editor, fadingLayer(editor, new Layer[1]));
        tap(row, (float) row.items.get(0).getXPosition());
        MainScreen.settle();
        ((EditKeyFrameMenuLayout) editor.getSettings().getTopScreen()).findViewById(R.id.speed).performClick();
        MainScreen.settle();
        KeyframeSpeedUI curves = (KeyframeSpeedUI) editor.getSettings().getTopScreen();

        // "Ease out" puts the first point at the curve's start, the bottom left corner of its box.
        curves.getFf().recyclerView.getChildAt(3).performClick();
        MainScreen.settle();
        View cubic = curves.getFf().cubicView;
        float radius = 8 * cubic.getResources().getDisplayMetrics().density;
        float box = Math.min(cubic.getWidth() - cubic.getPaddingLeft() - cubic.getPaddingRight(),
                cubic.getHeight() - cubic.getPaddingTop() - cubic.getPaddingBottom()) - 2 * radius;
        CutoutToolTest.touch(cubic, MotionEvent.ACTION_DOWN,
                cubic.getPaddingLeft() + radius, cubic.getPaddingTop() + radius + box);
        assertTrue(curves.getFf().leftHandle.isSelected());
        assertFalse(curves.getFf().rightHandle.isSelected());
    }

    @Test
    public void allKeyframesPanelMovesAndClearsTheRow() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer[] layer = new Layer[1];
        AnimationOperateLayout panel = fadingLayer(editor, layer);

        // A tap on the row beside its keyframes opens the panel of all of them.
        KeyFrameItemView row = opacityRow(editor, panel);
        tap(row, (float) (row.items.get(0).getXPosition() + row.items.get(1).getXPosition()) / 2);
        MainScreen.settle();
        AllKeyframeUI<?, ?> all = (AllKeyframeUI<?, ?>) editor.getSettings().getTopScreen();

        // One press of "move right" moves every keyframe one frame later.
        double frame = layer[0].getFrameDuration();
        double[] before = {all.getObj().getKeyframe(0).getStartTime(), all.getObj().getKeyframe(1).getStartTime()};
        MainScreen.press(all.getFf().moveRight);
        MainScreen.settle();
        assertEquals(before[0] + frame, all.getObj().getKeyframe(0).getStartTime(), 1e-3);
        assertEquals(before[1] + frame, all.getObj().getKeyframe(1).getStartTime(), 1e-3);

        // "Delete" leaves one value at every time; the undo button brings both keyframes back.
        all.getFf().deleteText.performClick();
        MainScreen.settle();
        assertEquals(1, all.getObj().keyframeCount());
        assertEquals(255f, opacityAt(editor, layer[0], 1000), 0.01f);
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(2, all.getObj().keyframeCount());
    }

    @Test
    public void theTimeTextTakesATypedFrameAndMovesTheEditorThere() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        AnimationOperateLayout panel = fadingLayer(editor, new Layer[1]);
        panel.currentTimeText.performClick();
        MainScreen.settle();
        app.editor.DurationDialog dialog = MainScreen.top(editor.requireActivity(), app.editor.DurationDialog.class);
        dialog.frameField.setText("15");
        MainScreen.settle();
        assertEquals(Math.round(15 * editor.getComposition().getFrameDuration()) + "", dialog.msField.getText().toString());
        dialog.okView.performClick();
        MainScreen.settle();
        assertEquals(15 * editor.getComposition().getFrameDuration(), editor.currentTime(), 1);
    }

    /** At no opacity, a press of "reduce" keeps the value at the bottom of its range. */
    @Test
    public void reduceAtNoOpacityStaysAtTheBottom() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        AnimationOperateLayout panel = fadingLayer(editor, new Layer[1]);
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, editor.getString(R.string.opaque), true);
        MainScreen.settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        assertEquals(0f, control.value, 0f);
        MainScreen.press(control.reduceButton);
        MainScreen.settle();
        assertEquals(0f, control.value, 0f);
    }
}
