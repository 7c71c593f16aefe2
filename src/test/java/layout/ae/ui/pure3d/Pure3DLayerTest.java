package layout.ae.ui.pure3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.animation.timeline.Model3DLayer;
import app.glb.CylinderModel;
import app.keyframe.LayerOptionAdapter;
import app.layer.renderer.SceneLayerController;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.Pure3DLayer;
import com.airbnb.lottie.model.layer.Pure3DModel;

import java.util.Collections;
import java.util.List;

import layout.ae.goods.data.AECommonResource;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.OperateChooseLayerLayout;
import layout.common.BaseAddDeleteUIFrame;

import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A 3D model layer in a new work: the add menu's VIP gate, the model list, clone, delete and undo. */
@RunWith(RobolectricTestRunner.class)
public class Pure3DLayerTest {

    @After
    public void forget() {
        MainScreen.closeAll();
    }

    @Test
    public void addModelLayerAndEditItsModels() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        List<Layer> layers = editor.getComposition().getRootModel().getLayers();

        String pure3d = main.getString(com.elrirel.R.string.pure3dlayer);
        MainScreen.assertMenuItemShowsVipTip(main, editor, pure3d);
        assertTrue(layers.isEmpty());

        // What the item runs for a member: the layer, then its model list.
        editor.operateItemLayout.addPure3DLayer();
        MainScreen.settle();
        assertEquals(1, layers.size());
        Pure3DLayer layer = (Pure3DLayer) layers.get(0);
        assertTrue(layer.getRenderer() instanceof Model3DLayer);
        SelectModelUI ui = (SelectModelUI) editor.getSettings().getTopScreen();

        // Selected in the loaded editor, the layer's options include its model list.
        editor.getComposition().setSelection(Collections.singletonList(layer));
        editor.operateItemLayout.ensureTextEditLayout();
        SceneLayerController options = editor.operateItemLayout.textEditLayout.getLayerUI();
        assertTrue(options instanceof Pure3DLayerMenuProvider);
        boolean models = false;
        for (LayerOptionAdapter.OptionItem o : options.getMenuItems(false)) {
            models |= main.getString(com.elrirel.R.string.models).equals(o.text);
        }
        assertTrue(models);

        // The picker hands the chosen resource on; the built-in cylinder needs no file.
        AECommonResource cylinder = new AECommonResource();
        cylinder.resId = "cylinder";
        cylinder.setTitle("cyl");
        ui.createModelFor(cylinder);
        MainScreen.until(() -> !layer.ga().isEmpty());
        assertEquals(1, layer.ga().size());
        Pure3DModel model = layer.ga().get(0);
        assertTrue(model instanceof CylinderModel);
        assertEquals("cyl", layer.getDisplayName());

        // Its menu: clone adds a second model; undo takes it away again.
        String clone = main.getString(com.elrirel.R.string.clone);
        for (BaseAddDeleteUIFrame.MenuItem2<Pure3DModel> item : ui.buildMenuItems(model)) {
            if (clone.equals(item.label)) item.action.doAction(model);
        }
        assertEquals(2, layer.ga().size());
        editor.getRedoManager().undoTop();
        assertEquals(1, layer.ga().size());

        // Delete, and undo puts the model back where it was.
        ui.canDelete(model);
        assertTrue(layer.ga().isEmpty());
        editor.getRedoManager().undoTop();
        assertSame(model, layer.ga().get(0));
    }
}
