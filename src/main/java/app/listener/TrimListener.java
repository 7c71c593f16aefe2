/*
 * Callbacks for a video item being selected and for clearing the selection.
 */
package app.listener;

import com.elrirel.data.maker_entity.VideoToGifItem;

public interface TrimListener {
    void onVideoSelected(VideoToGifItem srcPath);

    void onClear();
}
