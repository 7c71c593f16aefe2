/*
 * Exposes the start, end and offset values of the group that the layer's findRoundedCornerGroup
 * returns for this shape content as three editable, keyframeable properties, each resolved on
 * demand because that lookup returns null until an edit creates the group. createControl picks one
 * of three lazily built, cached editor screens. Each screen's listener snapshots the old value and
 * keyframe state at drag start, writes live values at the shared time field while dragging, and on
 * drag end pushes a UserAction whose perform and undo write the final or the original value at the
 * sampled time. bindLayer marks each property animated or static for the keyframe list,
 * setListener deletes one keyframe, and setValue2 writes values directly before refreshing.
 * Listeners read the time last stored by a create*Layout call, which always runs before the
 * listener it builds exists.
 */
package app.calsario;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;
import app.async.HideListener;
import app.async.Supplier2;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;

import android.content.Context;

import callbacks.EditorView;

import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.AlbumMediaFragment;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

import ui.viewstack.ViewStack;

/**
 * 动画属性
 */
public class AnimatePathProperty extends PropertyBase {
    /**
     * The shape content whose group every lookup, undo snapshot and equality check keys on; being
     * public it can be reassigned, which is why undo actions compare their captured copy against
     * it.
     */
    public ShapeContent content;

    /**
     * Supplies the undo manager, the settings panel hidden by each screen's hide button, and
     * setZoom, which every undo action calls with its sampled time converted by toTimelineTime
     * before writing.
     */
    public EditorView undoHost;


    /**
     * Calls registerProperties only after layer and content are stored; the suppliers it installs
     * read those fields each time they are asked.
     */
    public AnimatePathProperty( Context context1, Layer layer1, ShapeContent content, EditorView undoHost) {
        super(context1, layer1);
        this.layer= layer1;
        this.content=content;
        this.undoHost = undoHost;
        registerProperties();
    }

