package app.ui.listeners;

import com.paulrybitskyi.persistentsearchview.PersistentSearchView;

public interface SearchQueryListener
{
    /**
     * Called with the view that raised the query and its query text.
     */
    void onSearchQuery(PersistentSearchView searchView, String searchQuery);
}
