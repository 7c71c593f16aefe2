/*
 * Generic list reply with the items, a base URL, refresh and stamp values, and a total count.
 */
package com.elrirel.data;

import java.util.ArrayList;

public class MyHttpResList<T> extends TYJsonStatusRes {
    public long refreshDate;
    public long stamp;
    public String baseUrl;
    public ArrayList<T> resList;

    public int totalCount; //仅仅作为参考
}
