/*
 * Edits a layer's gradient as three separately editable values: the color stops, the start point
 * and the end point. The constructor's label list fixes which key maps to which property, and
 * getValue2 and createControl dispatch on it. Each create method records the time, reads the
 * current value, and builds and caches its layout and listeners on the first call, or only
 * refreshes the cached layout on later calls. Live edits are written straight to the layer, as a
 * linear keyframe when the property is animating or as the static value otherwise. A confirm or
 * drag end pushes an undoable action holding the starting value and whether a keyframe already
 * existed at that time. The listeners read the shared time field, so each later create call moves
 * where they write.
 */
package app.calsario;

import android.content.Context;
import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import callbacks.EditorView;
import interpolation.Interpolators;
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.view.GradientRangeSeekBar;
import colors.ColorDefaults;
import ui.viewstack.ViewStack.Screen;

public class GradientEditor extends BaseLayerPanel{
	public EditGradientLayoutNew gradientLayout;
	public EditTwoPropertiesLayout startPointLayout;
	public EditTwoPropertiesLayout endPointLayout;
	public boolean hasKeyframe;
	public double time;
	public GradientColorAnimatable colorProperty;
	public PointFAnimatable startPointProperty,endPointProperty;
	public GradientColor gradientColor;
	public GradientEditor(Context context, Layer layer, EditorView host, GradientColorAnimatable colorProperty, PointFAnimatable startPointProperty, PointFAnimatable endPointProperty) {
		super(context, layer, host);
		this.colorProperty=colorProperty;
		this.startPointProperty=startPointProperty;
		this.endPointProperty=endPointProperty;

		// The order of these three labels is the lookup order for getValue2 and createControl:
		// index 0 is color, 1 start point, 2 end point.
		keys.add(context.getResources().getString(R.string.color));
		keys.add(context.getResources().getString(R.string.start_point));
		keys.add(context.getResources().getString(R.string.end_point));
	}

	@Override
	public AnimatableValue getValue2(String key) {
		// Keys are matched by string equality against the resource labels, so a key that matches
		// none of the three returns null.
		if(key.equals(keys.get(0)))
		{
			return colorProperty;
		}else if(key.equals(keys.get(1)))
		{
			return startPointProperty;
		}else if(key.equals(keys.get(2)))
		{
			return endPointProperty;
		}
		return null;
	}

