/*
 * Builds a new layer from an AI layer intent without inserting it into the composition's root
 * model. create checks the intent and then either clones a source layer (for duplicates and media
 * types) or constructs a fresh text, solid, null, cylinder or shape layer. It then sets timing,
 * centers fresh layers and names the result. resolveTimeRange aligns times to the frame duration,
 * and every failure throws MotionRejected with a code through reject.
 */
package layout.aftereffects.ai

import android.graphics.Color
import android.graphics.RectF
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.DocumentData
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Layer.LayerChangedFrom
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.ShapeLayer
import com.airbnb.lottie.model.layer.SolidLayer
import com.airbnb.lottie.model.layer.TextLayer
import com.airbnb.lottie.persist.Point3D
import com.elrirel.data.maker_entity.FontNameAndPath
import app.glb.CylinderModel
import layout.ae.ai.motion.MotionRejected
import app.editor.TextBuilder

internal class LayerFactory(private val composition: LottieComposition) {
	/**
	 * Captured once, so later calls check that this model is still active or a container before
	 * building anything.
	 */
	private val scope = composition.getRootModel()

	fun create(intent: AiLayerIntent): Layer {
		if (!composition.isActiveOrContainer(scope)) reject("editor_changed")
		if (intent.operation == AiLayerOperation.DELETE) reject("layer_invalid_parameters")
		// Names over 128 characters and texts over 2000 characters both fail with the same code.
		intent.name?.let { if (it.length > 128) reject("layer_text_too_long") }
		intent.text?.let { if (it.length > 2000) reject("layer_text_too_long") }
		// Parsed up front, so a malformed color is rejected before any type check; a null color
		// becomes white.
		val color = parseHexColor(intent.color)
		var type = intent.type
		// A duplicate takes its source from targetId, and every other operation takes it from
		// sourceTargetId.
		val sourceTargetId = if (intent.operation == AiLayerOperation.DUPLICATE) intent.targetId else intent.sourceTargetId
		// Layers are matched by the string "layer:" plus their id; zero matches or more than one
		// match both reject with no_source.
		val source = sourceTargetId?.let { target ->
			scope.getLayerList().filter { "layer:${it.getLayerId()}" == target }.singleOrNull() ?: reject("no_source")
		}
		val needsSource = intent.operation == AiLayerOperation.DUPLICATE || type in setOf("IMAGE", "VIDEO", "AUDIO", "MODEL")
		if (needsSource && source == null) reject("no_source")
		// A source given for a type that cannot use one is an error rather than being ignored.
		if (!needsSource && sourceTargetId != null) reject("layer_invalid_parameters")
		source?.let {
			validateLayer(it, scope.getLayerList().toList())
			// Only sources with no time effects, speed exactly 1 and no reversal can be cloned.
			if (it.hasTimeEffects() || it.getSpeed() != 1f || it.isReversed()) reject("layer_source_time_mapping_not_supported")
			// Duplicates accept any source; otherwise the requested type must agree with the
			// source's class and with its audio resource flags.
			val compatible = when {
				intent.operation == AiLayerOperation.DUPLICATE -> true
				type == null -> false
				type == "MODEL" -> it is Pure3DLayer
				type == "IMAGE" -> it is ImageLayer && !it.isMusicOrTimeStretched() && !it.getAudioResource().isAnimated()
				type == "VIDEO" -> it is ImageLayer && !it.isMusicOrTimeStretched() && it.getAudioResource().isAnimated()
				type == "AUDIO" -> it is ImageLayer && it.isMusicOrTimeStretched()
				else -> false
			}
			if (!compatible) reject("layer_source_type_mismatch")
			// Cloned layers keep their own content, so text and color overrides are refused.
			if (intent.text != null || intent.color != null) reject("layer_invalid_parameters")
		} ?: run {
			// Without a source, only these six types can be built from scratch.
			if (type !in setOf("TEXT", "SOLID", "RECTANGLE", "ELLIPSE", "NULL", "CYLINDER")) reject("layer_type_not_supported")
		}
		if (type != "TEXT" && intent.text != null) reject("layer_invalid_parameters")
		if (type !in setOf("TEXT", "SOLID", "RECTANGLE", "ELLIPSE") && intent.color != null) reject("layer_invalid_parameters")
		val range = resolveTimeRange(intent, source)
		val (start, end) = range
		val width = composition.getBounds().width()
		val height = composition.getBounds().height()
		val layer: Layer = source?.let { original ->
			val beforeBaseTime = original.getLayerState().fBaseTime
			// The try/finally restores the base time even when clone returns null and reject
			// throws.
			val cloned = try {
				original.clone() ?: reject("layer_clone_not_supported")
			} finally {
				// Restore the source's base time after cloning.
				original.getLayerState().fBaseTime = beforeBaseTime
			}
			if (cloned is ImageLayer) cloned.onDetached()
			// Points are set only when they differ, so an unchanged clone keeps its exact source
			// timing.
			if (start != cloned.getInPoint()) cloned.setInPoint(start)
			if (end != cloned.getEndTime()) cloned.setOutPoint(end)
			cloned
		} ?: when (type) {
			"TEXT" -> {
				val text = intent.text?.takeIf { it.isNotBlank() } ?: reject("layer_text_required")
				val ft = FontNameAndPath().apply { name = "default" }
				val data = DocumentData(text, ft, 0, 48f, false)
				data.fillColor = color
				TextBuilder.getInstance().layoutText(data)
				// Text whose layout yields an empty width or height is rejected instead of
				// producing an invisible layer.
				if (data.bound.width() <= 0 || data.bound.height() <= 0) reject("layer_text_layout_unavailable")
				TextLayer(composition, scope, data, start, end).apply { Qa(0, 100, 0) }
			}
			"SOLID" -> SolidLayer(composition, scope, start, end, width.toInt(), height.toInt()).apply { ia(color) }
			"NULL" -> AdjustmentLayer(composition, scope).apply { ua(0); setTimeRange(start, end) }
			"CYLINDER" -> Pure3DLayer.create(scope).apply {
				setTimeRange(start, end)
				setLayerRect(RectF(0f, 0f, width, height), true)
				val model = CylinderModel(this)
				model.Q("CYLINDER", "", "")
				model.getTopRadius()
				model.getBottomRadius()
				model.getCylinderHeight()
				model.getCylinderSector()
				aa(model)
			}
			"RECTANGLE", "ELLIPSE" -> ShapeLayer(composition, scope).apply {
				setTimeRange(start, end)
				if (type == "RECTANGLE") addRectangleWithFill(color, width / 2f, height / 2f, LayerChangedFrom.Other)
				else addCircleWithFill(width / 2f, height / 2f, color, LayerChangedFrom.Other)
			}
			else -> reject("layer_type_not_supported")
		}
		// Only fresh layers are centered; clones keep the placement of their source.
		if (source == null) {
			val center = layer.getLayerSize()
			// For a 1080x1920 composition and a 400x200 layer, the anchor is (200,100) and the
			// position is (340,860).
			layer.setAnchor(Point3D(center.width / 2f, center.height / 2f, 0f), start, LayerChangedFrom.Other)
			layer.setPositionInPixels(Point3D((width - center.width) / 2f, (height - center.height) / 2f, 0f), LayerChangedFrom.Other)
		}
		// Falls back to the clone's own name; fresh layers use the text, "Null" or the type
		// string.
		layer.setLayerName(intent.name ?: if (source != null) layer.getLayerName() else when (type) { "TEXT" -> intent.text; "NULL" -> "Null"; else -> type })
		if (layer is Pure3DLayer) {
			layer.getModel3D()
			for (model in layer.ga().filterIsInstance<Pure3DMeshModel>()) for (part in listOfNotNull(model.h0()) + model.f0()) part.l0()
		}
		// The created layer must not already be part of the scope.
		if (scope.getLayerList().none { it === layer || it.getLayerId() == layer.getLayerId() }) return layer
		// Reaching here means the new layer shares identity or an id with an existing one.
		reject("layer_factory_inserted_layer")
	}

