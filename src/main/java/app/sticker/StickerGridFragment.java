/*
 * Shows one sticker category as a four-column grid and loads its data through the EmojiDataLayer
 * singleton. When onCreateView first builds the view, it runs initLoading, which adds a load-more
 * scroll listener and calls loadItems. loadItems fills items from used stickers for the recent
 * tab, or from the first batch of category stickers otherwise. Later scrolls call requestStickers
 * to append pages of 40. The fields page, loadingPage, pendingRequest and items are shared by
 * these calls, and onDestroy cancels the tracked request and the recent-update subscription. A
 * tapped sticker is marked used, dispatched under message, and the fragment pops the back stack.
 */
package app.sticker;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.select.SpacingDecoration;
import app.util2.AppLogger;
import app.util2.AppUtils;

import analytics.EventBus;
import analytics.NotificationCenter;

import colorpicker.StickerAdapter;

import com.elrirel.OnRcvScrollListener;
import com.elrirel.R;
import com.elrirel.data.MyStickerItem;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.network.HttpManage;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 单个页签的贴纸网格页。
 * 依赖 EmojiDataLayer 获取最近/宫格数据，由 recyclerview 适配展示。
 */
public class StickerGridFragment extends Fragment{

    public RecyclerView recyclerView;
    public StickerAdapter adapter;
    public LinearLayout progressLayout;
    public String category;
    /**
     * Index of the last page that finished loading; loadItems starts from it and load-more asks
     * for page + 1.
     */
    public int page = 0;
    /** 正在加载的页码，-1 表示空闲 */
    public int loadingPage = -1;
    /**
     * Backing list handed to the adapter; it is null while loadItems is reloading, which makes
     * requestStickers skip appending.
     */
    public List<MyStickerItem> items;
    /**
     * Event name passed to EventBus when a sticker is picked; when it is null nothing is
     * dispatched.
     */
    public String message;
    public View rootView;
    public String recentLabel;
    /**
     * Handle returned by getHotStickers for the paging request in flight, kept so a newer request
     * or onDestroy can cancel it.
     */
    public Object pendingRequest;

    public StickerGridFragment() {

    }

    /**
     * Copies the arguments straight into fields rather than into a Bundle, so after recreation
     * they come back only through the keys written in onSaveInstanceState and read in onCreate.
     */
    public static StickerGridFragment newInstance(String category,String message) {
    /*
      用于创建一个新的Fragment实例，并初始化传递的参数为Fragment的成员变量。这种方式允许在创建Fragment时传递数据，
      而不需要在Fragment创建之前手动设置成员变量
     */
        StickerGridFragment fragment = new StickerGridFragment();
        fragment.category = category;
        fragment.message = message;
        TextUtils.isEmpty(category);
        return fragment;
    }

    public void recordRecent( MyStickerItem item){
        // The item must be non-null, because its imageUrl is read whenever a message is set.
        if(message != null){
            EventBus.INSTANCE.dispatch(message,item.imageUrl);
        }
    }

    public final boolean isRecentCategory() {
        if (category == null) return false;
        // Matches the literal "Recent" and the localized label. recentLabel is set in
        // onCreateView, before initLoading first runs.
        return category.equals("Recent") || (recentLabel != null && category.equals(recentLabel));
    }

    public static List<MyStickerItem> filterStickers(List<? extends MyStickerItem> list) {
        return StickerUtils.filterValid(list);
    }

