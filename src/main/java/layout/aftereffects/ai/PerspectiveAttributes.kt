/*
 * Turns a Lottie layer into a flat list of AnimatedAttribute entries that expose its perspective
 * and some shape-content settings as keyed, JSON-coded values. buildAttributes adds direction and
 * strength attributes bound to the layer's PerspectiveAnimatable, plus four corner attributes for
 * shape and image layers. It then walks shape groups recursively, adding enum and boolean
 * attributes backed by getter and setter closures. Each entry carries an availability closure that
 * re-checks, when queried, that the layer, group or item it was built for is still in place.
 * Writes pass through AttributeSpec codecs that check the JSON input and throw MotionRejected on
 * values they refuse.
 */
package layout.aftereffects.ai

import android.graphics.Path
import app.calsario.Layer3DVaryModel
import app.calsario.VaryPropertyController
import app.animation.animatable.PerspectiveAnimatable
import com.airbnb.lottie.model.content.ShapeStroke
import com.airbnb.lottie.model.content.ShapeGroup
import com.airbnb.lottie.model.content.BaseStrokeContent
import com.airbnb.lottie.model.content.Content
import com.airbnb.lottie.model.content.GradientStroke
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ShapeLayer
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.BaseStrokeState
import com.airbnb.lottie.persist.GradientFillState
import com.airbnb.lottie.persist.GradientStrokeState
import com.airbnb.lottie.persist.GradientType
import com.airbnb.lottie.persist.PerspectiveValue
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.elrirel.R
import app.geometry.PerspectiveUtils
import java.lang.reflect.Type
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.EditorActivity
import app.animation.valueeditor.BaseLayerPanel

/**
 * Holds no mutable state of its own; the closures built here capture the layers, groups and
 * content states passed in, so reads and writes act on those live objects.
 */
internal object PerspectiveAttributes {
    /**
     * Gson type token for AnimatableState of PerspectiveValue, shared as stateType by the
     * direction, strength and corner specs.
     */
    private val perspectiveStateType: Type = object : TypeToken<AnimatableState<PerspectiveValue>>() {}.type

    /**
     * Layer-level perspective attributes depend on isSupportedLayer, but shape-group attributes
     * are added for any ShapeLayer whether or not that check passes. Each top-level group's
     * availability joins the caller's alive closure with an identity check that the group is still
     * in the layer's group list.
     */
    fun buildAttributes(layer: Layer, alive: () -> Boolean): List<AnimatedAttribute> = buildList {
        if (isSupportedLayer(layer)) {
            addAll(addLayerAttributes(layer, alive))
        }
        if (layer is ShapeLayer) {
            for (group in layer.getShapeGroups().toList()) {
                addShapeAttributes(layer, group, { isGroupListed(alive, layer, group) }, this)
            }
        }
    }

