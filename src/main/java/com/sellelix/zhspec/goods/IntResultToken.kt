/*
 * Gson TypeToken keeping the generic type MyHttpReturnValue<Int> for deserialization.
 */
package com.sellelix.zhspec.goods

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue

internal class IntResultToken : TypeToken<MyHttpReturnValue<Int>>()
