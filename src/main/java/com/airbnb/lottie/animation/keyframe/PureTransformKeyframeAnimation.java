/*
 * Holds one keyframe animation per transform property (perspective, anchor, position, scale,
 * rotation, skew) and turns their values into a layer matrix. The constructor takes the animations
 * from a TransformAnimatable; any property other than perspective that the animatable lacks stays
 * null, and each method falls back to a neutral value for it. addAnimations and removeAnimations
 * register or unregister the animations on a BaseLayer, and setProgress advances them all
 * together. Current values become either a 2D android Matrix (computeMatrix and buildMatrix, with
 * an optional perspective warp) or a Matrix4 assembled by TransformEffect (computeTransform, then
 * applyPerspective3D). The "At" variants read values at an explicit progress, or take x/y rotation
 * from the caller.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.model.layer.TextRenderLayer;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.PerspectiveValue;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.sellelix.math.Matrix4;
import com.sellelix.math.Vector3;

import app.animation.animatable.TransformAnimatable;
import app.render.CacheKey2;
import animation.keyframe.WorldCoordinates;
import app.geometry.PerspectiveUtils;
import layout.ae.effects.TransformEffect;
import app.util2.AppLogger;

import java.util.Objects;

/**
 * Transform 执行对象：从 TransformAnimatable 中取出各 transform 属性的 BaseKeyframeAnimation，
 * 管理其 keyframe 生命周期，并将 transform 属性解析为 Matrix / Matrix4。
 *
 * <p>各分量到 Matrix4 的具体映射由 TransformEffect 完成。
 */
public class PureTransformKeyframeAnimation {

  /** 缩放分量允许的最小绝对值。 */
  public static float minMagnitude = 0.008f;

  /**
   * Typed with a wildcard input so that any Point3D animation fits. Orient-along-path in
   * computeTransform only works when this is a Point3DKeyframeAnimation.
   */
  public BaseKeyframeAnimation<?, Point3D> position;
  public BaseKeyframeAnimation<Point3D, Point3D> scale;
  public BaseKeyframeAnimation<Point3D, Point3D> rotation;
  public BaseKeyframeAnimation<SkewXY, SkewXY> skew;
  public BaseKeyframeAnimation<AnchorPoint, AnchorPoint> anchor;

  /**
   * Cache key over the resolved transform values; equals and hashCode compare all six fields. Only
   * perspective goes through the PerspectiveValue constructor; the other values are stored as
   * given.
   */
  public static class Snapshot extends CacheKey2 {
    public final AnchorPoint anchor;
    public final Point3D position;
    public final Point3D scale;
    public final Point3D rotation;
    public final SkewXY skew;
    public final PerspectiveValue perspective;

    public Snapshot(
            AnchorPoint anchor,
            Point3D position,
            Point3D scale,
            Point3D rotation,
            SkewXY skew,
            PerspectiveValue perspective) {
      this.anchor = anchor;
      this.position = position;
      this.scale = scale;
      this.rotation = rotation;
      this.skew = skew;
      this.perspective = new PerspectiveValue(perspective);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Snapshot that = (Snapshot) o;
      return Objects.equals(anchor, that.anchor) &&
              Objects.equals(position, that.position) &&
              Objects.equals(scale, that.scale) &&
              Objects.equals(rotation, that.rotation) &&
              Objects.equals(skew, that.skew) &&
              Objects.equals(perspective, that.perspective);
    }

    @Override
    public int hashCode() {
      return Objects.hash(anchor, position, scale, rotation, skew, perspective);
    }
  }

  /**
   * The layer is taken from the perspective animatable's composition; it is null when that
   * composition's layer is not a Layer. applyPerspective uses it for bounds and for the support
   * check.
   */
  public final Layer layer;

  public BaseKeyframeAnimation<PerspectiveValue, PerspectiveValue> perspective;

