/*
 * Edits the start point, end point and offset of a text layer's range selector as three
 * keyframeable properties. Each property id is matched against a localized string resource and
 * routed to its own set of TextLayer calls: a getter for the panel, a setter used while dragging
 * and for undo, a has-keyframes check, a keyframe list for bindLayer and a per-time call from
 * setListener. The three editing panels are built on first request and then reused. Their drag
 * listeners read the shared property and currentTime fields when they run, so each createXControl
 * call sets currentTime before it returns a panel. Each finished drag is recorded with the
 * editor's undo manager as a perform/undo pair.
 */
package app.calsario;

import android.content.Context;

import app.anim.TextRangeSelector;
import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;
import app.async.HideListener;
import app.async.Supplier2;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;

import callbacks.EditorView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.util.List;

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

import ui.viewstack.ViewStack;

public class PointValueControl extends PropertyBase {

    /**
     * Supplies the undo manager, the settings reset and timeline seeking that the panel listeners
     * use.
     */
    public EditorView editor;
    /**
     * Compared by identity in equals, and checked again by undo actions before they touch a panel.
     */
    public AnimatableTextProperties property;         // 动画对象

    /**
     * Optional; each panel's hide handler first resets the editor settings, then calls this only
     * when it is non-null.
     */
    public HideListener hideListener;                  // 隐藏监听
    /**
     * Each panel starts null and is created on the first matching createXControl call, then
     * reused, so its listeners are attached only once.
     */
    public EditOnePropertiesLayout startPointLayout;    // 起始点布局
    public EditOnePropertiesLayout endPointLayout;      // 结束点布局
    public EditOnePropertiesLayout offsetLayout;        // 偏离值布局

    /**
     * Time the panels edit at; set on every createXControl call, including when a cached panel is
     * returned, and read by onValueChanged during a drag.
     */
    public double currentTime;                         // 记录当前时间

    /**
     * 字符动画内部属性
     *
     * @param context     上下文
     * @param layer       文本层
     * @param target      动画对象
     * @param keyframeMap 关键帧视图控制器
     */
    public PointValueControl(Context context, Layer layer,
                             AnimatableTextProperties target, EditorView keyframeMap) {
        super(context, layer);
        this.property = target;
        this.editor = keyframeMap;

        // Registers the three animatable suppliers after the properties object is assigned; each
        // supplier resolves its value on every lookup, not at registration.
        registerSuppliers();
    }

