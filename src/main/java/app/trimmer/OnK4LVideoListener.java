package app.trimmer;

/** Told by the video trimmer when its video is ready to play. */
public interface OnK4LVideoListener {
    void onVideoReady();
}
