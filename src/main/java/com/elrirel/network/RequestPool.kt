/*
 * Shares one in-flight request per key and resends requests that have timed out.
 */
package com.elrirel.network

import app.callback.ActionCallback

internal interface RequestPool {
    fun resendDeadRequests();
    fun <T> getOrCreateRequest(
        key: String,
        callback: HttpManage.TransferListener<T>?,
        timeout: Int,
        sendReq: ActionCallback<RequestTask>
    ): RequestTask
}
