/*
 * Status header for server JSON replies: a numeric code and a description, where codes of 1 or
 * more count as success, with helpers to set, copy, print or wrap the status as an exception.
 */
package com.elrirel.data;

import com.elrirel.network.HttpManage;

import java.io.Serializable;

public class TYJsonStatusRes implements Serializable {
    public static final int kInvitationNotExist = -42;
    public static final int kOutOfBalance = -13;
    public int statuscode;
    public String statusdesc;
    public String ver;

    /**
     * A new instance starts out successful with code 1.
     */
    public TYJsonStatusRes() {
        setStatusOK();
    }

    /**
     * Any network status maps to code -1 with the enum constant's name as its description,
     * returned as a MyHttpReturnValue.
     */
    public static TYJsonStatusRes fromeTYNetworkStatus(HttpManage.eTYNetworkStatus status) {
        TYJsonStatusRes jsonStatusRes = new MyHttpReturnValue<>();
        jsonStatusRes.statuscode = -1;
        jsonStatusRes.statusdesc = status.name();
        return jsonStatusRes;
    }

    public boolean isDupRes() {
        return statuscode == 2;
    }

    public boolean isOk() {
        // Code 2, the duplicate case, also counts as success.
        return statuscode >= 1;
    }

    public void setFail() {
        this.statuscode = -1;
        this.statusdesc = "Failed to load";
    }

    public void setNeedLogin() {
        this.statuscode = HttpManage.eTYNetworkStatus.NeedLogin.ordinal();
        this.statusdesc = "Need Login";
    }

    public void setStatus(TYJsonStatusRes ret) {
        if (ret != null) {
            statuscode = ret.statuscode;
            statusdesc = ret.statusdesc;
        }
    }

    public void setStatusOK() {
        this.statuscode = 1;
    }

    public Exception toException() {
        return new Exception(statusdesc);
    }

    @Override
    public String toString() {
        return String.format("code:%d,desc: %s", statuscode, statusdesc);
    }
}
