package app.source

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import app.picker.ActionDialog
import app.picker.DialogActionItem
import com.elrirel.R
import restype.ResTypes

/**
 * The chooser of what to publish: one button per kind of resource that has an import flow (a work
 * as a template, SVG images, audio, fonts, stickers, video clips, effects, 3D models); a pick
 * closes the chooser and hands the resource type on.
 */
object ModernMediaSource {

    /** A type that no import flow handles; the chooser does not offer it. */
    const val unsupportedType = "unsupported"

    fun show(fragmentContainerId: Int, activity: FragmentActivity, onSelect: ActionCallback<String>): ActionDialog {
        val choices = listOf(
            R.string.publish_type_work to SearchLauncher.templateType,
            R.string.publish_type_svg to SearchLauncher.svgType,
            R.string.publish_type_audio to SearchLauncher.audioEffectType,
            R.string.publish_type_font to SearchLauncher.fontType,
            R.string.publish_type_sticker to SearchLauncher.stickerType,
            R.string.publish_type_video to ResTypes.getVideoType(),
            R.string.publish_type_effect to SearchLauncher.effectType,
            R.string.publish_type_model to ResTypes.getModelType()
        )
        val items = choices.map { (textId, type) ->
            DialogActionItem(textId, activity, Runnable { onSelect.doAction(type) })
        }
        val dialog = ActionDialog(activity, items)
        dialog.show()
        return dialog
    }
}
