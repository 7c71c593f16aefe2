/*
 * Scales coordinates by a fixed width and height: normalizing divides and converting to pixels
 * multiplies, while z passes through. With a width of 400, an x of 100 normalizes to 0.25, and
 * 0.25 maps back to 100.
 */
package com.airbnb.lottie.animation.keyframe;

import com.elrirel.data.MySize;

public class SizeKeyframeContext extends AbstractKeyframeContext {

    /**
     * Public and mutable. The conversions read it on every call, so replacing it rescales all
     * later results.
     */
    public MySize size;
    public SizeKeyframeContext(int width, int height) {
        size = new MySize(width, height);

    }

    @Override
    public float toNormalizedZ(float value) {
        return value;
    }

    @Override
    public float toNormalizedY(float value) {
        return value/size.height;
    }

    @Override
    public float toNormalizedX(float value) {
        return value/size.width;
    }

    @Override
    public MySize getSize() {
        return size;
    }

    @Override
    public float toPixelY(float value) {
        return value*size.height;
    }

    @Override
    public float toPixelX(float value) {
        return value*size.width;
    }

    @Override
    public float toPixelZ(float value) {
        return value;
    }


}
