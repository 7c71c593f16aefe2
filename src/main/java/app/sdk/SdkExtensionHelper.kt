/*
 * Reports the SDK extension version for id 1000000, or 0 below API 30, keeping the API-30-only
 * call inside its own object.
 */
package app.sdk

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

internal object SdkExtensionHelper {

    val extensionVersion: Int
        get() = if (Build.VERSION.SDK_INT >= 30) ExtensionVersionProbe.queryExtensionVersion() else 0

    @RequiresApi(30)
    object ExtensionVersionProbe {
        // 1000000 is the extension id of the ad services SDK
        @DoNotInline
        fun queryExtensionVersion(): Int {
            return SdkExtensions.getExtensionVersion(1000000)
        }
    }
}
