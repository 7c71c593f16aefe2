/*
 * Builds a VideoExporter that encodes frames through a WebpEncoder holding a fixed duration for
 * each frame, with no fps override.
 */
package app.export

import download.DownloadListener
import app.encode.WebpEncoder
import app.util2.CancelToken

open class FrameDurationBuildTask(
    resFullPath: String,
    durationperframe: Int,
    cancelToken: CancelToken,
    progressListener: DownloadListener?
) : VideoExporter(
    resFullPath,
    false,
    cancelToken,
    progressListener,
    WebpEncoder(durationperframe),
)
