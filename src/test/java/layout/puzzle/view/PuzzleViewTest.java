package layout.puzzle.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.elrirel.data.album.PhonePhoto;
import com.elrirel.data.puzzle_entity.Coordinates;
import com.elrirel.data.puzzle_entity.ImageItem;
import com.elrirel.data.puzzle_entity.ePuzzleShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The puzzle view, as the program makes it (its one-argument constructor), on a square cut along
 * its diagonal into an upper-left and a lower-right triangle whose photos are not on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleViewTest {

    static PuzzleView diagonalPuzzle() {
        PuzzleView view = new PuzzleView(RuntimeEnvironment.getApplication());
        PhonePhoto upper = new PhonePhoto(), lower = new PhonePhoto();
        upper.photoUri = "/sdcard/DCIM/gone1.jpg";
        lower.photoUri = "/sdcard/DCIM/gone2.jpg";
        view.setPics(Arrays.asList(upper, lower));
        view.setPathCoordinate(Arrays.asList(piece(0, 0, 1, 0, 0, 1), piece(1, 0, 1, 1, 0, 1)), ePuzzleShape.Square);
        return view;
    }

    static ImageItem piece(float... xy) {
        ImageItem item = new ImageItem();
        item.setCoordinates(Arrays.asList(new Coordinates(xy[0], xy[1]), new Coordinates(xy[2], xy[3]),
                new Coordinates(xy[4], xy[5])));
        return item;
    }

    /** A finger down and up at (x, y), fractions of the 320 dp square. */
    static void tap(PuzzleView view, float x, float y) {
        float px = view.dpToPx(x * 320), py = view.dpToPx(y * 320);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, px, py, 0);
            view.layerTouchListener.onTouch(view.layerView, e);
            e.recycle();
        }
    }

    @Test
    public void aTapOnAPieceWhosePhotoDidNotLoadSelectsIt() {
        PuzzleView view = diagonalPuzzle();
        tap(view, 0.2f, 0.2f);
        assertEquals(0, view.activeIndex);
    }

    @Test
    public void aTapInTheLowerRightTriangleSelectsItThoughItLiesInTheOthersBox() {
        PuzzleView view = diagonalPuzzle();
        tap(view, 0.8f, 0.8f);
        assertEquals(1, view.activeIndex);
    }
}
