/*
 * Receives the outcome of a GIF export: the produced items or the failure.
 */
package callbacks;

import com.elrirel.data.maker_entity.VideoToGifItem;

import java.util.List;

public interface GifExportCallback {
    void onSuccess(List<VideoToGifItem> items);
    void onFailed(Exception e);
}
