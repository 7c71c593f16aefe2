package analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.elrirel.data.MyEmojiItem;
import com.elrirel.data.MyStickerItem;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util2.AppLogger;
import app.util2.ObjectSerializer;
import layout.ae.ui.cutmp3.MusicInfo;
import layout.common.myBanner.BannerBean;

/**
 * The app's settings: one key-value store (a KeyValueDB folder under the app's files dir) that
 * holds the user's choices and the server's settings (EmojiDataLayer writes each key the server
 * sends), with typed getters over it, and the identity of the running build (app name, channel,
 * version). Reads before init give null or the default; writes before init are dropped.
 */
public class AppSetting {
    static final String TAG = "AppSetting";

    public static final AppSetting instance = new AppSetting();

    public static AppSetting getInstance() {
        return instance;
    }

    // ---- identity of the build, set by the application at start ----

    static volatile String appName;
    static volatile String channel;
    static volatile Context appContext;

    public static void setAppName(String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    /**
     * The distribution channel set at start, or null when it could not be read.
     */
    public static String getChannel(Context context) {
        return channel;
    }

    /**
     * A channel as the settings name it: trimmed and lower case, "" for none.
     */
    public static String getChannelName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Channels whose store reviews the app, as the server lists them ("kReviewChannels",
     * comma-separated).
     */
    public static boolean isReviewChannel(String name) {
        if (TextUtils.isEmpty(name)) return false;
        String list = instance.getString("kReviewChannels");
        if (TextUtils.isEmpty(list)) return false;
        for (String item : list.split(",")) {
            if (getChannelName(item).equals(name)) return true;
        }
        return false;
    }

    public static boolean isGooglePlay() {
        String name = getChannelName(channel);
        return name.equals("google") || name.equals("googleplay") || name.equals("gplay");
    }

    public static boolean isVideoAE() {
        return "VideoAE".equals(appName);
    }

    public static boolean isVideoAEApp() {
        return isVideoAE();
    }

    public static boolean isGifApp() {
        return "snapgify".equals(appName);
    }

    public static boolean isSnapemoji() {
        return "snapemoji".equals(appName);
    }

    public static String getVersionName() {
        Context context = appContext;
        if (context == null) return "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return "";
        }
    }

