/*
 * Drag handler for the anchor panel, converting between absolute mask anchor coordinates and
 * fractions of editor.bounds, which buildAnchorControl fills. onDragStart must run before
 * onDragEnd: it records the starting anchor as fractions, the editor time and whether a keyframe
 * existed there. onPointChanged writes each intermediate point straight to the layer, and
 * onDragEnd packs the recorded state with the final point into an AnchorAdjustAction added to the
 * host's undo manager.
 */
package app.calsario;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import interpolation.Interpolators;
import layout.ae.ui.animationassistlayout.PointChangeListener;

public class MaskTransformEditor$AnchorChangeListener implements PointChangeListener {

		public Point3D originalPoint;
		public double startTime;
		public boolean hadKeyframe = false;
		public final MaskTransformEditor editor;

    public MaskTransformEditor$AnchorChangeListener(MaskTransformEditor editor) {
      this.editor = editor;
    }

    @Override
		public void onDragStart() {
			hadKeyframe = false;
			originalPoint = MaskTransformEditor.layerOf(editor).getMaskAnchor(editor.mask.getId());

			// Converted to fractions of the bounds: left 100, width 200 and anchor x 150 give (150
			// - 100) / 200 = 0.25.
			originalPoint.x -= editor.bounds.left;
			originalPoint.y -= editor.bounds.top;

			originalPoint.x /= editor.bounds.width();
			originalPoint.y /= editor.bounds.height();

			startTime = editor.time;

			// hadKeyframe lets undo tell a keyframe made by this drag from one that was already
			// there.
			Keyframe keyframe = Layer.keyframeAt(editor.mask.getAnchor(), startTime);

			if (keyframe != null) {
				hadKeyframe = true;
			}
		}

		@Override
		public void onPointChanged(float x, float y) {
			double time = editor.time;

            // Incoming values are fractions of the bounds: x 0.25 with left 100 and width 200
            // becomes 150.
            x *= editor.bounds.width();
            y *= editor.bounds.height();

            x += editor.bounds.left;
            y += editor.bounds.top;

			MaskTransformEditor.layerOf(editor).setMaskAnchor(editor.mask.getId(), new Point3D(x, y, 0), Interpolators.LINEAR, Layer.LayerChangedFrom.UserAdjust);
		}

    @Override
		public void onDragEnd(float x, float y) {
			// Copied so the action keeps this drag's values after the next onDragStart overwrites
			// the fields.
			Point3D originalPoint = this.originalPoint;
			Double startTime = this.startTime;
			boolean hadKeyframe = this.hadKeyframe;

			int finalMaskIndex = editor.mask.getId();

			Point3D finalPoint = new Point3D(x, y, 0);

			finalPoint.x *= editor.bounds.width();
			finalPoint.y *= editor.bounds.height();

			finalPoint.x += editor.bounds.left;
			finalPoint.y += editor.bounds.top;

			// The unscaled fractions are kept so perform can show them as percentages.
			float finalX = x;
			float finalY = y;

			final Layer layer = MaskTransformEditor.layerOf(editor);
			final Mask mask = editor.mask;
			MaskTransformEditor.editorViewOf(editor).getUndoManager().add(new MaskTransformEditor$AnchorChangeListener$AnchorAdjustAction(this, layer, startTime, finalMaskIndex, finalPoint, finalX, finalY, mask, hadKeyframe, originalPoint));
		}
	}
