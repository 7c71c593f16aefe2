/*
 * Persisted settings for a gradient fill: the gradient kind and the path fill rule, on top of what
 * CommonContentModelState holds. createModelByState turns this state into a GradientFillContent
 * bound to the group's layer. copyTo, equals, hashCode and clone each extend the base behaviour
 * with these two fields.
 */
package com.airbnb.lottie.persist;

import android.graphics.Path;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.GradientFillContent;

public class GradientFillState extends CommonContentModelState
{
  public GradientType gradientType;
  public Path.FillType fillType;

  @Override
  public ShapeContent createModelByState(ShapeGroup shapeGroup)
  {
    return new GradientFillContent(shapeGroup.getLayer(),shapeGroup,this);
  }

  /**
   * The target must be a GradientFillState or the cast throws ClassCastException. clone meets this
   * by passing in a fresh instance.
   */
  @Override
  public void copyTo(ContentState contentState, boolean shouldCloneId)
  {
    super.copyTo(contentState, shouldCloneId);

    GradientFillState gradientFillStrokeState = (GradientFillState)contentState;

    gradientFillStrokeState.gradientType = this.gradientType;
    gradientFillStrokeState.fillType = this.fillType;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(!(o instanceof GradientFillState)) return false;
    if(!super.equals(o)) return false;

    GradientFillState that = (GradientFillState) o;

    if(gradientType != that.gradientType) return false;
    return fillType == that.fillType;
  }

  /**
   * A null gradientType or fillType hashes as 0, matching equals, where two nulls compare equal.
   */
  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (gradientType != null ? gradientType.hashCode() : 0);
    result = 31 * result + (fillType != null ? fillType.hashCode() : 0);
    return result;
  }

  @Override
  public ContentState clone()
  {
    GradientFillState gfs = new GradientFillState();
    this.copyTo(gfs,false);
    return gfs;
  }

}
