package app.anim;

/**
 * event interest in changes of the time
 */
public interface TimeEffectListener {
    /**
     * Time is in the same unit as the effect times.
     */
    void onTimeChanged(double time);

    void onFpsChanged(float fps);
}
