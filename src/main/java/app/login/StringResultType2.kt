/*
 * Captures the generic type of a string server result for Gson parsing.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

internal class StringResultType2 :
    TypeToken<MyHttpReturnValue<String?>?>()
