package app.trimmer;

import com.elrirel.data.maker_entity.VideoToGifItem;

/** Told by the video trimmer when trimming is cancelled or a range has been chosen. */
public interface OnTrimVideoListener {
    void onTrimCancelled();

    /** The chosen range of the video, as a source of GIF frames. */
    void onGifObtained(VideoToGifItem item);
}
