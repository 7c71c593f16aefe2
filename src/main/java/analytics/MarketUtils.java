/*
 * Keeps a fixed list of app-store package names and builds a view intent for a market details URI
 * of a given package; marketIntent does not consult the list, so the system picks the app that
 * handles the intent.
 */
package analytics;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MarketUtils {
    /**
     * Filled once when the class loads; the list is public and mutable.
     */
    public static List<String> markets = new ArrayList<>();
    static {
        markets.add("com.android.vending");
        markets.add("com.baidu.appsearch");
        markets.add("com.coolapk.market");
        markets.add("com.dragon.android.pandaspace");
        markets.add("com.huawei.appmarket");
        markets.add("com.hiapk.marketpho");
        markets.add("com.lenovo.leos.appstore");
        markets.add("com.mappn.gfan");
        markets.add("com.qihoo.appstore");
        markets.add("com.oppo.market");
        markets.add("com.pp.assistant");
        markets.add("com.tencent.android.qqdownloader");
        markets.add("com.xiaomi.market");
        markets.add("com.yingyonghui.market");
        markets.add("com.yulong.android.coolmart");
        markets.add("com.wandoujia.phoenix2");
        markets.add("com.zte.market");
        markets.add("cn.goapk.market");
    }

    public static Intent marketIntent(String packageName) {

        // The package name is concatenated without encoding; a null argument becomes the text
        // "null".
        Uri uri = Uri.parse("market://details?id=" + packageName);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
