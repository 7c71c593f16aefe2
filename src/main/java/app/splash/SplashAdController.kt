/*
 * Drives a splash ad screen. onCreate checks the runtime permissions, asks for any that are
 * missing, and fetches a full-screen SplashAD only once all are granted; the ad is shown in the
 * container as soon as it loads. The dismissal, load-failure and permission-denied paths each end
 * in gotoMain.onHide. requestTime and sessionId are reset on every request, so the failure delay
 * and the analytics events of one attempt refer to that request. The host must forward
 * onPermissionResult and call onDestroy.
 */
package app.splash

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.AdViewLifecycle
import analytics.AppSetting
import app.async.HideListener
import app.util2.AppLogger
import permission.PermissionHelper
import com.elrirel.analytics.ProductAnalytics
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.constants.LoadAdParams
import com.qq.e.comm.util.AdError

/**
 * Log tag for the ad callbacks, which all log at error level.
 */
private const val TAG = "AD_DEMO"

/**
 * @brief 现在最佳实践是在onCreate()中预先检查Manifest文件中声明要申请的权限，针对其中的危险权限（Dangerous Permissions）进行批次性的请求；
 * @brief 动态获取权限，Android 6.0 新特性，一些保护权限，除了要在AndroidManifest中声明权限，还要使用如下代码动态获取：
 * @brief 如果用户拒绝此权限，不要提示用户，或者在用户试图使用依赖于此权限的功能时再次提示用户授予此权限。
 * @brief 不要单纯地阻止用户访问应用中依赖于这些权限的部分功能。只要有可能，就应针对用户拒绝访问敏感信息或资源的情况进行适当的处理。
 * @brief 您应假设用户可能不授予应用某项权限，对于任何需要获取这些权限的操作，您都应检查是否已获得相关权限，并妥善处理权限请求遭拒的情况。
 */

