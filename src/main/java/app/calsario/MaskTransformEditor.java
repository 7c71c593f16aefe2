/*
 * Mask transform panel with four screens, for position, scale, rotation and anchor, each opened by
 * createControl from its localized title. Each screen is built on first request and reused
 * afterwards, when only its shown values are refreshed from the layer. Each screen's listener
 * records the starting value, time and keyframe presence on drag start and writes values live
 * while dragging. On drag end it adds an undo action that rewrites the final value and, on undo,
 * restores the start and removes a keyframe the drag created. release enables mask editing in the
 * video view and registers maskChangeListener; close reverses both.
 */
package app.calsario;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import app.animation.animatable.AnimatableValue;
import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import callbacks.EditorView;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.FloatFormat;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import ui.viewstack.ViewStack;

/**
 * 该类用于控制遮罩的变化，包括位移/缩放/旋转/锚点
 */
public class MaskTransformEditor extends BaseLayerPanel {

	/**
	 * Screens stay null until their build method runs; refresh methods skip a null screen.
	 */
	public EditTwoPropertiesLayout locationLayout;
	public EditTwoPropertiesWithLockLayout scaleLayout;
	public EditTwoPropertiesLayout rotationLayout;
	public EditTwoPropertiesLayout anchorLayout;
	/**
	 * Mask being edited; its id selects the mask in every layer call.
	 */
	public Mask mask;
	public MyVideoEditView videoEditView;
	/**
	 * Time of the last opened screen; drag listeners read it at drag start and while dragging.
	 */
	public double time;
	/**
	 * Mask bounds read when the anchor screen opens; anchor values in the panel are fractions of
	 * it.
	 */
	public RectF bounds;

	/**
	 * Only the third callback acts, refreshing position, scale and rotation; the anchor screen is
	 * not refreshed here.
	 */
	public Layer.z_2 maskChangeListener = new Layer.z_2() {
		@Override
		public void a(Mask mask, Layer.LayerChangedFrom from) {

		}

		@Override
		public void b(Mask mask, Layer.LayerChangedFrom from) {

		}

		@Override
		public void c(Mask mask, Layer.LayerChangedFrom from) {
			// UserAdjust writes from drags do not trigger a refresh; only UserAction changes to
			// this same mask do.
			if (from == Layer.LayerChangedFrom.UserAction && mask.getId() == MaskTransformEditor.this.mask.getId()) {
				refreshLocation();
				refreshScale();
				refreshRotation();
			}
		}
	};

	public MaskTransformEditor(Context context, MyVideoEditView videoEditView, Layer layer, Mask mask,
	                           EditorView editorView) {
		super(context, layer, editorView);
		// The order of keys fixes the indexes createControl and getValue2 match titles against: 0
		// position, 1 scale, 2 rotation, 3 anchor.
		keys.add(context.getResources().getString(R.string.location));
		keys.add(context.getResources().getString(R.string.animation_scale));
		keys.add(context.getResources().getString(R.string.rotate));
		keys.add(context.getString(R.string.anchorpoint));
		this.mask = mask;
		this.videoEditView = videoEditView;
	}

	// 供同包的锚点监听类访问父类字段
	public static Layer layerOf(MaskTransformEditor editor) {
		return editor.layer;
	}

	public static EditorView editorViewOf(MaskTransformEditor editor) {
		return editor.host;
	}