    /**
     * Reads the PerspectiveAnimatable once here, and availability later compares the layer's
     * current perspective to this instance by identity. If the layer is given a new animatable,
     * these entries report unavailable and have to be built again.
     */
    private fun addLayerAttributes(layer: Layer, isLive: () -> Boolean): List<AnimatedAttribute> {
        val result = mutableListOf<AnimatedAttribute>()
        val perspective = layer.f.getPerspective()
        val shapeLayer = layer.getLayerType() == Layer.LayerType.Shape
        val available = { isSelectedLayer(isLive, layer, perspective) }
        val prepare = { enableLayer(layer) }
        val afterUpdate = { editor: EditorActivity -> openEditor(layer, editor) }
        // Key order follows directionNames insertion order, TOP, BOTTOM, LEFT, RIGHT, so a
        // PerspectiveValue direction of 0..3 indexes straight into this list; direction 2, for
        // example, reads as "LEFT".
        val directionKeys = directionNames.keys.toList()
        addAttribute(
            result,
            layer,
            afterUpdate,
            perspective,
            prepare,
            available,
            "perspectiveDirection",
            "透视收缩方向",
            AttributeSpec(
                type = "ENUM",
                unit = "",
                min = null,
                max = null,
                read = { directionToJson(directionKeys, it) },
                write = { input, current -> parseDirectionState(directionKeys, shapeLayer, input, current) },
                choices = directionNames,
                stateType = perspectiveStateType
            )
        )
        // Strength is shown as a percentage from 0 to 95 while the stored amount is a fraction, so
        // 40 in the attribute is 0.4 in PerspectiveValue.
        addAttribute(
            result,
            layer,
            afterUpdate,
            perspective,
            prepare,
            available,
            "perspectiveStrength",
            "透视强度",
            AttributeSpec(
                type = "NUMBER",
                unit = "%",
                min = 0f,
                max = 95f,
                read = { strengthToJson(it) },
                write = { input, current -> parseStrength(shapeLayer, input, current) },
                stateType = perspectiveStateType
            )
        )
        // The index from forEachIndexed follows cornerNames order: TopLeft 0, TopRight 1,
        // BottomRight 2, BottomLeft 3. Passing applyCanvasUpdate false leaves navigation null, so
        // corner edits get no editor-panel hook.
        if (shapeLayer || layer.getLayerType() == Layer.LayerType.Image) {
            cornerNames.entries.forEachIndexed { corner, (key, name) ->
                addAttribute(
                    result,
                    layer,
                    afterUpdate,
                    perspective,
                    prepare,
                    available,
                    "perspective$key",
                    "透视$name" + "角",
                    createCornerAttribute(layer, corner),
                    applyCanvasUpdate = false
                )
            }
        }
        return result
    }

    /**
     * Appends into the shared result list and recurses into nested groups. isLive is the parent's
     * availability, so a nested item is available only while the layer is alive and every group
     * above it is still listed. Every attribute added here uses closeGroup on the group being
     * visited as its change hook.
     */
    private fun addShapeAttributes(
        shape: ShapeLayer,
        group: ShapeGroup,
        isLive: () -> Boolean,
        result: MutableList<AnimatedAttribute>
    ) {
        // The key uses this group's own id, not its path, so a nested group's attributes sit
        // directly under "shape:<its id>" with the same layer prefix.
        val groupKey = "shape:${group.getId()}"
        val afterUpdate = { closeGroup(group, shape) }
        if (shape.is3D()) {
            // The 3D fill-rule attribute stays available only while the layer still reports
            // is3D(); the group stores the rule as an int, which windingChoices maps to NON_ZERO
            // for 0 and EVEN_ODD for 1.
            val shapeAvailable = { isLayerAlive(isLive, shape) }
            addEnumAttribute(
                result,
                shape,
                "$groupKey/fillRule",
                "3D 形状填充规则",
                windingChoices,
                shapeAvailable,
                afterUpdate,
                { getGroupFillRule(group) },
                { setGroupFillRule(group, it) }
            )
            // The close-on-trim attribute is added only when the group has trim paths at build time, and it
            // is re-checked on every availability query.
            if (group.hasTrimPaths()) {
                result += createAttribute(
                    shape,
                    "$groupKey/closeOnTrim",
                    "3D 裁剪闭合路径",
                    AttributeSpec.FACTORY.booleanSpec(),
                    available = { isCloseOnTrimEnabled(shapeAvailable, group) },
                    afterUpdate = afterUpdate,
                    read = { getCloseOnTrim(group) },
                    write = { setCloseOnTrim(group, it) }
                )
            }
        }
        // toList() iterates over a copy of the contents. A nested ShapeGroup is handled only by
        // recursion, with this item's availability as its parent check, and gets no item-level
        // attributes of its own.
        group.getContents().toList().forEach { item ->
            val itemAvailable = { isItemListed(isLive, group, item) }
            if (item is ShapeGroup) {
                addShapeAttributes(shape, item, itemAvailable, result)
                return@forEach
            }
            // With layer id 7, group id 3 and item id 9, the cap attribute's full key after
            // attributeKey is "layer:7/attribute:shape:3/item:9/lineCap".
            val itemKey = "$groupKey/item:${item.getId()}"
            if (item is BaseStrokeContent) {
                // The state object is read once at build time; the cap and join closures then read
                // and write that same BaseStrokeState.
                val state = item.getState() as BaseStrokeState
                addEnumAttribute(
                    result,
                    shape,
                    "$itemKey/lineCap",
                    "描边端点",
                    lineCapChoices,
                    itemAvailable,
                    afterUpdate,
                    { getStrokeCapType(state) },
                    { setStrokeCapType(state, it) }
                )
                addEnumAttribute(
                    result,
                    shape,
                    "$itemKey/lineJoin",
                    "描边连接",
                    lineJoinChoices,
                    itemAvailable,
                    afterUpdate,
                    { getStrokeJoinType(state) },
                    { setStrokeJoinType(state, it) }
                )
            }
            // Gradient fills get both a gradient type and a Path.FillType rule; gradient strokes
            // get only a gradient type, read from the state that t0() returns.
            if (item is com.airbnb.lottie.model.content.GradientFillContent) {
                val state = item.getState()
                addEnumAttribute(
                    result,
                    shape,
                    "$itemKey/gradientType",
                    "填充渐变类型",
                    gradientTypeChoices,
                    itemAvailable,
                    afterUpdate,
                    { getFillGradientType(state) },
                    { setFillGradientType(state, it) }
                )
                addEnumAttribute(
                    result,
                    shape,
                    "$itemKey/fillRule",
                    "渐变填充规则",
                    fillRuleChoices,
                    itemAvailable,
                    afterUpdate,
                    { getFillRule(state) },
                    { setFillRule(state, it) }
                )
            } else if (item is GradientStroke) {
                val state = item.t0()
                addEnumAttribute(
                    result,
                    shape,
                    "$itemKey/gradientType",
                    "描边渐变类型",
                    gradientTypeChoices,
                    itemAvailable,
                    afterUpdate,
                    { getStrokeGradientType(state) },
                    { setStrokeGradientType(state, it) }
                )
            }
        }
    }

