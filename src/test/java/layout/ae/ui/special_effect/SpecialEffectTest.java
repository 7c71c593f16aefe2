package layout.ae.ui.special_effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
    static RecyclerView filledList(View root) {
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

    @Test
    public void anEffectPickedFromTheEffectPanelIsAddedToTheLayer() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        Layer shape = editor.getComposition().z0().Ac().get(0);
        assertTrue(shape.t4().isEmpty());

        BlendModeTest.option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.special_effect));
        SpecialEffectLayout panel = (SpecialEffectLayout) editor.getSettings().getTopScreen();
        panel.addedList.getChildAt(0).performClick();
        MainScreen.settle();
        UseResourceUI picker = (UseResourceUI) editor.getSettings().getTopScreen();
        RecyclerView effects = null;
        for (int i = 0; i < 50 && effects == null; i++) {
            MainScreen.settle();
            effects = filledList(picker);
        }
        assertNotNull("the picker lists the built-in effects", effects);
        effects.getChildAt(0).performClick();
        for (int i = 0; i < 50 && shape.t4().isEmpty(); i++) {
            MainScreen.settle();
        }
        assertEquals(1, shape.t4().size());
        assertTrue(shape.t4().get(0) instanceof GlassSphereFilterLayer);

        editor.getUndoManager().undoTop();
        assertTrue(shape.t4().isEmpty());
    }
}
