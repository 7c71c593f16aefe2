package paymentapi;

import android.util.Pair;

import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.network.HttpManage;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.apprentice.UserDataLayer;
import app.util2.AppLogger;
import app.util2.ThreadPools;
import layout.useraccount.MyAlipayRequestResponse;
import layout.useraccount.UserChargeRequestOut;
import layout.useraccount.WechatPayQuery;

/**
 * The server side of a payment: the server creates the WeChat or Alipay order for a goods item
 * and is asked for the order's state afterwards. Results reach the callbacks on the main thread.
 */
public final class PaymentApi {
    private static final String TAG = "PaymentApi";

    private PaymentApi() {
    }

    /** The order as the server expects it; extra pairs (who shared, resource type...) join the fields. */
    static Map<String, String> orderBody(long amountCents, String userId, String productType, String description,
                                         String goodsId, List<Pair<String, String>> extraPairs) {
        Map<String, String> body = new HashMap<>();
        body.put("money", Long.toString(amountCents));
        body.put("userid", userId == null ? "" : userId);
        body.put("goodstype", productType);
        body.put("desc", description);
        body.put("goodsid", goodsId);
        if (extraPairs != null) {
            for (Pair<String, String> pair : extraPairs) {
                body.put(pair.first, pair.second);
            }
        }
        return body;
    }

    public static void createWechatOrder(long amountCents, String productType, String description, String goodsId,
                                         List<Pair<String, String>> extraPairs,
                                         UserDataLayer.ResultCallback<MyHttpReturnValue<UserChargeRequestOut>> callback) {
        Type type = new TypeToken<MyHttpReturnValue<UserChargeRequestOut>>() {
        }.getType();
        HttpManage.getInstance().postWithStatusCallback("api/pay/wechatorder",
                orderBody(amountCents, "", productType, description, goodsId, extraPairs), type, onMain(callback));
    }

    public static void createAlipayOrder(long amountCents, String userId, String productType, String description,
                                         String goodsId, List<Pair<String, String>> extraPairs,
                                         UserDataLayer.ResultCallback<MyHttpReturnValue<MyAlipayRequestResponse>> callback) {
        Type type = new TypeToken<MyHttpReturnValue<MyAlipayRequestResponse>>() {
        }.getType();
        HttpManage.getInstance().postWithStatusCallback("api/pay/alipayorder",
                orderBody(amountCents, userId, productType, description, goodsId, extraPairs), type, onMain(callback));
    }

    public static void queryWechatResult(String transactionId, UserDataLayer.ResultCallback<MyHttpReturnValue<WechatPayQuery>> callback) {
        query("api/pay/wechatstatus", transactionId, callback);
    }

    public static void queryAlipayResult(String transactionId, UserDataLayer.ResultCallback<MyHttpReturnValue<WechatPayQuery>> callback) {
        query("api/pay/alipaystatus", transactionId, callback);
    }

    /** Tells the server what the Alipay client answered for an order that did not complete. */
    public static void reportAlipayResult(String transactionId, String result) {
        report("api/pay/alipayresult", transactionId, result);
    }

    public static void reportPayFailed(String transactionId, String reason) {
        report("api/pay/payfailed", transactionId, reason);
    }

    private static void query(String url, String transactionId,
                              UserDataLayer.ResultCallback<MyHttpReturnValue<WechatPayQuery>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("transid", transactionId);
        Type type = new TypeToken<MyHttpReturnValue<WechatPayQuery>>() {
        }.getType();
        HttpManage.getInstance().getJsonWithParams(url, params, type, onMain(callback));
    }

    private static void report(String url, String transactionId, String message) {
        Map<String, String> body = new HashMap<>();
        body.put("transid", transactionId);
        body.put("msg", message);
        HttpManage.getInstance().postWithStatusCallback(url, body, TYJsonStatusRes.class, new HttpManage.SimpleCallback<TYJsonStatusRes>() {
            @Override
            public void onError(TYJsonStatusRes res) {
                AppLogger.error(TAG, "report to %s failed: %s", url, res);
            }

            @Override
            public void onSuccess(TYJsonStatusRes data) {
                AppLogger.info(TAG, "reported %s for %s", url, transactionId);
            }
        });
    }

    private static <T extends TYJsonStatusRes> HttpManage.SimpleCallback<T> onMain(final UserDataLayer.ResultCallback<T> callback) {
        return new HttpManage.SimpleCallback<T>() {
            @Override
            public void onError(final TYJsonStatusRes res) {
                ThreadPools.postOnMain(() -> callback.onError(res));
            }

            @Override
            public void onSuccess(final T data) {
                ThreadPools.postOnMain(() -> callback.onSuccess(data));
            }
        };
    }
}