    public final void requestStickers(final int requestPage, boolean replace, String targetCategory) {
        // Drops load-more while any page is loading; a request for page 0 always goes through and
        // replaces the one in flight.
        if (loadingPage != -1 && requestPage != 0) return;
        if (pendingRequest != null) {
            // Only the tracked paging request is cancelled; the request made by loadItems is never
            // stored here.
            EmojiDataLayer.getInstance().cancelRequest(pendingRequest);
        }
        // Recorded before the call so repeated onLoadMore events during the request hit the guard
        // above.
        loadingPage = requestPage;
        pendingRequest = EmojiDataLayer.getInstance().getHotStickers(requestPage, 40, replace, targetCategory, new EmojiDataLayer.ResultListener<List<MyStickerItem>>() {
            @Override
            public void onProgress(String name, long len, long totalLen, int index) {

            }

            @Override
            public void onFinish(List<MyStickerItem> result, int lastPage) {
                List<MyStickerItem> filtered = filterStickers(result);
                pendingRequest = null;
                // page advances even when the filtered result is empty, so the next scroll asks
                // for the following page.
                page = requestPage;
                loadingPage = -1;
                // Appends only after loadItems has produced a list; for example, 40 existing items
                // plus 12 new stickers notify insertions at positions 40 through 51, before the
                // adapter gets the grown list.
                if(items != null && !filtered.isEmpty()){
                    // 分页追加加载到 RecyclerView
                    int old = items.size();
                    items.addAll(filtered);
                    for(int i=0;i<filtered.size();i++){
                        adapter.notifyItemInserted(old + i);
                    }
                    adapter.setStickers(items);
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int index) {
                // Clearing both fields lets the next scroll retry the same page, because page was
                // not advanced.
                loadingPage = -1;
                pendingRequest = null;
                // 失败时的 UI 提示
                if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                    String msg = EmojiDataLayer.getInstance().statusMessage(status);
                    if (ex != null) {
                        msg = msg + "\n";
                        msg = msg + ex.getMessage();
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public Object listenerHandle;
    public final void loadItems(){
        // Cleared first so that a paging result arriving during the reload is not appended to the
        // old list.
        items = null;
        if(isRecentCategory()){
            // 最近使用的贴纸
            EmojiDataLayer.getInstance().getUsedStickers(new EmojiDataLayer.ResultListener<List<MyStickerItem>> (){
                @Override
                public void onProgress(String name, long len, long totalLen, int index) {

                }

                @Override
                public void onFinish(List<MyStickerItem> result, int lastPage) {
                    items = filterStickers(result);
                    // The adapter is normally created in onCreateView; this branch only builds one
                    // if it is missing.
                    if (adapter == null) {
                        // 0x000000 has zero alpha, so this color is fully transparent.
                        recyclerView.setBackgroundColor(0x000000);
                        adapter = new StickerAdapter(getContext(), items);
                        recyclerView.setAdapter(adapter);
                    }
                    // 刷新数据
                    adapter.setStickers(items);
                    adapter.notifyDataSetChanged();
                    // Returns to the top after each reload, except when the list is empty.
                    if (items.size() > 0) {
                        recyclerView.scrollToPosition(0);
                    }
                }

                // Failures of the used-sticker query are ignored, leaving items null.
                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int index) {

                }
            });
            return;
        }
        // 分类贴纸：从当前页开始加载
        EmojiDataLayer.getInstance().getHotStickers(page, 40, true,category,new EmojiDataLayer.ResultListener<List<MyStickerItem>> () {
            @Override
            public void onProgress(String name, long len, long totalLen, int index) {

            }

            @Override
            public void onFinish(List<MyStickerItem> result, int lastPage) {
                // 过滤无效贴纸
                List<MyStickerItem> filtered = filterStickers(result);
                items = filtered;
                // Every category result is reported to the parent pager, which drops the tab when
                // the filtered list is empty and the category is not the recent one.
                Fragment parent = getParentFragment();
                if (parent instanceof StickerPagerFragment) {
                    ((StickerPagerFragment) parent).onStickerAdded(category, items);
                }
                if (adapter == null) {
                    recyclerView.setBackgroundColor(0x000000);
                    adapter = new StickerAdapter(getContext(), items);
                    recyclerView.setAdapter(adapter);

                }
                // 刷新数据
                adapter.setStickers(items);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int index) {
                // 失败时的 UI 提示
                if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                    String msg = EmojiDataLayer.getInstance().statusMessage(status);
                    if (ex != null) {
                        msg = msg + "\n";
                        msg = msg + ex.getMessage();
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Called once from onCreateView; recent-update notifications call loadItems instead.
     */
    public void initLoading(){
        OnRcvScrollListener mOnScrollListener = new OnRcvScrollListener();
        // Each near-end scroll requests page + 1 through requestStickers, whose loadingPage guard
        // drops repeats.
        mOnScrollListener.setLoadMoreListener(new OnRcvScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 加载下一页
                final int nextPage = page + 1;
                requestStickers(nextPage, false, category);
            }
        });
        // Adding this again would register a second load-more listener on the same list.
        recyclerView.addOnScrollListener(mOnScrollListener);
        loadItems();
    }
    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    public void subscribeRecentUpdates(){
        // 收到 AddRecentSticker 通知时重新加载
        listenerHandle = NotificationCenter.observe("AddRecentSticker", new NotificationCenter.NamedObserver() {
            @Override
            public void onNotification(String name, Map<String, Object> info) {
               loadItems();
            }
        });
    }
    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // 生命周期方法
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
           // These keys match the ones written in onSaveInstanceState.
           category = savedInstanceState.getString("cata");
           message =savedInstanceState.getString("message");
            AppLogger.error("STicker", "restored view:%s,mesage:%s",category, message);
        }
    }
    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
        /*
        生命周期方法：
        当fragment首次被初始化时会调用；将返回的View返回给 onViewCreated方法
         */
        // recent 标签, set before initLoading first runs
        recentLabel = getContext().getResources().getString(R.string.recent);
        // rootView outlives view destruction, so a recreated view reuses the same hierarchy,
        // adapter and listeners and does not load again.
        if(this.rootView == null){
            this.rootView = inflater.inflate(R.layout.recycle_view_layout,container,false);
            recyclerView = rootView.findViewById(R.id.recyclerview);
            progressLayout = rootView.findViewById(R.id.progressLinerLayout);
            progressLayout.setVisibility(View.GONE);
            recyclerView.setHasFixedSize(true);
            int displayColumn = 4;
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), displayColumn);
            recyclerView.setLayoutManager(mLayoutManager);
            // 条目间距
            int spacing = AppUtils.scaleByDensity(2);
            recyclerView.addItemDecoration(new SpacingDecoration(spacing, spacing));
            // 添加点击监听器以处理点击事件
            this.adapter = new StickerAdapter(getContext(), items);
            adapter.setItemClickListener(new StickerAdapter.StickerItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Only a null list, a negative position or a null view are rejected; any other
                    // position is assumed to lie within items.
                    if (items == null || position < 0) return;
                    if (view == null) return;
                    MyStickerItem item = items.get(position);
                    EmojiDataLayer.getInstance().markStickerUsed(item, "");
                    recordRecent(item);
                    // Picking a sticker closes the picker by popping the back stack.
                    getFragmentManager().popBackStack();
                }
            });
            recyclerView.setAdapter(adapter);
            initLoading();
            // recent 页订阅更新
            if(category.equals(recentLabel)){
                // Subscribes only when category equals the localized recent label, so a category
                // of the literal "Recent" is not subscribed, although isRecentCategory treats it
                // as recent.
                subscribeRecentUpdates();
            }
        }

        // 背景
        recyclerView.setBackgroundColor(getResources().getColor(R.color.assist_base_black));
        return rootView;
    }


    @Override
    public void onDestroy() {
        /*
        生命周期方法：
        对应fragment正式销毁
         */
        super.onDestroy();
        // listenerHandle is set only when subscribeRecentUpdates ran.
        if (listenerHandle != null) {
            NotificationCenter.unsubscribe(listenerHandle);
        }
        if (pendingRequest != null) {
            EmojiDataLayer.getInstance().cancelRequest(pendingRequest);
            pendingRequest = null;
        }
        // Expects onCreateView to have run, since adapter and recyclerView are used without null
        // checks.
        adapter.setItemClickListener(null);
        recyclerView.setAdapter(null);
    }
    @Override
    public void onSaveInstanceState(@NonNull @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored because newInstance does not use arguments; onCreate reads the same keys back.
        outState.putString("cata", category);
        outState.putString("message",message);
        AppLogger.error("STicker", "restored view:%s,mesage:%s",category, message);
    }
    @Override
    public void onViewStateRestored(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }
}
