package pl.droidsonroids.gif;

/**
 * Makes a frame source of one kind (GIF, WebP, still image ...) for a file; registered by kind with
 * {@link FrameSourceRegistry}.
 */
public interface FrameSourceFactory {
    /** The opened source, or null when the file can't be opened. */
    FrameSource c(String inputSource, boolean isFromAssets);
}
