/*
 * Static helpers for an Android app: device and OS checks, network and address lookups, density
 * and dp/px conversion, lenient number parsing, color packing and formatting, email sharing, a
 * device identifier, and turning a loaded image into a one-frame GIF. The network checks form a
 * chain: isNetworkAvailable and getNetworkType call isWifiConnected or isMobileConnected, which
 * call isNetworkTypeConnected, which calls hasConnectedNetwork. The shared state is a few public
 * static caches (density, the screen-ratio result, CPU count, the device identifier and its file
 * path), filled on first use and kept for the process. Many failures are logged and turned into a
 * default value instead of being thrown. The block near the end gives alternate names that
 * delegate to the helpers above.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.facebook.common.internal.Preconditions;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.gifmaker.MyGifMaker;
import com.elrirel.mode.MyImageManage;
import com.elrirel.utils.FileUtils;
import analytics.AppSetting;
import app.config.MakerHub;
import share.FileProviderUtils;
import gif.GifFrame;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Utility class providing common utility methods
 */
public class AppUtils
{

    /**
     * Interface for result callback
     */
    public interface ResultCallback
    {
        /**
         * Called on success
         * @param string the result string
         */
        void onSuccess(String string);
        /**
         * Called on failure
         * @param msg the error message
         */
        void onFailure(String msg);
    }

    /**
     * Notified by sendEmailWithAttachment when no activity can take the email chooser intent.
     */
    public interface NotFoundListener
    {
        void onNotFound();
    }

    /**
     * Shared UTF-8 charset. UTF8 near the end is initialised from it, which works because this
     * field comes earlier in static initialisation order.
     */
    public static Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Get the SDK version of the device
     * 
     * @return int the SDK version
     */
    public static int getSdkInt()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Filled once by the static block with nine opaque ARGB colors in the order added.
     * getPresetColors hands out this same list, so a change made by any caller is seen by all.
     */
    public static List<Integer> presetColors;

    static
    {
        presetColors = new ArrayList<>();

        // Every constant has alpha 0xff, so every preset is fully opaque.
        final int WHITE = 0xffffffff;
        final int BLACK = 0xff000000;
        final int GRAY1 = 0xff888888;
        final int GRAY2 = 0xffcccccc;
        final int RED = 0xffff0000;
        final int GREEN = 0xff00ff00;
        final int BLUE = 0xff0000ff;
        final int YELLOW = 0xffffff00;
        final int CYAN = 0xff00ffff;

        presetColors.add(WHITE);
        presetColors.add(BLACK);
        presetColors.add(GRAY1);
        presetColors.add(GRAY2);
        presetColors.add(RED);
        presetColors.add(GREEN);
        presetColors.add(BLUE);
        presetColors.add(YELLOW);
        presetColors.add(CYAN);
    }

    public static List<Integer> getPresetColors()
    {
        return presetColors;
    }


