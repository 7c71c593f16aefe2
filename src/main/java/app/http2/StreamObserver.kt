/*
 * Declares per-stream callbacks for request headers, response headers, data and reset, the first
 * three returning a Boolean; NONE returns true from all three and ignores resets.
 */
package app.http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/**
 * Callbacks for HTTP/2 stream events. [NONE] accepts all headers and skips all data bytes.
 */
interface StreamObserver {
  fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean
  fun onResponse(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean
  @Throws(IOException::class)
  fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean
  fun onReset(streamId: Int, errorCode: ErrorCode)

  companion object {
    @JvmField
    val NONE: StreamObserver = object : StreamObserver {
      override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean = true
      override fun onResponse(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true
      @Throws(IOException::class)
      override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
        // Skipping exactly byteCount bytes consumes the frame's payload, so the source is
        // positioned past it for the next read.
        source.skip(byteCount.toLong())
        return true
      }
      override fun onReset(streamId: Int, errorCode: ErrorCode) {}
    }
  }
}
