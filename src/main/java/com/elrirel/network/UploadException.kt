/*
 * Upload failure that records whether it was cancelled and whether the token was rejected. The
 * ResponseInfo constructor marks a bad token when the status code is -5 or 401, and the other
 * constructors set both flags to false.
 */
package com.elrirel.network

import com.qiniu.android.http.ResponseInfo

class UploadException(
    val isCanceled: Boolean,
    val isBadToken: Boolean,
    msg: String
) : Exception(msg) {
    constructor(responseInfo: ResponseInfo) : this(
        responseInfo.isCancelled,
        responseInfo.statusCode == -5 || responseInfo.statusCode == 401,
        responseInfo.toString()
    )

    constructor(msg: String) : this(false, false, msg)
    constructor(ex: java.lang.Exception) : this(false, false, ex.message ?: "")
}