    public static String getUserAgent() {
        return appName + "/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The settings key of the banner list shown on the create page.
     */
    public static String getBannerKey(Context context) {
        return "e_banners_" + getChannelName(appName);
    }

    /**
     * 3D model generation is not offered on Google Play, and the server may hide it elsewhere.
     */
    public static boolean isModelGenerationHidden() {
        return isGooglePlay() || instance.getBool("kHideModelGeneration", false);
    }

    /**
     * The server may turn off the data layer's start-up fetches.
     */
    public static boolean isStartupDisabled() {
        return instance.getBool("kStartupDisabled", false);
    }

    /**
     * Whether the user accepted the VIP agreement ("k_vip_agreement" = "ok").
     */
    public static boolean hasAgreedVipAgreement() {
        return TextUtils.equals("ok", instance.getString("k_vip_agreement"));
    }

    public static String getStringSetting(String key, String defaultValue) {
        String value = instance.getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * A size in bytes as the size label shows it ("512KB", "1.5MB"); "" for no size.
     */
    public static String formatSize(int bytes) {
        if (bytes <= 0) return "";
        if (bytes < 1024 * 1024) {
            return Math.max(1, Math.round(bytes / 1024f)) + "KB";
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    // ---- the store ----

    KeyValueDB db;
    volatile boolean enabled = true;

    public synchronized void init(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The store is the one of the application given (a new application opens its own).
        if (db == null || app != appContext) {
            db = KeyValueDB.getOrCreate(new File(app.getFilesDir(), "appsetting").getAbsolutePath());
        }
        appContext = app;
    }

    KeyValueDB store() {
        KeyValueDB d = db;
        if (d == null) {
            AppLogger.error(TAG, "settings used before init");
        }
        return d;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Called before the process is killed: the store is closed so that what it holds is on disk.
     */
    public void notifyCallbacks() {
        KeyValueDB d = db;
        if (d != null) {
            d.close();
        }
    }

    /**
     * Touches the settings instance only; it keeps nothing open and changes nothing.
     */
    public void doNothing() {
    }

    public String getString(String key) {
        KeyValueDB d = store();
        return d == null ? null : d.getString(key);
    }

    public void setString(String key, String value) {
        KeyValueDB d = store();
        if (d != null) d.putString(key, value);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public void setValue(String key, String value) {
        setString(key, value);
    }

    public void removeSetting(String key) {
        KeyValueDB d = store();
        if (d != null) d.removeByKey(key);
    }

    public void removeKey(String key) {
        removeSetting(key);
    }

    public byte[] getBytes(String key) {
        KeyValueDB d = store();
        return d == null ? null : d.getBytes(key);
    }

    public void setBytes(String key, byte[] value) {
        KeyValueDB d = store();
        if (d != null) d.putBytes(key, value);
    }

    public void saveObject(String key, Object value) {
        KeyValueDB d = store();
        if (d != null) d.putObject(key, value);
    }

    public Object getObjectValue(String key) {
        KeyValueDB d = store();
        return d == null ? null : d.getObject(key);
    }

    public Object getObject(String key) {
        return getObjectValue(key);
    }

    public int getIntSettingOrDefault(String key, int defaultValue) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public Long getLongSetting(String key) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) return null;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setLongSetting(String key, long value) {
        setString(key, Long.toString(value));
    }

    /**
     * A stored flag, or null when the key holds none.
     */
    public Boolean getBoolSettingBoxed(String key) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) return null;
        return parseBool(value);
    }

    public void setAutoCleanHaeFlag(String key, boolean value) {
        setString(key, value ? "1" : "0");
    }

    boolean getBool(String key, boolean defaultValue) {
        Boolean value = getBoolSettingBoxed(key);
        return value == null ? defaultValue : value;
    }

    static boolean parseBool(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("ok");
    }

    // ---- the user's choices ----

    public boolean isPrivacyConfigOk() {
        return TextUtils.equals("ok", getString("k_privacy_config"));
    }

    public boolean isAutoCleanHae() {
        return getBool("k_autocleanhae", false);
    }

    public void setAutoCleanHae(boolean value) {
        setAutoCleanHaeFlag("k_autocleanhae", value);
    }

    public boolean isKeepMediaInProj() {
        return getBool("k_keepmediainproj", false);
    }

    public void setKeepMediaInProj(boolean value) {
        setAutoCleanHaeFlag("k_keepmediainproj", value);
    }

    public int getLastColor() {
        return getIntSettingOrDefault("k_lastcolor", 0xFFFFFFFF);
    }

    public void setLastColor(int color) {
        setString("k_lastcolor", Integer.toString(color));
    }

    /**
     * Puts a colour first in the recent colours that the colour picker offers (five at most).
     */
    @SuppressWarnings("unchecked")
    public void addRecentColor(int color) {
        List<Integer> colors = null;
        try {
            colors = (List<Integer>) getObjectValue("k_lastselectedcolors");
        } catch (ClassCastException e) {
            AppLogger.error(TAG, e);
        }
        ArrayList<Integer> list = colors == null ? new ArrayList<Integer>() : new ArrayList<>(colors);
        list.remove(Integer.valueOf(color));
        list.add(0, color);
        while (list.size() > 5) {
            list.remove(list.size() - 1);
        }
        saveObject("k_lastselectedcolors", list);
    }

    /**
     * Puts a font first in the recent fonts (twenty at most), by its path or, for a built-in font,
     * its name.
     */
    @SuppressWarnings("unchecked")
    public void addRecentFont(FontNameAndPath fontInfo, Context context) {
        if (fontInfo == null) return;
        String id = TextUtils.isEmpty(fontInfo.getPath()) ? fontInfo.Name : fontInfo.getPath();
        if (TextUtils.isEmpty(id)) return;
        List<String> fonts = null;
        try {
            fonts = (List<String>) getObjectValue("k_recentfonts");
        } catch (ClassCastException e) {
            AppLogger.error(TAG, e);
        }
        ArrayList<String> list = fonts == null ? new ArrayList<String>() : new ArrayList<>(fonts);
        list.remove(id);
        list.add(0, id);
        while (list.size() > 20) {
            list.remove(list.size() - 1);
        }
        saveObject("k_recentfonts", list);
    }

    public List<MusicInfo> getMusicList() {
        String json = getString("k_musiclist");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            List<MusicInfo> list = ObjectSerializer.fromJsonType(json, new TypeToken<ArrayList<MusicInfo>>() {}.getType());
            return list == null ? new ArrayList<MusicInfo>() : list;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return new ArrayList<>();
        }
    }

    public void saveMusicList(List<MusicInfo> list) {
        setString("k_musiclist", ObjectSerializer.toJson3(list));
    }

    public String getDecodedQqKey(String userId) {
        String code = getString("k_couponcode_" + userId);
        return TextUtils.isEmpty(code) ? null : code;
    }

    public void setQqKey(String userId, String code) {
        setString("k_couponcode_" + userId, code);
    }

    /**
     * Works saved by versions before Android 10's storage rules are moved once.
     */
    public boolean isMigratedToAndroid10() {
        return getBool("k_migrated_android10", false);
    }

    public void markMigrated() {
        setAutoCleanHaeFlag("k_migrated_android10", true);
    }

    /**
     * True when the old shared folder still holds works (its workspaces folders have entries).
     */
    public boolean shouldMigrate() {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), String.valueOf(appName));
            for (String name : new String[]{"workspaces", "workspaces2"}) {
                String[] entries = new File(root, name).list();
                if (entries != null && entries.length > 0) return true;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
        return false;
    }

    /**
     * The file that a video-to-GIF frame list is handed over in.
     */
    public String getVideoToGifDir(Context context) {
        return new File(context.getCacheDir(), "videotogif_frames.json").getAbsolutePath();
    }

    /**
     * Removes the copy made in the media store for the last share, if any.
     */
    public void deleteShareMediaFile() {
        String path = getString("shareMediaStoreUri");
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        if (file.isFile() && !file.delete()) {
            AppLogger.error(TAG, "failed to delete shared file:" + path);
        }
        removeSetting("shareMediaStoreUri");
    }

    // ---- upload quotas: counts per day ----

    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    int countToday(String name) {
        return getIntSettingOrDefault("k_count_" + name + "_" + today(), 0);
    }

    void incrementToday(String name) {
        setString("k_count_" + name + "_" + today(), Integer.toString(countToday(name) + 1));
    }

    public void incrementUploadCount(String resType) {
        incrementToday("upload_" + resType);
    }

    public boolean canUpload(String resType) {
        return countToday("upload_" + resType) < getIntSettingOrDefault("kMaxDailyUploadCount", 20);
    }

    public boolean canContinueUploadCommonRes(String resType) {
        return canUpload(resType);
    }

    public void incrementUploadProjCount() {
        incrementToday("upload_work");
    }

    public void incrementEditCount() {
        incrementToday("edit_work");
    }

    /**
     * Works published and works updated today count against one daily limit.
     */
    public boolean canUploadWork() {
        return countToday("upload_work") + countToday("edit_work") < getIntSettingOrDefault("kMaxDailyWorkUploadCount", 10);
    }

    public boolean canCheckProjEdit() {
        return getBool("kCheckProjEditTime", true);
    }

    public int getMinEditDays() {
        return getIntSettingOrDefault("kMinEditDays", 3);
    }

    // ---- settings the server sends ----

    public boolean isPhoneLoginAllowed() {
        return getBool("kPhoneLoginAllowed", !isGooglePlay());
    }

    public boolean isPublishSupported() {
        return getBool("kPublishSupported", true);
    }

    public boolean isNoticeEnabled() {
        return getBool("kNoticeEnabled", true);
    }

    public boolean isFullFeatureEnabled() {
        return getBool("kFullFeatureEnabled", false);
    }

    public boolean isForceFlag() {
        return getBool("kForceGifEncode", false);
    }

    public boolean isOverseasVersion() {
        return isGooglePlay();
    }

    /**
     * The server origin for a user: a per-user entry first, then the general one.
     */
    public String getServerUrl(String userId) {
        String url = TextUtils.isEmpty(userId) ? null : getString("e_server_url_" + userId);
        if (TextUtils.isEmpty(url)) url = getString("e_server_url");
        return TextUtils.isEmpty(url) ? null : url;
    }

    public String getWxAppIdVideoAE() {
        return getStringSetting("e_wx_appid", "");
    }

    public String getWxAppSecret() {
        return getStringSetting("e_wx_secret", "");
    }

    public String getQqAppId() {
        return getStringSetting("e_qq_appid", "");
    }

    public String getQqAdsAppId() {
        return getStringSetting("e_qq_ads_appid", "");
    }

    public String getQqAdsBannerUid() {
        return getStringSetting("e_qq_ads_banner", "");
    }

    public String getQqSplashId() {
        return getStringSetting("e_qq_ads_splash", "");
    }

    public String getQqGroupKey() {
        return getStringSetting("e_qq_group_key", "");
    }

    public String getAppAnalyticsId() {
        return getStringSetting("e_facebook_page_id", "");
    }

    public String getAnalyticsName() {
        return getStringSetting("e_twitter_name", "");
    }

    public String getFeedbackEmail() {
        return getStringSetting("e_feedback_email", "");
    }

    public String getCopyright() {
        return getStringSetting("e_copyright_url", "");
    }

    public String getPrivacyUrl() {
        return getStringSetting("e_privacy_url", "file:///android_asset/privacy.html");
    }

    public String getTermsUrl() {
        return getStringSetting("e_terms_url", "");
    }

    /**
     * The hot phrases offered in text input ("e_hot_expressions", a JSON array of strings).
     */
    public ArrayList<String> getHotExpressionList() {
        return readJsonList("e_hot_expressions", new TypeToken<ArrayList<String>>() {}.getType());
    }

    /** The JSON array stored under key as a list of the given type; empty when missing or unreadable. */
    private <T> ArrayList<T> readJsonList(String key, java.lang.reflect.Type type) {
        String json = getString(key);
        if (!TextUtils.isEmpty(json)) {
            try {
                ArrayList<T> list = ObjectSerializer.fromJsonType(json, type);
                if (list != null) return list;
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * The banner list stored under key (a JSON array); empty when there is none, as the home screen
     * shows the list as it is.
     */
    public List<BannerBean> getBanners(String key) {
        return readJsonList(key, new TypeToken<ArrayList<BannerBean>>() {}.getType());
    }

    public List<BannerBean> getChineseBanners(String key) {
        return getBanners(key + "_zh");
    }

    // ---- which image of a resource to load ----

    static String firstNonEmpty(String... urls) {
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) return url;
        }
        return null;
    }

    /**
     * The preview shown in lists: the medium image, else the small one, else the original.
     */
    public String getBestImageUrl(MyEmojiItem item) {
        return firstNonEmpty(item.mdImageUrl, item.ldImageUrl, item.hqImageUrl);
    }

    /**
     * The full emoji as played: the original image, else the medium one.
     */
    public String getEmojiUrl(MyEmojiItem item) {
        return firstNonEmpty(item.hqImageUrl, item.mdImageUrl, item.ldImageUrl);
    }

    public String getImageUrl(MyEmojiItem item) {
        return getEmojiUrl(item);
    }

    public String getItemUrl(MyEmojiItem item) {
        return getEmojiUrl(item);
    }

    /**
     * The webp variant, or null when the item has none.
     */
    public String getWebpUrl(MyEmojiItem item) {
        return TextUtils.isEmpty(item.webpUrl) ? null : item.webpUrl;
    }

    public boolean isWebpUrl(MyEmojiItem item, String url) {
        return item != null && !TextUtils.isEmpty(item.webpUrl) && item.webpUrl.equals(url);
    }

    /**
     * Whether the full emoji is another image than url (then there is more to play).
     */
    public boolean hasDifferentUrl(MyEmojiItem item, String url) {
        return !TextUtils.equals(getEmojiUrl(item), url);
    }

    public String getFileSizeText(MyEmojiItem item) {
        return formatSize(item.hqFileSizeInBytes);
    }

    public String getStickerImageUrl(MyStickerItem item) {
        return item.imageUrl;
    }

    /**
     * Whether an image of the given size (bytes) may be shown from its backup copy instead of
     * being loaded from the network: it has a backup, and is not above the auto-load size.
     */
    public boolean isUnderSizeLimit(String imageUrl, String backupUrl, int size) {
        if (TextUtils.isEmpty(backupUrl)) return false;
        return size > 0 && size <= getIntSettingOrDefault("kAutoLoadImageSize", 2 * 1024 * 1024);
    }
}
