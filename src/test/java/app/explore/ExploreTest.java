package app.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

    /** The Explore tab's search page, the server's searches so far being {@code searches}. */
    static app.dialog3.SearchFragment openSearch(String searches) throws Exception {
        ApiServer server = MainScreen.serve();
        java.nio.file.Files.write(new java.io.File(server.dir, "searches.txt").toPath(), searches.getBytes());
        MainScreen.grantStorage();
        return searchPage(MainScreen.open());
    }

    /** The Explore tab's search button tapped: the search page. */
    static app.dialog3.SearchFragment searchPage(VideoAEMainActivity main) {
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        explore.ff.imageView50.performClick();
        MainScreen.settle();
        return (app.dialog3.SearchFragment) MainScreen.top(main);
    }

    @Test
    public void theSearchPageSuggestsHotTermsAndAWordOfATitleFindsItButABlankFindsNothing() throws Exception {
        // Terms searched before are the server's hot terms.
        app.dialog3.SearchFragment search = openSearch("sunset\nsunset\nbeach\n");
        VideoAEMainActivity main = (VideoAEMainActivity) search.requireActivity();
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
        assertResultsAreTheSunsetTrip(main);
    }

    /** The results page that the search opens lists the one template with "sunset" in its title. */
    static void assertResultsAreTheSunsetTrip(VideoAEMainActivity main) {
        MainScreen.until(() -> MainScreen.top(main) instanceof app.resource2.SearchFragment);
        @SuppressWarnings("unchecked")
        app.resource2.SearchFragment<TemplateItemButton> results =
                (app.resource2.SearchFragment<TemplateItemButton>) MainScreen.top(main);
        MainScreen.until(() -> results.loadList.items.size() == 1);
        assertEquals("Golden sunset trip", results.loadList.items.get(0).getItem().getItem().getTitle());
    }

    /** Lifts a finger off the view, as at the end of a tap. */
    static void tap(View view) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        MainScreen.settle();
    }

    /** The suggestion row of the search page that says {@code text}, or null. */
    static View suggestion(app.dialog3.SearchFragment search, String text) {
        RecyclerView list = search.binding.searchView2.findViewById(com.paulrybitskyi.persistentsearchview.R.id.suggestionsRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(com.paulrybitskyi.persistentsearchview.R.id.textTv);
            if (label != null && text.equals(label.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void pickingASuggestionSearchesItAndRemovingARecentOneKeepsThePage() throws Exception {
        app.dialog3.SearchFragment search = openSearch("sunset\n");
        VideoAEMainActivity main = (VideoAEMainActivity) search.requireActivity();
        android.widget.EditText input = search.binding.searchView2.findViewById(com.paulrybitskyi.persistentsearchview.R.id.inputEt);
        // The app fetches the hot terms once a process, a while after it starts.
        db.TemplateRepository.Companion.getInstance().loadSearchHotTerms();
        MainScreen.until(() -> !app.goods.GoodsManageLocator.INSTANCE.getGoodsManage().findHotTerms(t -> true).isEmpty());
        tap(input);
        input.setText("sun");
        MainScreen.until(() -> suggestion(search, "sunset") != null);

        // Picking a suggestion searches it.
        suggestion(search, "sunset").performClick();
        assertResultsAreTheSunsetTrip(main);

        // Next time it is a recent one; removing it forgets it and searches nothing.
        main.onBackPressed();
        MainScreen.settle();
        app.dialog3.SearchFragment again = searchPage(main);
        tap(again.binding.searchView2.findViewById(com.paulrybitskyi.persistentsearchview.R.id.inputEt));
        MainScreen.until(() -> suggestion(again, "sunset") != null);
        suggestion(again, "sunset").findViewById(com.paulrybitskyi.persistentsearchview.R.id.removeBtnIv).performClick();
        MainScreen.settle();
        assertTrue(MainScreen.top(main) == again);
        assertTrue(again.getRecentQueries().isEmpty());
    }
}
