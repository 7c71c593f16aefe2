package app.model3d

import android.content.Context
import android.os.Environment
import com.elrirel.utils.FileUtils
import layout.ae.goods.model3dgen.Model3DGenOrder
import java.io.File
import java.io.IOException

/**
 * Local files of generated models: copying a model out to the Downloads folder, and removing an
 * order's files.
 */
object Model3DExporter {

    /** Copies the model to Downloads under a name not yet taken there; returns the new path. */
    @Throws(IOException::class)
    fun exportToDownloads(context: Context, glbFile: File, orderId: String): String {
        if (!Model3DUtils.isValidGlb(glbFile.path)) {
            throw IOException("no valid model for $orderId")
        }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            ?: context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IOException("no downloads folder")
        if (!downloads.isDirectory && !downloads.mkdirs()) {
            throw IOException("cannot create ${downloads.path}")
        }
        var target = File(downloads, "$orderId.glb")
        var n = 1
        while (target.exists()) {
            target = File(downloads, "${orderId}_$n.glb")
            n++
        }
        Model3DUtils.copyLimited(glbFile, target, Long.MAX_VALUE)
        return target.path
    }

    /** Removes the folder that holds the order's model and preview. */
    fun deleteLocalModel(order: Model3DGenOrder) {
        val orderId = order.orderId
        if (!Model3DUtils.isValidOrderId(orderId)) {
            return
        }
        val dir = Model3DUtils.orderDir(orderId!!)
        if (FileUtils.isDirectoryPath(dir)) {
            FileUtils.deleteDir(dir, true)
        }
    }
}
