package app.callback;

/**
 * Follows one resource through a download or upload: onStart, onProgress with the amount done out
 * of the total, then onFinish, or onError with the reason.
 */
public interface ResourceCallback<T> {
    void onStart(T item);

    void onProgress(T item, long current, long total);

    void onFinish(T item);

    void onError(T item, String error);
}
