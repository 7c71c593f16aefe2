/*
 * Shows the sales details of one shared resource: a header with its title, total revenue and buyer
 * count, a banner ad, and a paged list of trade records. The list is a MyLoadItemList fed by
 * RecordLoader, which picks the goods manager request by resource kind. RecordItemListener hands
 * each row back to bindRecord. The resource is read lazily from the arguments, so the fragment
 * must be built with the resource constructor, or otherwise given a "resource" byte array, before
 * onCreateView calls init.
 */
package app.catalog

import ads.AdViewManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.editor.popFragmentIfNeeded
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import app.ui.binding.ProductShareItemDetailBinding
import app.util2.ObjectSerializer
import app.util2.TimeFormats
import app.callback.ActionCallback
import com.elrirel.R
import fragments.FragmentCallbacks
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.ResourceTradeRecord
import layout.ae.goods.template.AETemplateItem
import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView

class ResourceSellDetailFragment() : Fragment(), FragmentCallbacks {

    // The resource is kept serialized in the arguments, so a page the system makes again still
    // has it.
    constructor(resource: UserBaseResource) : this() {
        arguments = Bundle().apply { putByteArray("resource", ObjectSerializer.serialize(resource)) }
    }

    /**
     * Deserialized on first access only. requireArguments throws if the fragment has no arguments.
     */
    val resource: UserBaseResource by lazy { ObjectSerializer.deserialize<UserBaseResource>(requireArguments().getByteArray("resource")) }

    lateinit var binding: ProductShareItemDetailBinding
    private var adHelper : AdViewManager? = null

    lateinit var recordList: MyLoadItemList<ResourceTradeRecord>
    private class RecordItemListener(loader: RecordLoader, private val fragment: ResourceSellDetailFragment) :
        MyLoadItemList.LoaderCallbackAdapter<ResourceTradeRecord>(loader) {
        override fun bindItem(holder: CommonViewHolder, item: ResourceTradeRecord, position: Int) {
            fragment.bindRecord(holder, item, position)
        }
    }

    private class RecordLoader(private val fragment: ResourceSellDetailFragment) : MyLoadItemList.PageLoader<ResourceTradeRecord> {
        override fun fetchPage(
            forcerefresh: Boolean,
            from: Int,
            requestCount: Int,
            onLoad: ActionCallback<List<ResourceTradeRecord>>?,
            onError: ActionCallback<Exception>?,
        ) {
            // Only template items and common resources issue a request. For any other resource
            // type, neither onLoad nor onError is called.
            if(fragment.resource is AETemplateItem){
                // The paging window from/requestCount passes straight through. A failure result is
                // turned into an exception for onError.
                GoodsManageLocator.getGoodsManage().loadTemplateSellRecords(forcerefresh, fragment.resource.resId, from, requestCount, { list ->
                    onList(onLoad, list)
                }, { res ->
                    onError?.doAction(res.toException())
                })
            } else if(fragment.resource is AECommonResource){
                GoodsManageLocator.getGoodsManage().loadCommonResSellRecords(forcerefresh, fragment.resource.resId, from, requestCount, { list ->
                    onList2(onLoad, list)
                }, { res ->
                    onError?.doAction(res.toException())
                })
            }
        }

        companion object {
            /**
             * Both helpers only forward the page to onLoad, and do nothing when onLoad is null.
             */
            private fun onList(onLoad: ActionCallback<List<ResourceTradeRecord>>?, list: List<ResourceTradeRecord>) {
                onLoad?.doAction(list)
            }

            private fun onList2(onLoad: ActionCallback<List<ResourceTradeRecord>>?, list: List<ResourceTradeRecord>) {
                onLoad?.doAction(list)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = ProductShareItemDetailBinding.inflate(inflater, container, false)
        init()
        return binding.root
    }

    private fun init() {
        initBanner()
        binding.imageView.setOnClickListener {
            popFragmentIfNeeded(activity)
        }
        // context!! throws if the fragment is detached. This runs from onCreateView, while it is
        // attached.
        val res = context!!.getString(R.string.res_sell_detail) + resource.title
        binding.text95.text = res

        // Revenue is held in hundredths and shown with two decimals, e.g. 12345 becomes "123.45￥".
        val revenue = context!!.getString(R.string.sharerecord_item_totalmoney) + String.format("%.2f￥", resource.totalRevenue / 100.0f)
        binding.text100.text = revenue
        // An empty formatted count is shown as "0".
        val tc = context!!.getString(R.string.sharerecord_item_totaluser) + CountFormatter.formatCount(context!!, resource.buyUserCount.toInt()).ifEmpty { "0" }
        binding.totalUser.text = tc

        // The recycler rows use share_record_detail_item, and binding goes through
        // RecordItemListener to bindRecord.
        recordList = MyLoadItemList(context, binding.itemList, R.layout.share_record_detail_item, 0, true, RecordItemListener(RecordLoader(this), this));
    }

    fun initBanner() {
        // A new manager is made each time the view is built, and the ad is placed into
        // bannerContainer.
        adHelper = AdViewManager()
        adHelper!!.showAd(activity, binding.bannerContainer)
    }

    private fun bindRecord(holder: CommonViewHolder, accountRecord: ResourceTradeRecord, position: Int) {
        // With no payer, the picture and name are set to a default and blank. The row then shows
        // no values left from an earlier bind of the same holder.
        if(accountRecord.whoPaid == null){
            holder.setImageResource2(R.id.userpic, R.drawable.default_workpreview)
            holder.setText2(R.id.username, "")
        }else{
            MyImageView.loadImageUrl(holder.getView(R.id.userpic) as ImageView, accountRecord.whoPaid!!.userImageUrl)
            holder.setText2(R.id.username, accountRecord.whoPaid!!.nickName)
        }

        // The record's creation time is formatted through TimeFormats.
        val timeText = TimeFormats.formatDateTime(accountRecord.createdTime)
        holder.setText2(R.id.time, timeText)
        // The author's share is also in hundredths, e.g. 250 becomes "2.50 ￥". Unlike the header,
        // there is a space before the sign.
        val moneyText = String.format("%.2f ￥", accountRecord.authorMoney / 100.0f)
        holder.setText2(R.id.money, moneyText)
    }
}
