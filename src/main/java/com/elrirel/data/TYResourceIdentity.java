/*
 * Pairs a resource id with its creation time; isLocalDefault here always returns false.
 */
package com.elrirel.data;

import java.io.Serializable;
import java.util.Date;

public class TYResourceIdentity implements Serializable {
    public Date createdTime;
    public String resId;

    public boolean isLocalDefault() {
        return false;
    }
}
