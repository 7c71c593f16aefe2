/*
 * Static helpers that search, compare, slice, join and remove from Lists, using predicates whose
 * Func1 returns a Boolean. The removal helpers change the caller's list in place and report how
 * many elements they removed. forEach and removeAllMatching walk by index and advance only when
 * the element at the current index stays where it was, so removing elements during the walk skips
 * none. An empty result from slice is the shared scratchList. The second group forwards to the
 * first under other names.
 */
package app.util2;

import app.callback.ActionCallback;
import app.async.Predicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class ListUtils {
    public final static ArrayList scratchList = new ArrayList();

    public static <T> boolean hasDuplicates(List<T> list) {
        final HashSet<T> set = new HashSet<T>();
        // Works by removing every repeat through removeAllMatching. The set keeps the first
        // occurrence of each value, so the caller's list ends up without duplicates, and any
        // removal means a duplicate existed. Example: [a, b, a, c, b] becomes [a, b, c] and the
        // method returns true.
        int changed = removeAllMatching(list, new Predicate<Boolean, T>() {
            @Override
            public Boolean Func1(T t) {
                if (set.contains(t)) {
                    return true;
                } else {
                    set.add(t);
                    return false;
                }
            }
        });
        return changed > 0;
    }

    public static <T> ArrayList<T> getScratchList() {
        scratchList.clear();
        return scratchList;
    }

    public static <T> boolean listsEqual(List<T> thisList, List<T> otherList) {
        if (thisList == null && otherList == null) {
            return true;
        } else if (thisList != null
                && otherList != null
                && thisList.size() == otherList.size()) {
            // Reached only when both lists are non-null and the same size. Elements are compared
            // pair by pair with Objects.equals, so two null elements match.
            for (int i = 0; i < thisList.size(); i++) {
                if (!Objects.equals(thisList.get(i), otherList.get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A negative start or count is treated as 0, and the end is capped at the list size. Example:
     * slicing a 5-element list from 3 with count 4 copies indices 3 and 4. An empty result is the
     * shared scratch list, which the next getScratchList call clears.
     */
    public static <T> List<T> slice(List<T> list, int start, int count) {
        start = Math.max(start, 0);
        count = Math.max(count, 0);

        if (count == 0 || list.size() <= start) {
            return getScratchList();
        }
        ArrayList<T> result = new ArrayList<T>(count);
        for (int i = start, iend = Math.min(count + start, list.size()); i < iend; ++i) {
            result.add(list.get(i));
        }

        return result;
    }

    public static <T> int indexOf(List<T> list, Predicate<Boolean, T> pred) {
        if (null == list) {
            return -1;
        }
        int ix = 0;
        for (T t: list) {
            if (pred.Func1(t)) {
                return ix;
            }
            ix++;
        }
        return -1;
    }

    public static <T> T findFirst(List<T> list, Predicate<Boolean, T> pred) {
        if (null == list) {
            return null;
        }
        for (T t: list) {
            if (pred.Func1(t)) {
                return t;
            }
        }
        return null;
    }

    public static <T> void forEach(List<T> list, ActionCallback<T> callback) {
        if(list == null || list.isEmpty()) {
            return;
        }

        // i advances only when the element just handled is still the same object at index i. If
        // the callback removed it, the next element has shifted into i and is handled on the next
        // pass.
        int i = 0;
        do {
            T expected = list.get(i);
            callback.doAction(expected);
            if(i < list.size() && list.get(i) == expected) {
                i++;
            }
        } while (i < list.size());
    }

    /**
     * Removes by position rather than by value, so only the matched occurrence is removed even if
     * an equal element sits earlier. Returning straight after the removal means the loop's
     * iterator is never advanced again.
     */
    public static <T> T removeFirstMatch(List<T> list, Predicate<Boolean, T> pred) {
        if (null == list || list.isEmpty()) {
            return null;
        }
        int position = 0;
        for (T t: list) {
            if (pred.Func1(t)) {
                list.remove(position);
                return t;
            }
            ++position;
        }
        return null;
    }

    /**
     * The result is the drop in size. Example: [1, 2, 3, 4] with an "is even" test removes 2 and
     * 4, leaves [1, 3] and returns 2. A null or empty list returns 0 without calling the
     * predicate.
     */
    public static <T> int removeAllMatching(List<T> list, Predicate<Boolean, T> pred) {
        if (null == list || list.isEmpty()) {
            return 0;
        }
        int originalSize = list.size();
        int i = 0;
        do {
            T t = list.get(i);
            if (pred.Func1(t)) {
                list.remove(i);
            } else {
                ++i;
            }
        } while (i < list.size());
        return originalSize - list.size();
    }

    /**
     * Removes at start repeatedly, because each removal shifts the remaining elements down. A
     * count that reaches past the end is cut short: with 5 elements, start 3 and count 10 removes
     * two elements and returns 2.
     */
    public static <T> int removeRange(List<T> list, int start, int count) {
        if (null == list || list.size() <= start) {
            return 0;
        }

        if (start + count > list.size()) {
            count = list.size() - start;
        }
        for (int i = 0; i < count; ++i) {
            list.remove(start);
        }
        return count;
    }

    public static <T> List<T> listOf(T ... items) {
        List<T> result = new ArrayList<>();
        for (T i: items) {
            result.add(i);
        }
        return result;
    }

    /**
     * Elements are joined with commas and no spaces, each written through %s. A null list gives
     * the text "null list".
     */
    public static <T> String join(List<T> list) {
        if (null == list) {
            return "null list";
        }
        StringBuilder sb = new StringBuilder();
        for (T t: list) {
            if (sb.length() > 0) {
                sb.append(String.format(",%s", t));
            } else {
                sb.append(String.format("%s", t));
            }
        }
        return sb.toString();
    }

    // The names that callers use for the helpers above.

    public static <T> T find(List<T> list, Predicate<Boolean, T> pred) {
        return findFirst(list, pred);
    }

    public static <T> int findIndex(List<T> list, Predicate<Boolean, T> pred) {
        return indexOf(list, pred);
    }

    public static <T> int indexOfFirst(List<T> list, Predicate<Boolean, T> pred) {
        return indexOf(list, pred);
    }

    public static <T> int removeMatching(List<T> list, Predicate<Boolean, T> pred) {
        return removeAllMatching(list, pred);
    }

    public static <T> int removeIf(List<T> list, Predicate<Boolean, T> pred) {
        return removeAllMatching(list, pred);
    }

    public static <T> int removeWhere(List<T> list, Predicate<Boolean, T> pred) {
        return removeAllMatching(list, pred);
    }

    public static <T> int removeWhen(List<T> list, Predicate<Boolean, T> pred) {
        return removeAllMatching(list, pred);
    }

    public static <T> T removeFirst(List<T> list, Predicate<Boolean, T> pred) {
        return removeFirstMatch(list, pred);
    }

    public static <T> T removeFirstWhere(List<T> list, Predicate<Boolean, T> pred) {
        return removeFirstMatch(list, pred);
    }

    public static <T> void forEachAction(List<T> list, ActionCallback<T> callback) {
        forEach(list, callback);
    }

    public static <T> boolean isEqual(List<T> thisList, List<T> otherList) {
        return listsEqual(thisList, otherList);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> List<T> mutableListOf(T... items) {
        return listOf(items);
    }

    public static <T> List<T> toList(T[] items) {
        return listOf(items);
    }

    public static <T> List<T> arrayToList(T[] items) {
        return listOf(items);
    }

    /**
     * A new, empty list that the caller may fill.
     */
    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }
}
