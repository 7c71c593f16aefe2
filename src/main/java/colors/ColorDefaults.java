package colors;

import android.graphics.Color;

/**
 * Colours given to new content when nothing else is chosen, and the editor's current theme
 * colours. New fills are white and new strokes black, so a stroke stands out from its fill.
 */
public final class ColorDefaults {
    public static final int FILL_COLOR = Color.WHITE;
    public static final int STROKE_COLOR = Color.BLACK;
    public static final int DEFAULT_COLOR = STROKE_COLOR;

    // The same colours under the other names the callers use.
    public static final int defaultFillColor = FILL_COLOR;
    public static final int defaultStrokeColor = STROKE_COLOR;
    public static final int DEFAULT_STROKE_COLOR = STROKE_COLOR;
    public static final int strokeColor = STROKE_COLOR;
    public static final int defaultColor = DEFAULT_COLOR;
    public static final int firstGradientColor = DEFAULT_COLOR;

    /** Theme colours, switched by the editor view between its dark and light themes. */
    public static int primaryColor = Color.BLACK;
    public static int secondaryColor = Color.WHITE;
    public static int tertiaryColor = Color.BLACK;
    public static int accentColor = Color.WHITE;

    private ColorDefaults() {
    }
}
