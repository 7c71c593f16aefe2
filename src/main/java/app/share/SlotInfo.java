package app.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.elrirel.utils.FileUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import analytics.AppSetting;

/**
 * Sends shares to WeChat (a chat or the timeline, by scene) through the WeChat SDK, registered with
 * the app id from the settings. Each send reports whether WeChat accepted the request.
 */
public class SlotInfo {
    /** Longest side of a share thumbnail; WeChat refuses thumbnails over 32 KB. */
    private static final int THUMB_SIZE = 150;
    private static SlotInfo instance;

    private final IWXAPI api;

    /** Title, picture and description of an image share. */
    public static class ShareParams {
        public final String title;
        public final Bitmap image;
        public final String description;

        public ShareParams(String title, Bitmap image, String description) {
            this.title = title;
            this.image = image;
            this.description = description;
        }
    }

    public interface WechatShareCallback {
        void onResult(boolean sent);
    }

    private SlotInfo(Context context) {
        String appId = AppSetting.getInstance().getWxAppIdVideoAE();
        api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
    }

    public static synchronized SlotInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SlotInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Shares the params' picture with its title and description, thumb as the preview. */
    public void sendParams(Context context, ShareParams params, int scene, Bitmap thumb, WechatShareCallback callback) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(params.image));
        msg.title = params.title;
        msg.description = params.description;
        boolean sent = send(msg, thumb, scene, "img");
        if (callback != null) {
            callback.onResult(sent);
        }
    }

    /** Shares a link card (url) to a chat. */
    public boolean sendImageFriend(String title, String desc, String url, Bitmap thumb) {
        return sendWebpage(title, desc, url, thumb, SendMessageToWX.Req.WXSceneSession);
    }

    /** Shares a link card (url) to the timeline. */
    public boolean sendImageTimeline(String title, String desc, String url, Bitmap thumb) {
        return sendWebpage(title, desc, url, thumb, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * After the user agrees to follow the official account (its id is put on the clipboard), opens
     * WeChat so it can be searched there; false when WeChat is not installed or won't open.
     */
    public boolean onOfficialAccountConfirmed() {
        return api.isWXAppInstalled() && api.openWXApp();
    }

    /** Shares a local file under its file name. */
    public boolean sendFile(String path, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXFileObject(path));
        msg.title = FileUtils.getFileNameFromPath(path);
        return send(msg, null, scene, "file");
    }

    private boolean sendWebpage(String title, String desc, String url, Bitmap thumb, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = desc;
        return send(msg, thumb, scene, "webpage");
    }

    private boolean send(WXMediaMessage msg, Bitmap thumb, int scene, String type) {
        if (thumb != null && !thumb.isRecycled()) {
            msg.setThumbImage(scaleThumb(thumb));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        return api.sendReq(req);
    }

    private static Bitmap scaleThumb(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= THUMB_SIZE && h <= THUMB_SIZE) {
            return src;
        }
        float scale = Math.min(THUMB_SIZE / (float) w, THUMB_SIZE / (float) h);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }
}
