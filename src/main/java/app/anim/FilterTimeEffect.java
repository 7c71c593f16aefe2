/*
 * Mirrors a time effect's window and frame rate into a FilterState and marks the state modified on
 * each change. The constructor builds the state through createFilterState and labels it with the
 * subclass's createFilterCreator string. attach replaces that state with a given one and loads
 * times and fps from it before binding the layer.
 */
package app.anim;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.FilterState;

/**
 * time effect that has a filter state
 */
public abstract class FilterTimeEffect extends BaseTimeEffect implements FilterEffect {

    public FilterState filterState;

    public FilterTimeEffect() {
        // These overridable methods run inside the constructor, before any subclass field
        // initializers.
        this.filterState = createFilterState();
        this.filterState.filterCreator = createFilterCreator();
    }

    public FilterState createFilterState() {
        return new FilterState();
    }

    public String readStaticProperty(String s) {
        return (String) filterState.getStaticObjectProperty(s, String.class);
    }

    @Override
    public FilterState getFilterState() {
        return filterState;
    }

    @Override
    public void attach(Layer layer, FilterState filterState) {
        this.filterState = filterState;
        startTime = filterState.fStartTime;
        endTime = filterState.fEndTime;
        // The fields are loaded before attachLayer, so a nonzero currentFPS stops it from taking
        // the layer's frame rate.
        fps = filterState.currentFPS;
        attachLayer(layer);
    }

    @Override
    public boolean shiftTime(double delta) {
        if (super.shiftTime(delta)) {
            filterState.fStartTime = startTime;
            filterState.fEndTime = endTime;
            filterState.setModified(true);
            return true;
        }
        return false;
    }

    @Override
    public void setEndTime(double time) {
        // The time is rounded to a frame through the layer, so a live attached layer is required.
        // The state is rewritten and marked modified only if the rounded value differs from the
        // stored one.
        double clamped = getLayer().roundToFrame(time);
        super.setEndTime(clamped);
        if (filterState.fEndTime!=clamped) {
            filterState.fEndTime=clamped;
            filterState.setModified(true);
        }
    }

    @Override
    public void setStartTime(double time) {
        double clamped = getLayer().roundToFrame(time);
        super.setStartTime(clamped);
        if (filterState.fStartTime!=clamped) {
            filterState.fStartTime=clamped;
            filterState.setModified(true);
        }
    }

    @Override
    public void setTimeRange(double start, double end) {
        double ls = getLayer().roundToFrame(start);
        double le = getLayer().roundToFrame(end);

        // Unlike the single setters, this marks the state modified even when nothing changed.
        super.setTimeRange(ls, le);
        filterState.fStartTime=ls;
        filterState.fEndTime=le;
        filterState.setModified(true);
    }

    @Override
    public boolean setFps(float fps) {
        if (super.setFps(fps)) {
            filterState.setModified(true);
            return true;
        }
        return false;
    }

    public abstract String createFilterCreator();

    @Override
    public void copyTo(BaseTimeEffect baseTimeEffect) {
        super.copyTo(baseTimeEffect);
        // The target must be a FilterTimeEffect. Its name2value map is cleared and refilled, so it
        // ends up with exactly the source's entries.
        FilterTimeEffect target = (FilterTimeEffect)baseTimeEffect;
        target.filterState.fStartTime = startTime;
        target.filterState.fEndTime = endTime;
        target.filterState.currentFPS = fps;
        target.filterState.filterCreator = filterState.filterCreator;
        target.filterState.name2value.clear();
        target.filterState.name2value.putAll(filterState.name2value);
    }
}
