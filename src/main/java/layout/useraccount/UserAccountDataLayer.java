/*
 * Static calls for the user's account: a withdrawal, paged withdrawal and account change records,
 * and the balance. Each builds a request, passes it with a Gson TypeToken type to the HttpManage
 * singleton, and wraps the caller's ResultCallback in a SimpleCallback. Both outcomes are reposted
 * to the main thread through ThreadPools.postOnMain. They are delivered only if the callback is
 * non-null, so callers may update views directly in their callbacks.
 */
package layout.useraccount;

import com.google.gson.reflect.TypeToken;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.network.HttpManage;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.apprentice.UserDataLayer;

import app.util2.ThreadPools;

public class UserAccountDataLayer {
    /**
     * Body of the withdrawal post, filled from withdrawToAlipay's three arguments.
     */
    public static class WithDrawBody implements Serializable{
        public String alipayaccount;
        public String userrealname;
        public long money;
    }

    //提现到支付宝
    public static void withdrawToAlipay(String alipayaccount, String userrealname, long money, final UserDataLayer.ResultCallback callback ){
        // The arguments go into the body as given, with no checks, so validation is left to the
        // caller or the server.
        WithDrawBody body = new WithDrawBody();
        body.alipayaccount = alipayaccount;
        body.userrealname = userrealname;
        body.money = money;
        // The anonymous TypeToken subclass carries the type that HttpManage parses the reply into.
        Type type = new TypeToken<TYJsonStatusRes>(){}.getType();
        // Both error and success arrive as TYJsonStatusRes, the status reply of this post.
        HttpManage.getInstance().postWithStatusCallback("api/useraccount/withdrawtoali", body, type, new HttpManage.SimpleCallback<TYJsonStatusRes>() {
            @Override
            public void onError(final TYJsonStatusRes error) {
                // Reposted so the caller's callback runs on the main thread; the null check
                // happens only when the posted task runs.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onError(error);
                        }
                    }
                });

            }

            @Override
            public void onSuccess(final TYJsonStatusRes data) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuccess(data);
                        }
                    }
                });

            }
        });
    }

    //提现记录
    public static void fetchWithdrawRecords(boolean forceRefresh, String taskId, int from, int count, final UserDataLayer.ResultCallback<MyHttpReturnValue<List<WithdrawRecord>>> callback ){
        Map<String, String> params = new HashMap<>();
        // Paging goes out as decimal strings; for example from 20 and count 10 give "20" and "10".
        params.put("from", Integer.toString(from));
        params.put("count", Integer.toString(count));
        // The subclass keeps the full nested generic type at runtime, which erasure would lose, so
        // each element is parsed as a WithdrawRecord.
        Type type = new TypeToken<MyHttpReturnValue<List<WithdrawRecord>>>(){}.getType();
        HttpManage.getInstance().getJsonWithParams("api/useraccount/withdrawrecords", params, type, new HttpManage.SimpleCallback<MyHttpReturnValue<List<WithdrawRecord>>>() {
            @Override
            public void onError(final TYJsonStatusRes error) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<List<WithdrawRecord>> data) {
                // Same main-thread handoff as the error path; the records list arrives inside
                // MyHttpReturnValue.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuccess(data);
                        }
                    }
                });
            }
        });
    }

    //账户变更记录
    public static void fetchAccountRecords(boolean forceRefresh, String taskId, int from, int count, final UserDataLayer.ResultCallback<MyHttpReturnValue<List<AccountRecord>>> callback ){
        // Same paging scheme as fetchWithdrawRecords, sent to the account change endpoint.
        Map<String, String> params = new HashMap<>();
        params.put("from", Integer.toString(from));
        params.put("count", Integer.toString(count));
        Type type =  new TypeToken<MyHttpReturnValue<List<AccountRecord>>>(){}.getType();

        HttpManage.getInstance().getJsonWithParams("api/useraccount/accountchangerecords", params, type, new HttpManage.SimpleCallback<MyHttpReturnValue<List<AccountRecord>>>() {
            @Override
            public void onError(final TYJsonStatusRes error) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onError(error);
                        }
                    }
                });

            }

            @Override
            public void onSuccess(final MyHttpReturnValue<List<AccountRecord>> data) {
                // Success and error are both delivered on the main thread, as in the other calls.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuccess(data);
                        }
                    }
                });
            }
        });
    }

    //获取后台余额
    public static void fetchBalance(final UserDataLayer.ResultCallback<MyHttpReturnValue<Long>> callback){
        Type type = new TypeToken<MyHttpReturnValue<Long>>(){}.getType();
        // Sends no parameters; the balance comes back as a Long inside MyHttpReturnValue.
        HttpManage.getInstance().getJsonAsync("api/useraccount/remain", type, new HttpManage.SimpleCallback<MyHttpReturnValue<Long>>() {
            @Override
            public void onError(final TYJsonStatusRes error) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final MyHttpReturnValue<Long> data) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuccess(data);
                        }
                    }
                });
            }
        });

    }
}
