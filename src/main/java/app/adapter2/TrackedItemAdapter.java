/*
 * Adds key-based bookkeeping to the item adapter. Items that implement TrackKeyed are kept in a
 * map under their track key, and containsItem and indexOfItem answer for them through that map
 * rather than by list equality; all other items fall back to the list. The map is cleared and
 * refilled on each replaceItems and loses an entry on each removeAt. Each item's layout type is
 * its own getLayout value.
 */
package app.adapter2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.arthurivanets.adapster.model.BaseItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.Preconditions2;
import markers.TrackKeyed;

public abstract class TrackedItemAdapter<KT, IT extends BaseItem, VH extends BaseItem.ViewHolder<?>>
    extends BaseItemAdapter<IT, VH> {

    /**
     * If two items share a key, the later one overwrites the earlier, so the map keeps the last in
     * list order.
     */
    public final Map<KT, TrackKeyed<KT>> trackedItems;

    public TrackedItemAdapter(@NonNull final Context context, @NonNull final List<IT> items) {
        super(context, items);
        this.trackedItems = new HashMap<>();
        // Must come after the map is created, because setItems runs replaceItems, which clears and
        // fills the map; it also sends the first change notifications.
        setItems(items);
    }

    public final void untrack(@NonNull final TrackKeyed<KT> t) {
        Preconditions2.requireNonNull(t);
        this.trackedItems.remove(t.getTrackKey());
    }

    public final void trackItem(@NonNull final IT it) {
        Preconditions2.requireNonNull(it);

        if (it instanceof TrackKeyed) {
            track((TrackKeyed<KT>) it);
        }
    }

    public final void trackAll(@NonNull final List<IT> items) {
        Preconditions2.requireNonNull(items);

        for (final IT it : items) {
            trackItem(it);
        }
    }

    public final void untrackItem(@NonNull final IT it) {
        Preconditions2.requireNonNull(it);

        if (it instanceof TrackKeyed) {
            untrack((TrackKeyed) it);
        }
    }

    @Override
    public void removeAt(final int position) {
        Preconditions2.checkIndex(position, getItems());
        // The size before removal is passed to listeners: removing one of 5 items sends
        // onRangeChanged(5, 4).
        final int old = getItemCount();
        final IT removed = getItems().remove(position);
        untrackItem(removed);
        notifyItemRemoved(position);
        notifyItemsReplaced(getItems());
        notifyRangeChanged(old, getItemCount());
    }

    @Override
    public boolean containsItem(@NonNull final IT it) {
        Preconditions2.requireNonNull(it);

        if (it instanceof TrackKeyed) {
            return isTracked((TrackKeyed<KT>) it);
        }

        return super.containsItem(it);
    }

    @Override
    public final int getItemLayoutType(final int position, final IT it) {
        // Null items, which getItem returns for out-of-range positions, get layout type -1.
        return it != null ? it.getLayout() : -1;
    }

    @Override
    public int indexOfItem(@NonNull final IT it) {
        Preconditions2.requireNonNull(it);

        if (it instanceof TrackKeyed) {
            final TrackKeyed<KT> t = (TrackKeyed<KT>) it;
            // Finds the list position of the instance stored under the key, so an equal-key copy
            // gets the original's index; an untracked key gives -1.
            return containsItem(it) ? getItems().indexOf(findTracked(t.getTrackKey())) : -1;
        }

        return super.indexOfItem(it);
    }

    @Override
    public final void replaceItems(@NonNull final List<IT> items, final boolean notify) {
        Preconditions2.requireNonNull(items);

        this.trackedItems.clear();
        // The map is rebuilt before the base class notifies, so listeners that call containsItem
        // see the new list.
        trackAll(items);
        super.replaceItems(items, notify);
    }

    public final void track(@NonNull final TrackKeyed<KT> t) {
        Preconditions2.requireNonNull(t);
        this.trackedItems.put(t.getTrackKey(), t);
    }

    public final boolean isTracked(@NonNull final TrackKeyed<KT> t) {
        Preconditions2.requireNonNull(t);
        return this.trackedItems.get(t.getTrackKey()) != null;
    }

    @Nullable
    public final TrackKeyed<KT> findTracked(@NonNull final KT key) {
        Preconditions2.requireNonNull(key);
        return this.trackedItems.get(key);
    }

}
