/*
 * ZB template resource with its image, type, module name, hot expressions and frame layout, kept
 * both as a list of frames and as a single frame.
 */
package com.elrirel.data;

import java.util.ArrayList;
import java.util.List;

public class MyEmojiZBTemplate extends TYBaseResource {
    public String imageUrl;//原始 gif 大图
    public MySize imageDimension;
    public int type;
    public String fileExt;
    public String moduleName;
    public String previewUrl;
    public int imageFileSize;

    public ArrayList<MyHotExpressItem> hotExpress;
    public List<MyFrame> frames;
    public MyFrame myFrame;


    /**
     * True for another ZB template or a MyEmojiItem whose resId is non-null and equal to this one;
     * other fields are ignored, and a null resId matches nothing.
     */
    @Override
    public boolean equals(Object o) {
        if(o!= null && o instanceof MyEmojiZBTemplate){
            MyEmojiZBTemplate other = (MyEmojiZBTemplate) o;
            if(other.resId != null && other.resId.equals(resId)){
                return true;
            }
        }else if(o!= null && o instanceof MyEmojiItem){
            MyEmojiItem other = (MyEmojiItem) o;
            if(other.resId != null && other.resId.equals(resId)){
                return true;
            }
        }
        return false;
    }
}
