/*
 * Serializable VIP state for a user, including Google Play purchase fields, with checks for expiry
 * and lifetime membership.
 */
package layout.user;

import java.io.Serializable;
import java.util.Date;

public class UserVipStatus implements Serializable {
    public long expiredTime;
    public long validDays;
    public String verifyid;
    public String buyGoodsResId;
    public String dataSigned;
    public Boolean gplayValid;
    public String gplayProductId;
    public String gplayToken;

    public Date getExpiredDate() {
        // expiredTime is in seconds; multiplying by 1000 gives the milliseconds Date expects.
        return new Date(expiredTime * 1000);
    }

    public boolean isLifetTimeMember() {
        // 50 × 365 = 18250 days or more counts as lifetime; isLifeTime applies the same test.
        return validDays >= 50 * 365;
    }

    public boolean isValid() {
        // A non-zero expiry time decides alone; only when it is 0 does a positive validDays count
        // as valid.
        if (expiredTime != 0) {
            return getExpiredDate().after(new Date());
        } else {
            return validDays > 0;
        }
    }

    public boolean isLifeTime() {
        return validDays >= 50 * 365;
    }

    @Override
    public String toString() {
        // gplayToken is not included in this text.
        return "UserVipStatus{" +
                "expiredTime=" + expiredTime +
                ", validDays=" + validDays +
                ", verifyid='" + verifyid + '\'' +
                ", buyGoodsResId='" + buyGoodsResId + '\'' +
                ", dataSigned='" + dataSigned + '\'' +
                ", gplayValid='" + gplayValid + '\'' +
                ", gplayProductId='" + gplayProductId + '\'' +
                '}';
    }
}
