/*
 * Per-axis conversions between pixel and normalized values, which the point and rectangle
 * conversions of KeyframeContext are built from.
 */
package com.airbnb.lottie.animation.keyframe;

public interface ScaleMapper {
    float toNormalizedZ(float value);

    float toNormalizedY(float value);

    float toNormalizedX( float value);

    float toPixelY(float value);

    float toPixelX(float value);

    float toPixelZ(float value);
}
