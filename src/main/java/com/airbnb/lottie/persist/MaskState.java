/*
 * Describes one mask: its mode, combine value, category and starting anchor, plus eight animated
 * properties kept as separate child states. The child fields are transient. What persists is
 * animated2id, which maps fixed keys to child ids, and the setters keep that map and the fields in
 * step. The load methods read the children back by those ids. The save methods write each child
 * that is modified, or every child when forced. onPrepareSave records the path's shape type so
 * that loadChildJson can pick the matching type to parse.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.ShapeValue;

import android.graphics.PointF;

import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.content.Mask;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IPersitContainer;
import layout.ae.persist.IdGenerator;

import org.nustaq.serialization.annotations.Version;

import app.util2.MapUtils;

public class MaskState extends BaseState implements IPersitContainer
{
	static final String TAG = "MaskState";

	public MaskState(long id)
	{
		super(id);
	}

	public MaskState()
	{
		super(IdGenerator.nextId());
	}
	/**
	 * Values intended for maskOp; the field itself is not range checked in this class.
	 */
	public static final int kMaskOp_Or=0;
	public static final int kMaskOp_And=1;
	/**
	 * 剪裁模式
	 */
	public Mask.MaskMode maskMode;
	public int animateState;
	@Version(14)
	public int shapeDataTypeForJson;
	@Version(63)
	public int maskOp;
	@Version(67)
	public String maskCatagory;
	/**
	 * Compared by equals; clone copies its coordinates into a new PointF.
	 */
	public PointF initAnchorPoint = new PointF();
	protected transient AnimatableState<IShapeData> path;
	protected transient AnimatableState<Float> opacity;
	protected transient AnimatableState<Float> extension;
	protected transient AnimatableState<PointF> feather;
	protected transient AnimatableState<AnchorPoint> anchor;
	protected transient AnimatableState<Point3D> position;
	protected transient AnimatableState<Point3D> scale;
	protected transient AnimatableState<Point3D> rotation;
	/**
	 * Keys are "path", "opacity", "extension", "anchor", "pos", "scale", "rotation" and "feather".
	 * Each value is the id of the child state stored under that key.
	 */
	public Map<String, Long> animated2id = new HashMap<>();

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof MaskState))
		{
			return false;
		}
		if (!super.equals(o))
		{
			return false;
		}

		MaskState maskState = (MaskState) o;

		if (animateState != maskState.animateState)
		{
			return false;
		}
		if (initAnchorPoint != null ? !initAnchorPoint.equals(maskState.initAnchorPoint) : maskState.initAnchorPoint != null)
		{
			return false;
		}
		if (maskMode != maskState.maskMode)
		{
			return false;
		}
		// The map holds only child ids, so two masks match when they point at the same children,
		// not when the children hold equal data.
		if (!MapUtils.mapsEqual(this.animated2id, maskState.animated2id))
		{
			return false;
		}

		return true;
	}

	public AnimatableState getAnchor()
	{
		return anchor;
	}

	public AnimatableState getExtension()
	{
		return extension;
	}

	public AnimatableState<PointF> getFeather()
	{
		return feather;
	}

	public AnimatableState getOpacity()
	{
		return opacity;
	}

	public AnimatableState getPathState()
	{
		return path;
	}

	public AnimatableState getPosition()
	{
		return position;
	}

	public AnimatableState getRotation()
	{
		return rotation;
	}

	public AnimatableState getScale()
	{
		return scale;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (initAnchorPoint != null ? initAnchorPoint.hashCode() : 0);
		result = 31 * result + (maskMode != null ? maskMode.hashCode() : 0);
		result = 31 * result + animateState;
		result = 31 * result + (animated2id != null ? animated2id.hashCode() : 0);
		return result;
	}

	@Override
	public void loadChildFast(ILayerStorage layerStorage)
	{
		Object obj;
		// path is looked up with no presence check, so animated2id must hold a path id. Every
		// other key is optional, and a missing key leaves its field as it was.
		obj = layerStorage.getFastValue(animated2id.get("path"));
		path =(AnimatableState<IShapeData>)obj;
		Long idStr=animated2id.get("opacity");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			opacity =(AnimatableState<Float>)obj;
		}
		idStr = animated2id.get("extension");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			extension =(AnimatableState<Float>)obj;
		}
		idStr = animated2id.get("anchor");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			anchor =(AnimatableState<AnchorPoint>)obj;
		}

		idStr = animated2id.get("pos");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			position = (AnimatableState<Point3D>)obj;
		}

		idStr = animated2id.get("scale");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			scale = (AnimatableState<Point3D>)obj;
		}

		idStr = animated2id.get("rotation");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			rotation = (AnimatableState<Point3D>)obj;
		}
		idStr = animated2id.get("feather");
		if(idStr!=null){
			obj = layerStorage.getFastValue(idStr);
			// A stored value of another type leaves feather unset instead of failing the cast.
			if(obj instanceof AnimatableState){
				feather=(AnimatableState<PointF>)obj;
			}
		}
	}

	@Override
	public void loadChildJson(ILayerStorage iLayerStorage) {
		Type type;
		// The path's type token comes from the shape type number that onPrepareSave recorded.
		type=ShapeValue.getTypeToken(shapeDataTypeForJson);
		path =(AnimatableState<IShapeData>)iLayerStorage.getJsonValue(animated2id.get("path"),type);
		Long idStr=animated2id.get("opacity");
		if(idStr!=null){
			// Anonymous TypeToken subclasses keep the generic argument at runtime, so the storage
			// parses into AnimatableState<Float> rather than a raw type.
			type=new TypeToken<AnimatableState<Float>>(){}.getType();
			opacity =(AnimatableState<Float>)iLayerStorage.getJsonValue(idStr,type);
		}
		idStr = animated2id.get("extension");
		if(idStr!=null){
			type=new TypeToken<AnimatableState<Float>>(){}.getType();
			extension =(AnimatableState<Float>)iLayerStorage.getJsonValue(idStr,type);
		}
		idStr = animated2id.get("anchor");
		if(idStr!=null){
			type=new TypeToken<AnimatableState<AnchorPoint>>(){}.getType();
			anchor =(AnimatableState<AnchorPoint>)iLayerStorage.getJsonValue(idStr,type);
		}

		idStr = animated2id.get("pos");
		if(idStr!=null){
			type=new TypeToken<AnimatableState<Point3D>>(){}.getType();
			position = (AnimatableState<Point3D>)iLayerStorage.getJsonValue(idStr,type);
		}

		idStr = animated2id.get("scale");
		if(idStr!=null){
			type=new TypeToken<AnimatableState<Point3D>>(){}.getType();
			scale = (AnimatableState<Point3D>)iLayerStorage.getJsonValue(idStr,type);
		}

		idStr = animated2id.get("rotation");
		if(idStr!=null){
			type=new TypeToken<AnimatableState<Point3D>>(){}.getType();
			rotation = (AnimatableState<Point3D>)iLayerStorage.getJsonValue(idStr,type);
		}
		idStr = animated2id.get("feather");
		if(idStr!=null){
			type=new TypeToken<AnimatableState<PointF>>(){}.getType();
			Object obj=iLayerStorage.getJsonValue(idStr,type);
			if(obj instanceof AnimatableState){
				feather=(AnimatableState<PointF>)obj;
			}
		}
	}

	@Override
	public void onPrepareSave(){
		super.onPrepareSave();
		// The default value takes priority. A keyframed path uses the start value of its first
		// keyframe, and with neither the previous shapeDataTypeForJson is kept. path must be
		// non-null here.
		if(path.defaultValue!=null){
			shapeDataTypeForJson=ShapeValue.getShapeType((IShapeData)path.defaultValue);
		}
		else if(path.keyframeStates!=null&&path.keyframeStates.size()>0){
			shapeDataTypeForJson=ShapeValue.getShapeType(path.keyframeStates.get(0).getStartValue());
		}
	}

	@Override
	public void saveChildFast(ILayerStorage layerStorage, boolean forceDirty)
	{
		// path, opacity, anchor, position, scale and rotation are written without a null check, so
		// they must be set before saving; extension and feather are optional. Each child's flag is
		// cleared before it is written.
		if (path.isModified() || forceDirty){
			path.resetModified();
			layerStorage.putFastState(path);
		}

		if (opacity.isModified() || forceDirty){
			opacity.resetModified();
			layerStorage.putFastState(opacity);
		}

		if(extension!=null&&(extension.isModified()||forceDirty)){
			extension.resetModified();
			layerStorage.putFastState(extension);
		}

		if(feather!=null&&(feather.isModified()||forceDirty)){
			feather.resetModified();
			layerStorage.putFastState(feather);
		}

		if (anchor.isModified() || forceDirty){
			anchor.resetModified();
			layerStorage.putFastState(anchor);
		}

		if (position.isModified() || forceDirty){
			position.resetModified();
			layerStorage.putFastState(position);
		}

		if (scale.isModified() || forceDirty){
			scale.resetModified();
			layerStorage.putFastState(scale);
		}

		if (rotation.isModified() || forceDirty){
			rotation.resetModified();
			layerStorage.putFastState(rotation);
		}
	}

	@Override
	public void saveChildJson(ILayerStorage iLayerStorage,boolean forceDirty) {
		// Follows the same order and null rules as saveChildFast, writing the JSON form.
		if (path.isModified() || forceDirty){
			path.resetModified();
			iLayerStorage.putJsonState(path);
		}

		if (opacity.isModified() || forceDirty){
			opacity.resetModified();
			iLayerStorage.putJsonState(opacity);
		}

		if(extension!=null&&(extension.isModified()||forceDirty)){
			extension.resetModified();
			iLayerStorage.putJsonState(extension);
		}

		if(feather!=null&&(feather.isModified()||forceDirty)){
			feather.resetModified();
			iLayerStorage.putJsonState(feather);
		}

		if (anchor.isModified() || forceDirty){
			anchor.resetModified();
			iLayerStorage.putJsonState(anchor);
		}

		if (position.isModified() || forceDirty){
			position.resetModified();
			iLayerStorage.putJsonState(position);
		}

		if (scale.isModified() || forceDirty){
			scale.resetModified();
			iLayerStorage.putJsonState(scale);
		}

		if (rotation.isModified() || forceDirty){
			rotation.resetModified();
			iLayerStorage.putJsonState(rotation);
		}
	}

	public void setAnchor(AnimatableState anchor)
	{
		this.anchor = anchor;
		// Each setter stores the child and its id together, so the argument must be non-null. A
		// later call for the same key replaces the stored id.
		animated2id.put("anchor", anchor.getId());
	}

	public void setExtension(AnimatableState extension){
		this.extension=extension;
		animated2id.put("extension",extension.getId());
	}

	public void setFeather(AnimatableState feather)
	{
		this.feather = feather;
		animated2id.put("feather", feather.getId());
	}

	public void setOpacity(AnimatableState opacity)
	{
		this.opacity = opacity;
		animated2id.put("opacity", opacity.getId());
	}

	public void setPathState(AnimatableState<IShapeData> path)
	{
		this.path = path;
		animated2id.put("path", path.getId());
	}

	public void setPosition(AnimatableState position)
	{
		this.position = position;
		animated2id.put("pos", position.getId());
	}

	public void setRotation(AnimatableState rotation)
	{
		this.rotation = rotation;
		animated2id.put("rotation", rotation.getId());
	}

	public void setScale(AnimatableState scale)
	{
		this.scale = scale;
		animated2id.put("scale", scale.getId());
	}

	@Override
	public MaskState clone()
	{
		// The copy gets a new id and cloned children. The children are registered through the
		// setters, so the copy's animated2id holds the cloned children's ids.
		MaskState clone = new MaskState(IdGenerator.nextId());
		// When the source anchor is null, the copy keeps its own default PointF, so it reads as
		// (0, 0) instead of null.
		if(initAnchorPoint!=null){
			clone.initAnchorPoint=new PointF(initAnchorPoint.x,initAnchorPoint.y);
		}
		clone.maskMode = maskMode;
		clone.animateState = animateState;
		clone.shapeDataTypeForJson =shapeDataTypeForJson;
		clone.maskOp=maskOp;
		clone.maskCatagory=maskCatagory;
		if (path != null){
			clone.setPathState(path.clone());
		}
		if(opacity!=null){
			clone.setOpacity(opacity.clone());
		}
		if(extension!=null){
			clone.setExtension(extension.clone());
		}
		if(feather!=null){
			clone.setFeather(feather.clone());
		}
		if(anchor!=null){
			clone.setAnchor(anchor.clone());
		}
		if(position!=null){
			clone.setPosition(position.clone());
		}
		if(scale!=null){
			clone.setScale(scale.clone());
		}
		if(rotation!=null){
			clone.setRotation(rotation.clone());
		}
		return clone;
	}
}
