package app.apprentice;

/**
 * Told when the sign-in page closes, whether or not the user signed in.
 */
public interface OnFinishListener {
    void onFinish();
}
