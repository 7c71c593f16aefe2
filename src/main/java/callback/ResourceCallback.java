package callback;

/**
 * Listener of a task that reports its start, its progress and how it ended.
 */
public interface ResourceCallback<T> {
    void onStart(T task);

    void onProgress(T task, long curr, long total);

    void onComplete(T task);

    void onError(T task, String error);
}
