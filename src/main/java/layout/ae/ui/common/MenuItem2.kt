/*
 * Describes one TextMenuUI entry; id defaults to text, so items with equal labels share an id
 * unless one is given.
 */
package layout.ae.ui.common

import app.callback.ActionCallback
import callback.ResultCallback

class MenuItem2(val text: String, val showSign: Boolean, val execute: ResultCallback<MenuItem2, TextMenuUI.ItemHolder>,
                val userToken: Any? = null, val setup: ActionCallback<TextMenuUI.ItemHolder>? = null, val id: String = text)
