/*
 * A thumbnail's URL together with its pixel size and its size in bytes.
 */
package com.elrirel.data;

public class MyThumbImage {
    public MySize size;
    public String imageUrl;
    public int fileSizeInBytes;
}
