/*
 * Serializable pair of a signed request string and its transaction id.
 */
package layout.useraccount;

import java.io.Serializable;

public class MyAlipayRequestResponse implements Serializable {
    public String SigedStr; //签名后的数据
    public String TransId; //交易号
}
