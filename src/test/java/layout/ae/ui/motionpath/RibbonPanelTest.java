package layout.ae.ui.motionpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.layer.CompositionLayer;
import com.airbnb.lottie.model.layer.LayerDrawTest;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.ImageRenderLayer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.util.List;

import ae.melvinor.ResourceHolder;

import animation.ActionDispatcher;
import app.keyframe.KeyframeBuilder;
import app.resource.RibbonMaterialsDialog;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorImageLayerTest;
import layout.ae.ui.OperateChooseLayerLayout;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;
import layout.ae.ui.view.motionpath.MotionPathEditView;
import ribbon.RibbonConfig;
import ribbon.RibbonStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ribbon of a picture layer: the picture runs as a strip along the layer's motion path. It is
 * reached as a person reaches it: a picture from the add menu, the layer's "vary" panel, the
 * location row's "motion path", and the motion path panel's "Ribbon" entry. A point of the path
 * itself is dragged on the preview the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RibbonPanelTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void theRibbonRunsThePictureAlongTheMotionPathAndItsLoopAndDirectionMoveOneCopy() throws Exception {
        EditorActivity editor = editorWithAPicture();
        ImageLayer image = (ImageLayer) editor.getComposition().getSelectedLayers().get(0);
        RibbonScrollPanel panel = openRibbonPanel(editor, image);
        assertFalse(image.hasRibbon());

        // Switched on, the ribbon takes the layer's own picture as its one slot.
        panel.enableSwitch.performClick();
        MainScreen.settle();
        RibbonConfig config = RibbonStore.loadConfig(image);
        assertTrue(config.mirrored);
        assertArrayEquals(new long[]{image.getAudioResource().getResource().getId()}, config.resourceIds);
        assertTrue(image.hasRibbon());
        assertTrue(image.isMuted());
        assertEquals(editor.getString(R.string.ribbon_manage_media, 1), panel.chooseButton.getText().toString());

        // The line preset's path runs 280 px along the top edge (the ribbon's path is in the
        // work's pixels): a strip 224 px high (0.28 of the work) centred on it repeats the
        // picture over the whole path, and the picture's own box stays empty.
        Bitmap frame = draw(editor, image, 0);
        assertEquals("0..27", span(frame, 5));
        assertEquals("-1..-1", span(frame, 40));
        assertEquals("0..10", columnSpan(frame, 5));

        // Without the loop one copy (224 px x 0.77, the slot's aspect = 173 px) is in view,
        // travelling 80 px a second along the path.
        panel.loopCheck.performClick();
        MainScreen.settle();
        assertFalse(RibbonStore.loadConfig(image).enabled);
        assertEquals("0..16", span(draw(editor, image, 0), 5));
        assertEquals("8..24", span(draw(editor, image, 1000), 5));
        // Reversed, it runs back off the path's start: at 1 s only its last 93 px are in view.
        panel.reverseCheck.performClick();
        MainScreen.settle();
        assertEquals(-80f, RibbonStore.loadConfig(image).speed, 0f);
        assertEquals("0..8", span(draw(editor, image, 1000), 5));

        // Undo takes the direction and the loop box back, then the ribbon: the picture fills its
        // box again.
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertTrue(panel.forwardCheck.isChecked());
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertTrue(RibbonStore.loadConfig(image).enabled);
        assertTrue(panel.loopCheck.isChecked());
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertFalse(image.hasRibbon());
        frame = draw(editor, image, 0);
        assertEquals("0..79", span(frame, 40));
        assertEquals("10..69", columnSpan(frame, 5));
    }

    /** "Manage media", its "+", a picture from the album: the ribbon strip holds two slots side by side. */
    @Test
    public void manageMediaAddsASlotToTheStrip() throws Exception {
        EditorActivity editor = editorWithAPicture();
        FragmentActivity main = editor.requireActivity();
        ImageLayer image = (ImageLayer) editor.getComposition().getSelectedLayers().get(0);
        RibbonScrollPanel panel = openRibbonPanel(editor, image);
        panel.enableSwitch.performClick();
        MainScreen.settle();

        panel.chooseButton.performClick();
        MainScreen.settle();
        RibbonMaterialsDialog dialog = panel.currentDialog;
        assertTrue(dialog.isShowing());
        assertEquals(1, dialog.items.size());
        dialog.addButton.performClick();
        MainScreen.settle();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> RibbonStore.loadConfig(image).resourceIds.length == 2);

        List<ResourceHolder> slots = image.getRibbonLayers();
        assertEquals(2, slots.size());
        assertSame(image.getAudioResource().getResource(), slots.get(0));
        assertEquals(editor.getString(R.string.ribbon_manage_media, 2), panel.chooseButton.getText().toString());
        // The list opens again, showing both.
        assertTrue(panel.currentDialog != dialog && panel.currentDialog.isShowing());
        assertEquals(2, panel.currentDialog.items.size());

        // The strip the layer draws from: two 384 px slots, each picture inset by a 6 px black gap.
        draw(editor, image, 0);
        ImageRenderLayer renderer = editor.videoEditView.getComposition().getRootModel().getBaseLayerById(image.getLayerId());
        Bitmap strip = renderer.ribbonRenderer.outputBitmap;
        assertEquals(768, strip.getWidth());
        assertEquals(Color.RED, strip.getPixel(192, 248));
        assertEquals(Color.BLACK, strip.getPixel(384, 248));
        assertEquals(Color.RED, strip.getPixel(576, 248));
    }

    /**
     * "3D ribbon" lays the strip out in the 3D scene: the layer turns 3D, and the preview's frame
     * holds the ribbon's mesh along the path; unticked, the layer is flat again.
     */
    @Test
    public void theThreeDRibbonIsAMeshAlongThePathInThePreviewsScene() throws Exception {
        EditorActivity editor = editorWithAPicture();
        ImageLayer image = (ImageLayer) editor.getComposition().getSelectedLayers().get(0);
        RibbonScrollPanel panel = openRibbonPanel(editor, image);
        panel.enableSwitch.performClick();
        MainScreen.settle();

        panel.spatialCheck.performClick();
        MainScreen.settle();
        assertTrue(RibbonStore.loadConfig(image).autoScroll);
        assertTrue(image.is3D());

        // The preview draws the frame at 0.5 s: the 3D scene's one entity is the ribbon, a strip of
        // quads 4 px long over the 280 px path (70), split where two copies meet (at 40 and 213 px).
        editor.seekTo(500, false);
        MainScreen.settle();
        // (the preview's picture, as its view draws it; the view is not laid out on this host)
        editor.videoEditView.imageView.getDrawable().draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        ImageRenderLayer renderer = editor.videoEditView.getComposition().getRootModel().getBaseLayerById(image.getLayerId());
        CompositionLayer scene = editor.videoEditView.getComposition().getRootModel().getCompositionRenderLayer();
        assertEquals(List.of(renderer.ribbonEntity), scene.K.getEntities());
        assertEquals(72 * 4, renderer.ribbonEntity.getMesh().getGeometry().getVerticeCount());

        // Unticked, the layer is flat again and draws the strip in 2D; undo makes it 3D again.
        panel.spatialCheck.performClick();
        MainScreen.settle();
        assertFalse(image.is3D());
        assertEquals("0..27", span(draw(editor, image, 0), 5));
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertTrue(image.is3D());
        assertTrue(panel.spatialCheck.isChecked());
    }

    /** Red pixels of a row, first..last (-1..-1 for none). */
    static String span(Bitmap f, int y) {
        return redRun(f, 0, y, 1, 0);
    }

    /** Red pixels of a column, first..last. */
    static String columnSpan(Bitmap f, int x) {
        return redRun(f, x, 0, 0, 1);
    }

    /**
     * The line path's marks on the preview: the first on the picture's anchor where its frame
     * shows it, the end inside the preview. The first, dragged on the preview (-100,-50) px, moves
     * the layer's position there as far as the finger over the preview's scale.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aMotionPathPointDraggedOnThePreviewFollowsTheFinger() throws Exception {
        EditorActivity editor = editorWithAPicture();
        ImageLayer image = (ImageLayer) editor.getComposition().getSelectedLayers().get(0);
        PointF mark = linePathMarksOnThePicture(editor, image);
        Keyframe<Point3D> first = image.getPositionAnimatable().getKeyframes().get(0);
        Point3D start = image.getKeyframeContext().toPixelPoint3D(first.getStartValue());

        // The finger goes down on the first mark.
        LayerDrawTest.dragOnThePreview(editor, mark.x, mark.y, -100, -50);

        float s = LayerDrawTest.previewScale(editor);
        Point3D moved = image.getKeyframeContext().toPixelPoint3D(first.getStartValue());
        assertEquals(-100 / s, moved.x - start.x, 0.5);
        assertEquals(-50 / s, moved.y - start.y, 0.5);
    }

    /** Where the preview area is larger than the work, the line path's marks lie on the picture too. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w540dp-h960dp-xhdpi")
    public void theLinePathsMarksLieOnThePictureOnALargePreview() throws Exception {
        EditorActivity editor = editorWithAPicture();
        linePathMarksOnThePicture(editor, (ImageLayer) editor.getComposition().getSelectedLayers().get(0));
    }

    /**
     * Opens the picture's line path and checks that its first mark is drawn on the picture's
     * anchor where its frame showed it, and its end mark inside the preview; answers the first
     * mark on the track container.
     */
    static PointF linePathMarksOnThePicture(EditorActivity editor, ImageLayer image) {
        // The selected picture's frame, as the overlay draws it: its anchor on the preview.
        layout.ae.ui.shape.ShapeFillTest.overlay(editor);
        View badge = ((layout.ae.ui.view.ScaleRotateView) editor.getOverlayContainer().findViewById(R.id.scalerotateviewid)).anchorView;
        PointF anchor = new PointF(badge.getX() + badge.getWidth() / 2f, badge.getY() + badge.getHeight() / 2f);
        app.view3.TaskRunner.convertPoint(anchor, editor.getOverlayContainer(), editor.trackContainer, anchor);
        MotionPathEditView path = openLinePath(editor, image).editView;
        List<Keyframe<Point3D>> keys = image.getPositionAnimatable().getKeyframes();

        PointF mark = path.toViewPoint(keys.get(0).getStartValue());
        app.view3.TaskRunner.convertPoint(mark, path, editor.trackContainer, mark);
        assertEquals(anchor.x, mark.x, 1);
        assertEquals(anchor.y, mark.y, 1);
        PointF end = path.toViewPoint(keys.get(keys.size() - 1).getStartValue());
        app.view3.TaskRunner.convertPoint(end, path, editor.trackContainer, end);
        View preview = editor.videoEditView;
        assertTrue(end + " on the preview", new android.graphics.RectF(preview.getX(), preview.getY(),
                preview.getX() + preview.getWidth(), preview.getY() + preview.getHeight()).contains(end.x, end.y));
        return mark;
    }

    static String redRun(Bitmap f, int x, int y, int dx, int dy) {
        int first = -1;
        int last = -1;
        for (int i = 0; i < 80; i++) {
            if (f.getPixel(x + i * dx, y + i * dy) == Color.RED) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return first + ".." + last;
    }

    /** Add menu, "resource", the device's one picture: the editor with one picture layer. */
    public static EditorActivity editorWithAPicture() throws Exception {
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        OperateChooseLayerLayout menu = editor.operateItemLayout.chooseLayerLayout;
        menu.function1.performClick();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> editor.getComposition().getLayerCount() == 1);
        return editor;
    }

    /** Vary, the location row's editor, its "motion path" action, then the panel's "Ribbon" entry. */
    static RibbonScrollPanel openRibbonPanel(EditorActivity editor, ImageLayer image) {
        MotionPathLayout path = openLinePath(editor, image);
        View entry = find(path, editor.getString(R.string.ribbon_title));
        entry.performClick();
        MainScreen.settle();
        return (RibbonScrollPanel) editor.getSettings().getTopScreen();
    }

    /** Vary, the location row's editor, its "motion path" action, then the line preset. */
    static MotionPathLayout openLinePath(EditorActivity editor, ImageLayer image) {
        ActionDispatcher.getInstance().dispatch(image, 102, null);
        MainScreen.settle();
        AnimationOperateLayout vary = (AnimationOperateLayout) editor.getSettings().getTopScreen();
        vary.keyframeShowListener.onOperate(KeyframeBuilder.OPERATE_EDIT, editor.getString(R.string.location), true);
        MainScreen.settle();
        ((View) editor.getSettings().getTopScreen()).findViewById(R.id.extra_action_bt).performClick();
        MainScreen.settle();
        MotionPathLayout path = (MotionPathLayout) editor.getSettings().getTopScreen();
        path.findViewById(R.id.preset_line_bt).performClick();
        MainScreen.settle();
        return path;
    }

    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The layer at the playhead (the ribbon's travel reads it), drawn as the timeline's thumbnails draw it. */
    public static Bitmap draw(EditorActivity editor, ImageLayer layer, double time) throws Exception {
        editor.seekTo(time, false);
        MainScreen.settle();
        return LayerDrawTest.draw(editor, layer, time);
    }
}
