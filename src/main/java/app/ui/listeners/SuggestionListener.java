package app.ui.listeners;

import com.paulrybitskyi.persistentsearchview.adapters.model.SuggestionItem;

public interface SuggestionListener
{
    /**
     * Called with the suggestion the user picked.
     */
    void onSuggestionSelected(SuggestionItem item);

    void onSuggestionRemoved(SuggestionItem item);
}
