package resource;

import android.graphics.PointF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.animation.animatable.Point3DAnimatable;

/**
 * A snapshot of a layer's motion path (its position value and keyframes, with their times,
 * values, control points and easing), taken so that a panel can tell later whether the path was
 * changed meanwhile.
 */
public final class EffectListItem {

    private final Point3D staticValue;
    private final List<Entry> keyframes;

    private EffectListItem(Point3D staticValue, List<Entry> keyframes) {
        this.staticValue = staticValue;
        this.keyframes = keyframes;
    }

    public static EffectListItem of(Layer layer) {
        return capture(layer);
    }

    public static EffectListItem capture(Layer layer) {
        Point3DAnimatable position = layer.getPositionAnimatable();
        List<Entry> entries = new ArrayList<>();
        for (Keyframe<Point3D> keyframe : position.getKeyframes()) {
            entries.add(new Entry(keyframe));
        }
        return new EffectListItem(copy(position.getStartValue()), entries);
    }

    /**
     * True while the layer's motion path is still the one of the snapshot.
     */
    public boolean matches(Layer layer) {
        EffectListItem now = capture(layer);
        return Objects.equals(staticValue, now.staticValue) && keyframes.equals(now.keyframes);
    }

    private static Point3D copy(Point3D p) {
        return p == null ? null : p.clone();
    }

    private static PointF copy(PointF p) {
        return p == null ? null : new PointF(p.x, p.y);
    }

    private static final class Entry {
        final double startTime;
        final Point3D startValue;
        final Point3D endValue;
        final PointF cp1;
        final PointF cp2;
        final String interpolator;

        Entry(Keyframe<Point3D> keyframe) {
            KeyframeState<Point3D> state = keyframe.getState();
            startTime = keyframe.getStartTime();
            startValue = copy(keyframe.getStartValue());
            endValue = copy(keyframe.getEndValue());
            cp1 = copy(state.pathCp1);
            cp2 = copy(state.pathCp2);
            interpolator = state.interpolateName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry e = (Entry) o;
            return startTime == e.startTime && Objects.equals(startValue, e.startValue)
                    && Objects.equals(endValue, e.endValue) && Objects.equals(cp1, e.cp1)
                    && Objects.equals(cp2, e.cp2) && Objects.equals(interpolator, e.interpolator);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startTime, startValue, endValue, cp1, cp2, interpolator);
        }
    }
}
