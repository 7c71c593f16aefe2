/*
 * Serializable update notice with a version, a download URL and a description.
 */
package com.elrirel.data;

import java.io.Serializable;

public class MyUpdateItem implements Serializable {
   public String vesion ;
    public String downloadurl;
    public String  description;
}
