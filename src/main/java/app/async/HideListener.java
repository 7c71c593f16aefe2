package app.async;

/**
 * Callback run when something is hidden or done: a panel closed, a dialog answered, a task over.
 */
public interface HideListener {
    void onHide();
}
