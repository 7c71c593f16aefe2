/*
 * Builds the property panels for one shape content item of a shape layer. A rectangle gets
 * corner-radius and size entries, and any other content gets a path entry; each is registered by
 * string resource in initProperties. createControl maps a tapped tag to one of three editor
 * screens, and each screen is cached in a field and reused with refreshed values on later opens.
 * The corner and size editors apply slider drags live at the stored time, then push one undoable
 * action on drag end that can restore the drag-start value and drop a keyframe the drag
 * introduced. The path screen, release and close all switch the layer's path edit view between
 * numeric edit modes.
 */
package app.calsario;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import app.editor.ShapeLayerHandler;
import com.airbnb.lottie.model.content.ShapeRectangle;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.CurveShapeData;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.shape.DIYShapeLayout;
import layout.ae.ui.view.shape.PathEditView;
import ui.viewstack.ViewStack;

public class ShapeLayerEditor extends BaseLayerPanel {
    /**
     * The content item being edited. Two editors are equal when they hold this same reference, and
     * every tag dispatch casts it to ShapeRectangle or CurveShapeData according to the tag.
     */
    public ShapeContent shapeContent;
    public EditOnePropertiesLayout cornerLayout;
    public EditTwoPropertiesWithLockLayout sizeLayout;
    public HideListener closeListener;
    public MyVideoEditView videoEditView;
    public DIYShapeLayout shapeLayout;
    /**
     * Time given to the latest openCornerEditor or openSizeEditor call. Live drag steps write at
     * this value, and onDragStart copies it so the undo action keeps the time the drag began at.
     */
    public double time;
    /**
     * A new list copied from the layer's shape groups on every showPathEditor call, so it does not
     * follow later additions to or removals from the layer's own list.
     */
    public List<ShapeGroup> shapeItems;
    public ShapeLayerEditor(Context context, MyVideoEditView videoEditView, Layer layer, ShapeContent content) {
        // The base panel is given the video edit view's workspace. initProperties runs only after
        // shapeContent is assigned because it reads that field.
        super(context, layer,videoEditView.getWorkspace());
        this.shapeContent = content;
        this.videoEditView = videoEditView;
        initProperties();
    }

    /**
     * Returns the cached DIY shape screen when one exists, rebinding it to the layer and marking
     * it inactive. The first call builds the screen from a refreshed shape handler, wires the hide
     * and add-shape callbacks, and marks it active. Both paths put the path edit view into mode 2
     * before returning. The tag and value arguments are not read.
     */
    public ViewStack.Screen showPathEditor(String tag, Double value, double time) {
        shapeItems = new ArrayList<>(((ShapeLayer)layer).getShapeGroups());
        if (shapeLayout != null) {
            shapeLayout.setLayer(layer, getPathEditView());
            shapeLayout.setActive(false);
            getPathEditView().setEditMode(2);
            return shapeLayout;
        }
        getPathEditView().setEditMode(2);
        ShapeLayerHandler pathView = getShapeEditView();
        // The handler's shape is refreshed before its path edit view is handed to the new layout.
        pathView.refreshShape();
        shapeLayout = new DIYShapeLayout(context, false, pathView.getPathEditView(), layer, videoEditView.getWorkspace());
        shapeLayout.setOnClickBtListener(new DIYShapeLayout.OnClickBtListener() {
            @Override
            public void onCancelClick() {
                // Cancel and hide behave the same: they close the settings panel, then notify
                // closeListener only when one has been set.
                host.getSettings().hide();
                if (closeListener != null) {
                    closeListener.onHide();
                }
            }

            @Override
            public void onHideClick() {
                host.getSettings().hide();
                if (closeListener != null) {
                    closeListener.onHide();
                }
            }
        });
        shapeLayout.setiAddShapeListener(new DIYShapeLayout.AddShapeListener() {
            @Override
            public void onAddShapeResult(int res) {
                // The add-shape result is passed straight through as the path edit view's edit
                // mode.
                getPathEditView().setEditMode(res);
            }
        });
        shapeLayout.setActive(true);
        return shapeLayout;
    }

