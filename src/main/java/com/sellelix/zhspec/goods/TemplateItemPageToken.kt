/*
 * Gson TypeToken keeping the generic type MyHttpResList<AETemplateItem> for deserialization.
 */
package com.sellelix.zhspec.goods

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.ae.goods.template.AETemplateItem

internal class TemplateItemPageToken : TypeToken<MyHttpResList<AETemplateItem>>()
