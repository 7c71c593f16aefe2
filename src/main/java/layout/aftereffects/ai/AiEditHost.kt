/*
 * Turns free-text prompts, structured suggestions and direct tool requests into edits on the
 * composition scope this host was created for. Each request goes through a parser to an AiIntent,
 * is checked against the live editor, and is handed to one of five sessions (motion, timeline,
 * attribute, layer, structural) that share the root undo history and three callbacks: a
 * main-thread check, a token refresher and an editor-current check. buildContext produces a
 * snapshot of targets, attributes and a SHA-256 fingerprint, and applySuggestion accepts a
 * suggestion only while the token, selection version, fingerprint and playhead still match that
 * snapshot. Every public entry point expects the Android main thread.
 */
package layout.aftereffects.ai

import aimotion.AiIntent
import aimotion.AiIntentParser
import aimotion.MotionChannel
import aimotion.MotionSession
import aimotion.MotionSpec
import ai.edit.PropertyChannel
import ai.edit.TargetChannel
import android.os.Looper
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.model.layer.ShapeLayer
import com.google.gson.JsonArray
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionRecipe
import layout.ae.ai.motion.MotionRejected
import layout.ae.ai.motion.TargetKind
import layout.ae.ai.motion.TargetRef
import layout.ae.ui.EditorActivity
import model3d.MeshModel
import app.anim.LayerSelection
import app.anim.LayerTransform

