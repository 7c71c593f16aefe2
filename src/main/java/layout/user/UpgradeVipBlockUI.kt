/*
 * Shows a VIP upgrade panel: list price, the upgrade discount, the balance and coupon deductions,
 * and the amount to pay, all in hundredths. Construction runs bindData, which fills the texts,
 * wires the button to send realMoney to onBuy, and calls updatePrice(false). The pay amount starts
 * from upgradePrice rather than orginalPrice.
 */
package layout.user

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.ui.binding.VipUpgradeBinding
import app.callback.ActionCallback
import layout.user.goods.VipUpgrade
import layout.user.goods.VipUpgradeResponse

class UpgradeVipBlockUI (context: Context, val upgrade : VipUpgrade, val vipUpgradeResponses: VipUpgradeResponse, val onBuy : ActionCallback<Int>): FrameLayout(context) {
    val ff : VipUpgradeBinding = VipUpgradeBinding.inflate(LayoutInflater.from(context), this, true)
    var realMoney = 0

    init {
        bindData()
    }

    fun bindData() {
        ff.textView236.text = upgrade.name
        ff.textView242.text = String.format("%.2f %s", (upgrade.orginalPrice / 100.0f), vipUpgradeResponses.priceunit)
        // The upgrade discount shown is the list price minus upgradePrice.
        ff.textView243.text = String.format("- %.2f %s", ((upgrade.orginalPrice - upgrade.upgradePrice) / 100.0f),  vipUpgradeResponses.priceunit)

        // 余额
        ff.textView245.text = String.format("- %.2f %s", (vipUpgradeResponses.balance / 100.0f), vipUpgradeResponses.priceunit)

        ff.button.setOnClickListener {
            onBuy.doAction(realMoney)
        }

        updatePrice(false)
    }

    fun updatePrice(haveVoucher : Boolean)
    {
        if (!haveVoucher) {
            // 优惠券
            realMoney = upgrade.upgradePrice - vipUpgradeResponses.balance
            ff.textView244.text = "- 0.00 " + vipUpgradeResponses.priceunit
        } else {
            // The coupon is computed from orginalPrice, not upgradePrice; for example,
            // orginalPrice 1000, rate 0.1, upgradePrice 600 and balance 200 give a coupon of 100
            // and realMoney 300.
            val VOIUCHUR = (upgrade.orginalPrice * upgrade.couponRate).toInt()
            realMoney = upgrade.upgradePrice - VOIUCHUR - vipUpgradeResponses.balance
            ff.textView244.text = String.format("- %.2f " + vipUpgradeResponses.priceunit, VOIUCHUR / 100.0f)
        }

        // Clamps the amount to zero when the deductions exceed upgradePrice.
        if (realMoney < 0)
            realMoney = 0

        // 实付
        ff.textView246.text = String.format("%.2f %s", (realMoney / 100.0f),  vipUpgradeResponses.priceunit)


    }
}
