package app.calsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import app.keyframe.KeyframeBuilder;
import app.keyframe.LayerOptionAdapter;
import layout.ae.ui.EditorActivity;
import com.sellelix.videoae.MainScreen;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer menu's speed panel: the speed typed in sets how fast the layer's own time runs. */
@RunWith(RobolectricTestRunner.class)
public class SpeedPropertyTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** A new shape layer, selected, with the layer menu under it. */
    static Layer addShape(EditorActivity editor) throws InterruptedException {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        return editor.getComposition().getActiveComposite().getLayers().get(0);
    }

    /** Clicks the layer menu's entry of the given text. */
    static void menuEntry(EditorActivity editor, int text) throws InterruptedException {
        OperateTextLayerEditLayout menu = editor.operateItemLayout.textEditLayout;
        String name = editor.getString(text);
        for (int i = 0; i < menu.actionAdapter.items.size(); i++) {
            LayerOptionAdapter.OptionItem item = menu.actionAdapter.items.get(i);
            if (name.equals(item.text)) {
                menu.actionRecycler.scrollToPosition(i);
                MainScreen.settle();
                RecyclerView.ViewHolder holder = menu.actionRecycler.findViewHolderForAdapterPosition(i);
                assertNotNull(name + " entry not shown", holder);
                holder.itemView.performClick();
                MainScreen.settle();
                return;
            }
        }
        throw new AssertionError("no " + name + " entry in the layer menu");
    }

    /** Opens the speed row's value editor in the speed panel and types the speed. */
    static void typeSpeed(EditorActivity editor, String speed) throws InterruptedException {
        AnimationOperateLayout panel = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, editor.getString(R.string.speed), true);
        MainScreen.settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        control.editText.setText(speed);
        control.applyEditText(false);
        MainScreen.settle();
    }

    @Test
    public void speedTypedInThePanelScalesTheLayerTimeAndLength() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer layer = addShape(editor);
        double length = layer.getDuration();
        editor.seekTo(500, false);
        MainScreen.settle();
        assertEquals(500, layer.getCurrentKeyframeTime(), 1);

        // The layer menu's speed entry opens the speed panel; its row's value editor takes 2.
        menuEntry(editor, R.string.speed);
        typeSpeed(editor, "2");

        // Half a second on the timeline now plays a second of the layer, and back; the layer
        // plays the same content in half the time.
        assertEquals(1000, layer.getCurrentKeyframeTime(), 1);
        assertEquals(500, layer.toTimelineTime(1000), 1);
        assertEquals(length / 2, layer.getDuration(), 1);

        // The undo button takes the speed back, and with it the length.
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(length, layer.getDuration(), 1);
    }

    @Test
    public void theOtherSpeedControlSetsTheCurveOnceTheLayerHasOne() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer layer = addShape(editor);
        double length = layer.getDuration();
        menuEntry(editor, R.string.speed);
        typeSpeed(editor, "2");

        // The speed ruler's setter (SpeedAdjustUI) on a layer timed by its curve: 4x plays the
        // content in a quarter of the time, and the speed it shows is the one that times it.
        layer.setSpeed(4f);
        assertEquals(4f, layer.getSpeed(), 1e-6);
        assertEquals(length / 4, layer.getDuration(), 1);
        editor.seekTo(500, false);
        MainScreen.settle();
        assertEquals(2000, layer.getCurrentKeyframeTime(), 1);
    }
}
