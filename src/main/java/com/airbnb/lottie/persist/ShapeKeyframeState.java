/*
 * Keyframe state whose values are IShapeData.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.IShapeData;

public class ShapeKeyframeState extends KeyframeState<IShapeData> {
}
