/*
 * Declares one preparation step taking a context and an optional scan listener.
 */
package app.album

import android.content.Context
import app.scan.AlbumScanListener

interface VideoPreparer {

    fun prepare(context : Context, listener: AlbumScanListener?)
}
