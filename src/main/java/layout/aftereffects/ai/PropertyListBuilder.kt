/*
 * Builds the animatable attribute rows for a Pure3DLayer by walking its models, their entities or
 * parts, and each part's material and textures. Each row gets a full key, a display name, a value
 * spec, and a StateBinding whose capture/read/restore/write closures reach into live model state.
 * Each row also gets an "alive" closure chained from the caller's binding check down through the
 * model, part, material or texture it was built from, so rows go inactive once their target object
 * is replaced. Enum-valued attributes are exposed as string keys and mapped to stored ints through
 * the LinkedHashMap tables. Cylinder settings are captured and restored as strings in the model
 * state's name2value map, and restoring them rebuilds the layer geometry.
 */
package layout.aftereffects.ai

import analytics.NotificationCenter
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.model.layer.ModelPart
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.Pure3DModelState
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import app.glb.CylinderModel
import com.airbnb.lottie.model.pure3d.GlbModel
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.EditorActivity
import layout.ae.ui.pure3d.PartMaterialUI
import layout.ae.ui.pure3d.PurePartRenderFaceUI
import layout.ae.ui.pure3d.SudivideUI
import layout.ae.ui.pure3d.UVMethodsUI
import app.render.MaterialConstants
import app.util2.ObjectSerializer

/**
 * Turns a 3D layer and its models into the list of [AnimatedAttribute] rows
 * the assistant UI shows for animation.
 */
internal object PropertyListBuilder {
    // Enum-valued attributes: key -> (stored value, display label).
    private val transparencyModes: LinkedHashMap<String, Pair<Int, String>> = linkedMapOf(
        "AUTO" to (0 to "自动"),
        "OPAQUE" to (1 to "不透明"),
        "TRANSPARENT" to (2 to "透明"),
    )
    /**
     * The stored ints come from MaterialConstants, and insertion order sets the option order; if
     * two of those constants were equal, findKeyByValue would always report the earlier key.
     */
    private val renderModes: LinkedHashMap<String, Pair<Int, String>> = linkedMapOf(
        "DEFAULT" to (MaterialConstants.modeAuto to "默认"),
        "TWO_PASSES_ONE_SIDE" to (MaterialConstants.modeOpaque to "两次单面"),
        "TWO_PASSES_TWO_SIDES" to (MaterialConstants.modeTransparent to "两次双面"),
    )
    /**
     * A renderFace outside 1..3 (for example 0) has no entry, so addEnumProperty adds no
     * render-face row for that part.
     */
    private val renderFaces: LinkedHashMap<String, Pair<Int, String>> = linkedMapOf(
        "FRONT" to (1 to "正面"),
        "BACK" to (2 to "背面"),
        "BOTH" to (3 to "双面"),
    )
    /**
     * The stored ints come from calls on ModelPart.C made once, when this object is first
     * initialized, so the table keeps whatever those calls returned at that time.
     */
    private val uvMethods: LinkedHashMap<String, Pair<Int, String>> = linkedMapOf(
        "PLANE_X" to (ModelPart.C.d() to "X 平面"),
        "PLANE_Y" to (ModelPart.C.e() to "Y 平面"),
        "PLANE_Z" to (ModelPart.C.f() to "Z 平面"),
        "SPHERICAL" to (ModelPart.C.g() to "球形"),
        "CYLINDRICAL" to (ModelPart.C.c() to "圆柱"),
        "TRIPLANAR" to (ModelPart.C.h() to "三平面"),
    )
    /**
     * Stored values run 0..7 in insertion order, which is also the order the options are offered
     * in.
     */
    private val resizeTypes: LinkedHashMap<String, Pair<Int, String>> = linkedMapOf(
        "REPEAT" to (0 to "重复"),
        "MIRROR" to (1 to "镜像"),
        "CENTER" to (2 to "居中"),
        "CENTER_CROP" to (3 to "填满"),
        "FIT_CENTER" to (4 to "适应"),
        "FIT_START" to (5 to "靠前适应"),
        "FIT_END" to (6 to "靠后适应"),
        "FIT_XY" to (7 to "拉伸"),
    )

