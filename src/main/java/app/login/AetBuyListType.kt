/*
 * Subclassing TypeToken keeps the generic type of a bought-template page for Gson.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.template.AETemplateItem

internal class AetBuyListType :
        TypeToken<MyHttpResList<AETemplateItem?>?>()
