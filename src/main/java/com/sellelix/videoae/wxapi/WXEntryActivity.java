/*
 * Completes a WeChat sign-in after WeChat returns to the app. onCreate hands the incoming intent
 * to the WeChat SDK, whose onResp callback records the auth code and state or reports a cancel or
 * error. onSuccess then exchanges the code for a token and profile on a pool thread. If the state
 * is pending in PendingStateStore, results go to OAuthCallbacks; otherwise the profile is sent to
 * the app's own login and the outcome is posted through NotificationCenter. Fields are shared
 * between the callback and the background runnable.
 */
package com.sellelix.videoae.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elrirel.data.TYExternalLoginData;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.eTYGender;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.network.HttpManage;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.login.ChineseLoginKt;
import app.login.UserPicUploader;

import app.config.MakerHub;

import java.util.HashMap;
import java.util.Map;

import phoneauth.PendingStateStore;
import phoneauth.OAuthCallbacks;

import analytics.AppSetting;
import analytics.AnalyticsTracker;
import analytics.NotificationCenter;

import app.util2.AppLogger;
import app.util2.ThreadPools;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    String openid;
    String access_token;
    private IWXAPI api;

    /**
     * Parses a JSON object into an untyped map; with Gson, JSON numbers come back as Double, which
     * is why the gender check below compares against "1.0".
     */
    private static Map<String, Object> parseJsonToMap(String json) {
        Gson gson = new GsonBuilder().create();
        Map<String, Object> map = gson.fromJson(json,
                new TypeToken<Map<String, Object>>() {
                }.getType());
        return map;
    }

    /**
     * Token request query: onCreate puts appid and secret, and onSuccess adds code and grant_type
     * just before the request.
     */
    HashMap<String, String> querieToken = new HashMap();
    /**
     * Filled from the token response and reused as the query for the userinfo request.
     */
    HashMap<String, String> querieUserInfo = new HashMap<>();
    /**
     * Set only by onResp on ERR_OK; while it stays null, onSuccess does no network work.
     */
    private String code;
    private TYExternalLoginData loginData;
    final String TAG = "WxEntryActivity";

    private void sendLoginFinishBroadcast(String eventName) {
        AppLogger.debug(TAG, "broadcast login event");
        if (loginData == null) {
            loginData = new TYExternalLoginData();
        }
        NotificationCenter.postNotification(eventName, null);
    }

    /**
     * State echoed back in the auth response; when PendingStateStore reports it pending, every
     * outcome goes to OAuthCallbacks.dispatchResult instead of a login broadcast.
     */
    private String authState;
    //这个接口有两种途径，一个是普通登陆，一个是有商污分享或者授权之类的
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        querieToken.put("appid", AppSetting.getInstance().getWxAppIdVideoAE());
        querieToken.put("secret", AppSetting.getInstance().getWxAppSecret());
        api = WXAPIFactory.createWXAPI(this, AppSetting.getInstance().getWxAppIdVideoAE());
        // Dispatches the intent to onResp, which must set code before onSuccess below reads it.
        api.handleIntent(getIntent(), WXEntryActivity.this);
        // Only does work when onResp stored a code; after a cancel or error it returns at once.
        onSuccess();
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }


    @Override
    public void onResp(BaseResp resp) {
        // Responses that are not auth responses skip straight to finish.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            authState = authResp.state;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {
                    code = authResp.code;
                    break;
                }
                case BaseResp.ErrCode.ERR_USER_CANCEL: {
                    AppLogger.debug(TAG, "login cancel");
                    // A pending OAuth flow gets a null result; otherwise the login screen hears a
                    // cancel event.
                    if (PendingStateStore.isPending(authState)) {
                        OAuthCallbacks.dispatchResult(authState, null);
                    } else {
                        sendLoginFinishBroadcast("LOGIN_CENCLE_EVENT");
                    }
                    Toast.makeText(MakerHub.getActivity(), "取消登录",
                            Toast.LENGTH_SHORT).show();

                    break;
                }

                // Any other error code is treated as a failed login, sent as a null result or a
                // finish event.
                default: {
                    if (PendingStateStore.isPending(authState)) {
                        OAuthCallbacks.dispatchResult(authState, null);
                    } else {
                        sendLoginFinishBroadcast("LOGIN_FINISH_EVENT");
                    }
                    break;
                }

            }
        }
        // Runs for every response; token work started by onSuccess keeps running on the pool
        // thread after the activity finishes.
        finish();
    }

    /**
     * Runs two chained HTTP requests off the main thread, token first, then userinfo, and builds
     * loginData from both.
     */
    public void onSuccess() {
        if (code != null) {
            querieToken.put("code", code);
            querieToken.put("grant_type", "authorization_code");

            ThreadPools.submitNonNetwork(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exchanges the one-time auth code for openid and access_token.
                        String result = HttpManage.getInstance().getStringWithRetry("https://api.weixin.qq.com/sns/oauth2/access_token", querieToken);
                        Map<String, Object> map = parseJsonToMap(result);
                        openid = (String) map.get("openid");
                        access_token = (String) map.get("access_token");
                        querieUserInfo.put("access_token", access_token);
                        querieUserInfo.put("openid", openid);
                        String info = HttpManage
                                .getInstance()
                                .getStringWithRetry(
                                        "https://api.weixin.qq.com/sns/userinfo",
                                        querieUserInfo);

                        Map<String, Object> userInfo = parseJsonToMap(info);
                        if (loginData == null) {
                            loginData = new TYExternalLoginData();
                        }
                        loginData.accessToken = access_token;
                        // The refresh token is kept only for the pending OAuth flow; a normal
                        // login leaves it unset.
                        if (PendingStateStore.isPending(authState)) {
                            loginData.refreshToken = (String) map.get("refresh_token");
                        }
                        loginData.userNick = (String) userInfo.get("nickname");
                        loginData.userPic = (String) userInfo.get("headimgurl");
                        loginData.userId = (String) userInfo.get("unionid");
                        // Example: sex 1 parses as Double 1.0 and gives "1.0", so Male; sex 2
                        // gives "2.0" and a missing field gives "null", both ending as Female.
                        if (String.valueOf(userInfo.get("sex")).equals("1.0")) {
                            loginData.gender = eTYGender.Male;
                        } else {
                            loginData.gender = eTYGender.Female;
                        }
                        loginData.provider = "wechat";

                        // A pending flow returns the filled loginData to its callback and skips
                        // the app's own login.
                        if (PendingStateStore.isPending(authState)) {
                            OAuthCallbacks.dispatchResult(authState, loginData);
                            return;
                        }
                        ChineseLoginKt.loginWithExternalData(loginData, new EmojiDataLayer.ResultListener<TYUserPublicInfo>() {
                            @Override
                            public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, Exception e, int i) {
                                AppLogger.error(TAG, e);
                                AnalyticsTracker.INSTANCE.trackClientError("微信登陆");
                                // Toasts and broadcasts are posted to the main thread because this
                                // callback may run elsewhere.
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplication(), "登录失败", Toast.LENGTH_LONG).show();
                                        sendLoginFinishBroadcast("LOGIN_FINISH_EVENT");
                                    }
                                });
                            }

                            @Override
                            public void onProgress(String s, long l, long l1, int i) {

                            }

                            @Override
                            public void onFinish(TYUserPublicInfo tyUserPublicInfo, int i) {
                                // A null userId from the server is handled as a failed login in
                                // the else branch.
                                if (tyUserPublicInfo.userId != null) {

                                        // No upload when the server's image URL is non-empty and
                                        // contains "snapemoji"; otherwise the WeChat avatar is
                                        // uploaded if one was given.
                                        if (!TextUtils.isEmpty(tyUserPublicInfo.userImageUrl) && tyUserPublicInfo.userImageUrl.contains("snapemoji")) {
                                        } else if (!TextUtils.isEmpty(loginData.userPic)) {
                                            UserPicUploader.INSTANCE.uploadUserPic(loginData.userId, loginData.userPic);
                                        }

                                    AppLogger.debug("xibawechat", tyUserPublicInfo.toString());
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppLogger.debug("xibaweibo", "广播前");
                                            sendLoginFinishBroadcast("LOGIN_FINISH_EVENT");
                                            // Sent after the finish event so listeners can reload
                                            // the signed-in user's data.
                                            NotificationCenter.postNotification("UserInfoChangedNotification", null);
                                        }
                                    });

                                } else {
                                    AppLogger.debug(TAG, "user id为空");
                                    AnalyticsTracker.INSTANCE.trackClientError("微信登陆");
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplication(), "登录失败", Toast.LENGTH_LONG).show();
                                            sendLoginFinishBroadcast("LOGIN_FINISH_EVENT");
                                        }
                                    });
                                }

                            }
                        });

                    } catch (Exception e) {
                        // Catches failures from either request, JSON parsing or the casts, and
                        // reports them through the same channel as other failures.
                        AppLogger.error(TAG, e);
                        if (PendingStateStore.isPending(authState)) {
                            OAuthCallbacks.dispatchResult(authState, null);
                        } else {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    sendLoginFinishBroadcast("LOGIN_FINISH_EVENT");
                                }
                            });
                        }
                    }
                }
            });

        }
    }

}
