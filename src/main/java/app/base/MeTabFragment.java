/*
 * Fragment page that wires up a shared header layout. bindViews makes the root consume touches,
 * makes the cancel button pop the activity's fragment back stack, and optionally sets the tab
 * label from a string resource id.
 */
package app.base;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrirel.R;

import org.jetbrains.annotations.NotNull;

import fragments.FragmentCallbacks;

public class MeTabFragment extends PageTrackingFragment implements FragmentCallbacks {
    public TextView tabView;

    public MeTabFragment(@NotNull String pageName) {
        super(pageName);
    }

    public void bindViews(View rootView, Integer tabId) {
        // A clickable root consumes touches, so they do not reach views behind this fragment.
        rootView.setClickable(true);
        ImageButton cancelButton = (ImageButton)rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        tabView = (TextView)rootView.findViewById(R.id.tab_me);
        // A null id keeps whatever text the label already has.
        if (tabId != null) {
            tabView.setText(tabId);
        }
    }
}
