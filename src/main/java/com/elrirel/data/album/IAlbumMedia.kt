/*
 * Describes one media item in an album: its identity, time and extension, raw stream access,
 * thumbnail drawing that can be cancelled, copying to an output stream, and membership in named
 * albums. Callers use isVideo, isGifOrWebp and onlyShowStaticPreviewBecauseTooBig to choose
 * between drawThumb and drawThumbOrFirstFrameOfGif.
 */
package com.elrirel.data.album

import android.widget.ImageView
import app.util2.CancelToken
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

interface IAlbumMedia {
    val id: Int
    val time: Date
    val mediaExt: String
    /**
     * The match is exact and case-sensitive, so an extension of "GIF" or "WEBP" gives false.
     */
    val  isGifOrWebp: Boolean
        get() = (mediaExt.equals( "gif" ) || mediaExt.equals("webp"))
    @get:Throws(IOException::class)
    val fileStream: InputStream
    val uniqueStr: String
    fun isVideo(): Boolean

    //视频或Gif/webp只取首祯的缩略图
    fun drawThumb(iv: ImageView, cancelToken: CancelToken)
    fun drawThumbOrFirstFrameOfGif(iv: ImageView, cancelToken: CancelToken)
    @Throws(IOException::class)
    fun copyToDst(dst: OutputStream)

    //比如Gif/Webp太大，就算第一祯都画不出来全部是黑
    fun onlyShowStaticPreviewBecauseTooBig(): Boolean

    //到此媒体素材所属的库，比如抖音素材库，快手素材库
    fun getAlbums(): MutableSet<String>
    fun containAlubmName(albumName: String?): Boolean
}
