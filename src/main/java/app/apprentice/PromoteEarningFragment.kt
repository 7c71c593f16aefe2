/*
 * Shows a user's promotion earnings: a header with the total commission and a paged list of
 * promotion records. onCreateView inflates the binding, requests the total and builds the list,
 * whose pages come from requestRecords and whose rows are filled in bindItem. Money values arrive
 * in cents and are formatted before the yuan suffix is added. Tapping a row copies that record as
 * JSON to the clipboard. The top-level helpers take the fragment as a parameter and write through
 * its binding ff, so they depend on onCreateView having run first.
 */
package app.apprentice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.MeTabFragment
import app.ui.binding.VipPromoteEarningBinding
import app.callback.ActionCallback
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import app.goods.GoodsManageLocator
import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView
import layout.user.UserPromoteRecord
import app.recycler2.CommonViewHolder
import app.ui.ClipboardHelper
import app.ui.TextLayoutUtils
import app.ui.ToastUtils
import app.util2.ObjectSerializer
import app.util2.TimeFormats

/**
 * The no-argument constructor is what the system calls when it recreates a fragment; the title
 * string is passed to MeTabFragment.
 */
class PromoteEarningFragment() :
        MeTabFragment("VIP推广收益") {

    // The user id is kept in the arguments, so a page the system makes again still has it.
    constructor(userId: String) : this() {
        arguments = Bundle().apply { putString("userId", userId) }
    }

    /**
     * Throws if the fragment was built without arguments (requireArguments) or without a userId
     * entry (the !!).
     */
    val userId: String get() = requireArguments().getString("userId")!!

    /**
     * Assigned in onCreateView before setupRecordList starts the total request, so
     * updateTotalEarnings finds it initialized.
     */
    lateinit var ff: VipPromoteEarningBinding
    /**
     * A new list loader replaces the old one each time the view is created.
     */
    lateinit var recordList: MyLoadItemList<UserPromoteRecord>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned root to the
        // container itself.
        ff = VipPromoteEarningBinding.inflate(inflater, container, false)
        val rootView = ff.root
        bindViews(rootView, R.string.promoteearning)
        setupRecordList()
        return rootView
    }

    private fun setupRecordList() {
        val goodsManage = GoodsManageLocator.getGoodsManage()
        // The total is requested separately from the list pages, and its callback hands this
        // fragment to updateTotalEarnings along with the result.
        goodsManage.loadPromoteTotalMoney { result -> updateTotalEarnings(this, result) }
        // The list gets the recycler ff.list, the row layout and an adapter whose PageLoader and
        // bindItem are defined inline below.
        recordList =
                MyLoadItemList(
                        context,
                        ff.list,
                        R.layout.vip_promote_earning_block,
                        object :
                                MyLoadItemList.LoaderCallbackAdapter<UserPromoteRecord>(
                                        MyLoadItemList.PageLoader {
                                                // The lambda passes the paging arguments and both
                                                // callbacks to requestRecords without changing them.
                                                isRefresh,
                                                offset,
                                                count,
                                                onSuccess,
                                                onError ->
                                            requestRecords(
                                                    isRefresh,
                                                    offset,
                                                    count,
                                                    onSuccess,
                                                    onError
                                            )
                                        }
                                ) {
                            override fun bindItem(
                                    holder: CommonViewHolder?,
                                    accountRecord: UserPromoteRecord?,
                                    position: Int
                            ) {
                                // If either the holder or the record is null, no view in the row
                                // is set.
                                if (holder != null && accountRecord != null) {
                                    val avatarView =
                                            holder.getView(R.id.login_userPic) as ImageView
                                    // WhoBuy may be null, and then a null URL is passed to the
                                    // image loader; the nickname below is handled the same way.
                                    MyImageView.loadImageUrl(
                                            avatarView,
                                            accountRecord.WhoBuy?.userImageUrl
                                    )
                                    holder?.setText2(
                                            R.id.textView255,
                                            accountRecord.WhoBuy?.nickName
                                    )
                                    holder?.setText2(R.id.textView260, accountRecord.PromoteDesc)
                                    holder?.setText2(R.id.textView256, accountRecord.GoodsName)
                                    // The amount paid and the commission below both go through
                                    // formatCents before the yuan suffix is appended.
                                    holder?.setText2(
                                            R.id.textView257,
                                            "实际支付:" +
                                                    TextLayoutUtils.formatCents(
                                                            accountRecord.UserRealPayMoney
                                                    ) +
                                                    " 元"
                                    )
                                    holder?.setText2(
                                            R.id.textView258,
                                            TimeFormats.formatDate(accountRecord.createdTime)
                                    )
                                    holder?.setText2(
                                            R.id.textView259,
                                            "提成:" +
                                                    TextLayoutUtils.formatCents(
                                                            accountRecord.PromoterCommission
                                                    ) +
                                                    " 元"
                                    )
                                    // The click handler ignores the clicked view and always copies
                                    // the record bound in this call.
                                    holder.rootView.setOnClickListener { v: View? ->
                                        copyRecordText(accountRecord, this@PromoteEarningFragment)
                                    }
                                }
                            }
                        }
                )
    }
}

/**
 * Looks up the goods manager again for each page request; the !! operators throw a
 * NullPointerException if either callback is null.
 */
private fun requestRecords(
        isRefresh: Boolean,
        offset: Int,
        count: Int,
        onSuccess: ActionCallback<List<UserPromoteRecord>>?,
        onError: ActionCallback<Exception>?
) {
    val goodsManage = GoodsManageLocator.getGoodsManage()
    goodsManage.loadPromoteRecords(isRefresh, offset, count, onSuccess!!, onError!!)
}

private fun copyRecordText(
        accountRecord: UserPromoteRecord,
        promoteEarningFragment: PromoteEarningFragment
) {
    // The whole record is serialized, so the clipboard receives every field, not only the ones
    // shown in the row.
    val text = ObjectSerializer.toJson3(accountRecord)
    // context!! requires the fragment to still be attached when the row is tapped.
    ClipboardHelper.copyText(promoteEarningFragment.context!!, text!!)
    ToastUtils.showShortToast(promoteEarningFragment.context, R.string.copytoclipboard)
}

/**
 * Called from the total-money callback; writes to the header text on success and shows a toast
 * otherwise.
 */
private fun updateTotalEarnings(
        promoteEarningFragment: PromoteEarningFragment,
        result: MyHttpReturnValue<Long>?
) {
    // On success the value holds the total in cents.
    if (result?.isOk() == true) {
        // Writes straight into the header view through the fragment's binding.
        promoteEarningFragment.ff.textView250.text =
                "${TextLayoutUtils.formatCents(result.value.toLong())} 元"
        return
    }
    // A null result shows the fixed failure message; a non-null result that is not ok shows its
    // own toString instead.
    val message = (result?.toString()) ?: "获取所有收益失败，请稍后重试"
    ToastUtils.showShortToast(promoteEarningFragment.context, message)
}
