/*
 * Base list entry with a clickable flag and empty hooks for binding, clicks and release.
 */
package app.select

import app.recycler2.CommonViewHolder

open class Item(val clickable: Boolean = true) {

    open fun bindView(holder: CommonViewHolder) {

    }

    // 如果需要独立进行控件的绑定，重载此方法
    open fun onBind(holder: CommonViewHolder) {

    }

    open fun onRelease() {
    }
}
