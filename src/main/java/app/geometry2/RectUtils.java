/*
 * Builds and combines Android int rectangles from points and float rectangles. Every float-to-int
 * step is a plain (int) cast, which truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
 */
package app.geometry2;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {
    public static Rect rectFromPoints(PointF pt1, PointF pt2) {
        Rect ret;
        // Orders the two corners so left <= right and top <= bottom. pt1 (5,1) and pt2 (2,8) fall
        // to the last branch, giving Rect(2,1,5,8).
        if (pt1.x <= pt2.x && pt1.y <= pt2.y) {
            ret = new Rect((int) pt1.x, (int) pt1.y, (int) pt2.x, (int) pt2.y);
        } else if (pt1.x > pt2.x && pt1.y > pt2.y) {
            ret = new Rect((int) pt2.x, (int) pt2.y, (int) pt1.x, (int) pt1.y);
        } else if (pt1.x <= pt2.x && pt1.y > pt2.y) {
            ret = new Rect((int) pt1.x, (int) pt2.y, (int) pt2.x, (int) pt1.y);
        } else {
            // This branch also catches ties on one axis, e.g. equal y with pt1.x > pt2.x, and
            // still orders both axes.
            ret = new Rect((int) pt2.x, (int) pt1.y, (int) pt1.x, (int) pt2.y);
        }
        return ret;
    }

    //矩形合并，取最大矩形
    public static Rect unionRect(Rect rect1, Rect rect2) {
        // Smallest rectangle covering both inputs. Empty or inverted rectangles are not treated
        // specially; their edges count like any others.
        int left = rect1.left < rect2.left ? rect1.left : rect2.left;
        int top = rect1.top < rect2.top ? rect1.top : rect2.top;
        int right = rect1.right >= rect2.right ? rect1.right : rect2.right;
        int bottom = rect1.bottom >= rect2.bottom ? rect1.bottom : rect2.bottom;
        return new Rect(left, top, right, bottom);
    }

    public static Rect toRect(RectF rectF) {
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    public static int[] toIntArray(RectF rectF) {
        // Null in gives null out; otherwise the order is left, top, right, bottom.
        if (rectF == null)
            return null;
        return new int[]{(int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom};
    }
}
