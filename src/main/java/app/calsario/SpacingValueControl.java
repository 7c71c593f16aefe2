/*
 * Edits a text layer's character spacing, a single float, and its line spacing, an x/y point, as
 * keyframeable properties. Ids are matched against localized string resources and routed to
 * TextLayer calls. Each panel is created on first request and reused after that, and each finished
 * drag is recorded as an undoable perform/undo pair. Values go to the layer as given, without
 * scaling. refreshProperties runs when a panel is requested, after every value write and after
 * keyframes are bound.
 */
package app.calsario;

import android.content.Context;
import android.graphics.PointF;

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
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.util.List;

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

import ui.viewstack.ViewStack;

/*
间距控制器
 */
public class SpacingValueControl extends PropertyBase {

    /**
     * Supplies the undo manager, the settings reset and timeline seeking that the panel listeners
     * use.
     */
    public EditorView editor;
    public AnimatableTextProperties property;      // 动画对象
    public EditOnePropertiesLayout spacingLayout;       // 文本间距布局
    public EditTwoPropertiesLayout lineSpacingLayout;    // 行间距布局
    /**
     * Optional; called after the editor settings reset when a panel is hidden.
     */
    public HideListener hideListener;
    /**
     * Set at the top of each create call, also when a cached panel is reused, and read live by the
     * drag listeners.
     */
    public double currentTime;                 // 记录某一关键帧的时间


    public SpacingValueControl(Context context, Layer layer,
                               AnimatableTextProperties target, EditorView keyframeMap) {
        super(context, layer);
        this.context = context;
        this.layer = layer;
        this.property = target;
        this.editor = keyframeMap;
        // Suppliers are registered after the properties object is assigned and look it up lazily
        // on each get.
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
        // Refreshes before dispatch so a panel opens on current data; an unknown id returns null
        // after the refresh.
        refreshProperties();
        if (id.equals(context.getResources().getString(R.string.text_spacing))) {
            return createTextSpacingControl(id, time, time);
        }
        if (id.equals(context.getResources().getString(R.string.line_spacing))) {
            return createLineSpacingControl(id, time, time);
        }
        return null;
    }

    /**
     * 两个动画控制器是否想同
     */
    @Override
    public boolean equals(Object o) {
        // 只用比较属性对象即可
        if (o instanceof SpacingValueControl) {
            // Identity comparison on the properties object, not a call to its equals.
            return ((SpacingValueControl) o).property == property;
        } else {
            return false;
        }
    }

    /**
     * 设置数值
     *
     * @param id 属性的名称
     * @param v  属性数据的值
     */
    @Override
    public void setValue2(String id, double v, boolean ease, KeyFrameAdapter adapter) {
        // The ease flag is passed through, and refreshProperties runs even when the id matches
        // neither property.
        if (id.equals(context.getString(R.string.text_spacing))) {
            ((TextLayer) layer).Ve(property, ease, v);
        } else if (id.equals(context.getString(R.string.line_spacing))) {
            ((TextLayer) layer).We(property, ease, v);
        }
        refreshProperties();
    }

    /**
     * 返回动画控制器的标题
     */
    @Override
    public String getTitle2() {
        return context.getString(R.string.spacing);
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
        Keyframe key = data.keyframe;
        // A missing keyframe gives -1 as the time passed to Td or Vd.
        double progress = key != null ? key.getStartTime() : -1;
        if (physicsId.equals(context.getString(R.string.text_spacing))) {
            ((TextLayer) layer).Td(property, progress);
        } else if (physicsId.equals(context.getString(R.string.line_spacing))) {
            ((TextLayer) layer).Vd(property, progress);
        }
    }

