package analytics;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pool that hands out mutable bitmaps again once their users give them back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPoolTest {

    @Test
    public void anRgb565BitmapRecycledInThePoolIsNotHandedOutAgain() {
        Bitmap given = BitmapPool.obtainRgb565(30, 20);
        BitmapPool.returnToPool(given);
        given.recycle();
        assertFalse(BitmapPool.obtainRgb565(30, 20).isRecycled());
    }
}
