/*
 * Models a group of shape contents with its own transform, mirroring the contents list index for
 * index in ShapeGroupState.contentStates. addContent, removeContent and replaceContent change both
 * lists at the same index and mark the state modified. Add and remove also update the matching
 * ContentGroup found through the layer's RenderLayer2, when there is one. Loading from a state
 * first rebuilds the transform and then creates each child from its state; copying copies each
 * child into the new group. Bits of baseAnimateState record which transform properties were
 * switched into animated mode. The drawing helpers scale the rendered group, or one child, to fit
 * a canvas.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import app.animation.animatable.TransformValue;
import app.animation.timeline.RenderLayer2;
import app.async.Predicate;
import app.async.Supplier2;
import app.util2.BitmapUtils;

import animation.content3d.ContentGroup;
import animation.content3d.DrawingContent;
import animation.content3d.PathContent;
import animation.content3d.TrimPathContent;

import com.airbnb.lottie.model.ObservableProperty;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.ShapeGroupState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import layout.ae.persist.IdGenerator;

public class ShapeGroup extends ShapeContent {
  /**
   * Null after the (layer, boolean) constructor until copyInto assigns it. updateShapeData
   * replaces it with one rebuilt from the state.
   */
  public TransformValue transform;
  /**
   * addContent, removeContent and replaceContent keep this in the same order as
   * getState3().contentStates. addContentRaw adds only here, for children whose states are already
   * in that list.
   */
  public final List<Content> contents = new ArrayList<>();
  /**
   * The setter callback writes to the state and returns what the state then reports. The getter
   * callback reads the state.
   */
  public ObservableProperty<Boolean> closeOnTrim = new ObservableProperty<Boolean>(new Predicate<Boolean, Boolean>() {
    @Override
    public Boolean Func1(Boolean aBoolean) {
      getState3().setCloseOnTrim(aBoolean);
      return getState3().isCloseOnTrim();
    }
  }, new Supplier2<Boolean>() {
    @Override
    public Boolean get() {
      return getState3().isCloseOnTrim();
    }
  });

  /**
   * New group: a fresh transform whose animatable states are added to the state at once.
   */
  public ShapeGroup(ShapeLayer layer) {
    super(layer);
    transform = new TransformValue(layer);
    updateState();
  }

  /**
   * transform stays null here until copyInto assigns it, so this form is only for copy().
   */
  public ShapeGroup(ShapeLayer layer, boolean addDefaultFill) {
    super(layer);
  }

  /**
   * Loading path: init rebuilds the transform and then the children from the saved state.
   */
  public ShapeGroup(ShapeLayer layer, ShapeGroupState shapeGroupState) {
    super(layer, shapeGroupState);
    init();
  }

  @Override
  public animation.content3d.Content createContent(BaseLayer layer) {
    return new ContentGroup(layer, this);
  }

  @Override
  public Content copy(ShapeLayer layer, ShapeGroup group) {
    // Uses the transform-less constructor because copyInto supplies the transform.
    ShapeGroup shapeGroup = new ShapeGroup(layer, true);
    copyInto(shapeGroup);
    return shapeGroup;
  }

  @Override
  public boolean hasAnimation() {
    if (transform.isStatic2() || !transform.getOpacity().isStatic()) {
      return true;
    }
    return hasAnimatedContents();
  }

  public boolean canAddContent(Content content) {
    return false;
  }

  @Override
  public void copyInto(Content content) {
    super.copyInto(content);
    ShapeGroup shapeGroup = (ShapeGroup) content;
    // 会同步到 state 中
    for (Content c : contents) {
      // Each child is copied with the new group as its parent and its state appended, so the
      // copy's two lists stay index-aligned.
      Content copyContent = c.copy(shapeGroup.getLayer(), shapeGroup);
      shapeGroup.contents.add(copyContent);
      shapeGroup.getState3().addContentState(copyContent.getState());
    }
    // The transform is copied for the copy's layer before updateState adds its animatable states
    // to the copy's state.
    shapeGroup.transform = transform.copyFor(shapeGroup.getLayer());
    shapeGroup.updateState();
    shapeGroup.getState3().baseAnimateState = getState3().baseAnimateState;
    shapeGroup.getState3().closeOnTrim2 = getState3().isCloseOnTrim();
    shapeGroup.getState3().fillType = getState3().fillType;
    shapeGroup.setModified2(true);

  }

  @Override
  public ContentState createState() {
    // Each new state takes a fresh id from IdGenerator.
    return new ShapeGroupState(IdGenerator.nextId());
  }

  /**
   * Linear scan over direct children only, so nested groups are not searched. Returns null when no
   * child has the id.
   */
  public ShapeContent findContentById(long contentId) {
    for (Content content : contents) {
      if (contentId == content.getId()) {
        return (ShapeContent) content;
      }
    }
    return null;
  }

  /** Fills and gradient fills are inserted at the position of the last stroke. */
  public void addContent(Content content) {
    // A content already in the list is ignored, so adding it twice duplicates neither it nor its
    // state.
    if (contents.contains(content)) {
      return;
    }
    // Example: contents [path, stroke, stroke] give strokeIndex 2, so a new fill goes in at 2 and
    // the last stroke moves to 3. Other kinds of content, or a group with no stroke, are appended.
    int strokeIndex = -1;
    if (content instanceof ShapeFill || content instanceof GradientFillContent) {
      strokeIndex = findShapeStrokeIndex();
    }
    if (strokeIndex < 0) {
      contents.add(content);
      getState3().contentStates.add(content.getState());
    } else {
      contents.add(strokeIndex, content);
      getState3().contentStates.add(strokeIndex, content.getState());
    }
    setModified2(true);
    onContentsChanged();
    // update the view
    RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
    if (renderLayer2 != null) {
      ContentGroup contentGroup = (ContentGroup) renderLayer2.findContent(this);
      if (contentGroup != null) {
        contentGroup.addContent((ShapeContent) content);
      }
    }
  }

  public final void onContentsChanged() {
  }

  /**
   * Adds to contents and the view, but not to contentStates, and does not mark the state modified.
   * createContentsFromStates uses it because the state already holds each child's state.
   */
  public void addContentRaw(Content content) {
    if (contents.contains(content)) {
      return;
    }
    contents.add(content);
    RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
    if (renderLayer2 != null) {
      ContentGroup contentGroup = (ContentGroup) renderLayer2.findContent(this);
      if (contentGroup != null) {
        contentGroup.addContent((ShapeContent) content);
      }
    }
  }

  public void updateState() {
    ShapeGroupState state2 = getState3();
    // updateState will not set modified
    transform.addAnimatableStates(state2);

  }

  /**
   * Replaces the transform with one built from the saved state. init calls this first, so the
   * transform exists before the children are created.
   */
  public void updateShapeData() {
    ShapeGroupState state2 = getState3();
    transform = TransformValue.createFromState(getLayer(), state2);
  }

  public void removeContent(Content content) {
    // The same index is removed from both lists, which keeps them aligned. A content that is not
    // in the group is ignored.
    int index = contents.indexOf(content);
    if (index >= 0) {
      Content c = contents.remove(index);
      ContentState contentState = getState3().contentStates.remove(index);
      setModified2(true);
      // The view drops it too, as addContent adds it there.
      RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
      ContentGroup contentGroup = renderLayer2 == null ? null : (ContentGroup) renderLayer2.findContent(this);
      if (contentGroup != null) {
        contentGroup.removeContent((ShapeContent) content);
      }
    }
  }

  public boolean hasAnimatedContents() {
    for (Content content : contents) {
      if (content.hasAnimation()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each is*Animated check pairs one baseAnimateState bit with one transform property, as the
   * matching set*Animated method does: 1 translate, 2 skew, 4 scale, 8 rotation, 0x10 anchor, 0x20
   * opacity. The property also counts as animated when it is not static.
   */
  public boolean isTransformAnimated() {
    return (getState3().baseAnimateState & 1) != 0 ||
            !transform.getTranslate().isStatic();
  }

  public boolean isOpacityAnimated() {
    return (getState3().baseAnimateState & 0x20) != 0 ||
            !transform.getOpacity().isStatic();
  }

  public boolean isRotationAnimated() {
    return (getState3().baseAnimateState & 8) != 0 ||
            !transform.getRotation().isStatic();
  }

  public boolean isScaleAnimated() {
    return (getState3().baseAnimateState & 4) != 0 ||
            !transform.getScale().isStatic();
  }

  public boolean isAnchorAnimated() {
    return (getState3().baseAnimateState & 0x10) != 0 ||
            !transform.getAnchor().isStatic();
  }

  public boolean isSkewAnimated() {
    return (getState3().baseAnimateState & 2) != 0 ||
            !transform.getSkew().isStatic();
  }

  public boolean setFillType(int type) {
    return getState3().setFillType(type);
  }

  public void setModified2(boolean modified) {
    getState3().setModified(modified);
  }

  public animation.content3d.Content getDrawable(long contentId) {
    RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
    if (renderLayer2 != null) {
      ContentGroup contentGroup = (ContentGroup) renderLayer2.findContent(this);
      if (contentGroup != null) {
        return contentGroup.getContentById(contentId);
      }
    }
    return null;
  }

  public void drawToBitmap(Canvas canvas, Bitmap bitmap) {
    // Holds the composition's monitor while the group's bounds are read and it is drawn.
    synchronized (getLayer().getComposition()) {
      RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
      if (renderLayer2 != null) {
        ContentGroup contentGroup = (ContentGroup) renderLayer2.findContent(this);
        if (contentGroup != null) {
          Matrix matrix = new Matrix();
          RectF rectF = new RectF();
          contentGroup.getBounds(rectF, matrix);
          PathContent pathContent = getFirstPathContent();
          RectF pRectF = new RectF();
          if (pathContent != null) {
            pathContent.getPath(pRectF);
          }
          pRectF.set(pRectF.left, pRectF.top, pRectF.right, pRectF.bottom);
          // Moves the bounds' top-left corner to the origin, then scales evenly by the smaller
          // ratio so the whole group fits. Example: bounds of 200x100 on a 100x100 canvas give sx
          // 0.5 and sy 1, so the scale is 0.5. Empty bounds skip the scaling.
          matrix.postTranslate(-rectF.left, -rectF.top);
          if (rectF.width() > 0 && rectF.height() > 0) {
            float sx = canvas.getWidth() / rectF.width();
            float sy = canvas.getHeight() / rectF.height();
            float maxScale = Math.min(sx, sy);
            matrix.postScale(maxScale, maxScale);
          }
          contentGroup.drawWithOpacity(canvas, bitmap, matrix, 255);
        }
      }
    }
  }

  public void drawContentToBitmap(Canvas canvas, Bitmap bitmap, Content content) {
    synchronized (getLayer().getComposition()) {
      RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
      if (renderLayer2 != null) {
        ContentGroup contentGroup = (ContentGroup) renderLayer2.findContent(this);
        if (contentGroup != null) {
          Matrix matrix = new Matrix();
          DrawingContent drawingContent = (DrawingContent) contentGroup.getContentById(content.getId());
          RectF pRectF = new RectF();
          drawingContent.getBounds(pRectF, matrix);
          // Same fit as drawToBitmap, but measured on the single drawn content with this content's
          // id.
          matrix.postTranslate(-pRectF.left, -pRectF.top);
          if (pRectF.width() > 0 && pRectF.height() > 0) {
            float sx = canvas.getWidth() / pRectF.width();
            float sy = canvas.getHeight() / pRectF.height();
            float maxScale = Math.min(sx, sy);
            matrix.postScale(maxScale, maxScale);
          }
          drawingContent.drawWithOpacity(canvas, bitmap, matrix, 255);
        }
      }
    }
  }

  public ShapeGroupState getState3() {
    // The cast holds because createState makes a ShapeGroupState.
    return (ShapeGroupState) state;
  }

  public PathContent getFirstPathContent() {
    // Null when no child is a ShapeProvider, or when the renderer has no drawable for that child.
    ShapeContent firstPath = getFirstPath();
    if (firstPath == null) {
      return null;
    }
    return (PathContent) getDrawable(firstPath.getId());
  }

  /**
   * 返回第一个有关 path 的 content
   */
  public ShapeContent getFirstPath() {
    // The first ShapeProvider in list order, such as a CurveShapeData; null when there is none.
    for (Content content : contents) {
      if (content instanceof ShapeProvider) {
        return (ShapeContent) content;
      }
    }
    return null;
  }

  /**
   * @return 找到 ShapeStroke 和 GradientStrokeContent 的位置, 如果没有找到返回 -1
   */
  public int findShapeStrokeIndex() {
    // Scans from the end, so the index of the last stroke is returned.
    for (int i = contents.size() - 1; i >= 0; i--) {
      Content content = contents.get(i);
      if (content instanceof GradientStroke || content instanceof ShapeStroke) {
        return i;
      }
    }
    return -1;
  }

  public void setParams(Map<String, Object> params) {

  }

  public void init() {
    updateShapeData();
    createContentsFromStates();
  }

  public void createContentsFromStates() {
    // States whose createModelByState returns null get no content, so contents then has fewer
    // entries than contentStates.
    for (ContentState state : getState3().contentStates) {
      Content content = (Content) state.createModelByState(ShapeGroup.this);
      if (content != null) {
        addContentRaw(content);
      }
    }
  }


  public boolean containsContent(Content content) {
    // Also true for the group itself.
    return contents.contains(content) || this == content;
  }

  /**
   * Opacity changes go through propagateRedraw with 64, while the other transform setters call
   * notifyShapeGroupUpdated.
   */
  public void setOpacityAnimated(boolean animate, double frame) {
    if (animate) {
      getState3().baseAnimateState |= 0x20;
      getLayer().startAnimating(transform.getOpacity(), frame, 1);
    } else {
      getState3().baseAnimateState &= ~0x20;
      Layer.stopAnimating(layerRef.get(), transform.getOpacity(), 1);
    }
    layerRef.get().propagateRedraw(true, 64, this);
    getState3().setModified(true);
  }

  public void setRotationAnimated(boolean animate, double frame) {
    if (animate) {
      getState3().baseAnimateState |= 8;
      getLayer().startAnimating(transform.getRotation(), frame, 1);
    } else {
      getState3().baseAnimateState &= ~8;
      Layer.stopAnimating(layerRef.get(), transform.getRotation(), 1);
    }
    layerRef.get().notifyShapeGroupUpdated(this);
    getState3().setModified(true);
  }

  public void setScaleAnimated(boolean animate, double frame) {
    if (animate) {
      getState3().baseAnimateState |= 4;
      getLayer().startAnimating(transform.getScale(), frame, 1);
    } else {
      getState3().baseAnimateState &= ~4;
      Layer.stopAnimating(layerRef.get(), transform.getScale(), 1);
    }
    layerRef.get().notifyShapeGroupUpdated(this);
    getState3().setModified(true);
  }

  public void setAnchorAnimated(boolean animate, double frame) {
    if (animate) {
      getState3().baseAnimateState |= 0x10;
      getLayer().startAnimating(transform.getAnchor(), frame, 1);
    } else {
      getState3().baseAnimateState &= ~0x10;
      Layer.stopAnimating(layerRef.get(), transform.getAnchor(), 1);
    }
    layerRef.get().notifyShapeGroupUpdated(this);
    getState3().setModified(true);
  }

  public void setSkewAnimated(boolean animate, double frame) {
    if (animate) {
      getState3().baseAnimateState |= 2;
      getLayer().startAnimating(transform.getSkew(), frame, 1);
    } else {
      getState3().baseAnimateState &= ~2;
      Layer.stopAnimating(layerRef.get(), transform.getSkew(), 1);
    }
    layerRef.get().notifyShapeGroupUpdated(this);
    getState3().setModified(true);
  }

  public void setTransformAnimated(boolean animate, double frame) {
    if (animate) {
      getState3().baseAnimateState |= 1;
      getLayer().startAnimating(transform.getTranslate(), frame, 1);
    } else {
      getState3().baseAnimateState &= ~1;
      Layer.stopAnimating(layerRef.get(), transform.getTranslate(), 1);
    }
    layerRef.get().notifyShapeGroupUpdated(this);
    // setModified2 sets the same state flag that the other setters set directly.
    setModified2(true);
  }

  /////////////////View relate////////////////

  public List<ShapeContent> getDrawableContents() {
    // Only solid and gradient fills; getFills returns this same list.
    List<ShapeContent> shapeContents = new ArrayList<>();
    for (Content content : contents) {
      if (content instanceof ShapeFill || content instanceof GradientFillContent) {
        shapeContents.add((ShapeContent) content);
      }
    }
    return shapeContents;
  }

  public List<BaseStrokeContent> getStrokes() {
    List<BaseStrokeContent> strokes = new ArrayList<>();
    for (Content content : contents) {
      if (content instanceof BaseStrokeContent) {
        strokes.add((BaseStrokeContent) content);
      }
    }
    return strokes;
  }

  public List<Content> getContents() {
    return contents;
  }

  public int getFillTypeValue() {
    return getState3().getFillType();
  }

  public boolean hasTrimPaths() {
    // Builds the full trim list only to test whether it is empty.
    return !getTrimPaths().isEmpty();
  }

  /** The trim paths of the group, in list order. */
  public List<AlbumMediaFragment> getTrimPaths() {
    List<AlbumMediaFragment> trims = new ArrayList<>();
    for (Content content : contents) {
      if (content instanceof AlbumMediaFragment) {
        trims.add((AlbumMediaFragment) content);
      }
    }
    return trims;
  }

  /** The solid and gradient fills of the group, in list order. */
  public List<ShapeContent> getFills() {
    return getDrawableContents();
  }

  @Override
  public String toString() {
    return "ShapeGroup{" +
            "name='" + getState3().name + '\'' +
            " Shapes: " + Arrays.toString(contents.toArray()) +
            '}';
  }

  public List<TrimPathContent> getTrimPathContents() {
    List<TrimPathContent> trimPathContents = new ArrayList<>();
    for (AlbumMediaFragment trim : getTrimPaths()) {
      // Trim paths whose drawable is not a TrimPathContent are left out.
      animation.content3d.Content drawable = getDrawable(trim.getId());
      if (drawable instanceof TrimPathContent) {
        trimPathContents.add((TrimPathContent) drawable);
      }
    }
    return trimPathContents;
  }

  /**
   * shape content 显示为 ContentGroup. into shape group also.
   * @return null, if no drawable found.
   */
  public ContentGroup getContentGroupNode() {
    RenderLayer2 renderLayer2 = (RenderLayer2) getLayer().getRenderer();
    if (renderLayer2 != null) {
      return renderLayer2.findContent(this);
    }
    return null;
  }

  public void invalidatePaths() {
    for (Content content : contents) {
      // Path children are looked up through the layer's shape renderer and invalidated. Other
      // children are invalidated when they are themselves DrawingContent.
      if (content instanceof ShapeProvider) {
        PathContent pathContent = (PathContent) getLayer().findShapeRenderer((ShapeContent) content);
        if (pathContent != null) {
          pathContent.invalidate();
        }
      } else {
        if (content instanceof DrawingContent) {
          DrawingContent drawingContent = (DrawingContent) content;
          drawingContent.invalidate();
        }
      }
    }
  }

  /** A gradient of the group changed: its drawn content rebuilds its shader. */
  public void updateGradient(ShapeContent gradient) {
    animation.content3d.Content drawable = getDrawable(gradient.getId());
    if (drawable instanceof DrawingContent) {
      ((DrawingContent) drawable).invalidate();
    }
    setModified2(true);
  }

  /** Bounds of the drawn group at a frame, in layer pixels; empty when it is not drawn. */
  public void getBoundsAtFrame(RectF outBounds, double frame) {
    // Cleared first, so the caller gets empty bounds rather than stale ones when nothing is drawn.
    outBounds.setEmpty();
    ContentGroup contentGroup = getContentGroupNode();
    if (contentGroup != null) {
      contentGroup.getBoundsAtFrame(outBounds, frame);
    }
  }

  /** The transform values of the group at the layer's current time, by name. */
  public void putProperties(Map<String, Object> properties) {
    ShapeLayer layer = getLayer();
    // A group without a layer leaves the map untouched.
    if (layer == null) {
      return;
    }
    properties.put("id", getId());
    properties.put("name", getName());
    // Each value is read at the layer's current time through currentValue.
    properties.put("position", layer.currentValue(transform.getTranslate()));
    properties.put("scale", layer.currentValue(transform.getScale()));
    properties.put("rotation", layer.currentValue(transform.getRotation()));
    properties.put("anchor", layer.currentValue(transform.getAnchor()));
    properties.put("skew", layer.currentValue(transform.getSkew()));
    properties.put("opacity", layer.currentValue(transform.getOpacity()));
    properties.put("closeOnTrim", getState3().isCloseOnTrim());
  }

  /** Puts the content in the place of the one with the same id; false when there is none. */
  public boolean replaceContent(ShapeContent content) {
    for (int i = 0; i < contents.size(); i++) {
      // Matching is by id, so the new content takes the old one's slot and state index. The
      // renderer is not updated here.
      if (contents.get(i).getId() == content.getId()) {
        contents.set(i, content);
        getState3().contentStates.set(i, content.getState());
        setModified2(true);
        return true;
      }
    }
    return false;
  }

  /** Moves the group to a place among its layer's groups; 0 is drawn first. */
  public void setOrder(int order) {
    ShapeLayer layer = getLayer();
    if (layer == null) {
      return;
    }
    List<ShapeGroup> groups = layer.shapeGroups;
    synchronized (groups) {
      int index = groups.indexOf(this);
      // The target is clamped to the list: with 3 groups, order 7 becomes 2 and -1 becomes 0.
      int target = Math.max(0, Math.min(order, groups.size() - 1));
      // A group that is not in the layer, or is already at the target, changes nothing and is not
      // marked modified.
      if (index < 0 || index == target) {
        return;
      }
      // The layer's state gets the same remove-then-insert at the target, so both lists stay
      // aligned.
      groups.remove(index);
      layer.getShapeLayerState().removeShapeGroup(this);
      groups.add(target, this);
      layer.getShapeLayerState().addShapeGroup(target, this);
    }
    setModified2(true);
  }

  /** The group was made as a copy of another one. */
  public boolean duplicated;

  public void setDuplicated(boolean duplicated) {
    this.duplicated = duplicated;
  }

  public boolean isDuplicated() {
    return duplicated;
  }

  public Matrix getGroupMatrix() {
    ContentGroup contentGroup = getContentGroupNode();
    if (contentGroup != null) {
      return contentGroup.getMatrix();
    } else {
      // When no group is drawn, the static BitmapUtils.matrix is returned.
      return BitmapUtils.matrix;
    }
  }
}
