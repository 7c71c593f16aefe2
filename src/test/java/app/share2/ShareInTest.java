package app.share2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.model3d.GlbViewerFragment;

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

    /** A zip holding these entries (name, content, name, content...). */
    private File zip(String name, String... entries) throws Exception {
        File f = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    /** The file of that name in a folder directly under dir, or null. */
    private static File inSubfolder(String dir, String name) {
        File[] subs = new File(dir).listFiles(File::isDirectory);
        for (File d : subs == null ? new File[0] : subs) {
            if (new File(d, name).isFile()) return new File(d, name);
        }
        return null;
    }

    @Test
    public void aGlbModelOpenedWithTheAppIsCopiedAndShownInTheViewer() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.framesWithTheClock(); // the viewer draws a frame from each frame
        File glb = tmp.newFile("robot.glb");
        byte[] model = "glTF\u0002\u0000\u0000\u0000".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(glb.toPath(), model);
        MainScreen.deliver(main, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(glb), "model/gltf-binary"));
        MainScreen.until(() -> MainScreen.top(main, GlbViewerFragment.class) != null);
        File copied = new File(FileUtils.getModelsRootDir(), "robot.glb");
        assertArrayEquals(model, Files.readAllBytes(copied.toPath()));
        assertEquals(copied.getPath(), MainScreen.top(main, GlbViewerFragment.class).getArguments().getString("glb_path"));
    }

    @Test
    public void aParticlePackAndALightingPackAreInstalledAsResources() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip("fire.aepd", "state.bin", "sparks"))));
        MainScreen.until(() -> main.getString(R.string.succeedinstall).equals(ShadowToast.getTextOfLatestToast()));
        File state = inSubfolder(FileUtils.getParticlesDir(), "state.bin");
        assertNotNull(state);
        assertEquals("sparks", new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));

        ShadowToast.reset();
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip("sky.ibl", "sky.ktx", "light", "sky.png", "p"))));
        MainScreen.until(() -> main.getString(R.string.succeedinstall).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(inSubfolder(FileUtils.getIblsDir(), "sky.ktx"));
        // The archive is gone once unpacked.
        assertTrue(!new File(FileUtils.getIblsDir(), "sky.ibl").exists());
    }

    @Test
    public void twoPicturesSharedTogetherAreBothInstalled() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        File star = tmp.newFile("star.svg");
        Files.write(star.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8));
        File moon = tmp.newFile("moon.svg");
        Files.write(moon.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\"><circle r=\"2\"/></svg>".getBytes(StandardCharsets.UTF_8));
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/svg+xml")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(star), Uri.fromFile(moon)))));
        MainScreen.until(() -> new File(FileUtils.getSvgsDir(), "moon.svg").isFile());
        assertArrayEquals(Files.readAllBytes(star.toPath()), Files.readAllBytes(new File(FileUtils.getSvgsDir(), "star.svg").toPath()));
        assertArrayEquals(Files.readAllBytes(moon.toPath()), Files.readAllBytes(new File(FileUtils.getSvgsDir(), "moon.svg").toPath()));
    }

    /** A project file whose entries climb out of the work's folder is refused, and nothing of it is written. */
    @Test
    public void aProjectFileWithAnEntryOutsideItsFolderIsRefused() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        File climbing = zip("climbing.hae", "work3.config", "{}", "../escaped.txt", "x");
        MainScreen.deliver(main, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(climbing), "application/octet-stream"));
        MainScreen.until(() -> main.getString(R.string.works_invalidfile).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!new File(com.elrirel.mode.CacheManager.getWorkspaceRoot(main), "escaped.txt").exists());
    }
}
