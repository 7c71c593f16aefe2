/*
 * Supplies one fixed log tag string, returned by both getTag and getModuleName.
 */
package app.login

object LogTag {

/**
 * ChineseNetwork
 */
@JvmField
val TAG = "ChineseNetwork"

fun getTag():String{
    return TAG
}

fun getModuleName() = TAG
}
