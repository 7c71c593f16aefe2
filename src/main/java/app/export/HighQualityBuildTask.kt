/*
 * Builds a VideoExporter whose GifWriter gets the maker, dither and similarity-reduction settings.
 * The nullable buildFps is passed straight on to the exporter.
 */
package app.export

import download.DownloadListener
import app.encode.GifWriter
import app.util2.CancelToken

open class HighQualityBuildTask constructor(
    useHQMaker: Boolean,
    resFullPath: String,
    isDither: Boolean,
    buildFps: Float?,
    reduceSimilary: Int,
    cancelToken: CancelToken,
    progressListener: DownloadListener?
) : VideoExporter(
    resFullPath,
    false,
    cancelToken,
    progressListener,
    GifWriter(useHQMaker, isDither, reduceSimilary),
    buildFps,
)
