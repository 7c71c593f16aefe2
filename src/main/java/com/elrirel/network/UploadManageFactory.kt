/*
 * Builds an UploadFileManage from a QiniuUploader, a LevelDB string store in the upload info "db"
 * folder, and an UploadUrlStore. That store passes finished uploads and token requests on to the
 * HttpManage singleton.
 */
package com.elrirel.network

import android.content.Context
import app.emoji.QiniuUploader
import com.elrirel.data.QiNiuUploadUrlItem
import com.elrirel.data.UploadInputInfo
import com.elrirel.utils.FileUtils
import layout.ae.persist.LevelDBStringPersist

val uploadTag="Upload"

object UploadManageFactory {
fun getUploadTag() = uploadTag


fun createUploadFileManage(context: Context): UploadFileManage {
    val uploader=QiniuUploader()
    // The "!!" throws if the db folder cannot be created, so no manager is returned in that case.
    val dbDir=FileUtils.getOrCreateSubDir(FileUtils.getUploadInfoDir(),"db")!!
    val stPersist=LevelDBStringPersist(dbDir,1)
    // Only an adapter: it keeps no state of its own and forwards each call to
    // HttpManage.getInstance().
    val uploadUrlStore=object :UploadUrlStore{
        override fun cacheUploadUrl(md5: String, url: String) {
            HttpManage.getInstance().finishUpload(md5, url)
        }

        override fun requestUploadUrls(uis: List<UploadInputInfo>, callback: HttpManage.TransferListener<List<QiNiuUploadUrlItem>>) {
            HttpManage.getInstance().requestUploadTokens(uis,callback)
        }

    }
    return UploadFileManage(context, uploader,stPersist,uploadUrlStore)
}
}
