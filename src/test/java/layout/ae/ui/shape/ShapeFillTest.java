package layout.ae.ui.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.airbnb.lottie.model.content.GradientFillContent;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.LayerDrawTest;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import layout.ae.ui.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The shape panel's fill list: a gradient fill chosen for a square is drawn over it. */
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
        editor.operateItemLayout.textEditLayout.refreshButtons();
        editor.operateItemLayout.textEditLayout.actionAdapter.listener.onOptionClick(null, editor.getString(R.string.shape_vary), false);
        MainScreen.settle();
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

    /** A grey of about that level (within 1/16). */
    static void assertGrey(int level, int pixel) {
        assertEquals(level, Color.red(pixel), 16);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
    }
}