    /**
     * 创建参数控制器
     *
     * @param id   属性的名称
     * @param time 时间
     */
    @Override
    public ViewStack.Screen createControl(String id, double time) {
        // Ids are compared with localized resource strings, so callers must pass the same resource
        // text; an id matching none of the three yields null. The requested time is passed as both
        // the value and the time argument.
        if (id.equals(context.getResources().getString(R.string.start_point))) {
            return createStartPointControl(id, time, time);
        }
        if (id.equals(context.getResources().getString(R.string.end_point))) {
            return createEndPointControl(id, time, time);
        }
        if (id.equals(context.getResources().getString(R.string.offset))) {
            return createOffsetControl(id, time, time);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on the identity of the text properties object, so two controls over
        // the same object are equal whatever their layer or panels.
        if (o instanceof PointValueControl) {
            return ((PointValueControl) o).property == property;
        } else {
            return false;
        }
    }

    /**
     * 设置属性的值
     *
     * @param id 属性的名称
     * @param v  属性数据的值
     */
    @Override
    public void setValue2(String id, double v, boolean ease, KeyFrameAdapter adapter) {
        // The ease flag is passed through unchanged; an id matching none of the three changes
        // nothing but still triggers refreshProperties.
        if (id.equals(context.getResources().getString(R.string.start_point))) {
            ((TextLayer) layer).Ae(property, ease, v);
        } else if (id.equals(context.getResources().getString(R.string.end_point))) {
            ((TextLayer) layer).ve(property, ease, v);
        } else if (id.equals(context.getResources().getString(R.string.offset))) {
            ((TextLayer) layer).ye(property, ease, v);
        }
        refreshProperties();
    }

    /**
     * 收集动画控制器的标题
     */
    @Override
    public String getTitle2() {
        return context.getString(R.string.update_scope);
    }

    /**
     * 动画对象取消选择状态时调用
     */
    @Override
    public void release() {
        refreshProperties();
    }

    /**
     * 移除数据对应时间的关键帧
     */
    @Override
    public void setListener(String physicsId, KeyFrameAdapter.KeyFrameData data) {
        // A data entry without a keyframe gives -1 as the time, which is passed on as is; only the
        // three known ids reach the layer.
        Keyframe key = data.keyframe;
        double progress = key != null ? key.getStartTime() : -1;
        if (physicsId.equals(context.getString(R.string.start_point))) {
            ((TextLayer) layer).Md(property, progress);
        } else if (physicsId.equals(context.getString(R.string.end_point))) {
            ((TextLayer) layer).Kd(property, progress);
        } else if (physicsId.equals(context.getString(R.string.offset))) {
            ((TextLayer) layer).Ld(property, progress);
        }
    }

    /**
     * 绑定图层对象
     */
    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter adapter) {

        // The builder is reset before the walk, so only rows marked in this pass end up animated.
        builder.reset();
        // 遍历属性
        for (int i = 0; i < propertyNames.size(); i++) {
            String name = propertyNames.get(i);
            // Each property's row is cleared in the adapter first, so a property whose has-check
            // is false is left with an empty row.
            adapter.clearKeyframes(name);
            if (name.equals(context.getResources().getString(R.string.start_point))) {
                List<Keyframe<Integer>> keyframes = null;
                boolean has = ((TextLayer) layer).rd(property);
                if (has) {
                    keyframes = ((TextLayer) layer).Mc(property);
                }
                // 如果有关键帧
                if (has) {
                    // The row index i is the property's position in propertyNames. When the
                    // has-check is true but the list is null, the row is still marked, with no
                    // keyframes added.
                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Integer> key : keyframes) {
                            double progress = key.getStartTime();
                            TextRangeSelector selector = property.baseProperties;
                            // A missing range selector passes null as the animatable; each
                            // keyframe is still added at its own start time.
                            AnimatableValue<Integer, Integer> animatableValue = (selector != null ? selector.rangeStart : null);
                            addKeyframe(name, adapter, key, animatableValue, progress);
                        }
                    }
                }
            } else if (name.equals(context.getResources().getString(R.string.end_point))) {
                List<Keyframe<Integer>> keyframes = null;
                // Same steps as the start point, with pd, Kc and the selector's rangeEnd.
                boolean has = ((TextLayer) layer).pd(property);
                if (has) {
                    keyframes = ((TextLayer) layer).Kc(property);
                }
                if (has) {
                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Integer> key : keyframes) {
                            double progress = key.getStartTime();
                            TextRangeSelector selector = property.baseProperties;
                            AnimatableValue<Integer, Integer> animatableValue = (selector != null ? selector.rangeEnd : null);
                            addKeyframe(name, adapter, key, animatableValue, progress);
                        }
                    }
                }
            } else if (name.equals(context.getResources().getString(R.string.offset))) {
                List<Keyframe<Integer>> keyframes = null;
                // Same steps again, with qd, Lc and the selector's added value.
                boolean has = ((TextLayer) layer).qd(property);
                if (has) {
                    keyframes = ((TextLayer) layer).Lc(property);
                }
                if (has) {
                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Integer> key : keyframes) {
                            double progress = key.getStartTime();
                            TextRangeSelector selector = property.baseProperties;
                            AnimatableValue<Integer, Integer> animatableValue = (selector != null ? selector.added : null);
                            addKeyframe(name, adapter, key, animatableValue, progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存文本属性
     */
    @Override
    public void updateProperty(String physicsId, boolean isStart, double v) {
        // isStart is forwarded as the ease flag and no adapter is passed, so saving a property
        // follows the same path as setValue2.
        setValue2(physicsId, v, isStart, null);
    }

    /**
     * 关闭动画控制器
     */
    @Override
    public void close() {

    }

    /**
     * 创建结束点控制器
     *
     * @param id   属性的名称
     * @param time 属性中某个关键帧的时间
     * @param v    属性中某个关键帧的时间
     */
    public ViewStack.Screen createEndPointControl(String id, Double v, double time) {
        // Set before the cached-panel check, so a reused panel's listeners act at the newly
        // requested time.
        currentTime = time;
        int value = 0;
        if (layer instanceof TextLayer) {
            value = ((TextLayer) layer).Sb(property);
        }
        // A cached panel only gets the current value; the listeners attached on the first call
        // stay in place.
        if (endPointLayout != null) {
            endPointLayout.setValue(value);
            return endPointLayout;
        }
        endPointLayout = new EditOnePropertiesLayout(context, new EditPropertySpec(context.getString(R.string.end_point),
                context.getString(R.string.end_point), "%", false, 100, 100));
        endPointLayout.setValue(value);
        endPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                // Settings are reset before the optional outside hide listener runs.
                editor.getSettings().reset();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });

        endPointLayout.setiChangeListener(new ValueChangeListener() {

            // Per-drag snapshot: the value and time before the drag, and whether Gb reported
            // something at that time.
            public int savedValue;
            public boolean hadKeyframe;
            public double savedTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                savedValue = ((TextLayer) layer).Sb(property);
                savedTime = currentTime;
                // hadKeyframe is true only when Gb returns non-null at the saved time; undo relies
                // on it to decide whether to call Kd.
                if (((TextLayer) layer).Gb(property, savedTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // Every intermediate value is written at currentTime. The float is multiplied by
                // 100 and truncated to int, so 0.456 is written as 45.
                double t = currentTime;
                ((TextLayer) layer).Ra(property, (int) (value * 100), t);
            }

            @Override
            public void onDragEnd(final float value) {
                // Fields are copied into finals so the undo entry keeps this drag's time, prior
                // value, keyframe flag and target, even if currentTime or property change later.
                final int previousValue = savedValue;
                final double t = savedTime;
                final boolean keyframeExisted = hadKeyframe;
                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties target = property;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Seeks the editor to the edit's time, converted by toTimelineTime, before
                        // writing; the value gets the same multiply-by-100 truncation as during
                        // the drag.
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.Ra(target, (int) (value * 100), t);
                        // The shared panel is updated only while this control still edits the same
                        // properties object, so redoing a change to an older target leaves the
                        // panel alone.
                        if (target.equals(PointValueControl.this.property)) {
                            endPointLayout.setValue((int) (value * 100));
                        }
                    }

                    @Override
                    public void undo() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.Ra(target, previousValue, t);
                        // pd and Kd are the pair that bindLayer and setListener use for the end
                        // point; the check runs after the previous value is written back.
                        boolean hasKeyframes = textLayer.pd(target);
                        // 操作前没有关键帧时移除新增的关键帧
                        if (!keyframeExisted && hasKeyframes) {
                            textLayer.Kd(target, t);
                        }
                        if (target.equals(PointValueControl.this.property)) {
                            endPointLayout.setValue(previousValue);
                        }
                    }
                });
            }
        });
        return endPointLayout;
    }

    /**
     * 创建偏离控制器
     *
     * @param id   属性的名称
     * @param time 属性中某个关键帧的时间
     * @param v    属性中某个关键帧的时间
     */
    public ViewStack.Screen createOffsetControl(String id, Double v, double time) {
        // Follows the end point panel step for step, using Ub, Hb, Ta, qd and Ld.
        currentTime = time;
        int value = 0;
        // The layer is checked here, but the drag listeners cast it without a check, so they
        // assume it is a TextLayer.
        if (layer instanceof TextLayer) {
            value = ((TextLayer) layer).Ub(property);
        }
        if (offsetLayout != null) {
            offsetLayout.setValue(value);
            return offsetLayout;
        }
        offsetLayout = new EditOnePropertiesLayout(context, new EditPropertySpec(context.getString(R.string.offset),
                context.getString(R.string.offset), "%", true, 0, 100));
        offsetLayout.setValue(value);
        offsetLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().reset();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });

        offsetLayout.setiChangeListener(new ValueChangeListener() {

            public int savedValue;
            public boolean hadKeyframe;
            public double savedTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                savedValue = ((TextLayer) layer).Ub(property);
                savedTime = currentTime;
                // Hb plays the role Gb plays for the end point; a non-null result sets hadKeyframe
                // for the saved time.
                if (((TextLayer) layer).Hb(property, savedTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // Same scaling as the end point: a value of 0.25 is written as 25.
                double t = currentTime;
                ((TextLayer) layer).Ta(property, (int) (value * 100), t);
            }

            @Override
            public void onDragEnd(final float value) {
                final int previousValue = savedValue;
                final double t = savedTime;
                final boolean keyframeExisted = hadKeyframe;
                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties target = property;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Seek, write and panel update follow the same order as in the end point
                        // action.
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.Ta(target, (int) (value * 100), t);
                        if (target.equals(PointValueControl.this.property)) {
                            offsetLayout.setValue((int) (value * 100));
                        }
                    }

                    @Override
                    public void undo() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.Ta(target, previousValue, t);
                        // qd and Ld are the offset pair that bindLayer and setListener also use.
                        boolean hasKeyframes = textLayer.qd(target);
                        // 操作前没有关键帧时移除新增的关键帧
                        if (!keyframeExisted && hasKeyframes) {
                            textLayer.Ld(target, t);
                        }
                        if (target.equals(PointValueControl.this.property)) {
                            offsetLayout.setValue(previousValue);
                        }
                    }
                });
            }
        });
        return offsetLayout;
    }

    /**
     * 创建起始点控制器
     *
     * @param id   属性的名称
     * @param time 属性中某个关键帧的时间
     * @param v    属性中某个关键帧的时间
     */
    public ViewStack.Screen createStartPointControl(String id, Double v, double time) {
        // Same pattern as the other two panels, using Yb, Ib, Va, rd and Md.
        currentTime = time;
        int value = 0;
        if (layer instanceof TextLayer) {
            // A non-TextLayer layer falls back to showing 0.
            value = ((TextLayer) layer).Yb(property);
        }
        if (startPointLayout != null) {
            startPointLayout.setValue(value);
            return startPointLayout;
        }
        startPointLayout = new EditOnePropertiesLayout(context, new EditPropertySpec(context.getString(R.string.start_point),
                context.getString(R.string.start_point), "%", false, 0, 100));
        startPointLayout.setValue(value);
        startPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().reset();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });

        startPointLayout.setiChangeListener(new ValueChangeListener() {

            public int savedValue;
            public boolean hadKeyframe;
            public double savedTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                savedValue = ((TextLayer) layer).Yb(property);
                savedTime = currentTime;
                if (((TextLayer) layer).Ib(property, savedTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // Same scaling: 1.0 becomes 100, while 0.999 becomes 99 through truncation.
                double t = currentTime;
                ((TextLayer) layer).Va(property, (int) (value * 100), t);
            }

            @Override
            public void onDragEnd(final float value) {
                final int previousValue = savedValue;
                final double t = savedTime;
                final boolean keyframeExisted = hadKeyframe;
                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties target = property;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.Va(target, (int) (value * 100), t);
                        if (target.equals(PointValueControl.this.property)) {
                            startPointLayout.setValue((int) (value * 100));
                        }
                    }

                    @Override
                    public void undo() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.Va(target, previousValue, t);
                        // rd and Md are the start point pair used in bindLayer and setListener.
                        boolean hasKeyframes = textLayer.rd(target);
                        // 操作前没有关键帧时移除新增的关键帧
                        if (!keyframeExisted && hasKeyframes) {
                            textLayer.Md(target, t);
                        }
                        if (target.equals(PointValueControl.this.property)) {
                            startPointLayout.setValue(previousValue);
                        }
                    }
                });
            }
        });
        return startPointLayout;
    }

    /**
     * 设置属性对应的数据
     */
    public void registerSuppliers() {

        // Each supplier re-reads property and its baseProperties on every get and returns null
        // when either is missing, so the wrapper follows whatever selector the properties object
        // holds at lookup time.
        addPropertyResource(R.string.start_point, new WrapperAnimatable<Integer, Integer>(new Supplier2<AnimatableValue<Integer, Integer>>() {
            @Override
            public AnimatableValue<Integer,Integer> get() {
                if(property==null){
                    return null;
                }
                TextRangeSelector selector = property.baseProperties;
                if(selector==null){
                    return null;
                }
                return selector.rangeStart;
            }
        }));

        // Same lookup, returning the selector's rangeEnd.
        addPropertyResource(R.string.end_point, new WrapperAnimatable<Integer, Integer>(new Supplier2<AnimatableValue<Integer, Integer>>() {
            @Override
            public AnimatableValue<Integer,Integer> get() {
                if(property==null){
                    return null;
                }
                TextRangeSelector selector = property.baseProperties;
                if(selector==null){
                    return null;
                }
                return selector.rangeEnd;
            }
        }));

        // Same lookup, returning the selector's added value for the offset id.
        addPropertyResource(R.string.offset, new WrapperAnimatable<Integer, Integer>(new Supplier2<AnimatableValue<Integer, Integer>>() {
            @Override
            public AnimatableValue<Integer,Integer> get() {
                if(property==null){
                    return null;
                }
                TextRangeSelector selector = property.baseProperties;
                if(selector==null){
                    return null;
                }
                return selector.added;
            }
        }));
    }

}
