/*
 * A FilterState that also stores the class name of a GPU filter and folds it into equality,
 * hashing and cloning. Overriding createState makes the inherited clone build a GPUFilterState,
 * which is why the cast in clone holds.
 */
package com.airbnb.lottie.persist;

public class GPUFilterState extends FilterState
{
  public String gpuFilterClassName;

  @Override
  public FilterState createState() {
    return new GPUFilterState();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ( !(o instanceof GPUFilterState) ) return false;
    if (!super.equals(o)) return false;

    GPUFilterState that = (GPUFilterState) o;

    // With a null class name two states are equal only if the other class name is also null.
    if ( gpuFilterClassName != null )
      return gpuFilterClassName.equals(that.gpuFilterClassName);

    return that.gpuFilterClassName == null;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (gpuFilterClassName != null ? gpuFilterClassName.hashCode() : 0);
    return result;
  }

  /**
   * Only the class name needs copying here; FilterState.clone copies everything else.
   */
  @Override
  public GPUFilterState clone()
  {
    GPUFilterState state1 = (GPUFilterState) super.clone();
    state1.gpuFilterClassName = this.gpuFilterClassName;
    return state1;
  }
}