  public PureTransformKeyframeAnimation(TransformAnimatable transform) {
    // transform.getPerspective() is dereferenced without a null check, so every
    // TransformAnimatable passed in must supply a perspective.
    Object targetObj = transform.getPerspective().getComposition() != null ? transform.getPerspective().getComposition().getLayer() : null;
    this.layer = targetObj instanceof Layer ? (Layer) targetObj : null;
    this.perspective = transform.getPerspective().createAnimation();
    if (transform.getAnchor() != null)
      this.anchor = transform.getAnchor().createAnimation();
    if (transform.getTranslate() != null)
      this.position = transform.getTranslate().createAnimation();
    if (transform.getScale() != null)
      this.scale = transform.getScale().createAnimation();
    if (transform.getRotation() != null)
      this.rotation = transform.getRotation().createAnimation();
    if (transform.getSkew() != null)
      this.skew = transform.getSkew().createAnimation();
  }

  /**
   * Falls back to unit scale (1, 1, 1) both when there is no scale animation and when it yields a
   * null value.
   */
  public Point3D getScale() {
    if (scale != null) {
      Point3D scaleValue = scale.getValue();
      if (scaleValue != null) {
        return scaleValue;
      }
    }
    return new Point3D(1, 1, 1);
  }

  /**
   * Position is read through getCurrentValue and cloned, the same way computeTransform reads it.
   * The other values come from getValue; a missing animation becomes a null field in the key.
   */
  public CacheKey2 snapshot() {
    AnchorPoint anchorPoint = anchor != null ? anchor.getValue() : null;
    Point3D pos = position != null ? position.getCurrentValue().clone() : null;
    Point3D scl = scale != null ? scale.getValue() : null;
    Point3D rot = rotation != null ? rotation.getValue() : null;
    SkewXY skw = skew != null ? skew.getValue() : null;
    PerspectiveValue perspectiveValue = perspective != null ? perspective.getValue() : null;
    return new Snapshot(anchorPoint, pos, scl, rot, skw, perspectiveValue);
  }

  /**
   * The local-space mapper is passed as both the geometry and the render-surface mapper.
   */
  public Matrix getMatrix(KeyframeContext scaleMapper, KeyframeContext localSpaceScaleMapper) {
    return getMatrixWithPerspective(scaleMapper, localSpaceScaleMapper, localSpaceScaleMapper);
  }

  public Matrix getMatrixAtProgress(KeyframeContext scaleMapper, KeyframeContext geometrySpaceMapper,
                                     float progress) {
    return computeMatrixAt(scaleMapper, geometrySpaceMapper, geometrySpaceMapper, progress);
  }

  /**
   * renderSurfaceScaleMapper is not read here; the result is computeMatrix with perspective
   * included.
   */
  public Matrix getMatrixWithPerspective(
          KeyframeContext scaleMapper,
          KeyframeContext geometrySpaceMapper,
          KeyframeContext renderSurfaceScaleMapper) {
    return computeMatrix(scaleMapper, geometrySpaceMapper, true);
  }

  public Matrix4 getTransform(
          Layer layerModel,
          WorldCoordinates worldCoordinates,
          RectF layerRect,
          KeyframeContext mapping) {
    return computeTransform(layerModel, worldCoordinates, layerRect, mapping, true);
  }

  public Matrix4 getTransformAt(
          Layer layerModel,
          WorldCoordinates worldCoordinates,
          RectF layerRect,
          float xRotation,
          float yRotation,
          KeyframeContext mapping) {
    return computeTransformAt(layerModel, worldCoordinates, layerRect, xRotation, yRotation, mapping, true);
  }

