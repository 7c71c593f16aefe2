/*
 * Caches fetched pages of a generic list reply together with the last stamp value.
 */
package com.elrirel.data;

import java.util.ArrayList;

public class MyEmojiPageCache<T> {
    public long laststamp;
    public ArrayList<MyHttpResList<T>> cachedPages;
}