    /**
     * Only Pure3DLayer layers produce rows; any other layer yields an empty list. Each row keeps its own
     * liveness check, so a row built now reports inactive once the layer or model it points at is
     * replaced.
     */
    fun buildPropertyList(layer: Layer, bindingActive: () -> Boolean): List<AnimatedAttribute> {
        // Only a Pure3DLayer gets this far; every other layer gives the caller an empty list with
        // no rows.
        if (layer !is Pure3DLayer) return emptyList()
        val list = mutableListOf<AnimatedAttribute>()
        // toList() iterates over a snapshot, so changes to the model collection while rows are
        // being built do not disturb the loop.
        for (model in layer.ga().toList()) {
            // A model without state contributes no rows at all.
            val modelState = model.w() ?: continue
            // relurl is captured now so the closure below can detect later changes; if either the
            // state object or its relurl changes, every row under this model reports inactive.
            val modelKey = modelState.relurl
            val modelActive = {
                bindingActive() && layer.ba(model) && model.w() === modelState && modelState.relurl == modelKey
            }
            // GlbModel is tested first, so a model matching both branches only gets color rows;
            // models matching neither branch add nothing.
            when (model) {
                is GlbModel -> addEntityColorProperties(list, layer, model, modelActive)
                is Pure3DMeshModel -> addSubdivisionProperties(list, layer, model, modelActive)
                else -> Unit
            }
        }
        // Row order follows model order, and within each model it follows the order of the add
        // calls.
        return list
    }

    private fun addEntityColorProperties(
        list: MutableList<AnimatedAttribute>,
        layer: Pure3DLayer,
        model: GlbModel,
        activeWithParent: () -> Boolean,
    ) {
        // Capturing generation makes every entity row go inactive as soon as the model's
        // generation changes.
        val generation = model.generation
        for (entity in model.entityInfos.toList()) {
            // Entities without a base color get no row.
            if (entity.baseColor == null) continue
            val entityIndex = entity.entityIndex
            // Membership is checked by identity, so an equal but newly created entity in
            // entityInfos does not keep this row alive.
            val entityActive = {
                activeWithParent() && model.generation == generation
                    && model.entityInfos.any { it === entity }
                    && entity.baseColor != null
            }
            // The closure rereads baseColor on every call; entityActive checks that it is still
            // non-null before the row is used.
            val readColor = { checkNotNull(entity.baseColor).toInt() }
            // The key keeps the zero-based index while the label shows it one-based: entityIndex 0
            // gives key "node:0/color" and label "模型节点 1 颜色".
            list += newItem(
                layer = layer, model = model,
                key = "node:$entityIndex/color",
                name = "模型节点 ${entityIndex + 1} 颜色",
                spec = AttributeSpec.FACTORY.colorSpec(),
                bindingActive = entityActive,
                access = StateBinding(
                    capture = JsonSupplier2(readColor),
                    read = readColor,
                    restore = { json: String -> model.setBaseColor(entityIndex, ObjectSerializer.fromJson(json, Int::class.javaObjectType)) },
                    write = { value: Any -> model.setBaseColor(entityIndex, value as Int) },
                ),
                onCommit = null,
                onOpenEditor = null,
            )
        }
    }

