/*
 * Lists drawable resource kinds; allTypes builds a new array of all three constants in declaration
 * order.
 */
package com.elrirel.gifmaker;

public enum MyDrawableResourceType {
    Unknown, AnimatedImage, Bitmap, ;
    public static MyDrawableResourceType[] allTypes(){
        MyDrawableResourceType[] types =new MyDrawableResourceType[]{Unknown, AnimatedImage, Bitmap};
        return types;
    }
}
