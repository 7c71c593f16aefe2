/*
 * Brings a RecyclerView adapter's backing list into line with a new list, editing it in place and
 * sending range notifications. An empty new list clears the old one, and an empty old list is
 * simply filled. Otherwise items are compared by position over the shared length, runs of changed
 * positions are collected, and the tail is appended or removed. Moves are never detected. When
 * both lists hold fewer than 500 items the work runs on the calling thread. Larger lists are
 * compared on a background thread against a snapshot and applied on the main thread unless the
 * token has been cancelled.
 */
package ui.viewstack;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.ValuePair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.CancelToken;
import app.util2.ListUtils;
import app.util2.ThreadPools;

public class ListDiffer {

    /**
     * A single thread, so large comparisons run one at a time in submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static <T> void applyDiff(final RecyclerView.Adapter adapter,
                                      final List<T> oldList,
                                      final CancelToken anchor,
                                      final List<T> newList,
                                      final Comparator<T> comparator) {
        // 新列表为空，相当于列表清空
        // 直接刷新
        if (newList == null || newList.size() < 1) {
            if (newList != oldList) {
                // 外面如果传的是同一个 list，可能会存在问题
                // 这里简单处理下
                oldList.clear();
            }
            adapter.notifyDataSetChanged();

            return;
        }


        // 第一次显示
        // 直接通知数据更新
        if (oldList.size() < 1) {
            oldList.addAll(newList);
            adapter.notifyDataSetChanged();

            return;
        }

        // 列表较小时，直接在当前线程计算并更新
        if(oldList.size() < 500 && newList.size() < 500){
            DiffResult<T> diffResult = computeDiff(oldList, newList, comparator);

            diffResult.dispatchTo(adapter);
        }
        else {
            // 如果列表比较大，则放到子线程计算
            final List<T> snapshot = new ArrayList<>(oldList);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // 此处计算差异比较耗时，只修改快照数据
                    final DiffResult<T> diffResult = computeDiff(snapshot, newList, comparator);

                    // 上述的计算期间，在子线程可以被取消
                    if (anchor.checkCancelled()) {
                        return;
                    }

                    // 回到主线程进行 ui 更新
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // 此处可被取消
                            if (anchor.checkCancelled()) {
                                return;
                            }

                            // Copies each changed half-open range from newList into the real list.
                            // A new DiffResult built over that list then handles the tail and the
                            // notifications.
                            for (ValuePair<Integer, Integer> change : diffResult.changes) {
                                for (int i = change.a; i < change.b; i++) {
                                    oldList.set(i, newList.get(i));
                                }
                            }
                            new DiffResult<>(diffResult.changes, oldList, newList).dispatchTo(adapter);
                        }
                    });
                }
            });
        }
    }

    /**
     * Compares positions 0 to minCount-1 and records half-open ranges [a, b) of changed positions.
     * Each changed item is copied into oldList at once. An item counts as changed when the
     * references differ and there is no comparator or the comparator returns non-zero. Example:
     * old A,B,C,D,E against new A,X,Y,D,Z. At i=1 the range (1,2) is added, at i=2 it grows to
     * (1,3), and at i=4 the last end 3 is not 4, so (4,5) is added.
     */
    public static <T> DiffResult<T> computeDiff(List<T> oldList, List<T> newList, Comparator<T> compr) {
        int minCount = Math.min(oldList.size(), newList.size());
        int changeStart = -1;

        // 累积了新数据改变范围，需要更新的区间
        List<ValuePair<Integer, Integer>> changes = new ArrayList<>();

        for(int i = 0; i < minCount; i++){
            T oldI = oldList.get(i);
            T newI = newList.get(i);

            // 对象引用不同，且没有比较器或比较结果不相等
            boolean itemChanged = oldI != newI && (compr == null || compr.compare(oldI, newI) != 0);
            if(itemChanged){
                // 更新内存数据
                oldList.set(i, newI);

                // 累积变化范围
                if(changeStart == -1){
                    changeStart = i;
                    changes.add(new ValuePair<>(changeStart, changeStart + 1));
                }
                else if(changes.get(changes.size() - 1).b == i){
                    // 区间是连续的
                    changes.get(changes.size() - 1).b += 1;
                }
                else {// 一旦区间不连续，则开启新的区间记录
                    changeStart = i;
                    changes.add(new ValuePair<>(changeStart, changeStart + 1));
                }
            }
        }

        return new DiffResult<>(changes, oldList, newList);
    }

    public static class DiffResult<T> {
        public final List<ValuePair<Integer, Integer>> changes;
        public final List<T> oldList;
        public final List<T> newList;

        public DiffResult(List<ValuePair<Integer, Integer>> changes, List<T> oldList, List<T> newList) {
            this.changes = changes;
            this.oldList = oldList;
            this.newList = newList;
        }

        /**
         * Expects oldList to already hold the changed items. It notifies each range with count
         * b-a, then aligns the length. Example: old size 5 and new size 3 give minCount 3, so
         * positions 3 and 4 are removed and notifyItemRangeRemoved(3, 2) is sent.
         */
        public void dispatchTo(RecyclerView.Adapter adapter) {
            int minCount = Math.min(oldList.size(), newList.size());

            // 通知局部的数据变化
            for (ValuePair<Integer, Integer> change : changes) {
                adapter.notifyItemRangeChanged(change.a, change.b - change.a);
            }

            if (newList.size() > oldList.size()) {
                // A view over newList's extra tail. addAll copies it into oldList, and its size is
                // the insertion count.
                List<T> sub = newList.subList(minCount, newList.size());

                // 追加内存数据
                oldList.addAll(sub);

                // list 增长
                // 通知新增数据
                adapter.notifyItemRangeInserted(minCount, sub.size());
            } else if (newList.size() < oldList.size()) {
                int subCount = oldList.size() - minCount;
                ListUtils.removeRange(oldList, minCount, subCount);

                // list 下降
                // 内存已更新，通知移除的数据
                adapter.notifyItemRangeRemoved(minCount, subCount);
            }
        }
    }
}
