package layout.matte;

import static com.sellelix.videoae.MainScreen.settle;
import static com.sellelix.videoae.MainScreen.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import analytics.BitmapPool;

import app.album.AlbumPickerFragment;
import app.ixbetix.IxbeTixFragment;
import app.notice.ui.CreateToolFragment;
import com.sellelix.videoae.MainScreen;

import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import layout.common.iviews.CommonIViewWrapper;

import ui.viewstack.ViewStack;

/**
 * The Tools tab's cutout of a picture: the picked picture opens the matte screen, whose brushes
 * paint the mask and whose colour cut opens the green-screen picker on the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CutoutToolTest {

    @Before
    public void frames() {
        MainScreen.framesWithTheClock();
    }

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    /** A 40x30 picture: green, with a red square at 10..19. */
    public static File png(File dir) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(b).drawRect(10, 10, 20, 20, red);
        File out = new File(dir, "pic.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, o));
        }
        return out;
    }

    /** Tools tab, cutout, the picture picked: the matte screen it opens, loaded. */
    static IxbeTixFragment openCutout(FragmentActivity main) throws Exception {
        MainScreen.grantStorage();
        CreateToolFragment tools = (CreateToolFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
        tools.getView().findViewById(R.id.cutout).performClick();
        settle();
        AlbumPickerFragment picker = top(main, AlbumPickerFragment.class);
        File pic = png(main.getFilesDir());
        picker.getPickerParams().deliverItems(Collections.singletonList(new ItemIsStringOrVideo(pic.getPath(), false)));
        MainScreen.until(() -> top(main, IxbeTixFragment.class) != null && !top(main, IxbeTixFragment.class).loadingDialog.isShowing());
        IxbeTixFragment cutout = top(main, IxbeTixFragment.class);
        assertNotNull(cutout);
        assertEquals(40, cutout.srcbitmap.getWidth());
        assertFalse(cutout.loadingDialog.isShowing());
        return cutout;
    }

    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** A stroke across the middle of the view, left to right. */
    static void stroke(View v) {
        float y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, 1, y);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, v.getWidth() * i / 10f - 1, y);
        }
        touch(v, MotionEvent.ACTION_UP, v.getWidth() - 1, y);
    }

    /** The cutout with its smart selection chosen. */
    static IxbeTixFragment smartSelect(FragmentActivity main) throws Exception {
        IxbeTixFragment cutout = openCutout(main);
        cutout.getView().findViewById(R.id.add).performClick();
        settle();
        return cutout;
    }

    /** A tap on the red square (the picture is fitted to the view's width and centred), once its selection is applied. */
    static void tapTheRedSquare(IxbeTixFragment cutout) {
        View v = cutout.drawView;
        tap(v, v.getWidth() * 15f / 40, v.getHeight() / 2f);
        // The selection is worked out on the method's thread; the loading dialog goes once it is applied.
        MainScreen.until(() -> Color.alpha(cutout.getOldMask().getPixel(15, 15)) > 0 && !cutout.loadingDialog.isShowing());
    }

    @Test
    public void brushStrokesPaintTheMaskAndUndoTakesThemBack() throws Exception {
        FragmentActivity main = MainScreen.open();
        IxbeTixFragment cutout = openCutout(main);
        cutout.getView().findViewById(R.id.colorcutout).performClick();
        settle();
        // The colour picker opens over the method's panel; leaving it picks nothing.
        top(main, MatteFragment.class).onBackPressed();
        settle();
        ViewGroup tools = (ViewGroup) ((ViewGroup) cutout.viewStack.getTopScreen().getView()).getChildAt(0);
        Bitmap mask = cutout.getOldMask();

        // The restore brush marks the stroke's pixels, across the middle row of the picture.
        tools.getChildAt(2).performClick();
        stroke(cutout.drawView);
        settle();
        assertTrue(Color.alpha(mask.getPixel(20, 15)) > 0);
        assertEquals(0, Color.alpha(mask.getPixel(20, 2)));

        // Each stroke is one undo step (recorded once the cut-out after it is done, on a worker).
        View undo = cutout.getView().findViewById(R.id.undo);
        MainScreen.until(undo::isEnabled);
        undo.performClick();
        assertEquals(0, Color.alpha(mask.getPixel(20, 15)));
        cutout.getView().findViewById(R.id.redo).performClick();
        assertTrue(Color.alpha(mask.getPixel(20, 15)) > 0);

        // The eraser clears what the restore brush marked.
        tools.getChildAt(1).performClick();
        stroke(cutout.drawView);
        settle();
        assertEquals(0, Color.alpha(mask.getPixel(20, 15)));
    }

    @Test
    public void smartSelectionMarksTheTappedRegionOnly() throws Exception {
        // The smart selection opens with its method, in keep mode.
        IxbeTixFragment cutout = smartSelect(MainScreen.open());
        Bitmap mask = cutout.getOldMask();
        tapTheRedSquare(cutout);
        assertTrue(Color.alpha(mask.getPixel(11, 11)) > 0);
        assertEquals(0, Color.alpha(mask.getPixel(5, 15)));
        assertEquals(0, Color.alpha(mask.getPixel(30, 15)));
    }

    @Test
    public void undoingAStrokeAfterASmartSelectionKeepsTheSelection() throws Exception {
        IxbeTixFragment cutout = smartSelect(MainScreen.open());
        // The smart-select panel, with its keep or remove choice, is on top.
        assertTrue(cutout.viewStack.getTopScreen() instanceof CommonIViewWrapper);
        GrabcutMatteMethod method = null;
        for (ViewStack.StackEntry e : cutout.viewStack.entries) {
            if (e.screen instanceof GrabcutMatteMethod) method = (GrabcutMatteMethod) e.screen;
        }
        Bitmap marks = method.getGrabcutOperBitmap();
        View v = cutout.drawView;
        View undo = cutout.getView().findViewById(R.id.undo);
        // A tap on the red square, a stroke across it, the tap again, then another stroke, undone.
        for (int i = 0; i < 2; i++) {
            tapTheRedSquare(cutout);
            stroke(v);
            MainScreen.until(() -> !cutout.loadingDialog.isShowing() && undo.isEnabled());
        }
        undo.performClick();
        // The tap's selection (in the mask colour, blue) stays over the first stroke's marks.
        for (int y = 12; y < 18; y++) {
            assertTrue("row " + y, Color.blue(marks.getPixel(15, y)) > 0x90);
        }
    }

    @Test
    public void greenScreenPreviewGivesItsWorkingBitmapBackToThePool() throws Exception {
        FragmentActivity main = MainScreen.open();
        openCutout(main).getView().findViewById(R.id.colorcutout).performClick();
        settle();
        MatteFragment picker = top(main, MatteFragment.class);
        BitmapPool.clearPool();
        // Picking a colour cuts the 40x30 preview with a working bitmap of its size.
        tap(picker.drawView, picker.drawView.getWidth() / 2f, picker.drawView.getHeight() / 2f);
        assertTrue(BitmapPool.pooledBitmaps.stream().anyMatch(b -> b.getWidth() == 40 && b.getHeight() == 30));
    }

    @Test
    public void greenScreenKeysTheTappedColourOutOfTheSavedPicture() throws Exception {
        FragmentActivity main = MainScreen.open();
        IxbeTixFragment cutout = openCutout(main);
        cutout.getView().findViewById(R.id.colorcutout).performClick();
        settle();
        MatteFragment picker = top(main, MatteFragment.class);
        // The picture is fitted to the view's width and centred: a tap above it picks nothing, a
        // tap in the middle picks the colour there (green, beside the red square).
        tap(picker.drawView, picker.drawView.getWidth() / 2f, 2);
        assertEquals(0, picker.colorsRow.getChildCount());
        tap(picker.drawView, picker.drawView.getWidth() / 2f, picker.drawView.getHeight() / 2f);
        assertEquals(1, picker.colorsRow.getChildCount());
        assertEquals(Color.GREEN, ((GradientDrawable) picker.colorsRow.getChildAt(0).getBackground()).getColor().getDefaultColor());
        picker.getView().findViewById(R.id.ok).performClick();
        settle();
        assertNull(top(main, MatteFragment.class));
        assertTrue(cutout.isResumed());

        // The cutout's OK saves the picture with the picked colour keyed out.
        cutout.getView().findViewById(R.id.ok).performClick();
        MainScreen.until(() -> main.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(FileUtils.getPicturesDir()).listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, saved.length);
        Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(0, Color.alpha(out.getPixel(5, 5)));
        assertEquals(Color.RED, out.getPixel(15, 15));
    }
}
