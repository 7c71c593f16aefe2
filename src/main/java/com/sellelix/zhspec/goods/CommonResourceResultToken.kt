/*
 * Gson TypeToken keeping the full generic type MyHttpReturnValue<AECommonResource> for
 * deserialization.
 */
package com.sellelix.zhspec.goods

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.data.AECommonResource

internal class CommonResourceResultToken : TypeToken<MyHttpReturnValue<AECommonResource>>()
