/*
 * Single callback taking a key code and a nullable KeyEvent, returning a Boolean.
 */
package app.config

import android.view.KeyEvent

interface KeyDownListener {
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
}
