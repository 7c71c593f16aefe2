package com.airbnb.lottie.model;

import androidx.annotation.Nullable;

import com.elrirel.data.MySize;

import java.util.HashSet;
import java.util.Set;

/**
 * What the next frame of a composition has to redraw: a mask of redraw kinds (the
 * LottieComposition.RedrawType values), the ids of the layers that changed, and the size the
 * frame is wanted at (null for the composition's own size). Edits made between two frames are
 * merged into one pending request, which the renderer takes when it draws.
 */
public class DrawRequest {
  /** Every kind of redraw: the frame is drawn again from scratch. */
  public static final int ALL = 0xffffffff;

  public int flags;
  public final Set<Long> layerIds = new HashSet<>();
  @Nullable
  public MySize requestedSize;

  public DrawRequest() {
  }

  /** A request that redraws everything, as export and preview loops start with. */
  public static DrawRequest obtain() {
    DrawRequest request = new DrawRequest();
    request.e();
    return request;
  }

  /** The size the frame is wanted at, or null for the composition's size. */
  @Nullable
  public MySize c() {
    return requestedSize;
  }

  public void setRequestedSize(@Nullable MySize size) {
    this.requestedSize = size;
  }

  /** The request asks for something to be drawn. */
  public boolean d() {
    return flags != 0 || !layerIds.isEmpty();
  }

  /** Asks for everything to be drawn again. */
  public void e() {
    flags = ALL;
  }

  /** Asks for the frame to be drawn again as it stands (a layer redraw, RedrawType 1). */
  public void g() {
    flags |= 1;
  }

  /** Asks for a kind of redraw of a layer. */
  public void add(long layerId, int redrawType) {
    layerIds.add(layerId);
    flags |= redrawType;
  }

  /** Takes in what another request asks for; its size wins when it has one. */
  public void h(DrawRequest other) {
    if (other == null) {
      return;
    }
    flags |= other.flags;
    layerIds.addAll(other.layerIds);
    if (other.requestedSize != null) {
      requestedSize = other.requestedSize;
    }
  }

  /** Nothing is asked any more. */
  public void clear() {
    flags = 0;
    layerIds.clear();
  }

  @Override
  public String toString() {
    return "DrawRequest{flags=" + Integer.toHexString(flags) + ", layers=" + layerIds + ", size=" + requestedSize + '}';
  }
}
