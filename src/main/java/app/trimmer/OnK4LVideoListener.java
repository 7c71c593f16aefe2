package app.trimmer;

/** Told by the video trimmer when its video is ready to play; a listener may ignore it. */
public interface OnK4LVideoListener {
    default void onVideoReady() {
    }
}