    /**
     * The attribute is bound to the animatable itself as obj, with prepare as the change hook and
     * available as the liveness check. The suffix is placed under "layer/", so strength on layer 7
     * has the key "layer:7/attribute:layer/perspectiveStrength".
     */
    private fun addAttribute(
        result: MutableList<AnimatedAttribute>,
        layer: Layer,
        afterUpdate: ((EditorActivity) -> Unit)?,
        animatable: PerspectiveAnimatable,
        prepare: () -> Unit,
        available: () -> Boolean,
        suffix: String,
        name: String,
        spec: AttributeSpec,
        applyCanvasUpdate: Boolean = true
    ) {
        val key = attributeKey(layer, "layer/$suffix")
        result += AnimatedAttribute(
            layer = layer,
            id = key,
            name = name,
            obj = animatable,
            codec = spec,
            navigation = if (applyCanvasUpdate) afterUpdate else null,
            changed = prepare,
            alive = available
        )
    }

    /**
     * x is where the corner's X value sits in the flat corners array, at two floats per corner, so
     * corner 2, BottomRight, uses indices 4 and 5. Values are relative, with 0..1 spanning the
     * bounds, and limited to -10 000..10 000.
     */
    private fun createCornerAttribute(layer: Layer, corner: Int): AttributeSpec {
        val x = corner * 2
        return AttributeSpec(
            type = "VECTOR2",
            unit = "relative XY (0..1 = bounds)",
            min = -10_000f,
            max = 10_000f,
            read = { value -> cornerToJson(layer, x, value) },
            write = { input, current ->
                parseCorner(layer, -10_000f, 10_000f, x, corner, input, current)
            },
            stateType = perspectiveStateType
        )
    }