    private fun addSubdivisionProperties(
        list: MutableList<AnimatedAttribute>,
        layer: Pure3DLayer,
        model: Pure3DMeshModel,
        activeWithParent: () -> Boolean,
    ) {
        // Every Pure3DMeshModel reaching this point has a state, because buildPropertyList skips models whose
        // w() is null.
        val modelState = model.w() ?: error("Required value was null.")
        // The value is always read from the state field, whichever of the two write paths below
        // was used.
        val readSubdivision = { modelState.subdivisionIter }
        // The spec limits the count to integers 0..10, and an unchanged value skips the write
        // entirely, so no geometry rebuild is triggered.
        list += newItem(
            layer = layer, model = model,
            key = "subdivision",
            name = "模型细分次数",
            spec = AttributeSpec.FACTORY.scaledNumberSpec(0f, 10f, integer = true),
            bindingActive = activeWithParent,
            access = StateBinding(
                capture = JsonSupplier2(readSubdivision),
                read = readSubdivision,
                restore = { json: String ->
                    val value: Int = ObjectSerializer.fromJson(json, Int::class.javaObjectType)
                    if (value != modelState.subdivisionIter) {
                        // Models with a root part keep the iteration count on the model property.
                        if (modelState.getRootPartState() != null) {
                            // With a root part the count goes through the model property;
                            // otherwise the state field is set directly and the layer is refreshed
                            // by rebuildGeometry(true).
                            model.i0().A(value)
                        } else {
                            modelState.subdivisionIter = value
                            layer.rebuildGeometry(true)
                        }
                    }
                },
                write = { raw: Any ->
                    val value = raw as Int
                    if (value != modelState.subdivisionIter) {
                        // write takes the same branch as restore, so a value written by the
                        // animation and one restored from a snapshot reach the model in the same
                        // way.
                        if (modelState.getRootPartState() != null) {
                            model.i0().A(value)
                        } else {
                            modelState.subdivisionIter = value
                            layer.rebuildGeometry(true)
                        }
                    }
                },
            ),
            onCommit = null,
            onOpenEditor = { editor: EditorActivity ->
                layer.ka(model)
                editor.viewStack.push(SudivideUI(editor.requireContext(), model, editor))
            },
        )
        // Only cylinder models get the two extra rows, keyed "cylinder/smooth" and
        // "cylinder/stack".
        if (model is CylinderModel) {
            // Smoothing is a boolean row; the height segment count on the next line is limited to
            // integers 1..360.
            list += addCylinderProperty(list, layer, model, "smooth", "圆柱平滑", "cyclinder_smoothing", AttributeSpec.FACTORY.booleanSpec(), activeWithParent, { model.isSmooth() }, { value: Boolean -> model.setSmooth(value) })
            list += addCylinderProperty(list, layer, model, "stack", "圆柱高度分段", "cylinder_stack", AttributeSpec.FACTORY.scaledNumberSpec(1f, 360f, integer = true), activeWithParent, { model.getStack() }, { value: Int -> model.setStack(value) })
        }

        // The list holds the f0() parts in order, followed by h0() only when the state has a root
        // part state.
        val parts = buildList {
            addAll(model.f0().toList())
            // A null h0() adds nothing, so the list then holds just the f0() parts.
            if (modelState.getRootPartState() != null) model.h0()?.let(::add)
        }
        for (part in parts) {
            // Parts without a state are skipped and contribute no rows.
            val partState = part.r0() ?: continue
            // A part stays live only while its state object is unchanged and it is either the
            // model's root part state or still one of the f0() parts.
            val partActive = {
                activeWithParent() && part.r0() === partState && (
                    modelState.getRootPartState() === partState ||
                        model.f0().any { it === part }
                    )
            }
            addPartProperties(list, layer, model, part, partActive)
        }
    }

    /**
     * Builds and returns one cylinder row; the caller adds it to the list.
     */
    private fun <T : Any> addCylinderProperty(
        list: MutableList<AnimatedAttribute>,
        layer: Pure3DLayer,
        model: CylinderModel,
        property: String,
        label: String,
        jsonKey: String,
        spec: AttributeSpec,
        activeWithParent: () -> Boolean,
        getValue: () -> T,
        setValue: (T) -> Unit,
    ): AnimatedAttribute {
        // capture and restore use the static property string stored under jsonKey, while read and
        // write go through the model's getter and setter.
        val modelState = model.w() ?: error("Required value was null.")
        return newItem(
            layer = layer, model = model,
            key = "cylinder/$property",
            name = label,
            spec = spec,
            bindingActive = activeWithParent,
            access = StateBinding(
                capture = { staticPropertyJson(modelState, jsonKey) },
                read = getValue,
                restore = { json: String -> applyStaticPropertyJson(modelState, jsonKey, layer, json) },
                write = { raw: Any ->
                    if (getValue() != raw) {
                        // Writing a value equal to the current one does nothing; for example,
                        // writing 12 when getStack() already returns 12 leaves the model
                        // untouched.
                        setValue(raw as T)
                    }
                },
            ),
            onCommit = null,
            onOpenEditor = null,
        )
    }