  /**
   * Feeds anchor, position, scale, rotation and skew into a TransformEffect, which writes them
   * into result through applyToLayer. Perspective is then multiplied in. Last, any
   * orient-along-path rotation that was deferred for a text layer is applied around its pivot.
   */
  public Matrix4 computeTransform(
          Layer layerModel,
          WorldCoordinates worldCoordinates,
          RectF layerRect,
          KeyframeContext mapping,
          boolean includePerspective) {
    Matrix4 result = new Matrix4();
    TransformEffect tc = new TransformEffect();

    AnchorPoint ap = anchor != null ? anchor.getValue() : null;
    if (ap != null) {
      // Anchor z only takes effect when is3D() holds. Otherwise the anchor lies in the z = 0 plane.
      float zMM = layerModel.is3D() ? worldCoordinates.scaleY(ap.getAnchorZ()) : 0f;
      tc.setAnchor(ap.getAnchorX(), ap.getAnchorY(), zMM);
    }
    boolean hasRotation = false;
    float posRotationAngle = 0f, posRotationX = 0f, posRotationY = 0f;
    if (position != null) {
      // The anchor adjustment is added to the clone returned by clone(), not to the value the
      // position animation holds.
      Point3D pos = position.getCurrentValue().clone();
      if (ap != null) {
        pos.x += ap.getAdjustX();
        pos.y += ap.getAdjustY();
      }
      // A position of exactly (0, 0, 0) sets an explicit zero position instead of going through
      // the pixel mapping.
      if (pos != null && (pos.x != 0 || pos.y != 0 || pos.z != 0)) {
        float zMM = layerModel.is3D() ? worldCoordinates.scaleY(pos.z) : 0f;
        var pt = mapping.toPixelPoint(pos.toPointF());
        // Both axes are scaled with scaleY, and y is negated. A mapped point (40, 30) becomes
        // (scaleY(40), -scaleY(30)).
        tc.setPosition(worldCoordinates.scaleY(pt.x), -worldCoordinates.scaleY(pt.y), zMM);
      } else {
        tc.setPosition(0f, 0f, 0f);
      }
    }

    if (scale != null) {
      // Each component with magnitude below 1e-10 is pushed to ±1e-10, which keeps the scale from
      // collapsing to 0. clampPoint writes into the point returned by getValue.
      Point3D scl = clampPoint(scale.getValue(), 1e-10f);
      if (scl != null) {
        // Scale z is forced to 1 unless is3D() holds.
        tc.setScale(scl.x, scl.y, layerModel.is3D() ? scl.z : 1f);
      }
    }

    float angle = 0f;
    // The extra angle comes from Point3DKeyframeAnimation.getCurrentAngle() only when isOrientAlongPath() holds. A NaN direction leaves the angle at
    // 0.
    if (layerModel.isOrientAlongPath() && position instanceof Point3DKeyframeAnimation) {
      float direction = ((Point3DKeyframeAnimation) position).getCurrentAngle();
      if (!Float.isNaN(direction)) {
        angle = direction;
      }
    }
    // For a 2D text layer oriented along a path, the path angle is taken out of the
    // TransformEffect rotation. It is applied later as a rotation about the anchor, and only when
    // the renderer's mask rect is not empty.
    if (angle != 0f && ap != null && layerModel instanceof TextLayer &&
        !layerModel.is3D() && !((TextLayer) layerModel).nd() &&
        layerModel.isOrientingAlongPath()) {
      RectF maskRect = ((TextRenderLayer) layerModel.getRenderer()).K1();
      if (!maskRect.isEmpty()) {
        // Anchor values are used as fractions of layerRect. With mask left 10, anchorX 0.5 and
        // width 200, the pivot x is 10 + 0.5 * 200 = 110 before mapping to world coordinates.
        float anchorX = maskRect.left + ap.getAnchorX() * layerRect.width();
        float anchorY = maskRect.top + ap.getAnchorY() * layerRect.height();
        var pt = worldCoordinates.mapPoint(anchorX, anchorY);
        hasRotation = true;
        posRotationX = pt.x;
        posRotationY = pt.y;
        posRotationAngle = angle;
        // Clearing the angle keeps the path angle from also being added to the z rotation below.
        angle = 0f;
      }
    }
    if (rotation != null) {
      Point3D rot = rotation.getValue();
      if (rot != null) {
        // In 3D, x and y rotation pass through identityX and identityY unchanged. In 2D, only z is
        // used, plus the path angle.
        if (layerModel.is3D()) {
          tc.setRotation(identityX(rot.x), identityY(rot.y), rot.z + angle);
        } else {
          tc.setRotation(0f, 0f, rot.z + angle);
        }
      } else if (angle != 0f) {
        tc.setRotation(0f, 0f, angle);
      }
    } else if (angle != 0f) {
      tc.setRotation(0f, 0f, angle);
    }

    if (skew != null) {
      SkewXY skewXY = skew.getValue();
      // Skew is skipped only when the animation is static and both angles are 0. An animated skew
      // passing through 0 is still set.
      if (skewXY != null && !(skew.isStatic() && skewXY.getYRotation()== 0 && skewXY.getXRotation()== 0)) {
        // Float.MAX_VALUE on an axis is treated as no skew on that axis.
        float skewX = skewXY.getXRotation() != Float.MAX_VALUE ? skewXY.getXRotation() : 0;
        float skewY = skewXY.getYRotation() != Float.MAX_VALUE ? skewXY.getYRotation() : 0;
        tc.setSkew(skewX, skewY);
      }
    }
    tc.applyToLayer(result, worldCoordinates, layerRect);
    if (includePerspective) {
      applyPerspective3D(result, layerModel, worldCoordinates, layerRect);
    }
    if (hasRotation) {
      // The pivot is projected through the finished matrix, including perspective, so the rotation
      // by -posRotationAngle about z is placed around where the anchor lands. mulLeft places it
      // after every other transform.
      Vector3 prj = new Vector3(posRotationX, posRotationY, 0).prj(result);
      result.mulLeft(
              new Matrix4()
                      .translate(prj.x, prj.y, 0)
                      .rotate(0f, 0f, 1f, -posRotationAngle)
                      .translate(-prj.x, -prj.y, 0));
    }
    return result;
  }

