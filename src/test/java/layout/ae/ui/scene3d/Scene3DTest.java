package layout.ae.ui.scene3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import app.camera.Scene3DMenuController;
import app.keyframe.LayerOptionAdapter;
import app.layer.renderer.SceneLayerController;

import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.CameraState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.goods.data.AECommonResource;

import layout.ae.ui.EditorActivity;
import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The 3D scene's lights and cameras (at least one of each always, added and undone) and its IBL environment. */
@RunWith(RobolectricTestRunner.class)
public class Scene3DTest {

    @After
    public void forget() {
        MainScreen.closeAll();
    }

    static void runOption(EditorActivity editor, Scene3DLayer scene, int text) {
        editor.getComposition().setSelection(Collections.singletonList(scene));
        editor.operateItemLayout.ensureTextEditLayout();
        SceneLayerController ui = editor.operateItemLayout.textEditLayout.getLayerUI();
        assertTrue(ui instanceof Scene3DMenuController);
        String label = editor.getString(text);
        for (LayerOptionAdapter.OptionItem o : ui.getMenuItems(false)) {
            if (label.equals(o.text)) o.layerAction.doAction(scene);
        }
        MainScreen.settle();
    }

    @Test
    public void lightsOfTheScene() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        Scene3DLayer scene = editor.getComposition().getScene3D();
        assertNotNull(scene);

        // Without a 3D layer the light panel does not open.
        runOption(editor, scene, com.elrirel.R.string.light_name);
        assertEquals(main.getString(com.elrirel.R.string.only_support_on_any_3d_layer),
                ShadowToast.getTextOfLatestToast());
        assertTrue(!(editor.getSettings().getTopScreen() instanceof LightAddUI));

        editor.operateItemLayout.addPure3DLayer();
        MainScreen.settle();
        runOption(editor, scene, com.elrirel.R.string.light_name);
        LightAddUI lights = (LightAddUI) editor.getSettings().getTopScreen();
        assertEquals(1, scene.getLights().size());

        // The last light can't be deleted.
        assertTrue(!lights.canDelete(scene.getLights().get(0)));
        assertEquals(main.getString(com.elrirel.R.string.scene_musthaveonelight), ShadowToast.getTextOfLatestToast());

        // Add a spot light from the chooser; undo removes it.
        lights.onAddClick();
        MainScreen.settle();
        LightsChooseUI chooser = (LightsChooseUI) editor.getSettings().getTopScreen();
        chooser.findViewById(com.elrirel.R.id.spot).performClick();
        MainScreen.settle();
        assertEquals(2, scene.getLights().size());
        assertEquals(2, scene.getLights().get(1).getLightType());
        assertEquals(main.getString(com.elrirel.R.string.light_spot) + " 1",
                lights.getLightName(scene.getLights().get(1)));
        editor.getRedoManager().undoTop();
        assertEquals(1, scene.getLights().size());
    }

    /** A light's time range: the start's "+" moves it a frame on; undo puts it, and the panel, back. */
    @Test
    public void aLightsTimeRange() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        Scene3DLayer scene = editor.getComposition().getScene3D();
        editor.operateItemLayout.addPure3DLayer();
        MainScreen.settle();
        runOption(editor, scene, com.elrirel.R.string.light_name);
        LightAddUI lights = (LightAddUI) editor.getSettings().getTopScreen();
        dratetec.BaseLight light = scene.getLights().get(0);
        for (layout.common.BaseAddDeleteUIFrame.MenuItem2<dratetec.BaseLight> item : lights.buildMenuItems(light)) {
            if (main.getString(com.elrirel.R.string.light_timerange).equals(item.label)) item.action.doAction(light);
        }
        MainScreen.settle();
        layout.ae.ui.layer.CompositeTimeRangeUI range = (layout.ae.ui.layer.CompositeTimeRangeUI) editor.getSettings().getTopScreen();
        double begin = light.getBeginTime();
        double end = range.getCur_end_time();

        android.view.View add = range.getStart_seekbar().findViewById(com.elrirel.R.id.add);
        layout.matte.CutoutToolTest.touch(add, android.view.MotionEvent.ACTION_DOWN, 1, 1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        layout.matte.CutoutToolTest.touch(add, android.view.MotionEvent.ACTION_UP, 1, 1);
        MainScreen.settle();
        double moved = light.getBeginTime();
        assertTrue(moved > begin);
        assertEquals(moved, range.getCur_start_time(), 0);

        editor.getRedoManager().undoTop();
        MainScreen.settle();
        assertEquals(begin, light.getBeginTime(), 0);
        assertEquals(begin, range.getCur_start_time(), 0);
        assertEquals(end, range.getCur_end_time(), 0);
    }

    @Test
    public void camerasOfTheScene() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        Scene3DLayer scene = editor.getComposition().getScene3D();
        runOption(editor, scene, com.elrirel.R.string.cammera);
        CameraAddUI cameras = (CameraAddUI) editor.getSettings().getTopScreen();
        assertEquals(1, scene.getCameras().size());
        assertTrue(!cameras.canDelete(scene.getCameras().get(0)));
        assertEquals(main.getString(com.elrirel.R.string.scene_musthaveonecamera), ShadowToast.getTextOfLatestToast());

        cameras.onAddClick();
        MainScreen.settle();
        ((CameraChooseUI) editor.getSettings().getTopScreen()).findViewById(com.elrirel.R.id.perspective).performClick();
        MainScreen.settle();
        assertEquals(2, scene.getCameras().size());
        assertEquals(CameraState.kCameraType_Perspective, scene.getCameras().get(1).cameraState.cameraType);
        assertTrue(cameras.canDelete(scene.getCameras().get(1)));
        assertEquals(1, scene.getCameras().size());
        editor.getRedoManager().undoTop();
        assertEquals(2, scene.getCameras().size());
    }

    @Test
    public void environmentLightingChoice() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        Scene3DLayer scene = editor.getComposition().getScene3D();
        AECommonResource before = scene.getIblResourceHolder().w();
        runOption(editor, scene, com.elrirel.R.string.ibl);
        UseResourceUI picker = (UseResourceUI) editor.getSettings().getTopScreen();

        // A local environment map picked from the list is copied into the work's resources.
        File map = new File(RuntimeEnvironment.getApplication().getCacheDir(), "studio.ktx");
        try (FileOutputStream out = new FileOutputStream(map)) {
            out.write(new byte[] {1, 2, 3});
        }
        AECommonResource studio = new AECommonResource();
        studio.resId = "studio";
        studio.setDataUri(map.getPath());
        picker.getOnSelect().doAction(studio);
        MainScreen.until(() -> scene.getIblResourceHolder().w() != before);
        AECommonResource chosen = scene.getIblResourceHolder().w();
        assertEquals("studio", chosen.resId);
        assertTrue(new File(chosen.getDataUri()).isFile());
        assertTrue(chosen.getDataUri().startsWith(editor.getComposition().getResourceManager().getResDir()));

        // Closing the list records one undo step for the change.
        editor.getSettings().pop();
        MainScreen.settle();
        editor.getRedoManager().undoTop();
        assertEquals(before, scene.getIblResourceHolder().w());
    }
}
