package app.calsario;

import static org.junit.Assert.assertEquals;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import app.keyframe.KeyframeBuilder;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorTestSupport;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer menu's speed panel: the speed typed in sets how fast the layer's own time runs. */
@RunWith(RobolectricTestRunner.class)
public class SpeedPropertyTest {

    @After
    public void tearDown() {
        EditorTestSupport.tearDown();
    }

    @Test
    public void speedTypedInThePanelScalesTheLayerTime() throws InterruptedException {
        EditorActivity editor = EditorTestSupport.makeVideo(EditorTestSupport.mainScreen());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        EditorTestSupport.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        EditorTestSupport.settle();
        Layer layer = editor.getComposition().z0().Ac().get(0);
        editor.seekTo(500, false);
        EditorTestSupport.settle();
        assertEquals(500, layer.M4(), 1);

        // The menu's speed entry binds the speed property into the property panel; its row opens
        // the value editor, where 2 is typed.
        editor.bindLayerView(new SpeedProperty(layer, editor), layer);
        EditorTestSupport.settle();
        AnimationOperateLayout panel = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, editor.getString(R.string.speed), true);
        EditorTestSupport.settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        control.editText.setText("2");
        control.applyEditText(false);
        EditorTestSupport.settle();

        // Half a second on the timeline now plays a second of the layer, and back.
        assertEquals(1000, layer.M4(), 1);
        assertEquals(500, layer.d2(1000), 1);
    }
}
