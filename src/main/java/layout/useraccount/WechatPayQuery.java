/*
 * Payment query result. isPending and isSucceed compare status with fixed texts, so any other
 * status is neither.
 */
package layout.useraccount;

import java.io.Serializable;

//微信支付查询结果
public class WechatPayQuery implements Serializable {
    public String status;
    public long money;

    public boolean isPending(){
        return "未支付".equals(status) || "查询失败".equals(status);
    }
    public boolean isSucceed(){
        return "交易完成".equals(status);
    }

}
