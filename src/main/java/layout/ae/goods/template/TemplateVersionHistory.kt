/*
 * Fills a template view with the minimum compatible app version message and makes a tap open a
 * scrollable version history dialog. bindVersionHistory sets the text and the click listener. Each
 * click calls createHistoryDialog, which stacks a bold heading, a height-capped scroll list of
 * rows built from versionHistory, and a close button. It then shows the dialog and hands it to the
 * caller's callback. All sizes pass through toPixels, and every text view comes from
 * createTextView.
 */
package layout.ae.goods.template

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.publish.PublishInfoUtils
import app.ui.WindowInsetsHelper
import app.util2.AppUtils
import com.elrirel.R

/** Ordered newest first; the entry equal to the current version is shown with the "current" label. */
private val versionHistory: List<Pair<Int, Int>> = listOf(
    82 to R.string.template_history_82,
    81 to R.string.template_history_81,
    80 to R.string.template_history_80,
    79 to R.string.template_history_79,
    78 to R.string.template_history_78,
    77 to R.string.template_history_77,
    76 to R.string.template_history_76,
    75 to R.string.template_history_75,
    74 to R.string.template_history_74,
    73 to R.string.template_history_73,
    72 to R.string.template_history_72,
    71 to R.string.template_history_71,
    70 to R.string.template_history_70,
    69 to R.string.template_history_69,
    68 to R.string.template_history_68,
    67 to R.string.template_history_67,
    66 to R.string.template_history_66,
    65 to R.string.template_history_65,
    64 to R.string.template_history_64,
    63 to R.string.template_history_63,
    62 to R.string.template_history_62,
    61 to R.string.template_history_61,
    60 to R.string.template_history_60,
    59 to R.string.template_history_59,
    46 to R.string.template_history_46,
    41 to R.string.template_history_41,
    40 to R.string.template_history_40,
    38 to R.string.template_history_38,
    37 to R.string.template_history_37,
    35 to R.string.template_history_35,
    30 to R.string.template_history_30,
    29 to R.string.template_history_29,
    28 to R.string.template_history_28,
    27 to R.string.template_history_27,
    26 to R.string.template_history_26,
    25 to R.string.template_history_25,
    24 to R.string.template_history_24,
    23 to R.string.template_history_23,
    4 to R.string.template_history_4,
    3 to R.string.template_history_3,
    2 to R.string.template_history_2,
)

/**
 * The view must contain minimum_compatible_version and template_version_history children, or the
 * lookup yields null and the text assignment throws.
 */
internal fun bindVersionHistory(view: View, minimumCompatibleVersion: Int, onHistoryShown: (Dialog) -> Unit) {
    view.findViewById<TextView>(R.id.minimum_compatible_version).text =
        PublishInfoUtils.buildMinVersionMessage(view.context, minimumCompatibleVersion)
    view.findViewById<View>(R.id.template_version_history).setOnClickListener {
        // Each tap builds and shows a new dialog and passes it, already visible, to the callback,
        // so repeated taps give separate dialogs.
        onHistoryShown(view.context.createHistoryDialog(minimumCompatibleVersion))
    }
}

private fun Context.createHistoryDialog(currentVersion: Int): Dialog {
    val dialog = Dialog(this, R.style.CustomDialog)
    val padding = toPixels(16)
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.block_bkground)
        setPadding(padding, toPixels(12), padding, toPixels(8))
        addView(
            createTextView(
                getText(R.string.template_version_history_title),
                titleSize = 16f,
                colorRes = R.color.text
            )
                .apply {
                    setTypeface(typeface, Typeface.BOLD)
                    // isAccessibilityHeading exists only from API 28, so older devices get the
                    // bold heading without the accessibility flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        isAccessibilityHeading = true
                    }
                }
        )
    }
    val history = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Rows keep the list order, newest first. Each row is a bold label formatted with the app
        // version text and the template version number, then its grey description. Only an entry
        // equal to currentVersion gets the current-code label.
        versionHistory.forEach { (version, description) ->
            val label = getString(
                if (version == currentVersion) R.string.template_history_current_code
                else R.string.template_history_code,
                PublishInfoUtils.getMinAppVersionText(this@createHistoryDialog, version), version
            )
            addView(createTextView(label, titleSize = 14f, colorRes = R.color.text).apply {
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, toPixels(8), 0, toPixels(2))
            })
            addView(createTextView(getText(description), titleSize = 14f, colorRes = R.color.graytext).apply {
                setPadding(0, 0, 0, toPixels(5))
            })
        }
    }
    // The list height is capped at 420 dp or 60% of screen height, whichever is smaller. For
    // example, a 600 dp tall screen gives min(420, 360) = 360 dp. An UNSPECIFIED parent spec gets
    // the cap directly, otherwise the smaller of parent size and cap. The mode is always AT_MOST,
    // so short histories don't stretch.
    val scrollView = object : ScrollView(this) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val maxHeight = toPixels(minOf(420, (resources.configuration.screenHeightDp * 0.6f).toInt()))
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                        maxHeight
                    } else {
                        minOf(MeasureSpec.getSize(heightMeasureSpec), maxHeight)
                    },
                    MeasureSpec.AT_MOST
                )
            )
        }
    }.apply { addView(history) }
    // Zero height with weight 1 gives the scroll view the space left over after the heading and
    // close button.
    root.addView(scrollView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    root.addView(
        createTextView(getText(R.string.close), titleSize = 14f, colorRes = R.color.text).apply {
            gravity = Gravity.CENTER
            // A 48 dp minimum height keeps the close button at a usual touch target size.
            minimumHeight = toPixels(48)
            isFocusable = true
            val outValue = TypedValue()
            // The selectable item background is applied only if the theme resolves that attribute;
            // otherwise the button keeps no background.
            if (theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                setBackgroundResource(outValue.resourceId)
            }
            setOnClickListener { dialog.dismiss() }
        }
    )
    dialog.setContentView(root)
    WindowInsetsHelper.syncDialogBarAppearance(dialog)
    dialog.show()
    // The size is set after show(). Width is 360 dp or screen width minus 32 dp, whichever is
    // smaller, so a 320 dp wide screen gives 288 dp.
    dialog.window?.setLayout(
        minOf(toPixels(360), resources.displayMetrics.widthPixels - toPixels(32)),
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    return dialog
}

/**
 * Turns dp into whole pixels for this context; every dialog dimension goes through it.
 */
private fun Context.toPixels(dp: Int): Int = AppUtils.dpToPxInt(this, dp)

/**
 * titleSize goes to textSize, so it is in sp. colorRes must name a color resource, resolved
 * through this context.
 */
private fun Context.createTextView(text: CharSequence, titleSize: Float, colorRes: Int): TextView =
    TextView(this).apply {
        this.text = text
        textSize = titleSize
        setTextColor(getColor(colorRes))
    }
