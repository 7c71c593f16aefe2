package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.sellelix.videoae.VideoAEMainActivity;

import java.util.List;

import app.anim.LayerSelection;
import app.editor.NamedEntry;
import app.ui.InputDialogs;
import layout.aftereffects.ui.works.WorkUtils;

import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Tools tab's "make video" opens the editor on a new work; layers are added and edited there. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    static void click(EditorActivity editor, String topMenuName) throws InterruptedException {
        for (NamedEntry entry : editor.topMenuItems) {
            if (entry.name.equals(topMenuName)) {
                entry.ref.doAction(entry);
                MainScreen.settle();
                return;
            }
        }
        throw new AssertionError(topMenuName + " is not in the layer menu");
    }

    static int layerCount(EditorActivity editor) {
        return editor.getComposition().getLayerCount();
    }

    @Test
    public void makeVideoOpensTheEditorOnAnEmptySavedWork() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);

        assertSame(editor, main.getSupportFragmentManager().findFragmentById(((VideoAEMainActivity) main).getContainerId()));
        assertEquals(0, layerCount(editor));
        assertTrue(WorkUtils.hasWorkConfig(editor.currentWork.work_dir));
        assertEquals(editor.currentWork.title, editor.titleView.getText().toString());
    }

    @Test
    public void aShapeFromTheAddMenuIsSelectedAndItsMenuCopiesDeletesAndUndoes() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        OperateChooseLayerLayout menu = editor.operateItemLayout.chooseLayerLayout;
        assertEquals(editor.getString(R.string.shape), menu.menuItems.get(3).title);
        menu.function4.performClick();
        MainScreen.settle();

        assertEquals(1, layerCount(editor));
        Layer shape = editor.getComposition().getActiveComposite().getLayers().get(0);
        assertTrue(shape instanceof ShapeLayer);
        assertNotNull("the layer gets its renderer", shape.getRenderer());
        assertEquals(List.of(shape), LayerSelection.getInstance().getSelectedLayers());
        editor.refreshPreview();
        assertFalse("a panel's refresh leaves the preview drawing", editor.getComposition().hasPendingChanges());

        click(editor, editor.getString(R.string.ui_copy));
        assertEquals(2, layerCount(editor));
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals("undo takes back one step", 1, layerCount(editor));
        editor.rootView.findViewById(R.id.redo).performClick();
        MainScreen.settle();
        assertEquals(2, layerCount(editor));

        click(editor, editor.getString(R.string.delete));
        assertEquals(1, layerCount(editor));
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(2, layerCount(editor));

        View play = editor.rootView.findViewById(R.id.icon_video_play);
        play.performClick();
        MainScreen.settle();
        assertTrue("play starts the preview", editor.isPlaying());
        play.performClick();
        MainScreen.settle();
        assertFalse(editor.isPlaying());
        assertFalse(editor.released);
    }

    @Test
    public void textTypedInTheAddMenuBecomesATextLayer() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        OperateChooseLayerLayout menu = editor.operateItemLayout.chooseLayerLayout;
        assertEquals(editor.getString(R.string.text), menu.menuItems.get(1).title);
        menu.function2.performClick();
        MainScreen.settle();

        InputDialogs input = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InputDialogs) {
                input = (InputDialogs) f;
            }
        }
        assertNotNull("the text input opens", input);
        input.inputEdit.setText("Hello");
        input.okButton.performClick();
        for (int i = 0; i < 3; i++) {
            MainScreen.settle();
        }

        assertEquals(1, layerCount(editor));
        TextLayer text = (TextLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        assertEquals("Hello", text.kc().text);
        assertEquals(Gravity.CENTER_HORIZONTAL, text.kc().textAlign);
        assertTrue("the text has a readable size", text.kc().size >= 24);
    }
}
