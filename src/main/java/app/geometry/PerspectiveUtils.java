package app.geometry;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.airbnb.lottie.persist.PerspectiveValue;

/** Perspective transform math. */
public final class PerspectiveUtils {
  /**
   * Interpolate between two perspective values by a rate between 0 and 1. When untransformed is true,
   * the end value is returned unchanged.
   */
  public static PerspectiveValue interpolate(PerspectiveValue from, PerspectiveValue to, float progress, boolean untransformed) {
    if (untransformed) {
      return to;
    }
    // The scalar amount is always interpolated linearly, even when the corners are not.
    float amount = from.getAmount() + progress * (to.getAmount() - from.getAmount());
    if (!from.hasIndependentCorners() && !to.hasIndependentCorners()) {
      return new PerspectiveValue(from.getDirection(), amount);
    }
    // Corners are blended only when both values share a direction and the progress is above 0; a
    // progress of 0 or below, or differing directions, returns from.
    if (from.getDirection() == to.getDirection() && !(progress <= 0)) {
      if (progress >= 1) {
        return to;
      } else {
        // This writes into the array that from.corners() returns.
        float[] corners = from.corners();
        float[] toCorners = to.corners();
        for (int i = 0; i < corners.length; i++) {
          corners[i] = corners[i] + progress * (toCorners[i] - corners[i]);
        }
        // If the blended quad fails the convexity or conditioning check, the result falls back to
        // from.
        if (PerspectiveUtils.computeHomography(corners) != null) {
          return new PerspectiveValue(from.getDirection(), amount, corners);
        }
      }
    }
    return from;
  }

  /**
   * Map the corners of {@code maskRect} through the perspective computed for {@code layerRect},
   * and return them as fractions of {@code maskRect}'s width/height.
   */
  public static float[] transformRectCorners(RectF layerRect, RectF maskRect, PerspectiveValue perspective) {
    float[] m = computeMatrixValues(layerRect.left, layerRect.top, layerRect.right, layerRect.bottom, perspective);
    float left = maskRect.left;
    float top = maskRect.top;
    float right = maskRect.right;
    float bottom = maskRect.bottom;

    float[] result = new float[8];
    result[0] = left;
    result[1] = top;
    result[2] = right;
    result[3] = top;
    result[4] = right;
    result[5] = bottom;
    result[6] = left;
    result[7] = bottom;

    for (int i = 0; i < 8; i += 2) {
      float xi = result[i];
      float yi = result[i + 1];
      float wi = m[6] * xi + m[7] * yi + m[8];
      // Each corner is divided by its projective weight w, then expressed as a fraction of the
      // mask rect; for example, an x equal to maskRect.right gives 1.
      result[i] = ((m[0] * xi + m[1] * yi + m[2]) / wi - maskRect.left) / maskRect.width();
      result[i + 1] = ((m[3] * xi + m[4] * yi + m[5]) / wi - maskRect.top) / maskRect.height();
    }
    return result;
  }

  /** Build an {@link android.graphics.Matrix} applying the perspective warp for {@code rect}. */
  public static Matrix toMatrix(RectF rect, PerspectiveValue perspective) {
    Matrix matrix = new Matrix();
    matrix.setValues(computeMatrixValues(rect.left, rect.top, rect.right, rect.bottom, perspective));
    return matrix;
  }

  /** Expands a 3x3 matrix into 16 values of a 4x4 matrix, scaling the depth terms. */
  public static float[] expandToMatrix4(float[] matrix3, float layerRectMaxDimension) {
    float[] result = new float[16];
    result[0] = matrix3[0];
    result[1] = matrix3[3];
    // The perspective row is spread across column 3 and is scaled into depth by the largest
    // dimension, so the result can be used as a column-major 4x4 matrix.
    result[2] = matrix3[6] * layerRectMaxDimension;
    result[3] = matrix3[6];
    result[4] = matrix3[1];
    result[5] = matrix3[4];
    result[6] = matrix3[7] * layerRectMaxDimension;
    result[7] = matrix3[7];
    result[8] = 0;
    result[9] = 0;
    result[10] = 1;
    result[11] = 0;
    result[12] = matrix3[2];
    result[13] = matrix3[5];
    result[14] = (matrix3[8] - 1) * layerRectMaxDimension;
    result[15] = matrix3[8];
    return result;
  }

  public static PerspectiveValue moveCorner(
          PerspectiveValue perspective, float[] corners, int movableCorner, float screenX, float screenY) {
    // Only the two corners that the value reports as movable can be dragged; a request for any
    // other corner returns the input unchanged.
    if (movableCorner != perspective.movableCorner(0) && movableCorner != perspective.movableCorner(1)) {
      return perspective;
    }
    int index = movableCorner * 2;
    if (corners[index] == screenX && corners[index + 1] == screenY) {
      return perspective;
    }
    // The array is cloned so that the caller's corner array is never modified.
    corners = corners.clone();
    corners[index] = screenX;
    corners[index + 1] = screenY;
    // A move that would make the quad non-convex or ill-conditioned is rejected, and the old value
    // is kept.
    if (PerspectiveUtils.computeHomography(corners) != null) {
      return new PerspectiveValue(perspective.getDirection(), perspective.getAmount(), corners);
    } else {
      return perspective;
    }
  }

