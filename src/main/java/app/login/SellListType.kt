/*
 * Captures the generic type of a sell-list page for Gson parsing.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.data.AECommonResource

internal class SellListType :
        TypeToken<MyHttpResList<AECommonResource?>?>()
