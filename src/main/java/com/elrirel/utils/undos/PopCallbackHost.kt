/*
 * Lets the undo bindings attach a HideListener to their UI object.
 */
package com.elrirel.utils.undos

import app.async.HideListener

interface PopCallbackHost {
    fun addOnpopCallback(callback: HideListener)
}