  /**
   * Same pipeline as computeTransform, with two differences: orient-along-path is not handled, and
   * x/y rotation come from the caller. When the rotation animation exists but yields null, no
   * rotation is set at all.
   */
  public Matrix4 computeTransformAt(
          Layer layerModel,
          WorldCoordinates worldCoordinates,
          RectF layerRect,
          float xRotation,
          float yRotation,
          KeyframeContext mapping,
          boolean includePerspective) {
    Matrix4 result = new Matrix4();
    TransformEffect tc = new TransformEffect();

    AnchorPoint ap = anchor != null ? anchor.getValue() : null;
    if (ap != null) {
      float zMM = layerModel.is3D() ? worldCoordinates.scaleY(ap.getAnchorZ()) : 0f;
      tc.setAnchor(ap.getAnchorX(), ap.getAnchorY(), zMM);
    }

    if (position != null) {
      Point3D pos = position.getCurrentValue().clone();
      if (ap != null) {
        pos.x += ap.getAdjustX();
        pos.y += ap.getAdjustY();
      }
      if (pos != null && (pos.x != 0 || pos.y != 0 || pos.z != 0)) {
        float zMM = layerModel.is3D() ? worldCoordinates.scaleY(pos.z) : 0f;
        var pt = mapping.toPixelPoint(pos.toPointF());
        tc.setPosition(worldCoordinates.scaleY(pt.x), -worldCoordinates.scaleY(pt.y), zMM);
      } else {
        tc.setPosition(0f, 0f, 0f);
      }
    }

    if (scale != null) {
      Point3D scl = clampPoint(scale.getValue(), 1e-10f);
      if (scl != null) {
        tc.setScale(scl.x, scl.y, layerModel.is3D() ? scl.z : 1f);
      }
    }

    // The caller's x/y rotation is used here instead of the animated one. It applies only when
    // is3D() holds or when there is no rotation animation at all.
    if (rotation != null) {
      Point3D rot = rotation.getValue();
      if (rot != null) {
        if (layerModel.is3D()) {
          tc.setRotation(xRotation, yRotation, rot.z);
        } else {
          tc.setRotation(0f, 0f, rot.z);
        }
      }
    } else {
      tc.setRotation(xRotation, yRotation, 0f);
    }

    if (skew != null) {
      SkewXY skewXY = skew.getValue();
      if (skewXY != null && !(skew.isStatic() && skewXY.getYRotation() == 0 && skewXY.getXRotation() == 0)) {
        float skewX = skewXY.getXRotation() != Float.MAX_VALUE ? skewXY.getXRotation() : 0f;
        float skewY = skewXY.getYRotation() != Float.MAX_VALUE ? skewXY.getYRotation() : 0f;
        tc.setSkew(skewX, skewY);
      }
    }
    tc.applyToLayer(result, worldCoordinates, layerRect);
    if (includePerspective) {
      applyPerspective3D(result, layerModel, worldCoordinates, layerRect);
    }
    return result;
  }

