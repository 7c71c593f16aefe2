/*
 * Gson TypeToken keeping the generic type MyHttpReturnValue<AETemplateItem> for deserialization.
 */
package com.sellelix.zhspec.goods

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.template.AETemplateItem

internal class TemplateItemResultToken : TypeToken<MyHttpReturnValue<AETemplateItem>>()
