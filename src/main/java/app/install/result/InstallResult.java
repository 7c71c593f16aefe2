/*
 * Holds install attribution fields as strings and turns the inherited succeeded flag and errorCode
 * into a numeric error type.
 */
package app.install.result;

import app.util3.StringUtils;

public class InstallResult extends ResourceHolder {

    public String appId;
    public String appKey;
    public String success;
    public String clickId;
    public String channel;
    public String installTime;
    public String deviceId;
    public String installSource;
    public String extra = "";

    public String getClickId() {
        if (clickId == null) {
            return "0";
        }
        return clickId;
    }

    public boolean isSuccess() {
        return "1".equals(success);
    }

    /**
     * Returns 1 for success with an appId and 3 for failure with APPKEY_ERROR; every other case,
     * including success with a blank appId, returns 2.
     */
    public int getErrorType() {
        if (succeeded) {
            if (StringUtils.isBlank(appId)) {
                return 2;
            }
            return 1;
        }
        if ("APPKEY_ERROR".equals(errorCode)) {
            return 3;
        }
        return 2;
    }
}
