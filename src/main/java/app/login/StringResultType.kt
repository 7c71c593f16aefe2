/*
 * Gson type token for a MyHttpReturnValue carrying a String.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

class StringResultType : TypeToken<MyHttpReturnValue<String>>()
