package app.share2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Files another app shares to the main screen are installed where the editor finds them. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] fontContent(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return new byte[6];
        }
    }

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aSharedSvgGoesToTheShapesFolderAndAFontToTheFonts() throws Exception {
        VideoAEMainActivity main = MainScreen.open();

        byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect width=\"4\" height=\"4\"/></svg>"
                .getBytes(StandardCharsets.UTF_8);
        File shared = tmp.newFile("star shape.svg");
        Files.write(shared.toPath(), svg);
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("image/svg+xml")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        File installed = new File(FileUtils.getSvgsDir(), FileUtils.sanitizeFileName("star shape.svg"));
        // The toast follows the copy.
        MainScreen.until(() -> main.getString(R.string.succeedinstall).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(svg, Files.readAllBytes(installed.toPath()));

        // The same shape shared again is kept beside the first.
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("image/svg+xml")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        File second = new File(installed.getParent(), installed.getName().replace(".svg", "(1).svg"));
        MainScreen.until(second::isFile);

        byte[] font = {0, 1, 0, 0, 0, 4};
        File sharedFont = tmp.newFile("Hand.ttf");
        Files.write(sharedFont.toPath(), font);
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("font/ttf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFont)));
        File fontFile = new File(FileUtils.getFontsDir(main), "Hand.ttf");
        MainScreen.until(() -> main.getString(R.string.install_succeedfont).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(font, Files.readAllBytes(fontFile.toPath()));

        // A font of the same name replaces the one installed.
        byte[] newer = {0, 1, 0, 0, 0, 5};
        Files.write(sharedFont.toPath(), newer);
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("font/ttf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFont)));
        MainScreen.until(() -> java.util.Arrays.equals(newer, fontContent(fontFile)));
        assertTrue(!new File(fontFile.getParent(), "Hand(1).ttf").exists());
    }
}
