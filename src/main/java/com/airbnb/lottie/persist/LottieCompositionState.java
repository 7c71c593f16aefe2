/*
 * Holds a composition's persisted settings (frame rate, bounds, time range, maximum time and
 * serialized template) and loads or saves its child states through an ILayerStorage. Loading takes
 * one of two paths. When rootModeStateId is negative it rebuilds layerStates from layerIds and
 * loads a separate light layer; otherwise it loads a single CompositionModeState by id. Both paths
 * first convert an old frame-based range into milliseconds. Saving writes only rootModelState and
 * its subtree, and migrateFromOldIfNeed creates that root when loading left it null.
 */
package com.airbnb.lottie.persist;

import android.graphics.RectF;
import android.text.TextUtils;

import com.airbnb.lottie.model.layer.CompositionModeState;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import layout.ae.goods.template.AETemplateItem;
import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IPersitContainer;
import layout.ae.persist.IStateParent;
import layout.ae.persist.IdGenerator;
import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.transitions.ImageTransitionFormatException;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;
import app.util2.ObjectSerializer;

public class LottieCompositionState extends BaseState implements IPersitContainer,IStateParent
{

	static final String TAG="LottieCompositionState";
	@JSONField(serialize = false)
	public transient CompositionModeState rootModelState;
	/**
	 * Persisted ids of the layers read by the legacy load path; layerStates holds the objects
	 * loaded from them and is cleared and refilled on each such load.
	 */
	public List<Long> layerIds=new ArrayList<>();
	@JSONField(serialize = false)
	public transient List<LayerState> layerStates=new ArrayList<>();
	/**
	 * Frames per second; zero or negative makes the millisecond conversions fall back to 40 ms per
	 * frame, the value for 25 fps.
	 */
	public float frameRate;
	public long startFrame;
	public long endFrame;
	public RectF bounds=new RectF();
	public int maxFrame=Integer.MAX_VALUE;
	@JSONField(serialize = false)
	public transient Scene3DLayerState lightLayerState;
	@Version(5)
	public long lightLayerId=-1;
	@Version(14)
	public long rootModeStateId=-1;

	// Check hook for the loaded layers; currently does nothing.
	private void doCheckLayerState(){
	}

	@Version(14)
	protected long maxTime=Long.MAX_VALUE;
	@Version(41)
	protected double fMaxTime=Double.MAX_VALUE;
	@Version(14)
	protected AETemplateItem template;
	@JSONField(serialize = false)
	protected transient AETemplateItem templateObj;
	@Version(14)
	public long startTime;
	@Version(14)
	public long endTime;
	@Version(16)
	public String templateStr;
	public LottieCompositionState(){
		// Leaves lightLayerState null until the legacy load path fills it in.
		super();
	}
	public LottieCompositionState(long id){
		// A new composition gets its own light layer, and lightLayerId records that layer's id.
		super(id);
		lightLayerState=new Scene3DLayerState();
		lightLayerId=lightLayerState.getId();
	}

