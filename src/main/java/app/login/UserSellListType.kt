/*
 * Gson type token for a paged MyHttpResList of AETemplateItem.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.template.AETemplateItem

class UserSellListType : TypeToken<MyHttpResList<AETemplateItem>>()
