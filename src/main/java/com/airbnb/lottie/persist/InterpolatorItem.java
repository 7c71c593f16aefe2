/*
 * Pairs a TimeInterpolator with string parameters that record how it was built. fromPath makes a
 * cubic Bezier interpolator from two control points and stores each point as JSON under "ctr0" and
 * "ctr1". getCtr0, getCtr1 and getPointValue parse those entries back into points.
 */
package com.airbnb.lottie.persist;

import android.animation.TimeInterpolator;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.animation.PathInterpolator;

import java.util.HashMap;
import java.util.Map;

import app.util2.ObjectSerializer;

public class InterpolatorItem {
    public TimeInterpolator interpolator;
    public Map<String, String> parameters = new HashMap<>();

    public static InterpolatorItem fromPath(PointF p0, PointF p1) {
        InterpolatorItem item = new InterpolatorItem();
        item.interpolator = new PathInterpolator(p0.x, p0.y, p1.x, p1.y);
        item.parameters.put("ctr0", ObjectSerializer.toJson3(p0));
        item.parameters.put("ctr1", ObjectSerializer.toJson3(p1));
        return item;
    }

    public PointF getCtr0() {
        return getPointValue("ctr0");
    }

    public PointF getCtr1() {
        return getPointValue("ctr1");
    }

    /**
     * Returns null when the key is absent or its value is empty; otherwise parses the stored JSON
     * into a new PointF.
     */
    public PointF getPointValue(String key) {
        String json = parameters.get(key);
        if (!TextUtils.isEmpty(json)) {
            PointF point = ObjectSerializer.fromJson2(json, PointF.class);
            return point;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InterpolatorItem)) return false;

        InterpolatorItem item = (InterpolatorItem) o;

        if (interpolator != null ? !interpolator.equals(item.interpolator) : item.interpolator != null)
            return false;
        return parameters != null ? parameters.equals(item.parameters) : item.parameters == null;
    }

    @Override
    public int hashCode() {
        int result = interpolator != null ? interpolator.hashCode() : 0;
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }
}
