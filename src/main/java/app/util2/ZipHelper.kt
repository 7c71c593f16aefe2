/*
 * Path helpers, plus a routine that takes a zip either locally or by download and extracts it with
 * a password into a folder.
 */
package app.util2

import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import com.nostra13.universalimageloader.core.download.ImageDownloader
import com.nostra13.universalimageloader.core.download.a_2
import java.io.FileOutputStream

const val  TAG = "FileUtils"
fun relativePath(fullpath:String,baseDir:String):String{
    // Returns "" when fullpath does not start with baseDir; otherwise the remainder keeps any
    // leading separator.
    return if(fullpath.startsWith(baseDir)){
        fullpath.substring(baseDir.length)
    }else ""
}

fun downloadAndUnzip(url:String,dstdir:String,pwd:String):Boolean{
    var fileurl = url
    var deleted = false
    try{
        // Non-file URIs are first copied to p.zip inside dstdir; local files are unzipped in place
        // and never deleted.
        if(ImageDownloader.Scheme.ofUri(url)!= ImageDownloader.Scheme.FILE)
        {
            //not local file
            a_2.c(url,null).use {input->
                fileurl = FileUtils.combinePath(dstdir,"p.zip")
                FileOutputStream(fileurl).use { output->
                    FileUtils.copyStream(input,output)
                }
            }
            deleted = true
        }
    }catch (e: Exception){
        AppLogger.logException(TAG,e)
        return false
    }
    try{
        val files = ZipUtils.unzip(fileurl,dstdir,pwd)
        if(deleted){
            FileUtils.deleteFile(fileurl)
        }
        // Success needs at least one extracted entry; a downloaded archive is deleted whether or
        // not that holds.
        if(files != null && files.size >= 1){
            return true
        }
        AppLogger.error(TAG,"unzip file is empty")
        return false
    }catch (e:Exception){
        AppLogger.logException(TAG,e)
        if(deleted){
            FileUtils.deleteFile(fileurl)
        }
    }
    return false
}
