/*
 * Holds the WebM file extension, without a leading dot.
 */
package com.airbnb.lottie.model.layer

object WebmFormat {
    val extension: String
        get() = "webm"
}