  /**
   * Builds the 2D matrix from current values. Position is mapped through scaleMapper, and the
   * anchor adjustment is converted to pixels and added to it. The anchor pivot is mapped through
   * localSpaceScaleMapper with z dropped.
   */
  public final Matrix computeMatrix(KeyframeContext scaleMapper, KeyframeContext localSpaceScaleMapper, boolean includePerspective) {
    // A missing position is logged and replaced by a default Point3D.
    if (position == null) {
      AppLogger.error("PureTransformKeyframeAnimation", "position is null");
    }

    Point3D pos = position != null ? position.getCurrentValue() : new Point3D();
    PointF positionPoint = new PointF(scaleMapper.toPixelX(pos.x), scaleMapper.toPixelY(pos.y));
    AnchorPoint anchorPoint = anchor != null ? anchor.getValue() : null;
    Point3D point3D = anchorPoint != null ? anchorPoint.getAnchorPoint() : new Point3D();
    if (anchorPoint != null) {
      positionPoint.x += scaleMapper.toPixelX(anchorPoint.getAdjustX());
      positionPoint.y += scaleMapper.toPixelY(anchorPoint.getAdjustY());
    }
    Matrix matrix =
        buildMatrix(positionPoint,
            point3D != null ? new Point3D(
                localSpaceScaleMapper.toPixelX(point3D.x),
                localSpaceScaleMapper.toPixelY(point3D.y),
                0
            ) : point3D);
    // The perspective is pre-concatenated, so it acts on points before translation, rotation, skew
    // and scale.
    if (includePerspective) {
      applyPerspective(matrix, localSpaceScaleMapper, perspective != null ? perspective.getValue() : null);
    }
    return matrix;
  }

  /**
   * Each step is pre-concatenated, so a point is scaled first, then skewed, then rotated, then
   * translated. Scale, skew and rotation all pivot on anchor. With anchor (20, 20), a 90° z
   * rotation and position (100, 50), a point turns about (20, 20) and then moves by (100, 50).
   */
  public Matrix buildMatrix(PointF position, Point3D anchor) {
    Matrix matrix = new Matrix();

    // Zero translation and zero rotation are skipped.
    if (position != null && (position.x != 0 || position.y != 0)) {
      matrix.preTranslate(position.x, position.y);
    }
    Point3D rot = rotation != null ? rotation.getValue() : new Point3D();
    if (rot != null && rot.z != 0) {
      matrix.preRotate(rot.z, anchor.x, anchor.y);
    }
    if (skew != null) {
      SkewXY skewXY = skew.getValue();
      if (skewXY != null && !(skew.isStatic() && skewXY.getYRotation()== 0 && skewXY.getXRotation()== 0)) {
        float skewX = skewXY.getXRotation() != Float.MAX_VALUE ? skewXY.getXRotation() : 0f;
        float skewY = skewXY.getYRotation() != Float.MAX_VALUE ? skewXY.getYRotation() : 0f;
        matrix.preSkew(skewX, skewY, anchor.x, anchor.y);
      }
    }
    Point3D sca = this.scale != null ? this.scale.getValue() : new Point3D(1, 1, 1);
    // A scale of exactly (1, 1) adds no step. A zero component becomes 1e-6, so the matrix stays
    // invertible; other small values are left as they are.
    if (sca != null && (sca.x != 1 || sca.y != 1)) {
      // 零缩放用极小值（1e-6）替代
      float minX = Math.abs(sca.x) == 0 ? 1e-6f : sca.x;
      float minY = Math.abs(sca.y) == 0 ? 1e-6f : sca.y;
      matrix.preScale(minX, minY, anchor.x, anchor.y);
    }
    return matrix;
  }

