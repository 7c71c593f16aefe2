package app.calsario;

import static org.junit.Assert.assertEquals;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import app.keyframe.KeyframeBuilder;
import layout.ae.ui.EditorActivity;
import com.sellelix.videoae.MainScreen;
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
        MainScreen.closeAll();
    }

    @Test
    public void speedTypedInThePanelScalesTheLayerTime() throws InterruptedException {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        Layer layer = editor.getComposition().z0().Ac().get(0);
        editor.seekTo(500, false);
        MainScreen.settle();
        assertEquals(500, layer.M4(), 1);

        // The menu's speed entry binds the speed property into the property panel; its row opens
        // the value editor, where 2 is typed.
        editor.bindLayerView(new SpeedProperty(layer, editor), layer);
        MainScreen.settle();
        AnimationOperateLayout panel = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        panel.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, editor.getString(R.string.speed), true);
        MainScreen.settle();
        EditOnePropertiesLayout control = (EditOnePropertiesLayout) editor.getSettings().getTopScreen();
        control.editText.setText("2");
        control.applyEditText(false);
        MainScreen.settle();

        // Half a second on the timeline now plays a second of the layer, and back.
        assertEquals(1000, layer.M4(), 1);
        assertEquals(500, layer.d2(1000), 1);
    }
}
