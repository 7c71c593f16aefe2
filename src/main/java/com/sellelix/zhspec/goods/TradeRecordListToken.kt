/*
 * Gson TypeToken keeping the generic type MyHttpResList<ResourceTradeRecord> for deserialization.
 */
package com.sellelix.zhspec.goods

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.modes.ResourceTradeRecord

internal class TradeRecordListToken : TypeToken<MyHttpResList<ResourceTradeRecord>>()
