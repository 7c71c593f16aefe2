/*
 * Shows a paged list of share records, with a banner ad and a back button. onCreateView inflates
 * the binding and then calls init, which builds the paged list. The list pulls pages through
 * requestPage, which wraps each loaded record in ShareRecordItemUI, and draws rows through
 * bindItem. A row's detail button opens that record's detail page in the container read back from
 * the arguments.
 */
package app.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.apprentice.UserDataLayer
import app.editor.popFragmentIfNeeded
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import app.ui.binding.ProductShareRecordBinding
import app.util2.ListUtils
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import ads.AdViewManager
import fragments.FragmentCallbacks
import layout.ae.goods.modes.ResourceShareRecord
import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView

// Lists the user's share records with their user count and commission totals.
class ShareRecordFragment() :
    Fragment(), FragmentCallbacks {
    // The container is kept in the arguments, so a page the system makes again still has it.
    constructor(containerId: Int) : this() {
        arguments = Bundle().apply { putInt("containerId", containerId) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was built
     * with the no-argument constructor and never given a Bundle.
     */
    private val containerId: Int get() = requireArguments().getInt("containerId")
    lateinit var binding: ProductShareRecordBinding
    data class ShareRecordItemUI(val item: ResourceShareRecord)
    lateinit var list:MyLoadItemList<ShareRecordItemUI>
    private var bannerAd: AdViewManager? = null

    private fun init() {
        list = MyLoadItemList<ShareRecordItemUI>(
            context,
            binding.itemList,
            R.layout.share_record_item,
            0,
            true,
            object : MyLoadItemList.ItemCallback<ShareRecordItemUI> {
                override fun requestPage(
                    forcerefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<ShareRecordItemUI>>>
                ) {
                    val loader = GoodsManageLocator.getGoodsManage()
                    // A null result from the loader becomes the list from ListUtils.getScratchList
                    // rather than an error, and the page is still marked OK.
                    loader.loadShareRecords(forcerefresh, from, requestCount, {
                        val ret = MyHttpReturnValue<List<ShareRecordItemUI>>().apply {
                            value = if (it != null) it.toRecordItems() else ListUtils.getScratchList()
                        }
                        ret.setStatusOK()
                        onTaskListener.onSuccess(ret)
                    }, {
                        onTaskListener.onError(it)
                    })
                }

                override fun bindItem(
                    holder: CommonViewHolder,
                    accountRecord: ShareRecordItemUI,
                    position: Int
                ) {
                    // The call is qualified because the anonymous callback has a method of the
                    // same name, and an unqualified call would resolve to that method.
                    this@ShareRecordFragment.bindItem(holder, accountRecord, position)
                }
            })

        initBanner()
        binding.backView.setOnClickListener {
            popFragmentIfNeeded(activity)
        }
    }

    private fun initBanner() {
        bannerAd = AdViewManager().apply {
            showAd(activity, binding.bannerContainer)
        }
    }

    private fun bindItem(holder: CommonViewHolder, itemui: ShareRecordItemUI, position: Int) {
        val previewView = holder.getView(R.id.preview) as MyImageView
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP)
        previewView.setImageUrl(itemui.item.previewUri, null, false, 0)
        holder.setText2(R.id.title, itemui.item.title)
        // The label string is followed by the total user count as formatted by CountFormatter;
        // totalUser is narrowed to Int first.
        holder.setText2(
            R.id.totalcount,
            "${context!!.getString(R.string.sharerecord_item_totaluser)}${
                CountFormatter.formatCount(
                    context!!,
                    itemui.item.totalUser.toInt()
                )
            }"
        )
        // The commission is divided by 100 and shown with two decimals and the currency sign, so
        // 1234 shows as "12.34"; String.format uses the default locale, which sets the decimal
        // separator.
        holder.setText2(
            R.id.totalmoney,
            "${context!!.getString(R.string.sharerecord_item_totalmoney)}${
                String.format(
                    "%.2f\uffe5", itemui.item.totalComission / 100f
                )
            }"
        )

        holder.setOnClickListener2(R.id.detail, {
            openDetail(itemui)
        })

    }

    private fun openDetail(itemui: ShareRecordItemUI) {
        // The detail opens in the container taken from the arguments; activity!! throws if the
        // fragment is not attached.
        ShareRecordDetailLauncher.showShareRecordDetail(containerId, activity!!, itemui.item)
    }

    /**
     * Wraps each record in order, presizing the list to the input size; an empty input gives an
     * empty list.
     */
    private fun <T : ResourceShareRecord> List<T>.toRecordItems(): ArrayList<ShareRecordItemUI> {
        val ui = ArrayList<ShareRecordItemUI>(size)
        for (item in this) {
            ui.add(ShareRecordItemUI(item))
        }
        return ui
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dataBinding = ProductShareRecordBinding.inflate(inflater, container, false)
        this.binding = dataBinding
        // init must run after binding is set, since it reads binding.itemList, bannerContainer and
        // backView.
        this.init()
        return dataBinding.getRoot()
    }

}
