/*
 * Entry points that download an emoji and hand it to a share target or to the gallery. The
 * item-based share methods other than shareToWechatMoments go through downloadEmoji. It opens a
 * progress dialog and starts an async download whose EmojiDownloadCallback either reports the file
 * directly or sends webp files through handleDownloadedEmoji and a GifConvertTask on the worker
 * pool. The chosen ShareCallback then builds intents for a specific app package.
 * shareToWechatMoments downloads on its own without the dialog, and the link share goes through
 * the Tencent SDK with a QqShareListener.
 */
package app.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.common.internal.Preconditions;
import com.sellelix.zhspec.R;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.FileUtils;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import analytics.AppSetting;

import app.config.MakerHub;
import app.share2.ProgressDialogFragment;

import share.FileProviderUtils;

import app.util2.ActivityUtils;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;

import pl.droidsonroids.gif.GifDrawable;

public class ShareManage {
    public static String TAG = "MyShareManage";

    /**
     * Each download ends in exactly one of these calls: a local file path with its extension, or
     * an error text. url is whichever key the reporting code chose: the download URL for direct
     * files, and the image URL for gif results and failures.
     */
    public interface ShareCallback {
        void onDownloaded(String url, String filePath, String ext);

        void onDownloadFailed(String url, String error);
    }

    public static void downloadEmoji(final MyEmojiItem item, final Drawable gifdrawable, final FragmentActivity activity
            , final boolean isfirend, final ShareCallback handler) {
        // activity must also be non-null, since its fragment manager is used below without a
        // check.
        Preconditions.checkArgument(handler != null, "handler is null");
        Preconditions.checkArgument(item != null, "item is null");

        // The webp URL is preferred, and a null one falls back to the item URL. Whichever is
        // chosen is downloaded and becomes the callback's key.
        String url = AppSetting.getInstance().getWebpUrl(item);
        if (url == null) {
            url = AppSetting.getInstance().getItemUrl(item);
        }
        final String downloadurl = url;

        FragmentManager fm = activity.getSupportFragmentManager();
        final ProgressDialogFragment dlg = new ProgressDialogFragment();
        // The dialog is shown before the download starts and is handed on, so whichever path
        // finishes the request can dismiss it.
        dlg.show(fm, activity.getString(R.string.startdownloadfile));


        // imgUrl is kept apart from downloadurl: its extension sets shareType, and
        // handleDownloadedEmoji uses it to place the gif output. For example, a .png imgUrl leaves
        // shareType at 1.
        final  String imgUrl = AppSetting.getInstance().getImageUrl(item);
        String imgExt = FileUtils.getFileExt(imgUrl);

        // 1 marks a still image, 2 a gif; only an extension equal to "gif", in any case, yields 2.
        int shareType = 1;
        if (imgExt != null && "gif".equals(imgExt.toLowerCase()))
            shareType = 2;

        // shareType is copied to a final local so the callback can receive it as type, which is
        // then passed on to handleDownloadedEmoji.
        final int finalShareType = shareType;
        String saveUrl = item.resId;
        // isfirend is passed on as needSizeCheck, which enables the size limit in
        // handleDownloadedEmoji.
        EmojiDataLayer.getInstance().downloadAsync(downloadurl, CancelToken.DEFAULT, new EmojiDownloadCallback(item, downloadurl, imgUrl,
                activity, finalShareType, gifdrawable, isfirend, dlg, handler));


    }

