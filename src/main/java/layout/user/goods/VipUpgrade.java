/*
 * One membership upgrade option with prices and days. The is*Vip checks compare resId with fixed
 * ids through TextUtils.equals, so a null resId matches none of them.
 */
package layout.user.goods;

import android.text.TextUtils;

import java.io.Serializable;

public class VipUpgrade implements Serializable{
    public String name;
    public String resId;
    public int upgradePrice;
    public int expendDays;
    public float couponRate;
    public boolean showSpecial;
    public int orginalPrice;

    public int getExpandDays(){
        return expendDays;
    }
    public boolean isMonthVip(){
        return TextUtils.equals(resId,"monthmembership");
    }
    public boolean isOneYearVip(){
        return TextUtils.equals(resId,"oneyearmembership");
    }
    public boolean isHalfYearVip(){
        return TextUtils.equals(resId,"halfofyearmembership");
    }
}
