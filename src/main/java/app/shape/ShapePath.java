/*
 * Groups a list of cubic curve segments with one separate curve reference.
 */
package app.shape;

import com.airbnb.lottie.persist.CubicCurveData;

import java.util.ArrayList;
import java.util.List;

public class ShapePath {
    public List<CubicCurveData> curves = new ArrayList<>();
    public CubicCurveData curve;
}
