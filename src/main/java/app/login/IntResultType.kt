/*
 * Gson type token for a MyHttpReturnValue carrying an Int.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

class IntResultType : TypeToken<MyHttpReturnValue<Int>>()
