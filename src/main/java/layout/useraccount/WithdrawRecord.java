/*
 * One withdrawal entry: status, amount in cents, method, account, name, and creation and expected
 * finish times.
 */
package layout.useraccount;

import java.io.Serializable;
import java.util.Date;

public class WithdrawRecord implements Serializable {
    public String status;
    public long moneyByCent;
    public Date createTime;
    public String withdrawMethod;
    public String account;
    public String realName;
    public Date expectFinishTime;
}
