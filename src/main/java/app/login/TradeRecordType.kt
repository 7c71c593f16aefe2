/*
 * Captures the generic type of a trade-record page so Gson can parse it.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.modes.ResourceTradeRecord

internal class TradeRecordType :
    TypeToken<MyHttpResList<ResourceTradeRecord?>?>()
