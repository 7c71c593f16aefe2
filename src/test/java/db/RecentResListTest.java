package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.os.Looper;

import analytics.KeyValueDB;
import app.dialog3.SearchLauncher;
import app.goods.GoodsManageLocator;
import app.login.AEResourceService;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;
import layout.ae.goods.data.AECommonResource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The editor's font panel keeps a "recent" list of the fonts used (UseResourceUI.loadRecentFonts):
 * the newest first, a font used again moves to the front, and the list is read back from the
 * app's resource store after the store is reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentResListTest {

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        MainScreen.until(() -> ref.get() != null);
        return ref.get();
    }

    static void add(AEResourceService service, String list, String fontPath) throws InterruptedException {
        AECommonResource item = new AECommonResource();
        item.resId = fontPath;
        item.setDataUri(fontPath);
        item.setResType(SearchLauncher.fontType);
        AtomicReference<Boolean> done = new AtomicReference<>();
        service.addCommonResToList(list, item, () -> done.set(true));
        await(done);
    }

    static List<String> ids(AEResourceService service, String list, int from, int count) throws InterruptedException {
        AtomicReference<List<AECommonResource>> page = new AtomicReference<>();
        service.loadCommonResByKey(list, from, count, page::set);
        List<String> ids = new ArrayList<>();
        for (AECommonResource r : await(page)) ids.add(r.resId);
        return ids;
    }

    static boolean contains(AEResourceService service, String list, String id) throws InterruptedException {
        AtomicReference<Boolean> found = new AtomicReference<>();
        service.checkCommonRes(list, id, found::set);
        return await(found);
    }

    @After
    public void endProcess() {
        MainScreen.closeAll();
    }

    @Test
    public void recentFontsKeepTheirOrderAcrossAStoreRestart() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        // The resource store opens once storage access is granted: the user grants it when the
        // editor's resource manager asks (ResourceManageHelper.requestPermission).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.runWithStoragePermission(() -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        AEResourceService service = GoodsManageLocator.getGoodsManage();
        String recent = service.getResTypeName(SearchLauncher.fontType);
        add(service, recent, "/fonts/a.ttf");
        add(service, recent, "/fonts/b.ttf");
        add(service, recent, "/fonts/c.ttf");
        add(service, recent, "/fonts/a.ttf");
        assertEquals(List.of("/fonts/a.ttf", "/fonts/c.ttf", "/fonts/b.ttf"), ids(service, recent, 0, 10));
        assertEquals(List.of("/fonts/c.ttf"), ids(service, recent, 1, 1));
        assertTrue(contains(service, recent, "/fonts/b.ttf"));
        assertFalse(contains(service, recent, "/fonts/d.ttf"));

        // A new repository over the reopened store folder reads the same list from disk. (The
        // folder is looked up: the app's startup tasks of earlier tests in this process may have
        // opened it under their own application.)
        String folder = null;
        for (String path : KeyValueDB.instances.keySet()) {
            if (path.endsWith("aepubresdb")) folder = path;
        }
        File store = new File(folder);
        KeyValueDB.closeAll();
        TemplateRepository reopened = new TemplateRepository();
        reopened.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDir(String name, int mode) {
                return store;
            }
        });
        assertEquals(List.of("/fonts/a.ttf", "/fonts/c.ttf", "/fonts/b.ttf"), ids(reopened, recent, 0, 10));
    }
}
