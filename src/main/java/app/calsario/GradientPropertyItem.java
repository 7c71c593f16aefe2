/*
 * Presents the colour, start point, end point and opacity of one gradient fill as entries of a
 * layer panel, and builds an editor screen for each. createControl picks the screen by comparing
 * the requested name with the same string resources that bindProperties registers. setValue3 and
 * isEnabled use that mapping to switch animation on or off and to query it. While the user edits,
 * each screen writes live values into the gradient at the shared time field. On drag end or
 * confirm it adds a UserAction to the host's undo manager holding the old value, the time and
 * whether a keyframe already stood there; undo restores the value and deletes a keyframe the edit
 * added.
 */
package app.calsario;

import android.content.Context;
import android.graphics.PointF;

import app.async.HideListener;
import callbacks.EditorView;
import colors.ColorDefaults;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.content.GradientFillContent;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.view.GradientRangeSeekBar;
import app.animation.valueeditor.BaseLayerPanel;
import ui.viewstack.ViewStack.Screen;

/**
 * Panel for one gradient fill of a shape layer. The inherited layer field is cast to ShapeLayer
 * wherever keyframes are read or written, so it must be a ShapeLayer.
 */
public class GradientPropertyItem extends BaseLayerPanel
{
    /**
     * The gradient fill being edited. Listeners read this field when they fire rather than when
     * they are created, and identity on it decides equals.
     */
    public GradientFillContent gradient;
    /**
     * Colour value captured when the colour screen opens. Cancel restores it, and undo of a
     * confirmed colour edit restores it.
     */
    public GradientColor originalColor=null;
    /**
     * Optional callback run after the settings stack is popped when the opacity, start point or
     * end point screen is hidden.
     */
    public HideListener hideListener4;
    /**
     * Whether a colour keyframe already existed at the time the colour screen was opened. Undo
     * uses it to decide whether to remove the keyframe at that time.
     */
    public boolean colorExisted=false;
    /**
     * Time at which edits are applied, set by every create*Control call. Drag listeners copy it at
     * drag start so their undo actions keep that time.
     */
    public double time;
    /**
     * Screens are built once and cached in these fields. Later create calls only refresh the
     * displayed value from the gradient.
     */
    public EditGradientLayoutNew gradientLayout;
    public EditTwoPropertiesLayout startPointLayout;
    public EditOnePropertiesLayout opacityLayout;
    public EditTwoPropertiesLayout endPointLayout;

    /**
     * Registers the four gradient properties right after the base panel is set up, so the entries
     * exist before any control is requested.
     */
    public GradientPropertyItem(Context context, Layer layer, GradientFillContent shapeStroke,EditorView host)
    {
        super(context,layer,host);
        this.gradient=shapeStroke;
        bindProperties();
    }
    @Override
    public void close()
    {
    }

    @Override
    public void release() {

    }

