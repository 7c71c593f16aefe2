/*
 * Captures the generic type of an integer server result for Gson parsing.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

internal class CountResultType :
        TypeToken<MyHttpReturnValue<Int?>?>()
