package com.sellelix.videoae.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The corpus broadcast (declared in the manifest) downloads the hot list's templates that give
 * their password, unpacked into the corpus folder, and lists them; with its admin flag (on by
 * default) the priced ones still give none, so they are skipped, even when asked for by id.
 */
@RunWith(RobolectricTestRunner.class)
public class HotCorpusDownloadReceiverTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void onlyTheFreeTemplatesDownload() throws Exception {
        MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        File harness = new File(main.getExternalFilesDir(null), "render_harness");
        File manifest = new File(harness, "corpus_manifest.txt");
        main.sendBroadcast(new Intent().setComponent(new ComponentName(main, HotCorpusDownloadReceiver.class))
                .putExtra("topN", 3));
        // The manifest is there, empty, before its lines are written.
        MainScreen.until(() -> !MainScreen.text(manifest).isEmpty());
        List<String> dirs = Files.readAllLines(manifest.toPath());
        assertEquals(1, dirs.size());
        assertEquals(new File(harness, "corpus/t1").getAbsolutePath(), dirs.get(0));
        assertEquals("filedbs/info", new String(Files.readAllBytes(new File(dirs.get(0), "filedbs/info").toPath())));
        assertFalse(new File(harness, "corpus/t2").exists());
        assertFalse(new File(harness, "corpus/t3").exists());

        // The priced one asked for by id, to be opened: nothing downloads, nothing opens.
        assertTrue(manifest.delete());
        main.sendBroadcast(new Intent().setComponent(new ComponentName(main, HotCorpusDownloadReceiver.class))
                .putExtra("resId", "t2").putExtra("open", true));
        // The job ends once it has written the manifest and handed any opening to the main thread.
        MainScreen.until(() -> manifest.exists() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("hot-corpus-download")));
        MainScreen.settle();
        assertEquals("", new String(Files.readAllBytes(manifest.toPath())));
        assertFalse(new File(harness, "corpus/t2").exists());
        assertFalse(MainScreen.top(main) instanceof app.publish.TemplateFragment);
    }
}