    /**
     * Reads the SSID through the application context from MakerHub, so the activity argument is
     * not used. Surrounding quotes are stripped, so an SSID reported as "Home" with quotes becomes
     * Home. Returns null if any step throws.
     */
    public static String getWifiSsid(final FragmentActivity activity)
    {
        String ssid = null;
        try
        {
            Context context = MakerHub.getApplication();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            if(!TextUtils.isEmpty(ssid))
            {
                ssid = ssid.replace("\"", "");
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }
        return ssid;
    }


    /**
     * A null context gives true without a lookup. Otherwise the result is true when the package
     * manager returns info for the name. An unknown name raises NameNotFoundException, which is
     * printed and gives false.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName)
    {
        if(ctx == null)
        {
            return true;
        }
        PackageInfo info = null;
        PackageManager pm = ctx.getPackageManager();
        try
        {
            info = pm.getPackageInfo(pkgName, 0);
            if (info != null)
            {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * -1 marks the density as not read yet, and getDensity replaces it on first success. It must
     * be declared before scaledOne: scaledOne's initialiser calls getDensity, and if this field
     * still held its default 0, the check against -1 would fail and 0 would be returned.
     */
    public static float cachedDensity = -1;
    /**
     * One density-independent pixel in physical pixels, truncated: at density 2.625 it is 2.
     */
    public static int scaledOne = scaleByDensity(1);

    /**
     * Pads with two zeros and keeps the last two hex digits: 10 gives "00a" and then "0a", and 255
     * gives "ff". Values above 255 or below 0 keep only their lowest byte: 256 gives "00" and -1
     * gives "ff".
     */
    public static String toHex2(int num)
    {
        String ret = "00".concat(Integer.toHexString(num));
        return ret.substring(ret.length() - 2, ret.length());
    }

    @SuppressWarnings("unused")
    public static int gcd(int m,int n)
    {
        return (n == 0) ? m : gcd(n, m % n);
    }

    /**
     * Cache for isLongScreen. Once ratioChecked is true, later calls return longScreen without
     * querying the display.
     */
    public static volatile boolean longScreen = false;
    public static volatile boolean ratioChecked = false;
    /**
     * True when the display's real size, including cutout and system bars, has a long-to-short
     * side ratio of at least 1.97. Only the first call measures.
     */
    public static boolean isLongScreen(Context context)
    {
        if(ratioChecked)
        {
            return longScreen;
        }

        try
        {
            // The flag is set before the query, so a failure is cached too, and every later call
            // then answers false.
            ratioChecked = true;
            longScreen = false;
            WindowManager wm1 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm1 != null)
            {
                Display display = wm1.getDefaultDisplay();
                Point outPoint = new Point();
                // 4.包含刘海区域+NavigationBar+StatusBar
                display.getRealSize(outPoint);
                int h = 0;
                int w = 0;

                // Orders the two real dimensions so that h holds the longer side and w the shorter
                // one, whatever the orientation.
                int h1 = outPoint.x;
                int w1 = outPoint.y;
                if (h1 < w1)
                {
                    w = h1;
                    h = w1;
                }
                else
                {
                    h = h1;
                    w = w1;
                }
                // 2340x1080 gives about 2.17 and counts as long. 1920x1080 gives about 1.78 and
                // does not.
                float ratio = h * 1.0f / w;
                if (ratio >= 1.97f)
                {
                    longScreen = true;
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }
        return longScreen;
    }

    /**
     * Same test as isQOrLater: API level 29 or higher.
     */
    public static boolean isQOrAbove()
    {
        return (Build.VERSION.SDK_INT >= 29);
    }
    public static boolean isQOrLater()
    {
        return (Build.VERSION.SDK_INT >= 29);
    }


    public static boolean isROrLater()
    {
        return (Build.VERSION.SDK_INT >= 30);
    }

    /**
     * True only on API 23 exactly, not on any later level.
     */
    public static boolean isMarshmallow()
    {
        return (Build.VERSION.SDK_INT == 23);
    }

    public static boolean isOreoOrLater()
    {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Vibrates for 50 ms using the application context. Any exception, such as a null service, is
     * logged and not thrown.
     */
    public static void vibrate2()
    {
        try
        {
            Vibrator vibrator = (Vibrator)MakerHub.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }
    }


    /**
     * Connected over Wi-Fi or mobile. Other transports are not checked.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        return isWifiConnected(context) || isMobileConnected(context);
    }

    /**
     * networkType is a ConnectivityManager TYPE_ constant. A null context and any exception both
     * answer true, so only a lookup that succeeds and finds no connected network of this type
     * returns false.
     */
    public static boolean isNetworkTypeConnected(@NonNull Context context, int networkType)
    {
        if (context == null)
        {
            return true;
        }

        boolean connected = true;
        try
        {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return hasConnectedNetwork(connMgr, networkType);
        }
        catch (Exception e)
        {
            AppLogger.info("MyUtils", "isConnected: ", e);
        }
        return connected;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasConnectedNetwork(@NonNull ConnectivityManager connMgr, int networkType)
    {
        Network[] networks = connMgr.getAllNetworks();
        for (Network network : networks)
        {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
            if (networkInfo != null && (networkInfo.getType() == networkType)
                && networkInfo.isConnected())
            {
                return true;
            }
        }
        return false;
    }


    /**
     * High memory means more than 6 GB of total RAM, as reported by ActivityManager.
     */
    public static boolean isHighMemoryDevice()
    {
        Context ctx = MakerHub.getApplication();
        ActivityManager am = ctx == null ? null:(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            // total memory in MB
            long totalmemory = mi.totalMem / 1024 / 1024;
            // The threshold is strictly above 6144 MB: a reported 7800 MB passes, and 5700 MB does
            // not.
            boolean isHigh = totalmemory > 6 * 1024;
            AppLogger.info("test", "totalmemory:%d MB,is high memory:%s", totalmemory, isHigh);
            return isHigh;
        }
        // Without a context or an ActivityManager, the device is treated as high memory.
        AppLogger.info("test", "failed to get memory info,so use highmemory profile");
        return true;
    }

    /**
     * Cached processor count, where 0 means not read yet. isHighPerformanceDevice fills it, and
     * only after its memory check passes.
     */
    public static int cpuCount = 0;

    public static int getCpuCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Requires both the high-memory test and at least three available processors.
     */
    public static boolean isHighPerformanceDevice()
    {
        if(!isHighMemoryDevice())
        {
            return false;
        }
        if(cpuCount == 0)
        {
            cpuCount = getCpuCount();
        }
        return cpuCount > 2;
    }


    public static boolean isMobileConnected(@NonNull Context context)
    {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Case-insensitive substring match on either the brand or the model. Null fields are skipped.
     */
    public static boolean isVivoDevice()
    {
        boolean isVivo = false;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        if( (brand!=null && brand.toLowerCase().contains("vivo"))
            || (model!=null && model.toLowerCase().contains("vivo")))
        {
            isVivo = true;
        }
        return isVivo;
    }

    public static boolean isWifiConnected(@NonNull Context context)
    {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static float parseFloatOrZero(String s)
    {
        return parseFloatOrDefault(s, 0.0f);
    }

    /**
     * Empty or null text gives the default. A failed parse is retried with commas turned into
     * dots, so "3,5" gives 3.5. If that also fails, the error is logged and the default is
     * returned.
     */
    public static float parseFloatOrDefault(String s, float defaultVal)
    {
        try
        {
            if(TextUtils.isEmpty(s))
            {
                return defaultVal;
            }
            try
            {
                return Float.parseFloat(s);
            }
            catch (Exception e)
            {
                return Float.parseFloat(s.replace(",", "."));
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }
        return defaultVal;
    }


    public static int parseIntOrZero(String s)
    {
        return parseIntOrDefault(s, 0);
    }

    /**
     * Trims the text first. A leading minus is handled by removing every '-' and negating the
     * parsed value, so " -12 " gives -12. When integer parsing fails, the trimmed text goes
     * through parseFloatOrDefault and is truncated toward zero: "3.7" gives 3, "-3.7" gives -3,
     * and text that is not a number gives the default. Null gives the default.
     */
    public static int parseIntOrDefault(String s, int defaultVal)
    {
        try
        {
            if(s != null)
            {
                s = s.trim();
                if (!TextUtils.isEmpty(s))
                {
                    boolean ng = s.startsWith("-") || s.startsWith("-");
                    String digits = s;
                    if (ng)
                    {
                        digits = s.replace("-", "");
                    }
                    int val = Integer.parseInt(digits);
                    return ng ? -val : val;
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
            float fval = parseFloatOrDefault(s, defaultVal);
            return (int) fval;
        }
        return defaultVal;
    }

    /**
     * Narrows all three values to float, so the result has only float precision.
     */
    public static double clampDouble(double value, double low, double high)
    {
        return (double) clampFloat((float)value, (float)low, (float)high);
    }

    /**
     * BigDecimal takes the float's exact binary value and rounds it half up to the given number of
     * decimal places: 1.25f with 1 digit gives 1.3. A negative digits count rounds to tens,
     * hundreds and so on.
     */
    public static float roundFloat(float src, int digits)
    {
        BigDecimal dec = new BigDecimal(src);
        return dec.setScale(digits, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * When low exceeds high, the result is always low.
     */
    public static float clampFloat(float value, float low, float high)
    {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Packs the first three entries into an ARGB int as red, green and blue, keeping only the low
     * 8 bits of each. Alpha is 0xff unless the array has exactly four entries, in which case the
     * fourth entry is the alpha. {255, 128, 0} gives 0xFFFF8000. Fewer than three entries throws.
     */
    public static int colorFromRgb(int[] rgb)
    {
        int red = rgb[0];
        int green = rgb[1];
        int blue = rgb[2];
        red &= 0x000000ff;
        green &= 0x000000ff;
        blue &= 0x000000ff;
        int color = blue | (green << 8) | (red << 16);
        int alpha = 0xff<<24;
        if(rgb.length == 4)
        {
            int a = rgb[3];
            a &= 0x000000ff;
            alpha = a << 24;
        }
        color |= alpha;
        return color;
    }

    /**
     * Formats as #AARRGGBB in lowercase. The locals r and b actually hold blue and red, and the
     * string puts them back in red-green-blue order, so 0xFF336699 gives "#ff336699".
     */
    public static String colorToHex(int color)
    {
        int alpha = Color.alpha(color);
        int r = Color.blue(color);
        int g = Color.green(color);
        int b = Color.red(color);

        String aStr = toHex2(alpha);
        String bStr = toHex2(r);
        String gStr = toHex2(g);
        String rStr = toHex2(b);
        String result = "#" + aStr + rStr + gStr + bStr;
        return result;
    }

    /**
     * Same as sendEmailWithAttachment with no attachment, so the intent goes out as plain text.
     */
    public static void sendEmail(String subject, String content, Context activity, NotFoundListener notFoundListener)
    {
        sendEmailWithAttachment(subject, content, null, activity, notFoundListener);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, and adding 0.5 gives 28.
     */
    public static int dpToPx(float dp, Context ctx)
    {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }



    @SuppressLint("QueryPermissionsNeeded")
    public static void sendEmailWithAttachment(String subject, String content, String attachmentPath, Context activity, NotFoundListener notFoundListener)
    {
        Intent it = new Intent(Intent.ACTION_SEND);
        // The attachment is used only when the path is non-empty and readable. Otherwise the
        // intent is plain text with no stream.
        boolean fileOk = !TextUtils.isEmpty(attachmentPath) && FileUtils.isReadableFile(attachmentPath);
        if(!fileOk)
        {
            it.setType("text/plain");
        }
        else
        {
            it.setType("vnd.android.cursor.dir/email");
        }
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(fileOk)
        {
            Uri uri = FileProviderUtils.getUriForFile(activity, new File(attachmentPath));//path 为文件位置
            it.putExtra(Intent.EXTRA_STREAM, uri);
        }
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{AppSetting.getInstance().getFeedbackEmail()});
        it.putExtra(Intent.EXTRA_TEXT, content);
        // NEW_TASK lets the chooser start from a non-activity context such as the application.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            // Looks only for packages whose name contains "mail" and which handle message/rfc822.
            // When none are found, a toast is shown, but the chooser is still started.
            List<String> pkgs = getShareTargetPackages("mail", activity, "message/rfc822");
            if (pkgs.size() < 1)
            {
                Toast.makeText(activity, R.string.email_client_need, Toast.LENGTH_SHORT).show();
            }
            activity.startActivity(Intent.createChooser(it, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            // A null listener makes a missing chooser target a silent no-op.
            if(notFoundListener != null)
            {
                notFoundListener.onNotFound();
            }
        }
    }

    /**
     * 获取分享的包名列表
     */
    public static List<String> getShareTargetPackages(String sharePkgName, Context ctx, String type)
    {
        PackageManager mPackageManager = ctx.getPackageManager();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        List<ResolveInfo> resInfo = mPackageManager.queryIntentActivities(share, 0);
        List<String> packageNames = new ArrayList<String>();

        for (ResolveInfo ri : resInfo)
        {
            final ActivityInfo activityInfo = ri.activityInfo;
            if (activityInfo == null || activityInfo.packageName == null)
            {
                continue;
            }
            // only search in specified package
            if(sharePkgName != null && sharePkgName.length() >= 1)
            {
                if (!ri.activityInfo.packageName.contains(sharePkgName))
                {
                    continue;
                }
            }
            if (packageNames.indexOf(ri.activityInfo.packageName) < 0)
            {
                packageNames.add(ri.activityInfo.packageName);
            }
        }
        return packageNames;
    }

    /**
     * Removes every whitespace run, so "a b\tc" becomes "abc". Null is returned unchanged.
     */
    public static String removeWhitespace(String str)
    {
        if(str == null)
        {
            return str;
        }
        return str.replaceAll("\\s+","");
    }

    public static String trimTrailingDigits(String s)
    {
        // Null is returned unchanged.
        if (s == null)
        {
            return s;
        }
        int size = s.length();
        int i = size - 1;
        // This scans back over trailing digits. All digits gives "", so
        // "12" gives "" and "a12" gives "a". An empty string throws.
        while (Character.isDigit(s.charAt(i)) && --i >= 0)
        {
        }
        return i < 0 ? "" : s.substring(0, i + 1);
    }

    // runs the task, logging instead of propagating any exception
    public static void runSafely(Runnable runnable)
    {
        // A null runnable is ignored.
        if (runnable != null)
        {
            try
            {
                runnable.run();
            }
            catch (Exception e)
            {
                AppLogger.error("MyUtils", e);
            }
        }
    }

    /**
     * Rounds to nearest using the system density. scaleByDensity truncates instead, so at density
     * 2.625 a value of 1 gives 3 here and 2 there.
     */
    public static int scaleIntDp(int value)
    {
        return (int)(value * getDensity() + 0.5f);
    }


    /**
     * Uses the context's own density when one is given, and otherwise falls back to the system
     * density through scaleIntDp. Both paths round to nearest.
     */
    public static int dpToPxWithContext(int value, Context context)
    {
        if(context != null)
        {
            return (int) (context.getResources().getDisplayMetrics().density * (float) value + 0.5f);
        }
        return scaleIntDp(value);
    }

    public static int scaleByDensity(int value)
    {
        return (int)(value * getDensity());
    }

    public static int dpToPxInt(Context c, int val)
    {
        return dpToPxWithContext(val, c);
    }


    /**
     * Rounds to nearest: 100 px at density 2.625 is about 38.1, giving 38.
     */
    public static int pxToDp(float px) {
        int dp = (int) ((px / getDensity() + 0.5f));
        return dp;
    }

    /**
     * Reads the density from Resources.getSystem(), not from any particular context, and caches
     * it. When the metrics are unavailable, it returns 1.0 without caching, so the next call tries
     * again.
     */
    public static float getDensity()
    {
        if(cachedDensity == -1)
        {
            final Resources resources = Resources.getSystem();
            if(resources == null || resources.getDisplayMetrics() == null)
            {
                return 1.0f;
            }
            cachedDensity = resources.getDisplayMetrics().density;
        }
        return cachedDensity;
    }

    /**
     * Returns null for a null context or an unknown package. In the second case the exception is
     * printed.
     */
    public static String getAppVersionName(Context ctx, String pkgName) {
        String result = null;
        if(ctx == null)
        {
            return result;
        }
        PackageManager pm = ctx.getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            if (info != null) {
                result = info.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static float getDisplayDensity(Context ctx)
    {
        float density = ctx.getResources().getDisplayMetrics().density;
        return density;
    }

    /**
     * Process-wide cache of the identifier and of the path of the file that stores it.
     * getDeviceId2 fills both lazily.
     */
    public static String deviceInfo = null;
    public static String deviceInfoPath = null;
    /**
     * Returns a stable device identifier. It tries the in-memory cache, then the file under the
     * workspace root, and otherwise computes a new value from hardware identifiers or a random
     * fallback and hashes it.
     */
    public static String getDeviceId2(Context ctx)
    {
        if(deviceInfoPath == null)
        {
            deviceInfoPath = FileUtils.joinFilePath(FileUtils.getWorkspaceRootDir(), "tmpinfo");
        }
        // An identifier already on disk is returned as stored, without being hashed again.
        if(TextUtils.isEmpty(deviceInfo))
        {
            deviceInfo = FileUtils.readUrlTextUtf8(deviceInfoPath);
            if(!TextUtils.isEmpty(deviceInfo))
            {
                return deviceInfo;
            }
        }

        // Reached when the identifier is cached in memory. If the file is missing or unreadable,
        // the identifier is written back before returning. A newly computed identifier is not
        // written in the same call, so it reaches the file on the next call through this branch.
        if(!TextUtils.isEmpty(deviceInfo))
        {
            if(!FileUtils.isReadableFile(deviceInfoPath))
            {
                try
                {
                    FileUtils.writeStringToFile(deviceInfoPath, deviceInfo);
                }
                catch (IOException e)
                {
                    AppLogger.error("MyUtils", e);
                }
            }
            return deviceInfo;
        }

        // Hardware identifiers are gathered only when AppSetting reports isGooglePlay or
        // isPrivacyConfigOk. If nothing is gathered, Md5Utils.generateUuidMd5 supplies the text
        // instead.
        boolean orignalLogic = AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk();
        if(orignalLogic)
        {
            String android_id = null;
            // ANDROID_ID is read only below API 26.
            if(!AppUtils.isOreoOrLater())
            {
                android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if(android_id != null)
            {
                deviceInfo += android_id;
            }

            String wifiMac = getWifiMacAddress(ctx);
            if(wifiMac != null)
            {
                deviceInfo += wifiMac;
            }

            String imei = getImei(ctx);
            if(imei != null)
            {
                deviceInfo += imei;
            }

            String deviceUuid = generateDeviceUuid();
            if(deviceUuid != null)
            {
                deviceInfo += deviceUuid;
            }
        }
        if(TextUtils.isEmpty(deviceInfo))
        {
            deviceInfo = Md5Utils.generateUuidMd5();
        }
        try
        {
            // Hashes with MD5 using the platform default charset, reads the 16 bytes as a signed
            // BigInteger, takes its absolute value and writes it in base 36. The result is at most
            // 25 lowercase characters. If hashing fails, the unhashed text is returned.
            byte[] bytes = deviceInfo.getBytes();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            byte[] bytes2 = digest.digest();
            deviceInfo = new BigInteger(bytes2).abs().toString(36);
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }
        return deviceInfo;
    }

    public static int getAvailableMemoryMb(Context ctx)
    {
        // The context must be non-null. The value is the memory free right now, not the total.
        ActivityManager manager =  (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(mi);

        // availMem is in bytes, so it is converted to megabytes before the cast to int.
        int avaliable = (int)(mi.availMem / 1024 / 1024);
        return avaliable;
    }

    /**
     * Builds a one-frame GIF from the drawable at its intrinsic size and reports the output path,
     * or a failure, through the callback. All three arguments must be non-null; otherwise
     * checkState throws IllegalStateException before any work starts.
     */
    public static void convertPngToGif(Drawable drawable, final ResultCallback callback, final Context ctx)
    {
        Preconditions.checkState(drawable != null && callback != null && ctx != null, "arguments is null");
        MyGifMaker maker = new MyGifMaker(10);
        // The frame's rectangle spans the whole drawable from the origin.
        GifFrame frame = new GifFrame(drawable, 1,null,null, new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        maker.addResource(frame);
        // The output takes the drawable's size; the maker renders every frame at gifSize.
        maker.gifSize = new MySize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        MyGifMaker.GifCallback gifCallback = new MyGifMaker.GifCallback()
        {
            @Override
            public void onProgress(float progress)
            {

            }

            @Override
            public void onBegin()
            {

            }

            // This callback never asks the maker to stop.
            @Override
            public boolean isCancelled()
            {
                return false;
            }

            @Override
            public void onFinished(boolean success, final String path, MyGifMaker.eGeneratePictureType type, MySize targetSize)
            {
                // Both outcomes are handed to ThreadPools.runOnUiThread instead of being invoked
                // on the maker's calling thread.
                if(success)
                {
                    ThreadPools.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onSuccess(path);
                        }
                    });
                }
                else
                {
                    ThreadPools.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onFailure("Failed to convert png to gif");
                        }
                    });
                }
            }
        };
        maker.commit(true, gifCallback, ctx);
    }


    /**
     * Loads the image at path using the shared CancelToken.DEFAULT, then converts the loaded
     * drawable with convertPngToGif. A failed load reports the exception's message, which may be
     * null, and does nothing when callback is null. On success, a null callback makes
     * convertPngToGif throw.
     */
    public static void loadImageToGif(String path, final ResultCallback callback, final Context ctx)
    {
        MyImageManage.ImageLoadListener imageLoadListener = new MyImageManage.ImageLoadListener()
        {
            @Override
            public void onProgress(String imageUrl, float percent)
            {

            }

            @Override
            public void onFinish(String requestKey, String imageUrl, Drawable drawable)
            {
                convertPngToGif(drawable, callback, ctx);
            }

            @Override
            public void onFailed(String imageUrl, Exception execption, Drawable drawable)
            {
                if(callback != null)
                {
                    callback.onFailure(execption.getMessage());
                }
            }
        };
        MyImageManage.getInstance().loadImageWithListener(path, CancelToken.DEFAULT, imageLoadListener);
    }


    /**
     * Builds a deterministic UUID from build properties. The seed is "35" followed by the last
     * digit of the length of each of thirteen Build strings (a 7-letter brand contributes 7), and
     * the seed's hashCode fills the high 64 bits. The low bits come from the hashCode of
     * Build.SERIAL, read by reflection, or from a fixed constant if that read fails. The same
     * device build therefore always yields the same value.
     */
    public static String generateDeviceUuid() {
        String board = Build.BOARD;
        String brand = Build.BRAND;
        String cpuAbi = Build.CPU_ABI;
        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String host = Build.HOST;
        String id = Build.ID;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String tags = Build.TAGS;
        String type = Build.TYPE;
        String user = Build.USER;
        String seed = "35" + board.length() % 10 + brand.length() % 10 + cpuAbi.length() % 10 + device.length() % 10 + display.length() % 10 + host.length() % 10 + id.length() % 10 + manufacturer.length() % 10 + model.length() % 10 + product.length() % 10 + tags.length() % 10 + type.length() % 10 + user.length() % 10;
        try {
            return new UUID(seed.hashCode(), Build.class.getField("SERIAL").get(null).toString().hashCode()).toString();
        } catch (Exception unused) {
            return new UUID(seed.hashCode(), -905839116).toString();
        }
    }

    /**
     * Any exception gives null instead of being thrown.
     */
    public static String getWifiMacAddress(Context ctx)
    {
        try
        {
            WifiManager instance = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = instance.getConnectionInfo();
            return info.getMacAddress();
        }
        catch (Exception unused)
        {
            return null;
        }
    }
    /**
     * Any exception, such as a SecurityException when the phone-state permission is missing, gives
     * null.
     */
    public static String getImei(Context ctx)
    {
        try
        {
            TelephonyManager instance = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return instance.getDeviceId();
        }
        catch (Exception unused)
        {
            return null;
        }
    }


    /**
     * For IPv4, the Wi-Fi address is tried first. Otherwise interfaces are enumerated, and the
     * first non-loopback address of the requested family is returned. IPv6 results have their zone
     * suffix removed and are uppercased.
     */
    public static String getIpAddress2(Context ctx, boolean ipv4)
    {
        try
        {
            if(ipv4)
            {
                String ip = getWifiIpAddress(ctx);
                if(!TextUtils.isEmpty(ip) && !"0.0.0.0".equals(ip))
                {
                    return ip;
                }
            }

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress();
                        // A colon marks IPv6, because IPv4 text never contains one.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (ipv4)
                        {
                            if (isIPv4)
                            {
                                return sAddr;
                            }
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                // Strips the zone suffix: "fe80::1%wlan0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }
        // Empty string when no address matches or when enumeration fails.
        return "";
    }


    public static String getWifiIpAddress(Context ctx)
    {
        try
        {
            WifiManager wifiManager = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
            return ip;
        }
        catch (Exception e)
        {
            AppLogger.error("MyUtils", e);
        }

        return null;
    }

    /**
     * Wi-Fi wins when both are connected. A null context counts as connected, so it answers
     * "wifi".
     */
    public static String getNetworkType(@NonNull Context context)
    {
        String netType = "no network";
        if(isWifiConnected(context))
        {
            netType = "wifi";
        }
        else if(isMobileConnected(context))
        {
            netType = "mobile";
        }
        return netType;
    }

    /**
     * Width in pixels of the activity's default display, as reported by getMetrics.
     */
    public static int getScreenWidth(Activity context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Uses the context's resource metrics. On failure both sides stay 0, so the result is (0, 0).
     */
    public static Point getScreenSize(Context context)
    {
        int w = 0;
        int h = 0;
        try
        {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new Point(w, h);
    }

    // The names that callers use for the helpers above.

    public static final Charset UTF8 = utf8Charset;

    public static int parseInt(String s) {
        return parseIntOrZero(s);
    }

    public static int parseInt(String s, int defaultVal) {
        return parseIntOrDefault(s, defaultVal);
    }

    public static float parseFloat(String s) {
        return parseFloatOrZero(s);
    }

    public static void vibrate() {
        vibrate2();
    }

    /**
     * Unlike scaleByDensity, keeps the fractional part.
     */
    public static float scaleByDensity2(int value) {
        return value * getDensity();
    }

    public static float dpFloat(float dp) {
        return dp * getDensity();
    }

    public static int dp2px(float dp, Context ctx) {
        return dpToPx(dp, ctx);
    }

    public static String color2Hex(int color) {
        return colorToHex(color);
    }

    public static String getIPAddress(Context ctx, boolean ipv4) {
        return getIpAddress2(ctx, ipv4);
    }

    public static String getDeviceId(Context ctx) {
        return getDeviceId2(ctx);
    }

    /**
     * Whether the works list offers its refresh button; the server may turn it off.
     */
    public static boolean isRefreshEnabled() {
        // An unset setting comes back as null and counts as enabled, so only an explicit false
        // turns the button off.
        Boolean enabled = AppSetting.getInstance().getBoolSettingBoxed("kWorksRefreshEnabled");
        return enabled == null || enabled;
    }
}
