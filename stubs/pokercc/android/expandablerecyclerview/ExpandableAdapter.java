// Stand-in for pokercc's ExpandableRecyclerView adapter (pokercc.android.expandablerecyclerview):
// the library is served only by JitPack, not Maven Central. Groups and their children are laid out
// as one flat list; a click on a group expands or collapses it. The members carry the library's
// names, but j (obfuscated), which collapses every group.
package pokercc.android.expandablerecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ExpandableAdapter<VH extends ExpandableAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_CHILD = 2;
    private static final long EXPAND_ANIM_DURATION = 300L;

    private final Set<Integer> expandedGroups = new HashSet<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Creates a child view holder. */
    public abstract VH onCreateChildViewHolder(ViewGroup viewGroup, int viewType);

    /** Creates a group view holder. */
    public abstract VH onCreateGroupViewHolder(ViewGroup viewGroup, int viewType);

    /** Number of groups. */
    public abstract int getGroupCount();

    /** Number of children of a group. */
    public abstract int getChildCount(int groupPosition);

    /** Binds a child. */
    public abstract void onBindChildViewHolder(VH holder, int groupPosition, int childPosition, List<Object> payloads);

    /** Binds a group. */
    public abstract void onBindGroupViewHolder(VH holder, int groupPosition, boolean expand, List<Object> payloads);

    /** Tells a group holder that its group was expanded or collapsed. */
    public void onGroupViewHolderExpandChange(VH holder, int groupPosition, long animDuration, boolean expand) {
    }

    private boolean isExpand(int groupPosition) {
        return expandedGroups.contains(groupPosition);
    }

    private int visibleChildCount(int group) {
        return isExpand(group) ? getChildCount(group) : 0;
    }

    /** Flat position of a group's own row. */
    private int groupFlatPosition(int group) {
        int pos = 0;
        for (int g = 0; g < group; g++) pos += 1 + visibleChildCount(g);
        return pos;
    }

    /** {group, child} for a flat position; child is -1 for the group's own row. */
    private int[] locate(int position) {
        int pos = 0;
        int groups = getGroupCount();
        for (int g = 0; g < groups; g++) {
            if (position == pos) return new int[]{g, -1};
            int children = visibleChildCount(g);
            if (position <= pos + children) return new int[]{g, position - pos - 1};
            pos += 1 + children;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + pos);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int groups = getGroupCount();
        for (int g = 0; g < groups; g++) count += 1 + visibleChildCount(g);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent, viewType) : onCreateChildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(final VH holder, int position, List<Object> payloads) {
        int[] at = locate(position);
        final int group = at[0];
        if (at[1] < 0) {
            onBindGroupViewHolder(holder, group, isExpand(group), payloads);
            holder.itemView.setOnClickListener(v -> {
                int flat = holder.getBindingAdapterPosition();
                if (flat == RecyclerView.NO_POSITION) return;
                int g = locate(flat)[0];
                boolean expand = !isExpand(g);
                setExpanded(g, expand);
                onGroupViewHolderExpandChange(holder, g, EXPAND_ANIM_DURATION, expand);
            });
        } else {
            onBindChildViewHolder(holder, group, at[1], payloads);
        }
    }

    /** Collapses every group, as before a new list is loaded into the adapter. */
    public void j() {
        if (expandedGroups.isEmpty()) return;
        expandedGroups.clear();
        notifyDataSetChanged();
    }

    private void setExpanded(int group, boolean expand) {
        int children = getChildCount(group);
        int start = groupFlatPosition(group) + 1;
        if (expand) {
            expandedGroups.add(group);
            if (children > 0) notifyItemRangeInserted(start, children);
        } else {
            expandedGroups.remove(group);
            if (children > 0) notifyItemRangeRemoved(start, children);
        }
    }
}
