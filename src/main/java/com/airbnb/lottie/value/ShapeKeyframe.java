/*
 * Provides a keyframe over shape data that keeps two copies of its start value. The stored copy
 * sits in state and is kept normalized against the width and height of the layer's screen context.
 * realStartValue is the copy returned by realize for that same size. getStartValue re-realizes on
 * every call, so reads follow the current frame size. Setters clone the incoming shape into
 * realStartValue and normalize the caller's object before storing it. Vertex edits change the
 * stored copy and then raise OnValueChanged.
 */
package com.airbnb.lottie.value;

import app.animation.animatable.AnimatableValue;

import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.KeyframeState;
import com.elrirel.data.MySize;

import app.util2.AppLogger;
import app.lottie.LayerInfo;

public class ShapeKeyframe<T extends IShapeData> extends Keyframe<T>
{
	/**
	 * Realized copy returned to readers; doRealize rebuilds it from the stored value.
	 */
	protected T realStartValue;

	@Override
	public void OnValueChanged()
	{

		super.OnValueChanged();
	}

	/**
	 * 在某个顶点后再加入一个顶点
	 *
	 * @param id     顶点id
	 * @param offset 新顶点在上一顶点基础上的偏移量
	 */
	public boolean addVertexAfterVertexId(int id, CubicCurveData offset)
	{
		if (state.getStartValue().addVertexAfterVertexId(id, offset))
		{
			state.setModified(true);
			OnValueChanged();
			return true;
		}
		return false;
	}

	/**
	 * 在某个顶点后再加入一个顶点，新的顶点位于线段中间
	 *
	 * @param id2     之后的顶点id
	 * @param splitAt 在线段顶点1、2和第三条顶点线段上的位置(0-1)
	 * <br> splitAt=0 意味着新顶点添加在要求添加顶点右侧,而新顶点的vertex1=要求添加顶点
	 * @param id1 之前的顶点
	 */
	public boolean addVertexAfterVertexIdWithSplit(int id2, float splitAt, int id1)
	{
		if (state.getStartValue().addVertexAfterVertexIdWithSplit(id2, splitAt,id1))
		{
			OnValueChanged();
			state.setModified(true);
			return true;
		}
		return false;
	}

	@Override
	public Keyframe<T> clone(LayerInfo newLayer)
	{
		IShapeData startValue = (IShapeData) state.getStartValue();
		IShapeData data = startValue;
		if (startValue != null)
		{
			data = startValue.clone();
			data.setNormalized(startValue.isNormalized());
			data.setClose(startValue.isClosed());
			// Normalization here uses this keyframe's own layer size, not newLayer's.
			normalizeIfNeed((T) data);
		}

		// The clone gets no animatable value.
		Keyframe keyframe = new ShapeKeyframe<T>(newLayer, null, (T) data, interpolator, getStartTime());
		if (state.getPathCp1() != null)
		{
			// New PointF objects keep the clone from sharing control points with this keyframe.
			keyframe.getState().setPathCp1(new PointF(state.getPathCp1().x, state.getPathCp1().y));
		}
		if (state.getPathCp2() != null)
		{
			keyframe.getState().setPathCp2(new PointF(state.getPathCp2().x, state.getPathCp2().y));
		}
		return keyframe;

	}

	public void doRealize()
	{
		Layer layer = (Layer) getProvider().getLayer();
		MySize frameSize = layer.getScreenContext().getSize();
		if (state.getStartValue() != null)
		{
			// Normalizing rewrites the stored value, so the animatable value, when present, is
			// flagged modified. With a null start value, realStartValue is left as it was.
			if (!state.getStartValue().isNormalized())
			{
				state.getStartValue().normalize(frameSize.width, frameSize.height);
				if (animatableValue != null)
				{
					animatableValue.setModified(true);
				}
			}
			realStartValue = (T) state.getStartValue().realize(frameSize.width, frameSize.height);
		}
	}

	/**
	 * 返回没有实例化的结束值
	 */
	public T getOrginalEndValue()
	{
		if (nextKeyframe != null)
		{
			// Reads the next keyframe's stored value without realizing it. The last keyframe falls
			// back to its own start value. The cast assumes the next keyframe is a ShapeKeyframe.
			return ((ShapeKeyframe<T>) nextKeyframe).getOrginalStartValue();
		}
		return getOrginalStartValue();
	}

	public T getOrginalStartValue()
	{
		return state.getStartValue();
	}

