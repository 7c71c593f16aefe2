/*
 * Holds a button's label, action and red-text flag; the second constructor reads the label from a
 * string resource.
 */
package app.picker

import android.content.Context

data class DialogActionItem(val text: String, val action: Runnable, val isRedText: Boolean = false){
    constructor(textId: Int, context: Context, action: Runnable, isRedText: Boolean = false) : this(context.getString(textId), action, isRedText){

    }
}
