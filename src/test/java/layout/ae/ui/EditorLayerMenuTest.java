package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.util.List;

import app.anim.LayerSelection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer menu and layer panel of a selected shape (order, hide others, parent, rename) and the work settings panel. */
@RunWith(RobolectricTestRunner.class)
public class EditorLayerMenuTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    static Layer addShape(EditorActivity editor) throws InterruptedException {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        return LayerSelection.getInstance().getSelectedLayers().get(0);
    }

    static List<Layer> layers(EditorActivity editor) {
        return editor.getComposition().getActiveComposite().getLayers();
    }

    /** Clicks the view that shows the text (or its clickable parent), scrolling lists to it. */
    public static void clickText(View root, String text) throws InterruptedException {
        View found = find(root, text);
        assertNotNull(text + " is not shown", found);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        MainScreen.settle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                for (int c = 0; c < list.getChildCount(); c++) {
                    View f = find(list.getChildAt(c), text);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static void undo(EditorActivity editor) throws InterruptedException {
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
    }

    @Test
    public void orderMovesTheSelectedLayerDownAndUpAndUndoPutsItBack() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer first = addShape(editor);
        Layer second = addShape(editor);
        assertEquals("a new layer goes on top", List.of(second, first), layers(editor));

        EditorTest.click(editor, editor.getString(R.string.order));
        View order = editor.getSettings().getTop().getView();
        order.findViewById(R.id.downlayer_ly).performClick();
        MainScreen.settle();
        assertEquals(List.of(first, second), layers(editor));
        undo(editor);
        assertEquals(List.of(second, first), layers(editor));
        order.findViewById(R.id.uplayer_ly).performClick();
        MainScreen.settle();
        assertEquals("the top layer stays on top", List.of(second, first), layers(editor));
    }

    @Test
    public void theLayerMenuComesBackWhenTheOrderPanelCloses() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer first = addShape(editor);
        addShape(editor);
        EditorTest.click(editor, editor.getString(R.string.order));
        assertTrue(editor.getSettings().getTop() instanceof layout.ae.ui.texteditlayout.LayerOrderLayout);

        // A tap on the other layer's timeline row closes the panel and selects that layer.
        RecyclerView rows = editor.operateItemLayout.itemOperateListView;
        rows.findViewHolderForAdapterPosition(editor.operateItemLayout.operateAdapter.layers.indexOf(first)).itemView.performClick();
        MainScreen.settle();
        assertEquals(List.of(first), LayerSelection.getInstance().getSelectedLayers());
        assertEquals(View.VISIBLE, editor.topMenuView.getVisibility());
        clickText(editor.topMenuView, editor.getString(R.string.ui_copy));
        assertEquals(3, layers(editor).size());
    }

    @Test
    public void undoOfDeletingTheMiddleLayerPutsItBackInItsPlaceAndItsTimelineRow() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer bottom = addShape(editor);
        Layer middle = addShape(editor);
        Layer top = addShape(editor);
        assertEquals(List.of(top, middle, bottom), layers(editor));
        Object renderer = middle.getRenderer();

        LayerSelection.getInstance().selectOnly(middle);
        MainScreen.settle();
        EditorTest.click(editor, editor.getString(R.string.delete));
        assertEquals(List.of(top, bottom), layers(editor));
        undo(editor);

        assertEquals(List.of(top, middle, bottom), layers(editor));
        assertEquals(1, middle.getIndexInParent());
        assertEquals(renderer, middle.getRenderer());
        assertEquals(1, editor.operateItemLayout.itemAdapter.layers.indexOf(middle));
        assertEquals(1, editor.operateItemLayout.operateAdapter.layers.indexOf(middle));
    }

    @Test
    public void hideOthersHidesAllButTheSelectionUntilShowOthers() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer first = addShape(editor);
        Layer second = addShape(editor);

        clickText(editor.topMenuView, editor.getString(R.string.ui_hideothers));
        assertFalse(first.isVisible());
        assertTrue(second.isVisible());
        // The same menu entry now offers to show the others.
        clickText(editor.topMenuView, editor.getString(R.string.ui_showothers));
        assertTrue(first.isVisible());
        assertTrue(second.isVisible());
        clickText(editor.topMenuView, editor.getString(R.string.ui_hideothers));
        undo(editor);
        assertTrue("undo shows the hidden layer again", first.isVisible());
    }

    @Test
    public void undoOfShowOthersHidesTheOthersAgain() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer first = addShape(editor);
        Layer second = addShape(editor);

        clickText(editor.topMenuView, editor.getString(R.string.ui_hideothers));
        clickText(editor.topMenuView, editor.getString(R.string.ui_showothers));
        assertTrue(first.isVisible());
        undo(editor);
        assertFalse("undo hides the other layer again", first.isVisible());
        assertTrue(second.isVisible());
    }

    @Test
    public void addParentPutsAGroupLayerAboveTheLayerAndToolsRenamesTheLayer() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        Layer shape = addShape(editor);

        EditorTest.click(editor, editor.getString(R.string.topmenu_addparent));
        assertEquals(2, layers(editor).size());
        assertTrue(layers(editor).get(0) instanceof com.airbnb.lottie.model.layer.AdjustmentLayer);
        assertEquals(shape, layers(editor).get(1));
        undo(editor);
        assertEquals(List.of(shape), layers(editor));

        LayerSelection.getInstance().selectOnly(shape);
        MainScreen.settle();
        clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        clickText(editor.getTimelineContainer(), editor.getString(R.string.tools_rename));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(shape.getLayerName(), ((TextView) dialog.findViewById(R.id.editText_name)).getText().toString());
        ((TextView) dialog.findViewById(R.id.editText_name)).setText("Sun");
        dialog.findViewById(R.id.ok).performClick();
        MainScreen.settle();
        assertEquals("Sun", shape.getLayerName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSettingsPanelChangesTheCanvasProportionAndFrameRateEachUndoableInOneStep() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        assertEquals(800, editor.getCanvasSize().height);
        float rate = editor.videoEditView.getFrameRate();
        editor.rootView.findViewById(R.id.btn_setting).performClick();
        MainScreen.settle();
        View settings = editor.getSettings().getTop().getView();
        settings.findViewById(R.id.proportion_16_9).performClick();
        MainScreen.settle();
        assertEquals(800, editor.getCanvasSize().width);
        assertEquals(450, editor.getCanvasSize().height);
        settings.findViewById(R.id.rate_25).performClick();
        MainScreen.settle();
        assertEquals(25f, editor.videoEditView.getFrameRate(), 0.001f);

        undo(editor);
        assertEquals(rate, editor.videoEditView.getFrameRate(), 0.001f);
        undo(editor);
        assertEquals("the next undo takes back the proportion", 800, editor.getCanvasSize().height);
    }

    /** The tools menu's groups lie side by side, so the space for a divider is after each group, not under it. */
    @Test
    public void theToolsMenuLeavesItsDividerAfterEachGroup() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        addShape(editor);
        clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        RecyclerView groups = editor.operateItemLayout.textEditLayout.getOrCreateToolsMenuUI().recyclerView;
        View first = groups.getChildAt(0);
        assertTrue(groups.getLayoutManager().getRightDecorationWidth(first) > 0);
        assertEquals(0, groups.getLayoutManager().getBottomDecorationHeight(first));
    }
}
