/*
 * Keeps the signed-in account's goods and VIP status and its master and apprentice relations,
 * combining local copies with server requests. Each status lives in the Hashtable statusCache and
 * as serialized bytes in AppSetting, under a key built from the auth token and the goods id.
 * Server results are written back through updateVipStatus, which also posts "GoodsUpdated".
 * requestTimes marks which ids were already queried in this process, so a valid stored status
 * stops further queries until clearRequestTimes runs. Requests run on ThreadPools background
 * pools, and ResultCallback results are handed back through ThreadPools.postOnMain.
 */
package app.apprentice;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.UiThread;

import com.google.gson.reflect.TypeToken;
import com.elrirel.R;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.UserRelationsData;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.natives.NativeMethods;
import com.elrirel.network.HttpManage;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import layout.user.ApprenticeItem;
import layout.user.UserVipStatus;
import layout.user.goods.VipUpgradeResponse;

import app.util2.AppLogger;
import app.util2.ObjectSerializer;
import app.util2.ThreadPools;
import app.config.MakerHub;
import analytics.AppSetting;
import analytics.NotificationCenter;
import app.callback.ActionCallback;

/**
 * All members are static, so every caller shares the three static fields declared at the end:
 * requestTimes, statusCache and lastRemindTime.
 */
public class UserDataLayer {

    /**
     * Looks in statusCache first and only reads storage on a miss. The statusCache lock is held
     * across the storage read, so a concurrent saveVipStatus for the same key waits until the
     * lookup finishes. Missing or zero-length bytes fall through to return null.
     */
    public static UserVipStatus loadVipStatus(final String storeKey) {
        synchronized (statusCache) {
            UserVipStatus cached = statusCache.get(storeKey);
            if (cached == null) {
                try {
                    byte[] storedData = AppSetting.getInstance().getBytes(storeKey);
                    if (storedData != null && storedData.length > 0) {
                        UserVipStatus parsed = (UserVipStatus) ObjectSerializer.deserialize(storedData);
                        if (parsed != null && parsed.isValid()) {
                            String rawDataKey = buildRawDataKey(storeKey);
                            String rawData = AppSetting.getInstance().getString(rawDataKey);
                            // The raw response that saveVipStatus stored next to this status,
                            // under buildRawDataKey(storeKey), is passed to
                            // NativeMethods.encodeHttpRequest before the status is cached.
                            NativeMethods.encodeHttpRequest("api/goods/status1", rawData);
                            statusCache.put(storeKey, parsed);
                        }
                        // A status that parses but fails isValid is still returned to this caller.
                        // It is not cached, so the next call reads storage again.
                        return parsed;
                    }
                } catch (Exception ex) {
                    AppLogger.info("UserDataLayer", "key:%s", storeKey);
                    AppLogger.error("UserDataLayer", ex);
                    // Removing the unreadable entry means the next call for this key returns null
                    // at once instead of failing the same way again.
                    AppSetting.getInstance().removeSetting(storeKey);
                }
                return null;
            } else {
                return cached;
            }
        }
    }

    /**
     * A null status is ignored entirely. Otherwise memory is updated before storage, so a
     * serialization failure is only logged and the in-memory status stays in use for this process.
     * When rawResponse is null, any raw text stored earlier under "rawdata:<key>" is left as it
     * was.
     */
    public static void saveVipStatus(final String statusKey, final UserVipStatus vipStatus, final String rawResponse) {
        if (vipStatus != null) {
            synchronized (statusCache) {
                statusCache.put(statusKey, vipStatus);
                try {
                    byte[] serialized = ObjectSerializer.serialize(vipStatus);
                    AppSetting.getInstance().setBytes(statusKey, serialized);
                    if (rawResponse != null) {
                        String dataKey = buildRawDataKey(statusKey);
                        AppSetting.getInstance().setString(dataKey, rawResponse);
                    }
                } catch (Exception ex) {
                    AppLogger.info("UserDataLayer", "put key:%s", statusKey);
                    AppLogger.error("UserDataLayer", ex);
                }
            }
        }
    }

