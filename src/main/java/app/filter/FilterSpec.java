package app.filter;

import app.anim.FilterTimeEffect;
import app.anim.ScaledTimeEffect;
import app.anim.TimeEffect;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.BaseAnimatableValue;
import app.util2.AppLogger;

import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.FilterState;
import com.airbnb.lottie.persist.PropertyItem;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

import layout.ae.filters.AEColorFilterProperty;
import layout.ae.filters.AEContinousIntFilterProperty;
import layout.ae.filters.AEFilterItem;
import layout.ae.filters.AEFilterProperty;
import layout.ae.goods.data.AECommonResource;

/**
 * A filter effect on a layer: its resource describes the filter and its properties, and each
 * property that has a value is kept as an animatable whose state lives in the filter state
 * (modelContext), so it is saved and restored with the layer.
 */
public abstract class FilterSpec extends FilterTimeEffect implements ScaledTimeEffect {
    static final String TAG = "FilterSpec";

    /** Property value kinds, as PropertyItem stores them. */
    public static final int TYPE_INT = 1;
    public static final int TYPE_INT_ARRAY = 2;
    public static final int TYPE_OPACITY = 4;

    public Layer layer;

    /**
     * The filter state; always the same object as filterState, kept under the name the filter
     * layers read.
     */
    public FilterState modelContext;

    /** The filter described by the resource; null until the resource is known. */
    public AEFilterItem filterItem;

    /** One item for each property that has a value, in the order of the filter's properties. */
    public final List<FilterPropertyItem> propertyItems = new ArrayList<>();

    /** Whether the property items were built from the state. */
    public boolean prepared;

    /**
     * A new filter from a resource, spanning the whole layer; only the properties set later (or by
     * prepareFilter of a subclass) get values.
     */
    public FilterSpec(Layer layer, AECommonResource resource) {
        this.layer = layer;
        this.modelContext = filterState;
        modelContext.filterResource = resource;
        attachLayer(layer);
        modelContext.currentFPS = fps;
        setTimeRange(layer.getCurrentKeyframeTime(), layer.getEndTime());
        if (resource != null) {
            prepareFilter();
        }
    }

    /**
     * A filter restored from its saved state. Without a resource the properties are built when
     * the filter is bound to its layer.
     */
    public FilterSpec(Layer layer, FilterState state) {
        this.layer = layer;
        this.modelContext = state;
        attach(layer, state);
        if (state.filterResource != null) {
            prepareFilter();
        }
    }

    /** The filter's resource rebuilt from what the state stores, or null. */
    public abstract AECommonResource createFilterResource();

    public abstract FilterState createState();

    /** Receives the value of each property for the frame being drawn. */
    public abstract void putValue(String name, Object value);

    public abstract ScaledTimeEffect cloneForLayer(Layer layer);

    /** Gives every property of the filter its default value. */
    public abstract void setDefaultValues();

    /** Whether the filter reads frames before or after the current one. */
    public abstract boolean hasFrames();

    @Override
    public FilterState createFilterState() {
        return createState();
    }

    @Override
    public String createFilterCreator() {
        return getClass().getName();
    }

    @Override
    public void attach(Layer layer, FilterState state) {
        this.modelContext = state;
        this.layer = layer;
        super.attach(layer, state);
    }

    /**
     * Builds the property items from the values the state holds; properties without a saved value
     * get none here.
     */
    public void prepareFilter() {
        filterItem = modelContext.filterResource.getAEFilter();
        propertyItems.clear();
        if (filterItem != null) {
            for (AEFilterProperty property : filterItem.getAllProperties()) {
                PropertyItem stored = modelContext.findPropertyItemByName(property.getPropname());
                if (stored == null) {
                    continue;
                }
                AnimatableState state = modelContext.findStateById(stored.animatableObjectId);
                if (state == null) {
                    AppLogger.error(TAG, "no state for filter property:%s", property.getPropname());
                    continue;
                }
                FilterPropertyItem item = createItem(property, stored.createAnimatableValue(layer, state));
                item.animated = stored.isAnimated;
                item.frame = stored.fFrameOfSetAnimated;
                propertyItems.add(item);
            }
        }
        prepared = true;
    }

