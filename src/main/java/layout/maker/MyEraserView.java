/*
 * Lets the user paint and erase strokes over a background bitmap, and pick colors from the
 * composed result. Each painting touch extends currentPath and replays it onto one of two
 * off-screen layers, maskBitmap or eraserBitmap, chosen by drawStatus. When the finger lifts, the
 * stroke, its status and a copy of the paint are kept in finishedPaths. getDrawBitmap flattens
 * base, mask and eraser into a new bitmap that feeds the magnifier square and the color picker,
 * while onDraw stacks the same layers live. setBackgroundBitmap must run before any drawing or
 * picking, because it allocates both layers and replays the normalized strokes cached by
 * setNormalizationDrawPaths.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;
import com.elrirel.data.maker_entity.DrawPath;
import com.elrirel.utils.ColorPickerView;

import java.util.ArrayList;

import analytics.BitmapPool;

import app.util2.AppLogger;
import app.util2.AppUtils;

public class MyEraserView extends View {
    public Context context;
    /*****************************绘图相关********************************* start**/
    //绘制对象
    //画笔
    public Paint pathPaint;

    //将手指触碰到的点连成线
    public ArrayList<PointF> touchPoints;
    //将手指触碰到的点连成Path
    public Path currentPath;



    //一些属性---绘图笔刷样式
    // 放大镜区域的边长(像素)
    public int brushSize = 100;
    /**
     * Recomputed by getShowLeft on every painting touch; when false, onDraw shifts the magnifier
     * square to the right edge of the background.
     */
    public boolean leftSide = true;//放大镜是否显示在左侧

    public Bitmap backgroundBitmap = null;//原始的位图
    /**
     * When non-null, getDrawBitmap composes on this instead of backgroundBitmap, but the mask and
     * eraser layers are still sized from the background.
     */
    public Bitmap magnifierBitmap=null;//放大时【聚焦录入器】的位图

    /**
     * Allocated at the background's size in setBackgroundBitmap; normal strokes land here and
     * eraser strokes cut into it.
     */
    public Bitmap maskBitmap = null;//↑负责画矢量绘画(绘画在位图上) 履行 "普通笔"
    public Canvas maskCanvas = null;

    /**
     * Receives eraser strokes and background-pen strokes; getDrawBitmap applies it with DST_OUT,
     * but onDraw draws it over the mask with the default mode.
     */
    public Bitmap eraserBitmap = null;//↑负责画矢量擦除(绘画在位图上) 履行 "橡皮的功能"
    public Canvas eraserCanvas = null;

    /**
     * A brushSize square at the origin, fixed at construction; onDraw clips to it to frame the
     * magnifier.
     */
    public final Path clipPath = new Path();
    /**
     * Set to unit scale, so the magnifier shows the composed image at its own size.
     */
    public final Matrix scaleMatrix = new Matrix();
    /**
     * Last painting touch, truncated to whole pixels; read by getShowLeft and by the magnifier
     * translation.
     */
    public int touchX;
    public int touchY;

    public int brushColor = Color.WHITE;//画笔颜色
    public int brushAlpha = 255;//画笔不透明度 0~255
    public float brushWidth = 20.0f;//画笔宽度
    /**
     * Selects the layer in drawWithStatus; it stays null until setBrushInfo runs, and a null
     * status falls through to the mask branch.
     */
    public DrawStatus drawStatus;

    //已经画过的线段们(以屏幕bitmap尺寸为标准)
    public ArrayList<DrawPath> finishedPaths;
    //将标准化尺寸DrawPath转换为屏幕尺寸时需要，所以存储一个(屏幕bitmap尺寸为标准)
    public ArrayList<DrawPath> normalizedPaths;//标准化,使其在各个屏幕间兼容


    /*****************************绘图相关********************************* end**/
    //吸管相关--------------------------

    public int pickedColor;
    public Bitmap suckerButton;
    public Paint suckerPaint;
    public PointF suckerCenter;
    public int suckerRadius;
    public int suckerStrokeWidth;
    /**
     * Half the button bitmap's width, used both to center the button on suckerCenter and as its
     * starting position.
     */
    public float buttonHalfSize;
    //----------------------------------

    public ColorPickerView.OnColorChangedListener colorListener;
    /**
     * Switches onDraw and onTouchEvent between picking and painting; set through setSucker.
     */
    public boolean suckerMode;//是否吸色模式
    /**
     * True from each painting touch until its ACTION_UP; gates the magnifier in onDraw.
     */
    public boolean drawing;

    //-------------------------------

    public void setmTouchUpListener(TouchUpListener mTouchUpListener) {
    }

    /**
     * 触摸事件监听接口
     */
    public interface TouchUpListener {

    }
    //-------------------------------------

    public MyEraserView(Context context) {
        super(context);
        this.context=context;

        //--------初始化各个属性
        this.brushSize=AppUtils.dpToPxWithContext(100,context);
        //------------------

        clipPath.addRect(0, 0, brushSize, brushSize, Path.Direction.CCW);
        scaleMatrix.setScale(1f,1f);

        finishedPaths=new ArrayList<>();
        touchPoints=new ArrayList<>();

        //currentPath记录已画矢量的路径
        currentPath = new Path();

        normalizedPaths=new ArrayList<>();

        // setBrushInfo and onTouchEvent assume pathPaint exists, so it is built here; the layer
        // bitmaps stay null until setBackgroundBitmap.
        initPaint();

    }
    public MyEraserView(Context context, AttributeSet attrs) {
        // Same setup as the one-argument constructor; this is the constructor used when inflating
        // from layout XML.
        super(context, attrs);

        this.context=context;

        //--------初始化各个属性
        this.brushSize=AppUtils.dpToPxWithContext(100,context);
        //------------------

        clipPath.addRect(0, 0, brushSize, brushSize, Path.Direction.CCW);
        scaleMatrix.setScale(1f,1f);

        finishedPaths=new ArrayList<>();
        touchPoints=new ArrayList<>();

        //currentPath记录已画矢量的路径
        currentPath = new Path();

        normalizedPaths=new ArrayList<>();

        initPaint();

    }

    /**
     * Chooses both the target layer in drawWithStatus and how setBrushInfo configures pathPaint.
     */
    public enum DrawStatus{
        PEN_NORMAL,//普通笔
        BG_PEN_NORMAL,//背景包边笔(用当前bg抽像的画笔)
        PEN_ERASER;//橡皮笔

        /**
         * Returns a fresh array on each call, in declaration order.
         */
        public static DrawStatus[] allStatuses() {
            return new DrawStatus[]{PEN_NORMAL, BG_PEN_NORMAL, PEN_ERASER};
        }

    }

    /**
     * Allocates a new ARGB_8888 bitmap the size of magnifierBitmap, or of backgroundBitmap when
     * that is null, draws the base and maskBitmap into an offscreen layer, then draws eraserBitmap
     * with DST_OUT so eraser pixels clear what lies beneath them. Both layers must already exist,
     * and every call allocates a full-size bitmap.
     */
    public Bitmap getDrawBitmap() {
        Bitmap weiruan = magnifierBitmap;
        if(weiruan == null){
            weiruan=backgroundBitmap;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(weiruan.getWidth(),weiruan.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint resultPaint = new Paint();
        int saveCounter = resultCanvas.saveLayer(0, 0, weiruan.getWidth(),
                weiruan.getHeight(), resultPaint, resultCanvas.ALL_SAVE_FLAG);

        resultCanvas.drawBitmap(weiruan, 0, 0, null);
        resultCanvas.drawBitmap(maskBitmap, 0, 0, null);

        // DST_OUT keeps the destination only where the source is transparent: an eraser pixel of
        // alpha 255 leaves alpha 0, and one of alpha 128 roughly halves it.
        resultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        resultCanvas.drawBitmap(eraserBitmap, 0, 0, resultPaint);
        //reset mode
        resultPaint.setXfermode(null);

        // Restoring merges the offscreen layer, erasures included, into resultBitmap.
        resultCanvas.restoreToCount(saveCounter);

        resultCanvas.save();

        return resultBitmap;
    }

    //设置canvas上的画笔随DrawStatus不同发生状态变
    public void setBrushInfo(int color, int alpha, float width, DrawStatus status){
        // Stored before the switch, so the next stroke and the DrawPath saved on lift carry this
        // status, even for PEN_ERASER.
        drawStatus=status;

        switch (drawStatus) {
            case PEN_NORMAL:{
                brushColor=color;
                brushAlpha=alpha;
                brushWidth=width;

                pathPaint.setColor(brushColor);
                pathPaint.setAlpha(brushAlpha);
                //设置画笔宽度
                pathPaint.setStrokeWidth(brushWidth);
                //path被连接后再链接mask
                pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));


            }
            break;
            // Alpha is inverted for this pen: 55 becomes 200 and 255 becomes 0.
            case BG_PEN_NORMAL:{
                brushColor=color;
                brushAlpha= 255-alpha;
                brushWidth=width;

                pathPaint.setColor(brushColor);
                pathPaint.setAlpha(brushAlpha);
                //设置画笔宽度
                pathPaint.setStrokeWidth(brushWidth);
                //path被连接后再链接mask
                pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));


            }
            break;
            // Only the transfer mode changes; color, alpha and width stay as the last pen call
            // left them, so the eraser stroke uses that width.
            case PEN_ERASER:{
                //设置成 橡皮线
                pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));



            }
            break;
        }

    }

    /**
     * The first point of a stroke moves the pen and later points add straight segments;
     * touchPoints is cleared on ACTION_UP, so the next touch starts a new subpath with moveTo.
     */
    public void addPoint(PointF newPoint) {
        //更新当前线条
        touchPoints.add(newPoint);
        if(touchPoints.size()>1){
            currentPath.lineTo(newPoint.x,newPoint.y);
        }else{
            currentPath.moveTo(newPoint.x,newPoint.y);
        }
    }

    /**←--------------------------------------绘制画笔的设置start**/
    public void clearAll() {
        //重置记录值
        finishedPaths.clear();
        //重置直接执行画笔的画布
        maskBitmap.eraseColor(Color.TRANSPARENT);
        // Only finishedPaths and the two layers are reset; normalizedPaths is kept. Both layer
        // bitmaps must exist when this runs.
        eraserBitmap.eraseColor(Color.TRANSPARENT);


    }

    /**
     * Hands each non-null bitmap field to BitmapPool.returnToPool and nulls it, after which onDraw
     * returns early because maskBitmap is null. An exception skips the remaining hand-offs and is
     * only logged.
     */
    public void recycleBitmaps() {
        try {
            if (backgroundBitmap != null) {
                BitmapPool.returnToPool(backgroundBitmap);
                backgroundBitmap = null;
            }

            if (magnifierBitmap != null) {
                BitmapPool.returnToPool(magnifierBitmap);
                magnifierBitmap = null;
            }

            if (maskBitmap != null) {
                BitmapPool.returnToPool(maskBitmap);
                maskBitmap = null;
            }
            if (eraserBitmap != null) {
                BitmapPool.returnToPool(eraserBitmap);
                eraserBitmap = null;
            }

            if (suckerButton != null) {
                BitmapPool.returnToPool(suckerButton);
                suckerButton = null;
            }
        } catch (Exception e) {
            AppLogger.error("MyEraserView", e);
        }
    }

    /**
     * Routes a path by status: eraser strokes go to both layers, background-pen strokes only to
     * eraserBitmap, and any other status, null included, only to maskBitmap. The paint passed in
     * is changed in place, because its shader is set or cleared here.
     */
    public void drawWithStatus(Path path, DrawStatus status, Paint paint){
        if(status == DrawStatus.PEN_ERASER){


            //这步很重要 因为互相之间还有DST等关系
            paint.setShader(null);

            // With the DST_OUT paint from setBrushInfo, this clears the path's pixels from
            // eraserBitmap, and the next call clears them from maskBitmap too.
            eraserCanvas.drawPath(path, paint);

            //不但要画在eraser上，还要画在mask上
            maskCanvas.drawPath(path, paint);

        }else
        if(status == DrawStatus.BG_PEN_NORMAL){

            //用透明像素图作为画笔的着色器
            Bitmap transBmp = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_transparent_pixel);
            // The bitmap is decoded again on each call; the shader repeats it across and mirrors
            // it down, and the stroke takes its pixels in place of the paint color.
            BitmapShader sticker = new BitmapShader(transBmp, Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);

            paint.setShader(sticker);

            //画在eraser上
            eraserCanvas.drawPath(path, paint);


        }else {

            //这步很重要 因为互相之间还有DST等关系
            paint.setShader(null);


            //画在mask上
            maskCanvas.drawPath(path, paint);

        }
    }

    //绘制finishedPaths
    public void redrawAll() {

        // Replays in list order, which matters: an eraser stroke removes only what earlier strokes
        // already put on the layers.
        for(DrawPath onePath:finishedPaths){
            drawWithStatus(onePath.mPath, onePath.mDrawStatus, onePath.mPaint);
        }
    }

    /*****************************吸管功能 ---start**/
    public final int getPixelColor(float x, float y) {
        // Builds a full composite on every call, so each move in picking mode allocates a bitmap.
        Bitmap drawBitmap = getDrawBitmap();

        // Coordinates are truncated and then clamped to the composite's edges: on a 720-wide
        // bitmap, x = -5 reads column 0 and x = 800 reads column 719.
        int px=(int)x;
        int py=(int)y;

        //将超出范围的x/y转换为边界值
        if(px<0){
            px=0;
        }
        if(py<0){
            py=0;
        }
        if(px>=drawBitmap.getWidth()){
            px=drawBitmap.getWidth()-1;
        }
        if(py>=drawBitmap.getHeight()){
            py=drawBitmap.getHeight()-1;
        }
        System.out.println("leftColor" + drawBitmap.getPixel(px,py));
        return drawBitmap.getPixel(px,py);
    }

    /**
     * Rebuilt on each switch into picking mode. It reads a color from the composite, so
     * setBackgroundBitmap must have run first. Centering the button at its own half-size puts its
     * top-left corner at the view's origin.
     */
    public final void initSuckerTool() {

        suckerPaint = new Paint();
        suckerPaint.setAntiAlias(true);
        suckerPaint.setStyle(Paint.Style.STROKE);
        suckerRadius = AppUtils.dpToPxWithContext(60,context);
        suckerStrokeWidth = AppUtils.dpToPxWithContext(20,context);
        suckerButton = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.reading__color_view__button);
        // The division happens on ints before widening, so an 81-pixel-wide button gives 40, not
        // 40.5.
        buttonHalfSize = (suckerButton.getWidth() / 2);
        suckerCenter = new PointF(buttonHalfSize, buttonHalfSize);
        pickedColor = getPixelColor(suckerCenter.x,suckerCenter.y);

    }


    /**
     * Only moves the circle; onTouchEvent re-reads the color and invalidates.
     */
    public final void setSuckerCenter(float x, float y) {
        suckerCenter.x = x;
        suckerCenter.y = y ;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Picking mode shows the flattened composite with the eraser applied, while painting mode
        // stacks the raw layers.
        if(suckerMode) {

            canvas.drawBitmap(getDrawBitmap(), 0, 0, null);

            //绘制吸色圈
            suckerPaint.setStrokeWidth(suckerStrokeWidth);
            suckerPaint.setColor(pickedColor);

            // The colored ring is centered at suckerRadius + 1 + half its width, so with radius 60
            // and width 20 it spans 61 to 81, next to the blue circles drawn at 60 and 80.
            canvas.drawCircle(suckerCenter.x, suckerCenter.y, suckerRadius + 1 + suckerStrokeWidth / 2, suckerPaint);

            suckerPaint.setStrokeWidth(2);
            suckerPaint.setColor(Color.BLUE);
            canvas.drawCircle(suckerCenter.x, suckerCenter.y, suckerRadius + suckerStrokeWidth, suckerPaint);

            suckerPaint.setStrokeWidth(2);
            suckerPaint.setColor(Color.BLUE);
            canvas.drawCircle(suckerCenter.x, suckerCenter.y, suckerRadius, suckerPaint);

            //绘制确定按钮，点击确定后将当前颜色传回给颜色面板
            canvas.drawBitmap(suckerButton, suckerCenter.x  - buttonHalfSize, suckerCenter.y - buttonHalfSize, null);



        }else{
            //if bitmap is null or recycled,dont draw
            if(maskBitmap==null||maskBitmap.isRecycled()){
                // The layers exist only between setBackgroundBitmap and recycleBitmaps, so nothing
                // is drawn outside that window.
                return;
            }

            //图层画笔
            Paint layerPaint = new Paint();

            //新建一个新图层,大小等于背景图大小
            int saveCounter = canvas.saveLayer(0, 0, backgroundBitmap.getWidth(),
                    backgroundBitmap.getHeight(), layerPaint, canvas.ALL_SAVE_FLAG);

            /*-----------------在新图层绘制基础图片和因为触摸绘画的图片-------------------*/

            //绘制基础图片--背板
            if(backgroundBitmap!=null&&!backgroundBitmap.isRecycled()) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, layerPaint);
            }

            //绘制矢量画图(即时)
            canvas.drawBitmap(maskBitmap, 0, 0, layerPaint);

            // The eraser layer is drawn here with the default mode, so background-pen strokes show
            // over the mask; the DST_OUT removal is applied only in getDrawBitmap.
            canvas.drawBitmap(eraserBitmap, 0, 0, layerPaint);

            //把新图层合并上去，显示在屏幕上
            canvas.restoreToCount(saveCounter);



            //放大镜：显示触摸点附近区域的图像

            if (drawing) {
                // On the right side, the square starts brushSize pixels left of the background's
                // right edge.
                if (!leftSide) {
                    canvas.translate(backgroundBitmap.getWidth() - brushSize, 0);
                }

                canvas.clipPath(clipPath);
                // Shifts so the touch lands in the square's center: with brushSize 300 and a touch
                // at (500, 400), the offset is (-350, -250), mapping the touch to (150, 150).
                canvas.translate(brushSize / 2 - touchX, brushSize / 2 - touchY);
                // 显示处理后 相应矩形的放大图片
                canvas.drawBitmap(getDrawBitmap(), scaleMatrix, null);
            }
        }
    }

    /**
     * Compares squared distances against 2 × brushSize²: a touch that close to the top-left corner
     * moves the magnifier right, one that close to the top-right corner moves it left, and
     * otherwise the side is unchanged. With brushSize 300 the limit is 180000, so a touch at (100,
     * 200), giving 50000, returns false.
     */
    public boolean getShowLeft() {
        if (touchX * touchX + touchY * touchY < brushSize * 2 * brushSize) {
            return false;
        }
        // Tested only after the top-left check, so a touch near both corners of a narrow
        // background returns false.
        if ((backgroundBitmap.getWidth() - touchX) * (backgroundBitmap.getWidth() - touchX) + touchY * touchY < brushSize * 2
                * brushSize) {
            return true;
        }
        return leftSide;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if(suckerMode){

            // ACTION_UP re-reads the color at the lift point only when a listener is set, and
            // ACTION_DOWN only calls onTouchStart, leaving the circle where it was.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    setSuckerCenter(x, y);
                    pickedColor = getPixelColor(x, y);
                    if (colorListener != null) {
                        colorListener.onColorChanged(pickedColor);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP://颜色确定
                    if (colorListener != null) {
                        pickedColor = getPixelColor(x, y);
                        colorListener.onColorSelected(pickedColor);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (colorListener != null) {
                        colorListener.onTouchStart();
                    }
                    break;

            }
        }else {
            // Every action, ACTION_DOWN and ACTION_UP included, adds a point and redraws the whole
            // current path onto its layer, so the stroke on the bitmap grows with each event.
            drawing = true;

            touchX = (int) x;
            touchY = (int) y;

            leftSide = getShowLeft();

            addPoint(new PointF(x,y));
            drawWithStatus(currentPath, drawStatus, pathPaint);
            //抬起时保存当前线条
            if(event.getAction() == MotionEvent.ACTION_UP){
                drawing = false;
                // The paint is copied so later setBrushInfo calls cannot alter a saved stroke;
                // currentPath is then replaced rather than reset, leaving the Path just handed to
                // DrawPath untouched.
                DrawPath newDrawPath=new DrawPath(currentPath, drawStatus, new Paint(pathPaint));
                // Strokes recorded here are in view pixels, the same units as the scaled entries
                // setNormalizationDrawPaths adds.
                finishedPaths.add(newDrawPath);
                //一个画笔完成后，重置当前线
                currentPath = new Path();
                //一个画笔完成后，重置点集合
                touchPoints.clear();
            }

            postInvalidate();
        }

        // Returning true for every action in both modes keeps the gesture's MOVE and UP events
        // coming to this view.
        return true;
    }

    /**←--------------------------------------绘制画笔的设置end**/


    public void initPaint() {
        // Defaults match the PEN_NORMAL branch of setBrushInfo: white, opaque, 20 pixels wide,
        // stroke style and SRC mode, so strokes made before any setBrushInfo call paint the mask.
        pathPaint = new Paint();

        // 设置画笔颜色
        pathPaint.setColor(brushColor);
        //设置画笔透明度
        pathPaint.setAlpha(brushAlpha);
        //设置画笔宽度
        pathPaint.setStrokeWidth(brushWidth);
        //抗锯齿
        pathPaint.setAntiAlias(true);
        //空心的
        pathPaint.setStyle(Paint.Style.STROKE);
        //path被连接后再链接mask
        pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    }

    /**
     * Allocates fresh mask and eraser layers at the background's size, then replays the cached
     * normalized strokes. That replay clears finishedPaths and any strokes drawn so far.
     */
    public void setBackgroundBitmap(Bitmap animateBackgroundBmp) {
        this.backgroundBitmap =animateBackgroundBmp;

        //初始化后绘制canvas/要在背景底图设置后才可操作
        maskBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);

        eraserBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        eraserCanvas = new Canvas(eraserBitmap);


        // Passing the cached list back in re-runs the scaling now that the background width is
        // known.
        setNormalizationDrawPaths(normalizedPaths);


        //底图设置后重新绘制才可操作位图
        invalidate();
    }

    /**
     * Only stores the bitmap; getDrawBitmap uses it from its next call, and the live layers in
     * onDraw are unaffected.
     */
    public void setMagnifierBitmap(Bitmap animateMagnifierBmp) {
        this.magnifierBitmap =animateMagnifierBmp;
    }

    //└--->根据文档恢复绘制ArrayList<DrawPath> finishedPaths
    /*DrawPath里存储的DrawStatus和Paint指与Document自定义Paint兼容统一，通过setXfermode自适应
    Path则有屏幕相关需要放大*/
    public void setNormalizationDrawPaths(ArrayList<DrawPath> paths) {
        //缓存下来，后面重新初始化再用来绘制
        normalizedPaths = paths;

        // Without a background, the list is only cached, and setBackgroundBitmap replays it later.
        if(backgroundBitmap != null){
            //清掉，等待重新绘制
            clearAll();

            // A null list still clears the layers but draws nothing.
            if(paths!=null) {
                for (DrawPath onePath : paths) {
                    Path scaledPath = new Path();

                    // 标准化的path按背景图宽度放大
                    Matrix scaleMatrix = new Matrix();
                    // Both axes are scaled by the width, so y is also a fraction of width: on a
                    // 1080-wide background, (0.5, 0.25) becomes (540, 270). This local matrix
                    // hides the field of the same name, which stays unchanged.
                    scaleMatrix.postScale(backgroundBitmap.getWidth(), backgroundBitmap.getWidth());
                    scaledPath.addPath(onePath.mPath, scaleMatrix);

                    // 画笔不变 笔粗需要随比例放大
                    Paint scaledPaint = new Paint(onePath.mPaint);
                    // Stroke width scales the same way: 0.02 times 1080 gives 21.6 pixels.
                    scaledPaint.setStrokeWidth(onePath.mPaint.getStrokeWidth() * backgroundBitmap.getWidth());

                    DrawPath newDrawPath = new DrawPath(scaledPath, onePath.mDrawStatus, scaledPaint);
                    finishedPaths.add(newDrawPath);
                }
                // Replays the rebuilt finishedPaths in order onto the freshly cleared layers.
                redrawAll();
            }
        }
    }

    //--------------------------------------
    public void setOnColorChangedListenner(ColorPickerView.OnColorChangedListener listener) {
        colorListener = listener;
    }


    /**
     * 吸色模式
     *
     * @param isSucker 是否吸色模式
     */
    public void setSucker(boolean isSucker) {
        // Entering picking mode rebuilds the sucker paint, button and color every time; leaving it
        // keeps them.
        this.suckerMode = isSucker;
        if(isSucker)
        {
            initSuckerTool();
        }
        invalidate();
    }

}