	/**
	 * Position screen in pixels; the title and value arguments are not read.
	 */
	public ViewStack.Screen buildLocationControl(String title, Double value, double time) {
		this.time = time;
		PointF point = layer.getMaskPosition(mask.getId());
		float x = 0;
		float y = 0;

		// With no position the screen shows 0, 0.
		if (point != null) {
			x = point.x;
			y = point.y;
		}

		// On reuse only the values change; the listeners from the first build stay in place.
		if (locationLayout != null) {
			locationLayout.setFValue(x, y);

			return locationLayout;
		}

		RectF rectF = layer.getLayerRect();
		// Limit is 1.5 times the layer rectangle, e.g. a 1000×600 layer allows up to 1500×900.
		MySize maxSize = new MySize(rectF.width() * 1.5, rectF.height() * 1.5);
		String title2 = context.getResources().getString(R.string.location);
		String xStr = context.getResources().getString(R.string.x_axis);
		String yStr = context.getResources().getString(R.string.y_axis);
		TwoPropertyConfig editLocationConfig = new TwoPropertyConfig(title2, xStr, yStr, "px", "px", true, 0, 0, maxSize);
		locationLayout = new EditTwoPropertiesLayout(context, layer, editLocationConfig);
		locationLayout.setFValue(x, y);
		locationLayout.setButtonToTranslate();
		locationLayout.setOnClickHideListener(new HideListener() {
			@Override
			public void onHide() {
				// The hide button hides the host settings, then notifies hideListener if one is
				// set.
				MaskTransformEditor.this.host.getSettings().hide();
				if (MaskTransformEditor.this.hideListener != null) {
					MaskTransformEditor.this.hideListener.onHide();
				}
			}
		});

		locationLayout.setChangeListener(new PointChangeListener() {
			private PointF originalPoint;
			private double startTime;
			private boolean hadKeyframe = false;

			@Override
			public void onDragStart() {
				hadKeyframe = false;
				originalPoint = MaskTransformEditor.this.layer.getMaskPosition(mask.getId());
				if (originalPoint == null) {
					// Same default as the panel shows when there is no position.
					originalPoint = new PointF(0, 0);
				}
				// The start time fixes where undo writes back and where the keyframe lookup
				// happens.
				startTime = MaskTransformEditor.this.time;

				Keyframe keyframe = Layer.keyframeAt(mask.getPosition(), startTime);

				if (keyframe != null) {
					hadKeyframe = true;
				}
			}

			@Override
			public void onPointChanged(float x, float y) {
				// Live writes go to the current time and add no undo entry.
				MaskTransformEditor.this.layer.setMaskPositionAt(mask.getId(), x, y, MaskTransformEditor.this.time, Layer.LayerChangedFrom.UserAdjust);
			}

			@Override
			public void onDragEnd(float x, float y) {
				// Copied into locals so the undo action keeps this drag's values; the next drag
				// overwrites the listener fields.
				PointF originalPoint = this.originalPoint;
				Double startTime = this.startTime;
				boolean hadKeyframe = this.hadKeyframe;

				final Layer layer = MaskTransformEditor.this.layer;
				final Mask mask = MaskTransformEditor.this.mask;
				MaskTransformEditor.this.host.getUndoManager().add(new UserAction() {
					@Override
					public void perform() {
						MaskTransformEditor.this.host.setZoom(layer.toTimelineTime(startTime));
						layer.setMaskPositionAt(mask.getId(), x, y, startTime, Layer.LayerChangedFrom.UserAdjust);

						// The panel is updated only while it still shows the same layer and mask.
						if (layer.equals(MaskTransformEditor.this.layer) && mask.getId() == MaskTransformEditor.this.mask.getId()) {
							locationLayout.setFValue(x, y);
						}
					}

					@Override
					public void undo() {
						MaskTransformEditor.this.host.setZoom(layer.toTimelineTime(startTime));
						// The start value is restored at the start time before the keyframe is
						// checked.
						layer.setMaskPositionAt(mask.getId(), originalPoint.x, originalPoint.y, startTime, Layer.LayerChangedFrom.UserAdjust);

						boolean finalKeyThere = mask.getPosition().isAnimating();

						if (!hadKeyframe && finalKeyThere) {
							// 这次操作创建了新的关键帧，所以undo的时候要删除掉
							layer.removeKeyframeAt(mask.getPosition(), startTime, 1);
						}

						// Undo refreshes the panel when the layer matches, without checking the
						// mask.
						if (layer.equals(MaskTransformEditor.this.layer)) {
							locationLayout.setFValue(originalPoint.x, originalPoint.y);
						}
					}
				});
			}
		});

		return locationLayout;
	}

