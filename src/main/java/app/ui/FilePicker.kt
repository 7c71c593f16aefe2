/*
 * Lets the user choose a file through the system chooser, copies it into an app directory under a
 * timestamped name, and passes the new path to onComplete. launchPicker registers a result
 * listener before starting the chooser. When the matching result arrives, the handler starts
 * copyPickedFile on the returned URI and then unregisters itself. The copy runs on a background
 * pool behind a loading dialog. The dialog is then dismissed and the callback run on the main
 * thread.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import app.config.IntentResultHandler
import app.picker.LoadingDialog
import app.util2.AppLogger
import app.util2.ThreadPools
import app.util2.TimeFormats
import com.elrirel.MyBaseActivity
import app.callback.ActionCallback
import com.elrirel.utils.FileUtils
import java.util.Date

open class FilePicker(
    val onComplete: ActionCallback<String>,
    val mimeType: String = "*/*",  // Default: allow all file types
) {
    /**
     * Handle from addActivityResultListener, kept so handleActivityResult can remove the listener
     * afterwards.
     */
    var pendingResult: IntentResultHandler? = null

    /**
     * Compared with each incoming result's request code to decide whether this picker handles it.
     */
    val requestCode = 12002

    fun copyPickedFile(srcuri: Uri, activity: MyBaseActivity) {
        val ext = FileUtils.getFileExtension(activity, srcuri)
        // The name is the current timestamp, a dot and the source extension, then passed through
        // addAEExtForMedia.
        val fileName =
            FileUtils.addAEExtForMedia(TimeFormats.formatFileTimestamp(Date()) + "." + ext)
        val destPath = FileUtils.joinFilePath(
            FileUtils.getLowerCaseImageDir(
                activity
            ), fileName
        )
        val dialog = LoadingDialog.create(activity)
        dialog.show()
        AppLogger.error(
            TAG,
            "copy file to :$destPath,from uri:$srcuri,mimetype:$mimeType,rawext:$ext"
        )
        // The copy runs off the main thread, and the dialog stays shown until finishCopy runs.
        ThreadPools.submitNonNetwork {
            copyFile(srcuri, destPath, dialog, this)
        }
    }

    fun launchPicker(activity: MyBaseActivity) {
        // we create a handler so we can remove it
        pendingResult = activity.addActivityResultListener { requestCode: Int, resultCode: Int, data: Intent? ->
            handleActivityResult(
                this,
                activity,
                requestCode,
                resultCode,
                data
            )
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType(this@FilePicker.mimeType)
        val chooser = Intent.createChooser(intent, "Choose a file")
        activity.startActivityForResult(chooser, this.requestCode)
    }

    companion object {
        private val TAG = FilePickerLog.getTag()
        private fun copyFile(
            uri: Uri, destPath: String, dialog: LoadingDialog, picker: FilePicker
        ) {
            FileUtils.copyUriToFile(uri, destPath)
            // Posted back to the main thread because the dialog is dismissed there.
            ThreadPools.postOnMain(Runnable { finishCopy(dialog, picker, destPath) })
        }

        private fun finishCopy(dialog: LoadingDialog, picker: FilePicker, path: String) {
            dialog.dismiss()
            picker.onComplete.doAction(path)
        }

        private fun handleActivityResult(
            picker: FilePicker,
            activity: MyBaseActivity,
            requestCode: Int,
            resultCode1: Int,
            data1: Intent?
        ): Boolean {
            // Results for other request codes return false and leave the listener registered.
            if (picker.requestCode == requestCode) {
                if (data1 != null) {
                    val uri = data1.data
                    if (uri != null) {
                        picker.copyPickedFile(uri, activity)
                    } else {
                        AppLogger.error(TAG, "getdata return null")
                    }
                }
                // Runs even when data is null, so this listener never handles a second result.
                activity.removeActivityResultListener(picker.pendingResult)
                return true
            }
            return false
        }
    }
}
