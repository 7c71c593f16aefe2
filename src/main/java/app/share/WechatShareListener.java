/*
 * Handles a finished emoji download for a share to the com.tencent.mm package. onDownloaded sends
 * mp4 files as video straight to the ShareImgUI activity and passes png files through
 * AppUtils.loadImageToGif and PngShareCallback. For other types it copies the file to a path with
 * its extension and checks that the client is installed. Then, depending on compareVersion, it
 * shares one gif URI, shares through ACTION_SEND_MULTIPLE, or falls back to
 * shareImageToWechatSession with the stored bitmap. onDownloadFailed shows the error text.
 */
package app.share;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sellelix.zhspec.R;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import share.FileProviderUtils;

import app.util2.AppUtils;

public class WechatShareListener implements ShareManage.ShareCallback {


    /**
     * activity hosts the toasts, FileProvider lookups and intents. bitmap is the thumbnail used by
     * the shareImageToWechatSession fallbacks here and in PngShareCallback.
     */
    public final FragmentActivity activity;
    public final Bitmap bitmap;

    public WechatShareListener(FragmentActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }


    @Override
    public void onDownloaded(String url, final String filePath, String ext) {


        // The mp4 and png branches return, so the generic image share below only runs for other
        // types.
        if (ext.equals("mp4")) {

            // ext must be non-null, since equals is called on it above. The mp4 path skips the
            // install check, and a failing URI lookup or activity start shows the failure toast.
            Intent shareVideo = new Intent();
            ComponentName comp = new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI");
            shareVideo.setComponent(comp);
            shareVideo.setAction(Intent.ACTION_SEND);
            shareVideo.setType("video/mp4");
            try {
                File f = new File(filePath);
                Uri uri = FileProviderUtils.getUriForFile(activity, f);
                shareVideo.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(shareVideo);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if(TextUtils.equals(ext, "png")) {
            // PngShareCallback keeps the original png path and ext for its own fallback share.
            AppUtils.loadImageToGif(filePath,new PngShareCallback(this, filePath, ext), activity);
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        // Copies the file to a path with the correct extension so WeChat sees the right type; a
        // failed copy falls back to the downloaded path.
        String localfile = EmojiDataLayer.getInstance().getLocalFilePathWithExt(url, ext);
        String srcpath = filePath;
        if (!TextUtils.isEmpty(localfile)) {
            // A readable file already at localfile is reused. Otherwise a failed copy falls back
            // to the downloaded path.
            if (!FileUtils.isReadableFile(localfile)) {
                try {
                    FileUtils.copyFile(filePath, localfile);
                } catch (Exception e) {
                    e.printStackTrace();
                    localfile = filePath;
                }
            }
            srcpath = localfile;
        }
        if (!TextUtils.isEmpty(srcpath)) {
            File f = new File(srcpath);
            Uri uri = FileProviderUtils.getUriForFile(activity, f);
            uris.add(uri);
        }

        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mm")) {
            Toast.makeText(activity, "请安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ShareManage.compareVersion(AppUtils.getAppVersionName(activity, "com.tencent.mm"), "6.6.6") !=
                1) {
            // gif files go as a single ACTION_SEND stream. Other types use the multiple-send
            // intent with a list of at most one URI.
            if (ext.equals("gif")) {
                ShareManage.shareToApp(activity, uris, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            } else {
                ShareManage.shareMultipleToApp(activity, uris, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            }
        } else
            ShareManage.shareImageToWechatSession(activity, filePath, ext, bitmap);
    }

    @Override
    public void onDownloadFailed(String url, String error) {
        // error is whichever text the download or conversion path produced: an exception message,
        // a network status text or the fixed conversion failure message.
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }
}