    private fun addPartProperties(
        list: MutableList<AnimatedAttribute>,
        layer: Pure3DLayer,
        model: Pure3DMeshModel,
        part: ModelPart,
        activeWithParent: () -> Boolean,
    ) {
        // With a state id of 5, every key built for this part starts with "part:5".
        val partState = part.r0() ?: error("Required value was null.")
        val partKey = "part:${partState.id}"
        // A blank part name falls back to "主体" when D0() is true and to "部件" otherwise.
        val partName = part.n0().ifBlank { if (part.D0()) "主体" else "部件" }

        val material = part.l0()
        val materialState = material?.state
        // Material rows are built only when both the material and its state exist when the list is
        // built.
        if (material != null && materialState != null) {
            // Material rows go inactive once the part points at a different material or the
            // material's state object is replaced.
            val materialActive = {
                activeWithParent() && part.l0() === material && material.state === materialState
            }
            // Runs on commit: it flags the part state as modified, notifies observers of the
            // material, and refreshes the layer through setResourcesDirty(true).
            val markModified: () -> Unit = {
                partState.setModified(true)
                NotificationCenter.postObjectChange(material)
                layer.setResourcesDirty(true)
            }
            // Calls layer.ka(model) and model.w0(part) before pushing PartMaterialUI onto the
            // editor's view stack.
            val openEditor: (EditorActivity) -> Unit = { editor: EditorActivity ->
                layer.ka(model)
                model.w0(part)
                editor.viewStack.push(PartMaterialUI(editor.requireContext(), material, part, layer, editor))
            }
            // materialType is stored as a Short, so it is widened to Int for the table lookup and
            // narrowed back when a value is set.
            addEnumProperty(
                list, layer, model,
                key = "$partKey/material/type",
                name = "$partName 材质类型",
                mapping = transparencyModes,
                bindingActive = materialActive,
                getValue = { material.materialType.toInt() },
                setValue = { value -> material.setMaterialType(value.toShort()) },
                markModified = markModified,
                onOpenEditor = openEditor,
            )
            // Unlike the enum rows, this one writes straight to the state field and relies on
            // markModified at commit to refresh the layer.
            val readTwoSide = { materialState.useTwoSideRender }
            list += newItem(
                layer = layer,
                model = model,
                key = "$partKey/material/doubleSided",
                name = "$partName 双面渲染",
                spec = AttributeSpec.FACTORY.booleanSpec(),
                bindingActive = materialActive,
                access = StateBinding(
                    capture = JsonSupplier2(readTwoSide),
                    read = readTwoSide,
                    restore = { json: String -> materialState.useTwoSideRender = ObjectSerializer.fromJson(json, Boolean::class.javaObjectType) },
                    write = { value: Any -> materialState.useTwoSideRender = value as Boolean },
                ),
                onCommit = markModified,
                onOpenEditor = openEditor,
            )
            // The stored value is compared against the MaterialConstants values in renderModes.
            addEnumProperty(
                list, layer, model,
                key = "$partKey/material/transparencyMode",
                name = "$partName 透明渲染方式",
                mapping = renderModes,
                bindingActive = materialActive,
                getValue = { material.transparencyMode },
                setValue = { value -> material.setTranparencyMode(value) },
                markModified = markModified,
                onOpenEditor = openEditor,
            )
            // This row shares the commit step with the other material rows but opens
            // PurePartRenderFaceUI instead of the material editor.
            addEnumProperty(
                list, layer, model,
                key = "$partKey/material/renderFace",
                name = "$partName 渲染面",
                mapping = renderFaces,
                bindingActive = materialActive,
                getValue = { material.renderFace.toInt() },
                setValue = { value -> material.renderFace = value.toShort() },
                markModified = markModified,
                onOpenEditor = { editor: EditorActivity ->
                    layer.ka(model)
                    model.w0(part)
                    editor.viewStack.push(PurePartRenderFaceUI(editor.requireContext(), part, layer, editor))
                },
            )
        }

        // The projection row depends only on the part being live, not on any material, and has no
        // commit step.
        addEnumProperty(
            list, layer, model,
            key = "$partKey/uvMethod",
            name = "$partName 贴图投影",
            mapping = uvMethods,
            bindingActive = activeWithParent,
            getValue = { checkNotNull(part.x0().w()) },
            setValue = { value -> part.x0().A(value) },
            markModified = null,
            onOpenEditor = { editor: EditorActivity ->
                layer.ka(model)
                model.w0(part)
                editor.viewStack.push(UVMethodsUI(editor.requireContext(), part.x0(), editor))
            },
        )

        // The root part has no selection bounds.
        if (!part.D0()) {
            // The selection bounds are only built when D0() is false, and each bound angle ranges
            // over -180..180 degrees.
            for (entry in listOf(
                Triple("topAngle", "上边界角度", part.v0()),
                Triple("bottomAngle", "下边界角度", part.e0()),
                Triple("leftAngle", "左边界角度", part.k0()),
                Triple("rightAngle", "右边界角度", part.q0()),
            )) {
                // Each row's key joins the part key and the property, for example
                // "part:5/topAngle".
                list += addAngleProperty(list, layer, model, partKey, partName, activeWithParent, entry.first, entry.second, 180f, "degrees", entry.third)
            }
            // The selection rotations range over -360..360 degrees.
            for (entry in listOf(
                Triple("rotationX", "选区 X 旋转", part.z0()),
                Triple("rotationY", "选区 Y 旋转", part.A0()),
            )) {
                list += addAngleProperty(list, layer, model, partKey, partName, activeWithParent, entry.first, entry.second, 360f, "degrees", entry.third)
            }
            // Center coordinates range over -1..1 in "relative" units.
            for (entry in listOf(
                Triple("centerX", "选区中心 X", part.f0()),
                Triple("centerY", "选区中心 Y", part.g0()),
                Triple("centerZ", "选区中心 Z", part.centerZProp),
            )) {
                list += addAngleProperty(list, layer, model, partKey, partName, activeWithParent, entry.first, entry.second, 1f, "relative", entry.third)
            }
        }

        // The "front" key goes with i0() and the "back" key goes with d0().
        for ((side, texture) in listOf("front" to part.i0(), "back" to part.d0())) {
            val textureLayer = texture.layer
            // Only layer-backed textures expose arrangement and scale.
            if (textureLayer == null || texture.getDrawType() != 1) continue
            // The texture must still be backed by the same layer, still use draw type 1, and still
            // sit in the slot that its background flag selects.
            val textureActive = {
                activeWithParent() && texture.layer === textureLayer &&
                    texture.getDrawType() == 1 && (if (texture.background) part.d0() else part.i0()) === texture
            }
            // The label side comes from the slot's background flag, while the key uses the position in the list above.
            val sideName = "$partName ${if (texture.background) "背面" else "正面"}贴图"
            // Adds nothing if the texture's resize type is outside 0..7.
            addEnumProperty(
                list, layer, model,
                key = "$partKey/$side/resizeType",
                name = "$sideName 排列",
                mapping = resizeTypes,
                bindingActive = textureActive,
                getValue = { texture.getResizeType() },
                setValue = { value -> texture.setResizeType(value) },
                markModified = null,
                onOpenEditor = null,
            )
            // The scale row ranges over 1..600 with unit "%" and scale 100.
            val readScale = { checkNotNull(texture.textureScaleProp.w()) }
            list += newItem(
                layer = layer,
                model = model,
                key = "$partKey/$side/textureScale",
                name = "$sideName 缩放",
                spec = AttributeSpec.FACTORY.scaledNumberSpec(1f, 600f, "%", scale = 100f),
                bindingActive = textureActive,
                access = StateBinding(
                    capture = JsonSupplier2(readScale),
                    read = readScale,
                    restore = { json: String -> texture.textureScaleProp.A(ObjectSerializer.fromJson(json, Float::class.javaObjectType)!!) },
                    write = { value: Any -> texture.textureScaleProp.A(value as Float) },
                ),
                onCommit = null,
                onOpenEditor = null,
            )
        }
    }