    /**
     * Registers the editable properties with the base panel by string resource: corner and size
     * for a rectangle, otherwise the animated path. These same localized strings are the tags that
     * isEnabled, setValue3 and createControl later compare against.
     */
    public void initProperties() {
        if (((ShapeLayer) layer).isRectangle(shapeContent)) {
            addStringResource(R.string.corner, ((ShapeRectangle) shapeContent).getCornerRadius());
            addStringResource(R.string.size, ((ShapeRectangle) shapeContent).getSize());
        } else {
            addStringResource(R.string.path, ((CurveShapeData) shapeContent).getPathAnimation());
        }
    }

    @Override
    public boolean equals(Object arg0) {
        // Compares by reference, so two separate editors built for one content object count as
        // equal.
        return arg0 instanceof ShapeLayerEditor && ((ShapeLayerEditor) arg0).shapeContent == shapeContent;
    }

    @Override
    public boolean isEnabled(String tag) {
        if (tag.equals(context.getResources().getString(R.string.corner))) {
            return ((ShapeRectangle) shapeContent).isCornerRadiusAnimated();
        }
        if (tag.equals(context.getResources().getString(R.string.size))) {
            return ((ShapeRectangle) shapeContent).isSizeAnimated();
        }
        if (tag.equals(context.getResources().getString(R.string.path))) {
            return ((CurveShapeData) shapeContent).isPathAnimated();
        }
        throw new IllegalStateException("no support text:" + tag);
    }

    @Override
    public void setValue3(String tag, boolean isAnimation, double inTime) {
        if (tag.equals(context.getResources().getString(R.string.corner))) {
            ((ShapeRectangle) shapeContent).setCornerRadiusAnimated(isAnimation, inTime);
            return;
        }
        if (tag.equals(context.getResources().getString(R.string.size))) {
            ((ShapeRectangle) shapeContent).setSizeAnimated(isAnimation, inTime);
            return;
        }
        if (tag.equals(context.getResources().getString(R.string.path))) {
            ((CurveShapeData) shapeContent).setPathAnimated(isAnimation, inTime);
            return;
        }
        throw new IllegalStateException("no support text:" + tag);
    }