	@Override
	public Screen createControl(String key, double time) {
		// An unknown key yields null instead of a screen; the same time value is passed for both
		// time parameters.
		if(key.equals(keys.get(0)))
		{
			return createGradientLayout(key, time, time);
		}else if(keys.get(1).equals(key))
		{
			return createStartPointLayout(key,time,time);
		}else if(keys.get(2).equals(key))
		{
			return createEndPointLayout(key,time,time);
		}
		return null;
	}
	@Override
	public String getTitle2() {
		return context.getString(R.string.gradual);
	}
	public Screen createGradientLayout(String key,Double animTime,double time)
	{
		// Kept in a field because the listeners built on the first call read
		// GradientEditor.this.time, so reopening at another time makes the cached listeners write
		// at the new time.
		this.time=time;
        // Whether a keyframe already sits at this time decides, on cancel and on undo, between
        // writing back the old value and removing the keyframe the edit created.
        Keyframe<GradientColor> keyframe= Layer.keyframeAt(colorProperty, time);
        if(keyframe!=null)
        {
            hasKeyframe=true;
        }else{
            hasKeyframe=false;
        }
		final int defaultColor= ColorDefaults.defaultColor;
		// Snapshot of the value before editing; cancel and the undo of a confirm write it back.
		gradientColor=layer.currentValue(colorProperty);

		// The layout and its listeners are built only once; later calls take the else branch and
		// just reload the colors.
		if(gradientLayout ==null) {
			gradientLayout = new EditGradientLayoutNew(context,layer, gradientColor, defaultColor);
			gradientLayout.setColorChangeListener(new GradientRangeSeekBar.ChangeListener() {
				@Override
				public void onColorsChanged(int[] colors, float[] positions) {
					// Every seekbar change writes a new GradientColor at once so the layer follows
					// the drag; no undo entry is made here.
					GradientColor gradientColor=new GradientColor(positions,colors);
					if(colorProperty.isAnimating())
					{
						layer.putKeyframe(colorProperty, gradientColor, GradientEditor.this.time, Interpolators.LINEAR, Layer.g0, 1);
					}else{
                        layer.setValueAt(colorProperty, gradientColor, Layer.g0, GradientEditor.this.time, 1);
                    }

				}

				@Override
				public void onBegin() {

				}

				@Override
				public void onEnd() {

				}
			});
			gradientLayout.setOnClickBtListener(new EditGradientLayoutNew.GradientEditListener() {
				@Override
				public void onCancel() {
					// Restores the state from before editing. Example: an animating property with
					// no keyframe at time 2.0 gets one from the live edits, so cancel removes it;
					// if a keyframe was already there, or the property is static, the snapshot is
					// written back instead.
					if(hasKeyframe||!colorProperty.isAnimating()) {
						if(colorProperty.isAnimating())
						{
							layer.putKeyframe(colorProperty, gradientColor, GradientEditor.this.time, Interpolators.LINEAR, Layer.g0, 1);
						}else{
                            layer.setValueAt(colorProperty, gradientColor, Layer.g0, GradientEditor.this.time, 1);
						}
					}else{
                        layer.removeKeyframeAt(colorProperty, GradientEditor.this.time, 1);
					}
					host.getSettings().hide();
				}

				@Override
				public void onConfirm(int[] colors, float[] stopValues) {
					// Everything the action needs is copied into finals, so undo and redo replay
					// this edit even after the fields are overwritten by a later call.
					final GradientColor endGradientColor=new GradientColor(stopValues,colors);
					final boolean animating=colorProperty.isAnimating();
					final double animTime= GradientEditor.this.time;
					final GradientColor startGradientColor=gradientColor;
					final boolean startHasKeyframe=hasKeyframe;
					final GradientColorAnimatable property=colorProperty;
					final Layer layer=GradientEditor.this.layer;
					host.getRedoManager().add(new UserAction() {
						@Override
						public void perform() {
							// Before applying, the host is moved to this edit's time converted
							// through layer.toTimelineTime.
							host.setZoom(layer.toTimelineTime(animTime));
							if(animating)
							{
								layer.putKeyframe(property, endGradientColor, animTime, Interpolators.LINEAR, Layer.g0, 1);
							}else{
                                layer.setValueAt(property, endGradientColor, Layer.g0, animTime, 1);
							}
						}

						@Override
						public void undo() {
							host.setZoom(layer.toTimelineTime(animTime));
							// Same rule as cancel: an animating property that had no keyframe at
							// this time loses the one the edit added; otherwise the starting
							// gradient is written back as a keyframe or as the static value.
							if(animating&&!startHasKeyframe)
							{
                                layer.removeKeyframeAt(property, animTime, 1);
							}else {

								if (animating) {
									layer.putKeyframe(property, startGradientColor, animTime, Interpolators.LINEAR, Layer.g0, 1);
								} else {
                                    layer.setValueAt(property, startGradientColor, Layer.g0, animTime, 1);
								}
							}
						}
					});
					host.getSettings().hide();
				}
			});

		}else{
			// A reused layout is reset to the gradient at the new time.
			gradientLayout.setmFirstGradientColor(gradientColor,defaultColor);
		}

		return gradientLayout;
	}
	public Screen createEndPointLayout(String key,Double animTime,double time)
	{
		this.time=time;

		// Stored coordinates are scaled by 100 for display with the % unit; a stored x of 0.25
		// shows as 25.
		PointF point=layer.currentValue(endPointProperty);
		float xValue=point.x*100.0f;
		float yValue=point.y*100.0f;
		if(endPointLayout ==null) {
			TwoPropertyConfig config=new TwoPropertyConfig(context.getString(R.string.end_point),context.getString(R.string.x_axis),context.getString(R.string.y_axis),"%","%",true,0,100,new MySize(100,100),false);
			endPointLayout =new EditTwoPropertiesLayout(context, layer, config);
            endPointLayout.setFValue(xValue, yValue);
            // Hiding closes the host's settings and then forwards to hideListener if one is set.
            endPointLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if(hideListener!=null)
                    {
                        hideListener.onHide();
                    }
                }
            });
            // The listener keeps drag state between calls; onDragEnd reads the point, time and
            // keyframe flag that onDragStart stored for the same drag.
            endPointLayout.setChangeListener(new PointChangeListener() {
            	private PointF startPoint;
            	private double startTime;
            	private boolean hadKeyframe;
				@Override
				public void onPointChanged(float x, float y) {

					// Each move is written immediately at the panel's current time; only onDragEnd
					// records an undo entry.
					boolean animating=endPointProperty.isAnimating();
					double animTime=GradientEditor.this.time;
					if(animating)
					{
						layer.putKeyframe(endPointProperty, new PointF(x, y), animTime, Interpolators.LINEAR, Layer.g0, 1);
					}else{
                        layer.setValueAt(endPointProperty, new PointF(x, y), Layer.g0, animTime, 1);
					}
				}

				@Override
				public void onDragStart() {
					PointF point=layer.currentValue(endPointProperty);
					// A new PointF keeps the start coordinates apart from the object currentValue
					// returned.
					startPoint=new PointF(point.x,point.y);
					startTime=GradientEditor.this.time;
					// Records whether a keyframe existed at drag start, so undo knows whether the
					// drag created one.
					if(Layer.keyframeAt(endPointProperty, startTime) !=null)
					{
						hadKeyframe=true;
					}else{
						hadKeyframe=false;
					}
				}
				@Override
				public void onDragEnd(final float x, final float y) {
					// Copied to finals because the next drag overwrites the listener's fields, and
					// this recorded action must keep its own values.
					final PointF startPoint=this.startPoint;
					final double startTime=this.startTime;
					final boolean startHadKeyframe=this.hadKeyframe;
					final PointFAnimatable property=endPointProperty;
					final Layer layer=GradientEditor.this.layer;
					final boolean animating=property.isAnimating();
					host.getRedoManager().add(new UserAction() {
						@Override
						public void perform() {
							// Redo writes at the drag's start time, not the panel's current time.
							if(animating)
							{
								layer.putKeyframe(property, new PointF(x, y), startTime, Interpolators.LINEAR, Layer.g0, 1);
							}else {
                                layer.setValueAt(property, new PointF(x, y), Layer.g0, startTime, 1);
							}
							// The visible layout is refreshed only while this editor is still
							// bound to the same property and layer; values are scaled by 100 back
							// to percent.
							if(property==endPointProperty&&GradientEditor.this.layer==layer)
							{
								endPointLayout.setFValue(x*100,y*100);
							}
						}

						@Override
						public void undo() {
							// Computed before the restore and used after it to decide whether the
							// shown layout still belongs to this property.
							boolean b=property==endPointProperty&&GradientEditor.this.layer==layer;
                            // An animating property with no keyframe at drag start loses the
                            // keyframe the drag added; otherwise the start point is written back.
                            if (animating&&!startHadKeyframe) {
                                layer.removeKeyframeAt(property, startTime, 1);
                            } else {
                                if (animating) {
                                    layer.putKeyframe(property, startPoint, startTime, Interpolators.LINEAR, Layer.g0, 1);
                                } else {
                                    layer.setValueAt(property, startPoint, Layer.g0, startTime, 1);
                                }
                            }
                            if(b)
							{
								endPointLayout.setFValue(startPoint.x*100,startPoint.y*100);
							}
						}
					});
				}
			});
        }else{
            endPointLayout.setFValue(xValue, yValue);
        }
		return endPointLayout;
	}
	public Screen createStartPointLayout(String key,Double animTime,double time)
	{
		// Same flow as createEndPointLayout, applied to startPointProperty and startPointLayout.
		this.time=time;
		PointF point=layer.currentValue(startPointProperty);
		float xValue=point.x*100.0f;
		float yValue=point.y*100.0f;
        if(startPointLayout ==null) {
			// Differs from the end point config only in its title and one numeric argument, 0 here
			// where the end point passes 100.
			TwoPropertyConfig config=new TwoPropertyConfig(context.getString(R.string.start_point),context.getString(R.string.x_axis),context.getString(R.string.y_axis),"%","%",true,0,0,new MySize(100,100),false);
			startPointLayout =new EditTwoPropertiesLayout(context, layer, config);
            startPointLayout.setFValue(xValue, yValue);
            startPointLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if(hideListener!=null)
                    {
                        hideListener.onHide();
                    }
                }
            });
            startPointLayout.setChangeListener(new PointChangeListener() {
				private PointF startPoint;
				private double startTime;
				private boolean hadKeyframe;
				@Override
				public void onPointChanged(float x, float y) {

					boolean animating=startPointProperty.isAnimating();
					double animTime=GradientEditor.this.time;
					if(animating)
					{
						layer.putKeyframe(startPointProperty, new PointF(x, y), animTime, Interpolators.LINEAR, Layer.g0, 1);
					}else{
                        layer.setValueAt(startPointProperty, new PointF(x, y), Layer.g0, animTime, 1);
					}
				}
				@Override
				public void onDragStart() {
					PointF point=layer.currentValue(startPointProperty);
					startPoint=new PointF(point.x,point.y);
					startTime=GradientEditor.this.time;
					// The keyframe flag drives undo exactly as for the end point.
					if(Layer.keyframeAt(startPointProperty, startTime) !=null)
					{
						hadKeyframe=true;
					}else{
						hadKeyframe=false;
					}
				}
				@Override
				public void onDragEnd(final float x, final float y) {
					final PointF startPoint=this.startPoint;
					final double startTime=this.startTime;
					final boolean startHadKeyframe=this.hadKeyframe;
					final PointFAnimatable property=startPointProperty;
					final Layer layer=GradientEditor.this.layer;
					final boolean animating=property.isAnimating();
					// The action holds the start point, time, keyframe flag and property in
					// finals, so it is unaffected by later drags.
					host.getRedoManager().add(new UserAction() {
						@Override
						public void perform() {
							if(animating)
							{
								layer.putKeyframe(property, new PointF(x, y), startTime, Interpolators.LINEAR, Layer.g0, 1);
							}else {
                                layer.setValueAt(property, new PointF(x, y), Layer.g0, startTime, 1);
							}
							if(property==startPointProperty&&GradientEditor.this.layer==layer)
							{
								startPointLayout.setFValue(x*100,y*100);
							}
						}

						@Override
						public void undo() {
							boolean b=property==startPointProperty&&GradientEditor.this.layer==layer;
							if (animating&&!startHadKeyframe) {
								layer.removeKeyframeAt(property, startTime, 1);
							} else {
								if (animating) {
									layer.putKeyframe(property, startPoint, startTime, Interpolators.LINEAR, Layer.g0, 1);
								} else {
                                    layer.setValueAt(property, startPoint, Layer.g0, startTime, 1);
								}
							}
                            if(b)
							{
								startPointLayout.setFValue(startPoint.x*100,startPoint.y*100);
							}
						}
					});
				}
			});
        }else{
            startPointLayout.setFValue(xValue, yValue);
        }
		return startPointLayout;
	}
}
