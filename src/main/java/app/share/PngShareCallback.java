/*
 * Finishes a png share to the com.tencent.mm package once AppUtils.loadImageToGif has produced a
 * gif. onSuccess wraps the new file in a FileProvider URI and stops with a toast if that package
 * is missing. It then either sends the URI to the package's ShareImgUI activity or falls back to
 * shareImageToWechatSession with the original png path, the extension and the listener's bitmap,
 * depending on compareVersion. onFailure does nothing.
 */
package app.share;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import share.FileProviderUtils;

import app.util2.AppUtils;

public class PngShareCallback implements AppUtils.ResultCallback {

    public final WechatShareListener listener;
    public final String path;
    public final String ext;

    public PngShareCallback(WechatShareListener listener, String path, String ext) {
        this.listener = listener;
        this.path = path;
        this.ext = ext;
    }


    @Override
    public void onSuccess(String s) {
        ArrayList<Uri> uris = new ArrayList<>();
        // An empty result path leaves the URI list empty.
        if (!TextUtils.isEmpty(s)) {
            File f = new File(s);
            Uri uri = FileProviderUtils.getUriForFile(listener.activity, f);
            uris.add(uri);
        }

        if (!AppUtils.isPackageInstalled(listener.activity, "com.tencent.mm")) {
            Toast.makeText(listener.activity, "请安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ShareManage.compareVersion(AppUtils.getAppVersionName(listener.activity, "com.tencent.mm"), "6.6.6") !=
                1)
            ShareManage.shareToApp(listener.activity, uris, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        else
            ShareManage.shareImageToWechatSession(listener.activity,path,ext, listener.bitmap);
    }

    @Override
    public void onFailure(String error) {

    }
}