    /**
     * Takes the corner pair from the array cornersFor resolves, so for shape layers it can report
     * bounds-mapped positions rather than the stored corners.
     */
    private fun cornerToJson(layer: Layer, index: Int, value: Any): JsonElement {
        val corners = cornersFor(layer, value as PerspectiveValue)
        return JsonArray().apply {
            add(corners[index])
            add(corners[index + 1])
        }
    }

    /**
     * Writing back the same point that is currently shown returns the current value unchanged, so
     * a no-op write builds no new PerspectiveValue.
     */
    private fun parseCorner(
        layer: Layer,
        min: Float,
        max: Float,
        index: Int,
        corner: Int,
        input: JsonElement,
        current: Any
    ): PerspectiveValue {
        val value = current as PerspectiveValue
        val corners = cornersFor(layer, value)
        // Input must be a list of exactly two numbers within min..max.
        val next = AttributeSpec.FACTORY.readFloatList(input, 2, min, max)
        val x = next[0]
        val y = next[1]
        if (x == corners[index] && y == corners[index + 1]) return value

        // The corner is moved on a plain perspective; getting the same instance back means the move was refused.
        val source = PerspectiveValue(if (corner >= 2) 1 else 0, value.amount)
        // In the source built above, corners 2 and 3 start from direction 1 (BOTTOM in
        // directionNames order) and corners 0 and 1 from direction 0 (TOP), both with the current
        // amount.
        val target = PerspectiveUtils.moveCorner(source, corners, corner, x, y)
        if (target === source) throw MotionRejected("attribute_invalid_value")
        // The result keeps the original direction and amount and takes only the moved corners from
        // target.
        return PerspectiveValue(value.direction, value.amount, target.corners())
    }

    // Shape layers map the perspective onto their bounds; otherwise, or on a non-finite result, the stored corners are used.
    private fun cornersFor(layer: Layer, value: PerspectiveValue): FloatArray {
        if (layer.getLayerType() != Layer.LayerType.Shape || value.hasIndependentCorners() || value.isIdentity()) {
            return value.corners()
        }
        val bounds = layer.getLayerRect()
        val viewport = layer.getPerspectiveBounds()
        if (bounds.isEmpty || viewport.isEmpty) return value.corners()
        // The non-null assertion throws if transformRectCorners returns null; a result holding any
        // NaN or infinite coordinate falls back to the stored corners.
        return PerspectiveUtils.transformRectCorners(bounds, viewport, value)!!
            .takeIf { corners -> corners.all { it.isFinite() } }
            ?: value.corners()
    }

    /**
     * An amount of 0.25 reads as 25.
     */
    private fun strengthToJson(value: Any): JsonElement =
        JsonPrimitive((value as PerspectiveValue).amount * 100f)

    private fun parseStrength(shape: Boolean, input: JsonElement, current: Any): PerspectiveValue {
        val value = current as PerspectiveValue
        val amount = AttributeSpec.FACTORY.readFloatList(input, 1, 0f, 95f).single()
        // Input equal to the shown percentage returns the current instance. Otherwise the
        // percentage is divided by 100 and the direction is kept, so 60 gives an amount of 0.6.
        if (amount == value.amount * 100f) return value
        return createPerspective(value.direction, amount / 100f, shape)
    }

    private fun directionToJson(directions: List<String>, value: Any): JsonElement =
        JsonPrimitive(directions[(value as PerspectiveValue).direction])

    private fun parseDirectionState(
        directions: List<String>,
        shape: Boolean,
        input: JsonElement,
        current: Any
    ): PerspectiveValue {
        val value = current as PerspectiveValue
        // parseChoiceKey throws for any key not in directionNames, so indexOf here yields 0..3.
        // Choosing the current direction returns the existing value.
        val direction = directions.indexOf(parseChoiceKey(input, directionNames))
        if (value.direction == direction) return value
        return createPerspective(direction, value.amount, shape)
    }

