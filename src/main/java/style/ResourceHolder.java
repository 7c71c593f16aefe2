package style;

/**
 * A font style ("yangshi") that a text view can be given; setting one makes AutoResizeTextView
 * drop its shader paint and redraw plainly.
 */
public interface ResourceHolder {
}
