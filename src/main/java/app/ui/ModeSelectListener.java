package app.ui;

/**
 * Told which entry of a list of choices (a blend mode, a picked clip) the user tapped.
 */
public interface ModeSelectListener {
    void onModeSelected(int index);
}
