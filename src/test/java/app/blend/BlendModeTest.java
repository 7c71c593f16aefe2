package app.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.util.List;

import app.keyframe.LayerOptionAdapter;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.texteditlayout.BlendModeLayout;
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A layer's blend mode, picked from its tools menu in the editor. The picker is the image edit
 * component's service, which the app finds by its component scan at start.
 */
@RunWith(RobolectricTestRunner.class)
public class BlendModeTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** Clicks the selected layer's option with this title in its option row. */
    public static void option(OperateTextLayerEditLayout options, String title) throws InterruptedException {
        List<LayerOptionAdapter.OptionItem> items = options.actionAdapter.items;
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(items.get(i).text)) {
                options.actionRecycler.scrollToPosition(i);
                MainScreen.settle();
                RecyclerView.ViewHolder holder = options.actionRecycler.findViewHolderForAdapterPosition(i);
                holder.itemView.performClick();
                MainScreen.settle();
                return;
            }
        }
        throw new AssertionError(title + " is not among the layer's options");
    }

    /** The shown view with this text, or the nearest clickable view holding it. */
    public static View clickableWithText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v != null && !v.isClickable()) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = clickableWithText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The add menu's shape: a new shape layer in the open work. */
    static void addShape(EditorActivity editor) {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
    }

    @Test
    public void aBlendModePickedFromTheLayerToolsIsTheLayersMode() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        addShape(editor);
        Layer shape = editor.getComposition().getActiveComposite().getLayers().get(0);
        assertNull(shape.getCompositeMode());

        option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        View blend = clickableWithText(editor.getTimelineContainer(), editor.getString(R.string.blendmode));
        assertNotNull("the layer's tools offer the blend mode", blend);
        blend.performClick();
        MainScreen.settle();
        BlendModeLayout panel = (BlendModeLayout) editor.getSettings().getTopScreen();

        // The picker of the image edit component fills the panel with the blend modes.
        View overlay = clickableWithText(panel, "Overlay");
        assertNotNull("the blend service shows its modes", overlay);
        overlay.performClick();
        MainScreen.settle();
        assertEquals("Overlay", shape.getCompositeMode().ActionName);
        assertTrue(shape.getRenderer().hasImageEdit());

        // Alpha alone has a strength: its slider sends the mix along with the mode.
        clickableWithText(panel, "Alpha").performClick();
        MainScreen.settle();
        assertEquals("Alpha", shape.getCompositeMode().ActionName);
        SeekBar strength = panel.findViewById(R.id.seekBar);
        assertTrue(strength.isShown());
        strength.setProgress(37);
        assertEquals(0.37f, Float.parseFloat(shape.getCompositeMode().parameters.get("mix")), 1e-6f);

        clickableWithText(panel, "Normal").performClick();
        MainScreen.settle();
        assertTrue(!shape.getRenderer().hasImageEdit());
    }

    @Test
    public void undoingASplitTakesTheSplitOffPartAway() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        addShape(editor);
        editor.seekTo(1000, false);
        MainScreen.settle();

        // The tools' split at the playhead makes a second layer; undo leaves the one layer.
        option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        clickableWithText(editor.getTimelineContainer(), editor.getString(R.string.tools_partition)).performClick();
        MainScreen.settle();
        assertEquals(2, editor.getComposition().getActiveComposite().getLayers().size());
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(1, editor.getComposition().getActiveComposite().getLayers().size());
    }
}
