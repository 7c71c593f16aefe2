package app.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apiserver.ApiServer;
import app.catalog.ResourceListFragment;
import app.explore.ExploreFragment;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import layout.ae.goods.template.AETemplateItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A template from the Explore tab's list: "make" asks for sign-in, then a free template downloads
 * (its files pass their CRC checks) and unpacks with the password the server gives for it; a
 * priced one gets no password and offers the purchase instead, downloading nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateUseTest {
    private ApiServer server;

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void theFreeTemplateDownloadsAndUnpacksThePricedOneAsksForPayment() throws Exception {
        server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() == 16);
        // The Travel category (one the app carries) lists the server's two travel templates.
        explore.ff.tabLayout.getTabAt(7).select();
        MainScreen.settle();
        ResourceListFragment<?> travel = (ResourceListFragment<?>) explore.getCategories().get(7).getFragmentRef().get();
        MainScreen.until(() -> travel.getItems().size() == 2);

        // The list's tap opens the template's page; "make" asks for sign-in first.
        TemplateDetailFragment free = AETemplateFlow.openTemplate(explore.getContainerId(), main, template(travel, "t1"), "");
        MainScreen.settle();
        free.binding.make.performClick();
        MainScreen.settle();
        MainScreen.signInByPhone(main, server);
        File freeDir = new File(TemplateUseHelper.INSTANCE.getTemplateLocalPath(template(travel, "t1")));
        MainScreen.until(() -> new File(freeDir, "filedbs/info").exists());
        assertEquals("filedbs/info", new String(Files.readAllBytes(new File(freeDir, "filedbs/info").toPath())));
        assertTrue(new File(freeDir, "state.zip").exists());

        TemplateDetailFragment priced = AETemplateFlow.openTemplate(explore.getContainerId(), main, template(travel, "t2"), "");
        MainScreen.settle();
        priced.binding.make.performClick();
        MainScreen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        File pricedDir = new File(TemplateUseHelper.INSTANCE.getTemplateLocalPath(template(travel, "t2")));
        assertFalse(new File(pricedDir, "state.zip").exists());
    }

    private static AETemplateItem template(ResourceListFragment<?> list, String resId) {
        for (Object tagged : list.getItems()) {
            AETemplateItem t = ((TemplateItemModel) ((app.dialog3.TaggedTextList<?>) tagged).getItem()).getItem().getItem();
            if (resId.equals(t.resId)) {
                return t;
            }
        }
        throw new AssertionError("not listed: " + resId);
    }
}
