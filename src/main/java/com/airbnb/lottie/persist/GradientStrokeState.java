/*
 * Persisted settings for a gradient stroke, adding the gradient kind to what BaseStrokeState
 * holds. createModelByState builds a GradientStroke for the group's layer from this state. clone
 * creates a fresh instance and fills it through copyTo.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.GradientStroke;

public class GradientStrokeState extends BaseStrokeState
{
  public GradientType gradientType;

  @Override
  public ShapeContent createModelByState(ShapeGroup shapeGroup)
  {
    return new GradientStroke(shapeGroup.getLayer(),shapeGroup,this);
  }
  /**
   * Base stroke fields are copied first. The cast requires the target to be a GradientStrokeState.
   */
  @Override
  public void copyTo(ContentState contentState, boolean shouldCloneId)
  {
    super.copyTo(contentState, shouldCloneId);
    GradientStrokeState gradientStrokeState = (GradientStrokeState) contentState;

    gradientStrokeState.gradientType = this.gradientType;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(!(o instanceof GradientStrokeState)) return false;
    if(!super.equals(o)) return false;

    GradientStrokeState that = (GradientStrokeState) o;

    return gradientType == that.gradientType;

  }

  /**
   * A null gradientType hashes as 0, matching equals, where two nulls compare equal.
   */
  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (gradientType != null ? gradientType.hashCode() : 0);
    return result;
  }

  @Override
  public ContentState clone()
  {
    GradientStrokeState gfs = new GradientStrokeState();
    this.copyTo(gfs,false);
    return gfs;
  }
}
