/*
 * Shows a centered, non-cancelable dialog with video-first, audio-first and cancel buttons. Each
 * button dismisses the dialog and then calls the HideListener the caller supplied for it, and the
 * cancel listener also runs if the dialog is cancelled. The three listener classes behave the
 * same, so the choice is carried only by which listener the caller passes.
 */
package app.editor

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import app.async.HideListener
import app.dialog.DialogBuilder
import com.elrirel.R

object VideoAudioPriorityDialog {
    fun showPriorityDialog(context: Context, videoFirst: HideListener, audioFirst: HideListener, cancel: HideListener) {
        val dialog = DialogBuilder.create(context, R.layout.play_priority_selector_dialog)
        dialog.setGravity(Gravity.CENTER)
                .setClickListener(VideoFirstClickListener(videoFirst),R.id.btn_video_first)
                .setClickListener(AudioFirstClickListener(audioFirst),R.id.btn_audio_first)
                .setClickListener(CancelClickListener(cancel),R.id.btn_priority_cancel)
                .setOnCancelListener(DialogInterface.OnCancelListener { dismissAndCancel(cancel, it) })
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * The DialogInterface is asserted non-null; it is dismissed before cancel.onHide runs, the
     * same order the button listeners use.
     */
    private fun dismissAndCancel(cancel: HideListener, it: DialogInterface?) {
        it!!.dismiss()
        cancel.onHide()
    }

    private class VideoFirstClickListener(private val hideListener: HideListener) : DialogBuilder.ClickListener {
        override fun onClick(v: View?, lDialog: DialogBuilder?) {
            // Dismissal comes first, so onHide runs after the dialog is gone; a null DialogBuilder
            // skips the dismiss, but onHide is still called.
            lDialog?.dismiss()
            hideListener.onHide()
        }

    }

    private class AudioFirstClickListener(private val hideListener: HideListener) : DialogBuilder.ClickListener {
        override fun onClick(v: View?, lDialog: DialogBuilder?) {
            lDialog?.dismiss()
            hideListener.onHide()
        }
    }

    private class CancelClickListener(private val hideListener: HideListener) : DialogBuilder.ClickListener {
        override fun onClick(v: View?, lDialog: DialogBuilder?) {
            lDialog?.dismiss()
            hideListener.onHide()
        }
    }
}