	/**
	 * The screen shows percent while the layer stores factors: factor 1.5 shows as 150.
	 */
	public ViewStack.Screen buildScaleControl(String title, Double value, double time) {
		this.time = time;
		ScaleXY fValue = layer.getMaskScale(mask.getId());
		// With no scale the screen shows 100, 100.
		float x = 100;
		float y = 100;

		if (fValue != null) {
			x = fValue.getScaleX() * 100f;
			y = fValue.getScaleY() * 100f;
		}

		if (scaleLayout != null) {
			scaleLayout.setFValue(x, y);

			return scaleLayout;
		}

		String title2 = context.getResources().getString(R.string.animation_scale);
		String xStr = context.getResources().getString(R.string.width);
		String yStr = context.getResources().getString(R.string.height);
		// Percent fields with default 100 and upper size 400 on each axis.
		TwoPropertyConfig editLocationConfig = new TwoPropertyConfig(title2, xStr, yStr, "%", "%", true, 100, 100, new MySize(400, 400), true);
		scaleLayout = new EditTwoPropertiesWithLockLayout(context, layer, editLocationConfig);
		scaleLayout.setFValue(x, y);
		scaleLayout.setOnClickHideListener(new HideListener() {
			@Override
			public void onHide() {
				MaskTransformEditor.this.host.getSettings().hide();
				if (MaskTransformEditor.this.hideListener != null) {
					MaskTransformEditor.this.hideListener.onHide();
				}
			}
		});

		scaleLayout.setChangeListener(new PointChangeListener() {

			private ScaleXY originalScale;
			private double startTime;
			private boolean hadKeyframe = false;

			@Override
			public void onDragStart() {
				hadKeyframe = false;
				originalScale = MaskTransformEditor.this.layer.getMaskScale(mask.getId());
				if (originalScale == null) {
					// Same default as the panel shows (100%) when there is no scale value.
					originalScale = new ScaleXY(1f, 1f);
				}
				startTime = MaskTransformEditor.this.time;

				Keyframe keyframe = Layer.keyframeAt(mask.getScale(), startTime);

				if (keyframe != null) {
					hadKeyframe = true;
				}
			}

			@Override
			public void onPointChanged(float x, float y) {
				// Values go to the layer unchanged; perform multiplies them by 100 for display, so
				// they are factors.
				MaskTransformEditor.this.layer.setMaskScaleAt(mask.getId(), x, y, MaskTransformEditor.this.time, Layer.LayerChangedFrom.UserAdjust);
			}

			@Override
			public void onDragEnd(float x, float y) {
				ScaleXY originalScale = this.originalScale;
				Double startTime = this.startTime;
				boolean hadKeyframe = this.hadKeyframe;

				final Layer layer = MaskTransformEditor.this.layer;
				final Mask mask = MaskTransformEditor.this.mask;
				MaskTransformEditor.this.host.getUndoManager().add(new UserAction() {
					@Override
					public void perform() {
						MaskTransformEditor.this.host.setZoom(layer.toTimelineTime(startTime));
						layer.setMaskScaleAt(mask.getId(), x, y, startTime, Layer.LayerChangedFrom.UserAdjust);

						if (layer.equals(MaskTransformEditor.this.layer) && mask.getId() == MaskTransformEditor.this.mask.getId()) {
							// Shown as percent: a drag ending at 0.5 displays 50.
							scaleLayout.setFValue(x * 100f, y * 100f);
						}
					}

					@Override
					public void undo() {
						MaskTransformEditor.this.host.setZoom(layer.toTimelineTime(startTime));
						// Restores the factors read at drag start, or 1 and 1 when none existed.
						layer.setMaskScaleAt(mask.getId(), originalScale.getScaleX(), originalScale.getScaleY(), startTime, Layer.LayerChangedFrom.UserAdjust);

						boolean finalKeyThere = mask.getScale().isAnimating();

						if (!hadKeyframe && finalKeyThere) {
							// 这次操作创建了新的关键帧，所以undo的时候要删除掉
							layer.removeKeyframeAt(mask.getScale(), startTime, 1);
						}

						if (layer.equals(MaskTransformEditor.this.layer)) {
							scaleLayout.setFValue(originalScale.getScaleX() * 100f, originalScale.getScaleY() * 100f);
						}
					}
				});
			}
		});

		return scaleLayout;
	}