    /**
     * Builds and returns one float row over the range -max..max; the caller adds it to the list.
     */
    private fun addAngleProperty(
        list: MutableList<AnimatedAttribute>,
        layer: Pure3DLayer,
        model: Pure3DMeshModel,
        partKey: String,
        partName: String,
        activeWithParent: () -> Boolean,
        property: String,
        label: String,
        max: Float,
        unit: String,
        property2: ObservableProperty<Float>,
    ): AnimatedAttribute {
        // read and capture both throw if the property's w() returns null.
        val readValue = { checkNotNull(property2.w()) }
        return newItem(
            layer = layer, model = model,
            key = "$partKey/$property",
            name = "$partName $label",
            spec = AttributeSpec.FACTORY.scaledNumberSpec(-max, max, unit),
            bindingActive = activeWithParent,
            access = StateBinding(
                capture = JsonSupplier2(readValue),
                read = readValue,
                restore = { json: String -> property2.A(ObjectSerializer.fromJson(json, Float::class.javaObjectType)!!) },
                write = { value: Any -> property2.A(value as Float) },
            ),
            onCommit = null,
            onOpenEditor = null,
        )
    }

    // Adds nothing when the current value has no entry in the mapping.
    private fun addEnumProperty(
        list: MutableList<AnimatedAttribute>,
        layer: Pure3DLayer,
        model: Pure3DModel,
        key: String,
        name: String,
        mapping: Map<String, Pair<Int, String>>,
        bindingActive: () -> Boolean,
        getValue: () -> Int,
        setValue: (Int) -> Unit,
        markModified: (() -> Unit)?,
        onOpenEditor: ((EditorActivity) -> Unit)?,
    ) {
        if (findKeyByValue(getValue, mapping) == null) return
        // Option labels keep the mapping's insertion order, so they are offered in the same order
        // as the table.
        val optionLabels = LinkedHashMap<String, String>().apply {
            mapping.forEach { (option, pair) -> put(option, pair.second) }
        }
        // The encoder writes the option key as a JSON string, and the decoder accepts only a JSON
        // string that is an exact key. For example, "OPAQUE" passes, while 1 or "opaque" raise
        // MotionRejected("attribute_invalid_value").
        val spec = AttributeSpec(
            "ENUM",
            "",
            null,
            null,
            AnimatableState.intAnimateStateType,
            { JsonPrimitive(it as String) },
            { input, _ ->
                if (!input.isJsonPrimitive || !input.asJsonPrimitive.isString || !optionLabels.containsKey(input.asString)) {
                    throw MotionRejected("attribute_invalid_value")
                }
                input.asString
            },
            optionLabels,
        )
        // Because this check is added, a value that later falls outside the table makes the row
        // report inactive before getKey can fail its checkNotNull.
        val bindingActiveLocal = {
            bindingActive() && findKeyByValue(getValue, mapping) != null
        }
        val getKey: () -> String = { checkNotNull(findKeyByValue(getValue, mapping)) }
        // mapping.getValue throws for an unknown key; values coming through the decoder have
        // already been limited to known keys.
        val setKey: (String) -> Unit = { option ->
            setValue(mapping.getValue(option).first)
        }
        list += newItem(
            layer = layer, model = model,
            key = key,
            name = name,
            spec = spec,
            bindingActive = bindingActiveLocal,
            access = StateBinding(
                capture = JsonSupplier2(getKey),
                read = getKey,
                restore = { json: String -> setKey(ObjectSerializer.fromJson(json, String::class.java)) },
                write = { value: Any -> setKey(value as String) },
            ),
            onCommit = markModified,
            onOpenEditor = onOpenEditor,
        )
    }

