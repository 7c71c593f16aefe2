package com.elrirel.data.maker_entity;

import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import layout.maker.workitems.eTextAnimations;

/**
 * Equality uses animations and the text of mPath, and ignores isAssets and
 * mDrawable.
 */
public class FontAnimationItem {//文字动画

    public String mPath;

    public eTextAnimations animations;

    public boolean isAssets;

    public Drawable mDrawable;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FontAnimationItem)) return false;
        FontAnimationItem that = (FontAnimationItem) o;
        // Text comparison: two items with equal but separately built path strings are equal.
        if (this.mPath == null ? that.mPath != null : !this.mPath.equals(that.mPath))
            return false;
        return animations == that.animations;
    }

    /**
     * Always wraps as an asset URI, whatever isAssets says.
     */
    public String getUri() {
        return ImageDownloader.Scheme.ASSETS.wrap(mPath);
    }

    public Drawable getmDrawable() {
        return mDrawable;
    }

    public void setmDrawable(Drawable mDrawable) {
        this.mDrawable = mDrawable;
    }

    public FontAnimationItem() {
    }

    public FontAnimationItem(String mPath, eTextAnimations animations, boolean isAssets) {
        this.mPath = mPath;
        this.animations = animations;
        this.isAssets = isAssets;//if isAssets.assets/ file
    }

}