  /**
   * Reads every value with getValueAt(progress) instead of the animations' current state.
   * Perspective is always applied here.
   */
  public Matrix computeMatrixAt(
          KeyframeContext scaleMapper,
          KeyframeContext localSpaceScaleMapper,
          KeyframeContext renderSurfaceScaleMapper,
          float progress) {
    Point3D pos = position != null ? position.getValueAt(progress) : new Point3D();
    PointF positionPoint = new PointF(scaleMapper.toPixelX(pos.x), scaleMapper.toPixelY(pos.y));
    AnchorPoint anchorPoint = anchor != null ? anchor.getValueAt(progress) : null;
    Point3D point3D = anchorPoint != null ? anchorPoint.getAnchorPoint() : new Point3D();
    if (anchorPoint != null) {
      positionPoint.x += scaleMapper.toPixelX(anchorPoint.getAdjustX());
      positionPoint.y += scaleMapper.toPixelY(anchorPoint.getAdjustY());
    }
    Matrix matrix =
            buildMatrixAt(positionPoint,
                    point3D != null ? new Point3D(
                            localSpaceScaleMapper.toPixelX(point3D.x),
                            localSpaceScaleMapper.toPixelY(point3D.y),
                            0) : point3D,
                    progress);
    applyPerspective(matrix, localSpaceScaleMapper, perspective != null ? perspective.getValueAt(progress) : null);
    return matrix;
  }

  public Matrix buildMatrixAt(PointF position, Point3D anchor, float progress) {
    Matrix matrix = new Matrix();

    if (position != null && (position.x != 0 || position.y != 0)) {
      matrix.preTranslate(position.x, position.y);
    }
    Point3D rot =  rotation != null ? rotation.getValueAt(progress) : new Point3D();
    if (rot != null && rot.z != 0) {
      matrix.preRotate(rot.z, anchor.x, anchor.y);
    }
    if (skew != null) {
      SkewXY skewXY = skew.getValueAt(progress);
      if (skewXY != null && !(skew.isStatic() && skewXY.getYRotation()== 0 && skewXY.getXRotation()== 0)) {
        float skewX = skewXY.getXRotation() != Float.MAX_VALUE ? skewXY.getXRotation() : 0f;
        float skewY = skewXY.getYRotation() != Float.MAX_VALUE ? skewXY.getYRotation() : 0f;
        matrix.preSkew(skewX, skewY, anchor.x, anchor.y);
      }
    }
    Point3D sca = new Point3D(1, 1, 1);
    if (this.scale != null) {
      sca = this.scale.getValueAt(progress);
    }
    if (sca != null && (sca.x != 1 || sca.y != 1)) {
      // Unlike buildMatrix, every component is clamped by minAbsScale. With the default 0.008, a
      // scale of 0.005 becomes 0.008, -0.001 becomes -0.008, and 0 becomes 0.008.
      matrix.preScale(minAbsScale(sca.x), minAbsScale(sca.y), anchor.x, anchor.y);
    }
    return matrix;
  }

  /**
   * Matrix without perspective.
   */
  public Matrix getMatrixWithoutPerspective(
          KeyframeContext scaleMapper,
          KeyframeContext localSpaceScaleMapper) {
    return computeMatrix(scaleMapper, localSpaceScaleMapper, false);
  }

  /**
   * Unregisters each non-null animation from baseLayer; null properties are skipped.
   */
  public void removeAnimations(BaseLayer baseLayer) {
    if (perspective != null) {
      baseLayer.removeKeyframe(perspective);
    }
    if (anchor != null) {
      baseLayer.removeKeyframe(anchor);
    }
    if (position != null) {
      baseLayer.removeKeyframe(position);
    }
    if (scale != null) {
      baseLayer.removeKeyframe(scale);
    }
    if (rotation != null) {
      baseLayer.removeKeyframe(rotation);
    }
    if (skew != null) {
      baseLayer.removeKeyframe(skew);
    }
  }

  /**
   * Each animation is synced to the layer's current progress right after it is registered. Without
   * that, it would keep its old progress until the next setProgress call.
   */
  public void addAnimations(BaseLayer baseLayer) {
    if (perspective != null) {
      baseLayer.addKeyframe(perspective);
      perspective.setProgress(baseLayer.getProgress());
    }
    if (anchor != null) {
      baseLayer.addKeyframe(anchor);
      anchor.setProgress(baseLayer.getProgress());
    }
    if (position != null) {
      baseLayer.addKeyframe(position);
      position.setProgress(baseLayer.getProgress());
    }
    if (scale != null) {
      baseLayer.addKeyframe(scale);
      scale.setProgress(baseLayer.getProgress());
    }
    if (rotation != null) {
      baseLayer.addKeyframe(rotation);
      rotation.setProgress(baseLayer.getProgress());
    }
    if (skew != null) {
      baseLayer.addKeyframe(skew);
      skew.setProgress(baseLayer.getProgress());
    }
  }

