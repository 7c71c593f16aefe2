package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.goods.GoodsManageLocator;
import com.sellelix.videoae.MainScreen;
import app.login.AEResourceService;
import layout.ae.goods.data.AECommonResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editor's effect list (SpecialEffectFragment.fetchPage) asks the app's resource service for
 * the built-in effects page by page: pages follow one another without gaps or repeats, and a page
 * past the end is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectListPagingTest {

    static List<AECommonResource> page(AEResourceService service, int from, int count) throws InterruptedException {
        AtomicReference<List<AECommonResource>> result = new AtomicReference<>();
        service.loadCommonResList(from, count, result::set);
        MainScreen.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void builtInEffectsComeInPages() throws Exception {
        AEResourceService service = GoodsManageLocator.getGoodsManage();
        assertSame(TemplateRepository.Companion.getInstance(), service);

        List<AECommonResource> all = page(service, 0, 10000);
        assertTrue(all.size() > 3);
        List<AECommonResource> joined = new ArrayList<>(page(service, 0, 2));
        assertEquals(2, joined.size());
        joined.addAll(page(service, 2, 10000));
        assertEquals(all, joined);
        assertTrue(page(service, all.size(), 20).isEmpty());
    }
}