class AiEditHost @JvmOverloads constructor(
    private val composition: LottieComposition,
    private val rootHistory: MyUndoManager,
    private val active: () -> Boolean,
    private val currentHistory: () -> MyUndoManager,
    private val previewRange: (Double, Double) -> Unit,
    private val revealProperty: (PropertyFocus) -> Unit,
    private val pausePreview: () -> Unit,
    layerBridge: AiLayerCallback? = null,
    groupBridge: LayerGrouperBridge? = null,
    private val openCutoutTool: (ImageLayer) -> Boolean = { false },
    private val projectEditor: EditorActivity? = null
) {
    // The composition scope is taken once here, so a host stays bound to the scope that was open
    // when it was built, and every layer lookup reads from it.
    private val scope = composition.getRootModel()
    // When false, project-level attributes and project tools are refused, and describeSelection
    // prefixes its label with the scope name.
    private val isRootEditor = composition.isActiveComposite(scope)
    // Stored so that refreshToken can tell when the value of M() has changed and issue a new
    // token.
    private var compositionId = composition.M()
    // Random token written into each context; isContextCurrent compares it with refreshToken, so a
    // context built before M() changed no longer matches.
    private var token = UUID.randomUUID().toString()
    // Maps the undo action of each applied compound plan to its preview range, in insertion order,
    // so Preview can replay the range of whichever recorded action is still on top of the root
    // history.
    private val appliedActions = LinkedHashMap<UserAction, Pair<Double, Double>>()
    // All five sessions get the same history and callbacks, so each one asks isEditorCurrent,
    // which also checks every other session's busy flag, before it changes anything.
    private val sessionController = MotionSession(
        rootHistory,
        ::ensureMainThread,
        ::refreshToken,
        ::isEditorCurrent
    )
    private val timeline = TimelineSession(
        rootHistory,
        ::ensureMainThread,
        ::refreshToken,
        ::isEditorCurrent
    )
    // Lists every animated attribute, keyed by id, in the scope; buildContext, fingerprinting and
    // attribute intents all read from it.
    private val attributeRegistry = AiAttributeRegistry(composition, projectEditor, scope)
    // Holds a value only when the layer bridge also implements ActionDispatcher. Otherwise edits
    // and compound steps run inline.
    private val previewBridge = layerBridge as? ActionDispatcher
    private val layerEdits = AiTransitionCatalogProvider(composition)
    private val transitionEdits = AiTransitionInspector(composition, layerEdits, scope)
    // Transition property edits go through invokeAction and flush the dispatcher through these two
    // lambdas, so they follow the same dispatch path as other edits.
    private val propertyEdits = AiTransitionEdits(
        composition,
        layerEdits,
        ::invokeAction,
        { previewBridge?.flush() },
        scope
    )
    private val attributeSession = AiEditSession(
        rootHistory,
        ::refreshToken,
        ::isEditorCurrent,
        ::ensureMainThread
    )
    // With no bridge given, layer edits fall back to a default callback built on the same
    // composition.
    private val layerSession = LayerSession(
        composition,
        rootHistory,
        ::ensureMainThread,
        ::refreshToken,
        ::isEditorCurrent,
        layerBridge ?: DefaultLayerCallback(composition)
    )
    private val structuralSession = StructuralSession(
        composition,
        rootHistory,
        ::ensureMainThread,
        ::refreshToken,
        ::isEditorCurrent,
        scope
    )
    private val groupEdits = AiGroupEdits(composition, groupBridge, scope)
    private val effectEdits = AiEffectEdits(composition, scope)
    // Counter raised once for each applyIntent call, including nested compound steps, and written
    // into each EditBatch.
    private var sequence = 0L
    // Selection version recorded after an attribute edit succeeds. Revise checks it before
    // changing a scene attribute.
    private var selectionVersion: Long? = null
    // Focus of the last applied edit. revealLastFocus reopens it after checking that it still
    // exists.
    private var lastFocus: PropertyFocus? = null
    // Set only by stopSession and never cleared, so after a SESSION_STOPPED response
    // isEditorCurrent stays false for the rest of this host's life.
    private var disposed = false

    fun topAction(): UserAction? = rootHistory.appliedTopForAnalytics()
    // Throws IllegalStateException off the main thread. Sessions get it as a callback so they fail
    // the same way.
    private fun ensureMainThread() = check(Looper.myLooper() == Looper.getMainLooper())
    // An edit counts as current only when the host is not disposed, no session is in the middle of
    // an apply, the composition is open and active, the scope is still active or a container, and
    // the current history is the root one. A call made while a session is busy therefore sees a
    // stale editor.
    private fun isEditorCurrent(): Boolean = !disposed &&
        !sessionController.isBusy() &&
        !timeline.isBusy() &&
        !attributeSession.isBusy() &&
        !layerSession.isBusy() &&
        !structuralSession.isBusy() &&
        composition.isOpen() &&
        active() &&
        composition.isActiveOrContainer(scope) &&
        currentHistory() === rootHistory

    // Keeps the token until M() returns a different value, then issues a new one. Calling it has a
    // side effect: every context built earlier stops matching.
    private fun refreshToken(): String {
        val compositionId = composition.M()
        if (this.compositionId != compositionId) {
            this.compositionId = compositionId
            token = UUID.randomUUID().toString()
        }
        return token
    }

    // Leaves the host permanently non-current and drops all session state, including the recorded
    // preview ranges.
    private fun stopSession() {
        disposed = true
        clearAllSessions()
    }

    // Gives one of three labels for zero, one or several selected layers in this scope. A nested
    // scope prefixes the label with its own name.
    fun describeSelection(): String {
        val layers = filterSelectedLayers()
        return when (layers.size) {
            0 -> "未选图层 · 按指令定位"
            1 -> "当前图层：${layers.single().name}"
            else -> "已选 ${layers.size} 个图层"
        }.let { label -> if (isRootEditor) label else "${scope.name} · $label" }
    }

    // Keeps only the globally selected layers that belong to the given list (the whole scope by
    // default), in the order of the global selection. Selected layers in other compositions are
    // ignored.
    private fun filterSelectedLayers(layers: List<Layer> = getLayers()): List<Layer> {
        val selected = LayerSelection.getInstance().getSelectedLayers().toList()
        return selected.filter { layer -> layer in layers }
    }

    private fun getLayers(): List<Layer> = scope.xc().toList()
    // Despite its name, this checks only that the composition is open and that the layer is still
    // in this scope, by identity. Channels use it as their liveness test.
    private fun isLayerSelected(layer: Layer): Boolean = composition.isOpen() &&
        getLayers().any { it === layer }

    // A resource id such as "layer:7/path:2" gives the layer id "layer:7". If both ids are given
    // they must agree, or target_mismatch is raised. If both are null the selection must hold
    // exactly one layer. Any result other than a single match raises select_one_layer.
    private fun resolveLayer(targetId: String?, resourceId: String?): Layer {
        val resourceLayerId = resourceId?.substringBefore("/")
        if (targetId != null && resourceLayerId != null && targetId != resourceLayerId) {
            throw MotionRejected("target_mismatch")
        }
        val resolvedId = targetId ?: resourceLayerId
        val matches = if (resolvedId == null) {
            filterSelectedLayers()
        } else {
            getLayers().filter { "layer:${it.getLayerId()}" == resolvedId }
        }
        if (matches.size != 1) throw MotionRejected("select_one_layer")
        return matches.single()
    }

    private fun invokeAction(action: () -> Unit) {
        // Runs the action through the preview dispatcher when there is one, otherwise calls it
        // directly.
        previewBridge?.dispatch(action) ?: action()
    }

    // Parsers are tried in a fixed order: subtitle timing, attribute setting, contextual intent,
    // then the general text parser. The first that recognises the text wins. A rejection during
    // normalisation becomes NEEDS_CLARIFICATION carrying its code.
    fun applyNaturalLanguage(text: String): AiEditResult {
        ensureMainThread()
        val normalized = try {
            AiPromptNormalizer.normalize(text)
        } catch (exception: MotionRejected) {
            return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, exception.code)
        }
        val setting = AiSubtitleTimingIntent.parse(normalized) ?: AiAttributeSetting.parse(normalized)
        if (setting != null) {
            return applyAttributeSetting(setting, normalized)
        }
        AiContextualIntent.parse(normalized)?.let { intent ->
            return applyDirectIntent(intent, normalized)
        }
        val intent = AiIntentParser.parseText(normalized)
            ?: return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "unsupported_instruction")
        return applyIntent(intent, normalized)
    }

    // A path that starts with "project/" ignores the selection and needs the root editor. Any
    // other path must resolve to exactly one attribute, on the single selected layer or, with
    // nothing selected, anywhere in the scope.
    fun applyAttributeSetting(setting: AiAttributeSetting, prompt: String): AiEditResult {
        ensureMainThread()
        if (!isEditorCurrent()) return AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
        val projectAttribute = setting.path.startsWith("project/")
        if (projectAttribute && !isRootEditor) {
            return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "root_editor_required")
        }
        pausePreview()
        // Read after pausePreview, so the targets are filtered against the selection as it stands
        // once the preview has stopped.
        val selectedLayers = filterSelectedLayers()
        val targets = attributeRegistry.entries().filter { target ->
            target.id.endsWith("/attribute:${setting.path}") && (
                projectAttribute || selectedLayers.isEmpty() || target.layer in selectedLayers
            )
        }
        // Two selected layers give select_one_layer even when only one of them carries the
        // attribute. No match with at most one layer selected gives no_matching_target.
        val target = targets.singleOrNull()?.takeIf { projectAttribute || selectedLayers.size <= 1 }
            ?: return AiEditResult(
                AiEditStatus.NEEDS_CLARIFICATION,
                if (targets.size > 1 || selectedLayers.size > 1) "select_one_layer" else "no_matching_target"
            )
        val value = if (setting.isCanvasSize) {
            val values = setting.value.asJsonArray
            val width = values[0].asInt
            val height = values[1].asInt
            if (width <= 0 || height <= 0) {
                return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "attribute_invalid_value")
            }
            // Scale the requested aspect so its longer side matches the current canvas.
            val videoSize = composition.getSize()
            // Example: on a 1920x1080 canvas a 9x16 request gives factor 1920/16 = 120 and a
            // result of 1080x1920. A 1x1 request gives 1920x1920. Math.rint rounds halves to the
            // nearest even integer.
            val factor = max(videoSize.width, videoSize.height).toDouble() / max(width, height)
            JsonArray().also {
                it.add(Math.rint(width * factor).toInt())
                it.add(Math.rint(height * factor).toInt())
            }
        } else {
            setting.value
        }
        val intent = AiIntent.Attribute(
            AiAttributeChange(
                target = target.id,
                operation = AiAttributeOperation.SET,
                value = value
            )
        )
        // The setting becomes an Attribute intent so that it shares applyIntent's session
        // handling, undo and focus tracking.
        return applyIntent(intent, prompt)
    }

    fun applyDirectIntent(intent: AiContextualIntent, prompt: String): AiEditResult {
        ensureMainThread()
        if (!isEditorCurrent()) return AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
        return try {
            // The contextual intent is resolved against a freshly built context, which also pauses
            // the preview. A rejection from resolve becomes NEEDS_CLARIFICATION. A
            // ConcurrentModificationException while the context is built is treated as a changed
            // editor.
            applyIntent(intent.resolve(buildContext(prompt)), prompt)
        } catch (exception: MotionRejected) {
            AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, exception.code)
        } catch (_: ConcurrentModificationException) {
            AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
        }
    }

    fun applySuggestion(context: AiEditContext, suggestion: String): AiEditResult {
        ensureMainThread()
        // The suggestion is accepted only if everything captured in the context still holds: the
        // token, the selection version, the fingerprint and then the playhead. Any mismatch falls
        // through to STALE_CONTEXT.
        if (isContextCurrent(context) && context.selectionVersion == LayerSelection.getInstance().getVersion()) {
            val fingerprint = try {
                // A concurrent change while the fingerprint is hashed yields null, which cannot
                // equal the stored fingerprint and so counts as stale.
                computeFingerprint()
            } catch (_: ConcurrentModificationException) {
                null
            }
            if (context.fingerprint == fingerprint) {
                val playhead = context.playheadMs
                // A context with no playhead always passes this test. Otherwise the playhead must
                // lie within half a frame of the current time. With 40-unit frames and a stored
                // playhead of 1000, a current time of 1015 passes and 1030 is stale.
                if (playhead == null || !(abs(playhead.toDouble() - composition.getCurrentTime()) > composition.getFrameDuration() / 2)) {
                    return try {
                        // The suggestion is parsed, then checked against the ids recorded in the
                        // context before anything is applied, so a suggestion that names targets
                        // missing from the context is rejected without editing.
                        val intent = AiIntentParser.parseSuggestion(suggestion)
                        validateIntent(context, intent)
                        applyIntent(intent, suggestion)
                    } catch (rejected: MotionRejected) {
                        AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, rejected.code)
                    }
                }
            }
        }
        return AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
    }

    // Pauses the preview, then describes the editable state for a model prompt. Attributes,
    // channel targets, layer targets and an optional scene target are ranked against the prompt
    // and capped. The result also carries the token, selection version and fingerprint that
    // applySuggestion checks later.
    @JvmOverloads
    fun buildContext(prompt: String = ""): AiEditContext {
        ensureMainThread()
        pausePreview()
        val selected = filterSelectedLayers()
        val entries = attributeRegistry.entries()
        // Higher rank first: the attribute being revised, then name and label matches, project settings, selection.
        val attributeRank = { entry: AnimatedAttribute ->
            when {
                // Example: for the prompt "fade Logo opacity", an entry named "Opacity" on a layer
                // named "Logo" ranks 5. The same entry on a selected layer with another name ranks
                // 4. An unselected non-project entry whose names do not match ranks 0.
                entry.id == attributeSession.currentBinding()?.id -> 6
                matchesName(prompt, entry.layer.name) && matchesLabel(prompt, entry.name) -> 5
                entry.layer in selected && matchesLabel(prompt, entry.name) -> 4
                matchesLabel(prompt, entry.name) -> 3
                entry.id.contains("/attribute:project/") -> 2
                entry.layer in selected -> 1
                else -> 0
            }
        }
        // Sorted in descending rank. Kotlin's sortedWith is stable, so entries of equal rank keep
        // the registry order.
        val attributes = entries
            .sortedWith { left, right -> compareValues(attributeRank(right), attributeRank(left)) }
            .map { it.summary(composition.getCurrentTime()) }
        val channelTargets = TargetKind.entries.flatMap { channelsFor(it) }.map { channel ->
            val model = channel.model
            // An empty name from r() falls back to the layer name.
            val name = model?.r()?.takeIf { it.isNotEmpty() } ?: channel.layer.name
            // A channel counts as selected when its layer is selected and it is either
            // layer-level, on a 3D layer with no model selected, or itself the selected model.
            val isSelected = channel.layer in selected && (
                model == null || (channel.layer as? Pure3DLayer)?.ga()?.none { it.E() } == true || model.E()
            )
            AiTargetSummary(
                channel.target,
                name,
                isSelected,
                channel.layer.getInPoint(),
                channel.layer.getEndTime(),
                if (model == null) AiProperty.entries else listOf(AiProperty.POSITION, AiProperty.SCALE, AiProperty.ROTATION),
                propertyValues(channel.layer, model)
            )
        }
        val sceneLayer: Layer? = scope.Ic().takeIf { isRootEditor }
        // Image and text layers are left out here because the IMAGE and TITLE channel targets
        // above already stand for them. The scene layer gets its own entry below.
        val layerTargets = getLayers().filter { layer ->
            layer !== sceneLayer && layer.getLayerType() !in listOf(Layer.LayerType.Image, Layer.LayerType.Text)
        }.map { layer ->
            AiTargetSummary(
                TargetRef("layer:${layer.getLayerId()}", TargetKind.LAYER),
                layer.name,
                layer in selected,
                layer.getInPoint(),
                layer.getEndTime(),
                AiProperty.entries,
                propertyValues(layer, null)
            )
        }
        // The scene target appears only in the root editor, and only when the scene layer carries
        // at least one attribute. Its end time is at least the frame duration and never below 1.0.
        val sceneTargets = if (sceneLayer != null && entries.any { it.layer === sceneLayer }) {
            val end = max(composition.O(), max(composition.getFrameDuration(), 1.0))
            listOf(
                AiTargetSummary(
                    TargetRef("layer:${sceneLayer.getLayerId()}", TargetKind.LAYER),
                    "3D场景与工程设置",
                    false,
                    0.0,
                    end
                )
            )
        } else {
            emptyList()
        }
        // Targets whose name matches the prompt move to the front, except the scene target. Stable
        // sorting keeps channel, layer, scene order within each group, and at most 64 targets are
        // kept.
        val targets = (channelTargets + layerTargets + sceneTargets)
            .sortedWith(compareByDescending<AiTargetSummary> { summary ->
                summary !in sceneTargets && matchesLabel(prompt, summary.name)
            })
            .take(64)
        // The token is refreshed before the fingerprint is hashed, so both describe the same state
        // of M().
        val contextToken = refreshToken()
        val version = LayerSelection.getInstance().getVersion()
        val fingerprint = computeFingerprint()
        // Names are cut to 96 characters. The ids in the full targets list are unchanged, so
        // visibleIds and the geometry below see the same targets.
        val targetSummaries = targets.map { it.copy(name = it.name.take(96)) }
        // The last motion is reported only while no other session is active, matching
        // validateMotionTarget, which rejects motion revisions in that case.
        val motion = if (!timeline.isActive() && !attributeSession.isActive() && !layerSession.isActive() &&
            !structuralSession.isActive()
        ) {
            sessionController.lastMotion()?.let { AiMotionSummary(it) }
        } else {
            null
        }
        val playhead = composition.getCurrentTime()
        val timelineSummary = if (timeline.isActive()) {
            val layer = timeline.currentLayer()
            val range = if (layer != null) timeline.previewRange() else null
            // A timeline summary needs both a current layer and a preview range, otherwise it is
            // left null.
            if (layer != null && range != null) {
                AiTimelineSummary("layer:${layer.getLayerId()}", timeline.currentOperation()!!, range.first, range.second)
            } else {
                null
            }
        } else {
            null
        }
        val revisedAttribute = if (attributeSession.isActive()) {
            attributeSession.currentBinding()?.let {
                it.summarize(composition.getCurrentTime()).copy(revising = attributeSession.isRevising())
            }
        } else {
            null
        }
        val context = AiEditContext(
            contextToken,
            version,
            fingerprint,
            targetSummaries,
            motion,
            playhead,
            timelineSummary,
            emptyList(),
            revisedAttribute
        )
        val visibleIds = targets.map { it.target.id }.toSet()
        // Path and mask geometry is collected only for layers that made it into the capped target
        // list, with selected layers first.
        val (paths, masks) = AiContextBuilder.geometry(
            getLayers().filter { "layer:${it.getLayerId()}" in visibleIds }
                .sortedWith(compareByDescending<Layer> { it in selected }),
            attributes
        )
        val transitionLayers = transitionEdits.transitionLayers()
        val withTransitions = context.copy(
            transitionLayers = transitionLayers,
            transitions = transitionEdits.transitions(),
            transitionCatalog = if (transitionLayers.isEmpty()) emptyList() else layerEdits.transitionCatalog()
        )
        return AiContextBuilder.complete(
            withTransitions,
            attributes,
            paths,
            masks,
            groupEdits.summaries(),
            effectEdits.summaries(visibleIds),
            AiEffectCatalog.summaries(composition.e)
        )
    }

    // Calling this can rotate the token, since refreshToken issues a new one whenever M() has
    // changed.
    fun isContextCurrent(context: AiEditContext): Boolean {
        ensureMainThread()
        return isEditorCurrent() && context.token == refreshToken()
    }

    // isEditorCurrent is checked again after pausePreview because pausing can change the editor
    // state. The returned snapshot stays valid only while the editor is current and M() returns
    // the value read here.
    fun createLayerEditSnapshot(): AiLayerEditSnapshot? {
        ensureMainThread()
        if (!isEditorCurrent()) return null
        pausePreview()
        if (!isEditorCurrent()) return null
        val compositionVersion = composition.M()
        val layers = getLayers()
        return AiLayerEditSnapshot(
            composition,
            scope,
            rootHistory,
            layers,
            filterSelectedLayers(layers)
        ) { isEditorCurrent() && composition.M() == compositionVersion }
    }

    // Candidates are image layers of this scope, taken from the raw selection or from every layer
    // when nothing is selected, whose media is present and available and for which Pa() is false.
    // A layer counts as video when Qa() is true or its media has more than one frame.
    fun openCutout(intent: AiCutoutIntent): AiEditResult {
        ensureMainThread()
        if (!isEditorCurrent()) return AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
        if (!isRootEditor) return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "root_editor_required")
        if (rootHistory.hasOpenGroup()) return AiEditResult(AiEditStatus.GROUP_ACTIVE)
        val layers = getLayers()
        val selected = LayerSelection.getInstance().getSelectedLayers().toList()
        val candidates = (if (selected.isEmpty()) layers else selected).filterIsInstance<ImageLayer>().filter { layer ->
            val media = layer.getAudioResource()
            if (layer in layers && media != null && !layer.Pa() && !media.status().isUnavailable()) {
                val isVideo = layer.Qa() || media.frameCount() > 1L
                when (intent) {
                    AiCutoutIntent.ANY -> true
                    AiCutoutIntent.IMAGE -> !isVideo
                    AiCutoutIntent.VIDEO -> isVideo
                }
            } else {
                false
            }
        }
        val target = candidates.singleOrNull()
        // Exactly one candidate and at most one selected layer are needed. An exception from the
        // tool is reported like a refusal, as cutout_unavailable.
        if (selected.size <= 1 && target != null) {
            pausePreview()
            val opened = try {
                openCutoutTool(target)
            } catch (_: Exception) {
                false
            }
            return if (opened) {
                AiEditResult(AiEditStatus.TOOL_OPENED, "cutout_opened")
            } else {
                AiEditResult(AiEditStatus.FAILED, "cutout_unavailable")
            }
        }
        return AiEditResult(
            AiEditStatus.NEEDS_CLARIFICATION,
            if (intent == AiCutoutIntent.VIDEO) "cutout_select_video" else "cutout_select_media"
        )
    }

    // Project tools skip layer resolution and open with a null layer. Layer tools need exactly one
    // supporting layer, taken from the selection or, with nothing selected, from the whole scope.
    fun openNativeTool(tool: AiNativeEditorTool): AiEditResult {
        ensureMainThread()
        if (!isEditorCurrent()) return AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
        if (!isRootEditor && tool.isProjectTool) {
            return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "root_editor_required")
        }
        if (rootHistory.hasOpenGroup()) return AiEditResult(AiEditStatus.GROUP_ACTIVE)
        val editor = projectEditor ?: return AiEditResult(AiEditStatus.FAILED, "native_tool_unavailable")
        var layer: Layer? = null
        if (!tool.isProjectTool) {
            val selected = filterSelectedLayers()
            val supported = (if (selected.isEmpty()) getLayers() else selected).filter { tool.supports(it) }
            // Several selected layers are refused even if only one of them supports the tool.
            if (selected.size > 1 || supported.size > 1) {
                return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "select_one_layer")
            }
            layer = supported.singleOrNull()
                ?: return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "no_matching_target")
        }
        pausePreview()
        return try {
            if (tool.open(editor, layer)) {
                AiEditResult(AiEditStatus.TOOL_OPENED, "native_tool_opened")
            } else {
                AiEditResult(AiEditStatus.FAILED, "native_tool_unavailable")
            }
        } catch (_: Exception) {
            AiEditResult(AiEditStatus.FAILED, "native_tool_unavailable")
        }
    }

    // Checks run in priority order: editor unavailable, no selection, several layers, a layer
    // without a readable name, an active attribute binding on this layer, a revisable
    // multi-segment motion on this layer, and finally the generic hint for the layer.
    fun hint(): String {
        ensureMainThread()
        if (!isEditorCurrent()) return string(R.string.ai_editor_hint_unavailable)
        val selected = filterSelectedLayers()
        if (selected.isEmpty()) return string(R.string.ai_editor_hint_select)
        if (selected.size != 1) return string(R.string.ai_editor_hint_multiple)
        val layer = selected.single()
        if (!AiHintBuilder.hasReadableName(layer)) return string(R.string.ai_editor_hint_name)
        val entry = attributeSession.currentBinding()
        // The attribute hint is used only when the binding is alive, sits on the selected layer,
        // and matches the selected model if one is selected. It offers keyframe wording when the
        // attribute has an animatable value and is animated.
        if (attributeSession.isActive() && entry != null && entry.layer === layer && entry.alive() &&
            isModelSelectionFor(layer, entry.id)
        ) {
            if (attributeSession.isRevising()) return string(R.string.ai_editor_hint_revise)
            return string(
                if (entry.animatableValue != null && entry.isAnimated) {
                    R.string.ai_editor_hint_attribute_keys
                } else {
                    R.string.ai_editor_hint_attribute
                },
                entry.name
            )
        }
        val recentId = sessionController.lastTarget()?.id
        if (sessionController.canRevise()) {
            val motion = sessionController.lastMotion()
            // A revise hint for motion needs more than one segment and a last target that is this
            // layer or lies under it.
            if (motion != null && motion.segments.size > 1 && recentId != null &&
                (recentId == "layer:${layer.getLayerId()}" || recentId.startsWith("layer:${layer.getLayerId()}/")) &&
                isModelSelectionFor(layer, recentId)
            ) {
                return string(R.string.ai_editor_hint_revise)
            }
        }
        return AiHintBuilder.hint(layer, groupEdits, effectEdits, scope)
    }

    // Returns false without revealing anything when the stored focus points at something gone: a
    // missing attribute, a layer no longer in scope, or a model for which ba() is not true. Mask,
    // path and effect parts that have vanished are dropped by normalizeFocus first.
    fun revealLastFocus(): Boolean {
        ensureMainThread()
        if (!isEditorCurrent()) return false
        val focus = lastFocus?.let { normalizeFocus(it) } ?: return false
        val attributeId = focus.attributeId
        val missing = if (attributeId != null) {
            val entry = attributeRegistry.find(attributeId)
            !(entry != null && entry.alive())
        } else {
            getLayers().none { it === focus.layer }
        }
        if (missing) return false
        val model = focus.model
        if (model != null && (focus.layer as? Pure3DLayer)?.ba(model) != true) return false
        revealProperty(focus)
        return true
    }

    // Resources are read through the composition's field e, with format arguments passed on.
    private fun string(resId: Int, vararg args: Any?): String = composition.e.getString(resId, *args)

    // With one model of the layer selected, the target id must point at that model.
    private fun isModelSelectionFor(layer: Layer, id: String): Boolean {
        // With no 3D models, or none selected, any id passes. With several models selected no id
        // passes. Example: with only model "m3" selected, "layer:1/model:m3/property:SCALE" and
        // "layer:1/model:m3" pass, "layer:1" fails.
        val selectedModels = (layer as? Pure3DLayer)?.ga()?.filter { it.E() }
        if (selectedModels != null && selectedModels.isNotEmpty()) {
            val model = selectedModels.singleOrNull()
            if (model == null || !id.contains("/model:${model.m()}/") && !id.endsWith("/model:${model.m()}")) {
                return false
            }
        }
        return true
    }

    // Checks that each id named by an intent is present in the context the suggestion was built
    // from. The first failure throws MotionRejected. Intents with no listed ids pass.
    private fun validateIntent(context: AiEditContext, intent: AiIntent) {
        when (intent) {
            is AiIntent.Compound -> {
                try {
                    // Any failure inside the compound validator is reported as the single code
                    // invalid_suggestion.
                    CompoundValidator.validate(intent, context)
                } catch (_: Exception) {
                    throw MotionRejected("invalid_suggestion")
                }
                // Steps that reference results of earlier steps can only be checked while applying.
                val concreteSteps = intent.steps.filter { step ->
                    CompoundValidator.references(step.payload).none { it.second.startsWith('$') }
                }
                for (step in concreteSteps) {
                    val nested = AiIntentParser.parseSuggestion(step.payload.toString())
                    if (nested is AiIntent.Transition) {
                        // Transitions inside a plan are checked only for known ids. Earlier steps
                        // may change which transitions exist, so the add, update and remove state
                        // is not checked here.
                        validateTransition(context, nested.transition, false)
                        continue
                    }
                    validateIntent(context, nested)
                }
            }
            is AiIntent.Attribute -> requireStructuralTarget(context.attributes.any { it.id == intent.change.target })
            is AiIntent.PathEdit -> {
                requireKnownTarget(context, intent.targetId)
                if (intent.edit.operation != AiPathOperation.CREATE) {
                    requireStructuralTarget(context.paths.any { it.id == intent.edit.pathId && it.editable })
                }
            }
            is AiIntent.MaskEdit -> {
                requireKnownTarget(context, intent.targetId)
                if (intent.edit.operation != AiPathOperation.CREATE) {
                    requireStructuralTarget(context.masks.any { it.id == intent.edit.maskId && it.editable })
                }
            }
            is AiIntent.GroupEdit -> {
                val edit = intent.edit
                if (edit.operation != AiGroupOperation.GROUP) {
                    // Ungroup-style operations fall back to the single selected layer and return
                    // early. Only GROUP goes on to check its listed layer ids.
                    val targetId = edit.targetId ?: filterSelectedLayers().singleOrNull()?.let { "layer:${it.getLayerId()}" }
                    requireStructuralTarget(context.groups.any { it.targetId == targetId && it.editable })
                    return
                }
                edit.layerIds?.forEach { requireKnownTarget(context, it) }
            }
            is AiIntent.EffectEdit -> {
                val edit = intent.edit
                requireKnownTarget(context, edit.targetId)
                // ADD must name a catalog entry. Every other operation must name an existing
                // effect.
                if (edit.operation == AiEffectOperation.ADD) {
                    requireStructuralTarget(context.effectCatalog.any { it.id == edit.catalogId })
                } else {
                    requireStructuralTarget(context.effects.any { it.id == edit.effectId })
                }
            }
            is AiIntent.Transition -> validateTransition(context, intent.transition, true)
            else -> Unit
        }
    }

    private fun requireStructuralTarget(found: Boolean) {
        if (!found) throw MotionRejected("unknown_structural_target")
    }

    // A null id passes, because the applying code then resolves the target from the selection.
    private fun requireKnownTarget(context: AiEditContext, targetId: String?) {
        if (targetId != null) {
            requireStructuralTarget(context.targets.any { it.target.id == targetId })
        }
    }

    private fun requireTransition(available: Boolean) {
        if (!available) throw MotionRejected("transition_not_available")
    }

    // Both the transition layer and any next layer must be IMAGE targets in the context. With
    // checkState, ADD needs no current transition, and any other operation except REMOVE needs
    // one. The next target, from the intent or inherited from the current transition, must be
    // listed as eligible for that layer. REMOVE needs only an existing transition.
    private fun validateTransition(context: AiEditContext, intent: AiTransitionIntent, checkState: Boolean) {
        requireTransition(context.targets.any {
            it.target.id == intent.targetId && it.target.kind == TargetKind.IMAGE
        })
        intent.nextTargetId?.let { next ->
            requireTransition(context.targets.any { it.target.id == next && it.target.kind == TargetKind.IMAGE })
        }
        intent.catalogId?.let { id ->
            requireTransition(context.transitionCatalog.any { it.id == id })
        }
        if (!checkState) return
        val current = context.transitions.singleOrNull { it.targetId == intent.targetId }
        if (intent.operation == AiTransitionOperation.REMOVE) {
            requireTransition(current != null)
            return
        }
        requireTransition(if (intent.operation == AiTransitionOperation.ADD) current == null else current != null)
        val layer = context.transitionLayers.singleOrNull { it.targetId == intent.targetId }
        val nextTargetId = intent.nextTargetId ?: current?.nextTargetId
        requireTransition(layer != null && layer.eligible && layer.nextTargetIds.any { it == nextTargetId })
    }

    // The active session with the highest priority decides the focus: structural, then attribute,
    // layer, timeline. Only when none is active does the last motion channel decide.
    private fun currentFocus(): PropertyFocus? {
        if (structuralSession.isActive()) return structuralSession.focus()
        if (attributeSession.isActive()) {
            val selected = attributeSession.currentBinding() ?: return null
            return PropertyFocus(selected.layer, null, AiProperty.POSITION, null, selected.id)
        }
        if (layerSession.isActive()) {
            val layer = layerSession.currentLayer() ?: return null
            return PropertyFocus(layer, null, AiProperty.POSITION)
        }
        if (timeline.isActive()) {
            val layer = timeline.currentLayer() ?: return null
            return PropertyFocus(layer, null, AiProperty.POSITION, timeline.currentOperation())
        }
        return channelFocus(sessionController.lastChannel())
    }

    private fun channelFocus(channel: MotionChannel?): PropertyFocus? {
        return when (channel) {
            is PropertyChannel -> PropertyFocus(channel.layer, channel.model, channel.property)
            is TargetChannel -> PropertyFocus(
                channel.layer,
                channel.model,
                when (channel.target.kind) {
                    // Target channels have no property of their own, so a representative one is
                    // chosen by kind: scale for images, opacity for titles, rotation otherwise.
                    TargetKind.IMAGE -> AiProperty.SCALE
                    TargetKind.TITLE -> AiProperty.OPACITY
                    else -> AiProperty.ROTATION
                }
            )
            else -> null
        }
    }

    // A motion revision or adjustment needs no other session to be active and at most one selected
    // layer. If one layer is selected, the last motion target must be that layer or lie under it.
    private fun validateMotionTarget() {
        val selected = filterSelectedLayers()
        if (selected.size > 1) throw MotionRejected("select_one_layer")
        if (timeline.isActive() || attributeSession.isActive() || layerSession.isActive() || structuralSession.isActive()) {
            throw MotionRejected("no_recent_motion")
        }
        val recent = sessionController.lastTarget()
        val layerMismatch = selected.size == 1 && recent != null &&
            !recent.id.startsWith("layer:${selected.single().getLayerId()}/") &&
            recent.id != "layer:${selected.single().getLayerId()}"
        if (layerMismatch) throw MotionRejected("select_previous_target")
    }

    // Central dispatcher for every intent, including compound steps, which arrive here again
    // through applyCompound. Rejections become NEEDS_CLARIFICATION with their code and any other
    // exception becomes FAILED, so this method does not throw. Afterwards it may stop the host,
    // update lastFocus and record an undo.
    private fun applyIntent(intent: AiIntent, payload: String): AiEditResult {
        if (!isEditorCurrent()) return AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed")
        val batchId = UUID.randomUUID().toString()
        val sequence = ++this.sequence
        val contextToken = refreshToken()
        val batch = EditBatch(batchId, sequence, contextToken, payload)
        // Captured before applying because an undo can end the session whose focus it would report
        // afterwards.
        val focusBefore = currentFocus()
        val response = try {
            when (intent) {
                is AiIntent.Compound -> applyCompound(intent)
                AiIntent.Undo -> {
                    val result = when {
                        // Undo goes to the first active session in this order. Redo below asks
                        // canRedo in the same order, so it can reach a session that is no longer
                        // active.
                        structuralSession.isActive() -> structuralSession.undo()
                        layerSession.isActive() -> layerSession.undo()
                        attributeSession.isActive() -> attributeSession.undo()
                        timeline.isActive() -> timeline.undo()
                        else -> sessionController.undo()
                    }
                    if (result.status == AiEditStatus.APPLIED) result.copy(code = "undone") else result
                }
                AiIntent.Redo -> {
                    val result = when {
                        structuralSession.canRedo() -> structuralSession.redo()
                        layerSession.canRedo() -> layerSession.redo()
                        attributeSession.canRedo() -> attributeSession.redo()
                        timeline.canRedo() -> timeline.redo()
                        else -> sessionController.redo()
                    }
                    if (result.status == AiEditStatus.APPLIED) result.copy(code = "redone") else result
                }
                AiIntent.Preview -> {
                    // A range recorded for a compound plan wins, but only while its undo action is
                    // still the top of the root history. The most recently inserted match is used.
                    val recorded = appliedActions.entries.lastOrNull { rootHistory.isTopAction(it.key) }
                    val recordedRange = recorded?.value
                    if (recordedRange != null) {
                        previewRange(recordedRange.first, recordedRange.second)
                        return AiEditResult(AiEditStatus.PREVIEW_STARTED)
                    }
                    val sessionRange = when {
                        structuralSession.isActive() -> structuralSession.previewRange()
                        attributeSession.isActive() -> attributeSession.previewRange()
                        layerSession.isActive() -> layerSession.previewRange()
                        else -> null
                    }
                    if (sessionRange != null) {
                        previewRange(sessionRange.first, sessionRange.second)
                        return AiEditResult(AiEditStatus.PREVIEW_STARTED)
                    }
                    if (timeline.isActive()) {
                        val range = timeline.previewRange() ?: throw MotionRejected("no_recent_motion")
                        previewRange(range.first, range.second)
                        return AiEditResult(AiEditStatus.PREVIEW_STARTED)
                    }
                    val motion = sessionController.lastMotion() ?: throw MotionRejected("no_recent_motion")
                    // Falls back to the last motion, from the start of its first segment to its
                    // end.
                    previewRange(motion.segments.first().startMs, motion.endMs)
                    AiEditResult(AiEditStatus.PREVIEW_STARTED, null, motion)
                }
                is AiIntent.PathEdit -> structuralSession.apply(batch) {
                    // A path edit is rejected unless the resolved layer is a shape layer.
                    val layer = resolveLayer(intent.targetId, intent.edit.pathId) as? ShapeLayer
                        ?: throw MotionRejected("path_layer_required")
                    AiPathMaskEdits.editPath(layer, intent.edit, scope)
                }
                is AiIntent.MaskEdit -> structuralSession.apply(batch) {
                    AiPathMaskEdits.editMask(resolveLayer(intent.targetId, intent.edit.maskId), intent.edit, scope)
                }
                is AiIntent.GroupEdit -> structuralSession.apply(batch) {
                    groupEdits.apply(intent.edit)
                }
                is AiIntent.EffectEdit -> structuralSession.apply(batch) {
                    val edit = intent.edit
                    effectEdits.apply(
                        if (edit.operation == AiEffectOperation.ADD && edit.targetId == null) {
                            // An ADD with no target is pinned to the single selected layer before
                            // it reaches the effect edits.
                            edit.copy(targetId = "layer:${resolveLayer(null, null).getLayerId()}")
                        } else {
                            edit
                        }
                    )
                }
                is AiIntent.Transition -> synchronized(rootHistory) {
                    var result: AiEditResult? = null
                    val apply = {
                        result = structuralSession.apply(batch) { propertyEdits.apply(intent.transition) }
                    }
                    val bridge = previewBridge
                    if (bridge != null) {
                        bridge.dispatch { apply() }
                    } else {
                        apply()
                    }
                    checkNotNull(result)
                }
                is AiIntent.Attribute -> {
                    val entry = attributeRegistry.find(intent.change.target)
                        ?: throw MotionRejected("unknown_attribute")
                    val result = attributeSession.apply(batch, entry, intent.change, composition.getCurrentTime())
                    if (result.status == AiEditStatus.APPLIED) {
                        // The selection version at the time of the edit is stored so that a later
                        // revise of a scene attribute can check that the selection has not
                        // changed.
                        selectionVersion = LayerSelection.getInstance().getVersion()
                    }
                    result
                }
                is AiIntent.LayerEdit -> {
                    var edit = intent.edit
                    // Every operation except CREATE is pinned to the single selected layer when no
                    // target is given.
                    if (edit.operation != AiLayerOperation.CREATE && edit.targetId == null) {
                        val selected = filterSelectedLayers()
                        if (selected.size != 1) throw MotionRejected("select_one_layer")
                        edit = edit.copy(targetId = "layer:${selected.single().getLayerId()}")
                    }
                    var result = layerSession.apply(batch, edit)
                    if (result.status == AiEditStatus.APPLIED) {
                        // Example: a successful DELETE returns code "layer_delete", with the name
                        // of the session's current layer as subject.
                        val code = "layer_" + edit.operation.name.lowercase()
                        result = result.copy(code = code, subject = layerSession.currentLayer()?.name)
                    }
                    result
                }
                is AiIntent.Revise -> if (attributeSession.isActive()) {
                    val layer = attributeSession.currentBinding()?.layer
                    val sceneLayer: Layer? = scope.Ic().takeIf { isRootEditor }
                    // Scene attributes can only be revised while the selection is unchanged since the edit.
                    if (sceneLayer != null && layer === sceneLayer) {
                        val version = selectionVersion
                        if (version == null || version != LayerSelection.getInstance().getVersion()) {
                            throw MotionRejected("select_previous_target")
                        }
                    }
                    val selected = filterSelectedLayers()
                    // For non-scene layers the selection may be empty or the bound layer itself.
                    // Any other selection is refused.
                    if (layer !== sceneLayer) {
                        if (selected.size > 1) throw MotionRejected("select_previous_target")
                        val single = selected.singleOrNull()
                        if (single != null && single !== layer) throw MotionRejected("select_previous_target")
                    }
                    attributeSession.revise(batch, intent.change, composition.getCurrentTime())
                } else {
                    validateMotionTarget()
                    sessionController.revise(batch, intent.change)
                }
                is AiIntent.Timeline -> {
                    val targetId = intent.edit.targetId
                    val layers = if (targetId != null) {
                        getLayers().filter { "layer:${it.getLayerId()}" == targetId }
                    } else {
                        filterSelectedLayers()
                    }
                    if (layers.size != 1) {
                        // An empty match gives no_matching_target and several give
                        // select_one_layer.
                        throw MotionRejected(if (layers.isEmpty()) "no_matching_target" else "select_one_layer")
                    }
                    timeline.apply(batch, layers.single(), intent.edit)
                }
                is AiIntent.Adjust -> {
                    validateMotionTarget()
                    sessionController.adjust(batch, intent.change)
                }
                is AiIntent.PropertyMotion -> {
                    // The start defaults to the playhead clamped into the layer. With in-point 0,
                    // end 5000 and 40-unit frames, a playhead at 6000 starts at 4960. If the layer
                    // is shorter than one frame the clamp range is empty, coerceIn throws, and the
                    // edit reports operation_failed.
                    val channel = resolvePropertyChannel(intent.property, intent.targetId)
                    sessionController.apply(
                        batch,
                        channel,
                        MotionSpec(
                            MotionRecipe.PROPERTY,
                            intent.startMs ?: composition.getCurrentTime().coerceIn(
                                channel.layer.getInPoint(),
                                channel.layer.getEndTime() - composition.getFrameDuration()
                            ),
                            intent.durationMs,
                            easing = intent.easing,
                            property = intent.property,
                            fromValues = intent.fromValues,
                            toValues = intent.toValues
                        )
                    )
                }
                is AiIntent.Recipe -> {
                    // Each recipe maps to one target kind. PROPERTY maps to LAYER, for which
                    // channelsFor yields nothing, so it always ends in no_matching_target.
                    val kind = when (intent.spec.recipe) {
                        MotionRecipe.PUSH_IN -> TargetKind.IMAGE
                        MotionRecipe.FADE_IN -> TargetKind.TITLE
                        MotionRecipe.MODEL_SPIN -> TargetKind.MODEL
                        MotionRecipe.PROPERTY -> TargetKind.LAYER
                    }
                    var channels = channelsFor(kind)
                    val selected = filterSelectedLayers()
                    val targetId = intent.targetId
                    if (targetId != null) {
                        channels = channels.filter { it.target.id == targetId }
                    } else if (selected.isNotEmpty()) {
                        if (selected.size != 1) throw MotionRejected("select_one_layer")
                        val onLayer = channels.filter { it.layer === selected.single() }
                        // For model recipes the selected model is preferred, falling back to every
                        // model channel on the layer, which then has to be unique.
                        channels = if (kind == TargetKind.MODEL) {
                            onLayer.filter { it.model?.E() == true }.ifEmpty { onLayer }
                        } else {
                            onLayer
                        }
                    }
                    if (channels.size != 1) {
                        throw MotionRejected(if (channels.isEmpty()) "no_matching_target" else "ambiguous_target")
                    }
                    sessionController.apply(batch, channels.single(), intent.spec)
                }
            }
        } catch (exception: MotionRejected) {
            AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, exception.code)
        } catch (_: Exception) {
            AiEditResult(AiEditStatus.FAILED, "operation_failed")
        }
        // A stopped session disposes the host, so every later call reports a stale editor.
        if (response.status == AiEditStatus.SESSION_STOPPED) stopSession()
        if (response.status == AiEditStatus.APPLIED) {
            // Only applied edits move the focus. When the new focus is null the previous one is
            // kept.
            lastFocus = when (intent) {
                is AiIntent.Undo -> focusBefore ?: lastFocus
                else -> currentFocus() ?: lastFocus
            }
        }
        if (response.status == AiEditStatus.APPLIED && response.code == "undone") {
            ProductAnalytics.trackAiUndo()
        }
        return response
    }

    // The applier gets the root history, a per-step validate-then-apply callback, a snapshot
    // factory for rollback, a dispatcher and the editor-current check. Each step goes through
    // applyIntent again, so it gets its own sequence number and batch.
    private fun applyCompound(plan: AiIntent.Compound): AiEditResult {
        val result = CompoundApplier.apply(
            plan,
            rootHistory,
            ::topAction,
            { context: AiEditContext, step: AiIntent, payload: String ->
                validateIntent(context, step)
                applyIntent(step, payload)
            },
            {
                // Captures sessions, selection and focus so a failed plan can roll them back.
                val restores = listOf(
                    sessionController.snapshot(),
                    timeline.snapshot(),
                    attributeSession.snapshot(),
                    layerSession.snapshot(),
                    structuralSession.snapshot()
                )
                val selection = LayerSelection.getInstance().getSelectedLayers().toList()
                val focus = lastFocus
                val version = selectionVersion
                // On rollback each session is restored, the selection is rebuilt from layers still
                // in scope, and a stored selection version is replaced with the version after
                // reselection, so a later scene revise compares against the restored selection.
                val restore: () -> Unit = {
                    restores.forEach { it() }
                    val manager = LayerSelection.getInstance()
                    manager.clearSelection()
                    selection.filter { it in getLayers() }.forEach { manager.select(it) }
                    lastFocus = focus
                    selectionVersion = if (version == null) null else manager.getVersion()
                }
                restore
            },
            { action: Runnable ->
                val bridge = previewBridge
                if (bridge != null) {
                    bridge.dispatch { action.run() }
                } else {
                    action.run()
                }
            },
            ::isEditorCurrent
        )
        val applied = result.action
        val undoRange = result.range
        if (applied != null && undoRange != null) {
            appliedActions[applied] = undoRange
            // Example: with a max depth of 20 at most 20 ranges are kept, and the oldest inserted
            // is dropped first. Depth is clamped to 1..500.
            while (appliedActions.size > rootHistory.maxDepth.coerceIn(1, 500)) {
                appliedActions.remove(appliedActions.keys.first())
            }
        }
        // All five sessions are paused after every plan, whatever its result, so no session stays
        // active across a compound edit.
        sessionController.pause()
        timeline.pause()
        attributeSession.pause()
        layerSession.pause()
        structuralSession.pause()
        return result.result
    }

    // LAYER yields no channels, IMAGE one for each image layer, TITLE one for each text layer, and
    // MODEL one for each model returned by ga(). Each channel's liveness test checks that the
    // layer is still in this scope.
    private fun channelsFor(kind: TargetKind): List<TargetChannel> = getLayers().flatMap { layer ->
        val isAlive = { isLayerSelected(layer) }
        when (kind) {
            TargetKind.LAYER -> emptyList()
            TargetKind.IMAGE -> if (layer.getLayerType() == Layer.LayerType.Image) {
                listOf(TargetChannel(layer, kind, null, isAlive))
            } else {
                emptyList()
            }
            TargetKind.TITLE -> if (layer.getLayerType() == Layer.LayerType.Text) {
                listOf(TargetChannel(layer, kind, null, isAlive))
            } else {
                emptyList()
            }
            TargetKind.MODEL -> (layer as? Pure3DLayer)?.ga()?.map { model ->
                TargetChannel(layer, kind, model, isAlive)
            } ?: emptyList()
        }
    }

    // Each layer gets a layer-level channel and, except for OPACITY, one channel per model. An
    // explicit id matches a channel id directly or with its "/property:NAME" suffix removed. With
    // one selected layer its selected model wins over the layer channel. With nothing selected the
    // result is unique only when the scope holds a single layer.
    private fun resolvePropertyChannel(property: AiProperty, id: String?): PropertyChannel {
        val selected = filterSelectedLayers()
        if (selected.size > 1) throw MotionRejected("select_one_layer")
        val channels = getLayers().flatMap { layer ->
            val isAlive = { isLayerSelected(layer) }
            val modelChannels = if (property != AiProperty.OPACITY) {
                (layer as? Pure3DLayer)?.ga()?.map { model -> PropertyChannel(layer, property, model, isAlive) } ?: emptyList()
            } else {
                emptyList()
            }
            listOf(PropertyChannel(layer, property, null, isAlive)) + modelChannels
        }
        val matches = when {
            id != null -> channels.filter {
                it.target.id == id || it.target.id.removeSuffix("/property:${property.name}") == id
            }
            selected.size == 1 -> channels.filter { it.layer === selected.single() && it.model?.E() == true }
                .ifEmpty { channels.filter { it.layer === selected.single() && it.model == null } }
            else -> channels.filter { it.model == null }
        }
        if (matches.size != 1) {
            throw MotionRejected(if (matches.isEmpty()) "no_matching_target" else "ambiguous_target")
        }
        return matches.single()
    }

    // Reads current values through temporary channels whose liveness test always passes. Models
    // report only position, scale and rotation.
    private fun propertyValues(layer: Layer, model: Pure3DModel?): Map<AiProperty, List<Float>> {
        val properties = if (model == null) {
            AiProperty.entries
        } else {
            listOf(AiProperty.POSITION, AiProperty.SCALE, AiProperty.ROTATION)
        }
        return properties.associateWith { property ->
            PropertyChannel(layer, property, model) { true }.valuesAt(composition.getCurrentTime())
        }
    }

    // Any change to attribute objects and cache keys, scene state, layer and model state, project
    // state or the current history object changes the hex digest. Identity hash codes are part of
    // it, so replacing an object with an equal copy also counts as a change.
    private fun computeFingerprint(): String {
        val attrs = attributeRegistry.entries().joinToString("|") {
            "${it.id}:${System.identityHashCode(it.animatableValue)}:${it.cacheKey()}"
        }
        // Scene state is hashed only in the root editor. In other scopes it adds an empty segment.
        val scene = scope.Ic().takeIf { isRootEditor }
        val sceneState = scene?.let {
            AiStateDigest.hash(
                AiStateDigest.serialize(
                    listOf(it.la(), it.ea().map { light -> light.state }, it.ka().map { camera -> camera.state })
                )
            )
        }.orEmpty()
        val layers = getLayers().joinToString("|") { layer -> describeLayer(layer) }
        val project = AiStateDigest.describe(scope).toString()
        val base = "$layers|$attrs|$sceneState|${AiStateDigest.hash(project)}|${System.identityHashCode(currentHistory())}"
        return MessageDigest.getInstance("SHA-256").digest(base.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun describeLayer(layer: Layer): String {
        val transform = describeTransform(layer.f)
        // Composition layers are described through their nested project state, while other layers
        // serialise their own layer state.
        val state = if (layer is CompositionModel) {
            AiStateDigest.describe(layer).toString()
        } else {
            AiStateDigest.serialize(layer.getLayerState())
        }
        val models = (layer as? Pure3DLayer)?.ga()?.joinToString("|") { model -> describeModel(model) }
        return "${System.identityHashCode(layer)}${AiStateDigest.hash(state)}$transform${models ?: ""}"
    }

    private fun describeModel(model: Pure3DModel): String {
        val transform = model.y()?.let { describeTransform(it) }
        return listOf(
            System.identityHashCode(model),
            model.javaClass.name,
            model.E(),
            AiStateDigest.hash(AiStateDigest.serialize(model.w())),
            transform,
            (model as? MeshModel)?.let { System.identityHashCode(it.geometry()) }
        ).joinToString(":")
    }

    private fun describeTransform(t: LayerTransform): String =
        AiStateDigest.hash(
            AiStateDigest.serialize(
                listOf(t.position().state(), t.scale().state(), t.rotation().state(), t.opacity().state(), t.anchorPoint().state())
            )
        )

    // Clears every session and the recorded preview ranges. It is only called when the host is
    // being stopped.
    private fun clearAllSessions() {
        sessionController.clear()
        timeline.clear()
        attributeSession.clear()
        layerSession.clear()
        structuralSession.clear()
        appliedActions.clear()
    }

    // Replaces references to things that no longer exist with a missing flag, so the reveal can
    // still open the layer. Only the first missing part found, checked in the order mask, path,
    // attribute, is cleared.
    private fun normalizeFocus(focus: PropertyFocus): PropertyFocus {
        val maskId = focus.maskId
        if (maskId != null && focus.layer.getMask(maskId) == null) {
            return focus.copy(maskId = null, maskMissing = true)
        }
        val pathIndex = focus.pathIndex
        if (pathIndex != null && (focus.layer as? ShapeLayer)?.nc(pathIndex) == null) {
            return focus.copy(pathIndex = null, pathMissing = true)
        }
        val attributeId = focus.attributeId
        if (attributeId != null && attributeRegistry.find(attributeId) == null) {
            // An attribute id whose element is gone has its owning effect, mask or path marked
            // missing too. An unrecognised id keeps the focus unchanged.
            when {
                "/attribute:effect:" in attributeId -> return focus.copy(attributeId = null, effectMissing = true)
                "/mask:" in attributeId -> return focus.copy(attributeId = null, maskId = null, maskMissing = true)
                "/path:" in attributeId -> return focus.copy(attributeId = null, pathIndex = null, pathMissing = true)
            }
        }
        return focus
    }

    companion object {
        /**
         * Parts shorter than two characters never match, so one-letter names do not match every
         * prompt. Matching is case-insensitive substring search.
         */
        private fun matchesName(text: String, part: String): Boolean =
            part.length >= 2 && text.contains(part, ignoreCase = true)

        /**
         * The label also matches when any part of it, split at the three separator characters,
         * matches on its own.
         */
        private fun matchesLabel(text: String, label: String): Boolean =
            matchesName(text, label) || label.split('\u00b7', '\uff08', ' ').any { matchesName(text, it) }
    }
}
