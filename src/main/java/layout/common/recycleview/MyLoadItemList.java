/*
 * Drives a PullLoadMoreRecyclerView that shows a paged list held in items. setupView sets the
 * layout, adapter, spacing and a LoadMoreListener, then starts the first refresh either after the
 * first layout, when itemWidth sets the span count, or after 500 ms. Pages come back through
 * ItemCallback.requestPage and the refresh and load-more tasks, which call updateData and move
 * offset. ItemAdapter binds each row through callback.bindItem and tracks live holders weakly. It
 * raises binding during a bind, so removals asked for then are posted to the main thread. The
 * other methods add, replace, remove and re-notify single items by equality or predicate.
 */
package layout.common.recycleview;

import android.content.Context;
import android.view.ViewTreeObserver;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.async.Predicate;
import app.apprentice.UserDataLayer;
import app.recycler2.CommonViewHolder;
import app.select.SpacingDecoration;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import app.util2.ThreadPools;
import app.callback.ActionCallback;
import ui.viewstack.ListDiffer;

import com.elrirel.R;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.network.HttpManage;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MyLoadItemList<T> {
public Context context;
    public int itemLayoutId;
    /**
     * Holds one of LAYOUT_LIST, LAYOUT_REC or LAYOUT_STACK. setupView reads it once, so it must be
     * set before setupView runs, as the constructors do.
     */
    public int layoutType = LAYOUT_LIST;
    /**
     * A simpler loading contract: the implementation reports a page through success or a failure
     * through error.
     */
    public interface PageLoader<T>
    {
        void fetchPage(boolean isFirst,int offset,int pagesize,ActionCallback<List<T>> success,ActionCallback<Exception> error);
    }
    /**
     * Adapts a PageLoader to ItemCallback.requestPage. Subclasses still have to supply bindItem.
     */
    public abstract static class LoaderCallbackAdapter<T> implements ItemCallback<T>
    {
        public PageLoader<T> loader;
        public LoaderCallbackAdapter(PageLoader loader){
             this.loader =loader;
        }
        @Override
        public void requestPage(boolean isFirstPage, int offset, int pagesize, UserDataLayer.ResultCallback<MyHttpReturnValue<List<T>>> callback) {
              loader.fetchPage(isFirstPage, offset, pagesize, new ActionCallback<List<T>>() {
                  @Override
                  public void doAction(List<T> value) {
                      // A loaded page is wrapped in a MyHttpReturnValue marked OK, so the result
                      // callback gets the same shape as a network response.
                      MyHttpReturnValue<List<T>> ret =new MyHttpReturnValue<>();
                      ret.setStatusOK();
                      ret.value =value;
                      callback.onSuccess(ret);

                  }
              }, new ActionCallback<Exception>() {
                  @Override
                  public void doAction(Exception value) {
                      // Any exception becomes a Fail status whose statusdesc is the exception
                      // message. RefreshFailureTask shows that message in its toast.
                      TYJsonStatusRes  ret= TYJsonStatusRes.fromeTYNetworkStatus(HttpManage.eTYNetworkStatus.Fail);
                      ret.statusdesc =value.getMessage();
                      callback.onError(ret);
                  }
              });
        }
    }
    @IntDef({LAYOUT_LIST,LAYOUT_REC,LAYOUT_STACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutType{}
    /**
     * Each constructor sets this to forward lists into onDataLoaded.
     */
    public ActionCallback<List<T>> dataConsumer;
    public ItemCallback<T> callback;
    public List<T> items = new ArrayList<>();
    /**
     * When true, setupView starts the first refresh by itself.
     */
    public boolean autoRefresh =true;
    /**
     * Offset of the last page applied. A refresh resets it to 0 and a non-empty load-more page
     * advances it.
     */
    public int offset =0;
    public int pageSize = 20;
    /**
     * Target column width in pixels. Above 0, the span count is derived from the measured width;
     * otherwise getSpanCount is used.
     */
    public int itemWidth =-1;

    /**
     * True only while convert is binding a row. removeItem and removeItemIf check it and defer
     * themselves.
     */
    public boolean binding=false;
    /**
     * Token of the latest diff started by updateWithDiff, kept so the next call can cancel it.
     */
    public CancelToken diffTask;
     /**
      * Column count for the grid and staggered layouts. It is public and not final, so a subclass
      * can override it.
      */
     public int getSpanCount()
    {
        return 2;
    }
    public interface ItemCallback<T>
    {
        void requestPage(boolean isFirstPage,int offset,int pagesize, UserDataLayer.ResultCallback<MyHttpReturnValue<List<T>>> callback);
        void bindItem(CommonViewHolder holder, T item, int position);
    }
    /**
     * Uses LAYOUT_LIST, auto refresh and no itemWidth, so setupView takes the delayed-refresh
     * path.
     */
    public MyLoadItemList(Context context, PullLoadMoreRecyclerView view,
                          int itemLayoutId, ItemCallback<T> callback){
        this.pullView =view;
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.callback = callback;
        dataConsumer = new ActionCallback<List<T>>() {
            @Override
            public void doAction(List<T> ret) {
                onDataLoaded(ret);
            }
        };
        setupView();
    }
    public boolean showDivider = false;
    public void clear()
    {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void notifyItem(T item)
    {
        // indexOf uses equals, so only the first equal item is re-notified; an item not in the
        // list is ignored.
        int pos =items.indexOf(item);
        if(pos>=0)
            adapter.notifyItemChanged(pos);
    }
    /**
     * Row adapter built over items. convert wraps each bind so that holders and binding stay
     * correct.
     */
    public class ItemAdapter extends com.zhy.adapter.recyclerview.CommonAdapter<T> {
        @Override
        public void convert(CommonViewHolder holder, T t, int position) {
            binding = true;
            // The finally block resets binding even when bindItem throws; otherwise later removals
            // would keep being deferred.
            try {
                addHolder(holder);
                callback.bindItem(holder, t, position);
            }finally {
                binding = false;
            }
        }

        @Override
        public void onViewRecycled(@NonNull CommonViewHolder holder) {
            super.onViewRecycled(holder);
            // Drops this holder, and any cleared references, from holders.
            removeHolder(holder);
            if(callback instanceof ItemRecycleCallback)
            {
                // The position can be NO_POSITION (-1), or past the end after removals. The bounds
                // check then skips onItemRecycled.
                int position = holder.getBindingAdapterPosition();
                if(position>=0 && position<getDatas().size()) {
                    T t = getDatas().get(position);
                    ((ItemRecycleCallback<T>) callback).onItemRecycled(holder, t);
                }
            }
        }

        public ItemAdapter(){
            super(context,itemLayoutId,items);
        }
    }
    /**
     * Starts a refresh if none is running, then calls refresh() on the view.
     */
    public void finishLoading(){
        if(!pullView.isRefresh())
        {
            pullView.setIsRefresh(true);
            pullView.setRefreshing(true);
        }
        pullView.refresh();
    }

    public void onDataLoaded(List<T> ret){

        // Runs on the UI thread because it touches the adapter. A null or empty list triggers a
        // refresh through finishLoading. A non-empty list only re-notifies rows already present by
        // equality and adds nothing.
        ThreadPools.runOnUiThread(  new Runnable() {
            @Override
            public void run() {
                if(ret==null ||ret.size()<1)
                {
                    finishLoading();
                    return;
                }
                for(T item:ret){
                      notifyItem(item);
                }
            }
        });
    }

    public PullLoadMoreRecyclerView pullView;
    public ItemAdapter adapter;

    public void setupView()
    {

        pullView.setPullRefreshEnable(true);
        pullView.setFooterViewText(context.getString(R.string.loading));
        pullView.setPushRefreshEnable(true);
        if(layoutType == LAYOUT_REC)
        pullView.setGridLayout(getSpanCount());
        else if(layoutType==LAYOUT_STACK)
            pullView.setStaggeredGridLayout(getSpanCount());
        else
            pullView.setLinearLayout();

        adapter =new ItemAdapter();
        pullView.setAdapter(adapter);
        pullView.setItemAnimator(null);
        // This is 4 dp in pixels, truncated: density 2.75 gives 11.
        int margin = (int) (AppUtils.getDensity()*4);
        pullView.f(
                new SpacingDecoration(margin,margin)

        );
        if(showDivider) {
            pullView.f(
                    new DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

            );
        }
        // From here on, every gesture from the view goes through a LoadMoreListener that holds
        // this list.
        pullView.setOnPullLoadMoreListener(new LoadMoreListener(this));

        // With a width target, the first refresh waits for layout, when the measured width is
        // known.
        if(itemWidth>0) {
            pullView.getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // The listener is removed first, so the span calculation and
                                // refresh run only on the first layout pass.
                                pullView.getRecyclerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // Example: width 1080 with itemWidth 300 gives floor(3.6) = 3
                                // columns. A width under 300 gives 0, which is raised to 1.
                                int count = (int) Math.floor(pullView.getRecyclerView().getMeasuredWidth() / (float) itemWidth);
                                if (count <= 0)
                                    count = 1;
                                if (layoutType == LAYOUT_REC) {
                                    // LAYOUT_LIST keeps its linear manager and ignores count.
                                    GridLayoutManager lm = (GridLayoutManager) pullView.getRecyclerView().getLayoutManager();
                                    lm.setSpanCount(count);
                                } else if (layoutType == LAYOUT_STACK) {
                                    ((StaggeredGridLayoutManager) pullView.getRecyclerView().getLayoutManager()).setSpanCount(count);

                                }
                                // Refresh is posted so it runs after the new span count has taken
                                // effect. isRefresh() being false means no refresh is already in progress.
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!pullView.isRefresh()) {
                                            if (autoRefresh) {
                                                pullView.setIsRefresh(true);
                                                pullView.setRefreshing(true);
                                                pullView.refresh();
                                            }
                                        }
                                    }
                                });

                            } catch (Exception ex) {
                                // An exception here is only logged; if it comes before the post,
                                // no automatic refresh is started.
                                AppLogger.error("loadlist", ex);
                            }
                        }
                    }
            );
        }
        else {
            // Without itemWidth, the first refresh runs 500 ms later on the main thread. The
            // isRefresh check keeps it from starting while a refresh is already running.
            ThreadPools.postOnMainWithDelay(new Runnable() {
                @Override
                public void run() {
                    if (!pullView.isRefresh()) {

                        if (autoRefresh) {
                            pullView.setIsRefresh(true);
                            pullView.setRefreshing(true);
                            pullView.refresh();
                        }
                    }
                }
            },500);
        }
    }


    public MyLoadItemList(Context context, PullLoadMoreRecyclerView view,
                          int itemLayoutId, @LayoutType int layoutType,boolean autoRefresh, ItemCallback<T> callback){
        this.pullView = view;
        this.autoRefresh =autoRefresh;
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.callback = callback;
        this.layoutType =layoutType;
        dataConsumer = new ActionCallback<List<T>>() {
            @Override
            public void doAction(List<T> ret) {
                onDataLoaded(ret);
            }
        };
        setupView();
    }

    public MyLoadItemList(Context context, PullLoadMoreRecyclerView view, int itemLayoutId, @LayoutType int layoutType, int width, boolean autoRefresh, ItemCallback<T> callback){

        this.pullView =view;
        this.autoRefresh =autoRefresh;
        this.itemWidth =width;
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.callback = callback;
        this.layoutType =layoutType;
        dataConsumer = new ActionCallback<List<T>>() {
            @Override
            public void doAction(List<T> ret) {
                onDataLoaded(ret);
            }
        };
        setupView();
    }


    /**
     * Offset 0 replaces the whole list, and a null list just clears it. Any other offset appends
     * at the end whatever its value: with 20 items and a page of 20, rows 20 to 39 are announced
     * as inserted. A null page at a non-zero offset changes nothing.
     */
    public void updateData( int offset,List<T> list)
    {

        if(offset==0) {
            items.clear();
            if(list!=null)
                items.addAll(list);
            adapter.notifyDataSetChanged();
        }else
        {
            int pos =items.size();
            if(list!=null) {
                items.addAll(list);
                adapter.notifyItemRangeInserted(pos,list.size());
            }
        }
    }

    /**
     * Holds weak references to bound holders, so forEachHolder can reach rows without this list by
     * itself keeping them reachable.
     */
    public List<WeakReference<CommonViewHolder>> holders =new ArrayList<>();
    public void addHolder(CommonViewHolder holder){
        // Compares referents by identity, so a holder bound again is stored only once.
        int pos = ListUtils.indexOf(holders, new Predicate<Boolean, WeakReference<CommonViewHolder>>() {
            @Override
            public Boolean Func1(WeakReference<CommonViewHolder> item) {
                return item.get()==holder;
            }
        });
        if(pos>=0)
            return;
        holders.add(new WeakReference<>(holder));
    }
    public void replaceItem(T item,Predicate<Boolean, T> condition)
    {
            int pos = indexOfItem(condition);
            if (pos >= 0) {
                // Replaces only the first match; if none matches, nothing happens.
                items.set(pos, item);
                adapter.notifyItemChanged(pos);
            }
    }
    public void refreshItem(Predicate<Boolean, T> condition)
    {
        int pos = indexOfItem(condition);
        if (pos >= 0) {
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * 添加或更新元素
     * @param item 要添加或更新的元素
     * @param top 如果需要添加是否要添加到顶部
     * @param condition 判断元素是否相等的条件
     */
    public void addOrUpdate(T item, boolean top, Predicate<Boolean, T> condition)
    {
        // Example: with no match and top true, the item is inserted at 0 and position 0 is
        // notified. A match is overwritten in place and notified as changed.
        int pos =indexOfItem(condition);
        if(pos<0)
        {
            if(top)
            {
                pos = 0;
                items.add(0,item);
            }
            else {
                pos = items.size();
                items.add(item);
            }
            adapter.notifyItemInserted(pos);
        }else {
            items.set(pos, item);
            adapter.notifyItemChanged(pos);
        }

    }
    public int indexOfItem(Predicate<Boolean, T> condition)
    {

        // A linear scan that returns the first matching index, or -1.
        int index =0;
        for(T item:items){
            if(condition.Func1(item))
                return index;
            index++;
        }
        return -1;
    }

    /**
     * Runs the action on every bound holder that has not been collected yet.
     * @param action called once per live holder
     */
    public void forEachHolder(ActionCallback<CommonViewHolder> action)
    {
        for(WeakReference<CommonViewHolder> item:holders){
            CommonViewHolder holder =item.get();
            if(holder!=null)
                action.doAction(holder);
        }

    }


    public void removeHolder(CommonViewHolder holder){
        // Also prunes references whose holders were collected, so dead entries do not pile up.
        ListUtils.removeAllMatching(holders, new Predicate<Boolean, WeakReference<CommonViewHolder>>() {
            @Override
            public Boolean Func1(WeakReference<CommonViewHolder> item) {
                return item.get() ==null || item.get()==holder;
            }
        });
    }
    public void removeItem(T item)
    {
        // While a row is binding, the removal is posted to the main thread and retried, so items
        // and the adapter change only after convert returns.
        if(binding)
        {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    removeItem(item);
                }
            });
            return;
        }
        // Removes only the first item equal to the argument.
        int pos =items.indexOf(item);
        if(pos>=0) {
            items.remove(pos);
            adapter.notifyItemRemoved(pos);
        }
    }
    public void removeItemIf(Predicate<Boolean, T> predicate)
    {
        if(binding)
        {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    removeItemIf( predicate);
                }
            });
            return;
        }
        // Removes only the first item that matches the predicate, not all of them.
        int index = indexOfItem(predicate);
        if(index>=0) {
            items.remove(index);
            adapter.notifyItemRemoved(index);
        }
    }
    public static final int LAYOUT_LIST=0;
    public static final int LAYOUT_REC =1;
    public static final int LAYOUT_STACK =2;

    /**
     * Diffs the new items against the current ones, cancelling any diff still running.
     * @param newItems the items to show
     * @param comparer compares old and new items
     */
    public void updateWithDiff(List<T> newItems, Comparator<T> comparer) {
        // The older token is cancelled and replaced, so each call leaves one live token to hand to
        // ListDiffer.
        if(diffTask!=null)
            diffTask.cancel();
        CancelToken cancelToken =new CancelToken();
        this.diffTask =cancelToken;
        ListDiffer.applyDiff(adapter,items,cancelToken,newItems,comparer);
    }
    /**
     * An item callback that also wants to know when a row's holder is recycled. ItemAdapter checks
     * for it with instanceof.
     */
    public static interface ItemRecycleCallback<T> extends ItemCallback<T>
    {
        void onItemRecycled(CommonViewHolder holder,T item);
    }
}
