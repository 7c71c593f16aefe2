/*
 * Maps file md5 values to URL strings in a KeyValueDB opened under the app's "urldb" folder, and
 * is shared through one instance held in the companion object.
 */
package com.elrirel.network

import analytics.KeyValueDB
import app.config.MakerHub
import com.elrirel.utils.FileUtils

class UrlCache {
    private val database: KeyValueDB

    init {
        val dbDirPath: String =
            FileUtils.getAppDir("urldb", MakerHub.getApplication()).absolutePath
        this.database = KeyValueDB.openRepaired(dbDirPath)

    }

    fun saveUrl(md5: String, remoteUrl: String?) {
        // A value is stored only when HttpManage.isLocalFile accepts it. A null value, or one that
        // isLocalFile rejects, is dropped without notice.
        if (remoteUrl != null && HttpManage.isLocalFile(remoteUrl)) {
            this.database.putString(md5, remoteUrl)
        }
    }

    fun loadUrl(md5: String): String? {
        // Returns whatever the database holds for md5, so an md5 that was never saved leads to
        // getString's result for a missing key.
        return database.getString(md5)
    }

     companion object UrlCacheCompanion{
         /**
          * Created when the companion object is first used, which is also when the database is
          * opened.
          */
         val instance:UrlCache = UrlCache()
    }
}
