package com.airbnb.lottie.model.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.persist.Point3D;
import com.sellelix.videoae.MainScreen;

import app.util2.CancelToken;
import layout.ae.ui.EditorActivity;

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
    static Bitmap draw(EditorActivity editor, Layer layer, double time) throws Exception {
        editor.videoEditView.refreshComposition();
        CompositionModel root = editor.videoEditView.getComposition().L();
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Thread render = new Thread(() -> {
            root.applyProgress(root.s5(time));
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
        assertEquals(800, composition.J0());

        // The colour menu's solid spans the default four seconds; a red one only the first.
        editor.onColorSelected(Color.BLUE);
        t_2 solid = (t_2) composition.L().xc().get(0);
        assertEquals(4000, composition.k0(), 0.001);
        t_2 red = editor.videoEditView.addSolidLayer(Color.RED, 0, 1000.0);
        assertEquals(2, composition.L().xc().size());
        Bitmap frame = draw(editor, red, 500);
        assertEquals(Color.RED, frame.getPixel(10, 10));
        assertEquals(Color.RED, frame.getPixel(70, 70));
        // Past its end the layer draws nothing.
        assertEquals(0, count(draw(editor, red, 2000), Color.RED));

        // Position keyframes 400 px apart at 0 and 2000 ms: half way at 1000 ms.
        solid.B9(true, 0);
        solid.e2(new Point3D(0, 0, 0), 0, Layer.LayerChangedFrom.UserAdjust);
        solid.e2(new Point3D(400, 0, 0), 2000, Layer.LayerChangedFrom.UserAdjust);
        int start = leftEdge(draw(editor, solid, 0));
        assertEquals(start + 20, leftEdge(draw(editor, solid, 1000)), 1);
        assertEquals(start + 40, leftEdge(draw(editor, solid, 2000)), 1);
    }

    @Test
    public void shapeLayerDrawsTheRectangleTheShapeMenuAdds() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        LottieComposition composition = editor.videoEditView.getComposition();
        ShapeLayer shapes = (ShapeLayer) composition.L().xc().get(0);
        // A 200 px square with a fill, as the shape menu adds one: 20x20 pixels of the bitmap.
        shapes.addRectangleWithFill(Color.BLUE, 200, 200, Layer.LayerChangedFrom.UserAdjust);

        assertEquals(400, count(draw(editor, shapes, 100), Color.BLUE));
    }

    @Test
    public void strokedSquareDrawsFillAndOutline() throws Exception {
        EditorActivity editor = openNewWork();
        editor.onAddShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().L().xc().get(0);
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
        Layer layer = editor.videoEditView.getComposition().L().xc().get(0);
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
}