    /**
     * For shape layers, a non-identity perspective gets its corners written out explicitly from
     * base.corners(). Identity values and non-shape layers keep the plain direction-and-amount
     * form.
     */
    private fun createPerspective(direction: Int, amount: Float, shape: Boolean): PerspectiveValue {
        val base = PerspectiveValue(direction, amount)
        return if (shape && !base.isIdentity()) {
            PerspectiveValue(direction, amount, base.corners())
        } else {
            base
        }
    }

    /**
     * Builds an attribute with a null obj, so all access goes through the binding closures.
     * capture stores the value as the JSON text that spec.read produces. restore parses that text,
     * runs spec.write against the current value, and passes the result to write.
     */
    private fun createAttribute(
        layer: Layer,
        suffix: String,
        name: String,
        spec: AttributeSpec,
        available: () -> Boolean,
        afterUpdate: () -> Unit,
        read: () -> Any,
        write: (Any) -> Unit
    ): AnimatedAttribute {
        val binding = StateBinding(
            read = read,
            write = write,
            capture = { serializeValue(spec, read) },
            restore = { raw -> deserializeValue(write, spec, read, raw) }
        )
        return AnimatedAttribute(
            layer = layer,
            id = attributeKey(layer, suffix),
            name = name,
            obj = null,
            codec = spec,
            alive = available,
            changed = afterUpdate,
            staticAccess = binding
        )
    }

    /**
     * Besides the alive and type checks, the layer's current perspective must be the same instance
     * captured when the attributes were built.
     */
    private fun isSelectedLayer(
        isLive: () -> Boolean,
        layer: Layer,
        animatable: PerspectiveAnimatable
    ): Boolean = isLive() && isSupportedLayer(layer) && layer.f.getPerspective() === animatable

    private fun enableLayer(layer: Layer) {
        // Before a perspective edit the layer is flagged through markChanged with the value 32.
        layer.markChanged(true, 32)
    }

    private fun openEditor(layer: Layer, editor: EditorActivity) {
        // Layers that report is3D() get the 3D panel; all others get the plain property panel.
        val panel: BaseLayerPanel = if (layer.is3D()) {
            Layer3DVaryModel(editor.requireActivity(), layer, editor)
        } else {
            VaryPropertyController(editor.requireContext(), layer, editor.videoEditView)
        }
        AiAttributeRegistry.openPanel(editor, layer, panel, R.string.perspective)
    }

    private fun serializeValue(spec: AttributeSpec, read: () -> Any): String = spec.read(read()).toString()

    private fun deserializeValue(
        write: (Any) -> Unit,
        spec: AttributeSpec,
        read: () -> Any,
        serialized: String
    ) {
        write(spec.write(JsonParser.parseString(serialized), read()))
    }

    /**
     * A null layer type is unsupported. Precomp, solid, image, shape and text layers defer to
     * PureTransformKeyframeAnimation.isSupportedLayer, and every other type returns false.
     */
    private fun isSupportedLayer(layer: Layer): Boolean {
        val type = layer.getLayerType() ?: return false
        return when (type) {
            Layer.LayerType.PreComp,
            Layer.LayerType.Solid,
            Layer.LayerType.Image,
            Layer.LayerType.Shape,
            Layer.LayerType.Text -> com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation.isSupportedLayer(layer)

            else -> false
        }
    }

    /**
     * The match is by identity, so a different group that merely compares equal does not keep an
     * old attribute alive; isItemListed below works the same way for contents.
     */
    private fun isGroupListed(isLive: () -> Boolean, layer: Layer, group: ShapeGroup): Boolean =
        isLive() && (layer as ShapeLayer).getShapeGroups().any { it === group }

    private fun isItemListed(isLive: () -> Boolean, group: ShapeGroup, item: Content): Boolean =
        isLive() && group.getContents().any { it === item }

    private fun isLayerAlive(isLive: () -> Boolean, layer: ShapeLayer): Boolean =
        isLive() && layer.is3D()

    private fun isCloseOnTrimEnabled(isLive: () -> Boolean, group: ShapeGroup): Boolean =
        isLive() && group.hasTrimPaths()

