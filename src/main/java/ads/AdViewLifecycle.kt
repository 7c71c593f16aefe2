/*
 * Lifecycle calls an ad view receives, including permission request results.
 */
package ads

interface AdViewLifecycle {
    fun onCreate()
    fun onDestroy()
    fun onPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?)
}
