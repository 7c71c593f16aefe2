/*
 * Exposes a debug mode index and status queries for a runtime panel. Every boolean query here
 * returns false, and applyEnvironment and bindButton have empty bodies, so only activeMode and
 * describeState carry state.
 */
package app.render2

import android.content.Context
import android.widget.TextView

/** 性能优化运行时调试开关面板控制器 */
object RenderDebug {

    /**
     * Seventeen labels, one per mode from 0 to 16; each label starts with its own index.
     */
    private val modeLabels = arrayOf(
        "0 原版基线（全部保持默认）",
        "1 仅关闭 16 位索引分块",
        "2 仅关闭独立深度几何",
        "3 仅关闭颜色绘制去重",
        "4 仅关闭深度绘制去重",
        "5 仅关闭着色器程序共享",
        "6 仅关闭模型 GPU 资源共享",
        "7 仅关闭 Java 顶点重排",
        "8 仅关闭 GLB 材质共享",
        "9 关闭原已列项目（范围对照）",
        "10 恢复旧线程CPU亲和性",
        "11 禁用视锥裁剪（诊断）",
        "12 禁用3D后处理（诊断）",
        "13 GLB纹理不缩放（诊断）",
        "14 强制同步并保存3D中间图",
        "15 禁用上传位图池（诊断）",
        "16 扩大回退组合（保留纹理缩放，非旧版）"
    )

    /** 当前激活的模式索引 */
                @Volatile var activeMode: Int = 0
                    /**
                     * Only this object can assign it; isFrozen and describeState read it.
                     */
                    private set

    /** Mode 15 turns the upload bitmap pool off, so frames take the plain upload path. */
    @JvmStatic
    val isFrozen: Boolean
        get() = activeMode == 15

    /** 环境变量是否已应用 */
                private var envApplied: Boolean = false

    @JvmStatic
    fun isEnabled(): Boolean = false
    @JvmStatic
    fun isAutomaticRunning(): Boolean = false
    @JvmStatic
    fun isPanelVisible(): Boolean = false
    @JvmStatic
    fun isFallbackActive(): Boolean = false
    @JvmStatic
    fun isDiagnosticMode(): Boolean = false

    @JvmStatic
    fun formatLabel(text: String): String = text

    @JvmStatic
    fun isModeSupported(context: Context, mode: Int): Boolean = false
    @JvmStatic
    @Synchronized
    fun applyEnvironment(context: Context) {}
    @JvmStatic
    fun bindButton(button: TextView, startAutomatic: Runnable) {}

    @JvmStatic
    fun describeState(): String {
        // With the defaults this yields "enabled=false active=0 envApplied=false".
        return "enabled=false active=$activeMode envApplied=$envApplied"
    }
}