    /**
     * 绑定图层对象
     */
    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter adapter) {

        // The builder is reset first, so only properties whose has-check passes in this pass are
        // marked.
        builder.reset();
        // 遍历属性
        for (int i = 0; i < propertyNames.size(); i++) {
            String name = propertyNames.get(i);
            adapter.clearKeyframes(name);
            if (name.equals(context.getResources().getString(R.string.text_spacing))) {
                List<Keyframe<Float>> keyframes = null;
                boolean has = ((TextLayer) layer).wd(property);
                if (has) {
                    keyframes = ((TextLayer) layer).Qc(property);
                }
                // 如果有关键帧
                if (has) {
                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Float> key : keyframes) {
                            double progress = key.getStartTime();
                            // Tracking keyframes are added at their own start times; a true
                            // has-check with a null list still marks the row, with no keyframes.
                            addKeyframe(name, adapter, key, property.getTracking(), progress);
                        }
                    }
                }
            } else if (name.equals(context.getResources().getString(R.string.line_spacing))) {
                // Line spacing keyframes hold points and are paired with the vertical space
                // animatable.
                List<Keyframe<PointF>> keyframes = null;
                boolean has = ((TextLayer) layer).xd(property);
                if (has) {
                    keyframes = ((TextLayer) layer).Sc(property);
                }
                if (has) {
                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<PointF> key : keyframes) {
                            double progress = key.getStartTime();
                            addKeyframe(name, adapter, key, property.getVerticalSpace(), progress);
                        }
                    }
                }
            }
        }
        // Binding ends with a refresh, after all rows have been rebuilt.
        refreshProperties();
    }

    /**
     * 保存文字属性
     */
    @Override
    public void updateProperty(String physicsId, boolean isStart, double v) {
        // isStart is forwarded as the ease flag, with no adapter.
        setValue2(physicsId, v, isStart, null);
    }

    @Override
    public void close() {

    }

    /**
     * 创建文本间距的调节控制
     */
    public ViewStack.Screen createTextSpacingControl(String id, Double v, double time) {
        // Set before the cached-panel check, so a reused panel's listeners write at the newly
        // requested time.
        currentTime = time;
        // 获取当前数值
        float value = ((TextLayer) layer).hc(property);
        if (spacingLayout != null) {
            spacingLayout.setValue(value);
            return spacingLayout;
        }
        // 实例化
        String title = context.getResources().getString(R.string.spacing);
        String info = context.getResources().getString(R.string.size);
        EditPropertySpec params = new EditPropertySpec(title, info,
                "px", true, 0, 200);
        spacingLayout = new EditOnePropertiesLayout(context, params);
        spacingLayout.setValue(value);
        // 设置布局控件隐藏监听器
        spacingLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().reset();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        // 操作参数的回调接口
        spacingLayout.setiChangeListener(new ValueChangeListener() {

            public float savedValue;// 缓存操作前的值
            public boolean hadKeyframe;// 判断是否有关键帧
            // Snapshot of currentTime at drag start; undo uses it, while onValueChanged reads
            // currentTime live.
            public double savedTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                savedValue = ((TextLayer) layer).hc(property);
                savedTime = currentTime;
                // 查找当前关键帧
                if (((TextLayer) layer).Mb(property, savedTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Each intermediate value is written unscaled at currentTime, so 12.5 is written as
            // 12.5.
            @Override
            public void onValueChanged(float value) {
                ((TextLayer) layer).kb(property, value, currentTime);
            }

            @Override
            public void onDragEnd(final float value) {
                // Finals keep this drag's prior value, time, keyframe flag, layer and target for
                // the undo entry.
                final float previousValue = savedValue;
                final double t = savedTime;
                final boolean keyframeExisted = hadKeyframe;
                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties target = property;
                // 添加事务
                editor.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        // Seeks to the edit's time, converted by toTimelineTime, before writing.
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.kb(target, value, t);
                        // Updates the shared panel only while the control still edits this
                        // properties object.
                        if (target.equals(SpacingValueControl.this.property)) {
                            spacingLayout.setValue(value);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.kb(target, previousValue, t);
                        // wd and Td are the text spacing pair that bindLayer and setListener also
                        // use.
                        boolean hasKeyframes = textLayer.wd(target);
                        // 操作前没有关键帧时移除新增的关键帧
                        if (!keyframeExisted && hasKeyframes) {
                            textLayer.Td(target, t);
                        }
                        if (target.equals(SpacingValueControl.this.property)) {
                            spacingLayout.setValue(previousValue);
                        }
                    }
                });
            }
        });


        return spacingLayout;
    }

    /**
     * 创建行间距的调节控制
     */
    public ViewStack.Screen createLineSpacingControl(String id, Double v, double time) {
        currentTime = time;
        // jc supplies both components; x and y fill the two fields of the point panel.
        PointF p = ((TextLayer) layer).jc(property);
        float x = p.x;
        float y = p.y;
        if (lineSpacingLayout != null) {
            lineSpacingLayout.setFValue(x, y);
            return lineSpacingLayout;
        }
        // 实例化2对参数
        String title = context.getResources().getString(R.string.spacing);
        String keyX = context.getResources().getString(R.string.x_axis);
        String keyY = context.getResources().getString(R.string.y_axis);
        TwoPropertyConfig params = new TwoPropertyConfig(title, keyX, keyY,
                "px", "px", true, 0, 0, new MySize(500, 500));
        // Unlike the single-value panel, this one is also given the layer.
        lineSpacingLayout = new EditTwoPropertiesLayout(context, layer, params);
        lineSpacingLayout.setFValue(x, y);
        // 设置布局控件隐藏监听器
        lineSpacingLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().reset();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        // 操作参数的回调接口
        lineSpacingLayout.setChangeListener(new PointChangeListener() {

            public PointF savedPoint;// 缓存操作前的值
            public boolean hadKeyframe;// 判断是否有关键帧
            public double savedTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                savedPoint = ((TextLayer) layer).jc(property);
                savedTime = currentTime;
                // 查找当前关键帧
                if (((TextLayer) layer).Ob(property, savedTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Each dragged pair is wrapped in a new PointF and written at currentTime.
            @Override
            public void onPointChanged(float x, float y) {
                ((TextLayer) layer).ob(property, new PointF(x, y), currentTime);
            }

            @Override
            public void onDragEnd(final float x, final float y) {
                // previousPoint is the object jc returned at drag start; undo writes it back and
                // reads its x and y for the panel.
                final PointF previousPoint = savedPoint;
                final double t = savedTime;
                final boolean keyframeExisted = hadKeyframe;
                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties target = property;
                // 添加事务
                editor.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        // Each perform writes a new PointF built from the drag's final x and y.
                        textLayer.ob(target, new PointF(x, y), t);
                        if (target.equals(SpacingValueControl.this.property)) {
                            lineSpacingLayout.setFValue(x, y);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.seekTo(textLayer.toTimelineTime(t));
                        textLayer.ob(target, previousPoint, t);
                        // xd and Vd are the line spacing pair that bindLayer and setListener also
                        // use.
                        boolean hasKeyframes = textLayer.xd(target);
                        // 操作前没有关键帧时移除新增的关键帧
                        if (!keyframeExisted && hasKeyframes) {
                            textLayer.Vd(target, t);
                        }
                        if (target.equals(SpacingValueControl.this.property)) {
                            lineSpacingLayout.setFValue(previousPoint.x, previousPoint.y);
                        }
                    }
                });
            }
        });
        return lineSpacingLayout;
    }
    
    /**
     * 放置字符动画控制器属性对应的数值
     */
    public void registerSuppliers() {

        /**
         * 单一类型动画对象
         */
        addPropertyResource(R.string.text_spacing, new WrapperAnimatable<Float, Float>(new Supplier2<AnimatableValue<Float, Float>>() {
            @Override
            public AnimatableValue<Float,Float> get() {
                // Tracking is read from the properties object on every lookup; the result is null
                // when no properties object is set.
                if(property==null){
                    return null;
                }
                return property.getTracking();
            }
        }));

        /**
         * 矢量类型动画对象（行间距）
         */
        addPropertyResource(R.string.line_spacing, new WrapperAnimatable<PointF, PointF>(new Supplier2<AnimatableValue<PointF, PointF>>() {
            @Override
            public AnimatableValue<PointF,PointF> get() {
                // Same lazy lookup, returning the vertical space point value.
                if(property==null){
                    return null;
                }
                return property.getVerticalSpace();
            }
        }));
    }
}
