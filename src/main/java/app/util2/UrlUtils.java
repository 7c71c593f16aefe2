/*
 * Small string helpers for URLs and paths: extracting the text after the last slash and testing
 * for an http prefix.
 */
package app.util2;

import android.util.Log;

/**
 * URL相关帮助类
 *
 */

public class UrlUtils {
    /**
     * 获取路径后的文件名称
     *
     * @param url
     * @return
     */
    static public String lastPathComponent(String url) {
        try {
            // With no slash the input comes back unchanged, and a trailing slash gives an empty
            // string; null input throws, is logged, and returns null.
            int i = url.lastIndexOf('/');
            if (i >= 0) {
                url = url.substring(i + 1);
            }
            return url;
        } catch (Exception ex) {
            Log.e("MyUrl", "getLastComponentFromUrl: ", ex);
        }
        return null;
    }

    static public boolean isHttpUrl(String url){
        if(url == null || url.length() < 4){
            return false;
        }
        String type = url.substring(0, 4).toLowerCase();
        return type.equals("http");
    }

}
