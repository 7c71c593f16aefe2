/*
 * Receives WeChat payment results and passes them to the app. The SDK is given the launching
 * intent in onCreate, or the new one in onNewIntent, and calls onResp. For a pay response, onResp
 * posts the error code and any error text as a "WechatPaymentResult" notification and then closes
 * the activity.
 */
package com.sellelix.videoae.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import analytics.NotificationCenter;

import app.util2.AppLogger;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, "onCrete");
        // No app id is passed here; this instance is only used to parse intents WeChat delivers.
        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.debug(TAG, "onNewIntent");
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp obj) {
        AppLogger.debugFormat(TAG, "onPayFinish, errCode :%d,errds:%s", obj.errCode, obj.errStr);
        // Only pay responses post a result and finish; any other type leaves the activity open.
        if (obj.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Map<String, Object> payResult = new HashMap<>();
            payResult.put("code", obj.errCode);
            if (obj.errStr != null) {
                payResult.put("error", obj.errStr);
            }
            NotificationCenter.postNotification("WechatPaymentResult", payResult);
            finish();
        }

    }
}
