/*
 * Gives an expandable adapter a view holder that keeps the notice title binding.
 */
package app.notice.ui

import app.ui.binding.NoticeListTitleBinding
import pokercc.android.expandablerecyclerview.ExpandableAdapter

class NoticeItemViewHolder(val binding: NoticeListTitleBinding) :
    ExpandableAdapter.ViewHolder(binding.root)
