/*
 * Shows notices as an expandable list. Each notice is a group row with a title, a relative time,
 * an arrow and an unread dot. A notice with content also has one child row that renders the
 * content as HTML. Expanding a row rotates its arrow and marks an unread notice as read, both
 * remotely and through the owning fragment. updateData diffs the new list into notices, and the
 * shared animator is cancelled whenever rows are rebound.
 */
package app.notice.ui

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.core.view.isVisible
import app.goods.GoodsManageLocator
import app.ui.binding.NoticeListBinding
import app.ui.binding.NoticeListTitleBinding
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.TimeFormats
import layout.ae.goods.modes.MessageNoticeItem
import org.sufficientlysecure.htmltextview.HtmlResImageGetter
import pokercc.android.expandablerecyclerview.ExpandableAdapter
import ui.viewstack.ListDiffer
import java.lang.ref.WeakReference

class NoticeListAdapter(owner: NoticeListFragment) : ExpandableAdapter<ExpandableAdapter.ViewHolder>() {
	/**
	 * A single animator shared by all group rows; it tracks only the latest expand animation.
	 */
	var expandAnimator: ViewPropertyAnimator? = null
	/**
	 * The fragment is held only weakly, so get() may return null, and the call on it is then
	 * skipped.
	 */
	val ownerRef = WeakReference(owner)
	val notices = ArrayList<MessageNoticeItem>()
	override fun onCreateChildViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val binding = NoticeListBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
		return NoticeGroupViewHolder(binding)
	}

	override fun onCreateGroupViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val inflater = LayoutInflater.from(viewGroup.context)
		val binding = NoticeListTitleBinding.inflate(inflater, viewGroup, false)
		return NoticeItemViewHolder(binding)
	}

	override fun getGroupCount(): Int {
		return notices.size
	}

	override fun onBindChildViewHolder(
		holder: ViewHolder,
		groupPosition: Int,
		childPosition: Int,
		payloads: List<Any>
	) {
		holder as NoticeGroupViewHolder
		// getOrNull turns an out-of-range position into an empty HTML body instead of throwing.
		val notice = notices.getOrNull(groupPosition)?.content
		if (notice != null) {
			holder.binding.htmlText.setHtml(notice, HtmlResImageGetter(holder.binding.htmlText))
		} else {
			holder.binding.htmlText.setHtml("", HtmlResImageGetter(holder.binding.htmlText))
		}
	}

	override fun onBindGroupViewHolder(
		holder: ViewHolder,
		groupPosition: Int,
		expand: Boolean,
		payloads: List<Any>
	) {
		holder as NoticeItemViewHolder
		expandAnimator?.cancel()
		expandAnimator = null
		holder.binding.imageView88.animate().cancel()
		// The rotation is set at once to its end value (0 expanded, -90 collapsed), so a recycled
		// row shows no leftover animation.
		holder.binding.imageView88.rotation = if (expand) 0f else -90f
		// A partial bind with payloads only refreshes the arrow; a full bind also rewrites the
		// text and icons.
		if (payloads.isEmpty()) {
			val notice = notices[groupPosition]
			holder.binding.title.text = notice.title
			holder.binding.textView291.text =
				TimeFormats.formatRelativeTime(notice.createdTime)
			// Content-less notices have no child row (see getChildCount), so the arrow and unread
			// dot are hidden.
			if (TextUtils.isEmpty(notice.content)) {
				holder.binding.imageView88.visibility = View.GONE
				holder.binding.imageView89.visibility = View.GONE
			} else {
				holder.binding.imageView88.visibility = View.VISIBLE
				holder.binding.imageView89.isVisible = !notice.read
			}
		}
	}

	override fun onGroupViewHolderExpandChange(
		holder: ViewHolder,
		groupPosition: Int,
		animDuration: Long,
		expand: Boolean
	) {
		holder as NoticeItemViewHolder
		val first = holder.binding.imageView88
		expandAnimator?.cancel()
		expandAnimator = first.animate()
			.setDuration(animDuration)
			.rotation(if (expand) 0f else -90f)
			.setUpdateListener {}
		expandAnimator?.start()

		// Expanding an unread notice marks it as read
		val notice = notices.getOrNull(groupPosition)
		if (notice == null || notice.read) return
		// The flag is set locally first, so later binds and diffs already see the notice as read.
		notice.read = true
		GoodsManageLocator.getGoodsManage().markNoticesRead(ListUtils.asList(notice)) {}
		ownerRef.get()?.markItemsRead(ListUtils.asList(notice))
		holder.binding.imageView89.visibility = View.GONE
	}

	fun updateData(name: String, newNotices: List<MessageNoticeItem>) {
		expandAnimator?.cancel()
		expandAnimator = null
		AppLogger.error("NoticeData", "updateData,name:$name,size: " + newNotices.size)
		// Items compare equal (0) when nothing shown for them has changed
		ListDiffer.applyDiff(
			this,
			notices, CancelToken.DEFAULT, newNotices
		) { l2, l1 ->
			if ((l2.read == l1.read) && (l2.title == l1.title) && l2.resId == l1.resId && l2.content == l1.content) {
				0
			} else {
				1
			}
		}
	}

	/**
	 * Content that is null or "" gives 0 children, so such a group cannot expand to show anything.
	 */
	override fun getChildCount(groupPosition: Int): Int {
		return if (notices.getOrNull(groupPosition)?.content?.isNotEmpty() == true) {
			1
		} else {
			0
		}
	}
}
