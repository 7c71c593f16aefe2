/*
 * Shows a VIP purchase panel with the list price, the balance deduction, an optional coupon
 * deduction and the amount to pay. All amounts are integers in hundredths and are divided by 100
 * for display. Construction inflates the binding and runs bindData, which fills the fixed texts,
 * wires the button to pass realmoney to onBuy, and calls updatePrice(false). Calling
 * updatePrice(true) later applies the coupon and updates both realmoney and its label.
 */
package layout.user

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.ui.binding.VipBuyBinding
import app.callback.ActionCallback
import layout.user.goods.VipUpgrade
import layout.user.goods.VipUpgradeResponse

class BuyVipBlockUI (context: Context, val upgrade : VipUpgrade, val vipUpgradeResponses: VipUpgradeResponse, val onBuy : ActionCallback<Int>): FrameLayout(context) {
    val ff : VipBuyBinding = VipBuyBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Amount to pay in hundredths, kept equal to the last value shown by updatePrice, so the
     * button reports what the user sees.
     */
    var realmoney = 0

    init {
        bindData()
    }

    fun bindData() {
        ff.textView236.text = upgrade.name
        ff.textView242.text = String.format("%.2f %s", (upgrade.orginalPrice / 100.0f), vipUpgradeResponses.priceunit)

        // 余额
        ff.textView245.text = String.format("- %.2f %s", (vipUpgradeResponses.balance / 100.0f), vipUpgradeResponses.priceunit)

        ff.button.setOnClickListener {
            onBuy.doAction(realmoney)
        }

        updatePrice(false)
    }

    fun updatePrice(haveVoucher : Boolean)
    {
        if (!haveVoucher) {
            // 优惠券
            realmoney = upgrade.orginalPrice - vipUpgradeResponses.balance
            ff.textView244.text = "- 0.00 " + vipUpgradeResponses.priceunit
        } else {
            // The coupon is the list price times couponRate, truncated by toInt; for example,
            // price 1000 at rate 0.2 gives 200, and with balance 300 realmoney becomes 500, shown
            // as 5.00.
            val VOIUCHUR = (upgrade.orginalPrice * upgrade.couponRate).toInt()
            realmoney = upgrade.orginalPrice - VOIUCHUR - vipUpgradeResponses.balance
            ff.textView244.text = String.format("- %.2f " + vipUpgradeResponses.priceunit, VOIUCHUR / 100.0f)
        }

        // If balance plus coupon exceed the price, the amount is clamped to zero rather than going
        // negative.
        if (realmoney < 0)
            realmoney = 0

        // 实付
        ff.textView246.text = String.format("%.2f %s", (realmoney / 100.0f),  vipUpgradeResponses.priceunit)


    }
}
