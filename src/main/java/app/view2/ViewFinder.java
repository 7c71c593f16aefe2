/*
 * Finds a view by id below a given view.
 */
package app.view2;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public class ViewFinder {
    @Nullable
    public static  <T extends View> T findViewRecursive(View view, @IdRes int id)
    {
        // A view that is not a ViewGroup returns null even if it has the id itself, and a
        // ViewGroup's own id is never matched.
        if(!(view instanceof ViewGroup))
            return null;
        @SuppressWarnings("unchecked")T result=null;
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            // findViewById searches the child and its whole subtree, so the first child in index
            // order whose subtree holds the id wins.
            result = child.findViewById(id);
            if(result!=null)
                break;
        }
        return result;
    }
}
