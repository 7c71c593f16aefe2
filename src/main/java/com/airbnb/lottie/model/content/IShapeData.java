/*
 * Contract for serializable shape geometry that can be copied, compared, interpolated between two
 * shapes and drawn into an Android Path. It can also be edited vertex by vertex and converted
 * between normalized and pixel units.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Path;

import androidx.annotation.FloatRange;

import com.airbnb.lottie.persist.CubicCurveData;

import java.io.Serializable;

public interface IShapeData extends Serializable {
    IShapeData create();

    int getVertexCount();

    void interpolateBetween(IShapeData shapeData1, IShapeData shapeData, @FloatRange(from = 0D, to = 1D) float percentage);

    boolean isNormalized();

    IShapeData clone();

    boolean shapeEquals(IShapeData ell);

    //reset shape data to its initial states.
    void reset();

    void setClose(boolean isClosed);

    boolean isClosed();

    void addIntoPath(Path path);

    boolean addVertexAfterVertexId(int id, CubicCurveData cubicCurveData);

    boolean addVertexAfterVertexIdWithSplit(int id, float percentage, int size);

    boolean removeVertex(int id);

    CubicCurveData findVeretxById(int id);

    boolean ensureIdUnique();

    void setNormalized(boolean normalized);

    void setShapeData(IShapeData shapeData);

    /**
     * In CircleShapeData, realize scales a normalized shape up into a new object, while normalize
     * divides the same shape in place.
     */
    IShapeData realize(int width, int height);

    void normalize(int width, int hight);
}
