package app.ui;

/**
 * A fragment that takes the back key before its activity does. The activity asks the handler it
 * holds, or the top fragment, and finishes the back press itself only when this returns false.
 */
public interface BackHandlerFragment {

    /**
     * Returns true when the fragment consumed the back press.
     */
    boolean onBackPressed();

    default boolean handleBackPressed() {
        return onBackPressed();
    }
}