    /**
     * name and des become ShareParams fields, and callers pass a file path and an extension here.
     * The dialog is dismissed on the main thread once SlotInfo reports a result, and the result
     * value is only logged.
     */
    public static void shareImageToWechatSession(final FragmentActivity mcontext, String name, String des, final Bitmap thumb) {
        final SlotInfo.ShareParams shareParams = new SlotInfo.ShareParams(name, thumb, des);
         FragmentManager fm = mcontext.getSupportFragmentManager();
        final ProgressDialogFragment dlg = new ProgressDialogFragment();
        dlg.show(fm, "正在准备.......");
        SlotInfo.getInstance(mcontext).sendParams(mcontext, shareParams, SendMessageToWX.Req.WXSceneSession
                , thumb, new SlotInfo.WechatShareCallback() {
                    @Override
                    public void onResult(boolean bret) {
                        final boolean finalBret = bret;
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "shareToWechat: bret is [" + finalBret + "]");
                                // Any exception from dismiss is swallowed, so a dialog that can no
                                // longer be dismissed does not break the callback.
                                try{
                                    if(dlg!=null){
                                        dlg.dismiss();
                                    }
                                }catch (Exception e){
                                }


                            }
                        });

                    }
                });
    }

    public static int compareVersion(String firstve, String secondve) {
        return 0;
    }

    /**
     * 查询uri对应的文件地址
     */
    public static String getFilePathFromUri(ContentResolver resolver, Uri uri) {

        // Looks up the DATA column for the URI. null is returned when the query yields no cursor,
        // the column is absent or there are no rows, because each of these throws inside the try
        // and the empty catch leaves path null.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        String path = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();

            path = cursor.getString(columnIndex);
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor on the failure paths too.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static void handleDownloadedEmoji(final MyEmojiItem item, String filepath, String imgUrl, final Context context, int shareType,
                                              Drawable gifdrawable, boolean isfirend, final ProgressDialogFragment dlg, final ShareCallback handler) throws Exception {

        // The gif output path comes from the image cache, named by item.resId plus .gif, when
        // imgUrl is empty. Otherwise it is the data layer's local path for imgUrl. An empty result
        // throws, and EmojiDownloadCallback then reports that through DownloadErrorRunnable.
        String orgurl = null;
        if (TextUtils.isEmpty(imgUrl)) {
            orgurl = FileUtils.getImageCachePath(item.resId + ".gif", context);
        } else
            orgurl = EmojiDataLayer.getInstance().getLocalFilePathFromUrl(imgUrl);

        if (TextUtils.isEmpty(orgurl)) {
            throw new Exception("Failed to create nonwebpshareurl");
        }

        // With isfirend set, files over 10 * 1024 = 10240 KB are refused: the dialog is closed, a
        // toast is posted and handler is never called. The size comes from hqFileSizeInBytes when
        // it is positive; for example, 12,000,000 / 1024 = 11718, which exceeds 10240. Otherwise
        // it is the int value of FileUtils.getFileSizeInUnit with unit 2.
        if (isfirend) {
            final int maxSizeKb = 10 * 1024;
            int calSize = item.hqFileSizeInBytes > 0 ? item.hqFileSizeInBytes / 1024 :
                    (int) FileUtils.getFileSizeInUnit(filepath, 2);
            // Double.compare on the two ints acts as a plain greater-than test, so a size equal to
            // the limit passes.
            if (Double.compare(calSize, maxSizeKb) > 0) {
                dlg.dismiss();
                // The toast is posted to the main thread, while dlg.dismiss runs on the calling
                // thread.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
        }

        final String output = orgurl;
        // From here the GifConvertTask owns the dialog and the handler, and it reports under
        // imgUrl rather than the download URL.
        ThreadPools.getWorkerPool().execute(new GifConvertTask(filepath,output,
                context,dlg,handler,imgUrl));
    }

    /**
     * Creates an API object and registers the configured app id before asking whether the client
     * is installed. The registration is repeated on every call.
     */
    public static boolean isWechatInstalled(final Context mcontext) {
        IWXAPI api = WXAPIFactory.createWXAPI(mcontext, null);
        api.registerApp(AppSetting.getInstance().getWxAppIdVideoAE());
        return api.isWXAppInstalled();

    }

    /**
     * Downloads without the size check and writes the result to the media store under its reported
     * extension, showing a toast for the save's success or failure.
     */
    public static void saveToGallery(final MyEmojiItem item, Drawable gifdrawable, final FragmentActivity context) {
        String url = AppSetting.getInstance().getItemUrl(item);
        downloadEmoji(item, gifdrawable, context, false, new ShareCallback() {
            // ext is the reported type, so a converted webp arrives here as gif.
            @Override
            public void onDownloaded(String url, final String filePath, String ext) {
                ActivityUtils.saveToMediaStore(ext, filePath, context, new ActivityUtils.MediaStoreCallback() {
                    @Override
                    public void onSuccess(Uri imageuri) {
                        Toast.makeText(context,R.string.save_success,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(context,R.string.save_fail,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onDownloadFailed(String url, String error) {

            }
        });
    }

    /**
     * Image shares to friend and timeline pass straight through to SlotInfo, with no dialog and no
     * download.
     */
    public static void shareImageToWechatFriend(final Context context, final String title, final String desc, final String url,final Bitmap thumb) {
        SlotInfo.getInstance(context).sendImageFriend(title,desc,url,thumb);
    }

    public static void shareImageToWechatTimeline(final Context context, final String title, final String desc,final String url,
                                                  final Bitmap thumb) {
        SlotInfo.getInstance(context).sendImageTimeline(title,desc,url,thumb);
    }

    /**
     * Targets one explicit activity with ACTION_SEND_MULTIPLE and puts the whole URI list into
     * EXTRA_STREAM.
     */
    public static void shareMultipleToApp(Context context ,ArrayList<Uri> paths,String pkg,String clzz){
        Intent shareIntent = new Intent();
        shareIntent.setComponent(new ComponentName(pkg, clzz));
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        //分享多张图片为 Intent.ACTION_SEND_MULTIPLE,分享一张图片为Intent.ACTION_SEND

        shareIntent.setType("image");
        String msg = null;
        // getAppName is checked for null before equals, so a missing name selects the default
        // message.
        if(AppSetting.getAppName() !=null && AppSetting.getAppName().equals("snapgify")){
            msg = context.getString(R.string.snapgify_msg_sharefrom);
        }else
            msg = context.getString(R.string.msg_sharefrom);

        // The same message is set as both subject and text.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        try {
            // The grant flags let the target read the FileProvider URIs. If startActivity throws,
            // for example because the component is absent, a toast takes the place of the share.
            shareIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, paths);
            context.startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.msg_sharefail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a single file with ACTION_SEND. paths must hold at least one URI: only paths.get(0) is
     * sent, and an empty list throws IndexOutOfBoundsException.
     */
    public static void shareToApp(Context context ,ArrayList<Uri> paths,String pkg,String clzz){
        Intent shareIntent = new Intent();
        // For com.sina.weibo only the package is set, so clzz is ignored and the system resolves a
        // matching activity inside that package. Other packages get an explicit component.
        if(pkg.equals("com.sina.weibo")){
            shareIntent.setPackage(pkg);
        }else
            shareIntent.setComponent(new ComponentName(pkg, clzz));

        shareIntent.setAction(Intent.ACTION_SEND);
        /**
         * 设置需要分享的文件类型
         *            image/*：图片
         text/plain：文本
         audio/*：音频
         video/*：视频
         *            这里的type类型也可以是各种文件的格式：例如
         application/msword：doc和docx
         application/vnd.ms-powerpoint：ppt和pptx
         application/pdf：pdf
         */
        shareIntent.setType("image/*");
        String msg = null;
        if(AppSetting.getAppName() !=null && AppSetting.getAppName().equals("snapgify")){
            msg = context.getString(R.string.snapgify_msg_sharefrom);
        }else
            msg = context.getString(R.string.msg_sharefrom);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.putExtra(Intent.EXTRA_STREAM, paths.get(0));
        // startActivity is not wrapped here, so an exception such as ActivityNotFoundException
        // reaches the caller.
        context.startActivity(shareIntent);
    }

    /**
     * A png is converted to gif and shared; other types share the downloaded file.
     */
    public static void shareToQq(final MyEmojiItem item, Drawable gifdrawable, final FragmentActivity activity) {
        // The download runs without the size check, and the callback picks its route from the
        // reported ext.
        downloadEmoji(item, gifdrawable, activity, false, new ShareCallback() {

            @Override
            public void onDownloaded(String url, final String filePath, String ext) {
                // TextUtils.equals accepts null, so a null ext falls through to the generic path
                // below.
                if(TextUtils.equals(ext, "png")){
                    // The return after this call keeps the png from also being shared through the
                    // generic path.
                    AppUtils.loadImageToGif(filePath,new AppUtils.ResultCallback() {
                        @Override
                        public void onSuccess(String file) {
                            ArrayList<Uri> aUris = new ArrayList<>();
                            if (!TextUtils.isEmpty(file)) {
                                File f = new File(file);
                                Uri uri = FileProviderUtils.getUriForFile(activity, f);
                                aUris.add(uri);
                            }

                            // The install check comes after the conversion has finished, so a
                            // missing client still costs a conversion.
                            if (!AppUtils.isPackageInstalled(activity, "com.tencent.mobileqq")) {
                                Toast.makeText(activity, "请安装QQ客户端", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ShareManage.shareToApp(activity, aUris, "com.tencent.mobileqq",
                                    "com.tencent.mobileqq.activity.JumpActivity");
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    },activity);
                    return;
                }

                ArrayList<Uri> aUris = new ArrayList<>();
                // Copies the download to a path with the right extension so the receiving app sees
                // the real file type; a failed copy falls back to the downloaded path.
                String localfile = EmojiDataLayer.getInstance().getLocalFilePathWithExt(url, ext);
                String srcpath = filePath;
                if (!TextUtils.isEmpty(localfile)) {
                    // A readable file already at localfile is reused and the copy is skipped.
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
                    aUris.add(uri);
                }

                if (!AppUtils.isPackageInstalled(activity, "com.tencent.mobileqq")) {
                    Toast.makeText(activity, "请安装QQ客户端", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The first URI goes to the com.tencent.mobileqq JumpActivity through shareToApp.
                ShareManage.shareToApp(activity, aUris, "com.tencent.mobileqq",
                        "com.tencent.mobileqq.activity.JumpActivity");
            }

            @Override
            public void onDownloadFailed(String url, String error) {
                Toast.makeText(activity, activity.getString(
                        R.string.share_friends_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shares plain text with an explicit component. FLAG_ACTIVITY_NEW_TASK is needed because
     * context may not be an Activity, and starting an activity from a non-Activity context
     * requires that flag.
     */
    static public void shareTextToQq(final Context context, final String sharetext) {

        if (AppUtils.isPackageInstalled(context, "com.tencent.mobileqq")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setComponent(new ComponentName("com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.JumpActivity"));
            context.startActivity(sendIntent);
        } else {
            Toast.makeText(context, "您需要安装QQ客户端",
                    Toast.LENGTH_LONG).show();
        }
    }

    public static void shareToWeibo(final MyEmojiItem item, Drawable gifdrawable, final FragmentActivity activity,Bitmap bitmap) {

        // These two checks only log whether gifdrawable is missing or is not a GifDrawable;
        // sharing continues either way.
        if (gifdrawable == null)
            Log.d("convertBeforeShareF", "gifdrawable==null");
        if (!(gifdrawable instanceof GifDrawable))
            Log.d("convertBeforeShareF", "gifdrawable不是GifDrawable");

        final String filetype = item.fileExt;

        Bitmap bitmap1 = bitmap;
        if (bitmap1 == null)
            bitmap1 = BitmapUtils.drawableToBitmap(gifdrawable);

        // The file is copied to a path with the reported extension before sharing. shareToApp then
        // targets com.sina.weibo by package only, so the EditActivity name passed below is not
        // used.
        downloadEmoji(item, gifdrawable, activity, false, new ShareCallback() {
            @Override
            public void onDownloaded(String url, final String filePath, String ext) {
                ArrayList<Uri> aUris = new ArrayList<Uri>();
                String localfile = EmojiDataLayer.getInstance().getLocalFilePathWithExt(url, ext);
                String srcpath = filePath;
                if (!TextUtils.isEmpty(localfile)) {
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
                    aUris.add(uri);
                }

                if (!AppUtils.isPackageInstalled(activity, "com.sina.weibo")) {
                    Toast.makeText(activity, "请安装微博客户端", Toast.LENGTH_SHORT).show();
                    return;
                }

                ShareManage.shareToApp(activity, aUris, "com.sina.weibo",
                        "com.sina.weibo.EditActivity");
            }

            @Override
            public void onDownloadFailed(String url, String error) {
                // The failure text goes only to the log, and the user sees a generic toast.
                Log.d("convertBeforeShareF", error);
                Toast.makeText(activity, R.string.msg_sharefail,
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Shares through the system chooser. A null item is logged and ignored. item.fileExt must be
     * non-null, since equals is called on it.
     */
    public static void shareToSystem(final MyEmojiItem item, Drawable gifdrawable,
                                     final FragmentActivity activity, final String packageName) {
        if (item == null) {
            Log.e(TAG, "shareToSystem: null emoji");
            return;
        }
        final String fileExt = item.fileExt;
        downloadEmoji(item, gifdrawable, activity, false, new ShareCallback() {
            @Override
            public void onDownloaded(String url, final String filePath, String ext) {
                // The MIME type comes from item.fileExt, with jpg and jpeg both mapped to
                // image/jpeg; for example, fileExt png gives image/png.
                String realext = "image/" + fileExt;

                if (fileExt.equals("jpg") || fileExt.equals("jpeg")) {
                    realext = "image/jpeg";
                }
                try {
                    // A failed move ends the share with a toast that includes the exception
                    // message.
                    FileUtils.moveToCacheDir(filePath, activity);
                } catch (Exception e) {
                    Toast.makeText(activity, activity.getString(R.string.msg_sharefail) + "," + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The branch is chosen by the reported ext, not by item.fileExt. JPEG downloads
                // are shared from a bitmap of gifdrawable inserted into the media store, and every
                // other type is saved to the media store with the gif extension.
                if (ext.equals("jpg") || ext.equals("jpeg")) {
                    Bitmap bitmap =
                            BitmapUtils.drawableToBitmap(gifdrawable);

                    // A null bitmap skips the share without any message.
                    if (bitmap != null) {
                        try {
                            String imagePath = ActivityUtils.insertImage(activity.getContentResolver(), bitmap, "", "");
                            Uri uri = null;
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType(realext);
                            // The inserted image's path is wrapped in a FileProvider URI. If
                            // insertImage returns null, new File throws and the catch shows the
                            // failure toast.
                            uri = FileProviderUtils.getUriForFile(activity, new File(imagePath));
                            //save ori uri to sh
                            String emojisharePath = imagePath;
                            // Stores the media-store file path under "shareMediaStoreUri".
                            AppSetting.getInstance().setString("shareMediaStoreUri",emojisharePath);

                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Intent chooser = Intent.createChooser(share, activity.getString(R.string.title_systemshare));
                            // Request code 0 lets the calling activity see when the chooser
                            // returns.
                            activity.startActivityForResult(chooser,0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    // The extension passed here is gif, whatever ext was reported.
                    ActivityUtils.saveToMediaStore("gif", filePath, activity, new ActivityUtils.MediaStoreCallback() {
                        @Override
                        public void onSuccess(Uri imageuri) {

                            try {
                                // getFilePathFromUri returns null on failure, and that value is
                                // stored unchanged. The share itself uses imageuri.
                                String emojisharePath = getFilePathFromUri(activity.getContentResolver(),imageuri);
                                AppSetting.getInstance().setString("shareMediaStoreUri",emojisharePath);

                                Intent share = new Intent(Intent.ACTION_SEND);
                                // The type is image/ plus fileExt, for example image/gif, without
                                // the jpeg mapping applied to realext.
                                share.setType("image/" + fileExt);
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putExtra(android.content.Intent.EXTRA_STREAM, imageuri);
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                Intent chooser = Intent.createChooser(share, activity.getString(R.string.title_systemshare));
                                activity.startActivityForResult(chooser,0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }


            }

            @Override
            public void onDownloadFailed(String url, String error) {

            }
        });
    }

    /**
     * A null item is logged, and a null drawable returns silently. The drawable's bitmap goes to
     * WechatShareListener as the thumbnail for its shareImageToWechatSession fallbacks.
     */
    public static void shareToWechat(final MyEmojiItem item, Drawable gifdrawable, final FragmentActivity activity) {
        if (item == null) {
            Log.e(TAG, "shareToWechat: null emoji");
            return;
        }
        if (gifdrawable == null)
            return;

        Bitmap bitmap = BitmapUtils.drawableToBitmap(gifdrawable);

        // isfirend is true here. Of the downloadEmoji callers in this file, only this one enables
        // the 10240 KB limit in handleDownloadedEmoji.
        downloadEmoji(item, gifdrawable, activity, true, new WechatShareListener(
                activity, bitmap));
    }

    /**
     * sendFile returning false is the only failure signal, and it triggers the toast.
     */
    public static void shareFileToWechatSession(String path, Activity activity) {
        if(!SlotInfo.getInstance(activity).sendFile(path, SendMessageToWX.Req.WXSceneSession)){
            Toast.makeText(activity,activity.getString(R.string.msg_sharefail),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the item URL directly with downloadWithListener, without downloadEmoji's webp
     * preference, progress dialog or gif conversion.
     */
    public static void shareToWechatMoments(MyEmojiItem item, Drawable gifdrawable, final Activity activity) {
        if (item == null) {
            Log.e(TAG, "shareToWechat: null emoji");
            return;
        }

        String url =  AppSetting.getInstance().getItemUrl(item);
        final String fileExt = item.fileExt;
        EmojiDataLayer.getInstance().downloadWithListener(url, CancelToken.DEFAULT, new EmojiDataLayer.DownloadListener() {
            @Override
            public void onSuccess(String strUrl, String filePath, String ext) {
                ArrayList<Uri> aUris = new ArrayList<Uri>();
                // The copy target uses item.fileExt rather than the ext the listener reports.
                String localfile = EmojiDataLayer.getInstance().getLocalFilePathWithExt(strUrl, fileExt);
                String srcpath = filePath;
                if (!TextUtils.isEmpty(localfile)) {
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
                    aUris.add(uri);
                }

                if (!AppUtils.isPackageInstalled(activity, "com.tencent.mm")) {
                    // This toast uses MakerHub.getActivity as its context instead of activity.
                    Toast.makeText(MakerHub.getActivity()
                            , "请安装微信客户端", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The first URI goes to the ShareToTimeLineUI activity.
                ShareManage.shareToApp(activity, aUris, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");

            }

            @Override
            public void onError(HttpManage.eTYNetworkStatus status, Exception e) {
                // Errors show the data layer's status text; e is not used.
                Toast.makeText(activity,
                        EmojiDataLayer.getInstance().statusMessage(status),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress2(String strUrl, long recv, long total) {

            }
        });
    }

    /**
     * Same as shareFileToWechatSession, but with the timeline scene.
     */
    public static void shareFileToWechatTimeline(String path, Activity activity) {
        if(!SlotInfo.getInstance(activity).sendFile(path,SendMessageToWX.Req.WXSceneTimeline)){
            Toast.makeText(activity,activity.getString(R.string.msg_sharefail),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a link rather than a file. Title, summary, app name and target URL go into a Bundle
     * with SHARE_TO_QQ_TYPE_DEFAULT.
     */
    public static void shareToQqApp(final String url, final String desc, final String title,
                                    final Activity context, final Runnable callback) {
        Tencent.setIsPermissionGranted(true);
        Tencent mTencent = Tencent.createInstance(AppSetting.getInstance().getQqAppId(), context);
        final Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, AppSetting.getAppName());
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        QqShareListener qqShareListener = new QqShareListener(context);
        // The callback is attached to the listener, so it runs only when the share completes.
        QqShareListener.setCallback(qqShareListener, callback);
        mTencent.shareToQQ(context, params, qqShareListener);
    }

    public static class QqShareListener implements IUiListener {

        public Activity activity;
        public Runnable callback;

        public QqShareListener(Activity activity) {
            // activity is required because the cancel, complete and error handlers each build a
            // toast from it.
            Preconditions.checkArgument(activity != null, "context is null");
            this.activity = activity;
        }

        public static Runnable setCallback(QqShareListener listener, Runnable callback) {
            listener.callback = callback;
            return callback;
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, activity.getString(
                    R.string.share_friends_cancel), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object o) {
            // callback is cleared before it runs, so a second onComplete on the same listener does
            // not run it again.
            Runnable temp = callback;
            callback = null;
            if (temp != null) {
                temp.run();
            }
            Toast.makeText(activity, activity.getString(
                    R.string.share_friends_ok), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(activity, activity.getString(
                    R.string.share_friends_failed), Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onWarning(int i) {

        }
    }

}
