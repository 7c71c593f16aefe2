/*
 * Records which layer-editing features a user invokes and follows eligible ones through an edit
 * session whose trace reports modify, apply, retain, undo or cancel. Label strings and action
 * codes map to feature names and funnel into startSession, which sends a usage event for any
 * non-null layer and may open a session tied to the current creation session id.
 * recordFeatureApplied commits the matching session and links it to a UserAction, which
 * createRetainAction and recordUndo later look up. Weak maps and a weak layer reference avoid
 * keeping actions or layers reachable, and state access synchronizes on this object.
 */
package app.analytics

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.SolidLayer
import com.elrirel.analytics.CreationAnalytics
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object LayerFeatureTracker {

    /**
     * At most one session is current; a newer startSession replaces it and cancelFeatureSession
     * clears it.
     */
    private var currentSession: EditSession? = null
    /**
     * Features allowed to open a session; any other feature only sends the usage event.
     */
    private val FEATURE_NAMES = setOf("transform", "mask", "speed", "keyframe", "color")
    /**
     * Filled by recordFeatureApplied so retain and undo can find an action's session; weak keys
     * drop entries once the action is unreachable.
     */
    private val sessionsByAction = WeakHashMap<UserAction, EditSession>()
    /**
     * Traces registered per action; recordUndo emits undo on them.
     */
    private val tracesByAction = WeakHashMap<UserAction, OperationSpan>()

    /**
     * Exact label match only, and unmatched labels track nothing; several labels share one
     * feature, such as precomp and beat_navigation.
     */
    private val LABEL_FEATURES = mapOf(
        "编辑" to "text_edit",
        "文字属性" to "text_properties",
        "字体样式" to "text_style",
        "编辑预合成" to "precomp",
        "预合成" to "precomp",
        "变换" to "transform",
        "颜色" to "color",
        "遮罩" to "mask",
        "蒙版" to "matte",
        "特效" to "effect",
        "拷贝" to "duplicate",
        "顺序" to "layer_order",
        "添加形状" to "shape_edit",
        "替换" to "replace_media",
        "静音" to "mute",
        "速度" to "speed",
        "逆序" to "reverse",
        "时间特效" to "time_effect",
        "相机" to "camera",
        "灯光" to "light",
        "隐藏" to "layer_visibility",
        "3D" to "layer_3d",
        "添加子层" to "add_sublayer",
        "设置子层时长" to "sublayer_duration",
        "工具" to "layer_tools",
        "子层控制" to "sublayer_control",
        "上个卡点" to "beat_navigation",
        "下个卡点" to "beat_navigation",
        "音乐特效" to "music_effect",
    )

    @JvmStatic
    fun trackLabel(layer: Layer?, label: String) {
        LABEL_FEATURES[label]?.let { startSession(layer, it) }
    }

    @JvmStatic
    fun trackActionCode(layer: Layer?, action: Int) {
        // Unlisted codes return without tracking, and 107 and 113 both mean color; of these, only
        // transform, mask and color can open a session.
        val feature = when (action) {
            101 -> "adjust"
            102 -> "transform"
            103 -> "mask"
            104 -> "effect"
            107, 113 -> "color"
            105 -> "flip"
            108 -> "text_edit"
            109 -> "text_properties"
            110 -> "text_style"
            111 -> "shape_edit"
            112 -> "replace_media"
            114 -> "gradient"
            115 -> "text_motion"
            else -> return
        }
        startSession(layer, feature)
    }

    @JvmStatic
    @Synchronized
    fun startSession(layer: Layer?, feature: String) {
        // A null layer sends nothing and leaves the current session as it was.
        if (layer == null) return
        val attributes = mapOf("tool" to feature, "layer_type" to layerTypeName(layer))
        ProductAnalytics.trackEvent("layer_feature_used", ProductAnalytics.newUuid(), attributes)
        val editor = ProductAnalytics.getCreationSessionId()
        // An uncommitted session of the same editor is cancelled as superseded; any other is
        // dropped silently by the reassignment below.
        currentSession?.let {
            if (it.editor == editor && !it.isCommitted) it.trace.finishWithReason("cancel", "superseded")
        }
        // Only features in FEATURE_NAMES open a session, and "color" only on a SolidLayer;
        // otherwise the current session becomes null while the usage event is still sent.
        currentSession = editor?.takeIf { feature in FEATURE_NAMES }
            ?.takeIf { feature != "color" || layer is SolidLayer }
            ?.let {
                // The session trace carries the same tool and layer_type attributes as the usage
                // event.
                EditSession(it, layer, feature, CreationAnalytics.startEditorTrace("layer", "total", it, attributes))
            }
    }

    @JvmStatic
    @Synchronized
    fun recordFeatureApplied(layer: Layer, feature: String, action: UserAction) {
        // Editor, the exact layer instance and feature must all match the current session, or the
        // call does nothing.
        val session = currentSession ?: return
        if (session.editor != ProductAnalytics.getCreationSessionId() ||
            session.layerRef.get() !== layer ||
            session.feature != feature
        ) return
        // The action is linked even when already committed, so each action applied in one session
        // maps to it, while modify, apply and success fire once.
        sessionsByAction[action] = session
        if (session.isCommitted) return
        session.isCommitted = true
        session.trace.emit("modify")
        session.trace.emit("apply")
        session.trace.finish("success")
    }

    @JvmStatic
    fun createRetainAction(manager: MyUndoManager): Runnable {
        val applied = manager.appliedActionsForAnalytics()
        val editor = ProductAnalytics.getCreationSessionId()
        val sessions = synchronized(this) {
            applied!!.mapNotNull { sessionsByAction[it] }.filter { it.editor == editor }.toSet()
        }
        // Sessions are looked up now; the Runnable emits retain whenever it runs, even after the
        // editor changes.
        return Runnable { retainSessions(sessions) }
    }

    @JvmStatic
    @Synchronized
    fun cancelFeatureSession(layer: Layer, feature: String) {
        val session = currentSession ?: return
        // Only a full match clears the session; a committed one is cleared without a cancel event.
        if (session.editor == ProductAnalytics.getCreationSessionId() && session.layerRef.get() === layer && session.feature == feature) {
            currentSession = null
            if (!session.isCommitted) session.trace.finishWithReason("cancel", "no_change")
        }
    }

    @Synchronized
    private fun retainSessions(sessions: Set<EditSession>) {
        sessions.forEach {
            // Retain fires at most once per session, however many retain actions include it.
            if (!it.isRetained) {
                it.isRetained = true
                it.trace.emit("retain")
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun recordUndo(action: UserAction) {
        // A registered trace gets undo on every call, but the session trace only once.
        tracesByAction[action]?.emit("undo")
        val session = sessionsByAction[action]
        if (session == null || session.isUndone) return
        session.isUndone = true
        session.trace.emit("undo")
    }

    @JvmStatic
    fun layerTypeName(layer: Layer): String = when (layer.getLayerType()) {
        Layer.LayerType.Text -> "text"
        Layer.LayerType.PreComp -> "precomp"
        Layer.LayerType.Solid -> "solid"
        Layer.LayerType.Null -> "null"
        Layer.LayerType.Shape -> "shape"
        Layer.LayerType.Adjust -> "adjust"
        Layer.LayerType.Camera -> "camera"
        Layer.LayerType.Scene3D -> "scene3d"
        Layer.LayerType.Transition -> "transition"
        Layer.LayerType.Pure3D -> "pure3d"
        Layer.LayerType.Particle -> "particle"
        // An ImageLayer reports "audio" when Pa() returns true; an exception from Pa() falls
        // back to "image".
        Layer.LayerType.Image -> if (layer is ImageLayer && runCatching { layer.isMusicLayer() }.getOrDefault(false)) "audio" else "image"
        else -> "unknown"
    }

    /**
     * One feature edit on one layer; the flags keep commit, undo and retain events to one each.
     */
    private class EditSession(
        val editor: String,
        layer: Layer,
        val feature: String,
        val trace: OperationSpan,
    ) {
        /**
         * Weak so the session does not keep the layer reachable; once collected, the identity
         * checks no longer match.
         */
        val layerRef: WeakReference<Layer> = WeakReference(layer)
        var isCommitted = false
        var isUndone = false
        var isRetained = false
    }

    @Synchronized
    fun registerTrace(action: UserAction, trace: OperationSpan) {
        // A later registration for the same action replaces the earlier trace.
        tracesByAction[action] = trace
    }
}
