package app.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** GIF export: the editor's GIF writer turns timed frames into an animated GIF file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifWriterTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void writesEachFrameWithItsDelayAndColour() throws Exception {
        File out = new File(dir.getRoot(), "a.gif");
        GifWriter writer = new GifWriter(false, true, 0);
        assertTrue(writer.open(out.getPath(), false, true, 8, 6, 25f));
        assertTrue(writer.addFrame(solid(Color.RED), 0));
        assertTrue(writer.addFrame(solid(Color.GREEN), 40));
        assertTrue(writer.addFrame(solid(Color.BLUE), 100));
        assertTrue(writer.flush());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            reader.setInput(in);
            // The last frame's delay is unknown, so two frames are written: red 40 ms, green 60 ms.
            assertEquals(2, reader.getNumImages(true));
            BufferedImage first = reader.read(0);
            assertEquals(8, first.getWidth());
            assertEquals(0xffff0000, first.getRGB(3, 3));
            assertEquals(0xff00ff00, reader.read(1).getRGB(3, 3));
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
            assertEquals("6", control.getAttribute("delayTime"));
        }
    }

    @Test
    public void similarPixelsKeepTheColourAlreadyShown() throws Exception {
        // A gradient of 4096 colours goes through the median cut; the next frame moves each
        // pixel by less than the 10% allowed, except a blue square.
        Bitmap first = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                first.setPixel(x, y, Color.rgb(x * 4, y * 4, 128));
                second.setPixel(x, y, x < 8 && y < 8 ? Color.BLUE : Color.rgb(x * 4 + 3, y * 4, 128));
            }
        }
        File out = new File(dir.getRoot(), "b.gif");
        GifWriter writer = new GifWriter(false, true, 10);
        assertTrue(writer.open(out.getPath(), false, true, 64, 64, 10f));
        assertTrue(writer.addFrame(first, 0));
        assertTrue(writer.addFrame(second, 100));
        assertTrue(writer.addFrame(first, 200));
        assertTrue(writer.flush());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            reader.setInput(in);
            int shown = reader.read(0).getRGB(40, 20);
            assertTrue(Math.abs(((shown >> 16) & 0xff) - 160) <= 24);
            assertTrue(Math.abs(((shown >> 8) & 0xff) - 80) <= 24);
            BufferedImage changes = reader.read(1);
            assertEquals(0xff0000ff, changes.getRGB(2, 2));
            assertEquals(0, changes.getRGB(40, 20) >>> 24);
        }
    }
}
