/*
 * Selectable grid item for an image row that also drives a circular progress bar. onBind finds the
 * container, image and progress bar in the row view, tags the container and bar with this item,
 * restores the stored progress and visibility, and asks imageLoader to fill the image. Recycled
 * rows can be rebound to another item, so the tag check tells whether the bar still belongs to
 * this item before a progress update touches it. Progress is a fraction from 0 to 1, and reaching
 * exactly 1 hides the bar.
 */
package app.grid

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dinuscxj.progressbar.CircleProgressBar
import com.elrirel.R
import app.callback.ActionCallback

class ImageSelectableItem(
    private val clickTwiceDeselect: Boolean,
    private val imageLoader: ActionCallback<ImageView>
) : SelectableItem(false) {
    private lateinit var container: ConstraintLayout
    private var progressBar: CircleProgressBar? = null

    private var progressVisible: Boolean = false
    private var progress: Float = 1f

    fun isProgressAttached(): Boolean {
        return progressBar != null && progressBar?.getTag() == this
    }

    override fun isSelectable(): Boolean {
        // Selection is blocked while the bar is shown and progress is below 1, for example 0.4
        // while a load is running.
        return !(progressBar != null && progressBar!!.getVisibility() == View.VISIBLE && getProgress() < 1.0f)
    }

    override fun onItemClick(view: View, clicktime: Int) {
        super.onItemClick(view, clicktime)
        container = view.findViewById<ConstraintLayout>(R.id.container)
        if (clickTwiceDeselect) {
            setSelected2(!isSelected2())
            container.isSelected = isSelected2()
        } else if (!isSelected2()) {
            setSelected2(true)
            container.isSelected = isSelected2()
        }
    }

    override fun onReset() {
        super.onReset()
        // The tag check skips a container that is now bound to a different item.
        if (::container.isInitialized && container.getTag() == this) {
            container.isSelected = isSelected2()
        }
    }

    override fun onBind(view: View) {
        super.onBind(view)
        container = view.findViewById<ConstraintLayout>(R.id.container)
        val imageView = view.findViewById<ImageView>(R.id.image)
        container.setTag(this)

        progressBar = view.findViewById<CircleProgressBar>(R.id.progressBar)
        progressBar!!.setTag(this)
        progressBar!!.setMax(100)
        if (progressVisible) {
            progressBar!!.setVisibility(View.VISIBLE)
            // The fraction is scaled to the bar's 0 to 100 range, so 0.375 becomes 37 after
            // truncation.
            progressBar!!.setProgress((getProgress() * 100).toInt())
        } else {
            progressBar!!.setVisibility(View.GONE)
        }
        imageLoader.doAction(imageView)
        container.isSelected = isSelected2()
    }

    fun getProgress(): Float {
        return progress
    }

    fun setProgress(value: Float) {
        if (progress == value) {
            return
        }
        progress = value
        // Negative values are clamped to 0, while values above 1 are kept as given.
        if (progress <= 0) {
            progress = 0f
        }
        if (progress == 1.0f) {
            progressVisible = false
        }
        // With no bar stored, only the fields change, and the next onBind applies them.
        if (progressBar != null) {
            if (progressBar!!.getTag() == this) {
                if (progress == 1.0f) {
                    progressVisible = false
                    progressBar!!.setVisibility(View.GONE)
                } else {
                    if (progressBar!!.getVisibility() != View.VISIBLE) {
                        progressBar!!.setVisibility(View.VISIBLE)
                    }
                    progressBar!!.setProgress((progress * 100).toInt())
                    progressVisible = true
                }
            } else {
                // The bar was rebound to another item
                progressBar = null
            }
        }
    }

    fun setProgressVisible(visible: Boolean) {
        progressVisible = visible
        if (isProgressAttached()) {
            progressBar!!.setVisibility(if (progressVisible) View.VISIBLE else View.GONE)
            progressBar!!.setProgress((getProgress() * 100).toInt())
        }
    }
}
