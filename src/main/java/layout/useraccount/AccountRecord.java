/*
 * One account change entry: its time, text and amount changed.
 */
package layout.useraccount;

import java.io.Serializable;
import java.util.Date;

public class AccountRecord implements Serializable {
    public Date createdTime;
    public String description;
    public long changeMoney;
}
