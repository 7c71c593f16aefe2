/*
 * Captures the generic type of a common-resource page for Gson parsing.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.data.AECommonResource

internal class CommonResListType :
    TypeToken<MyHttpResList<AECommonResource>?>()
