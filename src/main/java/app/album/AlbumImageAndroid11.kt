/*
 * Represents one album media item reached through a content Uri. It holds the item's metadata and
 * the set of album names it belongs to, and draws its thumbnail into an ImageView through the
 * activity's ContentResolver. drawThumb sends gif and webp items to MyImageManage with a
 * ThumbCallback, which shows the drawable when the load finishes and falls back to the
 * ContentResolver thumbnail when it fails. Other types go straight to MyImageView.loadBitmap with
 * loadThumb. Each load step checks the CancelToken first and gives up once it is cancelled, and
 * input streams are opened from the Uri only when asked for.
 */
package app.album

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Size
import android.widget.ImageView
import androidx.annotation.RequiresApi
import analytics.MediaFrameCache
import app.config.MakerHub as ActivityRef
import app.util2.CancelToken
import com.elrirel.data.album.IAlbumMedia
import com.elrirel.mode.MyImageManage
import com.elrirel.utils.FileUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.Date
import java.util.HashSet
import layout.common.views.MyImageView

class AlbumImageAndroid11 : IAlbumMedia {
    override val time: Date
    private val displayName: String
    private val fileSize: Int
    val uri: Uri
    private val title: String
    override val mediaExt: String
    private val mediaId: Int

    // 相册名字
    private val albums: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    /**
     * The album names live in a synchronized set, so single adds and contains calls from different
     * threads stay consistent. getAlbums hands out that same set, so changes made by callers show
     * up in containAlubmName and toString.
     */
    override fun getAlbums(): MutableSet<String> = albums
    override fun containAlubmName(name: String?) = albums.contains(name)

    override val id: Int
        get() {
            return mediaId
        }

    /**
     * The unique string is the decimal media id, so id 42 gives "42".
     */
    override val uniqueStr: String
        get() {
            return id.toString()
        }

    constructor(
        id: Int,
        mediaExt: String,
        isVideo: Boolean,
        time: Date,
        duration: Int,
        name: String,
        fileSize: Int,
        uri: Uri,
        title: String
    ) {
        mediaId = id
        this.mediaExt = mediaExt
        video = isVideo
        this.time = time
        this.duration = duration
        displayName = name
        this.fileSize = fileSize
        this.uri = uri
        this.title = title
    }

    private val video: Boolean
    private val duration: Int

    companion object {
        /**
         * Asks ContentResolver.loadThumbnail (API 29 and up) for a bitmap sized to
         * MediaFrameCache.thumbSpec. Cancellation is checked only before the call, so a cancel
         * that arrives during decoding still returns the bitmap.
         */
        @RequiresApi(Build.VERSION_CODES.Q)
        fun loadThumb(item: AlbumImageAndroid11, cancelToken: CancelToken): Bitmap? {
            if (cancelToken.checkCancelled()) {
                return null
            }
            val bit: Bitmap =
                ActivityRef.getActivity().contentResolver.loadThumbnail(
                    item.uri,
                    Size(MediaFrameCache.thumbSpec.width, MediaFrameCache.thumbSpec.height),
                    null
                )
            return bit
        }

        /**
         * Makes the same sized thumbnail request as loadThumb, and drawThumbOrFirstFrameOfGif uses
         * it for every media type.
         */
        fun loadFirstFrameThumb(item: AlbumImageAndroid11, cancelToken: CancelToken): Bitmap? {
            if (cancelToken.checkCancelled()) {
                return null
            }
            val bit: Bitmap =
                ActivityRef.getActivity().contentResolver.loadThumbnail(
                    item.uri,
                    Size(MediaFrameCache.thumbSpec.width, MediaFrameCache.thumbSpec.height),
                    null
                )
            return bit
        }
    }

    /**
     * Receives MyImageManage results for gif and webp thumbnails, and skips touching the view once
     * the request's CancelToken is cancelled.
     */
    class ThumbCallback(
        private val cancelToken: CancelToken,
        val iv: ImageView,
        val item: AlbumImageAndroid11
    ) : MyImageManage.ImageLoadListener {
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun onFailed(url: String?, ex: Exception?, defaultLoadFailImg: Drawable?) {
            if (cancelToken.checkCancelled()) {
                return
            }
            // If the animated-image load fails, the thumbnail is loaded again through the
            // ContentResolver path, and the token that loadBitmap supplies is required to be
            // non-null.
            MyImageView.loadBitmap(iv) { cancelToken: CancelToken? ->
                loadThumb(
                    item,
                    cancelToken!!
                )
            }
        }

        override fun onProgress(url: String?, finishrate: Float) {

        }

        override fun onFinish(url: String?, res: String?, drawable: Drawable?) {
            if (cancelToken.checkCancelled()) {
                return
            }
            iv.setImageDrawable(drawable)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun drawThumb(iv: ImageView, cancelToken: CancelToken) {
        // gif and webp go through MyImageManage. The early return keeps them from also being
        // loaded by the static bitmap path below.
        if (mediaExt == "gif" || mediaExt == "webp") {
            MyImageManage.getInstance().loadThumbnail(uri, mediaExt, ThumbCallback(cancelToken, iv, this), cancelToken)
            return
        }
        MyImageView.loadBitmap(iv) { it ->
            loadThumb(this@AlbumImageAndroid11, it)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun drawThumbOrFirstFrameOfGif(iv: ImageView, cancelToken: CancelToken) {
        MyImageView.loadBitmap(iv) { it ->
            loadFirstFrameThumb(this@AlbumImageAndroid11, it)
        }
    }

    /**
     * use closes the input stream after copying, even if the copy throws. dst is not closed here
     * and stays with the caller.
     */
    override fun copyToDst(dst: OutputStream) {
        ActivityRef.getActivity()
            .contentResolver.openInputStream(uri).use { input -> FileUtils.copyStream(input, dst) }
    }

    /**
     * Each read of this property opens a new stream, which the caller must close. It throws if the
     * resolver returns null for the Uri.
     */
    override val fileStream: InputStream
        get() = ActivityRef.getActivity().contentResolver.openInputStream(uri)!!

    override fun isVideo() = video

    // 5 MB
    override fun onlyShowStaticPreviewBecauseTooBig(): Boolean {
        // 5242880 is 5 × 1024 × 1024 bytes, so a file of exactly that size already counts as too
        // big.
        return fileSize >= 5242880
    }

    /**
     * Album names are joined with commas in the set's iteration order, so {Camera, Screenshots}
     * prints as albums=Camera,Screenshots.
     */
    override fun toString(): String {
        return "AlbumImageAndroid11(id=$id, mediaExt='$mediaExt', isVideo=${isVideo()}, time=$time, duration=$duration, name='$displayName', fileSize=$fileSize, uri=$uri, title='$title', albums=${TextUtils.join(
            ",", albums
        )})"
    }

}
