package app.album

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.scan.AlbumScanListener
import app.util2.AppLogger
import app.util2.ThreadPools
import com.elrirel.data.album.IAlbumMedia
import com.elrirel.utils.FileUtils
import java.util.Date
import java.util.Vector

/**
 * Media source for Android 11 and later, where file paths are not readable: images and videos are
 * read from the MediaStore as content Uris (AlbumImageAndroid11), newest first, each tagged with
 * its bucket (album) name.
 */
object ModernMediaSource : MediaSource2 {

    private fun hasReadPermission(context: Context): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun prepare(context: Context, listener: AlbumScanListener?) {
        if (!hasReadPermission(context)) {
            listener?.onPermissionDenied()
            return
        }
        val appContext = context.applicationContext
        ThreadPools.submitNonNetwork {
            val found = Vector<IAlbumMedia>()
            try {
                query(appContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, found)
                query(appContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, found)
            } catch (e: Exception) {
                AppLogger.error(ImageEnumerator.TAG, e)
            }
            found.sortWith(AlbumTimeComparator1())
            ThreadPools.postOnMain {
                if (listener != null) {
                    if (found.isNotEmpty()) {
                        listener.onPhoneImagesObtained(found)
                    }
                    listener.onScanFinished()
                }
            }
        }
    }

    private fun query(context: Context, collection: Uri, isVideo: Boolean, out: MutableList<IAlbumMedia>) {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION,
        )
        val order = MediaStore.MediaColumns.DATE_ADDED + " DESC"
        val cursor: Cursor = context.contentResolver.query(collection, projection, null, null, order) ?: return
        cursor.use {
            val idCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val titleCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)
            val sizeCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val bucketCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val durationCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)
            while (it.moveToNext()) {
                val id = it.getLong(idCol)
                val name = it.getString(nameCol) ?: ""
                val media = AlbumImageAndroid11(
                    id.toInt(),
                    FileUtils.getFileExt(name) ?: "",
                    isVideo,
                    // DATE_ADDED is in seconds.
                    Date(it.getLong(dateCol) * 1000L),
                    if (isVideo) it.getInt(durationCol) else 0,
                    name,
                    it.getInt(sizeCol),
                    ContentUris.withAppendedId(collection, id),
                    it.getString(titleCol) ?: name
                )
                val bucket = it.getString(bucketCol)
                if (bucket != null) {
                    media.getAlbums().add(bucket)
                }
                out.add(media)
            }
        }
    }
}
