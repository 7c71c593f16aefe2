package layout.ae.ui.transitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.airbnb.lottie.model.layer.TransitionNode;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.sellelix.videoae.VideoAEMainActivity;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ae.melvinor.ResourceClip;
import app.album.AlbumPickerFragment;
import app.timeline.TransitionLayerView;
import layout.ae.ui.view.LayerTimeLineView;
import layout.matte.CutoutToolTest;
import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorLayerMenuTest;
import layout.ae.ui.EditorVideoLayerTest;
import layout.ae.ui.OperateChooseLayerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The editor's transition layer (add menu): the pictures picked play one after another in it, with a
 * transition at each junction.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionLayerTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** The first list under the view that shows items. */
    static RecyclerView list(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getChildCount() > 0) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView found = list(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The timeline row that the drawer draws. */
    static LayerTimeLineView row(View root, Object drawer) {
        if (root instanceof LayerTimeLineView && ((LayerTimeLineView) root).drawer == drawer) {
            return (LayerTimeLineView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                LayerTimeLineView found = row(g.getChildAt(i), drawer);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Add menu, "Transition layer", that many 40x30 pictures picked: the layer is selected and its
     * timeline row drawn, so its slides and junctions can be tapped.
     */
    static TransitionLayerView slides(EditorActivity editor, int count) throws Exception {
        VideoAEMainActivity main = (VideoAEMainActivity) editor.requireActivity();
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        for (OperateChooseLayerLayout.MenuItem2 item : editor.operateItemLayout.getMenuItems()) {
            if (editor.getString(R.string.transitionlayer).equals(item.title)) {
                item.action.run();
            }
        }
        MainScreen.settle();
        List<ItemIsStringOrVideo> pictures = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File p = new File(main.getFilesDir(), "slide" + i + ".png");
            assertTrue(CutoutToolTest.png(main.getFilesDir()).renameTo(p));
            pictures.add(new ItemIsStringOrVideo(p.getPath(), false));
        }
        ((AlbumPickerFragment) MainScreen.top(main)).getPickerParams().deliverItems(pictures);
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 1);
        TransitionLayer slides = (TransitionLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        MainScreen.until(() -> slides.getSublayers().size() == count);
        assertTrue("each picture is a slide", slides.getSublayers().get(count - 1).getMainLayer() instanceof ImageLayer);
        editor.getComposition().setSelection(Collections.singletonList(slides));
        MainScreen.settle();

        TransitionLayerView timeline = (TransitionLayerView) LayerTimeLineView.obtainDrawer(slides, editor.requireContext(), null);
        MainScreen.until(() -> !timeline.getSubRegions().isEmpty());
        // The junctions are laid out as the row draws.
        LayerTimeLineView row = row(editor.getTimelineContainer(), timeline);
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        return timeline;
    }

    /**
     * A junction of the transition layer, tapped in the timeline, opens its transition panel: the
     * transition picked there joins that junction, and the panel's "Apply filters" gives it to
     * every other junction (one undo step).
     */
    @Test
    public void applyFiltersGivesEveryJunctionTheTransition() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        TransitionLayerView timeline = slides(editor, 3);
        TransitionLayer slides = (TransitionLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        Rect junction = timeline.getSubRegions().get(0).getHandleRect();
        timeline.onTap(junction.centerX(), junction.centerY());
        MainScreen.settle();
        TransitionAdjutUI panel = (TransitionAdjutUI) editor.getSettings().getTopScreen();
        TransitionNode first = slides.getSublayers().get(0);
        TransitionNode second = slides.getSublayers().get(1);

        panel.findViewById(R.id.select_transition).performClick();
        MainScreen.settle();
        UseResourceUI picker = (UseResourceUI) editor.getSettings().getTopScreen();
        MainScreen.until(() -> picker.getCurrentFragment() != null && list(picker.getCurrentFragment().getView()) != null);
        list(picker.getCurrentFragment().getView()).getChildAt(0).performClick();
        MainScreen.until(() -> first.transitionItem() != null);
        assertNull(second.transitionItem());

        // The picker closes on the pick, back to the junction's panel.
        assertTrue(editor.getSettings().getTopScreen() == panel);
        panel.findViewById(R.id.more).performClick();
        MainScreen.settle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem apply = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (editor.getString(R.string.applyfilters).contentEquals(menu.getMenu().getItem(i).getTitle())) {
                apply = menu.getMenu().getItem(i);
            }
        }
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(apply);
        MainScreen.settle();
        assertEquals(first.transitionItem().getResId(), second.transitionItem().getResId());
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertNull(second.transitionItem());
        assertTrue(first.transitionItem() != null);
    }

    /** The first slide tapped, "Cut image", the window's top-left corner dragged to the middle, OK: the slide is the 20x15 cut. */
    @Test
    public void aSlideCutToItsLowerRightQuarterTakesTheCroppedSize() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        TransitionLayerView timeline = slides(editor, 2);
        TransitionLayer slides = (TransitionLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        ResourceClip clip = ((ImageLayer) slides.getSublayers().get(0).getMainLayer()).getAudioResource().getResource().getResource();
        Rect first = timeline.getSubRegions().get(0).getHitRect();
        timeline.onTap(first.left + first.width() / 4, first.centerY());
        MainScreen.settle();
        EditorLayerMenuTest.clickText((View) editor.getSettings().getTopScreen(), editor.getString(R.string.cut_image));
        EditorVideoLayerTest.cropCornerTo(editor.requireActivity(), 1 / 2f, 1 / 2f);
        MainScreen.until(clip::hasCrop);
        assertEquals(20, clip.getOutWidth());
        assertEquals(15, clip.getOutHeight());
    }
}
