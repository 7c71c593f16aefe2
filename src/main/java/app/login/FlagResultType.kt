/*
 * Keeps the generic type of a boolean server result so Gson can parse it.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

internal class FlagResultType :
        TypeToken<MyHttpReturnValue<Boolean?>?>()
