package app.notice.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.PageTrackingFragment
import app.goods.GoodsManageLocator
import app.select.SpacingDecoration
import app.ui.SelectGroup
import app.ui.binding.FragmentNoticeListBinding
import app.util2.AppLogger
import app.util2.AppUtils
import com.elrirel.mode.EmojiDataLayer
import layout.ae.goods.modes.MessageNoticeItem
import layout.common.recycleview.CustomerLinearLayoutManager
import pokercc.android.expandablerecyclerview.ExpandableItemAnimator

class NoticeListFragment : PageTrackingFragment("消息列表") {
    private lateinit var ff: FragmentNoticeListBinding
    private lateinit var ffAdater: NoticeListAdapter
    val items = ArrayList<MessageNoticeItem>()
    val tabController = SelectGroup()
    private fun filterMyMessages(): List<MessageNoticeItem> {
        return items.filter {
            it.toWho == EmojiDataLayer.getInstance().authToken
        }
    }

    private fun filterOtherMessages(): List<MessageNoticeItem> {
        return items.filter {
            it.toWho != EmojiDataLayer.getInstance().authToken
        }
    }

    private fun filterUnreadMessages(): List<MessageNoticeItem> {
        return items.filter {
            !it.read && !TextUtils.isEmpty(
                it.content
            )
        }
    }

    private fun hasUnreadMyMessages(): Boolean {
        return filterMyMessages().any {
            !it.read
        }
    }

    private fun onMarkAllClick(view: View) {
        val array = filterUnreadMessages()
        GoodsManageLocator.getGoodsManage().markNoticesRead(array, {
        })
        markItemsRead(array)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        ff = FragmentNoticeListBinding.inflate(inflater, container, false)
        ff.backBt11.setOnClickListener {
            onBackClick(it)
        }
        ffAdater = NoticeListAdapter(this)

        ff.recyclerView.apply {
            this.adapter = this@NoticeListFragment.ffAdater

            // 动画
            itemAnimator = ExpandableItemAnimator(this, 0, true)

            // 间距
            val divider = SpacingDecoration(
                0,
                AppUtils.scaleByDensity(10)
            )
            addItemDecoration(divider)

            // LayoutManager
            layoutManager = CustomerLinearLayoutManager(context)
        }
        ff.recyclerView.visibility = View.INVISIBLE
        ff.aviLoading.visibility = View.VISIBLE
        GoodsManageLocator.getGoodsManage().loadNotices(true, {
            onMessagesFetched(it)
        })
        ff.notifyContainerRed.visibility = View.GONE
        ff.unreadContainerRed.visibility = View.GONE
        ff.myMessageContainerRed.visibility = View.GONE

        //初始化tabctroller
        tabController.addItem(ff.notifyContainer, object : SelectGroup.ClickStateListener {
            override fun onReselected() {
                ffAdater.updateData("notify mult ", filterOtherMessages())
            }

            override fun onSelected() {
                ffAdater.j()
                ffAdater.updateData("notify", filterOtherMessages())
            }

            override fun onUnselected() {
            }
        })

        tabController.addItem(ff.unreadContainer, object : SelectGroup.ClickStateListener {
            override fun onReselected() {
                ffAdater.updateData("unread multiple", filterUnreadMessages())
            }

            override fun onSelected() {
                ffAdater.j()
                ffAdater.updateData("unread", filterUnreadMessages())
                ff.unreadContainerRed.visibility = View.GONE
            }

            override fun onUnselected() {
            }
        })

        tabController.addItem(ff.myMessageContainer, object : SelectGroup.ClickStateListener {
            override fun onReselected() {
                ffAdater.updateData("my message multiple", filterMyMessages())
            }

            override fun onSelected() {
                ffAdater.j()
                ffAdater.updateData("my message", filterMyMessages())
                ff.myMessageContainerRed.visibility = View.GONE
            }

            override fun onUnselected() {
            }
        })

        tabController.select(ff.notifyContainer)

        ff.textView292.setOnClickListener {
            onMarkAllClick(it)
        }


        return ff.root
    }

    private fun onBackClick(view: View) {
        requireActivity().supportFragmentManager.popBackStack()
    }

    private fun onMessagesFetched(list: List<MessageNoticeItem>) {
        AppLogger.error(NoticeListNavigator.tag, "fetch return :" + list.size)
        ff.recyclerView.visibility = View.VISIBLE
        ff.aviLoading.visibility = View.GONE
        items.clear()
        items.addAll(list)
        tabController.select(tabController.getSelectedItem())
        refreshBadges()
    }

    fun markItemsRead(items: List<MessageNoticeItem>) {
        items.forEach { item ->
            val find = this.items.find {
                it.resId == item.resId
            }
            find?.apply {
                this.read = true
            }
        }
        refreshBadges()
    }

    fun refreshBadges() {
        var size = filterUnreadMessages().size
        if (size < 1) {
            AppLogger.error(NoticeListNavigator.tag, "unread data is empty")
            ff.unreadContainerRed.visibility = View.GONE
        } else {
            AppLogger.error(NoticeListNavigator.tag, "unread data is not empty}")
            ff.unreadContainerRed.visibility = View.VISIBLE
        }
        if (!hasUnreadMyMessages()) {
            AppLogger.error(NoticeListNavigator.tag, "unread message is empty")
            ff.myMessageContainerRed.visibility = View.GONE
        } else {
            AppLogger.error(NoticeListNavigator.tag, "unread message is not empty")
            ff.myMessageContainerRed.visibility = View.VISIBLE
        }
    }
}