    private fun getGroupFillRule(group: ShapeGroup): Int = group.getFillTypeValue()

    private fun setGroupFillRule(group: ShapeGroup, value: Int) {
        group.setFillType(value)
    }

    private fun getCloseOnTrim(group: ShapeGroup): Any = group.getState3().isCloseOnTrim()

    /**
     * The value is read through getState3() but written through closeOnTrim.A(); a non-Boolean
     * value fails the cast with ClassCastException.
     */
    private fun setCloseOnTrim(group: ShapeGroup, value: Any) {
        group.closeOnTrim.A(value as Boolean)
    }

    private fun getStrokeCapType(state: BaseStrokeState): ShapeStroke.LineCapType = state.capType

    private fun setStrokeCapType(state: BaseStrokeState, type: ShapeStroke.LineCapType) {
        state.capType = type
    }

    private fun getStrokeJoinType(state: BaseStrokeState): ShapeStroke.LineJoinType = state.joinType

    private fun setStrokeJoinType(state: BaseStrokeState, type: ShapeStroke.LineJoinType) {
        state.joinType = type
    }

    private fun getFillGradientType(state: GradientFillState): GradientType = state.gradientType

    private fun setFillGradientType(state: GradientFillState, type: GradientType) {
        state.gradientType = type
    }

    private fun getFillRule(state: GradientFillState): Path.FillType = state.fillType

    private fun setFillRule(state: GradientFillState, type: Path.FillType) {
        state.fillType = type
    }

    private fun getStrokeGradientType(state: GradientStrokeState): GradientType = state.gradientType

    private fun setStrokeGradientType(state: GradientStrokeState, type: GradientType) {
        state.gradientType = type
    }

    private fun closeGroup(group: ShapeGroup, shape: ShapeLayer) {
        // After a shape edit the group is marked modified and the layer is told the group changed
        // before the layer uses it again.
        group.setModified2(true)
        shape.notifyShapeGroupChanged(group)
    }

    /**
     * Adds nothing when the current value matches no choice, so values outside the table are never
     * exposed. The spec trades in string keys: reading returns the key whose value equals the live
     * setting, and writing checks a key, then maps it back through choices. Availability repeats
     * the match, so if the setting later changes to an unlisted value the attribute reports
     * unavailable before requireChoiceKey can fail.
     */
    private fun <T> addEnumAttribute(
        result: MutableList<AnimatedAttribute>,
        layer: Layer,
        suffix: String,
        name: String,
        choices: Map<String, Pair<T, String>>,
        available: () -> Boolean,
        afterUpdate: () -> Unit,
        read: () -> T,
        write: (T) -> Unit
    ) {
        if (findChoiceKey(read, choices) == null) return
        // Only display names go into the spec; the mapped values stay in choices for the write
        // closure.
        val names = choices.mapValues { it.value.second }
        result += createAttribute(
            layer = layer,
            suffix = suffix,
            name = name,
            spec = AttributeSpec(
                type = "ENUM",
                unit = "",
                min = null,
                max = null,
                choices = names,
                stateType = AnimatableState.intAnimateStateType,
                read = { value -> JsonPrimitive(value as String) },
                write = { input, current -> parseChoice(names, input, current) }
            ),
            available = { available() && findChoiceKey(read, choices) != null },
            afterUpdate = afterUpdate,
            read = { requireChoiceKey(read, choices) },
            write = { key -> write(choices.getValue(key as String).first) }
        )
    }

    /**
     * When several entries share a value, the first in insertion order wins; when none matches,
     * the result is null.
     */
    private fun <T> findChoiceKey(read: () -> T, choices: Map<String, Pair<T, String>>): String? {
        val current = read()
        return choices.entries.firstOrNull { it.value.first == current }?.key
    }

    /**
     * Throws IllegalStateException when the current value has no key; the availability closure
     * from addEnumAttribute runs the same lookup.
     */
    private fun <T> requireChoiceKey(read: () -> T, choices: Map<String, Pair<T, String>>): String =
        checkNotNull(findChoiceKey(read, choices))

