/*
 * Shows the details of one share record: a banner ad, a header with its title, total commission
 * and total user count, and a paged list of the trade records behind it. onCreateView inflates the
 * binding before running init, so every view exists when it is filled. The list loader calls
 * requestPage to fetch pages of earnings for the record's shared resource, and bindItem to fill
 * each row through bindRecordItem. The record lives in the fragment arguments and is read from
 * them on each access.
 */
package app.catalog

import app.catalog.CountFormatter.formatCount
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.apprentice.UserDataLayer
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import layout.ae.goods.modes.ResourceShareRecord
import layout.ae.goods.modes.ResourceTradeRecord
import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView
import ads.AdViewManager
import app.ui.binding.ProductShareItemDetailBinding
import fragments.FragmentCallbacks
import app.util2.TimeFormats
import app.editor.popFragmentIfNeeded

class ShareRecordDetailFragment() : Fragment(), FragmentCallbacks {
    // The record is kept in the arguments, so a page the system makes again still has it.
    constructor(shareRecord: ResourceShareRecord) : this() {
        arguments = Bundle().apply { putSerializable("shareRecord", shareRecord) }
    }

    /**
     * Read from the arguments on every access; requireArguments throws if the fragment was made
     * with the empty constructor and no arguments were set.
     */
    val shareRecord: ResourceShareRecord get() = requireArguments().getSerializable("shareRecord") as ResourceShareRecord
    lateinit var ff: ProductShareItemDetailBinding
    private var bannerAd: AdViewManager? = null
    lateinit var recordList: MyLoadItemList<ResourceTradeRecord>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        ff=ProductShareItemDetailBinding.inflate(inflater, container, false)
        init()

        return ff.root
    }

    private fun init() {
        initBannerAd()
        ff.imageView.setOnClickListener {
            onBackClicked(it)
        }
        ff.text95.text =
            context!!.getString(R.string.sharerecord_item_detail_title).plus(shareRecord.title)
        ff.text100.text =
            context!!.getString(R.string.sharerecord_item_totalmoney)
                .plus(String.format("%.2f￥", (shareRecord.totalComission/100.0f).toFloat()));
        ff.totalUser.text =
            context!!.getString(R.string.sharerecord_item_totaluser)
                .plus(formatCount(context!!, shareRecord.totalUser.toInt()))
        recordList = MyLoadItemList<ResourceTradeRecord>(context,
            ff.itemList,
            R.layout.share_record_detail_item,
            0,
            true,
            object :
                MyLoadItemList.ItemCallback<ResourceTradeRecord> {
                override fun requestPage(
                    forcerefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<ResourceTradeRecord>>>
                ) {
                    // Pages are asked for by offset and size. Each loaded list is wrapped in a
                    // MyHttpReturnValue for the loader, and a failure result is handed on
                    // unchanged.
                    GoodsManageLocator.getGoodsManage().loadShareEarnings(shareRecord.sharedResourceId, forcerefresh,
                        from, requestCount, { list ->
                            val value = MyHttpReturnValue<List<ResourceTradeRecord>>()
                            value.value = list as MutableList<ResourceTradeRecord>
                            onTaskListener.onSuccess(value);
                        }, { res ->
                            onTaskListener.onError(res)
                        })
                }

                override fun bindItem(
                    holder: CommonViewHolder,
                    accountRecord: ResourceTradeRecord,
                    position: Int
                ) {
                    this@ShareRecordDetailFragment.bindRecordItem(holder, accountRecord, position)
                }

            })
    }

    private fun onBackClicked(view: View?) {
        popFragmentIfNeeded(activity)

    }

    /**
     * Creates a new ad manager each time it runs and places the banner in the binding's container,
     * so it must follow the inflate in onCreateView.
     */
    fun initBannerAd() {
        bannerAd = AdViewManager()
        bannerAd!!.showAd(activity, ff.bannerContainer)
    }

    fun bindRecordItem(
        holder: CommonViewHolder,
        accountRecord: ResourceTradeRecord,
        position: Int
    ) {
        // A record with no payer shows the default picture and an empty name, so a reused row
        // keeps nothing of the previous record.
        if (accountRecord.whoPaid!= null) {
            MyImageView.loadImageUrl(
                holder.getView<ImageView>(R.id.userpic),
                accountRecord.whoPaid!!.userImageUrl
            )
            holder.setText2(R.id.username, accountRecord.whoPaid!!.nickName)
        } else {
            holder.setImageResource2(R.id.userpic, R.drawable.default_workpreview)
            holder.setText2(R.id.username, "")
        }
        holder.setText2(
            R.id.time, TimeFormats.formatDateTime(accountRecord.createdTime)
        )

        // sharerMoney is also in hundredths, shown with two decimals and a space before the sign.
        holder.setText2(
            R.id.money,
            String.format("%.2f ￥", (accountRecord.sharerMoney / 100.0f).toFloat())
        )

    }

}
