/*
 * One key-value setting with its region and last modification time.
 */
package com.elrirel.data;

import java.util.Date;

public class MySettingItem {

    public String key;
    public String value;
    public String region;
    public Date modifyTime;
}
