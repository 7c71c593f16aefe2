/*
 * Receives a whole list of VideoToGifItem objects in one callback.
 */
package app.listener;

import com.elrirel.data.maker_entity.VideoToGifItem;

import java.util.ArrayList;

public interface VideoItemsListener {
    void onVideoItems(ArrayList<VideoToGifItem> items);
}
