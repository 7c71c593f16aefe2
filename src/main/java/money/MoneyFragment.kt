package money

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.apprentice.UserDataLayer
import app.base.MeTabFragment
import app.recycler2.CommonViewHolder
import app.ui.TextLayoutUtils
import app.ui.ToastUtils
import app.util2.TimeFormats
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.data.TYUserPublicInfo
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView
import layout.common.recycleview.MyLoadItemList
import layout.useraccount.AccountRecord
import layout.useraccount.UserAccountDataLayer

/**
 * The user's money: the balance at the top, the paged account changes below, and a withdrawal to
 * an Alipay account. Amounts are in cents.
 */
class MoneyFragment(val userInfo: TYUserPublicInfo?) : MeTabFragment("我的钱包") {

    lateinit var balanceView: TextView
    lateinit var recordList: MyLoadItemList<AccountRecord>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.money_fragment, container, false)
        bindViews(rootView, R.string.money_title)
        balanceView = rootView.findViewById(R.id.money_balance)
        rootView.findViewById<Button>(R.id.money_withdraw).setOnClickListener { showWithdrawDialog() }
        recordList = MyLoadItemList(context, rootView.findViewById<PullLoadMoreRecyclerView>(R.id.list),
            R.layout.money_record_item,
            object : MyLoadItemList.LoaderCallbackAdapter<AccountRecord>(
                MyLoadItemList.PageLoader<AccountRecord> { isRefresh, offset, count, onSuccess, onError ->
                    UserAccountDataLayer.fetchAccountRecords(isRefresh, "", offset, count,
                        object : UserDataLayer.ResultCallback<MyHttpReturnValue<List<AccountRecord>>> {
                            override fun onSuccess(result: MyHttpReturnValue<List<AccountRecord>>) {
                                onSuccess?.doAction(result.value ?: ArrayList())
                            }

                            override fun onError(status: TYJsonStatusRes) {
                                onError?.doAction(status.toException())
                            }
                        })
                }) {
                override fun bindItem(holder: CommonViewHolder?, record: AccountRecord?, position: Int) {
                    if (holder != null && record != null) {
                        holder.setText2(R.id.money_record_desc, record.description)
                        holder.setText2(R.id.money_record_time, TimeFormats.formatDate(record.createdTime))
                        holder.setText2(R.id.money_record_amount, TextLayoutUtils.formatCents(record.changeMoney))
                    }
                }
            })
        loadBalance()
        return rootView
    }

    private fun loadBalance() {
        UserAccountDataLayer.fetchBalance(object : UserDataLayer.ResultCallback<MyHttpReturnValue<Long>> {
            override fun onSuccess(result: MyHttpReturnValue<Long>) {
                if (view != null) {
                    balanceView.text = getString(R.string.money_balance, TextLayoutUtils.formatCents(result.value ?: 0L))
                }
            }

            override fun onError(status: TYJsonStatusRes) {
                ToastUtils.showShortToast(context, status.toString())
            }
        })
    }

    /** Asks for the Alipay account, the real name on it and the amount in yuan, then withdraws. */
    private fun showWithdrawDialog() {
        val context = requireContext()
        val account = EditText(context).apply { setHint(R.string.money_withdraw_account) }
        val name = EditText(context).apply { setHint(R.string.money_withdraw_name) }
        val amount = EditText(context).apply {
            setHint(R.string.money_withdraw_amount)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(account)
            addView(name)
            addView(amount)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.money_withdraw)
            .setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val cents = ((amount.text.toString().toDoubleOrNull() ?: 0.0) * 100).toLong()
                withdraw(account.text.toString().trim(), name.text.toString().trim(), cents)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun withdraw(account: String, realName: String, cents: Long) {
        if (account.isEmpty() || realName.isEmpty() || cents <= 0) {
            ToastUtils.showShortToast(context, R.string.money_withdraw_invalid)
            return
        }
        UserAccountDataLayer.withdrawToAlipay(account, realName, cents, object : UserDataLayer.ResultCallback<TYJsonStatusRes> {
            override fun onSuccess(result: TYJsonStatusRes) {
                ToastUtils.showShortToast(context, R.string.money_withdraw_done)
                loadBalance()
                recordList.finishLoading()
            }

            override fun onError(status: TYJsonStatusRes) {
                ToastUtils.showShortToast(context, status.toString())
            }
        })
    }
}
