package app.notice.ui

import app.ui.binding.NoticeListTitleBinding
import pokercc.android.expandablerecyclerview.ExpandableAdapter

class NoticeItemViewHolder(val binding: NoticeListTitleBinding) :
    ExpandableAdapter.c_2(binding.root)