class SplashAdController(val activity: Activity, private val mSplashContainer: FrameLayout, private val gotoMain: HideListener) : SplashADListener,
    AdViewLifecycle {

    /**
     * Assigned by loadSplashAd before fetching. onADLoaded dereferences it with !!, so a load
     * callback must come from a fetch started there.
     */
    private var splashAd: SplashAD? = null
    /**
     * Wall-clock time of the last request, read by onNoAD to choose its delay.
     */
    private var requestTime = 0L

    private val permissionHelper = PermissionHelper()
    /**
     * A load failure reported within these two seconds still waits the full span before leaving.
     */
    private val timeoutMillis = 2_000
    /**
     * Bound to the main looper, so the delayed onHide runs on the UI thread and onDestroy can
     * cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced on every loadSplashAd call, so the request, load, impression, click and error
     * events of one attempt carry the same id.
     */
    private var sessionId = ProductAnalytics.newUuid()
    private val autoShowWhenLoaded = true

    /**
     * Read from AppSetting on each access, so a changed setting applies to the next load.
     */
    private val customSplashPosId: String
        get() = AppSetting.getInstance().qqSplashId

    final override fun onCreate() {
        // 开屏广告示例代码
        requestPermissions()
    }

    /**
     * 当前类可作为一个View使用，请在对应的生命周期方法中调用当前类相关方法，以释放资源等
     */
    final override fun onDestroy() {
        permissionHelper.dismiss()
        // Cancels the delayed onHide posted by onNoAD, so it cannot fire after the controller is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onADDismissed() {
        AppLogger.error(TAG, "SplashADDismissed")
        proceedToMain()
    }

    override fun onNoAD(error: AdError) {
        ProductAnalytics.logAdEvent(
            "ad_error",
            sessionId,
            "tencent",
            "splash",
            "load_failed"
        )
        AppLogger.error(
            TAG, String.format(
                "LoadSplashADFail, eCode=%d, errorMsg=%s",
                error.errorCode, error.errorMsg
            )
        )
        // For example, a failure 500 ms after the request waits the full 2000 ms, while one at
        // 2500 ms leaves at once; the wait is never cut to the remaining time.
        val elapsed = System.currentTimeMillis() - requestTime
        val delay = if (elapsed > timeoutMillis) 0 else timeoutMillis
        handler.postDelayed({ gotoMain.onHide() }, delay.toLong())
    }

    override fun onADLoaded(expireTimeStamp: Long) {
        ProductAnalytics.logAdEvent(
            "ad_loaded",
            sessionId,
            "tencent",
            "splash",
        )
        AppLogger.error(TAG, "SplashADLoaded")
        // Shows the ad in the splash container as soon as it has loaded.
        splashAd!!.showFullScreenAd(mSplashContainer)
    }

    override fun onADExposure() {
        ProductAnalytics.logAdEvent(
            "ad_impression",
            sessionId,
            "tencent",
            "splash",
        )
        AppLogger.error(TAG, "SplashADExposure")
    }

    override fun onADClicked() {
        ProductAnalytics.logAdEvent(
            "ad_click",
            sessionId,
            "tencent",
            "splash",
        )
        AppLogger.error(TAG, "SplashADClicked")
    }

    override fun onADTick(millisUntilFinished: Long) {
        AppLogger.error(TAG, "SplashADTick " + millisUntilFinished + "ms")
    }

    override fun onADPresent() {
        AppLogger.error(TAG, "SplashADPresent")
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermissions() {
        // READ_PHONE_STATE and ACCESS_COARSE_LOCATION are requested whenever they are not granted.
        // The two storage permissions are requested only below API 31, and only if the manifest
        // declares them.
        val needRequestPermissionList: MutableList<String> = ArrayList()
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.READ_PHONE_STATE)
        }
        val permissionsInManifest: Array<String> = getRequestedPermissions(activity)
        // 从Android 12(API 31)开始跳过检查读存储和写存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (permissionsInManifest.size > 0) {
                    if (permissionsInManifest.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        needRequestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (permissionsInManifest.size > 0) {
                    if (permissionsInManifest.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        needRequestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
            }
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // With nothing missing, the ad loads at once. Otherwise the prompt is shown and loading
        // waits for onPermissionResult.
        if (needRequestPermissionList.size == 0) { // 全部权限都已获取
            loadSplashAd(
                activity, mSplashContainer, customSplashPosId, this@SplashAdController
            )
        } else {
            val temp = needRequestPermissionList.toTypedArray()
            // 有正常启动的Activity弹出提示框
            permissionHelper.show(activity, temp)
            // onPermissionResult accepts a result only under this request code, 1024.
            activity.requestPermissions(temp, 1024)
        }
    }

    override fun onPermissionResult(
        requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?
    ) {
        permissionHelper.dismiss()
        // A different request code or any denied entry skips the ad and goes straight on. An empty
        // results array counts as all granted.
        if (requestCode == 1024 && allGranted(grantResults!!)) {
            loadSplashAd(
                activity, mSplashContainer, customSplashPosId, this@SplashAdController
            )
        } else {
            gotoMain.onHide()
        }
    }

    /**
     * Stops at the first PERMISSION_DENIED. For example, [GRANTED, DENIED] gives false, while an
     * empty array gives true.
     */
    private fun allGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    protected fun proceedToMain() {
        gotoMain.onHide()
    }

    private fun loadSplashAd(
        activity: Activity?, adContainer: ViewGroup?, posId: String, adListener: SplashADListener?
    ) {
        // Stamped before the fetch, so onNoAD measures elapsed time from this request.
        requestTime = System.currentTimeMillis()
        sessionId = ProductAnalytics.newUuid()
        ProductAnalytics.logAdEvent(
            "ad_request",
            sessionId,
            "tencent",
            "splash",
        )
        // A null fetchDelay becomes 0 in createSplashAd, and the empty token selects the SplashAD
        // constructor without a token.
        splashAd = createSplashAd(
            activity, posId, adListener, null, ""
        )
        splashAd!!.fetchFullScreenAdOnly()
    }

    /**
     * Returns the permissions the app's manifest requests, or an empty array when the package
     * lookup throws NameNotFoundException.
     */
    fun getRequestedPermissions(context: Context): Array<String> {
        var packageInfo: PackageInfo? = null
        val packageManager: PackageManager = context.packageManager
        try {
            packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        if (packageInfo == null) return arrayOf()
        return packageInfo.requestedPermissions
    }

    fun createSplashAd(
        activity: Activity?,
        posId: String?,
        adListener: SplashADListener?,
        fetchDelay: Int?,
        token: String
    ): SplashAD {
        AppLogger.debug("AD", "getSplashAd: BiddingToken $token")
        // A non-empty token selects the five-argument SplashAD constructor that takes it.
        // Otherwise the four-argument one is used.
        val splashAd = if (!TextUtils.isEmpty(token)) {
            SplashAD(activity, posId, adListener, fetchDelay ?: 0, token)
        } else {
            SplashAD(activity, posId, adListener, fetchDelay ?: 0)
        }
        splashAd.setLoadAdParams(buildLoadParams("splash"))
        return splashAd
    }

    /**
     * Attaches a string map as devExtra, storing value under custom_key next to two fixed entries.
     */
    fun buildLoadParams(value: String): LoadAdParams {
        val devExtraData = HashMap<String, String?>()
        devExtraData["custom_key"] = value
        // 广点通自定义渠道号，正式版请使用自己的渠道号
        devExtraData["staIn"] = "com.qq.e.demo"
        devExtraData["thrmei"] = "aaaa_bbbb_cccc_dddd"
        val params = LoadAdParams()
        params.devExtra = devExtraData
        return params
    }
}