    /**
     * Only the presence of an entry matters to queryGoodsStatus. The stored millisecond value is
     * overwritten on each call and is not compared anywhere in this class.
     */
    public static void recordRequestTime(String productId) {
        synchronized (requestTimes) {
            requestTimes.put(productId, System.currentTimeMillis());
        }
    }

    /**
     * Returns normally only when the user passes both checks; otherwise it always throws
     * IllegalStateException. The toast is shown at most once in each 5000 ms window. Example: a
     * toast shown at time 10 000 sets lastRemindTime, so a failing call at 13 000 (difference
     * 3000) throws without posting another toast. The user counts as not logged in here when
     * EmojiDataLayer reports isOnline() as true.
     */
    public static void ensureVipAccess(Context context) {
        if (EmojiDataLayer.getInstance().isOnline()) {
            if (System.currentTimeMillis() - lastRemindTime < 5000L) {
                throw new IllegalStateException("not login");
            }
            // The toast needs the main thread, but the exception below is thrown on the calling
            // thread right away, without waiting for the toast.
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    lastRemindTime = System.currentTimeMillis();
                    Toast toast = Toast.makeText(MakerHub.getActivity(), R.string.login_remind, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The "NeedLogin" notification is posted only on the login branch; the VIP
                    // branch below shows its toast and nothing else.
                    NotificationCenter.postNotification("NeedLogin", null);
                }
            });
            throw new IllegalStateException("not login");
        } else if (!hasMembership()) {
            if (System.currentTimeMillis() - lastRemindTime < 5000L) {
                throw new IllegalStateException("not vip");
            }
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    lastRemindTime = System.currentTimeMillis();
                    Toast toast = Toast.makeText(MakerHub.getActivity(), R.string.vip_remind, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            throw new IllegalStateException("not vip");
        }
    }

    /**
     * isBuy selects mode "buy" or "upgrade". The status is saved under verifyId rather than
     * goodsResId, so later lookups must use the verify id.
     */
    public static void buyGoods(final String goodsResId, final String verifyId, final String promoterId, final boolean isBuy, final ResultCallback<MyHttpReturnValue<UserVipStatus>> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("goodresid", goodsResId);
        params.put("mode", isBuy ? "buy" : "upgrade");
        params.put("whopromote", promoterId);
        Type resultType = new TypeToken<MyHttpReturnValue<UserVipStatus>>() {
        }.getType();
        HttpManage.getInstance().requestJson("api/goods/buy3", params, resultType, new HttpManage.ResponseCallback<MyHttpReturnValue<UserVipStatus>>() {
            @Override
            public void onError(final TYJsonStatusRes errorRes) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(errorRes);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<UserVipStatus> result, String rawJson) {
                // Runs on the network callback thread before the UI callback, so storage already
                // holds the new status when callback.onSuccess runs. It is called without checking
                // isOk. A null value stores nothing but still records the request time and posts
                // "GoodsUpdated".
                updateVipStatus(verifyId, result.value, rawJson);
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget refresh of the membership status. Both callbacks are empty, so the only
     * effects are those of queryGoodsStatus: the caching, the request-time mark and the
     * "GoodsUpdated" notification.
     */
    public static void checkVipStatus() {
        ThreadPools.executeOnNetworkPool(new Runnable() {
            @Override
            public void run() {
                AppLogger.info("UserDataLayer", "check vip status");
                // Proceeds only when isOnline() is false, which is the same case that
                // queryGoodsStatus treats as logged in.
                if (!EmojiDataLayer.getInstance().isOnline()) {
                    TYUserPublicInfo userInfo = EmojiDataLayer.getInstance().getUserInfo();
                    if (userInfo == null || TextUtils.isEmpty(userInfo.userId)) {
                        AppLogger.info("UserDataLayer", "userId is null for vip check");
                    } else {
                        // forceRefresh is false. If a valid status is stored and membership was
                        // already queried in this process, no server request is made.
                        queryMembershipStatus(false, new ResultCallback<MyHttpReturnValue<UserVipStatus>>() {
                            @Override
                            public void onError(TYJsonStatusRes status) {
                            }

                            @Override
                            public void onSuccess(MyHttpReturnValue<UserVipStatus> result) {
                            }
                        });
                    }
                } else {
                    AppLogger.info("UserDataLayer", "not login,so just quit on vip check");
                }
            }
        });
    }

    /**
     * Pages with from as the start offset and count as the page size. These two values are the
     * only request parameters.
     */
    public static void getApprenticeList(boolean data, String userId, int from, int count, final ResultCallback<MyHttpReturnValue<List<ApprenticeItem>>> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("from", Integer.toString(from));
        params.put("count", Integer.toString(count));
        Type resultType = new TypeToken<MyHttpReturnValue<List<ApprenticeItem>>>() {
        }.getType();
        HttpManage.getInstance().getJsonWithParams("api/useraccount/apprenticelist", params, resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<List<ApprenticeItem>>>() {
            @Override
            public void onError(final TYJsonStatusRes errorRes) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(errorRes);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<List<ApprenticeItem>> result) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Never goes to the network. It reads only statusCache and storage, and an exception is logged
     * and turned into null.
     */
    public static UserVipStatus getCachedVipStatus(String productId) {
        try {
            String statusKey = buildGoodsStatusKey(productId);
            UserVipStatus status = loadVipStatus(statusKey);
            if (status != null) {
                return status;
            }
        } catch (Exception ex) {
            AppLogger.error("UserDataLayer", ex);
        }
        return null;
    }

    /**
     * When nothing is stored, it starts queryGoodsStatus in the background and returns null at
     * once. The answer arrives later through the cache and the "GoodsUpdated" notification. Any
     * non-null stored status, valid or not, is returned without a query.
     */
    public static UserVipStatus getVipStatus(String productId) {
        String statusKey = buildGoodsStatusKey(productId);
        try {
            UserVipStatus currentStatus = loadVipStatus(statusKey);
            if (currentStatus != null) {
                return currentStatus;
            }
            queryGoodsStatus(productId, false, new ResultCallback<MyHttpReturnValue<UserVipStatus>>() {
                @Override
                public void onError(TYJsonStatusRes status) {
                }

                @Override
                public void onSuccess(MyHttpReturnValue<UserVipStatus> result) {
                }
            });
        } catch (Exception ex) {
            AppLogger.error("UserDataLayer", ex);
        }
        return null;
    }

    /**
     * The stored relations are delivered first when present. Then the network result either
     * reaches the callback when there was no stored value, or only refreshes storage and is posted
     * as "UserRelationArriveFromNetWork". With force, the stored relations are skipped, as when
     * none are stored.
     */
    public static void fetchUserRelations(String userId, boolean force, final ResultCallback<MyHttpReturnValue<UserRelationsData>> callback) {
        // Storage reads and deserialization run on the non-network pool, off the caller's thread.
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                // Built from the userId argument. saveUserRelations and the write at the end of
                // this method use the same format.
                String relationKey = userId + ":userrelation";
                UserRelationsData cached = null;
                // With force, stored is null, so cached stays null and the network result reaches
                // the callback as if nothing were stored.
                byte[] stored = force ? null : AppSetting.getInstance().getBytes(relationKey);
                if (stored != null && stored.length > 0) {
                    try {
                        cached = (UserRelationsData) ObjectSerializer.deserialize(stored);
                        // A deserialization exception leaves cached null, so the network path then
                        // delivers to the callback.
                        if (cached != null) {
                            final MyHttpReturnValue<UserRelationsData> cachedValue = new MyHttpReturnValue<UserRelationsData>();
                            cachedValue.value = cached;
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(cachedValue);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        AppLogger.error("UserDataLayer", ex);
                    }
                }
                Type resultType = new TypeToken<MyHttpReturnValue<UserRelationsData>>() {
                }.getType();
                // once the cached value was delivered, the network result only refreshes the cache
                final boolean hasCachedValue = cached != null;
                HttpManage.getInstance().getJsonAsync("api/useraccount/userrelations", resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<UserRelationsData>>() {
                    @Override
                    public void onError(final TYJsonStatusRes errorRes) {
                        if (!hasCachedValue) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(errorRes);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(final MyHttpReturnValue<UserRelationsData> result) {
                        // Successful data is saved whichever path follows. In the stored-value
                        // case, the else branch below serializes it to the same key a second time.
                        if (result.isOk() && result.value != null) {
                            saveUserRelations(userId, result.value);
                        }
                        // Without a stored value, the callback gets the network result whether or
                        // not isOk is true. The caller must check the status.
                        if (!hasCachedValue) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(result);
                                    }
                                }
                            });
                        } else {
                            if (result.isOk()) {
                                // Listeners get the fresh relations only when isOk is true. A
                                // failed refresh after a stored delivery is silent.
                                NotificationCenter.postValue("UserRelationArriveFromNetWork", result.value);
                                byte[] serialized = ObjectSerializer.serialize(result.value);
                                AppSetting.getInstance().setBytes(relationKey, serialized);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Membership is the goods status stored under the fixed id "membershipverifyid".
     */
    public static void queryMembershipStatus(boolean forceRefresh, ResultCallback<MyHttpReturnValue<UserVipStatus>> callback) {
        queryGoodsStatus("membershipverifyid", forceRefresh, callback);
    }

    /**
     * Passes the server result through to the callback on the main thread; nothing is stored
     * locally.
     */
    public static void fetchVipPromoteCode(ResultCallback<MyHttpReturnValue<String>> callback) {
        Type resultType = new TypeToken<MyHttpReturnValue<String>>() {
        }.getType();
        HttpManage.getInstance().getJsonAsync("api/goods/vippromotecode", resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<String>>() {
            @Override
            public void onError(final TYJsonStatusRes errorRes) {
                ThreadPools.postOnMain(() -> {
                    if (callback != null) {
                        callback.onError(errorRes);
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<String> result) {
                ThreadPools.postOnMain(() -> {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * Same as getVipStatus for the membership id. It may return null while it starts a background
     * query.
     */
    public static UserVipStatus getMembershipStatus() {
        return getVipStatus("membershipverifyid");
    }

    /**
     * The request is issued from the non-network pool. Both outcomes return to the callback on the
     * main thread.
     */
    public static void fetchVipUpgradeList(final ResultCallback<MyHttpReturnValue<VipUpgradeResponse>> callback) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                Type resultType = new TypeToken<MyHttpReturnValue<VipUpgradeResponse>>() {
                }.getType();
                HttpManage.getInstance().getJsonAsync("api/goods/vipupgradelist", resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<VipUpgradeResponse>>() {
                    @Override
                    public void onError(final TYJsonStatusRes errorRes) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onError(errorRes);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final MyHttpReturnValue<VipUpgradeResponse> result) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The callback may be called twice: first with a valid stored status and then with the server
     * result. Example: the first call in a process with a valid stored status and refresh false
     * gives onSuccess(stored), then records the request and queries the server. A second call
     * finds the request time and gives onSuccess(stored) only. With refresh true, the server is
     * always queried.
     */
    public static void queryGoodsStatus(final String goodsId, final boolean refresh, final ResultCallback<MyHttpReturnValue<UserVipStatus>> callback) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                final MyHttpReturnValue<UserVipStatus> result = new MyHttpReturnValue<UserVipStatus>();
                // When isOnline() is true, the user counts as not logged in and the error is
                // delivered without a request. On this path the callback is invoked without the
                // null check used elsewhere.
                if (EmojiDataLayer.getInstance().isOnline()) {
                    result.setNeedLogin();
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // The result object is passed as the error status; ResultCallback's
                            // type bound lets it stand for a TYJsonStatusRes.
                            callback.onError(result);
                        }
                    });
                } else {
                    String statusKey = buildGoodsStatusKey(goodsId);
                    UserVipStatus cachedStatus = loadVipStatus(statusKey);
                    Long lastRequestTime = getRequestTime(goodsId);
                    // A stored status that fails isValid is not delivered and does not stop the
                    // request, so an expired status always leads to a server query.
                    if (cachedStatus != null && cachedStatus.isValid() && !refresh) {
                        result.value = cachedStatus;
                        result.setStatusOK();
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                        // the server is asked only once per session while the cached status is valid
                        if (lastRequestTime != null) {
                            return;
                        }
                    }
                    // The request is recorded before it is sent. A second call while this one is
                    // in flight, with a valid stored status, stops after delivering the stored
                    // status. A failed request stays recorded.
                    recordRequestTime(goodsId);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("verifyResid", goodsId);
                    // The channel is "1" when AppSetting reports a Google Play build and "0"
                    // otherwise.
                    String channel = AppSetting.isGooglePlay() ? "1" : "0";
                    params.put("channel", channel);
                    Type resultType = new TypeToken<MyHttpReturnValue<UserVipStatus>>() {
                    }.getType();
                    HttpManage.getInstance().requestJson("api/goods/status1", params, resultType, new HttpManage.ResponseCallback<MyHttpReturnValue<UserVipStatus>>() {
                        @Override
                        public void onError(final TYJsonStatusRes errorRes) {
                            AppLogger.info("UserDataLayer", "query good fail,goodid:%s,status:%s", goodsId, errorRes);
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(errorRes);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final MyHttpReturnValue<UserVipStatus> response, String rawResponse) {
                            AppLogger.info("UserDataLayer", "query good succeed,goodid:%s,status:%s", goodsId, response);
                            // Success needs a non-null response, isOk and a non-null value.
                            // Anything else is reported through onError.
                            if (response != null && response.isOk() && response.value != null) {
                                // Saves under the key built from goodsId and marks it as requested
                                // before the main-thread callback runs.
                                updateVipStatus(goodsId, response.value, rawResponse);
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSuccess(response);
                                        }
                                    }
                                });
                            } else {
                                // The response's own status code, description and ver are copied
                                // so the caller sees the server's failure reason. Only a null
                                // response becomes an InternalError status.
                                final TYJsonStatusRes errorStatus;
                                if (response != null) {
                                    errorStatus = new TYJsonStatusRes();
                                    errorStatus.statuscode = response.statuscode;
                                    errorStatus.statusdesc = response.statusdesc;
                                    errorStatus.ver = response.ver;
                                } else {
                                    errorStatus = TYJsonStatusRes.fromeTYNetworkStatus(HttpManage.eTYNetworkStatus.InternalError);
                                }
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onError(errorStatus);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves the status, marks the product as requested so queryGoodsStatus skips a repeat query,
     * then posts "GoodsUpdated" with the verify id and status. A valid membership also reloads
     * the login session.
     */
    public static void updateVipStatus(String verifyId, UserVipStatus vipStatus, String rawResponse) {
        String statusKey = buildGoodsStatusKey(verifyId);
        saveVipStatus(statusKey, vipStatus, rawResponse);
        recordRequestTime(verifyId);
        // Listeners read the keys "verifyid" and "status" from this map.
        Map<String, Object> notification = new HashMap<String, Object>();
        notification.put("verifyid", verifyId);
        notification.put("status", vipStatus);
        if (TextUtils.equals(verifyId, "membershipverifyid") && vipStatus != null && vipStatus.isValid()) {
            HttpManage.getInstance().getUserLoginProvider().loadSession();
        }
        NotificationCenter.postNotification("GoodsUpdated", notification);
    }

    /**
     * Sends the coupon code and passes the server's answer through to the callback on the main
     * thread without storing it.
     */
    public static void validateVipCoupon(String couponCode, ResultCallback<MyHttpReturnValue<Boolean>> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("coupon", couponCode);
        Type resultType = new TypeToken<MyHttpReturnValue<Boolean>>() {
        }.getType();
        HttpManage.getInstance().getJsonWithParams("api/goods/validatevipcoupon", params, resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<Boolean>>() {
            @Override
            public void onError(final TYJsonStatusRes errorRes) {
                ThreadPools.postOnMain(() -> {
                    if (callback != null) {
                        callback.onError(errorRes);
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<Boolean> result) {
                ThreadPools.postOnMain(() -> {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * Stores under "<userId>:userrelation". loadUserRelations and the master calls pass the auth
     * token as userId, so they reach the same entry only when fetchUserRelations is given that
     * token too.
     */
    public static void saveUserRelations(String userId, UserRelationsData relationsData) {
        String relationKey = userId + ":userrelation";
        AppSetting.getInstance().setBytes(relationKey, ObjectSerializer.serialize(relationsData));
    }

    /**
     * Prefixing with the auth token keeps each account's statuses apart. Example: token "T" and id
     * "membershipverifyid" give "Tk_user_goodsstatus_membershipverifyid". requestTimes is keyed by
     * the bare id instead, so its entries are shared across tokens until clearRequestTimes empties
     * it.
     */
    public static String buildGoodsStatusKey(String goodsId) {
        return EmojiDataLayer.getInstance().getAuthToken() + "k_user_goodsstatus_" + goodsId;
    }

    /**
     * After clearing, the next queryGoodsStatus for each id goes to the server once again, even
     * when a valid status is stored.
     */
    public static void clearRequestTimes() {
        synchronized (requestTimes) {
            requestTimes.clear();
        }
    }

    /**
     * Calls the same endpoint as connectMaster with an empty masterId. The result is saved under
     * the token read before the request, so a token that changes meanwhile does not redirect the
     * save.
     */
    public static void disconnectMaster(ResultCallback<MyHttpReturnValue<UserRelationsData>> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("masterId", "");
        final String userKey = EmojiDataLayer.getInstance().getAuthToken();
        Type resultType = new TypeToken<MyHttpReturnValue<UserRelationsData>>() {
        }.getType();
        HttpManage.getInstance().getJsonWithParams("api/useraccount/connectmaster", params, resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<UserRelationsData>>() {
            @Override
            public void onError(final TYJsonStatusRes errorRes) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(errorRes);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<UserRelationsData> result) {
                if (result.isOk() && result.value != null) {
                    saveUserRelations(userKey, result.value);
                }
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty auth token gives null without touching storage. Deserialization exceptions are
     * logged and turned into null.
     */
    public static UserRelationsData loadUserRelations() {
        String userKey = EmojiDataLayer.getInstance().getAuthToken();
        if (TextUtils.isEmpty(userKey)) {
            return null;
        }
        String relationKey = userKey + ":userrelation";
        try {
            byte[] stored = AppSetting.getInstance().getBytes(relationKey);
            return (UserRelationsData) ObjectSerializer.deserialize(stored);
        } catch (Exception ex) {
            AppLogger.error("UserDataLayer", ex);
            return null;
        }
    }

    /**
     * Example: key "abc" gives "rawdata:abc", which is where saveVipStatus puts the raw response
     * and where loadVipStatus reads it back.
     */
    public static String buildRawDataKey(String key) {
        return String.format("rawdata:%s", key);
    }

    /**
     * Null means the id has not been queried or updated since the last clearRequestTimes in this
     * process.
     */
    public static Long getRequestTime(String productId) {
        synchronized (requestTimes) {
            Long requestTime = requestTimes.get(productId);
            return requestTime;
        }
    }

    /**
     * The server is contacted only when no master is stored. Otherwise the answer is built
     * locally: the same master id gives an OK status, and a different one gives a failed status.
     * Both are delivered through onSuccess, never onError, so the caller must check the status.
     */
    public static void connectMaster(String masterId, final ResultCallback<MyHttpReturnValue<UserRelationsData>> callback) {
        UserRelationsData relations = loadUserRelations();
        if (relations == null || relations.masterPublicInfo == null || TextUtils.isEmpty(relations.masterPublicInfo.userId)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("masterId", masterId);
            final String userKey = EmojiDataLayer.getInstance().getAuthToken();
            Type resultType = new TypeToken<MyHttpReturnValue<UserRelationsData>>() {
            }.getType();
            HttpManage.getInstance().getJsonWithParams("api/useraccount/connectmaster", params, resultType, new HttpManage.SimpleCallback<MyHttpReturnValue<UserRelationsData>>() {
                @Override
                public void onError(final TYJsonStatusRes errorRes) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(errorRes);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final MyHttpReturnValue<UserRelationsData> result) {
                    if (result.isOk() && result.value != null) {
                        saveUserRelations(userKey, result.value);
                    }
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                }
            });
            return;
        }
        final MyHttpReturnValue<UserRelationsData> localResult = new MyHttpReturnValue<UserRelationsData>();
        localResult.value = relations;
        if (TextUtils.equals(masterId, relations.masterPublicInfo.userId)) {
            localResult.setStatusOK();
        } else {
            localResult.setFail();
            // The localized message is set only when an activity exists; otherwise statusdesc
            // stays as setFail left it.
            if (MakerHub.getActivity() != null) {
                localResult.statusdesc = MakerHub.getActivity().getString(R.string.userdata_hasmaster_already);
            }
        }
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(localResult);
                }
            }
        });
    }

    /**
     * True only when stored relations exist and include a master with a non-empty user id. An
     * exception while checking is logged and reported as false.
     */
    public static boolean hasMaster() {
        UserRelationsData relations = loadUserRelations();
        boolean hasMaster = relations != null;
        if (hasMaster) {
            try {
                hasMaster = relations.masterPublicInfo != null && !TextUtils.isEmpty(relations.masterPublicInfo.userId);
            } catch (Exception ex) {
                AppLogger.error("UserDataLayer", ex);
                return false;
            }
        }
        return hasMaster;
    }

    /**
     * Reads only local data and treats a status as VIP only when validDays is above zero. A
     * missing status or zero days both give false.
     */
    public static boolean hasCachedVip(String productId) {
        UserVipStatus status = getCachedVipStatus(productId);
        return status != null && status.validDays > 0L;
    }

    /**
     * Like hasCachedVip, but a missing status starts a background query, so this call may report
     * false while a later call reports true.
     */
    public static boolean hasVip(String productId) {
        UserVipStatus status = getVipStatus(productId);
        return status != null && status.validDays > 0L;
    }

    /**
     * Reports false when isOnline() is true, when user info is missing, when the query fails or
     * throws, or when validDays is not above zero. queryMembershipStatus can call onSuccess twice,
     * with the stored and then the server status, so doAction may run twice.
     */
    public static void isVipAsync(final ActionCallback<Boolean> callback) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    if (EmojiDataLayer.getInstance().isOnline()) {
                        AppLogger.info("UserDataLayer", "is anony");
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.doAction(false);
                                }
                            }
                        });
                    } else if (EmojiDataLayer.getInstance().getUserInfo() != null) {
                        queryMembershipStatus(false, new ResultCallback<MyHttpReturnValue<UserVipStatus>>() {
                            @Override
                            public void onError(TYJsonStatusRes status) {
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.doAction(false);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(MyHttpReturnValue<UserVipStatus> result) {
                                if (result.value != null && result.value.validDays > 0) {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.doAction(true);
                                            }
                                        }
                                    });
                                } else {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.doAction(false);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        AppLogger.info("UserDataLayer", "userPublicInfo is null");
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the other branches, this and the catch branch below
                                // invoke callback without a null check.
                                callback.doAction(false);
                            }
                        });
                    }
                } catch (Exception ex) {
                    AppLogger.error("UserDataLayer", ex);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.doAction(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * In this class every call to an implementation comes through ThreadPools.postOnMain. onError
     * takes the base status type, so a failed result object can be passed to it directly.
     */
    @UiThread
    public interface ResultCallback<T extends TYJsonStatusRes> {

        void onSuccess(T result);

        void onError(TYJsonStatusRes status);
    }

    /**
     * A plain HashMap whose every access in this class is synchronized on the map itself. It lives
     * only for the process, so queries restart after each launch.
     */
    public static Map<String, Long> requestTimes = new HashMap<String, Long>();

    /**
     * Keyed by the full key from buildGoodsStatusKey. Although Hashtable methods are synchronized,
     * loadVipStatus and saveVipStatus also lock it to make their read-then-put sequences atomic.
     */
    public static Map<String, UserVipStatus> statusCache = new Hashtable<>();

    /**
     * Milliseconds of the last reminder toast, set on the main thread when the toast runs. The
     * starting 0 makes the first 5000 ms check in ensureVipAccess always pass.
     */
    public static long lastRemindTime = 0;

    /**
     * Local-only membership check: no network query is started.
     */
    public static boolean hasCachedMembership() {
        return hasCachedVip("membershipverifyid");
    }

    /**
     * May start a background membership query when no status is stored, and reports false for that
     * call.
     */
    public static boolean hasMembership() {
        return hasVip("membershipverifyid");
    }
}
