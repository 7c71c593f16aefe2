/*
 * Captures the generic type of a share-record page so Gson can parse it.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.modes.ResourceShareRecord

internal class ShareRecordType :
        TypeToken<MyHttpResList<ResourceShareRecord?>?>()