  /**
   * Sets the same progress on every non-null animation, so all properties stay in step.
   */
  public void setProgress(float progress) {
    if (perspective != null) {
      perspective.setProgress(progress);
    }
    if (anchor != null) {
      anchor.setProgress(progress);
    }
    if (position != null) {
      position.setProgress(progress);
    }
    if (scale != null) {
      scale.setProgress(progress);
    }
    if (rotation != null) {
      rotation.setProgress(progress);
    }
    if (skew != null) {
      skew.setProgress(progress);
    }
  }

  public static float minAbsScale(float v) {
    return clampMagnitude(v, minMagnitude);
  }

  /**
   * Pushes values whose magnitude is below threshold out to ±threshold and keeps their sign. Both
   * 0 and -0.0 become +threshold, because -0f >= 0f holds. NaN fails the comparison and is
   * returned unchanged. With threshold 0.008, 0.003 becomes 0.008 and -0.003 becomes -0.008.
   */
  public static float clampMagnitude(float v, float threshold) {
    if (Math.abs(v) < threshold) {
      return v >= 0f ? threshold : -threshold;
    }
    return v;
  }

  /**
   * Changes p in place and returns the same object. A null point is returned as null.
   */
  public static Point3D clampPoint(Point3D p, float threshold) {
    if (p == null) return null;
    p.x = clampMagnitude(p.x, threshold);
    p.y = clampMagnitude(p.y, threshold);
    p.z = clampMagnitude(p.z, threshold);
    return p;
  }

  /**
   * Does nothing when pv is null or identity, or when the layer type is not supported; a null
   * layer counts as supported. sourceRect is the unit square mapped through localSpaceScaleMapper.
   */
  public final void applyPerspective(
          Matrix matrix, KeyframeContext localSpaceScaleMapper, PerspectiveValue pv) {
    if (pv == null || pv.isIdentity() || !isSupportedLayer(layer)) return;

    RectF sourceRect = new RectF(
            localSpaceScaleMapper.toPixelX(0), localSpaceScaleMapper.toPixelY(0),
            localSpaceScaleMapper.toPixelX(1), localSpaceScaleMapper.toPixelY(1));
    Layer layerForBounds = this.layer;
    if (layerForBounds != null) {
      RectF localRawRect = layerForBounds.getLayerRect();
      // When resolveBounds returns bounds other than the raw rect, their offsets are rescaled into
      // sourceRect space. With a raw rect 100 wide, a sourceRect 200 wide and a bounds left of 10,
      // the new left is 0 + 10 * 2 = 20. A raw rect with zero width or height keeps the
      // unit-square rect.
      if (localRawRect.width() != 0 && localRawRect.height() != 0) {
        RectF layerBounds = resolveBounds(layer, localRawRect, pv);
        float rectScaleX = sourceRect.width() / localRawRect.width();
        float rectScaleY = sourceRect.height() / localRawRect.height();
        sourceRect.set(
                sourceRect.left + (layerBounds.left - localRawRect.left) * rectScaleX,
                sourceRect.top + (layerBounds.top - localRawRect.top) * rectScaleY,
                sourceRect.left + (layerBounds.right - localRawRect.left) * rectScaleX,
                sourceRect.top + (layerBounds.bottom - localRawRect.top) * rectScaleY
        );
      }
    }

    Matrix perspective = PerspectiveUtils.toMatrix(sourceRect, pv);
    matrix.preConcat(perspective);
  }

