/*
 * Serializable holder for HTTP settings: server addresses, login source, region, login results,
 * user nickname, picture and device id.
 */
package com.elrirel.data;

import java.io.Serializable;

public class TYHttpConfig  implements Serializable {
    //安全封装的地址
    public String protectedServerOrigin;
    //登陆服务器地址
    public String loginServer;

    public String loginSource;

    public String region;

    /**
     * Starts true, so every new config is anonymous until set otherwise.
     */
    public boolean isAnonymousLogin = true;

    public TYLoginReturnData loginData;

    public String userNick;
    public String userPic;
    public String deviceId;

    public TYExternalLoginData externalLoginData;
}
