/*
 * Static helpers shared by the sticker pager and grid: they remove excluded category names, drop
 * stickers whose image url is a key in StringRegistry, and decide when an empty category tab
 * should go. Both list helpers accept a null list and return a new list.
 */
package app.sticker;

import app.album.StringRegistry;

import com.elrirel.data.MyStickerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 纯逻辑工具：分类排除、贴纸过滤与空分类判断。
 */
public final class StickerUtils {

    /**
     * 从候选分类中剔除被排除的名字。
     */
    public static List<String> excludeNames(List<String> candidates, Set<String> excluded) {
        // Keeps the input order and any duplicates; null candidates give an empty list, and a null
        // set excludes nothing.
        List<String> allow = new ArrayList<>();
        if (candidates != null) {
            for (String n : candidates) {
                if (excluded != null && excluded.contains(n)) continue;
                allow.add(n);
            }
        }
        return allow;
    }

    /**
     * 剔除 imageUrl 被过滤规则拦截的贴纸；空项原样保留。Blocked urls are the ones recorded as bad image files
     * in StringRegistry, which the image loader refuses too.
     */
    public static List<MyStickerItem> filterValid(List<? extends MyStickerItem> list) {
        List<MyStickerItem> out = new ArrayList<>();
        if (list != null) {
            for (MyStickerItem it : list) {
                // A non-null item is dropped when StringRegistry has its imageUrl as a key.
                if (it != null && StringRegistry.getInstance().hasKey(it.imageUrl)) continue;
                out.add(it);
            }
        }
        return out;
    }

    /**
     * 判断结果为空的 category 是否应从分类列表中移除（recent 分类除外）。
     */
    public static boolean shouldAddRecent(String category, String recentLabel, List<MyStickerItem> resultList) {
        // For example, ("Cats", localized label, empty list) returns true, while a null or
        // non-empty list, a null category, the localized label or the literal "Recent" return
        // false.
        if (resultList == null || !resultList.isEmpty()) return false;
        if (category == null) return false;
        if (category.equals(recentLabel)) return false;
        if ("Recent".equals(category)) return false;
        return true;
    }
}
