/*
 * Reduces TextWatcher to three hooks driven from onTextChanged: one for a real change of the text,
 * and one each for non-empty or empty text. The before and after callbacks are final and do
 * nothing.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * A default textwatcher for the query text
 */
public abstract class QueryTextWatcher implements TextWatcher
{
    public String previousText = "";

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Empty
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        String text = s.toString();

        // Notify only when the text actually changed
        if (!text.equals(previousText)) {
            onQueryChanged(previousText, text);
        }

        // Changing ab to abc calls onQueryChanged(ab, abc) then onTextNotEmpty(abc); clearing it
        // calls onQueryChanged(abc, "") then onTextEmpty. The emptiness hooks fire on every call.
        if (!TextUtils.isEmpty(s)) {
            onTextNotEmpty(text);
        }
        else {
            onTextEmpty();
        }

        previousText = text;
    }

    public abstract void onQueryChanged(String oldQuery, String newQuery);

    public abstract void onTextNotEmpty(String text);

    public abstract void onTextEmpty();

    @Override
    public final void afterTextChanged(Editable s)
    {
        // Empty
    }
}
