/*
 * Builds a single-choice dialog entirely in code: a rounded panel, a header with a title and a
 * cancel button, and a scrolling list of radio rows. An "original" row is always placed first, so
 * the index given to onSelect is 0 for original and n for variants[n - 1]. The selection argument
 * uses the same combined indices. Picking a row dismisses the dialog and calls onSelect. The
 * cancel button and the back key cancel it, which calls onCancel. The shown dialog is returned.
 */
package layout.ae.ui.pure3d

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elrirel.R
import kotlin.math.roundToInt

fun showVariantDialog(
    context: Context,
    variants: List<String>,
    selection: Int,
    onCancel: () -> Unit = {},
    onSelect: (Int) -> Unit,
): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    val displayMetrics: DisplayMetrics = context.resources.displayMetrics
    // Rounds to the nearest pixel: 12dp at density 2.625 is 31.5, which becomes 32.
    fun dpToPx(dp: Int): Int = (dp * displayMetrics.density).roundToInt()
    val textColor = ContextCompat.getColor(context, R.color.text)

    val dialogView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
        background = GradientDrawable().apply {
            cornerRadius = dpToPx(12).toFloat()
            setColor(ContextCompat.getColor(context, R.color.blockcolor))
        }
    }

    val header = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
    }
    header.addView(
        TextView(context).apply {
            setText(R.string.glb_material_variants)
            setTextColor(textColor)
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(dpToPx(8), 0, 0, 0)
        },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
    )
    header.addView(
        TextView(context).apply {
            setText(android.R.string.cancel)
            setTextColor(textColor)
            textSize = 14f
            gravity = Gravity.CENTER
            // Keeps the cancel button at least 48dp in each direction even with short text.
            minWidth = dpToPx(48)
            minHeight = dpToPx(48)
            setPadding(dpToPx(8), 0, dpToPx(8), 0)
            setBackgroundResource(R.drawable.button_round_solid_bg)
            // cancel() rather than dismiss() so the cancel listener, and therefore onCancel, runs.
            setOnClickListener { dialog.cancel() }
        },
    )
    dialogView.addView(header, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    val list = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    (listOf(context.getString(R.string.glb_material_variant_original)) + variants)
        .forEachIndexed { index, text ->
            list.addView(
                RadioButton(context).apply {
                    this.text = text
                    textSize = 14f
                    setTextColor(textColor)
                    // A selection outside 0..variants.size leaves no row checked.
                    isChecked = index == selection
                    // A missing drawable throws here, before the dialog is shown.
                    val drawable = ContextCompat.getDrawable(context, R.drawable.color_radiobutton)
                        ?: throw IllegalArgumentException("Required value was null.")
                    // Wrapping the drawable in a single-layer LayerDrawable lets its size be fixed
                    // at 20dp and centered, whatever its intrinsic size.
                    val layerDrawable = LayerDrawable(arrayOf(drawable))
                    layerDrawable.setLayerSize(0, dpToPx(20), dpToPx(20))
                    layerDrawable.setLayerGravity(0, Gravity.CENTER)
                    buttonDrawable = layerDrawable
                    compoundDrawablePadding = dpToPx(10)
                    minHeight = dpToPx(48)
                    setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))
                    setOnClickListener {
                        // dismiss() does not fire the cancel listener, so a selection never also
                        // calls onCancel.
                        dialog.dismiss()
                        onSelect(index)
                    }
                },
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        }
    dialogView.addView(
        ScrollView(context).apply {
            addView(list, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        },
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    dialog.setContentView(dialogView)
    dialog.setOnCancelListener { onCancel() }
    dialog.show()
    // Width is the smaller of 360dp and the screen width less 32dp: at density 2 on a 600px-wide
    // screen that is min(720, 536) = 536px; height follows content.
    dialog.window?.setLayout(
        minOf(dpToPx(360), displayMetrics.widthPixels - dpToPx(32)),
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    return dialog
}
