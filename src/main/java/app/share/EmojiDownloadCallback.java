/*
 * Receives the result of one emoji download started by ShareManage.downloadEmoji and routes it to
 * the share callback. A failed download is reported with the exception message or, when there is
 * none, a status text. A finished webp download goes to ShareManage.handleDownloadedEmoji for gif
 * conversion, and any other file is reported at once with its detected extension. The fields carry
 * the request context that downloadEmoji gathered. The progress dialog it opened is closed either
 * here or by the code it hands off to.
 */
package app.share;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import com.elrirel.data.MyEmojiItem;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.FileUtils;

import analytics.AppSetting;

import app.share2.ProgressDialogFragment;

import app.util2.ImageTypeUtils;
import app.util2.ThreadPools;

public class EmojiDownloadCallback implements EmojiDataLayer.ResultListener<String> {

    public final  MyEmojiItem item;
    public final String key;
    public final String imageUrl;
    public final FragmentActivity activity;
    public final int type;
    public final Drawable drawable;
    public final boolean needSizeCheck;
    public final ProgressDialogFragment dialog;
    public final ShareManage.ShareCallback callback;



    public EmojiDownloadCallback(MyEmojiItem item, String downloadurl, String imgUrl
            , FragmentActivity activity, int shareType, Drawable drawable, boolean needSizeCheck
            , ProgressDialogFragment dialog,ShareManage.ShareCallback callback) {
        this.item = item;
        // key is the URL actually downloaded, either the webp URL or the item URL. imageUrl is the
        // display image URL, used for failure reports and to name the gif output.
        this.key = downloadurl;
        this.imageUrl = imgUrl;
        this.activity = activity;
        this.type = shareType;
        this.drawable = drawable;
        // needSizeCheck becomes the isfirend argument of handleDownloadedEmoji, which turns on its
        // size limit.
        this.needSizeCheck = needSizeCheck;
        this.dialog = dialog;
        this.callback = callback;

    }


    @Override
    public void onFailed(HttpManage.eTYNetworkStatus ret, Exception e, int resId) {
        // e can be null when the failure is only a network status, so the status is turned into
        // text instead.
        if (e != null)
            callback.onDownloadFailed(imageUrl,e.getMessage());
        else
            callback.onDownloadFailed(imageUrl,"Failed to download url,status:" + EmojiDataLayer.getInstance().statusMessage(ret));
        dialog.dismiss();
    }

    @Override
    public void onProgress(String url, long recv, long total, int resId) {

    }

    @Override
    public void onFinish(final String filepath, int resId) {
        try{
            // isWebpUrl decides whether the file needs gif conversion. The dialog stays open in
            // that branch because the conversion path dismisses it when it ends.
            if (AppSetting.getInstance().isWebpUrl(item, key)) {
                ShareManage.handleDownloadedEmoji(item, filepath, imageUrl, activity, type, drawable, needSizeCheck, dialog, callback);
            } else {
                dialog.dismiss();
                // detectImageType is tried on the saved file first. A null result falls back to
                // the extension of key; for example, a key ending in .jpg gives jpg.
                String ext = ImageTypeUtils.detectImageType(filepath);
                if (ext == null)
                    ext = FileUtils.getFileExt(key);
                callback.onDownloaded(key, filepath, ext);
            }
        }catch (Exception e){
            // An exception from the conversion setup or from the callback is reported on the main
            // thread, which also dismisses the dialog.
            ThreadPools.postOnMain(new DownloadErrorRunnable(this, e));
        }
    }
}
