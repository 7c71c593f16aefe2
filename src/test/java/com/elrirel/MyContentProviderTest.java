package com.elrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image provider the manifest declares serves the pictures of the cache's images folder, and nothing outside it. */
@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {

    @Test
    public void aPictureOfTheImagesFolderIsServedAndAPathOutOfItIsRefused() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File images = new File(cache, "images");
        images.mkdirs();
        byte[] picture = "picture".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(images, "cat").toPath(), picture);
        Files.write(new File(cache, "secret").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Uri cat = Uri.withAppendedPath(MyContentProvider.IMAGES_URI, "cat");
        try (Cursor c = resolver.query(cat, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("cat", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(picture.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // openFile takes the name with the picture's extension, which it drops to find the file.
        Uri catPng = Uri.withAppendedPath(MyContentProvider.IMAGES_URI, "cat.png");
        assertEquals("image/png", resolver.getType(catPng));
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(catPng, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("picture", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        Uri climbing = Uri.withAppendedPath(MyContentProvider.IMAGES_URI, Uri.encode("../secret.png"));
        assertEquals("../secret.png", climbing.getLastPathSegment());
        assertNull(resolver.query(climbing, null, null, null, null));
        try {
            resolver.openFileDescriptor(climbing, "r");
            fail("a file outside the images folder was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
