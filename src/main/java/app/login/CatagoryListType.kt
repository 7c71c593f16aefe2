/*
 * Gson type token for a stamped response holding a list of CatagoryItem.
 */
package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpReturnValueWithStamp

class CatagoryListType: TypeToken<MyHttpReturnValueWithStamp<List<CatagoryItem>>>()
