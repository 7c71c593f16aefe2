/*
 * Records the uploaded URL for each md5 and requests upload URLs for a batch of inputs, with
 * results delivered through a callback.
 */
package com.elrirel.network

import com.elrirel.data.QiNiuUploadUrlItem
import com.elrirel.data.UploadInputInfo

interface UploadUrlStore {
    fun cacheUploadUrl(md5:String,url:String)
    fun requestUploadUrls(
        uis: List<UploadInputInfo>,
        callback: HttpManage.TransferListener<List<QiNiuUploadUrlItem>>
    )
}
