package app.album

import android.content.Context
import app.scan.AlbumScanListener

/**
 * Where the album picker gets the device's photos and videos: prepare starts a scan and reports
 * its batches, end or refusal to the listener.
 */
interface MediaSource2 {
    fun prepare(context: Context, listener: AlbumScanListener?)
}
