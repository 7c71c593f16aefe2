/*
 * Turns page names, button labels and operation strings into fixed category words by ordered
 * substring matching, then hands events to ProductAnalytics. UI action and error events carry only
 * those categories; trackPage and trackPageView also pass the raw page name. Network error and
 * duration events skip requests to the analytics endpoint itself. Durations are clamped before
 * being sent as strings.
 */
package analytics

import app.analytics.LayerFeatureTracker
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.analytics.ProductAnalytics

/**
 * 统计适配器：页面、按钮和操作文本先归类为固定类别，再交给 elrirel 产品分析上报。
 */
object AnalyticsTracker {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the upper bound for reported durations.
     */
    private const val MAX_DURATION_MS = 24 * 60 * 60 * 1000L

    /** 按钮动作枚举（固定值）；自由文本只还原为动作类别。 */
    private fun classifyAction(button: String): String {
        // The first matching branch wins, so order settles overlaps: "取消支付" gives "cancel" and
        // "确定保存" gives "save". Only "cancel" is matched ignoring case.
        return when {
            button.contains("取消") || button.contains("cancel", true) -> "cancel"
            button.contains("关闭") || button.contains("返回") -> "close"
            button.contains("支付") || button.contains("购买") || button.contains("充值") -> "pay"
            button.contains("登录") || button.contains("登陆") -> "login"
            button.contains("生成") || button.contains("导出") -> "export"
            button.contains("保存") -> "save"
            button.contains("预览") || button.contains("播放") -> "preview"
            button.contains("分享") -> "share"
            button.contains("删除") || button.contains("移除") -> "remove"
            button.contains("添加") || button.contains("新建") -> "add"
            button.contains("选择") || button.contains("选中") -> "select"
            button.contains("编辑") || button.contains("修改") -> "edit"
            button.contains("确定") || button.contains("确认") || button.contains("完成") -> "confirm"
            button.contains("打开") || button.contains("进入") -> "open"
            else -> "other"
        }
    }

    /** 操作类型枚举（固定值，不含原始文本）。 */
    private fun classifyOperation(operation: String): String {
        return when {
            // Order matters here too: "renderExport" yields "render" because render is tested
            // before export.
            operation.contains("network", true) || operation.contains("api/", true) -> "network"
            operation.contains("render", true) || operation.contains("渲染") -> "render"
            operation.contains("export", true) || operation.contains("build", true) || operation.contains("生成") -> "export"
            else -> "other"
        }
    }

    /** 页面名只保留固定页面类别。 */
    private fun classifyPage(page: String): String {
        // "AI模板" yields "ai" because AI is tested before 模板; "3D" and the English words match
        // ignoring case.
        return when {
            page.contains("3D", true) || page.contains("模型") -> "model3d"
            page.contains("AI", true) -> "ai"
            page.contains("模板") || page.contains("template", true) -> "template"
            page.contains("编辑") || page.contains("editor", true) -> "editor"
            page.contains("VIP", true) || page.contains("会员") -> "vip"
            page.contains("登录") || page.contains("登陆") || page.contains("login", true) -> "login"
            page.contains("设置") || page.contains("setting", true) -> "settings"
            page.contains("首页") || page.contains("home", true) -> "home"
            else -> "other"
        }
    }

    /** 记录原始页面名。 */
    fun trackPage(pageName: String) {
        // Sends the page name unchanged, with no category.
        ProductAnalytics.trackPage(pageName)
    }

    /** 记录页面，附带固定页面类别。 */
    fun trackPageView(pageName: String) {
        val safePage = classifyPage(pageName)
        // Passes both the raw name and its category.
        ProductAnalytics.trackPageStart(pageName, safePage)
    }

    /** 记录按钮点击/主动操作；页面与动作都只上报固定类别。 */
    fun trackUiAction(pageName: String, action: String) {
        sendUiAction(pageName, action)
    }

    fun sendUiAction(pageName: String, button: String) {
        val page = classifyPage(pageName)
        val action = classifyAction(button)

        ProductAnalytics.trackAction("ui_action", attributes = mapOf(
            "page" to page,
            "action" to action
        ))

    }

    /** 编辑器页动作快捷方式，同时交给图层统计。 */
    fun trackEditorAction(layer: Layer?, button: String) {
        // The ui_action event gets only the button's category, while the raw label goes to the
        // layer tracker.
        sendUiAction("editor", button)
        LayerFeatureTracker.trackLabel(layer, button)
    }

    /** 重置产品分析状态。 */
    fun flushEvents() {
        // Calls reset, not a flush; trackLogin is the method that flushes.
        ProductAnalytics.reset()
    }

    /** 登录回调；provider/uid 不上报。 */
    fun trackLogin(provider: String, uid: String) {
        // Both arguments are ignored; the only effect is an asynchronous flush.
        ProductAnalytics.flushAsync()
    }

    /** 上报客户端错误，只带操作类别。 */
    fun trackClientError(operation: String) {
        ProductAnalytics.trackAction(
            eventId = "client_error",
            attributes = mapOf(
                "operation" to classifyOperation(operation),
                "error_code" to "client_error"
            )
        )

    }

    /** 上报网络错误；统计接口自身的请求不上报。 */
    fun trackNetworkError(key: String) {
        // Apart from this check the key is not used, so every reported network error has the same
        // attributes.
        if (key.contains("analytics/v1", true)) return

        ProductAnalytics.trackAction(
            eventId = "client_error",
            attributes = mapOf(
                "operation" to "network",
                "error_code" to "client_error"
            )
        )

    }

    /** 上报网络请求耗时（限制在 0 到 24 小时）；统计接口自身的请求不上报。 */
    fun trackNetworkDuration(key: String, time_consumed: Long) {
        if (key.contains("analytics/v1", true)) return

        ProductAnalytics.trackAction(
            eventId = "client_performance",
            attributes = mapOf(
                "operation" to "network",
                "duration_ms" to time_consumed.coerceIn(0, MAX_DURATION_MS).toString()
            )
        )

    }
}
