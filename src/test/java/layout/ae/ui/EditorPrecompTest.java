package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.util.List;

import app.anim.LayerSelection;
import layout.ae.ui.precomp.AddLayerToPrecompUI;
import layout.ae.ui.texteditlayout.AdjustLayerControlLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer menu's precomposition and the adjustment layer's count of layers it covers. */
@RunWith(RobolectricTestRunner.class)
public class EditorPrecompTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void twoLayersGoIntoOnePrecomposition() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer first = EditorLayerMenuTest.addShape(editor);
        Layer second = EditorLayerMenuTest.addShape(editor);
        String precompItem = editor.getString(R.string.precomp_addlayer);

        // With no precomposition yet, the selected (top) layer goes into a new one in its place.
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, precompItem);
        List<Layer> root = EditorLayerMenuTest.layers(editor);
        assertEquals(2, root.size());
        CompositionModel precomp = (CompositionModel) root.get(0);
        assertEquals(Layer.LayerType.PreComp, precomp.getLayerType());
        assertEquals(List.of(second), precomp.getLayers());

        // The other layer is added to that one, picked from the list of precompositions.
        LayerSelection.getInstance().selectOnly(first);
        MainScreen.settle();
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, precompItem);
        View chooser = editor.getSettings().getTop().getView();
        assertEquals(AddLayerToPrecompUI.class, chooser.getClass());
        chooser.findViewById(R.id.select_exist_precomp).performClick();
        MainScreen.settle();
        // The list was hidden when the panel was laid out; the next frame lays it out.
        View decor = editor.requireActivity().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        EditorLayerMenuTest.clickText(chooser.findViewById(R.id.precomp_list), precomp.getLayerName());
        assertEquals(List.of(precomp), EditorLayerMenuTest.layers(editor));
        assertEquals(2, precomp.getLayers().size());
        assertEquals(precomp, first.containerParent);
    }

    @Test
    public void adjustmentLayerCoversTheTypedNumberOfLayersUntilUndone() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        EditorLayerMenuTest.addShape(editor);
        EditorLayerMenuTest.addShape(editor);
        for (OperateChooseLayerLayout.MenuItem2 item : editor.operateItemLayout.getMenuItems()) {
            if (editor.getString(R.string.adjustment_layer).equals(item.title)) item.action.run();
        }
        MainScreen.settle();
        AdjustmentLayer adjust = (AdjustmentLayer) LayerSelection.getInstance().getSelectedLayers().get(0);
        assertEquals(Layer.LayerType.Adjust, adjust.getLayerType());
        assertEquals(0, adjust.ga());

        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout,
                editor.getString(R.string.control_layer_number));
        AdjustLayerControlLayout control = find(editor.requireActivity().getWindow().getDecorView());
        assertNotNull("the control is shown", control);
        control.editText.requestFocus();
        // More than the control allows: the box and the layer take its largest count.
        control.editText.setText("99");
        control.editText.clearFocus();
        MainScreen.settle();
        assertEquals(control.maxValue, adjust.ga());
        assertEquals(control.maxValue + "", control.editText.getText().toString());
        EditorLayerMenuTest.undo(editor);
        assertEquals(0, adjust.ga());
    }

    private static AdjustLayerControlLayout find(View v) {
        if (v instanceof AdjustLayerControlLayout) return (AdjustLayerControlLayout) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdjustLayerControlLayout f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
