package app.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import app.notice.ui.CreateToolFragment;
import app.resource2.CommonResItem;
import app.resource2.GoodsItemCard;
import app.resource2.ResourceDetailFragment;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Tools tab's material center: one resource type at a time, its categories as tabs. With no
 * server, each type shows the categories the app carries, or none for a type it carries none for.
 * A font of the server's downloads and installs, and once marked as a favourite it is listed among
 * the user's favourites till unmarked.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialCenterTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aTappedFontDownloadsInstallsAndIsAFavouriteTillUnmarked() throws Exception {
        // Storage allowed: only then does the app open its store of resource lists (the favourites
        // among them); without it they live in memory only while nothing collects them.
        MainScreen.grantStorage();
        apiserver.ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        ResourceDetailFragment detail = fontDetail(main);

        // Downloading asks for sign-in first; then the font's file comes down, passes its CRC check
        // and is installed among the downloaded fonts.
        detail.binding.makeText.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);
        File installed = new File(FileUtils.getDownloadResDir("font"), "f1/f1.ttf");
        MainScreen.until(() -> installed.isFile() && main.getString(R.string.downloaded).contentEquals(detail.binding.makeText.getText()));
        assertArrayEquals(Files.readAllBytes(new File(server.dir, "files/f1.ttf").toPath()), Files.readAllBytes(installed.toPath()));
        assertNotNull(Typeface.createFromFile(installed));

        // Marked as a favourite by its page's button, it is listed under Me → Favorites → Font.
        detail.binding.likeContainer.performClick();
        File liked = new File(server.dir, "reslikes/p13800138000");
        MainScreen.until(() -> "f1".equals(MainScreen.text(liked)));
        main.onBackPressed();
        main.onBackPressed();
        MainScreen.settle();
        SearchResultFragment<?> fonts = favouriteFonts(main, server);
        assertEquals(1, fonts.getLoadedItems().size());
        GoodsItemCard<?> card = (GoodsItemCard<?>) fonts.getLoadedItems().get(0).getItem();
        assertEquals("Round hand", card.getItem().getResource().getTitle());

        // Unmarked on its page (opened from the list, once the page shows it marked), it leaves the list.
        ResourceDetailFragment page = openDetail(main, card);
        MainScreen.until(page.binding.likeIcon::isSelected);
        page.binding.likeContainer.performClick();
        MainScreen.until(() -> MainScreen.text(liked).isEmpty());
        main.onBackPressed();
        main.onBackPressed();
        MainScreen.settle();
        assertEquals(0, favouriteFonts(main, server).getLoadedItems().size());
    }

    /** A resource's detail page, opened by a tap on its card's picture. */
    private static ResourceDetailFragment openDetail(VideoAEMainActivity main, GoodsItemCard<?> card) {
        MainScreen.until(() -> card.preview.findViewById(R.id.gifview) != null);
        card.preview.findViewById(R.id.gifview).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof ResourceDetailFragment);
        return (ResourceDetailFragment) MainScreen.top(main);
    }

    /** Me → Favorites, the Font chip: the favourite fonts, once the server's answer is in (no error toast). */
    private static SearchResultFragment<?> favouriteFonts(VideoAEMainActivity main, apiserver.ApiServer server) {
        MainScreen.tab(main, 3).getView().findViewById(R.id.favorite_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof SearchResultFragment);
        SearchResultFragment<?> favourites = (SearchResultFragment<?>) MainScreen.top(main);
        int asked = java.util.Collections.frequency(server.asked, "api/comonres/likelist");
        ShadowToast.reset();
        favourites.binding.font.performClick();
        MainScreen.until(() -> java.util.Collections.frequency(server.asked, "api/comonres/likelist") > asked
                && !favourites.loadItemList.pullView.isRefresh());
        assertNull(ShadowToast.getTextOfLatestToast());
        return favourites;
    }

    /** The material center's fonts, the newest (the data's one font) tapped: its detail page. */
    public static ResourceDetailFragment fontDetail(VideoAEMainActivity main) {
        CreateToolFragment tools = (CreateToolFragment) MainScreen.tab(main, 0);
        tools.binding.materialCenterButton.performClick();
        MainScreen.settle();
        ResourceCategoryFragment center = (ResourceCategoryFragment) MainScreen.top(main);
        center.binding.fontLayout.performClick();
        MainScreen.until(() -> center.getFragmentRefs().length > 0 && center.getFragmentRefs()[0] != null
                && center.getFragmentRefs()[0].get() instanceof ResourceListFragment
                && ((ResourceListFragment<?>) center.getFragmentRefs()[0].get()).getItems().size() == 1);
        ResourceListFragment<?> newest = (ResourceListFragment<?>) center.getFragmentRefs()[0].get();
        return openDetail(main, (CommonResItem) newest.getItems().get(0).getItem());
    }

    @Test
    public void eachResourceTypeShowsItsCategories() {
        VideoAEMainActivity main = MainScreen.open();
        CreateToolFragment tools = (CreateToolFragment) MainScreen.tab(main, 0);
        tools.binding.materialCenterButton.performClick();
        MainScreen.settle();
        ResourceCategoryFragment center = (ResourceCategoryFragment) MainScreen.top(main);

        // Stickers first.
        MainScreen.until(() -> center.binding.tabLayout.getTabCount() > 0);
        int stickerTabs = center.binding.tabLayout.getTabCount();

        // Fonts have their own categories.
        center.binding.fontLayout.performClick();
        MainScreen.until(() -> center.binding.tabLayout.getTabCount() != stickerTabs);
        assertTrue(center.binding.tabLayout.getTabCount() > 0);

        // Shapes come only from the server, so the page stays open with no categories.
        center.binding.shapeLayout.performClick();
        MainScreen.until(() -> center.binding.tabLayout.getTabCount() == 0);
        assertTrue(center.isResumed());

        // Its "<" leaves it for the Tools tab.
        center.binding.backButton.performClick();
        MainScreen.settle();
        assertFalse(center.isAdded());
    }
}