	/**
	 * Anchor screen in percent of the mask bounds; the bounds are reread on every open, and the
	 * drag listener and its undo actions use them.
	 */
	public ViewStack.Screen buildAnchorControl(String title, Double value, double time) {
		this.time = time;
		bounds = layer.getMaskBounds(mask.getId());
		Point3D point = layer.getMaskAnchor(mask.getId());

		// 点转换为相对于边界左上角的比例位置
		point.x -= bounds.left;
		point.y -= bounds.top;

		point.x /= bounds.width();
		point.y /= bounds.height();

		// Example: bounds left 100, top 50, size 200×100 and anchor (300, 150) give (1.0, 1.0),
		// shown as 100 and 100.
		float x = point.x * 100;
		float y = point.y * 100;

		if (anchorLayout != null) {
			anchorLayout.setFValue(x, y);

			return anchorLayout;
		}

		String title2 = context.getResources().getString(R.string.anchorpoint);
		String xStr = context.getResources().getString(R.string.x_axis);
		String yStr = context.getResources().getString(R.string.y_axis);
		// Default 50, 50 marks the centre of the bounds.
		TwoPropertyConfig editLocationConfig = new TwoPropertyConfig(title2, xStr, yStr, "%", "%", true, 50, 50, new MySize(200, 200));
		anchorLayout = new EditTwoPropertiesLayout(context, layer, editLocationConfig);
		anchorLayout.setFValue(x, y);
		anchorLayout.setButtonToTranslate();
		anchorLayout.setOnClickHideListener(new HideListener() {
			@Override
			public void onHide() {
				MaskTransformEditor.this.host.getSettings().hide();
				if (MaskTransformEditor.this.hideListener != null) {
					MaskTransformEditor.this.hideListener.onHide();
				}
			}
		});

		// Anchor drags go through the separate listener class, which reads bounds, mask and time
		// from this editor.
		anchorLayout.setChangeListener(new MaskTransformEditor$AnchorChangeListener(this));

		return anchorLayout;
	}

	/**
	 * Rotation screen: the angle field edits the z angle of the mask rotation and the second field
	 * counts loops.
	 */
	public ViewStack.Screen buildRotationControl(String title, Double value, double time) {
		this.time = time;
		Point3D point = layer.getMaskRotation(mask.getId());

		if (rotationLayout != null) {
			// Only z is shown; the x and y of the rotation point are not used here.
			rotationLayout.setRotationAngle(point.z);

			return rotationLayout;
		}

		String title2 = context.getResources().getString(R.string.animation_rotate);
		String loopsStr = context.getResources().getString(R.string.loops);
		String degreeStr = context.getResources().getString(R.string.angle);
		String degreeUnit = context.getResources().getString(R.string.degree);
		// Limits are 359 degrees and 20 loops.
		TwoPropertyConfig editLocationConfig = new TwoPropertyConfig(title2, degreeStr, loopsStr, degreeUnit, "",
				true, 0, 0, new MySize(359, 20));
		rotationLayout = new EditTwoPropertiesLayout(context, layer, editLocationConfig);
		rotationLayout.enableDecimal1();
		rotationLayout.setRotationAngle(point.z);
		rotationLayout.setOnClickHideListener(new HideListener() {
			@Override
			public void onHide() {
				MaskTransformEditor.this.host.getSettings().hide();
				if (MaskTransformEditor.this.hideListener != null) {
					MaskTransformEditor.this.hideListener.onHide();
				}
			}
		});

		rotationLayout.setChangeListener(new PointChangeListener() {


			private Point3D originalPoint;
			private double startTime;
			private boolean hadKeyframe = false;

			@Override
			public void onDragStart() {
				hadKeyframe = false;
				originalPoint = MaskTransformEditor.this.layer.getMaskRotation(mask.getId());
				startTime = MaskTransformEditor.this.time;

				Keyframe keyframe = Layer.keyframeAt(mask.getRotation(), startTime);

				if (keyframe != null) {
					hadKeyframe = true;
				}
			}

			@Override
			public void onPointChanged(float x, float y) {
				// FloatFormat.toAngle combines the loops value y with the degree value x into one
				// angle.
				float angle = FloatFormat.toAngle(y, x);
				MaskTransformEditor.this.layer.setMaskRotation(mask.getId(), angle, MaskTransformEditor.this.time, Layer.LayerChangedFrom.UserAdjust);
			}

			@Override
			public void onDragEnd(float x, float y) {
				Point3D originalPoint = this.originalPoint;
				Double startTime = this.startTime;
				boolean hadKeyframe = this.hadKeyframe;

				// The final angle is computed once here so perform writes the same value on every
				// redo.
				float angle = FloatFormat.toAngle(y, x);

				final Layer layer = MaskTransformEditor.this.layer;
				final Mask mask = MaskTransformEditor.this.mask;
				MaskTransformEditor.this.host.getUndoManager().add(new UserAction() {
					@Override
					public void perform() {
						MaskTransformEditor.this.host.setZoom(layer.toTimelineTime(startTime));
						layer.setMaskRotation(mask.getId(), angle, startTime, Layer.LayerChangedFrom.UserAdjust);

						if (layer.equals(MaskTransformEditor.this.layer) && mask.getId() == MaskTransformEditor.this.mask.getId()) {
							rotationLayout.setRotationAngle(angle);
						}
					}

					@Override
					public void undo() {
						MaskTransformEditor.this.host.setZoom(layer.toTimelineTime(startTime));
						// Undo restores only the z angle read at drag start.
						layer.setMaskRotation(mask.getId(), originalPoint.z, startTime, Layer.LayerChangedFrom.UserAdjust);

						boolean finalKeyThere = mask.getRotation().isAnimating();

						// isAnimating is read after the restore, so it reflects the keyframes
						// present now.
						if (!hadKeyframe && finalKeyThere) {
							// 这次操作创建了新的关键帧，所以undo的时候要删除掉
							layer.removeKeyframeAt(mask.getRotation(), startTime, 1);
						}

						if (layer.equals(MaskTransformEditor.this.layer)) {
							rotationLayout.setRotationAngle(originalPoint.z);
						}
					}
				});
			}
		});

		return rotationLayout;
	}