    /**
     * Gives the property the animatable as its value, replacing any earlier one in the state and
     * in the items.
     */
    public FilterPropertyItem setPropertyAnimation(AEFilterProperty property, boolean animated, AnimatableValue value) {
        String name = property.getPropname();
        double frame = layer.getCompositionTime();
        modelContext.addProperty(name, value);
        modelContext.setPropertyAnimated(name, animated, frame);
        FilterPropertyItem item = createItem(property, value);
        PropertyItem stored = modelContext.findPropertyItemByName(name);
        if (stored != null) {
            stored.setDefaultValue(item.defaultValue);
        }
        if (animated) {
            value.setAnimated(true, frame, 1);
        }
        item.animated = animated;
        item.frame = frame;
        FilterPropertyItem old = getPropertyItem(name);
        if (old != null) {
            propertyItems.set(propertyItems.indexOf(old), item);
        } else {
            propertyItems.add(item);
        }
        return item;
    }

    public void setPropertyValue(String name, int value, double time) {
        setPropertyObject(name, value, time);
    }

    public void setPropertyValue(String name, int[] values, double time) {
        setPropertyObject(name, values, time);
    }

    /** Sets a property's value at a time; a property without a value gets one starting there. */
    void setPropertyObject(String name, Object value, double time) {
        if (getPropertyItem(name) != null) {
            setValue(name, value, time);
            return;
        }
        AEFilterProperty property = filterItem != null ? filterItem.findProperty(name) : null;
        if (property == null) {
            AppLogger.error(TAG, "failed to find filter property:%s", name);
            return;
        }
        AnimatableValue animatable = PropertyItem.createAnimatableValueWithDefaultValue(layer, valueTypeOf(property), value);
        ((BaseAnimatableValue) animatable).setStartTime(time);
        setPropertyAnimation(property, false, animatable);
    }

    /** Colors are plain integers, continuous integers are opacity-like, several items an array. */
    public static int valueTypeOf(AEFilterProperty property) {
        if (property instanceof AEColorFilterProperty) {
            return TYPE_INT;
        } else if (property instanceof AEContinousIntFilterProperty) {
            return TYPE_OPACITY;
        } else if (property.getItemCount() > 1) {
            return TYPE_INT_ARRAY;
        }
        return TYPE_INT;
    }

    /** The property's default: one integer for single-item properties, otherwise the array. */
    public static Object defaultValueOf(AEFilterProperty property) {
        int[] defaults = property.getDefaultValues();
        if (property.getItemCount() == 1 && defaults.length > 0) {
            return defaults[0];
        }
        return defaults;
    }

    FilterPropertyItem createItem(AEFilterProperty property, AnimatableValue value) {
        ValueSource source = new ValueSource() {
            @Override
            public Object getCurrent() {
                return value.getValueAtProgress(layer.getCurrentProgress());
            }

            @Override
            public Object getValueAt(float progress) {
                return value.getValueAtProgress(progress);
            }
        };
        return new FilterPropertyItem(property.getPropname(), property, value, source, defaultValueOf(property));
    }

    public List<FilterPropertyItem> getPropertyItems() {
        return propertyItems;
    }

