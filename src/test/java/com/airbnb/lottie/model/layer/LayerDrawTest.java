package com.airbnb.lottie.model.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.persist.Point3D;
import com.sellelix.videoae.MainScreen;

import app.util2.CancelToken;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout;
import app.keyframe.LayerOptionAdapter;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new work made from the Tools tab: layers added as the editor adds them are drawn by their
 * renderers into a bitmap the way the timeline's layer thumbnails draw them (drawLayerInto; the
 * 3D scene that composes the preview needs the engine's assets, which the JVM host lacks).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerDrawTest {

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    /** Consent, the main screen, "make video": the editor with its new, empty work. */
    static EditorActivity openNewWork() throws Exception {
        MainScreen.grantStorage();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        assertTrue(editor.loaded);
        return editor;
    }

    /**
     * The layer at a time, drawn over the whole composition into an 80x80 bitmap (10 px a pixel),
     * off the main thread as the render thread draws it.
     */
    public static Bitmap draw(EditorActivity editor, Layer layer, double time) throws Exception {
        editor.videoEditView.refreshComposition();
        CompositionModel root = editor.videoEditView.getComposition().getRootModel();
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Thread render = new Thread(() -> {
            root.applyProgress(root.timeToProgress(time));
            root.Ec().drawLayerInto(bitmap, layer, false, new CancelToken());
        });
        render.start();
        render.join();
        return bitmap;
    }

    /** Left edge, in bitmap pixels, of what is drawn on the middle row; 80 when nothing is. */
    static int leftEdge(Bitmap frame) {
        int x = 0;
        while (x < 80 && frame.getPixel(x, 40) == 0) {
            x++;
        }
        return x;
    }

    /** Screen pixels a composition pixel takes in the editor's preview. */
    public static float previewScale(EditorActivity editor) {
        float[] values = new float[9];
        editor.videoEditView.imageView.getImageMatrix().getValues(values);
        return values[android.graphics.Matrix.MSCALE_X];
    }

    /** A finger on the editor's preview, from its middle, dragged that far in two moves. */
    public static void dragOnThePreview(EditorActivity editor, float dx, float dy) {
        dragOnThePreview(editor, editor.trackContainer.getWidth() / 2f, editor.trackContainer.getHeight() / 2f, dx, dy);
    }

    /** A finger on the editor's preview, from a point of it, dragged that far in two moves. */
    public static void dragOnThePreview(EditorActivity editor, float x, float y, float dx, float dy) {
        View preview = editor.trackContainer;
        layout.matte.CutoutToolTest.touch(preview, android.view.MotionEvent.ACTION_DOWN, x, y);
        layout.matte.CutoutToolTest.touch(preview, android.view.MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        layout.matte.CutoutToolTest.touch(preview, android.view.MotionEvent.ACTION_MOVE, x + dx, y + dy);
        layout.matte.CutoutToolTest.touch(preview, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
        MainScreen.settle();
    }

    /** Pixels of a colour in the frame. */
    static int count(Bitmap frame, int colour) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                n += frame.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void solidLayerDrawsItsColourWithinItsTimeAndFollowsItsPositionKeyframes() throws Exception {
        EditorActivity editor = openNewWork();
        LottieComposition composition = editor.videoEditView.getComposition();
        assertEquals(800, composition.getWidth());

        // The colour menu's solid spans the default four seconds; a red one only the first.
        editor.onColorSelected(Color.BLUE);
        SolidLayer solid = (SolidLayer) composition.getRootModel().getLayerList().get(0);
        assertEquals(4000, composition.getDuration(), 0.001);
        SolidLayer red = editor.videoEditView.addSolidLayer(Color.RED, 0, 1000.0);
        assertEquals(2, composition.getRootModel().getLayerList().size());
        Bitmap frame = draw(editor, red, 500);
        assertEquals(Color.RED, frame.getPixel(10, 10));
        assertEquals(Color.RED, frame.getPixel(70, 70));
        // Past its end the layer draws nothing.
        assertEquals(0, count(draw(editor, red, 2000), Color.RED));

        // Position keyframes 400 px apart at 0 and 2000 ms: half way at 1000 ms.
        solid.setPositionAnimated(true, 0);
        solid.setPositionInPixels(new Point3D(0, 0, 0), 0, Layer.LayerChangedFrom.UserAdjust);
        solid.setPositionInPixels(new Point3D(400, 0, 0), 2000, Layer.LayerChangedFrom.UserAdjust);
        int start = leftEdge(draw(editor, solid, 0));
        assertEquals(start + 20, leftEdge(draw(editor, solid, 1000)), 1);
        assertEquals(start + 40, leftEdge(draw(editor, solid, 2000)), 1);
    }

    @Test
    public void fineTuningsScaleOfFiftyDrawsTheSolidAtHalfItsSize() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onColorSelected(Color.BLUE);
        MainScreen.settle();
        Layer solid = editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        int whole = count(draw(editor, solid, 100), Color.BLUE);
        // The layer menu's "Fine tuning", its scale tab, 50 typed for the width (the height follows).
        layout.ae.ui.EditorLayerMenuTest.clickText(editor.topMenuView, editor.getString(com.elrirel.R.string.fine_tuning));
        layout.ae.ui.texteditlayout.FineTuningLayout tuning =
                (layout.ae.ui.texteditlayout.FineTuningLayout) editor.getSettings().getTopScreen();
        tuning.scaleText.performClick();
        tuning.widthScaleSeekBar.getFf().propertiesEdittext2.setText("50");
        tuning.widthScaleSeekBar.applyTextInput(false);
        MainScreen.settle();
        assertEquals(whole / 4f, count(draw(editor, solid, 100), Color.BLUE), whole * 0.05f);
    }

    @Test
    public void shapeLayerDrawsTheRectangleTheShapeMenuAdds() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        LottieComposition composition = editor.videoEditView.getComposition();
        ShapeLayer shapes = (ShapeLayer) composition.getRootModel().getLayerList().get(0);
        // A 200 px square with a fill, as the shape menu adds one: 20x20 pixels of the bitmap.
        shapes.addRectangleWithFill(Color.BLUE, 200, 200, Layer.LayerChangedFrom.UserAdjust);

        assertEquals(400, count(draw(editor, shapes, 100), Color.BLUE));
    }

    @Test
    public void theRectangleSizeHandleDrawsTheSquareAtTheDraggedSize() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        com.airbnb.lottie.model.content.ShapeRectangle square =
                shapes.addRectangleWithFill(Color.BLUE, 200, 200, Layer.LayerChangedFrom.UserAdjust);
        // The size handle drags the square to 400 px as the shape editor does: 40x40 pixels.
        shapes.setRectangleCenterAtFrame(square, new android.graphics.PointF(400, 400), Layer.LayerChangedFrom.UserAdjust, shapes.getCurrentKeyframeTime());

        assertEquals(1600, count(draw(editor, shapes, 100), Color.BLUE));
    }

    @Test
    public void strokedSquareDrawsFillAndOutline() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        // The shape menu's square: filled, with an outline.
        shapes.addRectangleWithRadius(Color.WHITE, 400, 400, Color.BLACK, 40, Layer.LayerChangedFrom.UserAdjust);
        // A 40 px outline outside-in: 4 black pixels of the bitmap, then the white inside.
        Bitmap frame = draw(editor, shapes, 100);
        int x = 0;
        while (x < 80 && frame.getPixel(x, 60) == 0) {
            x++;
        }
        assertTrue(x < 70);
        for (int i = 0; i < 4; i++) {
            assertEquals(Color.BLACK, frame.getPixel(x + i, 60));
        }
        assertEquals(Color.WHITE, frame.getPixel(x + 4, 60));
        assertEquals(Color.WHITE, frame.getPixel(x + 20, 60));
    }

    @Test
    public void gradientLayerRunsFromItsStartColourToItsEndColour() throws Exception {
        EditorActivity editor = openNewWork();
        // From the colour menu's gradient tab: red to blue, left to right.
        editor.onColorGradient(new com.airbnb.lottie.model.content.GradientColor(new float[]{0, 1},
                new int[]{Color.RED, Color.BLUE}), new android.graphics.PointF(0, 0), new android.graphics.PointF(1, 0));
        Layer layer = editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        // Red at the start point on the left, blue at the end on the right, the same down a column.
        Bitmap frame = draw(editor, layer, 100);
        int left = frame.getPixel(1, 40);
        int middle = frame.getPixel(40, 40);
        int right = frame.getPixel(78, 40);
        assertTrue(Color.red(left) > 240 && Color.blue(left) < 15);
        assertTrue(Color.blue(right) > 240 && Color.red(right) < 15);
        assertTrue(Math.abs(Color.red(middle) - Color.blue(middle)) < 10);
        assertEquals(middle, frame.getPixel(40, 1));
        assertEquals(middle, frame.getPixel(40, 78));
    }

    @Test
    public void textLayerDrawsItsTextInItsColour() throws Exception {
        EditorActivity editor = openNewWork();
        // The add menu's text entry hands the typed text to onAddText; the layer joins once laid out.
        editor.onAddText("HH", 40, true, false);
        MainScreen.until(() -> !editor.videoEditView.getComposition().getRootModel().getLayerList().isEmpty());
        TextLayer text = (TextLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        // The layer's own picture (it sits low in the work): glyphs in the document's colour.
        assertTrue(count(draw(editor, text, 100), text.kc().fillColor) > 50);
    }

    /**
     * The add menu's text, selected: its frame is drawn around the text's box on the preview, and
     * its scale badge (at the box's corner) dragged (40,20) px scales the text as far as the finger
     * goes from the box's centre.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFrameOfATextLiesAroundItAndItsScaleBadgeScalesInProportion() throws Exception {
        androidx.fragment.app.FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.makeVideo(main);
        TextLayer text = layout.ae.ui.EditorTextPanelsTest.addText(main, editor, "Drag me");
        // The text's box where the preview draws it, in the preview's pixels.
        RectF box = new RectF(text.getLayerRect());
        text.computeMatrix().mapRect(box);
        editor.videoEditView.imageView.getImageMatrix().mapRect(box);
        int[] image = new int[2], preview = new int[2];
        editor.videoEditView.imageView.getLocationInWindow(image);
        editor.trackContainer.getLocationInWindow(preview);
        box.offset(image[0] - preview[0], image[1] - preview[1]);
        // The frame as the overlay draws it.
        layout.ae.ui.view.ScaleRotateView frame = editor.getOverlayContainer().findViewById(com.elrirel.R.id.scalerotateviewid);
        layout.ae.ui.shape.ShapeFillTest.overlay(editor);
        RectF drawn = new RectF(frame.textView.getLeft(), frame.textView.getTop(), frame.textView.getRight(), frame.textView.getBottom());
        frame.getMatrix().mapRect(drawn);
        assertEquals(box.left, drawn.left, 1);
        assertEquals(box.top, drawn.top, 1);
        assertEquals(box.right, drawn.right, 1);
        assertEquals(box.bottom, drawn.bottom, 1);

        float[] badge = {frame.scaleBadge.getLeft() + frame.scaleBadge.getWidth() / 2f,
                frame.scaleBadge.getTop() + frame.scaleBadge.getHeight() / 2f};
        frame.getMatrix().mapPoints(badge);
        dragOnThePreview(editor, badge[0], badge[1], 40, 20);
        float w = box.width() / 2, h = box.height() / 2;
        assertEquals(Math.hypot(w + 40, h + 20) / Math.hypot(w, h), text.getCurrentScale().x, 0.02);
    }

    @Test
    public void updateTextDrawsTheNewTextAndUndoTheOld() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddText("AB", 40, true, false);
        MainScreen.until(() -> !editor.videoEditView.getComposition().getRootModel().getLayerList().isEmpty());
        TextLayer text = (TextLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        int before = count(draw(editor, text, 100), text.kc().fillColor);
        option(editor, com.elrirel.R.string.update_text);
        app.ui.InputDialogs input = MainScreen.top(editor.requireActivity(), app.ui.InputDialogs.class);
        input.inputEdit.setText("CDEF");
        input.okButton.performClick();
        MainScreen.until(() -> "CDEF".equals(text.kc().text));
        MainScreen.settle();
        assertTrue(count(draw(editor, text, 100), text.kc().fillColor) > before);
        editor.getUndoManager().undoTop();
        MainScreen.settle();
        assertEquals(before, count(draw(editor, text, 100), text.kc().fillColor));
    }

    /** Taps an entry of the selected layer's option bar, as the user does. */
    public static void option(EditorActivity editor, int name) throws Exception {
        OperateTextLayerEditLayout bar = editor.operateItemLayout.textEditLayout;
        bar.refreshButtons();
        String text = editor.getString(name);
        boolean offered = false;
        for (LayerOptionAdapter.OptionItem item : bar.actionAdapter.items) {
            offered |= text.equals(item.text);
        }
        assertTrue(text + " is offered", offered);
        bar.actionAdapter.listener.onOptionClick(null, text, false);
        MainScreen.settle();
    }

    @Test
    public void matteMenuMakesTheLayerAboveTheMatteOfTheSelectedLayer() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onColorSelected(Color.BLUE);
        editor.onColorSelected(Color.RED);
        MainScreen.settle();
        CompositionModel root = editor.videoEditView.getComposition().getRootModel();
        // The newest layer is the topmost: the one below it takes it as its matte.
        Layer top = root.getLayerList().get(0);
        Layer lower = root.getLayerList().get(1);
        assertEquals(0, top.getIndexInParent());
        app.anim.LayerSelection.getInstance().selectOnly(lower);
        MainScreen.settle();
        option(editor, com.elrirel.R.string.matte);
        layout.ae.ui.texteditlayout.MatteLayout mattes = (layout.ae.ui.texteditlayout.MatteLayout) editor.getSettings().getTopScreen();
        mattes.alphaButton.performClick();
        MainScreen.settle();
        assertEquals(Layer.MatteType.AlphaAdd, lower.getMatteType());
        assertSame(top, lower.getMatteLayer());
        // The matte is no longer drawn itself; the matted layer's renderer takes it as its matte.
        assertTrue(top.g_2);
        assertSame(top.getRenderer(), lower.getRenderer().getParent());
        mattes.noneButton.performClick();
        MainScreen.settle();
        assertNull(lower.getMatteLayer());
        assertFalse(top.g_2);
    }

    /** The shape panel's "animate path" entry for a shape: the panel listing start, end and offset. */
    static layout.ae.ui.texteditlayout.AnimationOperateLayout animatePath(EditorActivity editor, ShapeLayer shapes,
            com.airbnb.lottie.model.content.ShapeContent shape) throws Exception {
        option(editor, com.elrirel.R.string.shape_vary);
        layout.ae.ui.shape.ShapeAddedLayout shapePanel = (layout.ae.ui.shape.ShapeAddedLayout) editor.getSettings().getTopScreen();
        shapePanel.selectShape(shapes.findShapeGroup(shape));
        shapePanel.animatePathText.performClick();
        MainScreen.settle();
        return (layout.ae.ui.texteditlayout.AnimationOperateLayout) editor.getSettings().getTopScreen();
    }

    /** Opens one value of the animate-path panel and types a value into its control. */
    static void typeValue(EditorActivity editor, layout.ae.ui.texteditlayout.AnimationOperateLayout panel, int name,
            String value) throws Exception {
        panel.keyframeShowListener.onOperate(app.keyframe.KeyframeBuilder.OPERATE_EDIT, editor.getString(name), true);
        MainScreen.settle();
        Object control = editor.getSettings().getTopScreen();
        if (control instanceof layout.ae.ui.animationassistlayout.EditOnePropertiesLayout) {
            layout.ae.ui.animationassistlayout.EditOnePropertiesLayout one =
                    (layout.ae.ui.animationassistlayout.EditOnePropertiesLayout) control;
            one.editText.setText(value);
            one.applyEditText(false);
        } else {
            layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout two =
                    (layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout) control;
            two.property1EditText.setText(value);
            two.commitValue1(false);
        }
        MainScreen.settle();
    }

    /** Mean x and y (bitmap pixels) of the pixels of a colour. */
    static float[] centre(Bitmap frame, int colour) {
        float x = 0, y = 0;
        int n = 0;
        for (int j = 0; j < frame.getHeight(); j++) {
            for (int i = 0; i < frame.getWidth(); i++) {
                if (frame.getPixel(i, j) == colour) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        return new float[]{x / n, y / n};
    }

    @Test
    public void endPointAndOffsetOfTheAnimatePathPanelTrimTheCircleOnce() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        MainScreen.settle();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        // An outlined circle, as the shape menu adds one.
        com.airbnb.lottie.model.content.ShapeContent circle = shapes.addCircleWithStroke(400, 400, Color.TRANSPARENT,
                Color.BLACK, 40, Layer.LayerChangedFrom.UserAdjust);
        Bitmap frame = draw(editor, shapes, 100);
        int whole = count(frame, Color.BLACK);
        float[] middle = centre(frame, Color.BLACK);
        assertTrue(whole > 100);

        layout.ae.ui.texteditlayout.AnimationOperateLayout panel = animatePath(editor, shapes, circle);
        typeValue(editor, panel, com.elrirel.R.string.end_point, "50");
        // The end point at 50 %: the half from the top round the right side to the bottom is left.
        assertEquals(50, shapes.findRoundedCornerGroup(circle).getEndValue(), 0.01);
        frame = draw(editor, shapes, 100);
        assertEquals(whole / 2f, count(frame, Color.BLACK), whole * 0.08f);
        assertTrue(centre(frame, Color.BLACK)[0] > middle[0] + 5);

        // An offset of 90 degrees moves that half a quarter round: the bottom half.
        typeValue(editor, panel, com.elrirel.R.string.offset, "90");
        assertEquals(90, shapes.findRoundedCornerGroup(circle).getOffsetValue(), 0.01);
        frame = draw(editor, shapes, 100);
        assertEquals(whole / 2f, count(frame, Color.BLACK), whole * 0.08f);
        assertEquals(middle[0], centre(frame, Color.BLACK)[0], 1.5f);
        assertTrue(centre(frame, Color.BLACK)[1] > middle[1] + 5);

        // Undo takes back the offset, then the end point: the whole outline again.
        editor.rootView.findViewById(com.elrirel.R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(0, shapes.findRoundedCornerGroup(circle).getOffsetValue(), 0.01);
        editor.rootView.findViewById(com.elrirel.R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(100, shapes.findRoundedCornerGroup(circle).getEndValue(), 0.01);
        assertEquals(whole, count(draw(editor, shapes, 100), Color.BLACK), whole * 0.05f);
    }

    @Test
    public void offsetAloneKeepsTheOutlineWholeAndStartPointTrimsTheSquareOnce() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        MainScreen.settle();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        // An offset typed for an outlined circle with no trim yet keeps its whole outline.
        com.airbnb.lottie.model.content.ShapeContent circle = shapes.addCircleWithStroke(400, 400, Color.TRANSPARENT,
                Color.BLACK, 40, Layer.LayerChangedFrom.UserAdjust);
        int outline = count(draw(editor, shapes, 100), Color.BLACK);
        typeValue(editor, animatePath(editor, shapes, circle), com.elrirel.R.string.offset, "90");
        assertEquals(90, shapes.findRoundedCornerGroup(circle).getOffsetValue(), 0.01);
        assertEquals(outline, count(draw(editor, shapes, 100), Color.BLACK), outline * 0.05f);

        // A new shape layer with an outlined square, as the shape menu's square (createShape) adds one.
        editor.getSettings().hide();
        editor.onAddShape();
        MainScreen.settle();
        shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        com.airbnb.lottie.model.content.ShapeContent square = shapes.addRectangleWithRadius(Color.TRANSPARENT, 400, 400,
                Color.BLACK, 40, Layer.LayerChangedFrom.UserAdjust);
        Bitmap frame = draw(editor, shapes, 100);
        int whole = count(frame, Color.BLACK);
        float[] middle = centre(frame, Color.BLACK);
        assertTrue(whole > 100);

        // The start point at 50 %: the square's path runs from its top left corner clockwise, so
        // the bottom and left sides are left.
        typeValue(editor, animatePath(editor, shapes, square), com.elrirel.R.string.start_point, "50");
        assertEquals(50, shapes.findRoundedCornerGroup(square).getStartValue(), 0.01);
        frame = draw(editor, shapes, 100);
        assertEquals(whole / 2f, count(frame, Color.BLACK), whole * 0.08f);
        float[] kept = centre(frame, Color.BLACK);
        assertTrue(kept[0] < middle[0] - 5 && kept[1] > middle[1] + 5);
    }

    @Test
    public void shapeFromTheShapeListIsAPenPathWhoseFillFollowsItsTrim() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        MainScreen.settle();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        // Shape panel: "+", the plain shapes, then a downloaded shape (an SVG file): a pen path.
        option(editor, com.elrirel.R.string.shape_vary);
        layout.ae.ui.shape.ShapeAddedLayout shapePanel = (layout.ae.ui.shape.ShapeAddedLayout) editor.getSettings().getTopScreen();
        shapePanel.shapeAdapter.listener.onAddClick();
        MainScreen.settle();
        ((android.view.View) editor.getSettings().getTopScreen()).findViewById(com.elrirel.R.id.default_ly).performClick();
        MainScreen.settle();
        java.io.File svg = new java.io.File(editor.requireContext().getCacheDir(), "square.svg");
        java.nio.file.Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
                + "<path d=\"M10 10 H90 V90 H10 Z\"/></svg>").getBytes());
        layout.ae.goods.data.AECommonResource resource = new layout.ae.goods.data.AECommonResource();
        resource.setDataUri("file://" + svg.getAbsolutePath());
        ((layout.ae.ui.shape.ShapeListUI) editor.getSettings().getTopScreen()).applyResource(resource);
        MainScreen.until(() -> !shapes.getShapeGroups().isEmpty());
        com.airbnb.lottie.model.content.ShapeContent path = shapes.getShapeGroups().get(0).getFirstPath();
        assertTrue(path instanceof com.airbnb.lottie.model.content.CurveShapeData);
        // The shape list gives its shapes a fill and an outline in the default colour, white.
        Bitmap frame = draw(editor, shapes, 100);
        int whole = count(frame, Color.WHITE);
        float[] middle = centre(frame, Color.WHITE);
        assertTrue(whole > 300);

        // The start point at 50 %: the path keeps its bottom and left sides, and the fill follows
        // the trimmed path (the triangle they close), as the fill draws the path the shape gives.
        typeValue(editor, animatePath(editor, shapes, path), com.elrirel.R.string.start_point, "50");
        frame = draw(editor, shapes, 100);
        assertEquals(whole / 2f, count(frame, Color.WHITE), whole * 0.1f);
        float[] kept = centre(frame, Color.WHITE);
        assertTrue(kept[0] < middle[0] - 2 && kept[1] > middle[1] + 2);
    }

    /** Two fingers spread on the preview of the new, empty work zoom it in. */
    @Test
    public void twoFingersSpreadOnTheEmptyPreviewZoomIt() throws Exception {
        EditorActivity editor = openNewWork();
        layout.common.ZoomableRelativeLayout preview = (layout.common.ZoomableRelativeLayout) editor.trackContainer;
        View window = editor.requireActivity().getWindow().getDecorView();
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        float x = at[0] + preview.getWidth() / 2f, y = at[1] + preview.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        fingers(window, down, android.view.MotionEvent.ACTION_DOWN, y, x - 90);
        fingers(window, down, android.view.MotionEvent.ACTION_POINTER_DOWN
                | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, x - 90, x + 90);
        for (int d = 100; d <= 140; d += 10) {
            fingers(window, down, android.view.MotionEvent.ACTION_MOVE, y, x - d, x + d);
        }
        fingers(window, down, android.view.MotionEvent.ACTION_POINTER_UP
                | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, x - 140, x + 140);
        fingers(window, down, android.view.MotionEvent.ACTION_UP, y, x - 140);
        MainScreen.settle();
        assertTrue(preview.getScale() > 1.2f);
    }

    /** One touch event of fingers at these x, all at y, sent to the window. */
    private static void fingers(View window, long down, int action, float y, float... xs) {
        android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[xs.length];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new android.view.MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
                xs.length, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(e);
        e.recycle();
    }
}
