/*
 * Emoji search reply with a base URL, a search handle, a refresh date and the matching hits.
 */
package com.elrirel.data;

import java.util.ArrayList;

public class MyEmojiSearchResult extends TYJsonStatusRes {
    public String baseurl;
    public String searchHandle;
    public long refreshDate;

    public ArrayList<MyEmojiSearchItem>  resources;
}
