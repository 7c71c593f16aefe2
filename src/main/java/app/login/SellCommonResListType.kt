/*
 * Gson type token for a paged list of AECommonResource on sale.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.data.AECommonResource

class SellCommonResListType : TypeToken<MyHttpResList<AECommonResource>>()
