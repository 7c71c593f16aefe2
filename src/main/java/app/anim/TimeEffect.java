/*
 * Contract for an effect on a layer over a start and end time. The window can be read, set or
 * shifted, and the effect can be attached or recreated for another layer.
 */
package app.anim;

import com.airbnb.lottie.model.layer.Layer;

/**
 * An effect that will change the stream time
 */
public interface TimeEffect  {
    double getStartTime();
    double getEndTime();

    String getProperty(String property);

    boolean isEnabled();
    boolean shiftTime(double delta);

    void setStartTime(double d);
    void setEndTime(double d);
    void setTimeRange(double start,double end);

    void attachLayer(Layer layer);

    TimeEffect createForLayer(Layer layer);
    
}
