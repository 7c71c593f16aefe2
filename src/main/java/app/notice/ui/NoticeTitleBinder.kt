/*
 * Builds views for a marquee. Each call inflates a fresh item layout and sets its label to the
 * notice title; null data gives the label null text.
 */
package app.notice.ui

import app.marquee.ViewCreatingAdapter
import android.content.Context
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.binding.MarqueeItemBinding
import layout.ae.goods.modes.MessageNoticeItem

class NoticeTitleBinder(context: Context) : ViewCreatingAdapter<ConstraintLayout, MessageNoticeItem>(context) {
    val inflater = LayoutInflater.from(context)
    override fun createView(data: MessageNoticeItem?): ConstraintLayout {
        // Inflated with no parent; the returned root is left for the caller to place.
        val binding = MarqueeItemBinding.inflate(inflater)
        binding.label.text = data?.title
        return binding.root
    }
}
