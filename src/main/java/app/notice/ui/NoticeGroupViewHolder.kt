/*
 * Holds the binding for a notice's content row in the expandable list.
 */
package app.notice.ui

import app.ui.binding.NoticeListBinding
import pokercc.android.expandablerecyclerview.ExpandableAdapter

class NoticeGroupViewHolder(val binding: NoticeListBinding) : ExpandableAdapter.ViewHolder(binding.root) {
}