    /**
     * Scans the mapping linearly and returns the first key whose stored int equals the current
     * value. In transparencyModes, 2 gives "TRANSPARENT" and 9 gives null.
     */
    private fun findKeyByValue(
        getValue: () -> Int,
        mapping: Map<String, Pair<Int, String>>,
    ): String? {
        val target = getValue()
        return mapping.entries.firstOrNull { it.value.first == target }?.key
    }

    /**
     * Every row gets an id of the form layer, then model, then attribute key, plus an owner id
     * covering just the layer and model, so rows from one model share that owner id.
     */
    private fun newItem(
        layer: Pure3DLayer,
        model: Pure3DModel,
        key: String,
        name: String,
        spec: AttributeSpec,
        bindingActive: () -> Boolean,
        access: StateBinding,
        onCommit: (() -> Unit)?,
        onOpenEditor: ((EditorActivity) -> Unit)?,
    ): AnimatedAttribute {
        // Example: getLayerId() = 3, m() = 7 and key "subdivision" give
        // "layer:3/attribute:model:7/subdivision", with the group prefix "layer:3/model:7".
        val fullKey = "layer:${layer.getLayerId()}/attribute:model:${model.m()}/$key"
        // A missing onCommit becomes an empty lambda, so changed can always be called.
        return AnimatedAttribute(
            layer = layer,
            id = fullKey,
            name = name,
            codec = spec,
            staticAccess = access,
            changed = onCommit ?: { },
            alive = bindingActive,
            navigation = onOpenEditor,
            ownerTargetId = "layer:${layer.getLayerId()}/model:${model.m()}",
        )
    }

    /**
     * Returns the JSON text "null" when name2value is null or has no entry for jsonKey; otherwise
     * the stored value is wrapped in a JsonPrimitive and serialized.
     */
    private fun staticPropertyJson(modelState: Pure3DModelState, jsonKey: String): String =
        (modelState.name2value?.get(jsonKey)?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE).toString()

    // A JSON null clears the static property; any other value is stored as its string form.
    private fun applyStaticPropertyJson(modelState: Pure3DModelState, jsonKey: String, layer: Pure3DLayer, value: String) {
        val element = JsonParser.parseString(value)
        // The old entry is removed first, so a JSON null leaves the key absent rather than storing
        // a null value.
        modelState.removeStaticProperty(jsonKey)
        if (!element.isJsonNull) {
            // asString turns both a JSON string and a JSON number into text; for example, the
            // input 8 is stored as "8".
            modelState.name2value!![jsonKey] = element.asString
        }
        // After the static property changes, the layer's models are passed to ea().o(...) and the
        // layer is refreshed by rebuildGeometry(true).
        layer.ea().o(layer.ga(), layer.ga())
        layer.rebuildGeometry(true)
    }
}
