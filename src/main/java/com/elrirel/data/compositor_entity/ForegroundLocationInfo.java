/*
 * Stores one placement transform as a scale factor, a rotation in degrees, and x and y offsets.
 * The constructor sets all four, the setters change them without range checks, and toString prints
 * them for logging.
 */
package com.elrirel.data.compositor_entity;

public class ForegroundLocationInfo {
    private float mScaleFactor;//该模卡的放大比例
    private float mRotationDegrees;//该模卡的旋转角度
    private float mdx;//该模卡X方向的偏移量
    private float mdy;//该模卡y方向的偏移量

    /**
     * Arguments come in the order scale, rotation, dx, dy; since all four are floats, passing them
     * in the wrong order still compiles.
     */
    public ForegroundLocationInfo(float mScaleFactor, float mRotationDegrees, float mdx, float mdy) {
        this.mScaleFactor = mScaleFactor;
        this.mRotationDegrees = mRotationDegrees;
        this.mdx = mdx;
        this.mdy = mdy;
    }

    public float getMdx() {
        return mdx;
    }

    public float getMdy() {
        return mdy;
    }

    public float getmRotationDegrees() {
        return mRotationDegrees;
    }

    public float getmScaleFactor() {
        return mScaleFactor;
    }


    public void setMdx(float mdx) {
        this.mdx = mdx;
    }

    public void setMdy(float mdy) {
        this.mdy = mdy;
    }

    public void setmRotationDegrees(float mRotationDegrees) {
        this.mRotationDegrees = mRotationDegrees;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

    @Override
    public String toString() {
        return "ForegroundLocationInfo{" +
                "mScaleFactor=" + mScaleFactor +
                ", mRotationDegrees=" + mRotationDegrees +
                ", mdx=" + mdx +
                ", mdy=" + mdy +
                '}';
    }
}
