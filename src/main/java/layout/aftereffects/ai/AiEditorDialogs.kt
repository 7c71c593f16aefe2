package layout.aftereffects.ai

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.elrirel.R

/**
 * Views and dialogs of the AI credit panel, built in code in the AI editor dialog theme.
 */
internal object AiEditorDialogs {
    private const val ACCENT = 0xFFED638D.toInt()
    private const val TEXT_PRIMARY = 0xDE000000.toInt()
    private const val TEXT_SECONDARY = 0x8A000000.toInt()
    private const val CARD_BORDER = 0x1F000000

    fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    fun createLabel(context: Context, text: CharSequence, size: Float = 14f, secondary: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            setTextColor(if (secondary) TEXT_SECONDARY else TEXT_PRIMARY)
        }

    /** A smaller line of text under a label; secondary makes it muted. */
    fun createCaption(context: Context, text: CharSequence, size: Float, secondary: Boolean): TextView =
        createLabel(context, text, size, secondary)

    fun createColumn(context: Context): LinearLayout =
        LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun createButton(context: Context, label: CharSequence): Button =
        Button(ContextThemeWrapper(context, R.style.AiEditorDialogTheme)).apply {
            text = label
            isAllCaps = false
        }

    fun createPanelBackground(context: Context): Drawable = GradientDrawable().apply {
        cornerRadius = dp(context, 8).toFloat()
        setColor(0x0A000000)
    }

    /** A package card; the recommended one is outlined in the accent colour. */
    fun createCardBackground(context: Context, recommended: Boolean): Drawable = GradientDrawable().apply {
        cornerRadius = dp(context, 8).toFloat()
        setColor(Color.WHITE)
        setStroke(dp(context, if (recommended) 2 else 1), if (recommended) ACCENT else CARD_BORDER)
    }

    fun showInfoDialog(activity: Activity, title: String, message: String): AlertDialog? {
        if (activity.isFinishing) return null
        return builder(activity, title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Shows view in a dialog that closes by back or a tap outside. */
    fun showCustomDialog(activity: Activity, title: String, view: View): AlertDialog? {
        if (activity.isFinishing) return null
        return builder(activity, title).setView(view).setCancelable(true).show()
    }

    /** onPositive runs after the positive button closed the dialog; the negative one only closes it. */
    fun showChoiceDialog(
        activity: Activity, title: String, message: String,
        positive: String, negative: String, onPositive: () -> Unit,
    ): AlertDialog? {
        if (activity.isFinishing) return null
        return builder(activity, title).setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive() }
            .setNegativeButton(negative, null)
            .show()
    }

    private fun builder(activity: Activity, title: String): AlertDialog.Builder =
        AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AiEditorDialogTheme)).setTitle(title)
}
