/*
 * Serializable payment request fields, all strings: app, package, partner and prepay ids, nonce,
 * timestamp, signature and transaction id.
 */
package layout.useraccount;

import java.io.Serializable;

public class UserChargeRequestOut implements Serializable {
    public String appid;
    public String packagename;
    public String parterid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String paysign;
    public String trancationId;
}