	/**
	 * @return 是否迁移过
	 */

	public boolean migrate(Layer layer)
	{
		boolean migrate = false;
		IShapeData shapeData = state.getStartValue();
		// Only image-mask shape data can migrate; other shapes return false.
		if (shapeData instanceof ImageMaskShapeData)
		{
			if (((ImageMaskShapeData) shapeData).migrateIfNeed(layer))
			{
				migrate = true;
			}
		}

		// Runs whether or not migration happened, so realStartValue always reflects the current
		// data.
		doRealize();
		return migrate;
	}

	public void normalizeIfNeed(T shapeData)
	{
		Layer layer = (Layer) getProvider().getLayer();
		if (!shapeData.isNormalized())
		{
			MySize frameSize = layer.getScreenContext().getSize();
			shapeData.normalize(frameSize.width, frameSize.height);
		}
	}

	public boolean removeVertex(int id)
	{
		if (state.getStartValue().removeVertex(id))
		{
			state.setModified(true);
			OnValueChanged();
			return true;
		}
		return false;
	}


	public ShapeKeyframe(Layer layer, Keyframe<T> newKeyframe)
	{
		// The other keyframe's stored start value is passed on as is, and the delegated
		// constructor clones it for realStartValue.
		this(layer.a, newKeyframe.animatableValue, (T) newKeyframe.getState().startValue, newKeyframe.interpolator, newKeyframe.getStartTime());
	}

	public ShapeKeyframe(Layer layer, AnimatableValue animatableValue, KeyframeState keyframeState)
	{
		super(layer.a, animatableValue, keyframeState);
		IShapeData shapeData = (IShapeData) keyframeState.getStartValue();
		// ensureIdUnique returning true means ids were changed, so the animatable value is flagged
		// modified. realStartValue stays unset until the first doRealize.
		if (shapeData!=null && shapeData.ensureIdUnique())
		{
			animatableValue.setModified(true);
			AppLogger.error("ShapeKeyframe", "shape has dulicated vertex,so need to ensure id unique");
		}

	}

	public ShapeKeyframe(LayerInfo layer, AnimatableValue<T, ?> animatableValue, @Nullable T startValue, @Nullable InterpolatorItem interpolator, double time)
	{
		super(layer, animatableValue, startValue, interpolator, time);
		if (startValue != null)
		{
			realStartValue = (T) startValue.clone();
		}
	}

	public ShapeKeyframe(Layer layer, T realData)
	{
		super(layer.a, null, realData);
		if (realData != null)
		{
			realStartValue = (T) realData.clone();
		}
	}


	@Override
	public T getEndValue()
	{
		if (nextKeyframe != null)
		{
			// Calls the next keyframe's getStartValue, which realizes it first.
			return nextKeyframe.getStartValue();
		}
		return getStartValue();
	}

	@Override
	public T getStartValue()
	{
		// Each read realizes again, so it pays one normalize and realize pass per call.
		doRealize();
		return realStartValue;
	}

	@Override
	public void setStartValue(@Nullable T startValue)
	{
		Layer layer = (Layer) getProvider().getLayer();
		if (startValue != null)
		{
			// The clone is taken before normalization, so it keeps the caller's form until the
			// next doRealize. normalize is called on the caller's object itself.
			realStartValue = (T) startValue.clone();
			if (!realStartValue.isNormalized())
			{
				MySize frameSize = layer.getScreenContext().getSize();
				startValue.normalize(frameSize.width, frameSize.height);
				super.setStartValue(startValue);
			}
			else
			{
				super.setStartValue(startValue);
			}
		}
		else
		{
			// As in setValue, realStartValue is cleared too when null is passed.
			super.setStartValue(null);
			realStartValue = null;
		}

	}

	/**
	 * @param shapeData 图形数据
	 */

	@Override
	public void setValue(T shapeData)
	{
		Layer layer = (Layer) getProvider().getLayer();
		if (shapeData != null)
		{

			// Same flow as setStartValue: the clone is made before the caller's object is
			// normalized.
			realStartValue = (T) shapeData.clone();
			if (!realStartValue.isNormalized())
			{
				MySize frameSize = layer.getScreenContext().getSize();
				shapeData.normalize(frameSize.width, frameSize.height);
				super.setStartValue(shapeData);
			}
			else
			{
				super.setStartValue(shapeData);
			}
		}
		else
		{
			super.setStartValue(null);
			realStartValue = null;
		}
	}




}