  /**
   * Works like applyPerspective for the Matrix4 path. The layer bounds are mapped into world
   * coordinates, a 3×3 perspective is computed from the two corners, and that perspective is
   * expanded to 4×4 with the layer's world depth.
   */
  public final void applyPerspective3D(Matrix4 matrix, Layer layerModel, WorldCoordinates worldCoordinates,
                                  RectF layerRect) {
    PerspectiveValue pv = perspective != null ? perspective.getValue() : null;
    if (pv == null || pv.isIdentity() || !isSupportedLayer(layerModel)) return;

    RectF layerBounds = resolveBounds(layerModel, layerRect, pv);
    PointF tl = worldCoordinates.mapPoint(layerBounds.left, layerBounds.top);
    PointF br = worldCoordinates.mapPoint(layerBounds.right, layerBounds.bottom);

    float[] m3 = PerspectiveUtils.computeMatrixValues(tl.x, tl.y, br.x, br.y, pv);

    if (layerModel.is3D() && layerModel.hasVolume()) {
      float centerX = (tl.x + br.x) / 2f, centerY = (tl.y + br.y) / 2f;
      float viewX = tl.x, viewY = tl.y;
      // 按方向选取归一化参考点：0/1 取水平中点，2 及其他取垂直中点
      switch (pv.getDirection()) {
        case 0 -> {
          viewX = centerX;
          viewY = br.y;
        }
        case 1 -> viewX = centerX;
        case 2 -> {
          viewX = br.x;
          viewY = centerY;
        }
        default -> viewY = centerY;
      }
      // Dividing every entry by the homogeneous w at the reference point makes w equal 1 there.
      // Scaling a projective matrix this way does not change the 2D mapping, but it does fix the
      // depth scale at that point for layers that have volume.
      float singularY = m3[6] * viewX + m3[7] * viewY + m3[8];
      for (int i = 0; i < m3.length; i++) m3[i] /= singularY;
    }

    float[] m16 = PerspectiveUtils.expandToMatrix4(m3, layerModel.getWorldDepth(worldCoordinates));
    Matrix4 perspectiveMatrix = new Matrix4(m16);
    // mul places the perspective on the right of the transform built so far.
    matrix.mul(perspectiveMatrix);
  }

  // ======== 局部工具 ========

  public static float identityX(float f) { return f; }
  /**
   * Both identity helpers return their argument unchanged.
   */
  public static float identityY(float f) { return f; }

  /**
   * Maps a point given in fractions of rect into rect's coordinates and leaves z alone. Rect (10,
   * 20, 110, 70) with point (0.5, 0.5) gives (60, 45).
   */
  public static Point3D denormalize(RectF rect, Point3D point) {
    return new Point3D(point.x * rect.width() + rect.left, point.y * rect.height() + rect.top, point.z);
  }

  /**
   * Inverse of denormalize. An axis with zero extent yields 0 instead of dividing by zero. Rect
   * (10, 20, 110, 20) with point (60, 45) gives (0.5, 0).
   */
  public static Point3D normalize(RectF rect, Point3D point) {
    float width = rect.width();
    float height = rect.height();
    if (width == 0 || height == 0) {
      if (width != 0) {
        return new Point3D((point.x - rect.left) / width, 0, point.z);
      }
      return height != 0 ? new Point3D(0, (point.y - rect.top) / height, point.z) : new Point3D(0, 0, point.z);
    }
    return new Point3D((point.x - rect.left) / width, (point.y - rect.top) / height, point.z);
  }

  /**
   * A null layer always gets layerRect back. pv is dereferenced only for Shape layers, so it must
   * be non-null there.
   */
  public static RectF resolveBounds(Layer layer, RectF layerRect, PerspectiveValue pv) {
    Layer.LayerType type = layer == null ? null : layer.getLayerType();
    // Text layers, and Shape layers whose perspective has independent corners, use getPerspectiveBounds() instead of
    // the given rect.
    if (type == Layer.LayerType.Text || (type == Layer.LayerType.Shape && pv.hasIndependentCorners())) {
      return layer.getPerspectiveBounds();
    }
    return layerRect;
  }

  public static boolean isSupportedLayer(Layer layer) {
    if (layer == null) return true;
    Layer.LayerType type = layer.getLayerType();
    // When is3D() holds, only Image, Shape and Text layers are supported.
    if (layer.is3D() && type != Layer.LayerType.Image && type != Layer.LayerType.Shape && type != Layer.LayerType.Text) {
      return false;
    }
    // Whatever the 3D state, these five layer types never get perspective.
    return type != Layer.LayerType.Pure3D && type != Layer.LayerType.Scene3D
            && type != Layer.LayerType.Camera && type != Layer.LayerType.Particle
            && type != Layer.LayerType.Adjust;
  }
}
