/*
 * Shows the phone's albums in a vertical RecyclerView, narrowed by a filter of "All", "Video" or
 * "Pic", and keeps the list current as albums arrive. A whole list goes through filterAlbums,
 * which filters and sorts it. It then diffs the result into the adapter, or appends it if the view
 * does not exist yet. Single albums arrive through an "onNewAlbumsAdded" notification and pass
 * through insertAlbum, which can also register a per-album listener so that an album which later
 * gains pictures or video is inserted or redrawn. The adapter reads albums and filter straight
 * from the fragment, so every path that changes them must notify the adapter.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.NotificationCenter;
import app.util2.CancelToken;
import app.util2.ThreadPools;

import com.elrirel.R;
import com.elrirel.data.album.PhoneAlbum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import layout.album.AlbumItemView;

import ui.viewstack.ListDiffer;

public class AlbumListFragment extends Fragment {
    public interface OnAlbumClickListener{
        void onAlbumClick(PhoneAlbum album);
    }

    public View rootView;
    public RecyclerView recyclerView;
    public LinearLayout progressLayout;
    public AlbumAdapter adapter;

    /**
     * Backing list for the adapter; filterAlbums and insertAlbum change it in place, and onDestroy
     * empties it.
     */
    public List<PhoneAlbum> albums = new ArrayList<>();
    /**
     * Only "All", "Video" and "Pic" are matched; for any other value filterAlbums only replaces
     * pendingTask, and insertAlbum treats it like "All".
     */
    public String filter= "All";

    public OnAlbumClickListener listener;
    /**
     * Handle returned by NotificationCenter.observe, kept so onDestroy can unsubscribe with it.
     */
    public Object subscription;

    /**
     * Token handed to the current diff; filterAlbums cancels the previous token before creating
     * the next one, so only the latest call's token stays live.
     */
    public CancelToken pendingTask = null;

    /**
     * The filter is set as a plain field and is not stored in the arguments Bundle.
     */
    public static AlbumListFragment newInstance(String filter) {
        AlbumListFragment fragment = new AlbumListFragment();
        fragment.filter = filter;
        return fragment;
    }

    public void sortAlbums(List<PhoneAlbum> albums) {
        DeviceImageManager.sortAlbums(albums);
    }

    /**
     * Builds the visible list from items for the current filter: "All" keeps every album, "Video"
     * keeps those with hasVideo and "Pic" keeps those with hasPic, and each result is sorted. For
     * example, three albums where only the second has video give a one-item list under "Video".
     * Once the adapter exists the result is diffed into albums with the cancel token. Before that
     * it is appended, so two calls before onCreateView leave both results in the list.
     */
    public void filterAlbums(List<PhoneAlbum> items) {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new CancelToken();
        if (filter.equals("All")) {
            final List<PhoneAlbum> result = new ArrayList<>(items);
            sortAlbums(result);
            if (adapter != null) {
                // The comparator returns 0 only for equal albums and 1 for any other pair, so it
                // acts as an equality test, not an ordering.
                ListDiffer.applyDiff(adapter, albums, pendingTask, result, new Comparator<PhoneAlbum>() {
                    @Override
                    public int compare(PhoneAlbum o1, PhoneAlbum o2) {
                        return o1.equals(o2) ? 0 : 1;
                    }
                });
            } else {
                albums.addAll(result);
            }
        } else if (filter.equals("Video")){
            List<PhoneAlbum> result = new ArrayList<>();
            for (PhoneAlbum item : items) {
                if (item.hasVideo) {
                    result.add(item);
                }
            }
            sortAlbums(result);
            if (adapter != null) {
                ListDiffer.applyDiff(adapter, albums, pendingTask, result, new Comparator<PhoneAlbum>() {
                    @Override
                    public int compare(PhoneAlbum o1, PhoneAlbum o2) {
                        return o1.equals(o2) ? 0 : 1;
                    }
                });
            } else {
                albums.addAll(result);
            }
        } else if (filter.equals("Pic")) {
            List<PhoneAlbum> result = new ArrayList<>();
            for (PhoneAlbum item : items) {
                if (item.hasPic) {
                    result.add(item);
                }
            }
            sortAlbums(result);
            if (adapter != null) {
                ListDiffer.applyDiff(adapter, albums, pendingTask, result, new Comparator<PhoneAlbum>() {
                    @Override
                    public int compare(PhoneAlbum o1, PhoneAlbum o2) {
                        return o1.equals(o2) ? 0 : 1;
                    }
                });
            } else {
                albums.addAll(result);
            }
        }
    }

    /**
     * Adds one album unless an album with the same name is already listed or the filter excludes
     * it. When subscribe is true the change listener is registered before the filter check, so an
     * album hidden now can still appear once it gains pictures or video. Must run after
     * onCreateView, because it calls the adapter and recyclerView directly.
     */
    public void insertAlbum(PhoneAlbum item, int index, boolean subscribe) {
        for (PhoneAlbum album : albums) {
            if (album.getName().equals(item.getName())) {
                return;
            }
        }
        if (subscribe) {
            item.addiMyHasPicOrVideoChange(new AlbumChangeListener(index));
        }
        boolean filtered = false;
        if (filter.equals("Pic")) {
            filtered = !item.hasPic;
        } else if (filter.equals("Video")) {
            filtered = !item.hasVideo;
        }
        if (filtered) {
            return;
        }
        // Clamps an out-of-range index: with three albums listed, an index of 7 becomes 3 and the
        // album is appended.
        if (index > albums.size()) {
            index = albums.size();
        }
        albums.add(index, item);
        // The re-sort decides the album's final position; the clamped index is still used for the
        // scroll check below.
        sortAlbums(albums);
        adapter.notifyDataSetChanged();
        if (index == 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Registered for each subscribed album; it keeps the insertion index from the original
     * notification so a later insert can reuse it.
     */
    public class AlbumChangeListener implements PhoneAlbum.IMyHasPicOrVideoChange {
        public int index;
        public AlbumChangeListener(int index) {
            this.index = index;
        }

        @Override
        public void onChange(final PhoneAlbum album) {
            // The work is posted to the UI thread because it reads albums and touches the adapter.
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onDestroy nulls recyclerView, so callbacks that run after destruction stop
                    // here.
                    if (recyclerView == null) {
                        return;
                    }
                    // An album that is not yet listed goes to insertAlbum with subscribe false, so
                    // no second listener is added; a listed album is only rebound.
                    final int pos = albums.indexOf(album);
                    if (pos < 0) {
                        insertAlbum(album, index, false);
                    } else {
                        getAdapter(AlbumListFragment.this).notifyItemChanged(pos);
                    }
                }
            });
        }
    }

    /**
     * Expects params to hold a PhoneAlbum under "item" and an Integer under "index"; a missing
     * index fails with a NullPointerException when it is unboxed.
     */
    public void subscribeNewAlbums() {
        subscription = NotificationCenter.observe("onNewAlbumsAdded",
                new NotificationCenter.NamedObserver() {
            @Override
            public void onNotification(String name, final Map<String, Object> params) {
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneAlbum item = (PhoneAlbum) params.get("item");
                        int index = (int) params.get("index");
                        insertAlbum(item, index, true);
                    }
                });
            }
        });
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.listener = listener;
    }

    public static AlbumAdapter getAdapter(AlbumListFragment f) {
        return f.adapter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls, so the layout, the adapter and the
        // subscription are created only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recycle_view_layout, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
            progressLayout = (LinearLayout) rootView.findViewById(R.id.progressLinerLayout);
            progressLayout.setVisibility(View.GONE);

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            adapter = new AlbumAdapter(getActivity());
            recyclerView.setAdapter(adapter);

            subscribeNewAlbums();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling recyclerView makes pending AlbumChangeListener runnables return early; the list
        // is cleared and the notification unsubscribed.
        recyclerView = null;
        albums.clear();
        NotificationCenter.unsubscribe(subscription);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public AlbumItemView itemView;

        public AlbumViewHolder(AlbumItemView v) {
            super(v);
            this.itemView = v;
        }

        public AlbumItemView getItemView() {
            return itemView;
        }
    }

    /**
     * Item count and contents come from the enclosing fragment's albums and filter, not from a
     * copy.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        /**
         * There is a single view type, so every holder is an AlbumViewHolder wrapping an
         * AlbumItemView.
         */
        public final int viewType = 0;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AlbumItemView v = new AlbumItemView(context);
            AlbumViewHolder vh = new AlbumViewHolder(v);
            return vh;
        }

        public AlbumAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final AlbumViewHolder v = (AlbumViewHolder) holder;
            v.getItemView().setPhoneAlbum(albums.get(position), filter);
            // The click handler looks the album up by the holder's current adapter position.
            v.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int current = v.getAdapterPosition();
                    // NO_POSITION occurs while the holder is being removed or is waiting for
                    // layout; such clicks are dropped, as are clicks when no listener is set.
                    if (listener != null && current != RecyclerView.NO_POSITION) {
                        listener.onAlbumClick(albums.get(current));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }
    }
}
