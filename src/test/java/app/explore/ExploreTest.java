package app.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import apiserver.ApiServer;
import app.catalog.ResourceListFragment;
import app.config.MakerHub;
import app.resource2.TemplateItemButton;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Explore tab: template categories as tabs, each listing its templates, and the search page. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void withNoServerTheCategoriesTheAppCarriesShow() {
        VideoAEMainActivity main = MainScreen.open();
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() > 0);
        assertEquals(16, explore.ff.tabLayout.getTabCount());
        assertEquals(explore.getCategories().get(3).getCategory().showName,
                explore.ff.tabLayout.getTabAt(3).getText().toString());
    }

    @Test
    public void theServersCategoriesListTheirTemplates() throws Exception {
        ApiServer server = MainScreen.serve();
        // The app keeps the server's answers in its store, which opens once storage is granted
        // (as the app hands on a grant); without it they are held only in memory, weakly.
        MainScreen.grantStorage();
        MakerHub.flushStoragePending();
        MainScreen.settle();
        // A start shows the categories the app carries and keeps the server's for the next.
        String cached = "aetemplate_catas_2_" + app.ui.language.LanguageUtils.getCurrentLanguage();
        MainScreen.tab(MainScreen.open(), 1);
        MainScreen.until(() -> db.TemplateRepository.Companion.getInstance().getCache(cached) != null);
        MainScreen.closeApp();

        VideoAEMainActivity main = MainScreen.open();
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() == 2);
        assertEquals("Travel", explore.ff.tabLayout.getTabAt(0).getText().toString());
        ResourceListFragment<?> travel = (ResourceListFragment<?>) explore.getCategories().get(0).getFragmentRef().get();
        MainScreen.until(() -> travel.getItems().size() == 2);
        java.util.List<String> titles = new java.util.ArrayList<>();
        travel.getItems().forEach(t -> titles.add(((app.publish.TemplateItemModel) t.getItem()).getItem().getItem().getTitle()));
        assertTrue(titles.contains("Sunny beach trip") && titles.contains("Golden sunset trip"));
    }

    @Test
    public void theSearchPageSuggestsHotTermsAndAWordOfATitleFindsItButABlankFindsNothing() throws Exception {
        ApiServer server = MainScreen.serve();
        // Terms searched before are the server's hot terms.
        java.nio.file.Files.write(new java.io.File(server.dir, "searches.txt").toPath(), "sunset\nsunset\nbeach\n".getBytes());
        MainScreen.grantStorage();
        VideoAEMainActivity main = MainScreen.open();
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        explore.ff.imageView50.performClick();
        MainScreen.settle();
        app.dialog3.SearchFragment search = (app.dialog3.SearchFragment) MainScreen.top(main);
        android.widget.EditText input = search.binding.searchView2.findViewById(com.paulrybitskyi.persistentsearchview.R.id.inputEt);

        // Typing shows the hot terms that hold what is typed.
        MainScreen.until(() -> !app.goods.GoodsManageLocator.INSTANCE.getGoodsManage().findHotTerms(t -> true).isEmpty());
        input.setText("sun");
        MainScreen.until(() -> !search.getPrefixResults().isEmpty());
        assertEquals(java.util.Arrays.asList("sunset"), search.getPrefixResults());
        // A blank query keeps the page open and asks nothing.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MainScreen.settle();
        assertTrue(MainScreen.top(main) == search);
        // A word closes it and lists what has it in its title.
        input.setText("Sunset");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MainScreen.until(() -> MainScreen.top(main) instanceof app.resource2.SearchFragment);
        @SuppressWarnings("unchecked")
        app.resource2.SearchFragment<TemplateItemButton> results =
                (app.resource2.SearchFragment<TemplateItemButton>) MainScreen.top(main);
        MainScreen.until(() -> results.loadList.items.size() == 1);
        assertEquals("Golden sunset trip", results.loadList.items.get(0).getItem().getItem().getTitle());
    }
}
