/*
 * Builds a VideoExporter whose encoder is chosen from RenderConfig flags at construction time.
 * This is the only export task here that passes true as the exporter's second argument.
 */
package app.export

import download.DownloadListener
import app.encode.DeferredEncoder
import app.encode.MediaWriter
import app.encode.Mp4Writer
import app.encode.SurfaceAvcEncoder
import app.render2.RenderConfig
import app.util2.CancelToken

open class VideoEncodeBuildTask constructor(
    resFullPath: String,
    cancelToken: CancelToken,
    progressListener: DownloadListener?
) : VideoExporter(
    resFullPath,
    true,
    cancelToken,
    progressListener,
    create()
) {

    companion object {


        /**
         * This sits in the companion so it can run inside the supertype constructor call, before
         * the instance exists. noBloom takes priority and gives a plain SurfaceAvcEncoder. Next,
         * enabledDefault gives a DeferredEncoder built from factories for a surface encoder and an
         * Mp4Writer fallback. Otherwise the result is an Mp4Writer.
         */
        private fun create(): MediaWriter {
            return if (RenderConfig.noBloom) {
                SurfaceAvcEncoder()
            } else {
                if (RenderConfig.enabledDefault) {
                    DeferredEncoder(
                        { createSurfaceEncoder() },
                        { createDefaultEncoder() },
                        { releaseEncoder(it) })
                } else {
                    Mp4Writer(false)
                }
            }
        }

        private fun createSurfaceEncoder() = SurfaceAvcEncoder(true)

        private fun createDefaultEncoder() = Mp4Writer(false)

        /**
         * Expects the surface encoder; passing any other MediaWriter throws ClassCastException
         * before abort is reached.
         */
        private fun releaseEncoder(encoder: MediaWriter) {
            val dummyEncoder = encoder as SurfaceAvcEncoder
            dummyEncoder.abort()
        }
    }
}
