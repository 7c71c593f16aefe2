/*
 * Lists a layer's curve time effects and lets the user pick one and move its start and end with
 * two seek bars, while a thumbnail strip draws each effect's range. Data flows from the layer's
 * curve effects through createItems into EffectItem entries, which feed both the adapter list and
 * the thumb view. The selected entry's range object is shared and is changed in place by drags and
 * by refreshTimeViews. Edits go through the layer's effect timeline and are recorded as
 * RangeChangeAction, FrozenTimeAction or UserAction objects. Listeners added to the layer and its
 * composition stay until onDestroy removes them or setmLayer moves them.
 */
package layout.ae.ui.special_effect;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import app.callback.ActionCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.layer.LayerThumbView;
import layout.ae.ui.layer.ThumbRangeView.Item;
import layout.common.SeekBarWithAddAndMinus;
import layout.common.recycleview.ExpandStaggeredManager;
import layout.maker.myseekbar.MySeekBar;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

import animation.effects.FrozenFrameEffect;

import app.anim.CurveTimeEffect;
import app.anim.ScaledTimeEffect;
import app.anim.TimeEffect;

import app.keyframe.EffectListAdapter;
import app.keyframe.EffectListAdapter.EffectEntry;
import app.keyframe.EffectListAdapter.EffectListListener;

import app.async.BitmapCallback;
import app.async.HideListener;
import app.async.Predicate;

import app.ui.ToastUtils;

import callbacks.EditorView;

import ui.viewstack.ViewStack;

/**
 * As a ViewStack screen it is identified by its layer. setActive turns the effect timeline and
 * track matte off, and onDestroy turns them back on.
 */
public class TimeEffectUI extends FrameLayout implements ViewStack.Screen{
	
	public ImageView hideButton;
	public HideListener onHideListener;
	public EditorView editor;
	public TextView startTimeView;
	public TextView endTimeView;
	public TextView secondTitle;
	public TextView firstTitle;
	public BitmapCallback onVaryListener;
	public LayerThumbView thumbView;
	public RecyclerView addedList;
	public RelativeLayout addedLayout;
	/**
	 * Holds the effect most recently created from the chooser or the constructor argument.
	 * addEffect removes this effect from the layer before placing the next one, so a new pick
	 * replaces it; reset clears it so the next pick adds instead.
	 */
	public TimeEffect pendingEffect;
	public TextView titleView;
	public SeekBarWithAddAndMinus startSeekBar;
	public SeekBarWithAddAndMinus endSeekBar;
	public Layer layer;
	/**
	 * This is the entry whose range the seek bars edit. When it is null, the bars and labels show
	 * the layer's in and out points.
	 */
	public EffectItem selected;
	public FrameLayout thumbContainer;
	public EffectListAdapter effectAdapter;

	public Group firstGroup;

	public Group secondGroup;

	/**
	 * This flag is true only while the end bar's onProgressChanged runs. During that time
	 * refreshTimeViews leaves the end bar's value alone.
	 */
	public boolean endDragging;

	/**
	 * This flag is true only while the start bar's onProgressChanged runs. During that time
	 * refreshTimeViews leaves the start bar's value alone.
	 */
	public boolean startDragging;

	public TimeEffectUI(Context context,Layer layer,EditorView editor) {
		this(context, layer, editor, null);
	}

