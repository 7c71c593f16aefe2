package layout.ae.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sellelix.videoae.MainScreen;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's preview: the work's frame at the current time is drawn through the 3D renderer and
 * read back at once (the picture the works list keeps is taken so).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewCaptureTest {

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    @Test
    public void thePreviewDrawsTheWorksFrameWithoutWaiting() throws Exception {
        MainScreen.grantStorage();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.onAddShape();
        MainScreen.settle();
        AtomicReference<Bitmap> frame = new AtomicReference<>();
        long start = System.currentTimeMillis();
        editor.videoEditView.captureBitmap(frame::set);
        MainScreen.until(() -> frame.get() != null);
        // The frame surface gives up after five seconds without a frame.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(editor.getCanvasSize().width, frame.get().getWidth());
        assertEquals(editor.getCanvasSize().height, frame.get().getHeight());
    }

    @Test
    public void theOpenEditorKeepsTheWorksPreviewPictureWhileEditing() throws Exception {
        MainScreen.grantStorage();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.onAddShape();
        // The auto-save takes the works list's picture about five seconds after the work opens.
        MainScreen.until(() -> new File(editor.workSpace.getRootDir(), "preview.png").length() > 0, 20);
    }
}
