/*
 * Gson type token for a MyHttpReturnValue wrapping one AETemplateItem.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.template.AETemplateItem

class AETemplateDetailType : TypeToken<MyHttpReturnValue<AETemplateItem>>()
