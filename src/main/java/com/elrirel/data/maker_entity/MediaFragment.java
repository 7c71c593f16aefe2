/*
 * Serializable value holding a URL and a from and end position; its fields are public and
 * unchecked.
 */
package com.elrirel.data.maker_entity;

import java.io.Serializable;

public class MediaFragment implements Serializable {
    public long          from;
    public long          end;
    public String    url;

    public MediaFragment(){

    }
    public MediaFragment(String url, long from, long end){
        this.url = url;
        this.from = from;
        this.end = end;
    }
}