	@Override
	public boolean containState(BaseState baseState){
		// Searches only the layers loaded by the legacy path, matching them with their equals.
		return layerStates.contains(baseState);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof LottieCompositionState))
		{
			return false;
		}
		// layerIds, template and fMaxTime are left out of equality; maxFrame is compared, as
		// hashCode uses it.
		if (!super.equals(o))
		{
			return false;
		}

		LottieCompositionState that = (LottieCompositionState) o;

		if (startFrame != that.startFrame)
		{
			return false;
		}
		if (maxFrame != that.maxFrame)
		{
			return false;
		}
		if (startTime != that.startTime)
		{
			return false;
		}
		if(endTime!=that.endTime){
			return false;
		}
		if (Float.compare(that.frameRate, frameRate) != 0)
		{
			return false;
		}
		if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null)
		{
			return false;
		}
		if(lightLayerId!=that.lightLayerId){
			return false;
		}
		// The other long is boxed as well, so this is a plain value comparison of the two ids.
		if(!Long.valueOf(rootModeStateId).equals(that.rootModeStateId)){
			return false;
		}
		return true;
	}

	public RectF getBounds()
	{
		return bounds;
	}

	/**
	 * 获取两帧之间的间隔时间，毫秒单位
	 */
	public float getDurationPerFrame()
	{
		if (frameRate > 0)
		{
			// Example: at 30 fps this returns about 33.33 ms; at 25 fps it returns 40 ms.
			return 1000 / frameRate;
		}
		return 1000/25;

	}

	/**
	 * get fps,for example 30
	 */
	public float getFrameRate()
	{
		return frameRate;
	}

	/**
	 * get the max time (MilliSecond) of whole video
	 */
	public double getMaxTime(){
		return fMaxTime;
	}

	public AETemplateItem getTemplate(){
		// A failed parse returns null without caching anything, so the next call parses
		// templateStr again.
		if(templateObj!=null){
			return templateObj;
		}
		if(!TextUtils.isEmpty(templateStr)){
			try {
				templateObj=ObjectSerializer.fromJson2(templateStr,AETemplateItem.class);
			} catch (Exception e) {
				AppLogger.error(TAG,"on deserialize templateitem");
				AppLogger.error(TAG,e);
				return null;
			}
			return templateObj;
		}
		return null;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Uses only fields that equals also compares, so equal compositions get equal hashes.
		result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
		result = 31 * result + (int) (startTime ^ (startTime >>> 32));
		result = 31 * result + (int) (endTime ^ (endTime >>> 32));
		result = 31 * result + maxFrame;
		result = 31 * result + (frameRate != +0.0f ? Float.floatToIntBits(frameRate) : 0);
		// The cast keeps only the low 32 bits of the id.
		result = 31 * result + (int) rootModeStateId;
		return result;
	}

	@Override
	public void loadChildFast(ILayerStorage composition)
	{
		// Both times being zero marks a state saved in frames. At 30 fps, startFrame 15 and
		// endFrame 90 become startTime 500 and endTime 3000. The frame fields are then cleared and
		// the state is marked modified so the converted values are written back.
		if(startTime==0&&endTime==0){
			float scale=1;
			if(frameRate>0)
			{
				scale = 1000 / frameRate;
			}
			else{
				scale = 1000 / 25;
			}
			startTime= (long) (startFrame*scale);
			endTime= (long) (endFrame*scale);
			AppLogger.error(TAG,"try to upgrade to timeresp version,startframe:%d,endframe:%d,startTime:%d,endTime:%d",startFrame,endFrame,startTime,endTime);
			startFrame=0;
			endFrame=0;
			setModified(true);
		}
		AppLogger.info(TAG,"start to load composition");
		// This local shadows the startTime field for the rest of the method; it only times the
		// load for the log.
		long startTime=System.currentTimeMillis();
		if(this.rootModeStateId<0){
			if(layerIds!=null&&layerIds.size()>0){
				if(layerStates!=null){
					layerStates.clear();
				}
				else{
					layerStates=new ArrayList<>();
				}
				for(Long id:layerIds){
					// Each layer is bracketed by onBeginLoadLayer and onEndLoadLayer, with the end
					// call in finally so it runs even when the load throws.
					composition.onBeginLoadLayer(id);
					try{
						LayerState layerState=(LayerState)composition.getFastValue(id);
						if(layerState!=null){
							layerStates.add(layerState);
							layerState.loadChildFast(composition);
							layerState.migrateIfNeed(getDurationPerFrame());
						}
						else{
							AppLogger.error(TAG,"failed to load layer:%d",id);
						}

					}
					catch(Exception e){
						// These two exceptions abort the whole load. Any other failure is logged,
						// that layer is left out of layerStates, and the loop goes on.
						if(e instanceof TextMotionCompatibilityException){
							throw (TextMotionCompatibilityException)e;
						}
						else if(e instanceof ImageTransitionFormatException){
							throw (ImageTransitionFormatException)e;
						}
						AppLogger.error(TAG,e);
					}
					finally
					{
						composition.onEndLoadLayer(id);
					}
				}
				doCheckLayerState();
				AppLogger.info(TAG,"finish saving composition,timeconsume:%d",System.currentTimeMillis()-startTime);
			}
			if(lightLayerId>=0){
				lightLayerState=(Scene3DLayerState)composition.getFastValue(lightLayerId);
				if(lightLayerState!=null){
					lightLayerState.loadChildFast(composition);
					lightLayerState.migrateFrameToTime(getDurationPerFrame());
				}
			}
			// Covers both a negative id and an id the storage returned null for, so
			// lightLayerState is non-null after the legacy path.
			if(lightLayerState==null){
				lightLayerState=new Scene3DLayerState();
				lightLayerId=lightLayerState.getId();
			}
		}
		else{
			composition.onBeginLoadLayer(rootModeStateId);
			try{
				// This path leaves layerStates and lightLayerState untouched.
				rootModelState=(CompositionModeState)composition.getFastValue(rootModeStateId);
				rootModelState.loadChildFast(composition);
			}
			finally
			{
				composition.onEndLoadLayer(rootModeStateId);
			}
		}

		AppLogger.info(TAG,"finish saving composition,timeconsume:%d",System.currentTimeMillis()-startTime);

	}

	@Override
	public void loadChildJson(ILayerStorage iLayerStorage) {
		// Same frame-to-time upgrade as loadChildFast, but the JSON form has no legacy path and
		// always loads the root state by rootModeStateId.
		if(startTime==0&&endTime==0){
			float scale=1;
			if(frameRate>0)
			{
				scale = 1000 / frameRate;
			}
			else{
				scale = 1000 / 25;
			}
			startTime= (long) (startFrame*scale);
			endTime= (long) (endFrame*scale);
			AppLogger.error(TAG,"try to upgrade to timeresp version,startframe:%d,endframe:%d,startTime:%d,endTime:%d",startFrame,endFrame,startTime,endTime);
			startFrame=0;
			endFrame=0;
			setModified(true);
		}
		AppLogger.info(TAG,"start to load composition");
		long startTime=System.currentTimeMillis();
		iLayerStorage.onBeginLoadLayer(rootModeStateId);
		try{
			rootModelState=iLayerStorage.getJsonValue(rootModeStateId,CompositionModeState.class);
			rootModelState.loadChildJson(iLayerStorage);
		}
		finally
		{
			iLayerStorage.onEndLoadLayer(rootModeStateId);
		}


		AppLogger.info(TAG,"finish saving composition,timeconsume:%d",System.currentTimeMillis()-startTime);

	}

	//迁移旧的state
	public void migrateFromOldIfNeed(){
		if(fMaxTime==Double.MAX_VALUE){
			fMaxTime=maxTime;
		}
		if(rootModelState==null){
			// When no root state is present, builds one from this composition's current data and
			// records its id. The modified flag makes the next save write the new id.
			rootModelState=new CompositionModeState(IdGenerator.nextId(),true);
			rootModelState.initForNewCreate();
			rootModelState.migrateIfNeed(this);
			rootModeStateId=rootModelState.getId();
			setModified(true);
		}
	}

	@Override
	public void onPrepareSave()
	{
		super.onPrepareSave();
		if(rootModelState!=null){
			// Forwards the prepare step to the root state, the only child this class saves.
			rootModelState.onPrepareSave();
		}
	}

	@Override
	public void saveChildFast(ILayerStorage composition,boolean forceDirty)
	{
		if(rootModelState!=null){
			composition.onBeginSaveLayer(rootModeStateId);
			try{
				// The flag is cleared before writing, and forceDirty writes the root even when it
				// is unchanged. The subtree is visited either way, so modified descendants still
				// get saved.
				if(rootModelState.isModified()||forceDirty){
					rootModelState.resetModified();
					composition.putFastState(rootModelState);
				}
				rootModelState.saveChildFast(composition,forceDirty);
			}
			finally
			{
				composition.onEndSaveLayer(rootModeStateId);
			}
		}
	}

	@Override
	public void saveChildJson(ILayerStorage iLayerStorage,boolean forceDirty) {

		if(rootModelState!=null){
			iLayerStorage.onBeginSaveLayer(rootModeStateId);
			try{
				if(rootModelState.isModified()||forceDirty){
					rootModelState.resetModified();
					iLayerStorage.putJsonState(rootModelState);
				}
				rootModelState.saveChildJson(iLayerStorage,forceDirty);
			}
			finally
			{
				iLayerStorage.onEndSaveLayer(rootModeStateId);
			}
		}
	}

	public void setBounds(RectF bounds)
	{
		// Copies the values into the existing RectF, so later changes to the caller's rectangle do
		// not reach this state.
		this.bounds.set(bounds);
		setModified(true);
	}

	public void setFrameRate(float frameRate)
	{
		// The modified flag is raised only on a real change, whereas setBounds and setSize raise
		// it on every call.
		if(this.frameRate!=frameRate){
			this.frameRate = frameRate;
			setModified(true);
		}
	}

	public void setMaxTime(double maxTime){
		if(maxTime!=this.fMaxTime){
			this.fMaxTime=maxTime;
			setModified(true);
		}
	}

	public void setSize(int width, int height)
	{
		this.bounds.set(0,0, width, height);
		setModified(true);
	}

	public void setTemplate(AETemplateItem template){
		this.templateObj =template;
		// Serialization runs on the calling thread, so templateStr and the modified flag are
		// current when this returns.
		templateStr= ObjectSerializer.toJson3(template);
		setModified(true);
	}

}
