/*
 * Captures the generic type of a RemoteUserPubRes result so Gson can parse it.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.modes.RemoteUserPubRes

internal class RemoteUserPubResType :
        TypeToken<MyHttpReturnValue<RemoteUserPubRes?>?>()
