package com.airbnb.lottie.model.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.animation.keyframe.MaskKeyframeAnimation;
import com.airbnb.lottie.model.content.Mask;
import com.sellelix.videoae.MainScreen;

import app.keyframe.MaskListAdapter;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.texteditlayout.MaskLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Masks from the layer option bar's "Mask" panel (MaskLayout) on a solid layer of a new work, and
 * the mask picture its renderer draws for the scene (createLayerMaskBitmap, layer-sized).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskTest {

    EditorActivity editor;
    Layer solid;
    MaskLayout panel;

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    /**
     * A blue solid over the new work, its option bar's "Mask", the panel's "+", "shapes", then a
     * downloaded shape (an SVG file: the middle half of its box).
     */
    void squareMask() throws Exception {
        editor = LayerDrawTest.openNewWork();
        editor.onColorSelected(Color.BLUE);
        MainScreen.settle();
        solid = editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        panel = squareMask(editor, solid);
    }

    /**
     * The selected layer's option bar's "Mask", the panel's "+", "shapes", then a downloaded shape
     * (an SVG file: the middle half of its box); back on the mask panel, which it answers.
     */
    public static MaskLayout squareMask(EditorActivity editor, Layer layer) throws Exception {
        LayerDrawTest.option(editor, com.elrirel.R.string.mask);
        MaskLayout panel = (MaskLayout) editor.getSettings().getTopScreen();
        panel.maskAdapter.listener.onAddClick();
        MainScreen.settle();
        panel.chooseShapeLayout.findViewById(com.elrirel.R.id.default_ly).performClick();
        MainScreen.settle();
        java.io.File svg = new java.io.File(editor.requireContext().getCacheDir(), "square.svg");
        java.nio.file.Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
                + "<path d=\"M25 25 H75 V75 H25 Z\"/></svg>").getBytes());
        layout.ae.goods.data.AECommonResource shape = new layout.ae.goods.data.AECommonResource();
        shape.setDataUri("file://" + svg.getAbsolutePath());
        panel.shapeLayout.applyResource(shape);
        MainScreen.until(() -> !layer.getMasks("layermask").isEmpty());
        // The shape list's close button: back to the mask panel.
        panel.shapeLayout.resourceUI.getFf().hideButton.performClick();
        MainScreen.settle();
        assertTrue(editor.getSettings().getTopScreen() == panel);
        return panel;
    }

    /**
     * "Clone" of the panel's selected mask, moved 100 px right in "Mask vary" (a second square
     * over the first's right half and beyond), then "Mask animation"'s feather of 20 px on both axes for it.
     */
    public static void featheredSecondMask(EditorActivity editor, MaskLayout panel) throws Exception {
        panel.cloneMaskText.performClick();
        MainScreen.settle();
        panel.maskVaryText.performClick();
        MainScreen.settle();
        layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout location =
                (layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout) edit(editor, com.elrirel.R.string.location);
        location.property1EditText.setText("100");
        location.commitValue1(false);
        MainScreen.settle();
        editor.getSettings().pop();
        MainScreen.settle();
        editor.getSettings().pop();
        MainScreen.settle();
        panel.maskAnimationText.performClick();
        MainScreen.settle();
        layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout feather =
                (layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout) edit(editor, com.elrirel.R.string.feather);
        // The axes start locked together; the lock is opened and each axis typed.
        feather.findViewById(com.elrirel.R.id.proportion_lock_bt).performClick();
        feather.property1EditText.setText("20");
        feather.commitProperty1(false);
        feather.property2EditText.setText("20");
        feather.commitProperty2(false);
        MainScreen.settle();
        editor.getSettings().pop();
        MainScreen.settle();
        editor.getSettings().pop();
        MainScreen.settle();
    }

    /** The control of a property in the keyframe panel on top ("mask vary", "mask animation"). */
    static Object edit(EditorActivity editor, int name) throws Exception {
        layout.ae.ui.texteditlayout.AnimationOperateLayout keys =
                (layout.ae.ui.texteditlayout.AnimationOperateLayout) editor.getSettings().getTopScreen();
        keys.keyframeShowListener.onOperate(app.keyframe.KeyframeBuilder.OPERATE_EDIT, editor.getString(name), true);
        MainScreen.settle();
        return editor.getSettings().getTopScreen();
    }

    /** The mask picture the scene takes for the layer. */
    Bitmap picture() {
        return solid.getRenderer().createLayerMaskBitmap();
    }

    static boolean opaque(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y)) == 255;
    }

    static boolean clear(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y)) == 0;
    }

    /** Left edge of what is drawn on the middle row. */
    static int leftEdge(Bitmap b) {
        int x = 0;
        while (x < b.getWidth() && clear(b, x, b.getHeight() / 2)) {
            x++;
        }
        return x;
    }

    @Test
    public void shapeChosenInTheMaskPanelIsDrawnAsTheLayersMaskPicture() throws Exception {
        squareMask();
        assertEquals(1, solid.getMasks("layermask").size());
        // The layer's renderer takes the new mask: the scene's mask picture is drawn from it.
        assertTrue(solid.getRenderer().hasMaskAnimation("layermask"));
        Bitmap mask = picture();
        assertEquals(800, mask.getWidth());
        // The square sits in the middle of the 800 px layer: opaque there, clear around it.
        assertTrue(opaque(mask, 400, 400));
        int left = leftEdge(mask);
        assertTrue(left > 100 && left < 390);
        assertTrue(opaque(mask, 800 - left - 1, 400) && clear(mask, 800 - left, 400));
        assertTrue(clear(mask, left - 1, 400) && clear(mask, 400, left - 1) && opaque(mask, 400, left));
        assertTrue(clear(mask, 5, 5) && clear(mask, 795, 795));
    }

    /** The mask being edited, dragged from the middle of the preview 60 px right and 30 px down, moves with the finger. */
    @Test
    public void aDragOnThePreviewMovesTheMaskBeingEdited() throws Exception {
        squareMask();
        int left = leftEdge(picture());
        LayerDrawTest.dragOnThePreview(editor, 60, 30);
        assertEquals(left + 60 / LayerDrawTest.previewScale(editor), leftEdge(picture()), 1);
    }

    /** A picture's mask panel opened and closed: a drag on the preview moves the picture, as before. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onceTheMaskPanelIsClosedADragOnThePreviewMovesThePicture() throws Exception {
        editor = layout.ae.ui.motionpath.RibbonPanelTest.editorWithAPicture();
        Layer picture = editor.getComposition().getActiveComposite().getLayers().get(0);
        LayerDrawTest.option(editor, com.elrirel.R.string.mask);
        editor.getSettings().pop();
        MainScreen.settle();
        LayerDrawTest.dragOnThePreview(editor, 60, 30);
        assertEquals(60 / LayerDrawTest.previewScale(editor), picture.getCurrentPosition().x, 0.5);
    }

    @Test
    public void aWorkWithAMaskedLayerIsExported() throws Exception {
        squareMask();
        // The mask's pass draws through the blit material, which the export loads for each frame.
        editor.getView().findViewById(com.elrirel.R.id.btn_ok).performClick();
        MainScreen.until(() -> MainScreen.top(editor.requireActivity(),
                layout.aftereffects.ui.works.WorksResultFragment.class) != null);
        java.io.File out = new java.io.File(editor.requireContext().getCacheDir(), editor.currentWork.workId + ".mp4");
        assertTrue(out.length() > 0);
    }

    @Test
    public void deleteButtonOfTheMaskListTakesTheMaskFromLayerAndRenderer() throws Exception {
        squareMask();
        Mask mask = solid.getMasks("layermask").get(0);
        MaskKeyframeAnimation animations = solid.getRenderer().getMaskAnimation("layermask");
        Object path = animations.getPathAnimations().get(0);
        RecyclerView list = panel.addedMaskBody;
        RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(0);
        assertNotNull(item);
        ((MaskListAdapter.MaskViewHolder) item).deleteButton.performClick();
        MainScreen.settle();

        assertTrue(solid.getMasks("layermask").isEmpty());
        assertNull(solid.getMask(mask.getId()));
        // The renderer drops the mask's animations too, and draws no mask picture.
        assertFalse(solid.getRenderer().hasMaskAnimation("layermask"));
        assertTrue(animations.getMaskAnimations().isEmpty());
        assertFalse(solid.getRenderer().keyframes.contains(path));
        assertNull(picture());
    }

    @Test
    public void invertCloneAndAndEntriesOfTheMaskPanel() throws Exception {
        squareMask();
        Mask square = solid.getMasks("layermask").get(0);
        // "Reverse": the mask keeps what lies outside the shape.
        panel.reverseText.performClick();
        MainScreen.settle();
        assertEquals(Mask.MaskMode.MaskModeSubtract, square.getMaskMode());
        Bitmap inverted = picture();
        assertTrue(clear(inverted, 400, 400) && opaque(inverted, 5, 5) && opaque(inverted, 795, 795));
        panel.reverseText.performClick();
        MainScreen.settle();
        assertTrue(opaque(picture(), 400, 400));

        // "Clone": a second mask of the same shape, on the layer and in its renderer; undo takes it away.
        panel.cloneMaskText.performClick();
        MainScreen.settle();
        assertEquals(2, solid.getMasks("layermask").size());
        Mask clone = solid.getMasks("layermask").get(1);
        assertTrue(clone.getId() != square.getId());
        assertEquals(2, solid.getRenderer().getMaskAnimation("layermask").getPathAnimations().size());
        // "AND" joins the selected mask (the clone) to the ones before it by intersection.
        panel.maskAndOpText.performClick();
        MainScreen.settle();
        assertEquals(1, clone.getState().maskOp);
        assertEquals(0, square.getState().maskOp);
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertEquals(0, clone.getState().maskOp);
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertEquals(1, solid.getMasks("layermask").size());
        assertEquals(1, solid.getRenderer().getMaskAnimation("layermask").getPathAnimations().size());
    }

    @Test
    public void fineTuningAndMaskVaryPanelsMoveTheMaskPicture() throws Exception {
        squareMask();
        int left = leftEdge(picture());
        // "Fine tuning": 100 px to the right, typed into the x field.
        panel.fineTuningText.performClick();
        MainScreen.settle();
        layout.ae.ui.texteditlayout.FineTuningLayout tuning =
                (layout.ae.ui.texteditlayout.FineTuningLayout) editor.getSettings().getTopScreen();
        tuning.posXSeekBar.getFf().propertiesEdittext2.setText("100");
        tuning.posXSeekBar.applyTextInput(false);
        MainScreen.settle();
        assertEquals(left + 100, leftEdge(picture()), 1);
        editor.getSettings().pop();
        MainScreen.settle();

        // "Mask vary" (the mask's transform keyframes): its location, x = 50 px.
        panel.maskVaryText.performClick();
        MainScreen.settle();
        layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout location =
                (layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout) edit(editor, com.elrirel.R.string.location);
        assertEquals("100", location.property1EditText.getText().toString().replaceAll("\\.0*$", ""));
        location.property1EditText.setText("50");
        location.commitValue1(false);
        MainScreen.settle();
        assertEquals(left + 50, leftEdge(picture()), 1);
    }

    /** "Mask vary"'s anchor point, typed as a share of the mask's box, comes back to where it was on undo. */
    @Test
    public void undoOfTheMaskVaryAnchorPutsTheAnchorBack() throws Exception {
        squareMask();
        int id = solid.getMasks("layermask").get(0).getId();
        com.airbnb.lottie.persist.Point3D before = solid.getMaskAnchor(id);
        panel.maskVaryText.performClick();
        MainScreen.settle();
        layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout anchor =
                (layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout) edit(editor, com.elrirel.R.string.anchorpoint);
        anchor.property1EditText.setText("10");
        anchor.commitValue1(false);
        MainScreen.settle();
        assertTrue(Math.abs(solid.getMaskAnchor(id).x - before.x) > 10);
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertEquals(before.x, solid.getMaskAnchor(id).x, 0.5);
        assertEquals(before.y, solid.getMaskAnchor(id).y, 0.5);
    }

    /** The mask's keyframe panel ("mask animation"): a property's value typed in its control. */
    void setProperty(int name, String value) throws Exception {
        layout.ae.ui.animationassistlayout.EditOnePropertiesLayout control =
                (layout.ae.ui.animationassistlayout.EditOnePropertiesLayout) edit(editor, name);
        control.editText.setText(value);
        control.applyEditText(false);
        MainScreen.settle();
        editor.getSettings().pop();
        MainScreen.settle();
    }

    @Test
    public void maskAnimationPanelSetsOpacityAndExtension() throws Exception {
        squareMask();
        Mask square = solid.getMasks("layermask").get(0);
        int left = leftEdge(picture());
        panel.maskAnimationText.performClick();
        MainScreen.settle();
        setProperty(com.elrirel.R.string.opaque, "50");
        assertEquals(50, square.getOpacity().getKeyframe(0).getStartValue(), 0.01);
        assertEquals(127, Color.alpha(picture().getPixel(400, 400)), 1);
        // The extension grows the shape by 20 px on each side.
        setProperty(com.elrirel.R.string.extend, "20");
        assertEquals(left - 20, leftEdge(picture()), 1);
    }

    @Test
    public void aSecondMaskWidensAndItsFeatherSoftensTheLayersMaskPicture() throws Exception {
        squareMask();
        int left = leftEdge(picture());
        int right = 800 - left;
        assertTrue(clear(picture(), right + 50, 400));
        featheredSecondMask(editor, panel);
        assertEquals(2, solid.getMasks("layermask").size());
        Bitmap both = picture();
        // The clone's square, 100 px to the right, joins the first: what lies in it is drawn too.
        assertTrue(opaque(both, 400, 400) && opaque(both, right + 50, 400));
        assertTrue(opaque(both, left, 400) && clear(both, left - 1, 400));
        // Its right edge is feathered: half opaque at the edge, fading over 20 px on each side.
        int edge = right + 100;
        int a = Color.alpha(both.getPixel(edge, 400));
        assertTrue("edge alpha " + a, a > 60 && a < 200);
        assertTrue(Color.alpha(both.getPixel(edge - 12, 400)) > a && Color.alpha(both.getPixel(edge + 12, 400)) < a);
        assertTrue(opaque(both, edge - 40, 400) && clear(both, edge + 40, 400));
    }

    /** Taps the shape list's preset of that asset file; the mask it gives the solid. */
    Bitmap preset(RecyclerView list, app.ae.audioselect.ResourceListFragment page, String file) throws Exception {
        Mask before = solid.getMasks("layermask").isEmpty() ? null : solid.getMasks("layermask").get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            int at = list.getChildAdapterPosition(list.getChildAt(i));
            if (page.loadList.items.get(at).getItem().getItem().getDataUri().endsWith(file)) {
                list.getChildAt(i).performClick();
            }
        }
        MainScreen.until(() -> solid.getMasks("layermask").size() == 1 && solid.getMasks("layermask").get(0) != before);
        MainScreen.settle();
        return picture();
    }

    @Test
    public void theDefaultShapesMaskTheSolidAsASquareAndACircle() throws Exception {
        openMaskPanel();
        panel.maskAdapter.listener.onAddClick();
        MainScreen.settle();
        panel.chooseShapeLayout.findViewById(com.elrirel.R.id.default_ly).performClick();
        MainScreen.settle();
        app.ae.audioselect.ResourceListFragment page =
                (app.ae.audioselect.ResourceListFragment) panel.shapeLayout.resourceUI.getCurrentFragment();
        RecyclerView list = page.loadList.pullView.getRecyclerView();
        MainScreen.until(() -> list.getChildCount() >= 4);

        // The square fills its box to the corner; the circle in the same box leaves the corner clear.
        Bitmap square = preset(list, page, "svg1.svg");
        int left = leftEdge(square);
        assertTrue(left > 100 && left < 390);
        assertTrue(opaque(square, left + 2, left + 2));
        Bitmap circle = preset(list, page, "svg2.svg");
        assertEquals(left, leftEdge(circle), 1);
        assertTrue(opaque(circle, 400, 400) && clear(circle, left + 2, left + 2));
    }

    /** A new work's blue solid and its mask panel. */
    void openMaskPanel() throws Exception {
        editor = LayerDrawTest.openNewWork();
        editor.onColorSelected(Color.BLUE);
        MainScreen.settle();
        solid = editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        LayerDrawTest.option(editor, com.elrirel.R.string.mask);
        panel = (MaskLayout) editor.getSettings().getTopScreen();
    }

    /** A solid layer's mask panel, "+", "draw your own": the pen's panel, over the preview. */
    layout.ae.ui.shape.DIYShapeLayout drawYourOwn() throws Exception {
        openMaskPanel();
        // The mask's path editor lies over the preview while the panel is open.
        android.view.View pen = editor.videoEditView.getPathView(solid);
        assertTrue(pen.isShown() && pen.getWidth() > 0);
        panel.maskAdapter.listener.onAddClick();
        MainScreen.settle();
        panel.chooseShapeLayout.findViewById(com.elrirel.R.id.diy_ly).performClick();
        MainScreen.settle();
        assertTrue(editor.getSettings().getTopScreen() instanceof layout.ae.ui.shape.DIYShapeLayout);
        return (layout.ae.ui.shape.DIYShapeLayout) editor.getSettings().getTopScreen();
    }

    @Test
    public void drawYourOwnStartsAPenMaskOfTheLayer() throws Exception {
        drawYourOwn();
        // "Draw your own": the pen's first shape joins the layer's masks and its renderer.
        assertEquals(1, solid.getMasks("layermask").size());
        assertTrue(solid.getRenderer().hasMaskAnimation("layermask"));
    }

    @Test
    public void switchModeTurnsAPenLineNodeIntoACurve() throws Exception {
        layout.ae.ui.shape.DIYShapeLayout pen = drawYourOwn();
        // The indicator's "add after", two more points with the pen's "new point", then "close": a
        // closed path of three lines.
        pen.pathIndicator.indicatorView.onSelectListener.onAddRequested(false);
        MainScreen.settle();
        pen.penNewLayout.performClick();
        MainScreen.settle();
        pen.penNewLayout.performClick();
        MainScreen.settle();
        pen.penCloseLayout.performClick();
        MainScreen.settle();
        app.shape.MaskItem shape = (app.shape.MaskItem) pen.pathEditView.getCurClickResult().shape;
        app.shape.ShapePath path = shape.getVertices().get(0);
        com.airbnb.lottie.persist.CubicCurveData line = path.curves.get(0);
        com.airbnb.lottie.persist.CubicCurveData next = path.curves.get(1);
        assertTrue(line.isLine() && next.isLine());

        // The node picked in the indicator, then "switch mode": its segment becomes a curve, and
        // the next segment's first handle mirrors its last one through the node.
        pen.pathIndicator.selectVertex(shape.getId(), line.vertexNo, true);
        MainScreen.settle();
        pen.switchModeLayout.performClick();
        MainScreen.settle();
        assertFalse(line.isLine());
        android.graphics.PointF v = line.getVertex();
        assertEquals(2 * v.x - line.getControlPoint2().x, next.getControlPoint1().x, 0.01f);
        assertEquals(2 * v.y - line.getControlPoint2().y, next.getControlPoint1().y, 0.01f);
    }
}
