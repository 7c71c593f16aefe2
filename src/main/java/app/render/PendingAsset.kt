/*
 * Holds at most one asset for the current source and runs the given callbacks when that asset is
 * replaced or dropped. setSource is the only way to assign a source, and offerAsset accepts an
 * asset only when its source equals the current one. Changing or clearing the source cancels
 * pending results and retires the held asset.
 */
package app.render

class PendingAsset<T : Any>(
    cancelPendingResults: () -> Unit,
    retire: (T) -> Unit
) {
    val cancelCallback: () -> Unit = cancelPendingResults
    val retireCallback: (T) -> Unit = retire
    var source: GlbAssetSource? = null
        private set
    private var asset: T? = null

    // 来源匹配时接收资源并返回 true；替换已有资源时先取消挂起的结果，再释放旧资源。
    fun offerAsset(source: GlbAssetSource, asset: T): Boolean {
        if (this.source != source) return false
        // Offering the instance already held is accepted and runs no callbacks.
        if (this.asset === asset) return true
        if (this.asset != null) {
            cancelCallback()
        }
        retire()
        this.asset = asset
        return true
    }

    fun setSource(source: GlbAssetSource) {
        if (this.source != source) {
            cancelCallback()
            retire()
            this.source = source
        }
    }

    fun cancel() {
        cancelCallback()
        retire()
        source = null
    }

    fun cancelForSource(source: GlbAssetSource) {
        if (this.source == source) {
            cancelCallback()
            retire()
            this.source = null
        }
    }

    // 获取资源。
    fun getAsset(): T? = asset

    // 释放持有资源。
    fun retire() {
        asset?.let { retireCallback(it) }
        asset = null
    }
}
