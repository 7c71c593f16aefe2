package app.trimmer;

import com.elrirel.data.maker_entity.VideoToGifItem;

import java.util.List;

/** Receives the GIF sources made from a trimmed video. */
public interface GifResultListener {
    void onGifsCreated(List<VideoToGifItem> items);
}
