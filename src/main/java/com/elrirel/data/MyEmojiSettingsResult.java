/*
 * Settings reply with setting items, a key-to-value Hashtable, refresh and stamp values and a
 * total count; the Hashtable accepts no null keys or values.
 */
package com.elrirel.data;

import java.util.ArrayList;
import java.util.Hashtable;

public class MyEmojiSettingsResult extends TYJsonStatusRes {
    public long refreshDate;
    public long stamp;

    public ArrayList<MySettingItem> resList;
    public Hashtable<String,Object> key2values;
    public int totalCount;
}
