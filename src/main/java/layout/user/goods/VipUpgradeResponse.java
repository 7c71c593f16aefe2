/*
 * Serializable reply listing upgrade options with expiredDays, a price unit and a balance.
 */
package layout.user.goods;

import java.io.Serializable;
import java.util.List;

public class VipUpgradeResponse implements Serializable {
    public List<VipUpgrade> upgrades;
    public int expiredDays;
    public String priceunit; //单位
    public int balance; //余额
}