    /**
     * Registers each property under its localized label. createControl, setValue3 and isEnabled
     * must match the same resources for the lookup to succeed.
     */
    public void bindProperties()
    {
        addStringResource(R.string.color, gradient.getColor());
        addStringResource(R.string.start_point, gradient.getStart());
        addStringResource(R.string.end_point, gradient.getEnd());
        addStringResource(R.string.opaque,gradient.getOpacity());
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.fill_gradual);
    }

    /**
     * Dispatches on the localized label. An unknown name yields null here, whereas setValue3 and
     * isEnabled throw for it.
     */
    @Override
    public Screen createControl(String name, double time) {
        if(name.equals(context.getString(R.string.color)))
        {
            return createColorControl(name,time);
        }
        else if(name.equals(context.getString(R.string.start_point)))
        {
            return createStartPointControl(name, time, time);
        }
        else if(name.equals(context.getString(R.string.end_point)))
        {
            return createEndPointControl(name, time, time);
        }
        else if(name.equals(context.getString(R.string.opaque)))
        {
            return createOpacityControl(name, time, time);
        }
        else
        {
            return null;
        }
    }

    /**
     * Turns animation of the named property on or off at the given time by delegating to the
     * matching setter on the gradient.
     */
    @Override
    public void setValue3(String name, boolean animated, double time) {
        if(name.equals(context.getString(R.string.color)))
        {
            gradient.setColorAnimated(animated,time);
        }
        else if(name.equals(context.getString(R.string.start_point)))
        {
            gradient.setStartAnimated(animated,time);
        }
        else if(name.equals(context.getString(R.string.end_point)))
        {
            gradient.setEndAnimated(animated,time);
        }
        else if(name.equals(context.getString(R.string.opaque)))
        {
            gradient.setOpacityAnimated(animated,time);
        }
        else
        {
            throw new IllegalStateException("no support text:"+name);
        }
    }

    /**
     * Reports whether the named property is animated, using the same label-to-property mapping as
     * setValue3.
     */
    @Override
    public boolean isEnabled(String name) {
        if(name.equals(context.getString(R.string.color)))
        {
            return gradient.isColorAnimated();
        }
        else if(name.equals(context.getString(R.string.start_point)))
        {
            return gradient.isStartAnimated();
        }
        else if(name.equals(context.getString(R.string.end_point)))
        {
            return gradient.isEndAnimated();
        }
        else if(name.equals(context.getString(R.string.opaque)))
        {
            return gradient.isOpacityAnimated();
        }
        else
        {
            throw new IllegalStateException("no support text:"+name);
        }
    }

    /**
     * Two items are equal only when they wrap the very same gradient object, not an equal one.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof GradientPropertyItem)
        {
            GradientPropertyItem item=(GradientPropertyItem)o;
            return item.gradient==gradient;
        }
        return false;
    }

    /**
     * Returns the opacity slider, creating it on first use. The slider shows percent while the
     * gradient stores alpha from 0 to 255.
     */
    public Screen createOpacityControl(String name,Double time,double currentTime) {
        this.time=currentTime;
        // Starts at 0 so a missing gradient shows 0 percent.
        int bewteenValue=0;
        if(gradient!=null)
        {
            bewteenValue = gradient.getAlpha();
        }

        // On reuse only the shown percentage is refreshed; the listeners attached at creation stay
        // in place.
        if(opacityLayout!=null)
        {
            // Converts alpha to a whole percent, e.g. alpha 128 gives 128/255*100 ≈ 50.2,
            // truncated to 50. The small addend keeps a result that float arithmetic lands just
            // under a whole number from truncating one lower.
            opacityLayout.setValue((int)(bewteenValue/255f*100+0.0001));
            return opacityLayout;
        }
        // Spec for a single value labelled opacity, with a percent unit and 100 passed for both
        // numeric arguments.
        EditPropertySpec opacitySpec=new EditPropertySpec(context.getResources().getString(R.string.animation_opacity), context.getResources().getString(R.string.animation_opacity), "%", false, 100, 100);
        opacityLayout=new EditOnePropertiesLayout(context,opacitySpec);
        opacityLayout.setValue((int)(bewteenValue/255f*100+0.0001));
        // Hiding the slider pops the settings stack first and then notifies the optional external
        // hide listener.
        opacityLayout.setOnClickHideListener(new HideListener(){
            @Override
            public void onHide() {
                host.getSettings().pop();
                if(hideListener4!=null)hideListener4.onHide();
            }
        });
        // The listener keeps per-drag state (old alpha, time and whether a keyframe existed) that
        // onDragStart fills and onDragEnd hands to the undo action.
        opacityLayout.setiChangeListener(new ValueChangeListener(){
            int alpha;
            boolean existed;
            double time;
            @Override
            public void onDragStart() {
                existed=false;
                if(gradient!=null)
                {
                    alpha=gradient.getAlpha();
                }
                time=GradientPropertyItem.this.time;
                // Records whether an opacity keyframe already exists at this time. Undo deletes
                // the keyframe only if it did not.
                Object frame=((com.airbnb.lottie.model.layer.ShapeLayer)layer).getShapeGradientOpacityKeyframe(gradient,time);
                if(frame!=null)
                {
                    existed=true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // The slider reports a fraction, scaled to alpha, e.g. 0.5 gives (int)127.5 = 127.
                final int newalpha=(int)(value*255);
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                GradientFillContent gradientFillContent=gradient;
                // When no gradient exists, a fill with a default two-stop gradient at positions 0
                // and 1 is added to the layer before the opacity is set.
                if(gradientFillContent==null)
                {
                    int color1=0xffffffff;
                    int color2=0xff000000;
                    int[] colors={color1,color2};
                    GradientColor color=new GradientColor(new float[]{0,1},colors);
                    PointF startPoint = new PointF(0, 0);
                    PointF endPoint = new PointF(0, 1);
                    gradientFillContent=shapeLayer.addShapeGradientFill(gradient,color,startPoint,endPoint);
                }
                // Live preview applies at the item's current time, not the time captured at drag
                // start.
                gradientFillContent.setOpacity(newalpha,GradientPropertyItem.this.time);
            }

            @Override
            public void onDragEnd(float value) {
                final int newalpha=(int)(value*255);
                // Copies the drag state into finals so the undo action keeps these values even
                // after later drags overwrite the listener fields.
                final int oldAlpha=alpha;
                final double time=this.time;
                final boolean existed=this.existed;
                final GradientFillContent gradientFillContent=gradient;
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                // Recording the edit as a UserAction lets the undo manager replay it with perform
                // and reverse it with undo.
                host.getUndoManager().add(new UserAction(){
                    @Override
                    public void perform() {
                        // Moves the host to this edit's time, converted from layer time to
                        // timeline time, before changing the value.
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        if(gradientFillContent!=null)
                        {
                            gradientFillContent.setOpacity(newalpha,time);
                        }
                        else
                        {
                            int color1=0xffffffff;
                            int color2=0xff000000;
                            int[] colors={color1,color2};
                            GradientColor color=new GradientColor(new float[]{0,1},colors);
                            PointF startPoint = new PointF(0, 0);
                            PointF endPoint = new PointF(0, 1);
                            shapeLayer.addShapeGradientFill(gradientFillContent,color,startPoint,endPoint).setOpacity(newalpha,time);
                        }
                        // The slider is refreshed only while this item still edits the same
                        // gradient the action was recorded on.
                        if(gradientFillContent.equals(gradient))
                            opacityLayout.setValue((int)(newalpha/255f*100+0.0001));
                    }

                    // Restores the alpha captured at drag start at the same time.
                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        boolean exist=false;
                        if(gradientFillContent!=null) {
                            gradientFillContent.setOpacity(oldAlpha, time);
                            exist=gradientFillContent.isOpacityAnimated();
                        }
                        // A keyframe is removed only if none existed before the drag and the
                        // property is now animated, so keyframes the user had earlier are kept.
                        if(!existed&&exist)
                        {
                            //只删除本次操作增加的关键帧
                            shapeLayer.removeShapeGradientOpacityKeyframe(gradientFillContent,time);
                        }
                        if(gradientFillContent.equals(gradient))
                            opacityLayout.setValue((int)(oldAlpha/255f*100+0.0001));
                    }
                });
            }
        });
        return opacityLayout;
    }

    /**
     * Returns the gradient colour editor, creating it on first use. Colour changes are previewed
     * live and recorded for undo only on confirm, not per drag.
     */
    public Screen createColorControl(String name, double time) {
        this.time=time;
        // The keyframe check and the original colour are taken when the screen opens, so one
        // open/confirm cycle counts as a single edit.
        colorExisted=false;
        com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
        Object colorKeyFrame=shapeLayer.getShapeGradientColorKeyframe(gradient,time);
        if(colorKeyFrame!=null)colorExisted=true;
        // Without a gradient, originalColor keeps whatever value it held before.
        if(gradient!=null)originalColor=gradient.getColorValue();

        int gFirstColor;
        gFirstColor = ColorDefaults.firstGradientColor;
        // A reused editor is re-seeded with the current colour and the default first gradient
        // colour.
        if(gradientLayout!=null)
        {
            gradientLayout.setmFirstGradientColor(originalColor,gFirstColor);
            return gradientLayout;
        }
        gradientLayout = new EditGradientLayoutNew(context, layer, originalColor, gFirstColor);
        // Each change of stops or positions is written straight into the gradient at the current
        // time for live preview.
        gradientLayout.setColorChangeListener(new GradientRangeSeekBar.ChangeListener() {
            @Override
            public void onColorsChanged(int[] colors, float[] positions) {
                GradientColor color = new GradientColor(positions, colors);
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                GradientFillContent gradientFillContent=gradient;
                if(gradientFillContent==null)
                {
                    PointF startPoint = new PointF(0, 0);
                    PointF endPoint = new PointF(0, 1);
                    gradientFillContent=shapeLayer.addShapeGradientFill(gradient,color,startPoint,endPoint);
                }
                // The new stops replace the colour at the item's current time.
                gradientFillContent.setColor(color,GradientPropertyItem.this.time);
            }

            @Override
            public void onBegin() {

            }

            @Override
            public void onEnd() {

            }
        });
        // Cancel and confirm both leave the screen by popping the settings stack.
        gradientLayout.setOnClickBtListener(new EditGradientLayoutNew.GradientEditListener() {
            @Override
            public void onCancel() {
                // Cancel undoes the live preview by writing back the colour captured when the
                // screen opened.
                if(gradient!=null)gradient.setColor(originalColor,GradientPropertyItem.this.time);
                host.getSettings().pop();
            }

            @Override
            public void onConfirm(int[] colors, float[] positions) {
                // Builds the confirmed colour from the stops and positions the editor passed in.
                final GradientColor color = new GradientColor(positions, colors);
                final com.airbnb.lottie.model.layer.ShapeLayer colorLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                // If there is no gradient yet, a fill with this colour and a vertical start-to-end
                // direction is added to the layer first.
                if(gradient==null)
                {
                    PointF startPoint = new PointF(0, 0);
                    PointF endPoint = new PointF(0, 1);
                    colorLayer.addShapeGradientFill(gradient,color,startPoint,endPoint);
                }
                // Snapshots time, gradient, original colour and keyframe flag so the undo action
                // stays tied to this confirm.
                final double time=GradientPropertyItem.this.time;
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=colorLayer;
                final GradientFillContent gradientFill=gradient;
                final GradientColor originColor=originalColor;
                final boolean existed=colorExisted;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        // Rebuilds the colour from the confirmed stops, so perform applies the
                        // same colour on every redo.
                        GradientColor color = new GradientColor(positions, colors);
                        GradientFillContent gradientFillContent=gradientFill;
                        if(gradientFillContent==null)
                        {
                            PointF startPoint = new PointF(0, 0);
                            PointF endPoint = new PointF(0, 1);
                            gradientFillContent=shapeLayer.addShapeGradientFill(gradientFillContent,color,startPoint,endPoint);
                            gradientFillContent.setColor(color,time);
                        }
                        else {
                            gradientFillContent.setColor(color, time);
                        }
                        gradientFill.equals(gradient);
                    }

                    @Override
                    public void undo() {
                        // Undo writes back the colour from when the screen opened, then clears a
                        // keyframe this edit created.
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        boolean exist=false;
                        if(gradientFill!=null) {
                            gradientFill.setColor(originColor, time);
                            exist=gradientFill.isColorAnimated();
                        }
                        // As with opacity, the keyframe goes only when none existed at this time
                        // before the screen opened and the colour is animated.
                        if(!existed&&exist)
                        {
                            //note 只删除本次操作增加的关键帧
                            colorLayer.removeShapeGradientColorKeyframe(gradientFill,time);
                        }
                    }
                });
                // Leaves the colour editor once the confirmed edit has been recorded.
                host.getSettings().pop();
            }
        });
        return gradientLayout;
    }

    /**
     * Returns the end-point editor, creating it on first use. Points are stored as fractions of
     * the size and shown in percent.
     */
    public Screen createEndPointControl(String name,Double time,double currentTime) {
        this.time=currentTime;
        TwoPropertyConfig config=null;
        float initialXValue=0.0f;
        // Defaults to (0, 100) percent when there is no gradient to read.
        float initialYValue=100f;
        float minYValue=100f;
        float minXValue=0.0f;
        if(gradient!=null)
        {
            PointF pointF=gradient.getEndPoint();
            // Scales the stored fraction to percent, e.g. an end point of (0.3, 0.5) shows as 30
            // and 50.
            initialXValue=100f*pointF.x;
            initialYValue=100f*pointF.y;
        }
        //note 初始化界面
        if(endPointLayout!=null)
        {
            // On reuse only the shown coordinates are refreshed from the gradient.
            endPointLayout.setFValue(initialXValue,initialYValue);
            return endPointLayout;
        }
        // Both axes are edited against a 100 by 100 range, matching the percent display.
        MySize mySize=new MySize(100,100);
        // Config gives the title, axis labels, percent units and the minimums computed above.
        config=new TwoPropertyConfig(context.getString(R.string.end_point),context.getString(R.string.x_axis),context.getString(R.string.y_axis),"%","%",true, (int) minXValue, (int) minYValue,mySize,false);
        endPointLayout=new EditTwoPropertiesLayout(context,layer,config);
        endPointLayout.setFValue(initialXValue,initialYValue);
        endPointLayout.setOnClickHideListener(new HideListener(){
            @Override
            public void onHide() {
                host.getSettings().pop();
                if(hideListener4!=null)hideListener4.onHide();
            }
        });
        // Same drag lifecycle as the opacity slider: onDragStart captures the old point, time and
        // keyframe state, and onDragEnd turns them into an undoable action.
        endPointLayout.setChangeListener(new PointChangeListener(){
            PointF originalPoint;
            double time;
            boolean existed;
            @Override
            public void onDragStart() {
                existed=false;
                // Keeps the previous point only when a gradient exists; otherwise the value from
                // an earlier drag stays.
                if(gradient!=null)originalPoint=gradient.getEndPoint();
                time=GradientPropertyItem.this.time;
                // Notes whether an end keyframe already sits at this time so undo knows whether to
                // remove one.
                Object frame=((com.airbnb.lottie.model.layer.ShapeLayer)layer).getShapeGradientEndKeyframe(gradient,time);
                if(frame!=null)existed=true;
            }

            @Override
            public void onPointChanged(final float xvalue, final float yValue) {
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                GradientFillContent gradientFillContent=gradient;
                if(gradientFillContent==null)
                {
                    int color1=0xffffffff;
                    int color2=0xff000000;
                    int[] colors={color1,color2};
                    GradientColor color=new GradientColor(new float[]{0,1},colors);
                    PointF startPoint = new PointF(0, 0);
                    // With no gradient yet, a default fill is added with the dragged point as its
                    // end and (0, 0) as its start.
                    gradientFillContent=shapeLayer.addShapeGradientFill(gradient,color,startPoint,new PointF(xvalue,yValue));
                }
                double time=GradientPropertyItem.this.time;
                // Live preview writes the dragged fractions directly as the end point at the
                // item's current time.
                gradientFillContent.setEnd(new PointF(xvalue,yValue),time);
            }

            @Override
            public void onDragEnd(final float xvalue, final float yValue) {
                // Finals freeze this drag's state for the undo action; the listener fields are
                // reused by the next drag.
                final PointF originPoint=originalPoint;
                final double time=this.time;
                final boolean existed=this.existed;
                final GradientFillContent gradientFillContent=gradient;
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                host.getUndoManager().add(new UserAction(){
                    @Override
                    public void perform() {
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        if(gradientFillContent!=null)
                        {
                            gradientFillContent.setEnd(new PointF(xvalue,yValue),time);
                        }
                        else
                        {
                            int color1=0xffffffff;
                            int color2=0xff000000;
                            int[] colors={color1,color2};
                            GradientColor color=new GradientColor(new float[]{0,1},colors);
                            // When a fill must be created on replay, the dragged point is passed
                            // as its start and (0, 1) as its end, and then its end point is set to
                            // the dragged point.
                            PointF startPoint = new PointF(0, 1);
                            shapeLayer.addShapeGradientFill(gradientFillContent,color,new PointF(xvalue,yValue),startPoint).setEnd(new PointF(xvalue,yValue),time);
                        }
                        // Shows the point in percent again, e.g. 0.25 becomes 25, while this item
                        // still edits the same gradient.
                        if(gradientFillContent.equals(gradient))
                            endPointLayout.setFValue(xvalue*100,yValue*100);
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        boolean exist=false;
                        if(gradientFillContent!=null){
                            gradientFillContent.setEnd(originPoint,time);
                            exist=gradientFillContent.isEndAnimated();
                        }
                        // The end keyframe is deleted only if this drag created it; an existing
                        // one keeps its restored old value.
                        if(!existed&&exist)
                        {
                            //只删除本次操作增加的关键帧
                            shapeLayer.removeShapeGradientEndKeyframe(gradientFillContent,time);
                        }
                        // Converts the restored fraction back to percent for display.
                        if(gradientFillContent.equals(gradient))
                            endPointLayout.setFValue(originPoint.x*100,originPoint.y*100);
                    }
                });
            }
        });
        return endPointLayout;
    }







    /**
     * Builds the start-point editor the same way as the end-point editor, but reads and writes the
     * gradient's start point and its start keyframes.
     */
    public Screen createStartPointControl(String key, double settingsTime,double currentTime) {
        this.time=currentTime;
        TwoPropertyConfig config=null;
        float initialXValue=0.0f;
        // Defaults to (0, 0) percent when there is no gradient.
        float initialYValue=0f;
        float minYValue=0.0f;
        float minXValue=0.0f;
        if(gradient!=null)
        {
            PointF pointF=gradient.getStartPoint();
            initialXValue=100f*pointF.x;
            initialYValue=100f*pointF.y;
        }
        //note 初始化界面
        if(startPointLayout!=null)
        {
            // On reuse only the displayed coordinates are refreshed.
            startPointLayout.setFValue(initialXValue,initialYValue);
            return startPointLayout;
        }
        MySize mySize=new MySize(100,100);
        // Uses the start-point title and the same 100 by 100 percent range as the end-point
        // editor.
        config=new TwoPropertyConfig(context.getString(R.string.start_point),context.getString(R.string.x_axis),context.getString(R.string.y_axis),"%","%",true, (int) minXValue, (int) minYValue,mySize,false);
        startPointLayout=new EditTwoPropertiesLayout(context,layer,config);
        startPointLayout.setFValue(initialXValue,initialYValue);
        startPointLayout.setOnClickHideListener(new HideListener(){
            @Override
            public void onHide() {
                host.getSettings().pop();
                if(hideListener4!=null)hideListener4.onHide();
            }
        });
        // Listener with its own drag state, separate from the end-point listener, so the two
        // editors never share captured values.
        startPointLayout.setChangeListener(new PointChangeListener(){
            PointF originalPoint;
            double time;
            boolean existed;
            @Override
            public void onDragStart() {
                existed=false;
                if(gradient!=null)originalPoint=gradient.getStartPoint();
                time=GradientPropertyItem.this.time;
                // Records whether a start keyframe already exists at this time.
                Object frame=((com.airbnb.lottie.model.layer.ShapeLayer)layer).getShapeGradientStartKeyframe(gradient,time);
                if(frame!=null)existed=true;
            }

            @Override
            public void onPointChanged(final float xvalue, final float yValue) {
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                GradientFillContent gradientFillContent=gradient;
                if(gradientFillContent==null)
                {
                    int color1=0xffffffff;
                    int color2=0xff000000;
                    int[] colors={color1,color2};
                    GradientColor color=new GradientColor(new float[]{0,1},colors);
                    PointF startPoint = new PointF(0, 1);
                    // With no gradient yet, a default fill is added with the dragged point as its
                    // start and (0, 1) as its end.
                    gradientFillContent=shapeLayer.addShapeGradientFill(gradient,color,new PointF(xvalue,yValue),startPoint);
                }
                double time=GradientPropertyItem.this.time;
                // Live preview sets the start point at the item's current time.
                gradientFillContent.setStart(new PointF(xvalue,yValue),time);
            }

            @Override
            public void onDragEnd(final float xvalue, final float yValue) {
                // Freezes the old point, time and keyframe flag for the undo action.
                final PointF originPoint=originalPoint;
                final double time=this.time;
                final boolean existed=this.existed;
                final GradientFillContent gradientFillContent=gradient;
                final com.airbnb.lottie.model.layer.ShapeLayer shapeLayer=(com.airbnb.lottie.model.layer.ShapeLayer)layer;
                host.getUndoManager().add(new UserAction(){
                    @Override
                    public void perform() {
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        if(gradientFillContent!=null)
                        {
                            gradientFillContent.setStart(new PointF(xvalue,yValue),time);
                        }
                        else
                        {
                            int color1=0xffffffff;
                            int color2=0xff000000;
                            int[] colors={color1,color2};
                            GradientColor color=new GradientColor(new float[]{0,1},colors);
                            PointF startPoint = new PointF(0, 1);
                            // Replay with no gradient adds a default fill starting at the dragged
                            // point and sets that start at the captured time.
                            shapeLayer.addShapeGradientFill(gradientFillContent,color,new PointF(xvalue,yValue),startPoint).setStart(new PointF(xvalue,yValue),time);
                        }
                        if(gradientFillContent.equals(gradient))
                            startPointLayout.setFValue(xvalue*100,yValue*100);
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(time));
                        boolean exist=false;
                        if(gradientFillContent!=null){
                            gradientFillContent.setStart(originPoint,time);
                            exist=gradientFillContent.isStartAnimated();
                        }
                        // Only a start keyframe added by this drag is removed.
                        if(!existed&&exist)
                        {
                            //只删除本次操作增加的关键帧
                            shapeLayer.removeShapeGradientStartKeyframe(gradientFillContent,time);
                        }
                        if(gradientFillContent.equals(gradient))
                            startPointLayout.setFValue(originPoint.x*100,originPoint.y*100);
                    }
                });
        }
    });
        // Returns the cached start-point screen for the caller to show.
        return startPointLayout;
}
}
