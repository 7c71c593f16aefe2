/*
 * Log tag shared by MatParser's parse messages.
 */
package app.cache

object ParseLog {
    const val TAG = "ParseMatFile"
}
