package layout.matte

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callback.ActionCallback
import app.ixbetix.ColorLimit
import app.ixbetix.GreenScreenCutter
import app.ixbetix.MatteLauncher2
import app.ui.BackHandlerFragment
import callback.ResultCallback
import com.elrirel.R
import fragments.FragmentCallbacks

/**
 * The green-screen colour picker. A tap on the picture picks the colour under it as a new
 * [ColorLimit]; the four sliders tune the selected one, and the picture previews the cut with
 * every limit. Ok hands a [GreenScreenCutter] whose result is [outputbitmap] cut by those limits;
 * cancel and back hand null, which the caller reads as "nothing picked".
 */
class MatteFragment(
    val containerId: Int,
    private val outputbitmap: Bitmap,
    private val onResult: ActionCallback<GreenScreenCutter>
) : Fragment(), FragmentCallbacks, BackHandlerFragment {

    private val colorLimits = ArrayList<ColorLimit>()
    private var selected: ColorLimit? = null
    private var delivered = false

    lateinit var drawView: matte_draw_view
    lateinit var preview: Bitmap
    lateinit var colorsRow: LinearLayout
    private val sliders = ArrayList<Pair<SeekBar, TextView>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_matte_color, container, false)
        rootView.findViewById<View>(R.id.cancel).setOnClickListener { finish(false) }
        rootView.findViewById<View>(R.id.ok).setOnClickListener { finish(true) }
        colorsRow = rootView.findViewById(R.id.colors)

        preview = outputbitmap.copy(Bitmap.Config.ARGB_8888, true)
        drawView = matte_draw_view(requireContext())
        drawView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Strokes only pan the picture here, so no stroke is drawn over it.
        drawView.drawPackPoint = false
        rootView.findViewById<ViewGroup>(R.id.contentcontainer).addView(drawView)
        drawView.setImage(preview)
        drawView.startDrawing(
            DrawViewConfig(),
            ActionCallback<PointF> { pickColor(it) },
            ResultCallback<Float, List<PointF>> { _, _ -> }
        )

        val sliderColumn = rootView.findViewById<LinearLayout>(R.id.sliders)
        addSlider(inflater, sliderColumn, R.string.matte_color_limit)
        addSlider(inflater, sliderColumn, R.string.matte_intensity_limit)
        addSlider(inflater, sliderColumn, R.string.matte_light_limit)
        addSlider(inflater, sliderColumn, R.string.matte_edge_limit)
        updateSliders()
        return rootView
    }

    private fun addSlider(inflater: LayoutInflater, column: LinearLayout, nameRes: Int) {
        val bar = inflater.inflate(R.layout.mask_slider_bar, column, false)
        val valueText = bar.findViewById<TextView>(R.id.value)
        val seekBar = bar.findViewById<SeekBar>(R.id.seekBar)
        seekBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        seekBar.max = 100
        bar.findViewById<TextView>(R.id.name).setText(nameRes)
        val index = sliders.size
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                valueText.text = progress.toString()
                val limit = selected
                if (!fromUser || limit == null) return
                when (index) {
                    0 -> limit.colorLimit = progress
                    1 -> limit.intensityLimit = progress
                    2 -> limit.lightLimit = progress
                    else -> limit.edgeLimit = progress
                }
                refreshPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        sliders.add(Pair(seekBar, valueText))
        column.addView(bar)
    }

    /** The point is in source pixels; a point off the picture picks nothing. */
    fun pickColor(pt: PointF) {
        val x = pt.x.toInt()
        val y = pt.y.toInt()
        if (x < 0 || y < 0 || x >= outputbitmap.width || y >= outputbitmap.height) return
        val limit = ColorLimit(outputbitmap.getPixel(x, y), false)
        colorLimits.add(limit)
        selected = limit
        rebuildChips()
        updateSliders()
        refreshPreview()
    }

    private fun rebuildChips() {
        colorsRow.removeAllViews()
        val density = resources.displayMetrics.density
        val size = (32 * density).toInt()
        for (limit in colorLimits) {
            val chip = View(context)
            val params = LinearLayout.LayoutParams(size, size)
            params.gravity = android.view.Gravity.CENTER_VERTICAL
            params.leftMargin = MatteLauncher2.padding
            chip.layoutParams = params
            chip.background = GradientDrawable().apply {
                setColor(limit.selectedColor)
                if (limit === selected) {
                    setStroke(MatteLauncher2.strokeWidth.toInt(), 0xFFFF0000.toInt())
                }
            }
            chip.setOnClickListener {
                selected = limit
                rebuildChips()
                updateSliders()
            }
            colorsRow.addView(chip)
        }
        MatteLauncher2.setChildrenSelected(colorsRow, false)
        colorsRow.getChildAt(colorLimits.indexOf(selected))?.isSelected = true
    }

    private fun updateSliders() {
        val limit = selected
        val values = if (limit == null) listOf(0, 0, 0, 0)
        else listOf(limit.colorLimit, limit.intensityLimit, limit.lightLimit, limit.edgeLimit)
        for (i in sliders.indices) {
            sliders[i].first.isEnabled = limit != null
            sliders[i].first.progress = values[i]
            sliders[i].second.text = values[i].toString()
        }
    }

    /** Redraws the picture cut by every picked colour. */
    fun refreshPreview() {
        preview.eraseColor(0)
        Canvas(preview).drawBitmap(outputbitmap, 0f, 0f, null)
        GreenScreenCutter(preview, 0L, colorLimits).applyGreenScreen(preview)
        drawView.setImage(preview)
    }

    /** Leaves the picker; with [apply] and at least one colour picked the cutter goes to the caller. */
    fun finish(apply: Boolean) {
        if (delivered) return
        delivered = true
        var cutter: GreenScreenCutter? = null
        if (apply && colorLimits.isNotEmpty()) {
            val result = outputbitmap.copy(Bitmap.Config.ARGB_8888, true)
            cutter = GreenScreenCutter(result, 0L, ArrayList(colorLimits))
            cutter.applyGreenScreen(result)
        }
        drawView.stopDrawing()
        parentFragmentManager.popBackStack()
        onResult.doAction(cutter)
    }

    override fun onBackPressed(): Boolean {
        finish(false)
        return true
    }
}