	/**
	 * Registers the effect, composition and time-map listeners (the last one in initViews) and
	 * builds the views. When an effect is given, it is added to the layer once the first layout
	 * pass has finished.
	 */
	public TimeEffectUI(Context context,Layer layer,EditorView editor,final CurveTimeEffect effect) {
		super(context);
		this.layer = layer;
		this.editor = editor;
		layer.getEffectListeners().add(layerEffectListener);
		layer.getComposition().getPlayListeners().add(compositionListener);
		initViews();
		
		if (effect != null) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so later layout passes do not add the
					// effect again.
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					try {
						// Goes through addEffect, which places the effect in a free slot near the
						// current time. Any failure is logged rather than thrown out of the layout
						// callback.
						pendingEffect = createEffect(effect);
						onSelectionChanged();
					} catch (Exception e) {
						AppLogger.error("SpecialEffectLayout", e);
					}
				}
			});
		}
	}

	public TimeEffectUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TimeEffectUI(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		// Inflates the panel's layout directly into this FrameLayout, so the findViewById calls
		// below resolve against it.
		View.inflate(getContext(), R.layout.video_editor_special_effect_layout, this);//inflate布局
		hideButton = findViewById(R.id.hide_bt);
		firstTitle = (TextView) findViewById(R.id.first_title);
		secondTitle = (TextView) findViewById(R.id.second_title);
		titleView = (TextView) findViewById(R.id.title_textview);
		secondGroup = (Group) findViewById(R.id.second_group);
		firstGroup = (Group) findViewById(R.id.first_group);
		startTimeView = (TextView) findViewById(R.id.start_time);
		endTimeView = (TextView) findViewById(R.id.end_time);
		startSeekBar = (SeekBarWithAddAndMinus) findViewById(R.id.start_seekbar);
		endSeekBar = (SeekBarWithAddAndMinus) findViewById(R.id.end_seekbar);
		thumbContainer = (FrameLayout) findViewById(R.id.thumb_container);
		thumbView = new LayerThumbView(getContext());
		// Converts 5 density-independent units into pixels for the thumb strip's side padding.
		int padding = (int) (5 * AppUtils.getDensity());
		thumbView.setPadding(padding, 0, padding, 0);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		thumbView.setLayoutParams(lp);
		thumbContainer.addView(thumbView);
		// The thumb view gets its layer before initAddedList adds effect ranges to it.
		thumbView.setLayer(layer);
		initAddedList();
		
		List<View> buttons = getButtons();
		for (View v : buttons) {
			v.setOnClickListener(hideClickListener);
		}
		AppLogger.debug("SpecialEffectLayout", "adjust time effect ,layer start:%f,end:%f",getRawStartTime(),getRawEndTime());
		// The start bar runs from the layer's in point to its out point.
		startSeekBar.setMinAndMaxValue(getRawStartTime(),getRawEndTime(),layer.getFrameDuration());
		startSeekBar.setOnSeekBarChangeListener(new MySeekBar.MySeekBarListener() {
			
			// These fields are per-drag state. lastProgress is the last accepted bar value, and
			// startValue is the effect's start at touch down.
			public float lastProgress;
			public double startValue;

			// Snaps both bars to the effect's real times, which slideEffect may have moved. It
			// then records one RangeChangeAction from the start at touch down to the last applied
			// startTime, keeping the current end on both sides.
			@Override
			public void onStopTracking(float progress) {
				if (selected != null) {
					endSeekBar.setValue(selected.effect.getEndTime());
					startSeekBar.setValue(selected.effect.getStartTime());
					thumbView.selectItem(selected.range, true);
					editor.getRedoManager().add(
							new RangeChangeAction(startValue, selected.effect.getEndTime(), startTime, selected.effect.getEndTime(), selected.effect, TimeEffectUI.this));
				}
			}
			
			@Override
			public void onStartTracking() {
				// With nothing selected, lastProgress keeps its value from the previous drag.
				if (selected != null) {
					startValue = selected.effect.getStartTime();
					lastProgress = (float) startValue;
				}

			}
			
			@Override
			public void onProgressChanged(float progress) {
				// Changes under 1 are dropped without updating lastProgress. For example, after
				// 100.0, a move to 100.4 is ignored and 101.0 is accepted, so slow drags build up
				// until they cross the threshold.
				if (Math.abs(progress - lastProgress) < 1) {
					// same as last value
					return;
				}
				startDragging = true;
				try{
					// The direction is taken from the raw progress before clamping and is passed
					// to slideEffect below.
					boolean movingLeft = progress < lastProgress;//moving right->left
					
					lastProgress = progress;
					
					if (progress < getRawStartTime()) {
						progress = (float) getRawStartTime();
					}
					// At or past the out point, the bar is snapped back to the effect's start and
					// nothing is changed.
					if(progress >= getRawEndTime()){
						if (selected != null) {
							startSeekBar.setValue(selected.effect.getStartTime());
						}
						return;
					}
					
					// Rounds the drag position to the layer's frame grid before anything else uses
					// it.
					double newTime = TimeEffectUI.this.layer.roundToFrame(progress);
					
					if (selected != null) {
						// Non-frozen effects cannot have their start reach their end. Frozen
						// effects are exempt because their drawn range comes from the frozen
						// duration instead.
						if (!(selected.effect instanceof FrozenFrameEffect)) {
							if (newTime >= selected.effect.getEndTime()) {
								startSeekBar.setValue(selected.effect.getStartTime());
								return;
							}
						}
						
						// The timeline may return a different start than requested, and that
						// returned value is the one used.
						double adjusted = layer.getEffectTimeline().slideEffect((CurveTimeEffect) selected.effect, newTime, movingLeft);
						if (adjusted != newTime) {
							newTime = adjusted;
						} 
					}
					// The startTime field keeps the last applied start, and onStopTracking reads
					// it for the undo record.
					startTime = newTime;
					startSeekBar.setValue(startTime);
					String formatedTime = TimeFormats.formatTime(startTime);
					startTimeView.setText(formatedTime);
					if (selected != null) {
						// The shared range object is what the thumb view draws. Its end is read
						// back from the effect rather than taken from the drag.
						selected.range.startTime = newTime;
						selected.range.endTime = selected.effect.getEndTime();
						
						endSeekBar.setValue(selected.effect.getEndTime());
						
						selected.effect.setStartTime(startTime);
						thumbView.selectItem(selected.range, true);
						
						// Vibrates when the new start lands exactly on another effect's boundary.
						refreshOverlap(selected.effect, startTime);
					}
					// Seeks the editor so the frame at the new start is shown.
					seekEditor(startTime);
				}finally {
					// The finally block clears the flag on every path, including the early
					// returns.
					startDragging = false;
				}
			}
		});
		
		endSeekBar.setMinAndMaxValue(getRawStartTime(), getRawEndTime(), layer.getFrameDuration());
		// This label is overwritten by refreshTimeViews at the end of initViews.
		String formatedTime = TimeFormats.formatMillis((long) layer.getEndTime());
		endTimeView.setText(formatedTime);
		endSeekBar.setOnSeekBarChangeListener(new MySeekBar.MySeekBarListener() {
			
			public float lastProgress;
			public double startValue;

			@Override
			public void onStopTracking(float progress) {
				// Mirrors the start bar's stop handler. The undo record keeps the effect's current
				// start and goes from the end at touch down to the last applied endTime.
				if (selected != null) {
					endSeekBar.setValue(selected.effect.getEndTime());
					startSeekBar.setValue(selected.effect.getStartTime());
					thumbView.selectItem(selected.range, false);
					editor.getRedoManager().add(
							new RangeChangeAction(selected.effect.getStartTime(), startValue, selected.effect.getStartTime(), endTime, selected.effect, TimeEffectUI.this));
				}
			}
			
			@Override
			public void onStartTracking() {
				if (selected != null) {
					startValue = selected.effect.getEndTime();
					lastProgress = (float) startValue;
				} else {
					// With nothing selected, any first move of 1 or more is accepted.
					lastProgress = 0;
				}

			}
			
			@Override
			public void onProgressChanged(float progress) {
				if (Math.abs(progress - lastProgress) < 1) {
					// same as last value
					return;
				}
				endDragging  = true;
				
				try{
					
					if (progress < getRawStartTime()) {
						progress = (float) getRawStartTime();
					}
					// Unlike the start bar, a value equal to the out point is allowed here and
					// only values beyond it are ignored.
					if (progress > getRawEndTime()) {
						// cannot drag past the raw end time
						return;
					}
					// Here the direction is computed after clamping to the in point.
					boolean movingLeft = progress < lastProgress;//moving right->left
					
					lastProgress = progress;
					
					double newTime = TimeEffectUI.this.layer.roundToFrame(progress);
					if (selected != null) {
						// The end cannot reach the start. Returning here leaves the bar where the
						// finger is until onStopTracking snaps it back.
						if (newTime <= selected.effect.getStartTime()) {
							return;
						}
						
						// shiftEffect may return a different end, and that returned value is used.
						double adjusted = layer.getEffectTimeline().shiftEffect((CurveTimeEffect) selected.effect, newTime, movingLeft);
						if (adjusted != newTime) {
							newTime = adjusted;
						} 

					}
					endTime = newTime;
					String formatedTime = TimeFormats.formatTime(endTime);
					endTimeView.setText(formatedTime);
					endSeekBar.setValue(endTime);
					

					if (selected != null) {
						// The start is re-read from the effect in case shiftEffect moved it, and
						// the start bar follows it.
						selected.range.endTime = endTime;
						selected.range.startTime = selected.effect.getStartTime();
						startSeekBar.setValue(selected.effect.getStartTime());
						selected.effect.setEndTime(endTime);
						thumbView.selectItem(selected.range, false);
						refreshOverlap(selected.effect, endTime);
					}
					seekEditor(endTime);
				}finally {
					endDragging = false;
				}
				
			}
		});
		
	    refreshTimeViews();
		layer.getTimeMapListeners().add(layerChangedListener);
	}

	/**
	 * Wraps one curve effect with its registry item and the Item range that the thumb view draws.
	 * The constructor may rewrite the effect's end time.
	 */
	public static class EffectItem extends EffectEntry {
		public EffectItem(CurveTimeEffect parameter, SpecialEffectItem item, Layer layer, final ActionCallback<Item> rangeListener) {
			effect = parameter;
			this.item = item;
			range = new Item();
			range.startTime = parameter.getStartTime();

			if (parameter instanceof FrozenFrameEffect) {
				// A frozen effect's range covers its freeze. For example, a start of 2000 with a
				// frozen duration of 4000 is drawn as 2000 to 6000.
				range.endTime = range.startTime + ((FrozenFrameEffect) parameter).getFrozenDuration();
			} else {
				// An end time of 0 is taken to mean unset and is widened to the layer value getEndTime; an
				// end before the start is raised to the start so the drawn range is never
				// reversed.
				if (parameter.getEndTime() == 0) {
					parameter.setEndTime(layer.getEndTime());
				} else if (parameter.getEndTime() < parameter.getStartTime()) {
					parameter.setEndTime(parameter.getStartTime());
				}

				range.endTime = parameter.getEndTime();
			}
			// The seed adds super.hashCode() to the clock, so items built in the same millisecond
			// get different colours. The alpha is fixed at 100 of 255.
			Random random = new Random(System.currentTimeMillis() + super.hashCode());
			range.color = Color.argb(100, Math.abs(random.nextInt())%255, Math.abs(random.nextInt())%255, Math.abs(random.nextInt())%255);
			
			// Clicks on the drawn range are routed to the panel's rangeListener.
			range.action = rangeListener;
			
			if (parameter instanceof FrozenFrameEffect) {
				// no end marker and play button
				range.showEndMarker = false;
				range.showPlayButton = false;
				range.showBackground = false;
			}

		}

	}
	
 

	public OnClickListener hideClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the hide button's id triggers the hide callback; clicks from any other view are
			// ignored.
			if (v.getId() == R.id.hide_bt) {
				if(onHideListener!=null){
					onHideListener.onHide();
				}
			}
			
		}
	};

	public void selectItem(EffectItem effectItem) {
		// Passing null clears the selection without refreshing the bars, thumb view or adapter.
		selected = effectItem;

		if (selected != null) {
			refreshTimeViews();
			thumbView.selectItem(selected.range, true);
			effectAdapter.setSelectedItem(effectItem);
		}

	}

	/**
	 * @return raw duration between the layer start and end time
	 */
	private double getRawTotalDuration() {
		return getRawEndTime() - getRawStartTime();
	}

	/**
	 * @return layer end time in raw time
	 */
	private double getRawEndTime() {
		return layer.getOutPoint();
	}

	/**
	 * @return layer start time in raw time
	 */
	private double getRawStartTime() {
		return layer.getInPoint();
	}

	/**
	 * Handles clicks on a drawn range. A range that belongs to another entry is selected first.
	 * Frozen effects only seek to their start. Otherwise the click pauses playback, previews the
	 * range, or seeks, depending on the play state and play mode.
	 */
	public ActionCallback<Item> rangeListener = new ActionCallback<Item>() {

		@Override
		public void doAction(Item t) {
			// seek to clicked range
			AppLogger.debug("SpecialEffectLayout", "play range :[%f,%f]", t.startTime, t.endTime);
			// Looks up the entry by the identity of its range object, not by equal times.
			final EffectItem find = findItemByRange(t);
			if (t.payload != null && t.payload != selected && find != null) {
				selectItem(find);
				if (find.effect instanceof FrozenFrameEffect) {
					if (editor.isPlaying()) {
						// While playing, the editor's state is saved before seeking, and the play
						// flag is hidden.
						editor.saveState();
						thumbView.setShowPlayFlag(false);
						seekEditor(t.startTime);
						return;
					} else {
						thumbView.setShowPlayFlag(false);
						seekEditor(t.startTime);
						return;
					}
				}
			}
			// Reached when the range was already selected or is not a frozen effect.
			if (editor.isPlaying()) {
				editor.saveState();
				thumbView.setShowPlayFlag(false);
				seekEditor(t.startTime);
			} else {
				// In play mode 1 only the clicked range is previewed. Its bounds are mapped into
				// layer time: a speed effect's end is pulled back by one getFrameDuration step, and a frozen
				// effect previews from 0 to the layer end.
				if (editor.getPlayMode() == 1) {
					double begin = toLayerTime(t.startTime);
					double end = t.endTime;
					if (find != null) {
						if (find.effect instanceof ScaledTimeEffect) {
							end -= layer.getFrameDuration();
						} else if (find.effect instanceof FrozenFrameEffect) {
							end = layer.getOutPoint();
							begin = 0;
						}
					}
					end = toLayerTime(end);
					// If the mapping reverses the bounds they are swapped, and the end is widened
					// by one getFrameDuration step so the preview is not empty. The end is then capped at the
					// player's duration.
					if (end < begin) {
						double b = begin;
						begin = end;
						end = b + layer.getFrameDuration();
					}
					// The composition duration is truncated to a long before it is used as the
					// cap.
					long totalDuration = (long) editor.getComposition().getDuration();
					if (end > totalDuration) {
						end = totalDuration;
					}
					editor.seekPreview(begin, end);
					thumbView.setShowPlayFlag(true);
				} else {
					// In play modes other than 1, a click only seeks to the range start.
					thumbView.setShowPlayFlag(false);
					seekEditor(t.startTime);
				}
			}
		}
	};
	/**
	 * Mirrors the composition's playing state onto the thumb view. The update is posted to the UI
	 * thread before the view is touched.
	 */
	public LottieComposition.m_2 compositionListener = new LottieComposition.m_2() {

		@Override
		public void a(final LottieComposition composition) {

			ThreadPools.runOnUiThread(new Runnable() {
				public void run() {
					if (composition.isPlaying()) {
						thumbView.setCurrentEffectPlayingState(true);
					} else {
						thumbView.setCurrentEffectPlayingState(false);
					}
				}
			});

		}
	};
	/**
	 * Recomputes the bars and labels each time this listener is invoked.
	 */
	public Layer.d0_2 layerChangedListener = new Layer.d0_2() {
		
		@Override
		public void a(Layer layer) {
			refreshTimeViews();

		}
	};
	
	/**
	 * Builds one fresh EffectItem per curve effect, in the layer's order, each paired with its
	 * registry entry. A null or empty effect list gives an empty list, never null.
	 */
	public List<EffectItem> createItems(){
		List<EffectItem> effectItems = new ArrayList<TimeEffectUI.EffectItem>();
		List<CurveTimeEffect> effectList = layer.getCurveEffects();
		
		if (effectList != null && effectList.size() > 0) {
			for(CurveTimeEffect effectItem : effectList) {
				
				SpecialEffectItem specialEffectItem = EffectRegistry.getInstance().findItem(effectItem);
				// Building the item may change the effect's stored end time; see EffectItem.
				effectItems.add(new EffectItem(effectItem, specialEffectItem, layer,rangeListener));
			}
		}
		return effectItems;
	}
	
	

	/**
	 * Only the hide button is returned, so it is the only view that gets hideClickListener.
	 */
	public List<View> getButtons() {
		List<View> views = new ArrayList<View>();
		views.add(hideButton);
		return views;
	}
	
	
	@Override
	public Object getIdentifier() {
		return layer;
	}

	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public int getViewLayoutHeight() {
		return LayoutParams.MATCH_PARENT;
	}
	
	@Override
	public boolean isReadyToPop() {
		return true;
	}

	public void reset() {
		// Clearing pendingEffect before opening the chooser means the next pick is added alongside
		// the existing effects instead of replacing the last one.
		pendingEffect = null;
		openChooser();
	}

	/**
	 * Replaces the pending effect from the chooser with the new one. An effect the layer already
	 * holds (hasCurveTimeEffect) is returned unchanged, with nothing registered for undo.
	 */
	public final TimeEffect addEffect(final Layer layer, TimeEffect pendingEffect2) throws Exception {
		// The previous effect is captured and removed before anything else. It stays removed even
		// if placement below fails and null is returned.
		final TimeEffect previousEffect = pendingEffect;
		if (previousEffect != null) {
			if (previousEffect instanceof CurveTimeEffect) {
				layer.removeCurveTimeEffect((CurveTimeEffect) previousEffect);
			}
		}

		final CurveTimeEffect effect = (CurveTimeEffect) pendingEffect2;
		// The current keyframe time is used both to find a slot and to seek back afterwards.
		double currentTime = TimeEffectUI.this.layer.getCurrentKeyframeTime();
		if (TimeEffectUI.this.layer.hasCurveTimeEffect(effect)) {
			return effect;
		}

		// The effect is placed in a free slot near the current time; with no slot, or one starting
		// at or after the layer's getEffectRangeEnd limit, the user gets a toast and null comes back, leaving the
		// previous pending effect removed.
		Pair<Double, Double> newSlot = layer.getEffectTimeline().findFreeInterval(currentTime);
		if (newSlot == null || newSlot.first >= TimeEffectUI.this.layer.getEffectRangeEnd()) {
			AppLogger.debug("SpecialEffectLayout", "failed to find valid effecttime region");
			ToastUtils.showShortToast(getContext(), R.string.effect_novalidregion);
			return null;
		} else {
			// a frozen frame effect gets a default freeze duration of 4000
			if (effect instanceof FrozenFrameEffect) {
				// A frozen effect's range is one getFrameDuration step wide, and its freeze length is set
				// separately to 4000.
				effect.setTimeRange(newSlot.first, newSlot.first + ((int) TimeEffectUI.this.layer.getFrameDuration()));
				((FrozenFrameEffect) effect).setFrozenDuration(4000);
			} else {
				// Effects other than frozen ones take the whole free slot.
				effect.setTimeRange(newSlot.first, newSlot.second);
			}

		}

		// The effect is added to the layer before the undo record is stored.
		layer.addCurveTimeEffect(effect);
		// Undo removes the new effect and puts the replaced one back, whether it was a ScaledTimeEffect
		// or a CurveTimeEffect.
		editor.getUndoManager().add(new UserAction() {
			
			@Override
			public void perform() {
				// Redo removes the replaced effect again, using removeSpecialEffect for a
				// ScaledTimeEffect and removeCurveTimeEffect otherwise, and then re-adds the new
				// one.
				if (previousEffect != null) {
					// remove previous effect
					if (previousEffect instanceof ScaledTimeEffect) {
						layer.removeSpecialEffect((ScaledTimeEffect) previousEffect);
					} else if (previousEffect instanceof CurveTimeEffect) {
						layer.removeCurveTimeEffect((CurveTimeEffect) previousEffect);
					}
				}
				layer.addCurveTimeEffect(effect);

			}
			
			@Override
			public void undo() {
				layer.removeCurveTimeEffect(effect);
				if (previousEffect != null) {
					// restore previous effect
					if (previousEffect instanceof ScaledTimeEffect) {
						// A ScaledTimeEffect is restored through addFilter, while other curve
						// effects go back through addCurveTimeEffect.
						layer.addFilter((ScaledTimeEffect) previousEffect);
					} else if (previousEffect instanceof CurveTimeEffect) {
						layer.addCurveTimeEffect((CurveTimeEffect) previousEffect);
					}
				}
			
				
			}
		});
		// Returns the editor to the time the user was at before the effect was placed.
		seekEditor(currentTime);

		return effect;
	}


	public double getEndTimeOf(TimeEffect timeEffect) {
		// A frozen effect ends when its freeze ends. For example, a start of 1000 with a 4000
		// freeze ends at 5000.
		if (timeEffect instanceof FrozenFrameEffect) {
			return timeEffect.getStartTime() + ((FrozenFrameEffect) timeEffect).getFrozenDuration();
		}
		return timeEffect.getEndTime();
	}

	public final TimeEffect createEffect(TimeEffect timeEffect) throws Exception {
		// Only curve effects are placed. Anything else gives null, which callers then store as
		// pendingEffect.
		if (timeEffect instanceof CurveTimeEffect) {
			TimeEffect resultEffect = addEffect(layer, timeEffect);
			return resultEffect;
		}
		return null;
	}

	/**
	 * Compares the dragged time with the start and end of every other curve effect using exact
	 * equality. On the first match it vibrates, at most once every 100 ms, and stops looking.
	 */
	private void refreshOverlap(TimeEffect effect, double startTime) {
		List<CurveTimeEffect> effects = TimeEffectUI.this.layer.getCurveEffects();

		for (CurveTimeEffect otherEffect : effects) {
			if (otherEffect != effect) {
				double a = otherEffect.getStartTime();
				double b = otherEffect.getEndTime();

				if (a == startTime || b == startTime) {
					if (System.currentTimeMillis() - lastRefreshTime > 100) {
						lastRefreshTime = System.currentTimeMillis();
						AppUtils.vibrate();
					}
					break;
				}
			}
		}
	}

	/**
	 * Holds the clock time in milliseconds of the last vibration from refreshOverlap.
	 */
	public long lastRefreshTime ;
	/**
	 * Holds the last end applied by the end bar; the end bar's onStopTracking reads it.
	 */
	public double endTime;
	/**
	 * Holds the last start applied by the start bar; the start bar's onStopTracking reads it.
	 */
	public double startTime;

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void setActive(boolean active) {
		double currentTime = layer.getCurrentKeyframeTime();
		// The mapped time is computed while the timeline is still enabled, then used as the seek
		// target once it is disabled.
		double effectTime = layer.getEffectTimeline().applyEffectsToTime(currentTime);
		// Deactivating does not turn the flags back on; only onDestroy does that.
		if (active) {
			layer.getEffectTimeline().setEnabled(false);
			layer.setTrackMatteEnabled(false);
		}
		
		seekEditor(effectTime);
		// Re-highlights the selected range after the seek.
		if (selected != null) {
			thumbView.selectItem(selected.range, true);
		}

	}

	public final void seekEditor(double timeEffect) {
		// Every seek in this panel goes through this one wrapper.
		editor.seekTo(timeEffect);

	}

	/**
	 * Undoes the flag changes from setActive, seeks the editor back, and unregisters the listeners
	 * added in the constructor and initViews.
	 */
	@Override
	public void onDestroy() {
		layer.getEffectTimeline().setEnabled(true);
		layer.setTrackMatteEnabled(true);
		// Seeks using the layer's clamped current time after the timeline has been re-enabled.
		editor.seekTo(layer.getClampedCurrentTime());
		layer.getEffectListeners().remove(layerEffectListener);
		layer.getTimeMapListeners().remove(layerChangedListener);
		layer.getComposition().getPlayListeners().remove(compositionListener);

	}
	
	/**
	 * Its three callbacks differ. a only refreshes the time views. b rebuilds the list and selects
	 * the first entry. c rebuilds it and selects the effect it was given.
	 */
	public Layer.EffectListener layerEffectListener = new Layer.EffectListener() {

		

		@Override
		public void a(TimeEffect effect) {
			refreshTimeViews();

		}

		@Override
		public void b(TimeEffect effect) {
			List<EffectItem> effectItems = createItems();
			// The thumb view is cleared before the rebuilt ranges are added, so stale ranges are
			// not drawn.
			thumbView.clearItems();
			if (effectAdapter != null) {
				effectAdapter.setItems(effectItems);
					
				for (EffectItem item : effectItems) {
					thumbView.addItem(item.range, item.effect);
				}
				// select first
				effectAdapter.setSelectedIndex(0);
				// The selection is read back from the adapter, so selected always matches the
				// highlighted row.
				selected = (EffectItem) effectAdapter.getSelectedItem();
				onSelectionChanged();

			}
			refreshTimeViews();

		}
		
		@Override
		public void c(TimeEffect effect) {
			
			List<EffectItem> effectItems = createItems();
			// Cleared first so that selected stays null if the adapter has not been created.
			selected = null;
			thumbView.clearItems();
			if (effectAdapter != null) {
				effectAdapter.setItems(effectItems);
				for (EffectItem item : effectItems) {
					thumbView.addItem(item.range, item.effect);
				}

				// select the given effect
				effectAdapter.setSelectedIndex(indexOfEffect(effectItems, effect));
				selected = (EffectItem) effectAdapter.getSelectedItem();
				onSelectionChanged();
				 
			 
		 
			}
			refreshTimeViews();

		}
	};
	
	/**
	 * Hook called after the selected effect item changes.
	 */
	public void onSelectionChanged() {

	}
	
	/**
	 * Matches entries by object identity with the effect and returns -1 when there is no match.
	 */
	public int indexOfEffect(List<EffectItem> effectItems, TimeEffect parameter) {
		int index = 0 ;
		for(EffectItem item : effectItems) {
			if (item.effect == parameter) {
				return index;
			}
			index ++;
		}
		return -1;
		
	}

	public void initAddedList() {
		addedLayout = (RelativeLayout) findViewById(R.id.added_ly);
		addedList = (RecyclerView) findViewById(R.id.added_body);
		// Uses a single-row horizontal staggered layout for the list of added effects.
		ExpandStaggeredManager manager = new ExpandStaggeredManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		addedList.setLayoutManager(manager);
		effectAdapter = new EffectListAdapter(getContext(),layer);
		addedList.setAdapter(effectAdapter);
		List<EffectItem> effectItems = createItems();
		
		
		if (effectItems != null && effectItems.size() > 0) {
			for (EffectItem item : effectItems) {
				thumbView.addItem(item.range, item.effect);
			}

		}
		effectAdapter.setItems(effectItems);
		// The initial selection is whatever the adapter selects by default once its items are set.
		if (effectItems.size() > 0) {
			selected = (EffectItem) effectAdapter.getSelectedItem();
		} else {
			selected = null;
		}
		onSelectionChanged();
		effectAdapter.setListener(new EffectListListener() {

			@Override
			public void onAddClicked() {
				// Adding goes through reset, so the chooser adds a new effect rather than
				// replacing one.
				reset();
			}

			@Override
			public void onItemClicked(EffectEntry effectItem, boolean secondClick) {
				try {

					// Switching to a different entry hides the play flag. It seeks to the entry's
					// start only in play modes above 1.
					if (selected != effectItem) {
						thumbView.setShowPlayFlag(false);
						if (editor.getPlayMode() > 1) {
							seekEditor(effectItem.range.startTime);
						}
					}
					selected = (EffectItem) effectItem;
					// A second click on an entry whose registry item has parameters opens an
					// editor. Frozen effects get the duration editor; other effects go to
					// onVaryListener.
					if (secondClick && ((EffectItem) effectItem).item.hasParameters) {
						if (selected.effect instanceof FrozenFrameEffect) {
							showFrozenEditor((CurveTimeEffect) selected.effect);
						} else {

							if (onVaryListener != null) {
								onVaryListener.doAction(((EffectItem) effectItem).effect);
							}
						}

					}
					refreshTimeViews();
					thumbView.selectItem(selected.range, true);
				} catch (Exception e) {
					AppLogger.error("SpecialEffectLayout", e);
				}

			}

			@Override
			public void onItemDeleted(EffectEntry entry) {

				if (entry.effect instanceof CurveTimeEffect) {

					final CurveTimeEffect curve = (CurveTimeEffect) entry.effect;
					// The effect is removed at once, and the undo record is stored after that.
					TimeEffectUI.this.layer.removeCurveTimeEffect(curve);
					final Layer layerRef = TimeEffectUI.this.layer;

					editor.getUndoManager().add(new UserAction() {

						@Override
						public void perform() {
							layerRef.removeCurveTimeEffect(curve);
							// Redo removes the effect again and refreshes with the first entry
							// selected.
							refreshList(null);
						}

						@Override
						public void undo() {
							layerRef.addCurveTimeEffect(curve);
							// Undo puts the effect back and refreshes with the restored effect
							// selected.
							refreshList(curve);
						}
					});

				}

			}

		});

	}
	
	/**
	 * Rebuilds the adapter and thumb view from the layer and selects the given effect. It selects
	 * the first entry if that effect is absent or null is passed.
	 */
	public void refreshList(TimeEffect removed) {

		thumbView.clearItems();
		List<EffectItem> effectItems = createItems();
		effectAdapter.setItems(effectItems);
		for (EffectItem item : effectItems) {
			thumbView.addItem(item.range, item.effect);
		}
		if (removed != null) {
			int index = indexOfEffect(effectItems, removed);
			if (index >= 0) {
				effectAdapter.setSelectedIndex(index);
			} else {
				effectAdapter.setSelectedIndex(0);
			}
		} else {
			effectAdapter.setSelectedIndex(0);
		}
		selected = (EffectItem) effectAdapter.getSelectedItem();
		refreshTimeViews();

	}
	
	
	
	
	
	public void openChooser() {
		// The chooser is pushed onto the editor's settings stack, and both callbacks below pop it
		// again.
		ChooseSpecialEffectLayout chooseSpecialEffectLayout = new ChooseSpecialEffectLayout(getContext(), layer);
		chooseSpecialEffectLayout.setOnClickHideListener(new HideListener() {

			@Override
			public void onHide() {
				editor.getSettings().pop();
			}
		});
		chooseSpecialEffectLayout.setiEffectChangeListener(new EffectListController.OnEffectSelectedListener() {

			@Override
			public void onEffectSelected(SpecialEffectItem effect) {
				try {
					editor.getSettings().pop();
					// The new effect replaces the pending one, unless reset cleared that first.
					pendingEffect = createEffect(effect.createLayerFilter(getContext(), layer));
					onSelectionChanged();
				} catch (Exception e) {
					AppLogger.error("SpecialEffectLayout", e);
				}

			}
		});

		editor.getSettings().push(chooseSpecialEffectLayout);
	}
	
	/**
	 * refresh view
	 */
	public void refreshTimeViews() {
		// Only the end bar's range is reset here from the layer's current in and out points.
		endSeekBar.setMinAndMaxValue(getRawStartTime(), getRawEndTime(), layer.getFrameDuration());
		if (selected != null) {
			// Effects that apply to the whole layer hide both time groups. Their drawn range is
			// still synced to the effect.
			if (selected.item.appyTheWholeLayer) {
				firstGroup.setVisibility(View.GONE);
				secondGroup.setVisibility(View.GONE);
				double start = selected.effect.getStartTime();
				double end = getEndTimeOf(selected.effect);
				selected.range.startTime = start;
				selected.range.endTime = end;
			} else {
				firstGroup.setVisibility(View.VISIBLE);
				// Frozen effects hide the second group because their end comes from the freeze
				// duration.
				if (isDurationEditable(selected.effect)) {
					secondGroup.setVisibility(View.VISIBLE);
				} else {
					secondGroup.setVisibility(View.GONE);
				}

				double start = selected.effect.getStartTime();
				double end = getEndTimeOf(selected.effect);
				// Effect times are shown with formatMillis after a cast to long, while layer
				// bounds further down use formatTime.
				String formatedTime = TimeFormats.formatMillis((long) start);
				startTimeView.setText(formatedTime);
				formatedTime = TimeFormats.formatMillis((long) end);
				endTimeView.setText(formatedTime);
				selected.range.startTime = start;
				selected.range.endTime = end;
				// The bar being dragged is left alone so its own handler decides its value.
				if (!startDragging) {
					startSeekBar.setValue(start);
				}
				if (!endDragging) {
					endSeekBar.setValue(end);
				}

			}
		} else {
			firstGroup.setVisibility(View.VISIBLE);
			secondGroup.setVisibility(View.VISIBLE);
			double start = getRawStartTime();
			double end = getRawEndTime();
			String formatedTime = TimeFormats.formatTime(start);
			startTimeView.setText(formatedTime);
			formatedTime = TimeFormats.formatTime(end);
			endTimeView.setText(formatedTime);
			if (!startDragging) {
				startSeekBar.setValue(start);
			}
			if (!endDragging) {
				endSeekBar.setValue(end);
			}
		}
		thumbView.invalidate();
	}
	
	
	
	/**
	 * Opens a single-value editor for a frozen effect's duration, with each change applied live to
	 * the effect. Effects that are not frozen are ignored.
	 */
	public void showFrozenEditor(final CurveTimeEffect effect) {
		if (effect instanceof FrozenFrameEffect) {
			final String title = getContext().getResources().getString(R.string.effect_frozen_title);
			String subTitle = getContext().getResources().getString(R.string.time);
			EditPropertySpec spec = new EditPropertySpec(title, subTitle, "ms", false, 4000,10000);
			final FrozenFrameEffect frozen = ((FrozenFrameEffect) effect);
			final EditOnePropertiesLayout layout = new EditOnePropertiesLayout(getContext(), editor, spec);
			layout.setDescListener(new Predicate<String, Float>() {

				@Override
				public String Func1(Float t) {

					float value = t;
					return title + ":" + TimeFormats.formatDuration(value, getContext());

				}
			});
			// The editor starts at the current frozen duration, cast to int.
			layout.setValue((int) frozen.getFrozenDuration());
			layout.setiChangeListener(new ValueChangeListener() {
				
				public long previousValue;

				@Override
				public void onDragStart() {
				
					// The duration at drag start becomes the old value of the undo record.
					previousValue = frozen.getFrozenDuration();

				}
				
				@Override
				public void onValueChanged(float value) {
					// Each change is written straight to the effect while dragging.
					frozen.setFrozenDuration((long) value);

				}
				
				@Override
				public void onDragEnd(float value) {
					// One undo record is stored per drag, from the duration at drag start to the
					// final value.
					editor.getRedoManager().add(new FrozenTimeAction(frozen, previousValue, (long) value, layout));

				}
			});

			editor.getSettings().push(layout);
		}
	}
	
	

	

	
	/**
	 * Passes a raw time through the effect timeline's mapping, then converts the result to the
	 * layer's timeline time.
	 */
	public final double toLayerTime(double rawStartTime) {
		double converted = layer.getEffectTimeline().mapTime(rawStartTime);
		return layer.toTimelineTime(converted);
	}
	
	/**
	 * Records a before-and-after range for one effect. The panel is held through a WeakReference,
	 * so stored history does not keep the view alive, and it is refreshed only while it still
	 * exists.
	 */
	public static class RangeChangeAction extends UserAction {

		public double oldStart;
		public double oldEnd;
		public double newStart;
		public double newEnd;
		public TimeEffect effect;
		public WeakReference<TimeEffectUI> ref;

		public RangeChangeAction(double oldStart, double oldEnd, double newStart, double newEnd, TimeEffect effect, TimeEffectUI ui) {
			this.oldStart = oldStart;
			this.oldEnd = oldEnd;
			this.newStart = newStart;
			this.newEnd = newEnd;
			this.effect = effect;
			this.ref = new WeakReference<TimeEffectUI>(ui);

		}

		@Override
		public void perform() {
			effect.setTimeRange(newStart, newEnd);
			TimeEffectUI ui = ref.get();
			if (ui != null) {
				ui.refreshTimeViews();
			}
		}

		@Override
		public void undo() {
			effect.setTimeRange(oldStart, oldEnd);
			TimeEffectUI ui = ref.get();
			if (ui != null) {
				ui.refreshTimeViews();
			}
		}
	}

	public boolean isDurationEditable(TimeEffect item) {
		// Every effect except a frozen one has an editable duration.
		return !(item instanceof FrozenFrameEffect);
	}

	/**
	 * Matches adapter entries by the identity of their range object and returns null when none
	 * matches.
	 */
	public EffectItem findItemByRange(Item t) {
		List<EffectEntry> list = effectAdapter.getItems();
		for(EffectEntry entry:list) {
			if (entry.range == t) {
				return (EffectItem) entry;
			}
		}
		return null;
	}
	
	/**
	 * Records a frozen duration change. The editor layout is held weakly and updated only if it
	 * still exists, with the value cast to int.
	 */
	public static class FrozenTimeAction extends UserAction {

		public long oldValue;
		public long newValue;
		public WeakReference<EditOnePropertiesLayout> layoutRef;
		public FrozenFrameEffect frozenEffect;

		public FrozenTimeAction(FrozenFrameEffect effect, long oldValue, long newValue, EditOnePropertiesLayout layout) {
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.layoutRef = new WeakReference<EditOnePropertiesLayout>(layout);
			this.frozenEffect = effect;
		}

		@Override
		public void perform() {

			frozenEffect.setFrozenDuration(newValue);
			EditOnePropertiesLayout layout = layoutRef.get();
			if (layout != null) {
				layout.setValue((int) newValue);
			}
		}

		@Override
		public void undo() {
			frozenEffect.setFrozenDuration(oldValue);
			EditOnePropertiesLayout layout = layoutRef.get();
			if (layout != null) {
				layout.setValue((int) oldValue);
			}

		}

	}

	public void setClickVaryListener(BitmapCallback runnable) {
		onVaryListener = runnable;

	}
	
	public void setOnClickHideListener(HideListener listener) {
		onHideListener = listener;

	}
	
	/**
	 * The effect, composition and layer-change listeners are moved to the new layer.
	 */
	public void setmLayer(Layer layer) {
		// Passing the current layer again does nothing.
		if (this.layer != layer) {
			this.layer.getEffectListeners().remove(layerEffectListener);
			this.layer.getTimeMapListeners().remove(layerChangedListener);
			this.layer.getComposition().getPlayListeners().remove(compositionListener);
			this.layer = layer;
			layer.getEffectListeners().add(layerEffectListener);
			layer.getTimeMapListeners().add(layerChangedListener);
			layer.getComposition().getPlayListeners().add(compositionListener);
			
			// The thumb view is pointed at the new layer, and the new layer's ranges are added to
			// it.
			thumbView.setLayer(layer);
			List<EffectItem> effectItems = createItems();
			effectAdapter.setItems(effectItems);
			if (effectItems != null && effectItems.size() > 0) {
				for (EffectItem item : effectItems) {
					thumbView.addItem(item.range, item.effect);
				}
			}
			// select first
			effectAdapter.setSelectedIndex(0);
			selected = (EffectItem) effectAdapter.getSelectedItem();
			
			refreshTimeViews();
			if (selected != null) {
				thumbView.selectItem(selected.range, true);
			}
			onSelectionChanged();
		}
	}
}
