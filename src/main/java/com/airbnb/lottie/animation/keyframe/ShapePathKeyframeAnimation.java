/*
 * Turns shape keyframes into android Path objects by filling one reused shape buffer and tracing
 * it into a new Path on each evaluation. The public getValue() triggers that evaluation and hands
 * back a clone of the buffer. Both methods are synchronized because they share the buffer field.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.Path;

import app.animation.animatable.AnimatableValue;

import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ShapeKeyframe;

public class ShapePathKeyframeAnimation<T extends IShapeData> extends BaseKeyframeAnimation<T, Path> {
    /**
     * Scratch shape overwritten on every evaluation; it is null until the first keyframe is
     * evaluated.
     */
    public T shapeData;

    public ShapePathKeyframeAnimation(AnimatableValue<T, Path> animation) {
        super(animation);
    }

    /**
     * Returns a copy of the shape data computed for the current progress.
     */
    @Override
    public synchronized T getValue() {
        // Evaluating the current value refills shapeData; callers get a clone because shapeData is
        // overwritten on the next evaluation.
        getCurrentValue();
        // Callers get a copy, so the next evaluation cannot change a shape they already hold.
        return (T) shapeData.clone();
    }

    @Override
    public synchronized Path getValue(Keyframe<T> keyframe, float progress) {
        Path localPath = new Path();
        // The keyframe must be a ShapeKeyframe at runtime; any other Keyframe subtype fails this
        // cast.
        ShapeKeyframe shapeKeyframe = ((ShapeKeyframe) keyframe);
        IShapeData startShapeData = shapeKeyframe.getStartValue();
        IShapeData endShapeData = shapeKeyframe.getEndValue();
        // The buffer is created lazily from the start shape, so it has that shape's concrete type.
        if (shapeData == null)
            shapeData = (T) startShapeData.create();

        // When start and end are the same object, nothing is interpolated; the buffer copies the
        // start shape and is traced as is.
        if (startShapeData == endShapeData) {
            shapeData.setShapeData(startShapeData);
            localPath.reset();
            shapeData.addIntoPath(localPath);
            shapeData.setClose(startShapeData.isClosed());
            return localPath;
        }

        shapeData.reset();
        localPath.reset();
        // Blends start toward end by progress, for example 0.25 for a quarter of the way, into the
        // reset buffer.
        shapeData.interpolateBetween(startShapeData, endShapeData, progress);
        localPath.reset();

        shapeData.addIntoPath(localPath);

        // The closed flag always follows the start shape, whatever the progress.
        shapeData.setClose(startShapeData.isClosed());
        return localPath;
    }
}