    @Override
    public ViewStack.Screen createControl(String tag, double time) {
        if (tag.equals(context.getResources().getString(R.string.corner))) {
            return openCornerEditor(tag, time, time);
        } else if (tag.equals(context.getResources().getString(R.string.size))) {
            return openSizeEditor(tag, time, time);
        } else if (tag.equals(context.getResources().getString(R.string.path))) {
            return showPathEditor(tag, time, time);
        }
        return null;
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.path);
    }

    /**
     * The time argument is passed twice by createControl. The value argument is not read.
     */
    public ViewStack.Screen openCornerEditor(String tag, Double value, double time) {
        // Stored before any early return, so the listeners of a cached layout also write at the
        // time of this open.
        this.time = time;
        PointF point = ((ShapeRectangle) shapeContent).getSizeValue();
        // The slider's upper bound defaults to 200 px when either side is 1 or less. Otherwise it
        // is half the shorter side, truncated; for example, a 300 by 120 rectangle gives a
        // threshold of 60.
        int threshold = 200;
        if (point.x > 1 && point.y > 1) {
            // the radius is limited to half of the shorter side
            if (point.x > point.y) {
                threshold = (int) (point.y / 2);
            } else {
                threshold = (int) (point.x / 2);
            }
        }
        float corner = 0f;
        // The radius stays 0 unless the layer is a shape layer and the content is a non-null
        // rectangle.
        if (layer instanceof ShapeLayer && shapeContent != null && shapeContent instanceof ShapeRectangle) {
            corner = ((ShapeRectangle) shapeContent).getCornerRadiusValue();
        }
        // A cached layout only gets the new value, so the threshold computed above takes effect
        // only when the layout is first created.
        if (cornerLayout != null) {
            cornerLayout.setValue(corner);
            return cornerLayout;
        }
        // The slider spans 0 to threshold, labelled in px.
        cornerLayout =
                new EditOnePropertiesLayout(context, new EditPropertySpec(context.getString(R.string.corner_title), context.getString(R.string.radius), "px", false, 0, threshold));
        cornerLayout.setValue(corner);
        cornerLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().hide();
                if (closeListener != null) {
                    closeListener.onHide();
                }
            }
        });
        cornerLayout.setiChangeListener(new ValueChangeListener() {
            // Per-drag state: the radius and time at drag start, and whether a roundness keyframe
            // already existed at that time.
            public float oldValue;
            public double time;
            public boolean hasKeyframe;

            @Override
            public void onDragStart() {
                // Reset on every drag so a keyframe seen in an earlier drag is not carried over.
                hasKeyframe = false;
                oldValue = ((ShapeRectangle) shapeContent).getCornerRadiusValue();
                time = ShapeLayerEditor.this.time;
                if (((ShapeLayer) layer).getShapeRoundnessKeyframe(shapeContent, time) != null) {
                    hasKeyframe = true;
                }

            }

            @Override
            public void onValueChanged(float newValue) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                // Each drag step writes straight to the model without an undo entry; only
                // onDragEnd records one.
                shapeLayer.setRectangleRadius((ShapeRectangle) shapeContent, newValue, Layer.LayerChangedFrom.UserAdjust, ShapeLayerEditor.this.time);
            }

            @Override
            public void onDragEnd(float newValue) {
                // Copies the drag-start state into finals so the undo action stays bound to this
                // drag even after later drags overwrite the listener fields.
                final float current = this.oldValue;
                final double mTime = time;
                final ShapeContent content = shapeContent;
                final ShapeLayer shapeLayer = (ShapeLayer) layer;
                final boolean oldKeyFrame = hasKeyframe;
                // perform writes newValue at the captured time, and undo writes the drag-start
                // radius back at that same time.
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Sets the host's zoom to the edit's time, converted through the layer's
                        // toTimelineTime, before the value changes.
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        shapeLayer.setRectangleRadius((ShapeRectangle) content, newValue, Layer.LayerChangedFrom.UserAdjust, mTime);
                        content.equals(shapeContent);
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        shapeLayer.setRectangleRadius((ShapeRectangle) content, current, Layer.LayerChangedFrom.UserAdjust, mTime);
                        // If there was no roundness keyframe at drag start but the radius is
                        // animated after the restore, the keyframe at mTime is removed. A keyframe
                        // that existed beforehand is kept with the restored value.
                        boolean newhaskf = ((ShapeRectangle) shapeContent).isCornerRadiusAnimated();
                        if (!oldKeyFrame && newhaskf) {
                            shapeLayer.removeShapeRoundnessKeyframe(content, mTime);
                        }
                        // The slider is refreshed only when this editor still holds the same
                        // content object.
                        if (content.equals(shapeContent)) {
                            cornerLayout.setValue(current);
                        }
                    }
                });
            }
        });
        return cornerLayout;
    }

    /**
     * Shows the width and height editor for a rectangle, seeded from the current size, or 0 by 0
     * when getSizeValue returns null. The tag and value arguments are not read.
     */
    public ViewStack.Screen openSizeEditor(String tag, Double value, double time) {
        this.time = time;
        PointF point;
        float width = 0f;
        float height = 0f;
        if ((point = ((ShapeRectangle) shapeContent).getSizeValue()) != null) {
            width = point.x;
            height = point.y;
        }
        // The maximum width and height come from the bounds rectangle of the layer's getComposition() object.
        RectF size = layer.getComposition().getBounds();
        // Used only when the layout is first created; a reused layout keeps the maximum it was
        // built with.
        MySize maxSize = new MySize(size.width(), size.height());
        if (sizeLayout != null) {
            sizeLayout.setFValue(width, height);
            return sizeLayout;
        }
        // Size title, width and height labels, both in px, with the composition-bounds maximum
        // passed into the config.
        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.size),
                context.getResources().getString(R.string.width),
                context.getResources().getString(R.string.height),
                "px", "px", false, 0, 0, maxSize, true);
        sizeLayout = new EditTwoPropertiesWithLockLayout(context, layer, config);
        sizeLayout.setFValue(width, height);
        sizeLayout.setResetToDefaultVisible(false);
        sizeLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().hide();
                if (closeListener != null) {
                    closeListener.onHide();
                }
            }
        });
        sizeLayout.setChangeListener(new PointChangeListener() {
            // Per-drag state, as in the corner editor: the size at drag start, its time, and
            // whether a size keyframe existed then.
            public boolean hasKeyframe = false;
            public PointF oldPoint;
            public double time;
            @Override
            public void onDragStart() {
                hasKeyframe = false;
                // Holds the PointF returned here, and undo later passes that same object back.
                oldPoint = ((ShapeRectangle) shapeContent).getSizeValue();
                time = ShapeLayerEditor.this.time;
                if (((ShapeLayer) layer).getShapeSizeKeyframe(shapeContent, time) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float newWidth, float newHeight) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                // Each live step passes the new width and height as a PointF to
                // setRectangleCenterAtFrame at the stored time, without an undo entry.
                shapeLayer.setRectangleCenterAtFrame((ShapeRectangle) shapeContent, new PointF(newWidth, newHeight), Layer.LayerChangedFrom.UserAdjust, ShapeLayerEditor.this.time);
            }

            @Override
            public void onDragEnd(float newWidth, float newHeight) {
                // The drag-start size, time and keyframe flag, together with the new size, are
                // captured in finals for the undo action.
                final PointF current = oldPoint;
                // The time is boxed as a Double and unboxed again when passed to toTimelineTime and vb.
                final Double mTime = time;
                final boolean oldKeyFrame = hasKeyframe;
                final ShapeLayer shapeLayer = (ShapeLayer) layer;
                final ShapeContent content = shapeContent;
                final float nWidth = newWidth;
                final float nHeight = newHeight;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        shapeLayer.setRectangleCenterAtFrame((ShapeRectangle) content, new PointF(nWidth, nHeight), Layer.LayerChangedFrom.UserAdjust, mTime);
                        content.equals(shapeContent);
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        shapeLayer.setRectangleCenterAtFrame((ShapeRectangle) content, current, Layer.LayerChangedFrom.UserAdjust, mTime);
                        // The size keyframe at mTime is removed only when none existed at drag
                        // start and the size is animated after the restore.
                        boolean newhaskf = ((ShapeRectangle) shapeContent).isSizeAnimated();
                        if (!oldKeyFrame && newhaskf) {
                            shapeLayer.removeShapeSizeKeyframe(content, mTime);
                        }
                        if (content.equals(shapeContent)) {
                            // The width and height fields are refreshed only when the editor still
                            // holds the same content.
                            sizeLayout.setFValue(current.x, current.y);
                        }
                    }
                });
            }
        });
        return sizeLayout;
    }

    @Override
    public void release() {
        if (shapeContent instanceof CurveShapeData) {
            getPathEditView().setEditMode(2);
        }
    }

    @Override
    public void close() {
        if (shapeContent instanceof CurveShapeData) {
            getPathEditView().setEditMode(0);
        }
    }

    public PathEditView getPathEditView() {
        // Both lookups cast layer to ShapeLayer and ask the video edit view for the view bound to
        // it on every call; nothing is cached here.
        return videoEditView.getPathEditView((ShapeLayer) layer);
    }

    public ShapeLayerHandler getShapeEditView() {
        return videoEditView.getShapeLayerView((ShapeLayer) layer);
    }
}
