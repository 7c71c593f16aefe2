package pl.droidsonroids.gif;

/**
 * Makes a frame source of one kind (GIF, WebP, still image ...) for a file; registered by kind with
 * {@link i_2}.
 */
public interface f_2 {
    /** The opened source, or null when the file can't be opened. */
    e_2 c(String inputSource, boolean isFromAssets);
}
