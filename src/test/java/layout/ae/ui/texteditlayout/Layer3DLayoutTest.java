package layout.ae.ui.texteditlayout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.layer.Layer;
import com.sellelix.videoae.MainScreen;

import app.keyframe.LayerOptionAdapter;
import layout.ae.ui.EditorActivity;
import login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer option bar's "3D" panel: its switch gives a layer depth (extruded faces) for members only. */
@RunWith(RobolectricTestRunner.class)
public class Layer3DLayoutTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void withoutMembershipTheThreeDSwitchAsksForSignInAndTheTextStaysFlat() throws Exception {
        MainScreen.grantStorage();
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.onAddText("Deep", 40, true, false);
        MainScreen.until(() -> !editor.getComposition().getSelectedLayers().isEmpty());
        Layer text = editor.getComposition().getSelectedLayers().get(0);

        OperateTextLayerEditLayout bar = editor.operateItemLayout.textEditLayout;
        bar.refreshButtons();
        boolean offered = false;
        for (LayerOptionAdapter.OptionItem item : bar.actionAdapter.items) {
            offered |= "3D".equals(item.text);
        }
        assertTrue("3D is offered", offered);
        bar.actionAdapter.listener.onOptionClick(null, "3D", false);
        MainScreen.settle();
        Layer3DLayout panel = (Layer3DLayout) editor.getSettings().getTopScreen();

        panel.checkSwitch.performClick();
        MainScreen.settle();
        // Without membership, and signed out, the switch asks for sign-in first and stays off.
        assertNotNull("no sign-in asked", MainScreen.top(main, LoginFragment.class));
        assertFalse(panel.checkSwitch.isChecked());
        assertFalse(text.is3D());
    }
}
