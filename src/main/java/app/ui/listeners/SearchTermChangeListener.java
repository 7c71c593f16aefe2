package app.ui.listeners;

import com.paulrybitskyi.persistentsearchview.PersistentSearchView;

public interface SearchTermChangeListener
{
    /**
     * Called with the view, the term before and the term after.
     */
    void onSearchTermChanged(PersistentSearchView searchView, String oldTerm, String newTerm);
}
