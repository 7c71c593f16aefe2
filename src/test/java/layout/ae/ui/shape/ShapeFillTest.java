package layout.ae.ui.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import app.shape.EditableShape;
import app.shape.ShapePath;

import com.airbnb.lottie.model.content.GradientFillContent;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.LayerDrawTest;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import layout.ae.ui.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        MainScreen.grantStorage();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.onAddShape();
        MainScreen.settle();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().L().xc().get(0);
        ShapeContent square = shapes.addRectangleWithFill(Color.BLUE, 400, 400, Layer.LayerChangedFrom.UserAdjust);

        // The layer's option bar, "Shapes": the shape panel; its "Fill" list, "+", "gradient fill".
        LayerDrawTest.option(editor, R.string.shape_vary);
        ShapeAddedLayout panel = (ShapeAddedLayout) editor.getSettings().getTopScreen();
        panel.selectShape(shapes.findShapeGroup(square));
        panel.fillText.performClick();
        MainScreen.settle();
        FillAddUI fills = (FillAddUI) editor.getSettings().getTopScreen();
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
    public void editShapeOnADrawnShapeOpensThePenOnItsPoints() throws Exception {
        MainScreen.grantStorage();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.onAddShape();
        MainScreen.settle();
        ShapeLayer shapes = (ShapeLayer) editor.videoEditView.getComposition().L().xc().get(0);

        // "Shapes", "+", "draw", "New point" three times, then hide the pen.
        LayerDrawTest.option(editor, R.string.shape_vary);
        ShapeAddedLayout panel = (ShapeAddedLayout) editor.getSettings().getTopScreen();
        panel.shapeAdapter.listener.onAddClick();
        MainScreen.settle();
        ((View) editor.getSettings().getTopScreen()).findViewById(R.id.diy_ly).performClick();
        MainScreen.settle();
        DIYShapeLayout pen = (DIYShapeLayout) editor.getSettings().getTopScreen();
        for (int i = 0; i < 3; i++) {
            pen.findViewById(R.id.pen_new).performClick();
            MainScreen.settle();
        }
        List<PointF> drawn = points(panel.pathEditView.getShapeItems().get(0));
        assertEquals(4, drawn.size());
        pen.hideButton.performClick();
        MainScreen.settle();

        // The drawn shape in the list, "Edit shape": the pen opens on its four points.
        panel.shapeAdapter.listener.onShapeSelected(shapes.getShapeGroups().get(0));
        panel.updateShapeText.performClick();
        MainScreen.settle();
        assertTrue(editor.getSettings().getTopScreen() instanceof DIYShapeLayout);
        EditableShape shown = panel.pathEditView.getShapeItems().get(0);
        assertEquals(shapes.getShapeGroups().get(0).getFirstPath().getId(), shown.getId());
        assertEquals(drawn, points(shown));
    }

    /** The points of a shape in the pen, in order. */
    static List<PointF> points(EditableShape shape) {
        List<PointF> points = new ArrayList<>();
        for (ShapePath contour : shape.getVertices()) {
            points.add(new PointF(contour.curve.getVertex().x, contour.curve.getVertex().y));
            for (CubicCurveData curve : contour.curves) {
                points.add(new PointF(curve.getVertex().x, curve.getVertex().y));
            }
        }
        return points;
    }

    /** A grey of about that level (within 1/16). */
    static void assertGrey(int level, int pixel) {
        assertEquals(level, Color.red(pixel), 16);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
    }
}