	/**
	 * Called through maskChangeListener; a missing position leaves the screen as it is.
	 */
	public void refreshLocation() {
		if (locationLayout != null) {
			PointF point = layer.getMaskPosition(mask.getId());
			if (point != null) {
				locationLayout.setFValue(point.x, point.y);
			}
		}
	}

	public void refreshScale() {
		ScaleXY fValue = layer.getMaskScale(mask.getId());

		// A missing scale leaves the screen unchanged.
		if (fValue != null && scaleLayout != null) {
			scaleLayout.setFValue(fValue.getScaleX() * 100f, fValue.getScaleY() * 100f);
		}
	}

	public void refreshRotation() {
		Point3D point = layer.getMaskRotation(mask.getId());

		if (rotationLayout != null) {
			rotationLayout.setRotationAngle(point.z);
		}
	}

	/**
	 * percent is passed both as the unused value and as the time, so the opened screen edits at
	 * that time; an unknown title yields null.
	 */
	@Override
	public ViewStack.Screen createControl(String title, double percent) {
		if (keys.get(0).equals(title)) {
			return buildLocationControl(title, percent, percent);
		} else if (keys.get(1).equals(title)) {
			return buildScaleControl(title, percent, percent);
		} else if (keys.get(2).equals(title)) {
			return buildRotationControl(title, percent, percent);
		} else if (keys.get(3).equals(title)) {
			return buildAnchorControl(title, percent, percent);
		}

		return null;
	}

	/**
	 * Returns the animatable property behind each title in the same key order, or null for an
	 * unknown title.
	 */
	@Override
	public AnimatableValue getValue2(String title) {
		if (keys.get(0).equals(title)) {
			return mask.getPosition();
		} else if (keys.get(1).equals(title)) {
			return mask.getScale();
		} else if (keys.get(2).equals(title)) {
			return mask.getRotation();
		} else if (keys.get(3).equals(title)) {
			return mask.getAnchor();
		}

		return null;
	}

	@Override
	public String getTitle2() {
		return context.getString(R.string.mask_vary);
	}

	@Override
	public void release() {
		super.release();
		videoEditView.setMaskEditEnable(layer, true);
		// From here on, user actions on this mask refresh the open screens through
		// maskChangeListener.
		layer.getMaskListeners().add(maskChangeListener);
	}

	@Override
	public void close() {
		super.close();
		videoEditView.setMaskEditEnable(layer, false);
		// After removal, mask changes no longer refresh these screens.
		layer.getMaskListeners().remove(maskChangeListener);
	}
}
