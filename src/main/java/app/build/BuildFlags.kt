/*
 * Exposes the device API level, comparisons of it against named Android releases, and constant
 * boolean switches as static Java fields, all computed once when the object initializes.
 */
package app.build

import android.os.Build

object BuildFlags {
    @JvmField val sdkInt = android.os.Build.VERSION.SDK_INT
    @JvmField val featureFlag1 = true
    @JvmField val featureFlag2 = true
    @JvmField val featureFlag3 = true
    @JvmField val featureFlag4 = true
    @JvmField val featureFlag5 = true

    /**
     * Example: on an API 28 device, sdkAtLeast25 through sdkAtLeast28 are true, while sdkAtLeast29
     * and sdkAtLeast30 are false.
     */
    @JvmField val sdkAtLeast25 = sdkInt >= Build.VERSION_CODES.N_MR1
    @JvmField val sdkAtLeast26 = sdkInt >= Build.VERSION_CODES.O
    @JvmField val sdkAtLeast27 = sdkInt >= Build.VERSION_CODES.O_MR1
    @JvmField val sdkAtLeast28 = sdkInt >= Build.VERSION_CODES.P
    @JvmField val sdkAtLeast29 = sdkInt >= Build.VERSION_CODES.Q
    @JvmField val sdkAtLeast30 = sdkInt >= Build.VERSION_CODES.R
}
