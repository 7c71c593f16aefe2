/*
 * Downloads one resource, checks its CRC32, and moves or unpacks the result to its target path.
 * Each call writes only progresses[index]: 0 to 99 while bytes arrive, and 100 once the attempt
 * ends, whether it succeeded, failed or ran out of retries. Because of this, one array can track
 * several downloads at once. A CRC mismatch deletes the file and starts the download again with
 * one fewer retry.
 */
package app.catalog

import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import app.config.MakerHub
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.CrcUtils

object MediaDownloader {

val TAG = "Publishs"

/**
 * retry counts attempts including this one. With retry 3, at most three downloads run: mismatches
 * call again with 2 and then 1, and the third mismatch sets 100 and stops.
 */
fun download(
    uri: String,
    localPath: String,
    crc: Int,
    unzip: Boolean,
    progresses: IntArray,
    index: Int,
    retry: Int
) {
    AppLogger.error(TAG, "download res, uri:${uri}, localpath:${localPath}")
    EmojiDataLayer.instance.downloadWithListener(
        uri,
        CancelToken.DEFAULT,
        object : EmojiDataLayer.DownloadListener {
            override fun onProgress2(url: String?, total: Long, recieved: Long) {
                // Capped at 99 so that only the end of an attempt reports 100; for example, 512 of
                // 1024 bytes gives 50.
                progresses[index] = (recieved * 100 / total).toInt().coerceAtMost(99)
            }

            override fun onError(status: HttpManage.eTYNetworkStatus?, ex: Exception?) {
                // A network error still ends the slot at 100, so success and failure look the same
                // in the progress array.
                progresses[index] = 100
                AppLogger.error(TAG, "failed to download uri:${uri},${ex}")
            }

            override fun onSuccess(url: String?, localfullpath: String?, downloadFileName: String?) {
                // A crc of 0 skips the check and goes straight to the move.
                if (crc != 0) {
                    val fileExt = FileUtils.getFileExt(localfullpath)
                    // A file with the mp4 extension goes to the move branch even when its checksum
                    // does not match.
                    if (!CrcUtils.verifyFileCrc32(localfullpath!!, crc) && fileExt != "mp4") {//mp4不做crc校验
                        FileUtils.deleteFile(localfullpath)
                        AppLogger.error(TAG, "crc check failed,retry:${retry}, redownload url:${uri}")
                        if (retry - 1 > 0) {
                            // The slot restarts at 0 for the new attempt.
                            progresses[index] = 0
                            download(uri, localPath, crc, unzip, progresses, index, retry - 1)
                            return
                        } else {
                            progresses[index] = 100
                            return
                        }
                    }else{
                        if (unzip) {
                            //移到目标路径
                            try {
                                // A failed unpack is only logged, and the slot still reaches 100
                                // below.
                                moveDownloaded(localfullpath, uri, localPath)
                            } catch (e: Exception) {
                                AppLogger.error(TAG, "failed to unzip uri:${uri},${e}")
                            }
                        } else {
                            //移到目标路径
                            FileUtils.moveFile(localfullpath, localPath)
                        }
                    }
                } else {
                    if (unzip) {
                        //移到目标路径
                        try {
                            moveDownloaded(localfullpath!!, uri, localPath)
                        } catch (e: Exception) {
                            AppLogger.error(TAG, "failed to unzip uri:${uri},${e}")
                        }
                    } else {
                        //移到目标路径
                        FileUtils.moveFile(localfullpath, localPath)
                    }
                }
                // Reached after the file was moved or unpacking failed; the retry paths above return before this.
                progresses[index] = 100
            }

        })
}

/**
 * Throws when a zip yields no files; both callers above catch and log it.
 */
@Throws(Exception::class)
fun moveDownloaded(localPath: String, uri: String, destlocalpath: String) {
    // The choice to unpack depends on the extension of the remote uri, not of the downloaded file.
    if (FileUtils.getFileExt(uri) != "zip") {
        FileUtils.moveFile(localPath, destlocalpath)
        return
    }
    //解压到临时目录
    val unzipDir = FileUtils.getLowerCaseImageDir(MakerHub.getCurrentActivity())
    val files = ZipUtils.unzip(localPath, unzipDir, "")
    if (files == null || files.size < 1) {
        throw IllegalStateException("failed to unzip ,zipfullpath:${localPath}")
    }
    FileUtils.moveFile(files[0].absolutePath, destlocalpath)
    FileUtils.deleteDirPath(unzipDir, true)
}
}
