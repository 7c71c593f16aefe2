package app.async;

/**
 * Receives what a text input dialog confirmed: the text, then the two values the dialog adds
 * (its gravity or a colour, and whether the text is vertical).
 */
public interface TextInputCallback {
    void onInput(Object text, Object arg2, Object arg3);
}