  public static double[] multiply(double[] a, double[] b) {
    double[] result = new double[9];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          result[i * 3 + j] += a[i * 3 + k] * b[k * 3 + j];
        }
      }
    }
    return result;
  }

  /**
   * Solve for the homography (a 3x3 matrix with bottom-right 1.0) which maps the unit
   * square {@code ((0,0),(1,0),(1,1),(0,1))} to quadrilateral {@code q}.
   *
   * @param q An array of 8 values describing xy values for four corners.
   * @return The 9 matrix values row by row, or null if the quad is not convex in the expected
   *         winding or the result would be ill-conditioned.
   */
  public static double[] computeHomography(float[] q) {
    // Every corner must turn the same way, with a small margin.
    for (int c = 0; c < 8; c += 2) {
      int next = (c + 2) % 8;
      int opposite = (c + 4) % 8;
      // This is the cross product of edge c->next with edge next->opposite; a value at or below
      // 0.01 rejects concave, reversed or degenerate quads as well as NaN input.
      double val = (q[next] - q[c]) * (q[opposite + 1] - q[next + 1])
          - (q[next + 1] - q[c + 1]) * (q[opposite] - q[next]);
      if (!Double.isFinite(val) || val < 0.01) {
        return null;
      }
    }

    double x0 = q[0];
    double y0 = q[1];
    double x1 = q[2];
    double y1 = q[3];
    double x2 = q[4];
    double y2 = q[5];
    double x3 = q[6];
    double y3 = q[7];

    double dx1 = x1 - x2;
    double dx2 = x3 - x2;
    double sx = x0 - x1 + x2 - x3;
    double dy1 = y1 - y2;
    double dy2 = y3 - y2;
    double sy = y0 - y1 + y2 - y3;
    // The divisor is nonzero here because the convexity check has already run.
    double divisor = dx1 * dy2 - dx2 * dy1;
    double perspX = (dy2 * sx - dx2 * sy) / divisor;
    double perspY = (dx1 * sy - sx * dy1) / divisor;

    // Projective weights at the corners (1,0), (0,1) and (1,1).
    double w1 = perspX + 1.0;
    double w3 = perspY + 1.0;
    double w2 = w1 + perspY;
    // The smallest weight, including 1 for corner (0,0), must be at least 2% of the largest;
    // otherwise the weights differ too much and the result is rejected.
    if (!(Math.min(Math.min(1.0, w1), Math.min(w3, w2)) >= Math.max(Math.max(1.0, w1), Math.max(w3, w2)) * 0.02)) {
      // Precision lost.
      return null;
    }
    return new double[] {
        x1 * w1 - x0, x3 * w3 - x0, x0,
        w1 * y1 - y0, y3 * w3 - y0, y0,
        perspX, perspY, 1.0
    };
  }

  /** The 3x3 perspective matrix values for the rect, row by row; identity when nothing applies. */
  public static float[] computeMatrixValues(float left, float top, float right, float bottom, PerspectiveValue perspective) {
    float[] identity = new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
    // A zero-width, zero-height or non-finite rect cannot be normalised to the unit square, so the
    // identity is returned.
    if (perspective == null || perspective.isIdentity()
            || !Float.isFinite(left) || !Float.isFinite(top) || !Float.isFinite(right) || !Float.isFinite(bottom)
            || left == right || top == bottom) {
      // Identity: the perspective was not set, or the rect is empty or not finite.
      return identity;
    }
    double[] localPerspectiveMatrix;
    double amount = perspective.getAmount();
    if (perspective.hasIndependentCorners()) {
      // Map the rect to the fully independent 4 corner points.
      localPerspectiveMatrix = PerspectiveUtils.computeHomography(perspective.corners());
      if (localPerspectiveMatrix == null) {
        return identity;
      }
    } else {
      // Preset warp derived from the direction and the scalar amount.
      switch (perspective.getDirection()) {
        case 0:
          localPerspectiveMatrix = new double[] {1 - amount, -amount / 2, amount / 2, 0, 1 - amount, 0, 0, -amount, 1};
          break;
        case 1:
          localPerspectiveMatrix = new double[] {1 - amount, amount / 2, 0, 0, 1, 0, 0, amount, 1 - amount};
          break;
        case 2:
          localPerspectiveMatrix = new double[] {1 - amount, 0, 0, -amount / 2, 1 - amount, amount / 2, -amount, 0, 1};
          break;
        default:
          localPerspectiveMatrix = new double[] {1, 0, 0, amount / 2, 1 - amount, 0, amount, 0, 1 - amount};
          break;
      }
    }
    // Rect to homography
    double rw = (double) right - left;
    double rh = (double) bottom - top;
    // rect -> unit square
    double[] toRelativeCoordinates = new double[] {1f / rw, 0, -left / rw, 0, 1 / rh, -top / rh, 0, 0, 1};
    // unit square -> rect
    double[] toAbsoluteCoordinates = new double[] {rw, 0, left, 0, rh, top, 0, 0, 1};
    double[] mvpMatrix = multiply(toAbsoluteCoordinates, multiply(localPerspectiveMatrix, toRelativeCoordinates));

    float[] result = new float[9];
    for (int i = 0; i < result.length; i++) {
      result[i] = (float) mvpMatrix[i];
      // Any non-finite entry after narrowing to float falls back to the identity rather than
      // producing a broken Matrix.
      if (!Float.isFinite(result[i])) {
        return identity;
      }
    }
    return result;
  }
}
