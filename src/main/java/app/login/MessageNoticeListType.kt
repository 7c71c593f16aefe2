/*
 * Captures the generic type of a message-notice list result for Gson parsing.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.modes.MessageNoticeItem

internal class MessageNoticeListType :
    TypeToken<MyHttpReturnValue<List<MessageNoticeItem?>?>?>()