	/** Resolves and validates the new layer's time range. */
	private fun resolveTimeRange(intent: AiLayerIntent, source: Layer?): Pair<Double, Double> {
		// Defaults come from the source, or else 0 and the content duration, or 4000 ms when that
		// duration is not finite or not positive.
		val start = intent.startMs ?: source?.getInPoint() ?: 0.0
		val end = intent.endMs ?: source?.getEndTime() ?: (scope.getContentDuration().takeIf { it.isFinite() && it > 0 } ?: 4_000.0)
		val unit = composition.getFrameDuration()
		if (!start.isFinite() || !end.isFinite() || !unit.isFinite() || unit <= 0.0 || start < 0.0 || end <= start) reject("layer_invalid_range")
		// Explicit or fresh times snap to whole frames; with a 40 ms frame, 1010 becomes 1000 and
		// 1530 becomes 1520. Times taken from a source stay unchanged.
		val alignedStart = if (intent.startMs != null || source == null) Math.round(start / unit) * unit else start
		val alignedEnd = if (intent.endMs != null || source == null) Math.round(end / unit) * unit else end
		// The range must still span one frame after snapping; with a 40 ms frame, start 1000 and
		// end 1015 both round to 1000 and are rejected.
		if (alignedStart < 0 || alignedEnd - alignedStart < unit - 1e-6) reject("layer_invalid_range")
		// For clones, both the raw and the snapped times must stay inside the source's in point
		// and end time, within 1e-6.
		if (source != null && (start < source.getInPoint() || end > source.getEndTime() || alignedStart < source.getInPoint() - 1e-6 || alignedEnd > source.getEndTime() + 1e-6)) reject("layer_source_range_required")
		return alignedStart to alignedEnd
	}

	private fun parseHexColor(value: String?): Int {
		if (value == null) return Color.WHITE
		// Only 6 or 8 hex digits are accepted; Android's parseColor reads the 8-digit form with
		// alpha first.
		if (!value.matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) reject("layer_invalid_color")
		return Color.parseColor(value)
	}

	/**
	 * Returning Nothing lets callers use reject on the right side of an elvis expression.
	 */
	private fun reject(code: String): Nothing = throw MotionRejected(code)
}
