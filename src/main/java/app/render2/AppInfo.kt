package app.render2

import app.config.MakerHub

/**
 * The installed app's version code. Effect, filter and transition packages name the lowest
 * version able to render them (minVer), and are compared with it.
 */
object AppInfo {
    @JvmStatic
    val versionCode: Int
        get() {
            val context = MakerHub.getAppContext() ?: return 0
            @Suppress("DEPRECATION")
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }
}
