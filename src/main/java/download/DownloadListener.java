package download;

/**
 * Follows one long-running job (a download, an export, an encode): onBegin once, onProgress with
 * the bytes or units done out of the total, then onFinish, or onError with the reason.
 */
public interface DownloadListener {
    void onBegin();

    void onProgress(long current, long total);

    void onFinish();

    void onError(String error);
}