    /**
     * The current value is not used; the result depends only on the input key.
     */
    private fun parseChoice(
        choices: Map<String, String>,
        input: JsonElement,
        unused: Any
    ): String = parseChoiceKey(input, choices)

    /**
     * Layer id 7 and suffix "layer/perspectiveDirection" give
     * "layer:7/attribute:layer/perspectiveDirection".
     */
    private fun attributeKey(layer: Layer, suffix: String): String = "layer:${layer.getLayerId()}/attribute:$suffix"

    /**
     * Input must be a JSON string that is one of the keys. Numbers, objects, arrays, JSON null or
     * unknown strings all throw MotionRejected, and the match is case-sensitive, so "top" fails
     * against TOP.
     */
    private fun parseChoiceKey(input: JsonElement, choices: Map<String, String>): String {
        if (!input.isJsonPrimitive || !input.asJsonPrimitive.isString || input.asString !in choices) {
            throw MotionRejected("attribute_invalid_value")
        }
        return input.asString
    }

    /**
     * Insertion order defines the numeric directions: a key's position is the direction value
     * stored in PerspectiveValue.
     */
    private val directionNames: LinkedHashMap<String, String> = linkedMapOf(
        "TOP" to "上",
        "BOTTOM" to "下",
        "LEFT" to "左",
        "RIGHT" to "右"
    )

    /**
     * Insertion order sets the corner index, which fixes the array offsets and the top/bottom
     * split in parseCorner.
     */
    private val cornerNames: LinkedHashMap<String, String> = linkedMapOf(
        "TopLeft" to "左上",
        "TopRight" to "右上",
        "BottomRight" to "右下",
        "BottomLeft" to "左下"
    )

    /**
     * The keys are the strings exchanged as JSON; the second element of each pair is the display
     * name.
     */
    private val lineCapChoices: LinkedHashMap<String, Pair<ShapeStroke.LineCapType, String>> = linkedMapOf(
        "BUTT" to (ShapeStroke.LineCapType.Butt to "平头"),
        "ROUND" to (ShapeStroke.LineCapType.Round to "圆头"),
        "SQUARE" to (ShapeStroke.LineCapType.Unknown to "方头")
    )

    private val lineJoinChoices: LinkedHashMap<String, Pair<ShapeStroke.LineJoinType, String>> = linkedMapOf(
        "MITER" to (ShapeStroke.LineJoinType.Miter to "尖角"),
        "ROUND" to (ShapeStroke.LineJoinType.Round to "圆角"),
        "BEVEL" to (ShapeStroke.LineJoinType.Bevel to "斜角")
    )

    private val gradientTypeChoices: LinkedHashMap<String, Pair<GradientType, String>> = linkedMapOf(
        "LINEAR" to (GradientType.Linear to "线性"),
        "RADIAL" to (GradientType.Radial to "径向")
    )

    private val fillRuleChoices: LinkedHashMap<String, Pair<Path.FillType, String>> = linkedMapOf(
        "NON_ZERO" to (Path.FillType.WINDING to "非零环绕"),
        "EVEN_ODD" to (Path.FillType.EVEN_ODD to "奇偶"),
        "INVERSE_NON_ZERO" to (Path.FillType.INVERSE_WINDING to "反向非零环绕"),
        "INVERSE_EVEN_ODD" to (Path.FillType.INVERSE_EVEN_ODD to "反向奇偶")
    )

    /**
     * Int fill types passed to ShapeGroup.setFillType for 3D groups; any other stored int matches
     * no entry, so addEnumAttribute adds no attribute for that group.
     */
    private val windingChoices: LinkedHashMap<String, Pair<Int, String>> = linkedMapOf(
        "NON_ZERO" to (0 to "非零环绕"),
        "EVEN_ODD" to (1 to "奇偶")
    )
}
