package layout.ae.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.MaskTest;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorImageLayerTest;
import layout.ae.ui.EditorTextPanelsTest;
import layout.aftereffects.ui.works.WorksTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A work saved from the editor and opened again from the Projects tab after the app starts anew. */
@RunWith(RobolectricTestRunner.class)
public class WorkSaveTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** Each layer's kind, with the text of a text layer and the masks' feather keyframes of a shape. */
    static List<String> describe(EditorActivity editor) {
        List<String> out = new ArrayList<>();
        for (Layer layer : editor.getComposition().getActiveComposite().getLayers()) {
            String d = layer.getLayerType().toString();
            if (layer instanceof TextLayer) {
                d += " " + ((TextLayer) layer).kc().text;
            }
            for (Mask mask : layer.getMasks("layermask")) {
                PointF feather = mask.getFeather().getKeyframe(0).getStartValue();
                d += " mask(feather " + feather.x + "," + feather.y + " x "
                        + mask.getFeather().keyframeCount() + ", moved " + mask.getTransform().getTranslate().keyframeCount() + ")";
            }
            out.add(d);
        }
        return out;
    }

    @Test
    public void aSavedWorkOpensFromTheProjectsTabWithItsLayersKeyframesAndMasks() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        EditorTextPanelsTest.addText(main, editor, "Hello");
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function1.performClick();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 2);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        Layer shape = app.anim.LayerSelection.getInstance().getSelectedLayers().get(0);
        assertTrue(shape instanceof ShapeLayer);
        MaskTest.featheredSecondMask(editor, MaskTest.squareMask(editor, shape));
        List<String> saved = describe(editor);
        assertEquals(3, saved.size());
        assertTrue(saved.toString(), saved.toString().contains("feather 20.0,20.0"));

        WorksTabTest.leave(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(((FileSystemLayerStorageImpl) editor.workSpace.layerStorage).getPageWriteFailed());
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(editor.currentWork.work_dir, "filedbs/main").length() > 0);

        MainScreen.closeAll();
        FragmentActivity again = MainScreen.open();
        EditorActivity reopened = WorksTabTest.edit(WorksTabTest.works(again), 0);
        MainScreen.until(() -> EditorActivity.currentRef.get() != null && EditorActivity.currentRef.get().isReady());
        reopened = EditorActivity.currentRef.get();
        assertNotSame(editor, reopened);
        assertEquals(editor.currentWork.work_dir, reopened.currentWork.work_dir);
        assertEquals(saved, describe(reopened));
    }

    @Test
    public void aSavedWorkWithAnAdjustmentLayerOpensAgain() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        for (layout.ae.ui.OperateChooseLayerLayout.MenuItem2 item : editor.operateItemLayout.getMenuItems()) {
            if (editor.getString(R.string.adjustment_layer).equals(item.title)) item.action.run();
        }
        MainScreen.settle();
        List<String> saved = describe(editor);
        assertEquals(List.of("Adjust", "Shape"), saved);
        WorksTabTest.leave(editor, AlertDialog.BUTTON_POSITIVE);

        MainScreen.closeAll();
        WorksTabTest.edit(WorksTabTest.works(MainScreen.open()), 0);
        MainScreen.until(() -> EditorActivity.currentRef.get() != null && EditorActivity.currentRef.get().isReady());
        assertEquals(saved, describe(EditorActivity.currentRef.get()));
    }
}
