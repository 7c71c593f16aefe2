/*
 * Captures the generic type of a promotion-record page for Gson parsing.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList
import layout.user.UserPromoteRecord

internal class PromoteRecordType :
    TypeToken<MyHttpResList<UserPromoteRecord?>?>()
