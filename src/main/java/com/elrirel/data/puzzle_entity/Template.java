/*
 * Describes a template by an int path, a shape, a style and a picture count, and also carries a
 * selection flag that equality leaves out.
 */
package com.elrirel.data.puzzle_entity;

public class Template {
    public int path;
    public ePuzzleShape shape;
    public int style;
    public int picCount;

    private boolean isSelected;

    /**
     * Only the four descriptive fields are compared, so two templates that differ only in
     * isSelected still match. A null argument returns false instead of throwing.
     */
    public boolean equals(Template template){
        if(template==null){
            return false;
        }
        return template.picCount==picCount && template.style==style && template.shape == shape && template.path == path;
    }

    public int getPath() {
        return path;
    }

    public int getPicCount() {
        return picCount;
    }

    public ePuzzleShape getShape() {
        return shape;
    }

    public int getStyle() {
        return style;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setPath(int mPth) {
        path = mPth;
    }

    public void setPicCount(int mPicCount) {
        picCount = mPicCount;
    }

    public void setShape(ePuzzleShape mShape) {
        shape = mShape;
    }

    public void setStyle(int mStyle) {
        style = mStyle;
    }


}
