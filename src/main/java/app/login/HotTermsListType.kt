package app.login

import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpResList

/**
 * Subclassed so Gson keeps the generic type of a paged list of strings.
 */
class HotTermsListType : TypeToken<MyHttpResList<String>>()
