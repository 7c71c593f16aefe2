/*
 * Captures the generic type of a template page response so Gson can parse it.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.template.AETemplateItem

internal class AetTemplateListType :
        TypeToken<MyHttpResList<AETemplateItem?>?>()
