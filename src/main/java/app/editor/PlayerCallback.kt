/*
 * Declares two no-argument callbacks: onFinish and onCancel.
 */
package app.editor

interface PlayerCallback {
    fun onFinish();
    fun onCancel();
}
