/*
 * Converts between UI pixels and a centred world space whose shorter side spans 2 units. getLeft
 * and getTop return the world width and height: about 2 and 3.556 for 1080x1920, and about 3.556
 * and 2 for 1920x1080. mapPoint and mapRect move the origin to the view centre, flip y so up is
 * positive, and scale to half those extents. toWorldPoint undoes mapPoint.
 */
package app.animation.timeline

import android.graphics.PointF
import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.geom.RectPool
import com.elrirel.data.MySize

class ViewportMapper(val uiWidth:Int, val uiHeight: Int):WorldCoordinates {
    private val scaleFactor = 2f;

    private var cachedScaleX:Float? = null
    private var cachedScaleY:Float? = null

    constructor(size: MySize) : this(size.width, size.height)

    override fun getWidth():Float = uiWidth.toFloat()

    override fun getHeight(): Float = uiHeight.toFloat()

    override fun getLeft(): Float {
        val width = getWidth();
        val height = getHeight();
        if (cachedScaleX!= null) {
            if (uiWidth.toFloat() == width && uiHeight.toFloat() == height)
                return cachedScaleX!!;
            else cachedScaleY = null;
        }
        //size changed, refresh cache value
        cachedScaleX = if (height >= width) scaleFactor else (scaleFactor * width/height);
        return cachedScaleX!!;
    }

    override fun getTop(): Float {
        val width = getWidth();
        val height = getHeight();
        if (cachedScaleY!= null) {
            if (uiWidth.toFloat() == width && uiHeight.toFloat() == height)
                return cachedScaleY!!;
            else cachedScaleX = null;
        }
        // Derived from getLeft so the world extents keep the screen's aspect ratio.
        cachedScaleY = getLeft() * height / width;
        return cachedScaleY!!;
    }

    /**
     * Scales a pixel length without centring, and toWorldX reverses it: 540 px on a 1080-wide view
     * with extent 2 gives 1.
     */
    override fun toScreenX( x:Float) : Float{
        return x/getWidth()*getLeft();
    }

    /**
     * Same scaling on y, with the sign flipped because world y grows upward.
     */
    override fun toScreenY( y:Float):Float{
        return -(y/getHeight()*getTop());
    }

    override fun toWorldX( x:Float):Float{
        return x*getWidth()/getLeft();
    }

    /**
     * Both axes use the x ratio, and the aspect-preserving extents make the two ratios equal.
     */
    override fun scaleX( z : Float) : Float {
        return scaleY(z);
    }
    override fun scaleY( p : Float) : Float {
        return getLeft()/getWidth() * p;
    }

    /**
     * A full-screen rect on 1080x1920 gives left -1, top about 1.778, right 1, bottom about
     * -1.778, so top is numerically above bottom. The result comes from RectPool.instance.
     */
    override fun mapRect(src:RectF):RectF{
        val w2: Float = getWidth() / 2
        val h2: Float = getHeight() / 2
        val localBound = RectF(src)
        localBound.offset(-w2, -h2)
        localBound.set(
            localBound.left / w2, -localBound.top / h2,
            localBound.right / w2, -localBound.bottom / h2
        )
        val widthScale:Float = getLeft()
        val heightScale:Float = getTop()
        val rf = RectPool.instance.obtainRectF()
        rf.set(localBound.left * widthScale / 2,
            localBound.top * heightScale / 2,
            localBound.right * widthScale / 2,
            localBound.bottom * heightScale / 2 )
        return rf
    }

    fun toScreenPoint( src:PointF): PointF{
        return mapPoint(src.x, src.y)
    }

    /**
     * On 1080x1920, pixel (1080, 0) becomes (1, 1.778), and the centre (540, 960) becomes (0, 0).
     */
    override fun mapPoint( x_:Float, y_:Float):PointF{
        val w2: Float = getWidth() / 2f
        val h2: Float = getHeight() / 2f
        val pt = PointF(x_, y_)
        pt.offset(-w2, -h2)
        pt.set(
            pt.x / w2, - pt.y / h2)
        val widthScale:Float = getLeft()
        val heightScale:Float = getTop()
        pt.x *= widthScale / 2
        pt.y *= heightScale / 2
        return pt
    }

    override fun mapPointF(pt:PointF):PointF{
        return toScreenPoint(pt);
    }

    fun scaleInt( p:Int):Float{
        return scaleY(p.toFloat());
    }

    /**
     * Divides by the half extents to reach -1..1, then scales by half the pixel size and flips y
     * back: world (1, 1.778) on 1080x1920 returns pixel (1080, 0).
     */
    override fun toWorldPoint(world_x: Float, wolrd_y: Float): PointF {
        val wid:Float = getWidth()
        val hegiht:Float = getHeight()
        val scaleX: Float = getLeft()
        val scaleY: Float = getTop()
        val w2 = wid/2f;
        val h2 = hegiht/2f;
        val pt0 = PointF(world_x, wolrd_y);
        pt0.x = pt0.x/(scaleX/2);
        pt0.y = pt0.y/(scaleY/2);
        pt0.x = pt0.x*w2+w2;
        pt0.y = pt0.y*(-h2)+h2;

        return pt0;
    }
}
