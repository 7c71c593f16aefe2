package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import app.anim.LayerSelection;
import app.ui.InputDialogs;
import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.ui.texteditlayout.FontTypeAndStyleLayout;
import layout.ae.ui.texteditlayout.TextScopeAddedLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The text layer's panels: font style (the text document records its alignment and bold,
 * undoably) and text animation (a range is added to the text).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTextPanelsTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** The add menu's "text": its input. */
    static InputDialogs openTextInput(FragmentActivity main, EditorActivity editor) throws InterruptedException {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function2.performClick();
        MainScreen.settle();
        InputDialogs input = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InputDialogs) {
                input = (InputDialogs) f;
            }
        }
        return input;
    }

    /** The add menu's "text", the text typed in its input: the new text layer. */
    public static TextLayer addText(FragmentActivity main, EditorActivity editor, String text) throws InterruptedException {
        InputDialogs input = openTextInput(main, editor);
        input.inputEdit.setText(text);
        input.okButton.performClick();
        for (int i = 0; i < 3; i++) {
            MainScreen.settle();
        }
        return (TextLayer) LayerSelection.getInstance().getSelectedLayers().get(0);
    }

    static void click(View panel, int id) throws InterruptedException {
        panel.findViewById(id).performClick();
        MainScreen.settle();
    }

    /** "ab" arranged vertically, then "c" typed after the "a": "c" gets a line of its own, with no empty line. */
    @Test
    public void aCharacterTypedIntoVerticalTextAddsNoEmptyLine() throws Exception {
        FragmentActivity main = MainScreen.open();
        InputDialogs input = openTextInput(main, MainScreen.makeVideo(main));
        input.inputEdit.setText("ab");
        click(input.getView(), R.id.arrange_bt);
        assertEquals("a\nb\n", input.inputEdit.getText().toString());
        input.inputEdit.getText().insert(1, "c");
        assertEquals("a\nc\nb\n", input.inputEdit.getText().toString());
    }

    @Test
    public void theFontStylePanelAlignsAndBoldsTheTextAndUndoTakesItBack() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        TextLayer text = addText(main, editor, "Hello");
        assertEquals(Gravity.CENTER_HORIZONTAL, text.kc().textAlign);

        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.fonttype_yangshi));
        // The panel opens on its font list; closing the list shows the panel's other tabs.
        View fonts = editor.getSettings().getTop().getView();
        assertTrue(fonts instanceof UseResourceUI);
        click(fonts, R.id.hide_bt2);
        View panel = editor.getSettings().getTop().getView();
        assertTrue(panel instanceof FontTypeAndStyleLayout);
        click(panel, R.id.align_text);
        click(panel, R.id.rlalign_right);
        assertEquals(Gravity.RIGHT, text.kc().textAlign);
        click(panel, R.id.setting_text);
        click(panel, R.id.set_bold);
        assertTrue(text.kc().isBold());
        assertEquals("Hello", text.kc().text);

        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertFalse(text.kc().isBold());
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(Gravity.CENTER_HORIZONTAL, text.kc().textAlign);
    }

    @Test
    public void theTextAnimationPanelAddsARangeToTheText() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        TextLayer text = addText(main, editor, "Hello");
        int ranges = text.Rb().size();

        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.text_vary));
        View panel = editor.getSettings().getTop().getView();
        assertTrue(panel instanceof TextScopeAddedLayout);
        // The list's last row adds a range.
        RecyclerView list = panel.findViewById(R.id.added_scope_body);
        assertEquals(ranges + 1, list.getChildCount());
        list.getChildAt(ranges).performClick();
        MainScreen.settle();
        assertEquals(ranges + 1, text.Rb().size());
        assertEquals(ranges + 2, list.getAdapter().getItemCount());
    }

    /** A range added in the text animation panel, undone and redone, is undone again by the next undo. */
    @Test
    public void aRangeAddedUndoneAndRedoneIsUndoneAgain() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        TextLayer text = addText(main, editor, "Hello");
        int ranges = text.Rb().size();
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.text_vary));
        RecyclerView list = editor.getSettings().getTop().getView().findViewById(R.id.added_scope_body);
        list.getChildAt(ranges).performClick();
        MainScreen.settle();

        click(editor.rootView, R.id.undo);
        click(editor.rootView, R.id.redo);
        assertEquals(ranges + 1, text.Rb().size());
        click(editor.rootView, R.id.undo);
        assertEquals(ranges, text.Rb().size());
    }
}
