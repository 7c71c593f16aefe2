/*
 * Serializable record of one apprentice user with nickname, connect time and contributed money.
 */
package layout.user;

import java.io.Serializable;
import java.util.Date;

public class ApprenticeItem implements Serializable {
	public String userId;
	public String nickName;
	public Date connectTime;
	public long contributeMoney;
}
