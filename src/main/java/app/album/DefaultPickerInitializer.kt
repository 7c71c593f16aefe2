/*
 * Implements MediaSource2.prepare by passing the context and the optional scan listener to
 * DeviceImageManager.loadMedia.
 */
package app.album

import android.content.Context
import app.scan.AlbumScanListener

object DefaultPickerInitializer: MediaSource2 {
    override fun prepare(context: Context, listener: AlbumScanListener?) {
        DeviceImageManager.loadMedia(context, listener)
    }
}
