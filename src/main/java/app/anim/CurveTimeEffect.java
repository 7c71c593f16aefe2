/*
 * Filter effect that maps times between local and source, and exposes a Transcoder.
 */
package app.anim;

public interface CurveTimeEffect extends FilterEffect {
    Transcoder getWriter();
    void addListener(EffectTimeline effectTimeline);

    double toSourceTime(double time);
    double toLocalTime(double time);
    double remapRange(double start,double end);
}
