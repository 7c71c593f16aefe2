/*
 * Holds one animatable path for a shape group and keeps it in step with a ShapePathState. A new
 * instance registers the path's animatable state under the key "path". One loaded from a
 * ShapePathState rebuilds the path from that key instead. Vertex edits take the path's monitor,
 * apply the same change to every keyframe, and then call the layer's notifyShapePathChanged. Bit 1
 * of animateState records whether the path was switched into animated mode, and the owning group
 * is held only weakly.
 */
package com.airbnb.lottie.model.content;

import app.animation.animatable.ShapeValue;

import animation.content3d.CurveShapeContent;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.ShapePathState;
import com.airbnb.lottie.value.ShapeKeyframe;

import java.lang.ref.WeakReference;
import java.util.List;

public class CurveShapeData extends ShapeContent implements ShapeProvider {
  public ShapeValue path;
  /**
   * Held through a WeakReference, so this content does not keep its group reachable; getGroup
   * returns null once the group is collected.
   */
  public WeakReference<ShapeGroup> group;

  /**
   * Leaves path null. copy() uses this form, and copyInto then supplies the path.
   */
  public CurveShapeData(Layer layer, ShapeGroup group) {
    super((ShapeLayer) layer);
    this.group = new WeakReference(group);
  }

  public CurveShapeData(Layer layer, ShapeGroup group, ShapeValue path, long contentId) {
    super((ShapeLayer) layer, contentId);
    this.path = path;
    this.group = new WeakReference(group);
    getState4().addAnimatableState("path", path.getState());
  }

  /**
   * Loading path: the path is rebuilt from the saved "path" entry rather than added to the state,
   * which already holds it.
   */
  public CurveShapeData(Layer layer, ShapeGroup group, ShapePathState pathState) {
    super((ShapeLayer) layer, pathState);
    this.group = new WeakReference(group);
    path = ShapeValue.createFromState(layer, pathState.findAnimatableState("path"));
    // Flags the state modified when migrateKeyframes reports that it changed the keyframes.
    if (path.migrateKeyframes()) {
      getState4().setModified(true);
    }
  }

  public CurveShapeData(Layer layer, ShapeGroup group, ShapeValue path) {
    super((ShapeLayer) layer);
    this.group = new WeakReference(group);
    this.path = path;
    getState4().addAnimatableState("path", path.getState());
  }

  @Override
  public void copyInto(Content content) {
    super.copyInto(content);
    CurveShapeData copy = (CurveShapeData) content;
    copy.getState4().animateState = getState4().animateState;
    // The path is copied against the copy's layer, and the new path's state is registered under
    // "path" in the copy's state.
    copy.path = (ShapeValue) path.copy(copy.getLayer().a);
    copy.getState4().addAnimatableState("path", copy.path.getState());
  }

  @Override
  public Content copy(ShapeLayer layer, ShapeGroup group) {
    CurveShapeData copy = new CurveShapeData(layer, group);
    copyInto(copy);
    return copy;
  }

  @Override
  public ContentState createState() {
    return new ShapePathState();
  }

  @Override
  public IShapeData getShapeData() {
    return getLayer().shapeDataAt(path);
  }

  public boolean isPathAnimated() {
    // True when setPathAnimated has set bit 1, or when the path is not static; with a null path
    // only the flag counts.
    return (getState4().animateState & 1L) != 0 || (path != null && !path.isStatic());
  }

  @Override
  public boolean hasAnimation() {
    // Unlike isPathAnimated, this ignores the animateState flag and needs a non-null path.
    return !path.isStatic();
  }



  public ShapeGroup getGroup() {
    return group.get();
  }

  /**
   * Sets or clears bit 1, starts or stops animating the path on the layer from the given frame,
   * then marks the group modified.
   */
  public void setPathAnimated(boolean animate, double frame) {
    if (animate) {
      getState4().animateState |= 1L;
      getLayer().startAnimating(path, frame, 1);
    } else {
      getState4().animateState &= ~1L;
      Layer.stopAnimating(getLayer(), path, 1);
    }
    getGroup().setModified2(true);
  }

  /**
   * The cast holds because createState makes a ShapePathState.
   */
  public ShapePathState getState4() {
    return (ShapePathState) state;
  }

  public ShapeValue getPathAnimation() {
    return path;
  }

  @Override
  public String toString() {
    return "CurveShapeData{" +
            "name=" + getName() +
            '}';
  }

  @Override
  public animation.content3d.Content createContent(BaseLayer layer) {
    return new CurveShapeContent(layer, this);
  }

  /**
   * 在指定的 vertex 之后添加新的控制点 (create new vertex).
   * @param index vertex index
   */
  public void addVertexAfterVertex(int index, float progress, int relativeOutPointTangentValue) {
    // A content without a path has nothing to edit, so the layer is not notified.
    if (path == null) return;
    // The path's monitor is held while every keyframe gets the split vertex.
    synchronized (path) {
      List list = path.getKeyframes();
      for (Object keyframe : list) {
        ((ShapeKeyframe) keyframe).addVertexAfterVertexIdWithSplit(index, progress, relativeOutPointTangentValue);
      }
    }
    getLayer().notifyShapePathChanged(this);
  }

  public void addVertexAfterVertexId2(int vertexId, CubicCurveData cubicCurveData) {
    if (path == null) return;
    double currentFrame = layerRef.get().getCurrentKeyframeTime();
    synchronized (path) {
      List list = path.getKeyframes();
      path.getKeyframeAfter(currentFrame);
      for (Object keyframe : list) {
        // Once a keyframe has taken the curve, later keyframes get a clone, so no two keyframes
        // share one CubicCurveData object.
        if (((ShapeKeyframe) keyframe).addVertexAfterVertexId(vertexId, cubicCurveData)) {
          cubicCurveData = cubicCurveData.clone();
        }
      }
    }
    getLayer().notifyShapePathChanged(this);
  }

  /**
   * Removes the vertex id from every keyframe under the path's monitor, then notifies the layer.
   */
  public void removeVertex3(int vertexId) {
    synchronized (path) {
      List list = path.getKeyframes();
      for (Object keyframe : list) {
        ((ShapeKeyframe) keyframe).removeVertex(vertexId);
      }
    }
    getLayer().notifyShapePathChanged(this);
  }
}
