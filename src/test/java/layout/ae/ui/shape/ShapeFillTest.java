package layout.ae.ui.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.shape.EditableShape;
import app.shape.MaskItem;
import app.shape.ShapePath;

import com.airbnb.lottie.model.content.GradientFillContent;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.LayerDrawTest;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import app.view3.TaskRunner;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.view.ShapeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape panel: a gradient fill chosen for a square is drawn over it; Edit shape on a drawn
 * shape opens the pen on its points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeFillTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void aGradientFillFromTheShapePanelShadesTheSquareFromWhiteToBlack() throws Exception {
        EditorActivity editor = editorWithAShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        ShapeContent square = shapes.addRectangleWithFill(Color.BLUE, 400, 400, Layer.LayerChangedFrom.UserAdjust);

        // The layer's option bar, "Shapes": the shape panel; its "Fill" list, "+", "gradient fill".
        FillAddUI fills = fillsOf(editor, shapes, square);
        assertEquals(1, fills.items.size());
        fills.onAddClick();
        MainScreen.settle();
        ((View) editor.getSettings().getTopScreen()).findViewById(R.id.gradient).performClick();
        MainScreen.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        MainScreen.settle();

        // The gradient joins the square's fills, over the blue: white at its top edge (y 400),
        // black at its bottom edge (y 800), grey half way.
        assertEquals(2, fills.items.size());
        assertTrue(fills.items.get(1) instanceof GradientFillContent);
        Bitmap frame = LayerDrawTest.draw(editor, shapes, 100);
        assertGrey(0xff, frame.getPixel(60, 40));
        assertGrey(0x80, frame.getPixel(60, 60));
        assertGrey(0x00, frame.getPixel(60, 79));

        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(Color.BLUE, LayerDrawTest.draw(editor, shapes, 100).getPixel(60, 60));
    }

    @Test
    public void aSolidFillFromTheShapePanelIsUndoneAgainAfterARedo() throws Exception {
        EditorActivity editor = editorWithAShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        ShapeContent square = shapes.addRectangleWithFill(Color.BLUE, 400, 400, Layer.LayerChangedFrom.UserAdjust);

        // "Shapes", the square, "Fill", "+", "colour fill", the picker's select button: black over
        // the blue.
        FillAddUI fills = fillsOf(editor, shapes, square);
        fills.onAddClick();
        MainScreen.settle();
        ((View) editor.getSettings().getTopScreen()).findViewById(R.id.color).performClick();
        MainScreen.settle();
        DialogFragment picker = (DialogFragment) editor.getActivity().getSupportFragmentManager()
                .findFragmentByTag("color-picker-dialog");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
        assertEquals(Color.BLACK, LayerDrawTest.draw(editor, shapes, 100).getPixel(60, 60));

        // Undo, redo, undo: the square is blue again.
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        editor.rootView.findViewById(R.id.redo).performClick();
        MainScreen.settle();
        assertEquals(Color.BLACK, LayerDrawTest.draw(editor, shapes, 100).getPixel(60, 60));
        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(Color.BLUE, LayerDrawTest.draw(editor, shapes, 100).getPixel(60, 60));
    }

    /** "Shapes", the square in the shape panel's list, "Fill": the square's fill list. */
    private static FillAddUI fillsOf(EditorActivity editor, ShapeLayer shapes, ShapeContent square)
            throws Exception {
        LayerDrawTest.option(editor, R.string.shape_vary);
        ShapeAddedLayout panel = (ShapeAddedLayout) editor.getSettings().getTopScreen();
        panel.selectShape(shapes.findShapeGroup(square));
        panel.fillText.performClick();
        MainScreen.settle();
        return (FillAddUI) editor.getSettings().getTopScreen();
    }

    @Test
    public void editShapeOnADrawnShapeOpensThePenOnItsPoints() throws Exception {
        EditorActivity editor = editorWithAShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);

        // "Shapes", "+", "draw", "New point" three times, then hide the pen.
        DIYShapeLayout pen = drawFourPoints(editor);
        List<PointF> drawn = points(pen.pathEditView.getShapeItems().get(0));
        assertEquals(4, drawn.size());
        pen.hideButton.performClick();
        MainScreen.settle();
        ShapeAddedLayout panel = (ShapeAddedLayout) editor.getSettings().getTopScreen();

        // The drawn shape in the list, "Edit shape": the pen opens on its four points.
        panel.shapeAdapter.listener.onShapeSelected(shapes.getShapeGroups().get(0));
        panel.updateShapeText.performClick();
        MainScreen.settle();
        assertTrue(editor.getSettings().getTopScreen() instanceof DIYShapeLayout);
        EditableShape shown = panel.pathEditView.getShapeItems().get(0);
        assertEquals(shapes.getShapeGroups().get(0).getFirstPath().getId(), shown.getId());
        assertEquals(drawn, points(shown));
    }

    /**
     * While the pen is up its points are shown over the preview and a drag from one moves that
     * point as far as the finger; once the pen and the shape panel are hidden, a drag on the
     * preview moves the layer again.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aDragOnThePreviewMovesThePensPointAndOnceThePenIsClosedTheLayer() throws Exception {
        EditorActivity editor = editorWithAShape();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().getRootModel().getLayerList().get(0);
        DIYShapeLayout pen = drawFourPoints(editor);

        // The overlay over the preview draws the pen's points; its first one, dragged on the
        // preview 40 px right and 20 px down, follows the finger.
        Bitmap shown = overlay(editor);
        PointF at = firstPointDrawn(pen);
        assertNotEquals(0, shown.getPixel((int) at.x, (int) at.y));
        PointF onPreview = new PointF(at.x, at.y);
        TaskRunner.convertPoint(onPreview, editor.getOverlayContainer(), editor.trackContainer, onPreview);
        LayerDrawTest.dragOnThePreview(editor, onPreview.x, onPreview.y, 40, 20);
        assertEquals(new PointF(at.x + 40, at.y + 20), firstPointDrawn(pen));

        // HIDE (pen), HIDE (shape panel): the layer, still selected, follows a drag.
        pen.hideButton.performClick();
        MainScreen.settle();
        ((ShapeAddedLayout) editor.getSettings().getTopScreen()).hideButton.performClick();
        MainScreen.settle();
        float x = shapes.getCurrentPosition().x, y = shapes.getCurrentPosition().y;
        LayerDrawTest.dragOnThePreview(editor, 60, 30);
        float s = LayerDrawTest.previewScale(editor);
        assertEquals(x + 60 / s, shapes.getCurrentPosition().x, 0.5);
        assertEquals(y + 30 / s, shapes.getCurrentPosition().y, 0.5);
    }

    /** A new video's editor with the add menu's shape layer in it. */
    static EditorActivity editorWithAShape() throws Exception {
        MainScreen.grantStorage();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.onAddShape();
        MainScreen.settle();
        return editor;
    }

    /**
     * The layer's "Shapes" panel, "+", "draw", "New point" three times: the pen on four points.
     * The screen is drawn once before the pen opens, as a phone shows it.
     */
    static DIYShapeLayout drawFourPoints(EditorActivity editor) throws Exception {
        LayerDrawTest.option(editor, R.string.shape_vary);
        ShapeAddedLayout panel = (ShapeAddedLayout) editor.getSettings().getTopScreen();
        overlay(editor);
        panel.shapeAdapter.listener.onAddClick();
        MainScreen.settle();
        ((View) editor.getSettings().getTopScreen()).findViewById(R.id.diy_ly).performClick();
        MainScreen.settle();
        DIYShapeLayout pen = (DIYShapeLayout) editor.getSettings().getTopScreen();
        for (int i = 0; i < 3; i++) {
            pen.findViewById(R.id.pen_new).performClick();
            MainScreen.settle();
        }
        return pen;
    }

    /** Where the overlay draws the pen's first point, to a hundredth. */
    static PointF firstPointDrawn(DIYShapeLayout pen) {
        MaskItem shape = (MaskItem) pen.pathEditView.getShapeItems().get(0);
        PointF p = shape.toScreenPoint(points(shape).get(0));
        float[] at = {p.x, p.y};
        ((ShapeView) pen.pathEditView.getParent()).transformMatrix.mapPoints(at);
        return point(new PointF(at[0], at[1]));
    }

    /** What the overlay over the preview draws (the layer editors' views). */
    public static Bitmap overlay(EditorActivity editor) {
        View overlay = editor.getOverlayContainer();
        Bitmap shown = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(shown));
        return shown;
    }

    /** The points of a shape in the pen, in order, to a hundredth (the layer keeps them as floats). */
    static List<PointF> points(EditableShape shape) {
        List<PointF> points = new ArrayList<>();
        for (ShapePath contour : shape.getVertices()) {
            points.add(point(contour.curve.getVertex()));
            for (CubicCurveData curve : contour.curves) {
                points.add(point(curve.getVertex()));
            }
        }
        return points;
    }

    static PointF point(PointF p) {
        return new PointF(Math.round(p.x * 100) / 100f, Math.round(p.y * 100) / 100f);
    }

    /** A grey of about that level (within 1/16). */
    static void assertGrey(int level, int pixel) {
        assertEquals(level, Color.red(pixel), 16);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
    }
}
