// Stand-in for pokercc's ExpandableItemAnimator (pokercc.android.expandablerecyclerview): the
// library is served only by JitPack. Animates
// rows of the expandable list with the given duration.
package pokercc.android.expandablerecyclerview;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public class ExpandableItemAnimator extends DefaultItemAnimator {
    public ExpandableItemAnimator(RecyclerView recyclerView, long animDuration, boolean clipChildren) {
        if (animDuration > 0) {
            setAddDuration(animDuration);
            setRemoveDuration(animDuration);
            setMoveDuration(animDuration);
            setChangeDuration(animDuration);
        }
        if (recyclerView != null) recyclerView.setClipChildren(clipChildren);
    }
}
