/*
 * Captures the generic type of an integer server result so Gson can parse it.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

internal class IntegerResultType :
    TypeToken<MyHttpReturnValue<Int?>?>()