    /**
     * Each supplier repeats findRoundedCornerGroup on every get instead of capturing the group, so
     * a group created later by a drag or setValue2 is picked up, and the supplier yields null
     * while none exists.
     */
    public void registerProperties(){
        addPropertyResource(R.string.start_point, new WrapperAnimatable(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent==null){
                    return null;
                }
                return trimPathContent.getStart();
            }
        }));
        addPropertyResource(R.string.end_point, new WrapperAnimatable(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent==null){
                    return null;
                }
                return trimPathContent.getEnd();
            }
        }));
        addPropertyResource(R.string.offset, new WrapperAnimatable(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent==null){
                    return null;
                }
                return trimPathContent.getOffset();
            }
        }));
    }

    /**
     * Refreshes first, then matches propertyName against the localized resource strings. time is
     * passed both as currentValue, which no layout builder reads, and as the edit time; an unknown
     * name returns null.
     */
    @Override
    public ViewStack.Screen createControl(String propertyName, double time) {
        refreshProperties();
        if (propertyName.equals(context.getResources().getString(R.string.start_point))) {
            return createStartPointLayout(propertyName, time, time);
        } else if (propertyName.equals(context.getResources().getString(R.string.end_point))
        ) {
            return createEndPointLayout(propertyName, time, time);
        } else if (propertyName.equals(context.getResources().getString(R.string.offset))
        ) {
            return createOffsetLayout(propertyName, time, time);
        }
        return null;
    }

    /**
     * Screens are built once per instance and reused; on reuse only the displayed value is
     * refreshed, and the listeners attached at build time read the current layer, content and time
     * fields whenever they fire.
     */
    public EditOnePropertiesLayout startPointLayout;

    public EditOnePropertiesLayout endPointLayout;

    public EditTwoPropertiesLayout offsetLayout;

    /**
     * Edit time stored by each create*Layout call; onDragStart snapshots it so the undo action
     * targets the moment the drag began even if this field changes later.
     */
    public double time;

    /**
     * Optional hook run after the settings panel is hidden by any of the three screens; null
     * simply skips it.
     */
    public HideListener hideCallback;

    /**
     * Shows the group's end value, falling back to 100 when no group exists; propertyName and
     * currentValue are not used here.
     */
    public ViewStack.Screen createEndPointLayout(final String propertyName, final Double currentValue, double time) {
        this.time = time;
        AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
        float progress = 100f;
        if (trimPathContent != null) {
            progress = trimPathContent.getEndValue();
        }
        // A reused screen keeps its original listeners, so only the shown value needs updating
        // before returning it.
        if (endPointLayout != null) {
            endPointLayout.setValue(progress);
            return endPointLayout;
        }
        EditPropertySpec editPropertySpec = new EditPropertySpec(context.getString(R.string.end_point),
                context.getString(R.string.end_point), "%", false, 100f, 100f);
        endPointLayout = new EditOnePropertiesLayout(context, editPropertySpec);
        endPointLayout.setValue(progress);
        // Same hide handling in all three screens: the settings panel is hidden first, then
        // hideCallback runs if one is set.
        endPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                undoHost.getSettings().hide();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        // One undo entry per drag: onDragStart snapshots, onValueChanged writes live without
        // recording undo, onDragEnd records a single action covering the whole drag.
        endPointLayout.setiChangeListener(new ValueChangeListener() {
            private float startValue;

            private boolean hadKeyframe;

            // 操作发生前的时间
            private double sampleTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // With no trim yet the end is untrimmed (100); undo restores that.
                startValue = 100f;
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent!=null){
                    startValue=trimPathContent.getEndValue();
                }
                // sampleTime freezes the edit time at drag start, while onValueChanged keeps
                // reading the live time field.
                sampleTime = AnimatePathProperty.this.time;
                // Remembers whether a keyframe already existed at this time, so undo can tell a
                // keyframe it must delete from one whose value it only restores.
                hadKeyframe = ((ShapeLayer) layer).getTrimEndKeyframe(content,sampleTime)!= null;
            }


            // The reported value is scaled by 100 before storing, so 0.25 becomes an end of 25. A
            // missing group is created with that end in the last argument and 0 in the other two,
            // the slot order the start and offset editors also follow.
            @Override
            public void onValueChanged(float value) {
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent==null){
                    ((ShapeLayer) layer).addShapeRoundedCorner(content,0,0,value*100).setEnd(value*100,AnimatePathProperty.this.time);
                }else {
                    trimPathContent.setEnd(value*100, AnimatePathProperty.this.time);
                }
            }

            // Copies the snapshot, layer and content into finals so this action keeps its own
            // group and time even after a later drag overwrites the listener fields or content is
            // reassigned.
            @Override
            public void onDragEnd(final float finalValue) {
                final float finalStartValue = startValue;
                final double finalSampleTime = sampleTime;
                final boolean finalHadKeyframe = hadKeyframe;
                final ShapeContent finalShapeGroup = content;
                final ShapeLayer finalShapeLayer = (ShapeLayer) layer;
                undoHost.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        undoHost.setZoom(finalShapeLayer.toTimelineTime(finalSampleTime));
                        AlbumMediaFragment trimPathContent=finalShapeLayer.findRoundedCornerGroup(finalShapeGroup);
                        // The group is looked up again rather than kept from the drag and created
                        // if absent, so perform works on whatever group the layer holds when it
                        // runs.
                        if(trimPathContent==null){
                            finalShapeLayer.addShapeRoundedCorner(finalShapeGroup,0,0,finalValue*100).setEnd(finalValue*100,finalSampleTime);
                        }else {
                            trimPathContent.setEnd(finalValue*100, finalSampleTime);
                        }
                        // 使用图层更新 值  endPointLayout是全局唯一对象 并不对应展开的当前目标图层
                        if ( finalShapeGroup.equals(content)) {
                            endPointLayout.setValue(finalValue*100);
                        }
                    }

                    // Writes the pre-drag value at the sampled time, then, if no keyframe existed
                    // there before the drag and the end is now animated, removes the keyframe at
                    // that time. Example: end dragged from 100 to 60 at time 2 with no prior
                    // keyframe; undo writes 100 at 2 and, if isEndAnimated reports true, removes
                    // the keyframe at 2.
                    @Override
                    public void undo() {
                        undoHost.setZoom(finalShapeLayer.toTimelineTime(finalSampleTime));
                        AlbumMediaFragment trimPathContent=finalShapeLayer.findRoundedCornerGroup(finalShapeGroup);
                        boolean isNow = false;
                        if (trimPathContent != null) {
                            trimPathContent.setEnd(finalStartValue, finalSampleTime);
                            isNow = trimPathContent.isEndAnimated();
                        }
                        // isNow is read after the restoring write, so it reflects the state that
                        // write left; with no group nothing is written or removed and only the
                        // screen is updated.
                        if (!finalHadKeyframe && isNow && trimPathContent != null) {
                            trimPathContent.removeEndKeyframe(finalSampleTime);
                        }

                        // 使用图层更新 值  endPointLayout是全局唯一对象 并不对应展开的当前目标图层
                        if (finalShapeGroup.equals(content)) {
                            endPointLayout.setValue(finalStartValue);
                        }
                    }
                });
            }
        });
        return endPointLayout;
    }


    /**
     * Mirrors createEndPointLayout for the start value, with 0 as the default when no group exists
     * and the same reuse of the cached screen.
     */
    public ViewStack.Screen createStartPointLayout(String propertyName, Double currentValue, double time) {
        this.time = time;
        AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
        float progress = 0f;
        if (trimPathContent != null) {
            progress = trimPathContent.getStartValue();
        }
        if (startPointLayout != null) {
            startPointLayout.setValue(progress);
            return startPointLayout;
        }
        EditPropertySpec editPropertySpec = new EditPropertySpec(context.getString(R.string.start_point),
                context.getString(R.string.start_point), "%", false, 0f, 100f);
        startPointLayout = new EditOnePropertiesLayout(context, editPropertySpec);
        startPointLayout.setValue(progress);
        startPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                undoHost.getSettings().hide();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        startPointLayout.setiChangeListener(new ValueChangeListener() {
            private float startValue;

            private boolean hadKeyframe;

            // 操作发生前的时间
            private double sampleTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startValue = 0f;
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent!=null){
                    startValue=trimPathContent.getStartValue();
                }
                sampleTime = AnimatePathProperty.this.time;
                // Same keyframe-existence snapshot as the end editor, via getTrimStartKeyframe,
                // feeding the removal rule in undo.
                hadKeyframe = ((ShapeLayer) layer).getTrimStartKeyframe(content,sampleTime)!= null;
            }


            // Scaled by 100 like the end editor; a new group gets this start in the middle
            // argument and an end of 100, so creating it trims only the start.
            @Override
            public void onValueChanged(float value) {
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent==null){
                    ((ShapeLayer) layer).addShapeRoundedCorner(content,0,value*100,100).setStart(value*100,AnimatePathProperty.this.time);
                }else {
                    trimPathContent.setStart(value*100, AnimatePathProperty.this.time);
                }
            }

            // Snapshot into finals for the same reasons as the end editor's onDragEnd.
            @Override
            public void onDragEnd(final float finalValue) {
                final float finalStartValue = startValue;
                final double finalSampleTime = sampleTime;
                final boolean finalHadKeyframe = hadKeyframe;
                final ShapeContent finalShapeGroup = content;
                final ShapeLayer finalShapeLayer = (ShapeLayer) layer;
                undoHost.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        undoHost.setZoom(finalShapeLayer.toTimelineTime(finalSampleTime));
                        AlbumMediaFragment trimPathContent=finalShapeLayer.findRoundedCornerGroup(finalShapeGroup);
                        if(trimPathContent==null){
                            finalShapeLayer.addShapeRoundedCorner(finalShapeGroup,0,finalValue*100,100).setStart(finalValue*100,finalSampleTime);
                        }else {
                            trimPathContent.setStart(finalValue*100, finalSampleTime);
                        }
                        // 使用图层更新 值  startPointLayout是全局唯一对象 并不对应展开的当前目标图层
                        if ( finalShapeGroup.equals(content)) {
                            startPointLayout.setValue(finalValue*100);
                        }
                    }

                    // Restores the old start at the sampled time and removes the keyframe there
                    // only when none existed before the drag and isStartAnimated reports true
                    // afterwards.
                    @Override
                    public void undo() {
                        undoHost.setZoom(finalShapeLayer.toTimelineTime(finalSampleTime));
                        AlbumMediaFragment trimPathContent=finalShapeLayer.findRoundedCornerGroup(finalShapeGroup);
                        boolean isNow = false;
                        if (trimPathContent != null) {
                            trimPathContent.setStart(finalStartValue, finalSampleTime);
                            isNow = trimPathContent.isStartAnimated();
                        }
                        if (!finalHadKeyframe && isNow && trimPathContent != null) {
                            trimPathContent.removeStartKeyframe(finalSampleTime);
                        }

                        // 使用图层更新 值  startPointLayout是全局唯一对象 并不对应展开的当前目标图层
                        if (finalShapeGroup.equals(content)) {
                            startPointLayout.setValue(finalStartValue);
                        }
                    }
                });
            }
        });
        return startPointLayout;
    }

    /**
     * Edits the offset in degrees, default 0, through a two-field angle-and-loops editor; a reused
     * screen only has its angle refreshed.
     */
    public ViewStack.Screen createOffsetLayout(String propertyName, Double currentValue, double time) {
        this.time = time;
        AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
        float degrees = 0f;
        if (trimPathContent != null) {
            degrees = trimPathContent.getOffsetValue();
        }
        if (offsetLayout != null) {
            offsetLayout.setRotationAngle(degrees);
            return offsetLayout;
        }
        TwoPropertyConfig xPropertyConfig = new TwoPropertyConfig(context.getString(R.string.offset), context.getString(R.string.angle)
                , context.getString(R.string.loops), context.getString(R.string.degree), "", true, 0, 0, new MySize(359, 20));
        offsetLayout = new EditTwoPropertiesLayout(context, layer, xPropertyConfig);
        offsetLayout.enableDecimal1();
        offsetLayout.setRotationAngle(degrees);
        offsetLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                undoHost.getSettings().hide();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        offsetLayout.setChangeListener(new PointChangeListener() {
            private float startRotation;

            private boolean hadKeyframe;

            // 操作发生前的时间
            private double sampleTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startRotation = 0f;
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent!=null){
                    startRotation=trimPathContent.getOffsetValue();
                }
                sampleTime = AnimatePathProperty.this.time;
                // Records whether an offset keyframe already exists at the frozen time, for the
                // removal rule in undo.
                hadKeyframe = ((ShapeLayer) layer).getTrimOffsetKeyframe(content,sampleTime)!= null;
            }

            // Combines the two fields into one angle: 2 loops and 45 degrees give 2*360+45 = 765.
            // No factor of 100 applies here. A missing group is created with this offset in the
            // first argument, start 0 and end 100.
            @Override
            public void onPointChanged(float vaultDegrees, float loops) {
                float degrees = loops * 360f + vaultDegrees;
                AlbumMediaFragment trimPathContent=((ShapeLayer) layer).findRoundedCornerGroup(content);
                if(trimPathContent==null){
                    ((ShapeLayer) layer).addShapeRoundedCorner(content,degrees,0,100).setOffset(degrees,AnimatePathProperty.this.time);
                }else {
                    trimPathContent.setOffset(degrees, AnimatePathProperty.this.time);
                }
            }

            // Receives the two fields rather than the combined angle, so it recomputes the total
            // the same way as onPointChanged before capturing it.
            @Override
            public void onDragEnd(float vaultDegrees, float loops) {
                float degrees = loops * 360f + vaultDegrees;
                final float finalRotation = degrees;
                final float finalStartRotation = startRotation;
                final double finalSampleTime = sampleTime;
                final boolean finalHadKeyframe = hadKeyframe;
                final ShapeContent finalShapeGroup = content;
                final ShapeLayer finalShapeLayer = (ShapeLayer) layer;
                undoHost.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        undoHost.setZoom(finalShapeLayer.toTimelineTime(finalSampleTime));
                        AlbumMediaFragment trimPathContent=finalShapeLayer.findRoundedCornerGroup(finalShapeGroup);
                        if(trimPathContent==null){
                            finalShapeLayer.addShapeRoundedCorner(finalShapeGroup,finalRotation,0,100).setOffset(finalRotation,finalSampleTime);
                        }else {
                            trimPathContent.setOffset(finalRotation, finalSampleTime);
                        }
                        // 使用图层更新 值  offsetLayout是全局唯一对象 并不对应展开的当前目标图层
                        if ( finalShapeGroup.equals(content)) {
                            offsetLayout.setRotationAngle(finalRotation);
                        }
                    }

                    // Restores the old offset at the sampled time and removes the keyframe there
                    // only when none existed before the drag and isOffsetAnimated reports true
                    // afterwards.
                    @Override
                    public void undo() {
                        undoHost.setZoom(finalShapeLayer.toTimelineTime(finalSampleTime));
                        AlbumMediaFragment trimPathContent=finalShapeLayer.findRoundedCornerGroup(finalShapeGroup);
                        boolean isNow = false;
                        if (trimPathContent != null) {
                            trimPathContent.setOffset(finalStartRotation, finalSampleTime);
                            isNow = trimPathContent.isOffsetAnimated();
                        }
                        if (!finalHadKeyframe && isNow && trimPathContent != null) {
                            trimPathContent.removeOffsetKeyframe(finalSampleTime);
                        }
                        // 使用图层更新 值   offsetLayout是全局唯一对象 并不对应展开的当前目标图层
                        if (finalShapeGroup.equals(content)) {
                            offsetLayout.setRotationAngle(finalStartRotation);
                        }
                    }
                });
            }
        });
        return offsetLayout;
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.animate_path);
    }

    /**
     * Only refreshes the properties; the cached screens and their listeners stay built for reuse.
     */
    @Override
    public void release() {
        refreshProperties();
    }

    /**
     * Deletes the named property's keyframe at the start time of keyFrameData's keyframe, passing
     * -1 as the time when it carries none. Nothing happens when no group exists or the name
     * matches none of the three properties.
     */
    @Override
    public void setListener(String propertyName, KeyFrameAdapter.KeyFrameData keyFrameData) {
        Keyframe keyframe = keyFrameData.keyframe;
        double time=-1;
        if(keyframe!=null){
            time=keyframe.getStartTime();
        }
        ShapeLayer shapeLayer1 = (ShapeLayer) layer;
        if (propertyName.equals(context.getString(R.string.start_point))) {
            AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
            if(trimPathContent!=null){
                trimPathContent.removeStartKeyframe(time);
            }
        } else if (propertyName.equals(context.getString(R.string.end_point))) {
            AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
            if(trimPathContent!=null){
                trimPathContent.removeEndKeyframe(time);
            }
        } else if (propertyName.equals(context.getString(R.string.offset))) {
            AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
            if(trimPathContent!=null){
                trimPathContent.removeOffsetKeyframe(time);
            }
        }
    }

    @Override
    public void close() {

    }

    /**
     * Walks propertyNames by index so markAnimated and markNotAnimated address that property's
     * row. An animated property gets its keyframes loaded asynchronously from the group's value;
     * otherwise its keyframe list is cleared. Names other than the three are skipped.
     */
    @Override
    public void bindLayer(KeyframeBuilder keyframeBuilder, KeyFrameAdapter keyframeAdapter) {
        for (int i = 0; i < propertyNames.size(); i++) {
            String name = propertyNames.get(i);
            ShapeLayer shapeLayer1 = (ShapeLayer) layer;
            if (name.equals(context.getResources().getString(R.string.start_point))) {
                AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
                boolean result=false;
                if(trimPathContent!=null){
                    result=trimPathContent.isStartAnimated();
                }
                // result can only be true when a group was found, so trimPathContent is non-null
                // inside this branch.
                if (result) {
                    keyframeBuilder.markAnimated(i);
                    loadKeyframesAsync(name, keyframeAdapter, trimPathContent.getStart());
                } else {
                    keyframeAdapter.clearKeyframes(name);
                    keyframeBuilder.markNotAnimated( i);
                }
            } else if (name.equals(context.getResources().getString(R.string.end_point))
            ) {
                AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
                boolean result=false;
                if(trimPathContent!=null){
                    result=trimPathContent.isEndAnimated();
                }
                if (result) {
                    keyframeBuilder.markAnimated(i);
                    loadKeyframesAsync(name, keyframeAdapter, trimPathContent.getEnd());
                } else {
                    keyframeAdapter.clearKeyframes(name);
                    keyframeBuilder.markNotAnimated(i);
                }
            }  else if (name.equals(context.getResources().getString(R.string.offset))
            ) {
                AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
                boolean result=false;
                if(trimPathContent!=null){
                    result=trimPathContent.isOffsetAnimated();
                }
                if (result) {
                    keyframeBuilder.markAnimated(i);
                    loadKeyframesAsync(name, keyframeAdapter, trimPathContent.getOffset());
                } else {
                    keyframeAdapter.clearKeyframes(name);
                    keyframeBuilder.markNotAnimated( i);
                }
            }
        }
    }

    /**
     * Forwards d to setValue2 with no keyframe adapter; setValue2 never reads that argument.
     */
    @Override
    public void updateProperty(String name, boolean readNow, double d) {
        setValue2(name, d, readNow, null);
    }

    /**
     * Equality is reference identity of the edited ShapeContent, so two instances for the same
     * content compare equal whatever their layer or cached screens.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AnimatePathProperty) {
            AnimatePathProperty PathProperty = (AnimatePathProperty) o;
            return PathProperty.content == content;
        }
        return false;
    }

    /**
     * Writes value straight to the named property, forwarding readNow to the matching set*Animated
     * call. When no group exists, one is created with offset 0, start 0 and end 100, and on that
     * path the start branch passes true instead of readNow. refreshProperties runs after every
     * branch, including a name that matches none.
     */
    @Override
    public void setValue2(String propertyName, double value, boolean readNow, KeyFrameAdapter keyframeAdapter) {
        ShapeLayer shapeLayer1 = (ShapeLayer) layer;
        if (propertyName.equals(context.getResources().getString(R.string.start_point))) {
            {
                AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
                if(trimPathContent!=null){
                    trimPathContent.setStartAnimated(readNow, value);
                }else {
                    shapeLayer1.addShapeRoundedCorner(content,0,0,100).setStartAnimated(true, value);
                }
            }
        } else if (propertyName.equals(context.getResources().getString(R.string.end_point))
        ) {
            {
                AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
                if(trimPathContent!=null){
                    trimPathContent.setEndAnimated(readNow, value);
                }else {
                    shapeLayer1.addShapeRoundedCorner(content,0,0,100).setEndAnimated(readNow, value);
                }
            }
        } else if (propertyName.equals(context.getResources().getString(R.string.offset))
        ) {
            {
                AlbumMediaFragment trimPathContent=shapeLayer1.findRoundedCornerGroup(content);
                if(trimPathContent!=null){
                    trimPathContent.setOffsetAnimated(readNow, value);
                }else {
                    shapeLayer1.addShapeRoundedCorner(content,0,0,100).setOffsetAnimated(readNow, value);
                }
            }
        }
        refreshProperties();
    }
}