    public FilterPropertyItem getPropertyItem(String key) {
        for (FilterPropertyItem item : propertyItems) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public FilterState getFilterData() {
        return modelContext;
    }

    public AECommonResource getResource() {
        return modelContext.filterResource;
    }

    /** Hands the value of every property at the progress to putValue. */
    public void updateValues(float progress) {
        for (FilterPropertyItem item : propertyItems) {
            putValue(item.key, item.valueSource.getValueAt(progress));
        }
    }

    BaseAnimatableValue animatableOf(String key) {
        FilterPropertyItem item = getPropertyItem(key);
        if (item == null) {
            AppLogger.error(TAG, "failed to find filter property item:%s", key);
            return null;
        }
        return (BaseAnimatableValue) item.animatable;
    }

    /**
     * An animated property gets a keyframe at the time (or that keyframe's value replaced); a
     * static one takes the value outright.
     */
    public void setValue(String key, Object value, double time) {
        BaseAnimatableValue animatable = animatableOf(key);
        if (animatable == null) {
            return;
        }
        if (animatable.isAnimating()) {
            animatable.setValueAtTime(value, time);
        } else {
            animatable.setStaticValue(value);
        }
        modelContext.setModified(true);
    }

    public void setValueWithInterpolator(String key, Object value, double time, InterpolatorItem interpolator) {
        BaseAnimatableValue animatable = animatableOf(key);
        if (animatable == null) {
            return;
        }
        if (animatable.isAnimating()) {
            animatable.addOrUpdateKeyframe(value, time, interpolator, Layer.g0);
        } else {
            animatable.setStaticValue(value);
        }
        modelContext.setModified(true);
    }

    public Object getCurrentValue(String key) {
        FilterPropertyItem item = getPropertyItem(key);
        return item != null ? item.valueSource.getCurrent() : null;
    }

    public Keyframe getKeyframeAt(String key, double time) {
        BaseAnimatableValue animatable = animatableOf(key);
        return animatable != null ? animatable.findKeyframeAt(time) : null;
    }

    public boolean hasKeyframes(String key) {
        BaseAnimatableValue animatable = animatableOf(key);
        return animatable != null && animatable.isAnimating();
    }

    public void removeKeyframe(String key, double time) {
        BaseAnimatableValue animatable = animatableOf(key);
        if (animatable != null && animatable.removeKeyframesAt(time) != null) {
            modelContext.setModified(true);
        }
    }

    public List<Keyframe> getKeyframes(String key) {
        BaseAnimatableValue animatable = animatableOf(key);
        return animatable != null ? animatable.getKeyframes() : null;
    }

    /** The animatable holding the property's values; it also tells their kind. */
    public AnimatableValue getValueType(String key) {
        FilterPropertyItem item = getPropertyItem(key);
        return item != null ? item.animatable : null;
    }

    /** Turns keyframing of a property on (its value starts at the time) or off. */
    public void setKeyframeEnabled(String key, boolean enabled, double time) {
        FilterPropertyItem item = getPropertyItem(key);
        if (item == null) {
            AppLogger.error(TAG, "failed to find filter property item:%s", key);
            return;
        }
        item.animatable.setAnimated(enabled, time, 1);
        item.animated = enabled;
        item.frame = time;
        modelContext.setPropertyAnimated(key, enabled, time);
    }

    @Override
    public String getProperty(String language) {
        if (filterItem != null) {
            return filterItem.getShowName(language);
        }
        return "";
    }

    @Override
    public boolean isEnabled() {
        return filterItem != null;
    }

    /** A range whose end lies before its start runs backwards. */
    @Override
    public boolean isInverted() {
        return endTime < startTime;
    }

    /** Applies while bound to the layer and the layer's current time lies in the effect's range. */
    @Override
    public boolean isApplicable(Layer layer) {
        if (layer == null || layer != getLayer() || !isEnabled()) {
            return false;
        }
        double time = layer.getCompositionTime();
        return time >= getStartTime() && time <= getEndTime();
    }

    @Override
    public void reset() {
        setDefaultValues();
    }

    /** Binds the layer; a filter restored without its resource builds its properties now. */
    @Override
    public void bindLayer(Layer layer) {
        this.layer = layer;
        attachLayer(layer);
        if (!prepared) {
            if (modelContext.filterResource == null) {
                modelContext.filterResource = createFilterResource();
            }
            if (modelContext.filterResource != null) {
                prepareFilter();
            }
        }
    }

    @Override
    public boolean isActive() {
        return isApplicable(getLayer());
    }

    @Override
    public TimeEffect createForLayer(Layer layer) {
        return cloneForLayer(layer);
    }

    /** Reads a property's value at a progress of the layer, or now. */
    public interface ValueSource {
        Object getCurrent();

        Object getValueAt(float progress);
    }

    /** One property of the filter with the animatable holding its values. */
    public static class FilterPropertyItem {
        public final String key;
        public final String name;
        public final AEFilterProperty property;
        public final AnimatableValue animatable;
        public final ValueSource valueSource;
        public final Object defaultValue;
        public boolean animated;
        public double frame;
        public boolean continuous;
        public double frameOffset;

        public FilterPropertyItem(String key, AEFilterProperty property, AnimatableValue animatable, ValueSource valueSource, Object defaultValue) {
            this.key = key;
            this.name = key;
            this.property = property;
            this.animatable = animatable;
            this.valueSource = valueSource;
            this.defaultValue = defaultValue;
            this.continuous = animatable.isContinuous();
        }
    }
}
