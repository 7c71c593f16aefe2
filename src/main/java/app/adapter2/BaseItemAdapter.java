/*
 * Drives a RecyclerView from a list of BaseItem objects that do most of the work themselves: each
 * item names its layout type, creates its own view holder through init and binds itself to it.
 * getItemViewType stores the item it looks up. onCreateViewHolder receives only a layout type, so
 * it passes holder creation to that stored item, which means the two calls must run in that order
 * for the same position. List changes are reported both to RecyclerView and to a set of
 * ListObserver listeners.
 */
package app.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Preconditions2;

import com.arthurivanets.adapster.model.BaseItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import collection.ItemCollection;
import listeners.ListObserver;
import listeners.TrackableItem;
import app.resources.ResourceProvider;
import markers.FooterBinder;
import markers.HeaderBinder;

public abstract class BaseItemAdapter<IT extends BaseItem, VH extends BaseItem.ViewHolder<?>>
    extends RecyclerView.Adapter<VH>
    implements ItemCollection<IT> {

    public Context context;
    public List<IT> items;
    public final LayoutInflater inflater;
    /**
     * Observers told of replacements, range changes and additions. Because this is a HashSet, a
     * listener added twice is called only once, and the call order is unspecified.
     */
    public final Set<ListObserver<List<IT>, IT>> listeners;
    /**
     * Set when the adapter is attached and reset to null when it is detached.
     */
    public RecyclerView recyclerView;
    /**
     * Passed, along with bottomBinders, to items that implement HeaderBinder or FooterBinder in
     * bindCallbacks.
     */
    public TrackableItem<HeaderBinder<VH>> topBinders;
    public TrackableItem<FooterBinder<VH>> bottomBinders;

    // Item whose view type was requested last; onCreateViewHolder builds the holder from it
    public IT currentItem;

    public BaseItemAdapter(@NonNull final Context context, @NonNull final List<IT> items) {
        Preconditions2.requireNonNull(context);
        Preconditions2.requireNonNull(items);

        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listeners = new HashSet<>();
    }

    @NonNull
    public final Context getContext() {
        return this.context;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(final int position) {
        final long id = getItem(position).getId();
        // An id of -1 means the item has none, so its position is used instead: id 42 gives 42,
        // while id -1 at position 3 gives 3.
        return id != -1L ? id : position;
    }

    @Nullable
    public ResourceProvider getResources() {
        // By default no ResourceProvider is supplied; whatever this returns is passed to every
        // item's init and bind.
        return null;
    }

    @Override
    public final int getItemViewType(final int position) {
        this.currentItem = getItem(position);
        return getItemLayoutType(position, this.currentItem);
    }

    public abstract int getItemLayoutType(final int position, final IT it);

    @CallSuper
    public void bindCallbacks(@NonNull final VH vh,
                              final int position,
                              @NonNull final IT item) {

        if (item instanceof HeaderBinder) {
            ((HeaderBinder<VH>) item).bind(vh, this.topBinders);
            // Returning here means an item that is both a header binder and a footer binder
            // receives only the header binding.
            return;
        }

        if (item instanceof FooterBinder) {
            ((FooterBinder<VH>) item).bind(vh, this.bottomBinders);
        }
    }

    public boolean containsItem(@NonNull IT it) {
        Preconditions2.requireNonNull(it);
        return this.items.contains(it);
    }

    public final void removeItem(@NonNull final IT it) {
        // indexOfItem may be overridden, as the tracked adapter does with key lookups. It returns
        // -1 for an absent item, so removing one does nothing; the actual removal is left to
        // removeAt.
        final int position = indexOfItem(it);

        if (position != -1) {
            removeAt(position);
        }
    }

    public final @Nullable IT getItem(int position) {
        // Out-of-range positions return null instead of throwing: with 5 items, positions -1 and 5
        // both give null.
        return (position >= 0) && (position < getItemCount()) ? this.items.get(position) : null;
    }

    @NonNull
    public final List<IT> getItems() {
        // Returns the live backing list, so changes made through it skip every notification.
        return this.items;
    }

    public int indexOfItem(@NonNull IT it) {
        Preconditions2.requireNonNull(it);
        return this.items.indexOf(it);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public final void notifyItemsReplaced(@NonNull final List<IT> items) {
        Preconditions2.requireNonNull(items);

        for (final ListObserver<List<IT>, IT> listener : this.listeners) {
            listener.onItemsReplaced(items);
        }
    }

    public final void notifyRangeChanged(final int from, final int to) {
        for (final ListObserver<List<IT>, IT> listener : this.listeners) {
            listener.onRangeChanged(from, to);
        }
    }

    public final void notifyItemAdded(@NonNull final IT item) {
        Preconditions2.requireNonNull(item);

        for (final ListObserver<List<IT>, IT> listener : this.listeners) {
            listener.onItemAdded(this.items, item);
        }
    }

    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull final VH vh, final int index) {
        final IT item = getItem(index);
        // The item fills the holder using this adapter and the resources; the header or footer
        // callbacks are attached after that.
        item.bind(this, vh, getResources());
        bindCallbacks(vh, index, item);
    }

    @Override
    public final VH onCreateViewHolder(
        @NonNull final ViewGroup parent,
        final int layoutType
    ) {
        return createViewHolder(parent, layoutType, this.currentItem);
    }

    public VH createViewHolder(@NonNull final ViewGroup parent,
                               final int layoutType,
                               @NonNull final IT item) {
        // The holder comes from the item's own init and not from layoutType; the cast to VH is
        // unchecked.
        return (VH) item.init(this, parent, this.inflater, getResources());
    }

    @CallSuper
    public void setItems(@NonNull final List<IT> items) {
        replaceItems(items, true);
    }

    @CallSuper
    public void replaceItems(@NonNull final List<IT> items, final boolean notify) {
        Preconditions2.requireNonNull(items);
        // The old size is read before the swap so listeners get both counts: replacing 10 items
        // with 4 sends onRangeChanged(10, 4).
        final int old = getItemCount();
        // The caller's list is kept by reference, not copied.
        this.items = items;

        // The notify flag only controls the RecyclerView refresh; listeners are told in every
        // case.
        if (notify) {
            notifyDataSetChanged();
        }

        notifyItemsReplaced(this.items);
        notifyRangeChanged(old, getItemCount());
    }

}
