/*
 * Hosts a ViewPager with a tab strip in which each page is a StickerGridFragment for one category
 * name. loadCategories fills categories from the layer's cache, then compares them with a fresh
 * list and rebuilds when they differ. Outside embedded mode the first tab is the localized recent
 * label and the pager selects index 1. A grid page that loads an empty category calls
 * onStickerAdded, which adds the name to excludedNames and removes its tab in a posted task. The
 * position-keyed fragmentCache is cleared whenever tab positions shift or the view goes away.
 */
package app.sticker;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.elrirel.R;
import com.elrirel.data.MyStickerItem;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.network.HttpManage;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class StickerPagerFragment extends Fragment {

    public String message;
    public boolean embedded = false; // 是否内嵌（内嵌时隐藏返回按钮与顶栏，且不显示 recent 页）

    /**
     * Tab titles in pager order; outside embedded mode index 0 is the localized recent label and
     * real categories start at index 1.
     */
    public ArrayList<String> categories = new ArrayList<>();
    // 排除集合：这些分类不在分类列表中显示
    public final HashSet<String> excludedNames = new HashSet<>();
    /**
     * Soft references to grid pages keyed by position; cleared whenever positions shift or the
     * view is destroyed.
     */
    public HashMap<Integer, SoftReference<StickerGridFragment>> fragmentCache = new HashMap<>();

    public ViewPager viewPager;
    public StickerPagerAdapter adapter;
    public PagerSlidingTabStrip tabStrip;
    
    /**
     * Handle ViewPager index adjustment after a category is removed.
     * Returns adjusted index when a category is removed before current.
     * @param currentIndex 当前选中页索引
     * @param removedIndex 被移除的分类索引
     * @param newCount 移除后的总页数
     * @return 调整后的索引，-1 表示无页
     */
    public static int clampIndex(int currentIndex, int removedIndex, int newCount) {
        if (newCount <= 0) return -1;
        int adjusted = currentIndex;
        // For example, current 3 after removing index 1 with 5 left gives 2; removing at or after
        // the current page keeps the index, and the final clamp turns current 3 after removing
        // index 3 with 3 left into 2.
        if (removedIndex < currentIndex) {
            adjusted = Math.max(0, currentIndex - 1);
        }
        // 再次夹紧，避免越界
        return Math.max(0, Math.min(adjusted, newCount - 1));
    }


    /*
     获取可展示的分类列表(排除集合过滤)
     */
    public final void loadCategories() {
        // 优先使用缓存
        if (categories.size() < 1) {
            // The cache is used only when nothing is displayed yet; a refresh is requested
            // afterwards in either case.
            List<String> cached = EmojiDataLayer.getInstance().getCachedCategories();
            if (cached != null) {
                List<String> allow = StickerUtils.excludeNames(cached, excludedNames);
                categories.clear();
                // 作为自己的tab显示recent
                if (!embedded) {
                    // The recent tab is prepended only outside embedded mode, matching the offset
                    // used when the refreshed list is compared.
                    categories.add(getContext().getResources().getString(R.string.recent));
                }
                categories.addAll(allow);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (viewPager != null && !embedded) {
                    // Selects index 1, the first real category after the recent tab.
                    viewPager.setCurrentItem(1);
                    viewPager.invalidate();
                }
            }
        }

        // 再尝试刷新
        EmojiDataLayer.getInstance().getCategories(new EmojiDataLayer.ResultListener<List<String>>() {
            @Override
            public void onProgress(String name, long len, long totalLen, int index) {

            }

            @Override
            public void onFinish(List<String> result, int lastPage) {
                // excludeNames returns an empty list for a null result, so computing this before
                // the emptiness check does not throw.
                List<String> allow = StickerUtils.excludeNames(result, excludedNames);
                // 若返回的列表为空，则保留现有缓存显示
                if (result == null || result.size() < 1) {
                    return;
                }

                // 计算前缀规则是否匹配（默认会有 "Recent"；内嵌模式不需要）
                int offset = embedded ? 0 : 1;
                boolean needUpdate = false;
                // Rebuilds when the sizes differ or either list has a name the other lacks; for
                // example, shown [recent, A, B] and allowed [A, C] match in size, but C is
                // missing, so the tabs are rebuilt.
                if (allow.size() != (categories.size() - offset)) {
                    needUpdate = true;
                } else {
                    // 新列表里的分类不在已显示列表中
                    for (String name : allow) {
                        if (categories.indexOf(name) < 0) {
                            needUpdate = true;
                            break;
                        }
                    }
                    // 已显示列表的分类不在新列表中
                    if (!needUpdate) {
                        for (int i = offset; i < categories.size(); i++) {
                            String name = categories.get(i);
                            if (allow.indexOf(name) < 0) {
                                needUpdate = true;
                                break;
                            }
                        }
                    }
                }
                if (needUpdate) {
                    // The callback can arrive after the fragment is detached, when the recent
                    // label cannot be read.
                    if (getContext() == null) {
                        return;
                    }
                    categories.clear();
                    if (!embedded) {
                        categories.add(getContext().getResources().getString(R.string.recent));
                    }
                    categories.addAll(allow);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (viewPager != null && !embedded) {
                        viewPager.setCurrentItem(1);
                        viewPager.invalidate();
                    }
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int index) {
            }
        });
    }
    /**
     * 某分类加载结果为空时，将其加入排除集合并延迟移除其tab，同时保持当前页贴合。
     */
    public void onStickerAdded(String category, List<MyStickerItem> added) {
        // Falls back to "Recent" when detached, a name shouldAddRecent also rejects.
        String recentName = getContext() != null ? getContext().getResources().getString(R.string.recent) : "Recent";
        // Continues only for an empty result in a non-recent category.
        if (!StickerUtils.shouldAddRecent(category, recentName, added)) {
            return;
        }
        // Keeps the name out of later loadCategories rebuilds and out of categories on the next
        // onCreateView.
        excludedNames.add(category);
        if (viewPager != null) {
            final ViewPager pager = viewPager;
            final StickerPagerAdapter adapterRef = adapter;
            // Deferred to the pager's message queue; the check inside drops the removal if the
            // fragment was detached or its view and adapter were rebuilt in the meantime.
            pager.post(() -> {
                if (!isAdded() || viewPager != pager || adapter != adapterRef) {
                    return;
                }
                // Looked up when the task runs, because earlier removals may have shifted the
                // index.
                int removeIndex = categories.indexOf(category);
                if (removeIndex >= 0) {
                    int currentIndex = pager.getCurrentItem();
                    categories.remove(removeIndex);
                    // Cached pages are keyed by position, which this removal has just shifted.
                    fragmentCache.clear();
                    if (adapterRef != null) {
                        adapterRef.notifyDataSetChanged();
                    }
                    // Keeps the user on the same category when an earlier tab disappears.
                    int newIndex = clampIndex(currentIndex, removeIndex, categories.size());
                    if (newIndex >= 0) {
                        pager.setCurrentItem(newIndex, false);
                    }
                }
            });
        } else {
            // Without a pager, only the list and the cache are updated.
            if (categories.remove(category)) {
                fragmentCache.clear();
            }
        }
    }

    /**
     * Reads the outer categories list directly, so every change to it is followed by
     * notifyDataSetChanged.
     */
    public class StickerPagerAdapter extends FragmentPagerAdapter {

        public StickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Nullable
        @org.jetbrains.annotations.Nullable
        @Override
        public Parcelable saveState() {
            // Returns no saved state, so this adapter writes nothing for its pages when state is
            // saved.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= 0 && position < categories.size()) {
                return categories.get(position);
            }else{
                return "";
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (position >= 0 && position < categories.size()) {
                String cata = categories.get(position);
                // Each call builds a new grid page and records a soft reference to it at this
                // position.
                final Fragment frag = StickerGridFragment.newInstance(cata, message);
                SoftReference<StickerGridFragment> ref = new SoftReference<StickerGridFragment>((StickerGridFragment) frag);
                fragmentCache.put(position, ref);

                // Marks the page as visible to the user when it is the selected one.
                if(viewPager.getCurrentItem() == position){
                    frag.setUserVisibleHint(true);
                }

                return frag;
            }else{
                return null;
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE：每次刷新都重建页面
            return -2;
        }

        @Override
        public long getItemId(int position) {
            // Pages are tagged by category rather than position, so a shifted category is not
            // reused.
            if (position >= 0 && position < categories.size()) {
                return categories.get(position).hashCode();
            }
            // Positions outside the list fall back to the position itself.
            return position;
        }

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    public StickerPagerFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 生命周期方法
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        /*
        生命周期方法：
        当fragment首次被初始化时会调用；将返回的View返回给 onViewCreated方法
         */
        View rootView = inflater.inflate(R.layout.choose_sticker_fragment,container,false);
        ImageView backBt = (ImageView)rootView.findViewById(R.id.back_bt);

        // Embedded mode hides the back button and the top bar; otherwise back pops the activity's
        // fragment back stack.
        if(embedded) {
            backBt.setVisibility(View.GONE);
            rootView.findViewById(R.id.top).setVisibility(View.GONE);
        }else {
            backBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
        // 应用排除集合
        if (categories.removeAll(excludedNames)) {
            // Applies exclusions collected while the view was gone; the cache is cleared only if
            // something was removed.
            fragmentCache.clear();
        }
        // 尝试加载/更新分类
        loadCategories();
        // On a fresh view loadCategories has run while viewPager and adapter were still null, so
        // its cached branch only filled categories; the adapter built below reads them, and the
        // asynchronous refresh can later select index 1.
        viewPager = (ViewPager)rootView.findViewById(R.id.stickerviewer);
        if(!embedded) {
            adapter = new StickerPagerAdapter(getChildFragmentManager());
        }else {
            adapter = new StickerPagerAdapter(getChildFragmentManager());
        }
        viewPager.setAdapter(adapter);

            tabStrip = (PagerSlidingTabStrip)rootView.findViewById(R.id.sticker_pst_tabs);
            // The tab strip takes its titles from the adapter's getPageTitle.
            tabStrip.setViewPager(viewPager);


        return  rootView;
    }

    @Override
    public void onDestroy() {
        /*
        生命周期方法：
        对应fragment正式销毁
         */
        super.onDestroy();

    }


    @Override
    public void onDestroyView() {
        /*
        生命周期方法：
        fragment中用于被添加到View hierarchy中的View被销毁时调用，这个方法可以被调用多次，比如fragment暂停在backstack上又显示时
         */
        super.onDestroyView();

        // With these nulled, the posted removal in onStickerAdded skips its work and later
        // category refreshes skip UI calls; categories and excludedNames remain for the next
        // onCreateView.
        viewPager = null;
        adapter = null;
        tabStrip = null;
        fragmentCache.clear();
    }
}
