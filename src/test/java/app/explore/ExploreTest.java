package app.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Explore tab: template categories as tabs, and a keyword search that opens its results. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void categoriesShowAsTabsAndAKeywordOpensItsResults() {
        VideoAEMainActivity main = MainScreen.open();
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        // With no server the categories the app carries are shown.
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() > 0);
        assertEquals(16, explore.ff.tabLayout.getTabCount());
        assertEquals(explore.getCategories().get(3).getCategory().showName,
                explore.ff.tabLayout.getTabAt(3).getText().toString());

        explore.ff.imageView50.performClick();
        MainScreen.settle();
        app.dialog3.SearchFragment search = (app.dialog3.SearchFragment) MainScreen.top(main);
        // A blank query keeps the search open; a keyword closes it and opens the results.
        search.submitQuery("   ");
        MainScreen.settle();
        assertTrue(MainScreen.top(main) == search);
        search.submitQuery(" cat ");
        MainScreen.settle();
        app.resource2.SearchFragment<?> results = (app.resource2.SearchFragment<?>) MainScreen.top(main);
        assertTrue(results.isResumed());
        assertTrue(!search.isAdded());
    }
}
