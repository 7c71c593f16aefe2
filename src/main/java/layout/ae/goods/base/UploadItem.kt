/*
 * A serializable record of one uploaded file: its size, name, MD5, download URL and the MD5 of an
 * inner archive.
 */
package layout.ae.goods.base

import com.elrirel.utils.FileUtils

import java.io.Serializable

import org.nustaq.serialization.annotations.Version

class UploadItem : Serializable {
    var fileSize = 0L
    var fileName = ""
    var fileMd5 = ""
    var downloadUrl = ""

    /**
     * 内部压缩包的md5
     */
    @Version(33)
    var zippedInterFileMd5 = ""
    /**
     * Shows the size in a readable format rather than as raw bytes.
     */
    override fun toString(): String {
        return "(fileSize:${FileUtils.formatFileSize(fileSize)} fileName='$fileName', fileMd5='$fileMd5', downloadUrl='$downloadUrl',zippedInterFileMd5:$zippedInterFileMd5)"
    }
}
