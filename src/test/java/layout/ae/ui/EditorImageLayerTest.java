package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.graphics.RectF;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.util.List;

import ae.melvinor.ResourceClip;
import app.anim.LayerSelection;

import app.album.AlbumPickerFragment;
import layout.common.activity.ChooseImageFrom;
import ae.melvinor.ResourceHolder;
import app.calvivo.ResourceManageFragment;
import app.ui.InputTextFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

/** A picture from the album, added through the editor's add menu ("resource"), becomes an image layer. */
@RunWith(RobolectricTestRunner.class)
public class EditorImageLayerTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** The chooser's stickers open over the editor with the server's; the one picked goes on the layer. */
    @Test
    public void aStickerFromTheResourceChoosersStickersGoesOnTheLayer() throws Exception {
        apiserver.ApiServer server = MainScreen.serve();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(server.dir, "files/s1.png"));
        new File(server.dir, "sticker").mkdirs();
        java.nio.file.Files.write(new File(server.dir, "sticker/s1.json").toPath(),
                "{\"resId\":\"s1\",\"title\":\"Star\",\"catagories\":[\"Cute\"],\"imageUrl\":\"files/s1.png\",\"fileExt\":\"png\"}".getBytes());
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        ImageLayer image = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        Object before = image.getAudioResource();
        ActivityController<ChooseImageFrom> c = openResourceChooser(editor);
        ChooseImageFrom chooser = c.get();
        chooser.findViewById(R.id.picture_sticker).performClick();
        MainScreen.until(chooser::isFinishing);
        answer(editor, chooser);
        c.pause().stop().destroy();

        // The sticker panel over the editor: the server's category, its sticker, once its picture
        // shows (a tap on a sticker whose picture is still loading loads it again, and picks nothing).
        layout.common.views.MyImageView[] sticker = new layout.common.views.MyImageView[1];
        MainScreen.until(() -> {
            app.sticker.StickerGridFragment shown = stickers(editor);
            sticker[0] = shown != null && "Cute".equals(shown.category) && shown.recyclerView.getChildCount() == 1
                    ? shown.recyclerView.getChildAt(0).findViewById(R.id.sticker_item_gif_id) : null;
            return sticker[0] != null && sticker[0].loaded;
        });
        sticker[0].findViewById(R.id.gifview).performClick();
        MainScreen.until(() -> image.getAudioResource() != before);
    }

    @Test
    public void aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        OperateChooseLayerLayout menu = editor.operateItemLayout.chooseLayerLayout;
        assertEquals(editor.getString(R.string.addlayer_resource), menu.menuItems.get(0).title);
        menu.function1.performClick();
        pick(main);
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 1);

        assertEquals(1, editor.getComposition().getLayerCount());
        Layer layer = editor.getComposition().getActiveComposite().getLayers().get(0);
        assertTrue(layer instanceof ImageLayer);
        assertEquals(Layer.LayerType.Image, layer.getLayerType());
        ImageLayer image = (ImageLayer) layer;
        // The 40x30 picture, copied into the work, fitted to the 800-wide canvas and centred.
        ResourceClip resource = image.getAudioResource().getResource().getResource();
        assertEquals(40, resource.getSource().getRender().getWidth());
        assertTrue(resource.getUri().startsWith(editor.currentWork.work_dir));
        assertEquals(new RectF(0, 100, 800, 700), layer.getLayerRect());
        assertEquals("a picture lasts the default length", 4000.0, layer.getVisibleLength(), 0.001);
        assertEquals(List.of(layer), LayerSelection.getInstance().getSelectedLayers());
    }

    /** The picture just added (selected), dragged from its centre on the preview 60 px right and 30 px down, moves with the finger (as far in the work as the preview draws it). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aDragOnThePreviewMovesTheSelectedPicture() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        Layer layer = editor.getComposition().getActiveComposite().getLayers().get(0);
        com.airbnb.lottie.model.layer.LayerDrawTest.dragOnThePreview(editor, 60, 30);
        float s = com.airbnb.lottie.model.layer.LayerDrawTest.previewScale(editor);
        assertEquals(60 / s, layer.getCurrentPosition().x, 0.5);
        assertEquals(30 / s, layer.getCurrentPosition().y, 0.5);
    }

    /** A drag that comes back to where it began leaves nothing behind: undo of the next drag puts the picture where that drag began. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void undoOfADragAfterOneThatCameBackReturnsThePictureToWhereItBegan() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        Layer layer = editor.getComposition().getActiveComposite().getLayers().get(0);
        float x = editor.trackContainer.getWidth() / 2f, y = editor.trackContainer.getHeight() / 2f;
        com.airbnb.lottie.model.layer.LayerDrawTest.dragOnThePreview(editor, 60, 30);
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        // Out 60 px and back to the start.
        layout.matte.CutoutToolTest.touch(editor.trackContainer, android.view.MotionEvent.ACTION_DOWN, x, y);
        layout.matte.CutoutToolTest.touch(editor.trackContainer, android.view.MotionEvent.ACTION_MOVE, x + 60, y);
        layout.matte.CutoutToolTest.touch(editor.trackContainer, android.view.MotionEvent.ACTION_MOVE, x, y);
        layout.matte.CutoutToolTest.touch(editor.trackContainer, android.view.MotionEvent.ACTION_UP, x, y);
        MainScreen.settle();
        editor.getUndoManager().redo();
        MainScreen.settle();
        float s = com.airbnb.lottie.model.layer.LayerDrawTest.previewScale(editor);
        assertEquals(60 / s, layer.getCurrentPosition().x, 0.5);
        com.airbnb.lottie.model.layer.LayerDrawTest.dragOnThePreview(editor, x + 60, y + 30, 30, 0);
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertEquals(60 / s, layer.getCurrentPosition().x, 0.5);
        assertEquals(30 / s, layer.getCurrentPosition().y, 0.5);
    }

    /** "Replace image" in the layer panel, keeping the layer's size: the picture is cropped to the layer's aspect. */
    @Test
    public void replaceImageKeepingTheSizeCropsTheNewPictureToTheLayersAspect() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        FragmentActivity main = editor.requireActivity();
        ImageLayer image = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        Object before = image.getAudioResource();
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.replaceimage));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        pick(main);
        MainScreen.until(() -> MainScreen.top(main, com.cropper.CropperFragment.class) != null);
        EditorLayerMenuTest.clickText(MainScreen.top(main, com.cropper.CropperFragment.class).getView(),
                main.getString(android.R.string.ok));
        MainScreen.until(() -> image.getAudioResource() != before);

        assertTrue("the layer shows the new clip", image.getAudioResource() != before);
        RectF box = image.getLayerRect();
        assertEquals("landscape as the layer was", 4f / 3, box.width() / box.height(), 0.01f);
        assertEquals(new android.graphics.PointF(400, 400), new android.graphics.PointF(box.centerX(), box.centerY()));
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertTrue(image.getAudioResource() == before);
    }

    /** "Replace image" without keeping the size: the manifest's resource chooser it asks for. */
    static ActivityController<ChooseImageFrom> openResourceChooser(EditorActivity editor) throws Exception {
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.replaceimage));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_text).performClick();
        MainScreen.settle();
        Intent asked = shadowOf(editor.requireActivity()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChooseImageFrom.class, asked).setup();
    }

    /** The sticker page shown in the editor's sticker panel. */
    private static app.sticker.StickerGridFragment stickers(EditorActivity editor) {
        app.sticker.StickerPagerFragment pager = MainScreen.top(editor.requireActivity(), app.sticker.StickerPagerFragment.class);
        app.sticker.StickerGridFragment shown = null;
        for (androidx.fragment.app.Fragment f : pager == null ? new java.util.ArrayList<androidx.fragment.app.Fragment>() : pager.getChildFragmentManager().getFragments()) {
            shown = f instanceof app.sticker.StickerGridFragment && f.isResumed() ? (app.sticker.StickerGridFragment) f : shown;
        }
        return shown;
    }

    /** The chooser's answer reaches the screen that asked for it. */
    static void answer(EditorActivity editor, ChooseImageFrom chooser) {
        shadowOf(editor.requireActivity()).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        MainScreen.settle();
    }

    /** A picture from the chooser's gallery becomes a resource of the work and goes on the layer. */
    @Test
    public void replaceImageFromTheResourceChoosersGallery() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        ImageLayer image = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        Object before = image.getAudioResource();
        int resources = editor.getResourceManager().getResourcesSorted().size();
        ActivityController<ChooseImageFrom> c = openResourceChooser(editor);
        ChooseImageFrom chooser = c.get();
        chooser.findViewById(R.id.picture_Gallery).performClick();
        pick(chooser);
        MainScreen.until(chooser::isFinishing);
        answer(editor, chooser);
        MainScreen.until(() -> image.getAudioResource() != before);
        assertEquals(resources + 1, editor.getResourceManager().getResourcesSorted().size());
        c.pause().stop().destroy();
    }

    /**
     * The chooser's "added resources" open the work's resource manager to pick from: ok asks for a
     * selection first; the picture picked goes back by its id and onto the layer.
     */
    @Test
    public void replaceImageWithAResourceOfTheWork() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        ImageLayer image = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        ResourceHolder own = image.getAudioResource().getResource();
        ActivityController<ChooseImageFrom> c = openResourceChooser(editor);
        ChooseImageFrom chooser = c.get();
        chooser.findViewById(R.id.addedresources).performClick();
        MainScreen.settle();
        ResourceManageFragment manager = MainScreen.top(chooser, ResourceManageFragment.class);
        manager.getView().findViewById(R.id.ok).performClick();
        assertEquals(chooser.getString(R.string.calvivo_selectresourcefirst), ShadowToast.getTextOfLatestToast());

        RecyclerView grid = manager.getCachedFragmentAt(0).getView().findViewById(R.id.gridview);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        manager.getView().findViewById(R.id.ok).performClick();
        MainScreen.until(chooser::isFinishing);
        assertEquals(own.getId(), shadowOf(chooser).getResultIntent().getLongExtra("resid", -1));
        answer(editor, chooser);
        assertSame(own, image.getAudioResource().getResource());
        c.pause().stop().destroy();
    }

    /** The editor's "Resources" open the work's resource manager, where a picture of the work is renamed. */
    @Test
    public void theEditorsResourcesRenameAPictureOfTheWork() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        ResourceHolder own = ((ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0)).getAudioResource().getResource();
        editor.getView().findViewById(R.id.calvivo).performClick();
        MainScreen.settle();
        ResourceManageFragment manager = MainScreen.top(editor.requireActivity(), ResourceManageFragment.class);
        assertFalse(manager.isSelectMode());
        RecyclerView grid = manager.getCachedFragmentAt(0).getView().findViewById(R.id.gridview);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        manager.getView().findViewById(R.id.rename).performClick();
        MainScreen.settle();
        InputTextFragment input = MainScreen.top(editor.requireActivity(), InputTextFragment.class);
        ((android.widget.EditText) input.getView().findViewById(R.id.input)).setText("Beach");
        input.getView().findViewById(R.id.btn_ok).performClick();
        MainScreen.settle();
        assertEquals("Beach", own.getName());
    }

    /** A color of the work's resources keeps its name when the resources are read back from the work's file. */
    @Test
    public void aColorOfTheWorkKeepsItsNameWhenTheResourcesAreReadBack() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        ae.melvinor.ResourceManager resources = editor.getResourceManager();
        ResourceHolder color = resources.createSolid(android.graphics.Color.RED, "Color1", 100, 100);
        assertTrue(resources.loadResources(resources.getModifiedSavePath()));
        String name = null;
        for (ResourceHolder res : resources.getResourcesSorted()) {
            if (res.getId() == color.getId()) name = res.getName();
        }
        assertEquals("Color1", name);
    }

    @Test
    public void aSnapshotOfThePictureIsAPictureLayerOfFourSeconds() throws Exception {
        aPictureFromTheAlbumJoinsTheWorkAsAnImageLayerOfItsSize();
        EditorActivity editor = EditorActivity.currentRef.get();
        EditorLayerMenuTest.clickText(editor.operateItemLayout.textEditLayout, editor.getString(R.string.tools));
        EditorLayerMenuTest.clickText(editor.getTimelineContainer(), editor.getString(R.string.tools_snapshot));
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 2);
        ImageLayer snapshot = (ImageLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        assertTrue(snapshot.getLayerName().startsWith(editor.getString(R.string.tools_imagesnap)));
        assertEquals(4000.0, snapshot.getVisibleLength(), 0.001);
        assertFalse(snapshot.isMusicLayer());
        // Undo takes the snapshot out of the work again.
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(1, editor.getComposition().getLayerCount());
    }

    /** The add menu's "resource" and the device's one picture: a new image layer; answers the menu. */
    public static OperateChooseLayerLayout addPicture(FragmentActivity main, EditorActivity editor) throws Exception {
        int layers = editor.getComposition().getLayerCount();
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        OperateChooseLayerLayout menu = editor.operateItemLayout.chooseLayerLayout;
        menu.function1.performClick();
        pick(main);
        MainScreen.until(() -> editor.getComposition().getLayerCount() == layers + 1);
        return menu;
    }

    /** Picks the device's one picture in the album picker that is open, and confirms. */
    public static void pick(FragmentActivity main) throws Exception {
        MainScreen.until(() -> picker(main) != null && picker(main).getView() != null);
        AlbumPickerFragment picker = picker(main);
        RecyclerView albums = picker.getView().findViewById(R.id.recyclerview);
        MainScreen.until(() -> albums.getChildCount() >= 2);
        albums.getChildAt(1).performClick();
        RecyclerView grid = picker.getView().findViewById(R.id.pic_all_rv);
        MainScreen.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        MainScreen.idle(1000);
        // A picker for one picture closes on the tap.
        if (picker.getView() != null) picker.getView().findViewById(R.id.start_tv).performClick();
    }

    static AlbumPickerFragment picker(FragmentActivity activity) {
        return MainScreen.top(activity, AlbumPickerFragment.class);
    }
}
