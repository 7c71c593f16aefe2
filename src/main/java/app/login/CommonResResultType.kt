/*
 * Gson type token for a MyHttpReturnValue wrapping one AECommonResource.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.data.AECommonResource

class CommonResResultType: TypeToken<MyHttpReturnValue<AECommonResource>>()
