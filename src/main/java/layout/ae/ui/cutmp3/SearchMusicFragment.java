package layout.ae.ui.cutmp3;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.keyframe.MusicAdapter;

/**
 * Searches the music chooser's list by title or file name; a picked item opens the cutter in the
 * same container.
 */
public class SearchMusicFragment extends Fragment {
    private final List<MusicInfo> all = new ArrayList<>();
    private int container;
    private SortedList<MusicInfo> results;
    private MusicAdapter adapter;

    /** Opens the search over a copy of the list as it is now. */
    public static SearchMusicFragment startFragment(FragmentActivity activity, int container, SortedList<MusicInfo> musicList) {
        if (activity == null) {
            return null;
        }
        SearchMusicFragment fragment = new SearchMusicFragment();
        fragment.container = container;
        if (musicList != null) {
            for (int i = 0; i < musicList.size(); i++) {
                fragment.all.add(musicList.get(i));
            }
        }
        String tag = "SearchMusicFragment" + System.currentTimeMillis();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        EditText query = new EditText(getContext());
        query.setHint(R.string.search_hint);
        query.setSingleLine(true);
        root.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        adapter = new MusicAdapter(getContext(), null);
        adapter.setOnMusicClickListener(item -> CutMusicFragment.startFragment(getActivity(), container, item.getFilepath(), item.getTitle()));
        results = new SortedList<>(MusicInfo.class, new SortedListAdapterCallback<MusicInfo>(adapter) {
            @Override
            public int compare(MusicInfo a, MusicInfo b) {
                return label(a).compareToIgnoreCase(label(b));
            }

            @Override
            public boolean areContentsTheSame(MusicInfo a, MusicInfo b) {
                return TextUtils.equals(a.getFilepath(), b.getFilepath());
            }

            @Override
            public boolean areItemsTheSame(MusicInfo a, MusicInfo b) {
                return TextUtils.equals(a.getFilepath(), b.getFilepath());
            }
        });
        adapter.setMusicList(results);
        list.setAdapter(adapter);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        filter("");
        return root;
    }

    private static String label(MusicInfo item) {
        return !TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : (item.getFilename() != null ? item.getFilename() : "");
    }

    /** Shows the items whose title or file name holds the text (all of them for empty text). */
    public void filter(String text) {
        String needle = text.trim().toLowerCase(Locale.getDefault());
        List<MusicInfo> matches = new ArrayList<>();
        for (MusicInfo item : all) {
            String title = item.getTitle() == null ? "" : item.getTitle().toLowerCase(Locale.getDefault());
            String name = item.getFilename() == null ? "" : item.getFilename().toLowerCase(Locale.getDefault());
            if (needle.isEmpty() || title.contains(needle) || name.contains(needle)) {
                matches.add(item);
            }
        }
        results.replaceAll(matches);
    }
}
