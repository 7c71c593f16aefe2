// Stand-in for the Alipay payment SDK (com.alipay.sdk): a payment service, which can't be reached
// from this build (no Alipay app, no Alipay servers). Every payment fails: payV2 answers with
// Alipay's failure status 4000, so no order is ever paid here.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Alipay's status for a payment that failed. */
    public static final String STATUS_FAILED = "4000";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_FAILED);
        result.put("result", "");
        result.put("memo", "Alipay is not available to this build");
        return result;
    }
}
