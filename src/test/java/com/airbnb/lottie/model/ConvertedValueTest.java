package com.airbnb.lottie.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import app.convert.TwoWayConverter;

/** Value editors edit a stored value through a converted view of it (ConvertedProperty) and follow its changes. */
public class ConvertedValueTest {

    private final float[] stored = {2f};
    private final ObservableProperty<Float> source = new ObservableProperty<>(v -> { stored[0] = v; return v; }, () -> stored[0]);
    private final ConvertedProperty<float[], Float> view = new ConvertedProperty<>(source, new TwoWayConverter<float[], Float>() {
        @Override public Float convert(float[] value) { return value == null ? null : value[0]; }
        @Override public float[] reverse(Float value) { return value == null ? null : new float[] {value}; }
    });

    @Test
    public void editsThroughTheViewReachTheStoredValue() {
        assertArrayEquals(new float[] {2f}, view.w(), 0f);
        view.A(new float[] {5f});
        assertEquals(5f, stored[0], 0f);
    }

    @Test
    public void observersHearChangesWrittenToTheSourceUntilDisposed() {
        List<String> heard = new ArrayList<>();
        SubscriptionHandle token = view.a((oldValue, newValue) -> heard.add(oldValue[0] + "->" + newValue[0]));
        source.A(3f);
        token.dispose();
        source.A(4f);
        assertEquals(List.of("2.0->3.0"), heard);
    }
}
