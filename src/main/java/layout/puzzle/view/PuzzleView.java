/*
 * Lays out a photo collage as a custom RelativeLayout: each piece is a polygon given in fractions
 * of a dp base size, turned into a pixel Path, and shown as an image view inside an inner layer,
 * with an overlay view on top that carries the selection border. setPics must run before
 * setPathCoordinate, because setPathCoordinate calls initPieces, which sizes every per-piece array
 * from pieceCount and reads photos by index. One touch listener on the layer selects a piece,
 * zooms and pans its image through a matrix kept by fitPiece and applyMatrix, and after a 500 ms
 * hold swaps two pieces' photos and transforms. Edge icons let the user drag a shared edge, which
 * moves the corner points of every piece on that line and rebuilds all piece views through
 * refreshPieces.
 */
package layout.puzzle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.data.album.PhonePhoto;
import com.elrirel.data.puzzle_entity.Coordinates;
import com.elrirel.data.puzzle_entity.ImageItem;
import com.elrirel.data.puzzle_entity.RectEdge;
import com.elrirel.data.puzzle_entity.ePuzzleShape;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import layout.common.SafeImageView;
import layout.puzzle.PathGifImageView;

import app.util2.AppUtils;
import app.util2.CancelToken;

import display.ScreenUtil;

import gesture.RotateGestureDetector;

/**
 * Per-piece state is held in parallel arrays indexed by piece number, each of length pieceCount. A
 * drag-swap exchanges entries across several of these arrays at once, so a new per-piece array has
 * to be handled in that swap as well.
 */
public class PuzzleView extends RelativeLayout {
    /* ───────────────── 外部数据 ───────────────── */
    public Context context;
    /**
     * Piece outlines: each ImageItem holds its corner Coordinates as fractions of baseWidth and
     * baseHeight, plus the movable edges that get icons. The edge-drag handlers edit these
     * Coordinates objects in place, so this list is the live geometry.
     */
    public List<ImageItem> items;               // 拼图路径集合
    /**
     * Holds a private copy made in setPics. A drag-swap reorders it, so index i always names the
     * photo now shown in piece i.
     */
    public List<PhonePhoto> photos;            // 底图列表（长度==pieceCount）
    /**
     * Set from photos.size() in setPics. Every loop also indexes items up to this count, so items
     * must have at least as many entries as there are photos.
     */
    public int pieceCount;
    /* ───────────────── 绘制配置 ───────────────── */
    public ePuzzleShape shape;
    /**
     * Set by setPathCoordinate to 320×450 for Rectangle and 320×320 otherwise. Corner fractions
     * are multiplied by these values and then passed through dpToPx.
     */
    public int baseWidth, baseHeight;   // DP 基准尺寸
    /**
     * pivotX/pivotY give the pixel point inside the piece where the scaled image centre sits.
     * scales are kept relative to fitScales, the cover-fit scale. rotations are in degrees, and
     * the branches elsewhere only handle 0, 90, 180 and 270 after % 360.
     */
    public float[] pivotX, pivotY, rotations, scales, fitScales;
    /**
     * Only applyMatrix reads these flags; initPieces allocates them, so every piece starts
     * unflipped.
     */
    public boolean[] flippedHorizontally, flippedVertically; // 翻转状态
    //paths
    public Path[] piecePaths;           // 每块的像素路径
    /**
     * Set by a hit on ACTION_DOWN and cleared at the end of ACTION_UP. The pinch and focus-move
     * listeners change only pieces flagged here.
     */
    public boolean[] pieceSelected;     // 每块是否处于按下状态
    /* ------------ 2. 为每块准备实时变换矩阵 ------------ */
    public Matrix[] matrices;
    /**
     * Centring gap computed in setPics as (screen width − pixel base width) / 2; for example, a
     * 1080 px screen and a 960 px base give 60.
     */
    public int offsetX;
    /**
     * Integer pixel width and height of each path's bounding box, truncated from floats.
     * refreshPieces recomputes them after every edge step.
     */
    public MySize[] pieceSizes;
    /**
     * Intrinsic size of the loaded drawable. It stays null until setPieceDrawable runs, and
     * fitPiece and applyMatrix return early while it is null.
     */
    public MySize[] imageSizes;
    /**
     * The alpha byte is zero, so the layer and piece backgrounds painted with this colour are
     * fully transparent.
     */
    public int backgroundColor = 0x00FFFFFF;
    /**
     * Kept so that views rebuilt by refreshPieces and by the drag-end path can be given their
     * image again without reloading it.
     */
    public Drawable[] drawables;
    /**
     * Entries are replaced with new instances at the end of a drag and on every edge step, so
     * outside code should not hold on to them.
     */
    public PathGifImageView[] pieceViews;
    /**
     * Each overlay has the same translation and unrotated size as its piece and is added after it,
     * so it sits above the piece. Only the selected piece's overlay gets the border background.
     */
    public PathGifImageView[] overlayViews;
    /**
     * The selected piece. The edge handlers, layoutFlipIcons and getSelectUrl all read their piece
     * from this value.
     */
    public int activeIndex = 0;
    /**
     * Created in initPieces and null before that; it holds the piece views, the overlays and the
     * edge icons.
     */
    public RelativeLayout layerView;
    /**
     * The gesture detectors are built here so the layer touch listener can feed them; they call
     * back into ScaleListener and RotateListener.
     */
    public PuzzleView(Context context){
        super(context);
        this.context = context;
        scaleDetector  = new ScaleGestureDetector(getContext(), new ScaleListener());
        rotateDetector = new RotateGestureDetector(getContext(), new RotateListener());
    }

    /**
     * Rebuilds the edge icons for piece i. Any previous icons are removed from the layer, then a
     * new icon is made for each movable edge of type top, bottom, left or right and centred on
     * that edge's midpoint. selectPiece calls this, so changing the selection swaps the icon set.
     * If the piece's move edges are null, nothing happens and the old icons stay in place.
     */
    public void showEdgeIcons(final int i){
        moveEdges = items.get(i).getMoveEdges();
        if(moveEdges!=null) {
            // removeViewInLayout skips the layout request and invalidate that removeView would
            // make; the addView calls below request layout anyway.
            if(topFlipIcon!=null)
                layerView.removeViewInLayout(topFlipIcon);
            if(bottomFlipIcon!=null)
                layerView.removeViewInLayout(bottomFlipIcon);
            if(leftFlipIcon!=null)
                layerView.removeViewInLayout(leftFlipIcon);
            if(rightFlipIcon!=null)
                layerView.removeViewInLayout(rightFlipIcon);

            // Edge types are matched by exact string, and any other type gets no icon.
            for (RectEdge edge : moveEdges) {

                if (edge.getEdgetype().equals("top")) {
                    topFlipIcon = new SafeImageView(getContext());
                    topFlipIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    topFlipIcon.setImageResource(R.drawable.updown_flip);
                    // Not being clickable does not block the touch listener. The listener returns
                    // true for every event, so the icon still receives the whole gesture.
                    topFlipIcon.setClickable(false);
                    layerView.addView(topFlipIcon);
                    //在此视图中添加一个视图。
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(flipIconSize), dpToPx(flipIconSize));
                    //创建子视图的新属性，
                    float x1 = edge.point1.getX();
                    float y1 = edge.point1.getY();
                    float x2 = edge.point2.getX();
                    float y2 = edge.point2.getY();
                    // The midpoint is converted to pixels, then half the icon size is subtracted
                    // to centre it. For example, an edge from (0, 0.5) to (1, 0.5) on a 320×450
                    // base puts the icon's top-left at 145 dp and 210 dp, both converted to px.
                    topFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2 * this.baseWidth) - dpToPx(flipIconSize / 2f));
                    //设置视图的水平位置
                    topFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2 * this.baseHeight) - dpToPx(flipIconSize / 2f));
                    topFlipIcon.setVisibility(VISIBLE);

                    // Size comes from the params, a square flipIconSize dp on each side; position
                    // comes only from the translation, because no RelativeLayout rules are set and
                    // the icon starts at the layer's top-left.
                    topFlipIcon.setLayoutParams(params);
                    topFlipIcon.setOnTouchListener(topEdgeTouchListener);
                }
                if (edge.getEdgetype().equals("bottom")) {
                    bottomFlipIcon = new SafeImageView(getContext());
                    bottomFlipIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    bottomFlipIcon.setImageResource(R.drawable.updown_flip);
                    bottomFlipIcon.setClickable(false);
                    layerView.addView(bottomFlipIcon);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(flipIconSize), dpToPx(flipIconSize));

                    float x1 = edge.point1.getX();
                    float y1 = edge.point1.getY();
                    float x2 = edge.point2.getX();
                    float y2 = edge.point2.getY();
                    bottomFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2.0f * baseWidth) - dpToPx(flipIconSize / 2f));
                    bottomFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2.0f * baseHeight) - dpToPx(flipIconSize / 2f));
                    bottomFlipIcon.setVisibility(VISIBLE);

                    bottomFlipIcon.setLayoutParams(params);
                    bottomFlipIcon.setOnTouchListener(bottomEdgeTouchListener);
                }
                if (edge.getEdgetype().equals("left")) {
                    leftFlipIcon = new SafeImageView(getContext());
                    leftFlipIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Vertical edges use the leftright_flip image and horizontal edges use
                    // updown_flip.
                    leftFlipIcon.setImageResource(R.drawable.leftright_flip);
                    leftFlipIcon.setClickable(false);
                    layerView.addView(leftFlipIcon);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(flipIconSize), dpToPx(flipIconSize));

                    float x1 = edge.point1.getX();
                    float y1 = edge.point1.getY();
                    float x2 = edge.point2.getX();
                    float y2 = edge.point2.getY();
                    leftFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2.0f * baseWidth) - dpToPx(flipIconSize / 2f));
                    leftFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2.0f * baseHeight) - dpToPx(flipIconSize / 2f));
                    leftFlipIcon.setVisibility(VISIBLE);

                    leftFlipIcon.setLayoutParams(params);
                    leftFlipIcon.setOnTouchListener(leftEdgeTouchListener);
                }
                if (edge.getEdgetype().equals("right")) {
                    rightFlipIcon = new SafeImageView(getContext());
                    rightFlipIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    rightFlipIcon.setImageResource(R.drawable.leftright_flip);
                    rightFlipIcon.setClickable(false);
                    layerView.addView(rightFlipIcon);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(flipIconSize), dpToPx(flipIconSize));

                    float x1 = edge.point1.getX();
                    float y1 = edge.point1.getY();
                    float x2 = edge.point2.getX();
                    float y2 = edge.point2.getY();
                    rightFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2.0f * baseWidth) - dpToPx(flipIconSize / 2f));
                    rightFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2.0f * baseHeight) - dpToPx(flipIconSize / 2f));
                    rightFlipIcon.setVisibility(VISIBLE);

                    rightFlipIcon.setLayoutParams(params);
                    rightFlipIcon.setOnTouchListener(rightEdgeTouchListener);
                }
            }
        }
    }

    /* ───────────────── 触摸状态 ───────────────── */
    public float lastX, lastY, touchX, touchY;
    /**
     * Indices of the pieces under the finger at down and at up. The hit loops assign them only on
     * a hit, so a touch outside every outline leaves the previous values in place.
     */
    public int downIndex,upIndex;

    /* ───────────────── 手势 ───────────────── */
    /* 长按计时 */
    public Timer longPressTimer;
    /**
     * Written by the long-press Timer's background thread and reset to false at the end of
     * ACTION_UP. While true, a move drags the whole view and the pinch and pan listeners do
     * nothing.
     */
    public boolean dragMode = false;

    /**
     * Cancelling and then nulling the timer lets down, up, cancel and move all call this without
     * checks. Once the task has already run, cancelling does not undo dragMode.
     */
    private void cancelLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
    }

    /* ---------- 工具 ---------- */
    public final boolean pathContainsPoint(Path p, float x, float y) {
        // Hit testing uses the path's outline, clipped to its bounding box, and truncates to int.
        RectF r = new RectF();
        // Exact bounds give the tight box; floor and ceil widen it to whole pixels so the clip
        // region never cuts into the path.
        p.computeBounds(r, true);
        Region region = new Region();
        region.setPath(p, new Region((int) Math.floor(r.left), (int) Math.floor(r.top), (int) Math.ceil(r.right), (int) Math.ceil(r.bottom)));
        // Touch positions are truncated, so 159.9 is tested as pixel 159.
        return region.contains((int)x, (int)y);
    }

    /**
     * Every path point and view position passes through this conversion, and it returns an int, so
     * callers get whole pixels.
     */
    public final int dpToPx(float dp) {
        return AppUtils.dp2px(dp, getContext());
    }
    /*拉伸编辑时相关点*/
    public Coordinates topEdgeStart = new Coordinates();
    /**
     * Each start/end pair holds the ends of the line being dragged. The pair is copied from the
     * touched edge on ACTION_DOWN, widened by alignHorizontalEdge or alignVerticalEdge, and
     * shifted on each ACTION_MOVE.
     */
    public Coordinates topEdgeEnd = new Coordinates();
    public Coordinates bottomEdgeStart = new Coordinates();
    public Coordinates bottomEdgeEnd = new Coordinates();
    public Coordinates leftEdgeStart = new Coordinates();
    public Coordinates leftEdgeEnd = new Coordinates();
    public Coordinates rightEdgeStart = new Coordinates();
    public Coordinates rightEdgeEnd = new Coordinates();
    /**
     * Holds references to the Coordinates objects inside items, not copies, so shifting them
     * reshapes the pieces directly.
     */
    public List<Coordinates> linkedPoints = new ArrayList<Coordinates>();
    /**
     * Pieces that have a move edge equal to one of the overlapping same-line edges. The align
     * methods fill this list, and the collect and limit methods read it.
     */
    public List<ImageItem> edgeItems = new ArrayList<ImageItem>();

    /**
     * Neighbours of the dragged line, sorted by which corner lies on the line: corner 0 goes to
     * top and left, corner 1 to right, corner 2 to bottom.
     */
    public List<ImageItem> bottomItems = new ArrayList<ImageItem>();
    public List<ImageItem> topItems = new ArrayList<ImageItem>();
    public List<ImageItem> rightItems = new ArrayList<ImageItem>();
    public List<ImageItem> leftItems = new ArrayList<ImageItem>();
    /**
     * Smallest neighbour height (top/bottom) or width (left/right) as a fraction of the base size.
     * The value resets to 1.0, the full extent, before each computation, so it stays 1.0 when a
     * list is empty.
     */
    public float bottomLimit = 1.0f;
    public float topLimit = 1.0f;
    public float rightLimit = 1.0f;
    public float leftLimit = 1.0f;
    /**
     * Grows the segment coords1–coords2 to cover every edge in sameEdges that overlaps it along x,
     * and repeats until a pass leaves both ends unchanged, so chains of overlapping edges merge.
     * Example: a segment 0.0–0.5 with edges 0.0–0.5 and 0.4–1.0 becomes 0.0–1.0 in one pass, and
     * the next pass returns. Each pass clears and refills edgeItems. The segment only grows, so
     * the final pass collects every piece with an overlapping edge.
     */
    public void alignHorizontalEdge(Coordinates coords1, Coordinates coords2, List<RectEdge> sameEdges){

        edgeItems.clear();
        Coordinates lastCoords1 = new Coordinates();
        Coordinates lastCoords2 = new Coordinates();
        lastCoords1.setX(coords1.getX());
        lastCoords1.setY(coords1.getY());
        lastCoords2.setX(coords2.getX());
        lastCoords2.setY(coords2.getY());

        for(RectEdge edge:sameEdges){
            boolean flag = false;

            // Strict overlap test: segments that only meet at an endpoint, such as 0.0–0.5 and
            // 0.5–1.0, count as disjoint and are not merged.
            if(Math.max(edge.point1.getX(),edge.point2.getX())<=Math.min(coords1.getX(),coords2.getX())||Math.max(coords1.getX(),coords2.getX())<=Math.min(edge.point1.getX(),edge.point2.getX()))
                flag = false;
            else
                flag = true;

            if(flag){
                //把拉伸所涉及到的块先收集起来
                for(int j = 0;j<pieceCount;j++){
                    // A piece is added once for each of its move edges that RectEdge.equals
                    // matches.
                    List<RectEdge> moves = items.get(j).getMoveEdges();
                    for(RectEdge tmp:moves){
                        if(edge.equals(tmp)){
                            edgeItems.add(items.get(j));
                        }
                    }
                }

                // The new span is the union of both x ranges, and both ends take edge.point1's y.
                // Writing the minimum into coords1 keeps coords1 as the lesser end, which
                // collectMovablePoints' box test relies on.
                float newx1 = Math.min(Math.min(edge.point1.getX(),edge.point2.getX()), Math.min(coords1.getX(),coords2.getX()));
                float newx2 = Math.max(Math.max(edge.point1.getX(),edge.point2.getX()), Math.max(coords1.getX(),coords2.getX()));
                coords1.setX(newx1);
                coords1.setY(edge.point1.getY());
                coords2.setX(newx2);
                coords2.setY(edge.point1.getY());
            }
        }

        // Coordinates.equals decides when the fixed point has been reached; the second test also
        // accepts ends that came back in swapped order.
        if((lastCoords1.equals(coords1)&&lastCoords2.equals(coords2))||(lastCoords1.equals(coords2)&&lastCoords2.equals(coords1))){
            return ;
        }
        else{
            alignHorizontalEdge(coords1 ,coords2,sameEdges);
        }
    }

    /**
     * Same procedure as alignHorizontalEdge along y: merges overlapping vertical edges until the
     * segment stops changing, puts the smaller y in coords1, and sets both ends to edge.point1's
     * x.
     */
    public void alignVerticalEdge(Coordinates coords1, Coordinates coords2, List<RectEdge> sameEdges){
        edgeItems.clear();
        Coordinates lastCoords1 = new Coordinates();
        Coordinates lastCoords2 = new Coordinates();
        lastCoords1.setX(coords1.getX());
        lastCoords1.setY(coords1.getY());
        lastCoords2.setX(coords2.getX());
        lastCoords2.setY(coords2.getY());

        for(RectEdge edge:sameEdges){
            boolean flag = false;

            // Here too, edges that only touch at an endpoint do not overlap.
            if(Math.max(edge.point1.getY(),edge.point2.getY())<=Math.min(coords1.getY(),coords2.getY())||Math.max(coords1.getY(),coords2.getY())<=Math.min(edge.point1.getY(),edge.point2.getY()))
                flag = false;
            else
                flag = true;

            if(flag){
                //把拉伸所涉及到的块先收集起来
                for(int j = 0;j<pieceCount;j++){
                    List<RectEdge> moves = items.get(j).getMoveEdges();
                    for(RectEdge tmp:moves){
                        if(edge.equals(tmp)){
                            edgeItems.add(items.get(j));
                        }
                    }
                }

                float newy1 = Math.min(Math.min(edge.point1.getY(),edge.point2.getY()), Math.min(coords1.getY(),coords2.getY()));
                float newy2 = Math.max(Math.max(edge.point1.getY(),edge.point2.getY()), Math.max(coords1.getY(),coords2.getY()));
                coords1.setX(edge.point1.getX());
                coords1.setY(newy1);
                coords2.setX(edge.point1.getX());
                coords2.setY(newy2);
            }
        }

        if((lastCoords1.equals(coords1)&&lastCoords2.equals(coords2))||(lastCoords1.equals(coords2)&&lastCoords2.equals(coords1))){
            return ;
        }
        else{
            alignVerticalEdge(coords1 ,coords2,sameEdges);
        }

    }

    /**
     * Sorts each piece in edgeItems by which of its corners passes RectEdge.check3PointSameOnLine
     * against the dragged vertical line: corner 0 puts it in leftItems and corner 1 in rightItems,
     * and other corners are ignored. A piece can land in both lists if both corners qualify.
     */
    public void collectHorizontalNeighbors(Coordinates coords1,Coordinates coords2){
        leftItems.clear();
        rightItems.clear();
        for(int i=0;i<edgeItems.size();i++){
            for(int j=0;j<edgeItems.get(i).getCoordinates().size();j++){
                // Corner indices 0 and 1 are read here as sharing a row, the same pairing
                // computeHorizontalLimits uses when it takes corner 1 x minus corner 0 x as a
                // width.
                if(RectEdge.check3PointSameOnLine(coords1,coords2,edgeItems.get(i).getCoordinates().get(j))){
                    if(j==0){
                        leftItems.add(edgeItems.get(i));
                    }else if(j==1){
                        rightItems.add(edgeItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * The vertical-edge counterpart: corner 0 on the line goes to topItems and corner 2 to
     * bottomItems.
     */
    public void collectVerticalNeighbors(Coordinates coords1,Coordinates coords2){
        bottomItems.clear();
        topItems.clear();
        for(int i=0;i<edgeItems.size();i++){
            for(int j=0;j<edgeItems.get(i).getCoordinates().size();j++){
                if(RectEdge.check3PointSameOnLine(coords1,coords2,edgeItems.get(i).getCoordinates().get(j))){
                    if(j==0){
                        topItems.add(edgeItems.get(i));
                    }else if(j==2){
                        bottomItems.add(edgeItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * Sets topLimit to the smallest height, corner 3 y minus corner 0 y, among topItems, and sets
     * bottomLimit the same way for bottomItems, both capped at 1.0. Example: top pieces 0.5 and
     * 0.3 tall give topLimit 0.3, and with no pieces it stays 1.0. The handlers call this on every
     * move from the current corners, so the bound already reflects earlier steps.
     */
    public void computeVerticalLimits(Coordinates coords1,Coordinates coords2){
        bottomLimit = 1.0f;
        topLimit = 1.0f;
        collectVerticalNeighbors(coords1, coords2);
        float[] btmItems = new float[bottomItems.size()];
        float[] tpItems = new float[topItems.size()];

        for(int i=0;i<bottomItems.size();i++){
            // Corner 3 is read as lying below corner 0, so this difference is the piece's height
            // as a fraction of baseHeight.
            btmItems[i] = bottomItems.get(i).getCoordinates().get(3).getY() - bottomItems.get(i).getCoordinates().get(0).getY();
        }
        for(int i=0;i<topItems.size();i++){
            tpItems[i] = topItems.get(i).getCoordinates().get(3).getY() - topItems.get(i).getCoordinates().get(0).getY();
        }

        // A running minimum that starts from the 1.0 reset, so only heights below 1.0 lower the
        // limit.
        for(int i=0;i<btmItems.length;i++){
            if(btmItems[i]<bottomLimit)
                bottomLimit = btmItems[i];
        }

        for(int i=0;i<tpItems.length;i++){
            if(tpItems[i]<topLimit)
                topLimit = tpItems[i];
        }
    }
    /**
     * Same as computeVerticalLimits along x: rightLimit and leftLimit become the smallest widths,
     * corner 1 x minus corner 0 x, of rightItems and leftItems.
     */
    public void computeHorizontalLimits(Coordinates coords1,Coordinates coords2){
        rightLimit = 1.0f;
        leftLimit = 1.0f;
        collectHorizontalNeighbors(coords1, coords2);
        float[] rItems = new float[rightItems.size()];
        float[] lItems = new float[leftItems.size()];

        for(int i=0;i<rightItems.size();i++){
            // For example, corners at x 0.25 and 0.75 give a width of 0.5.
            rItems[i] = rightItems.get(i).getCoordinates().get(1).getX() - rightItems.get(i).getCoordinates().get(0).getX();
        }
        for(int i=0;i<leftItems.size();i++){
            lItems[i] = leftItems.get(i).getCoordinates().get(1).getX() - leftItems.get(i).getCoordinates().get(0).getX();
        }

        for(int i=0;i<rItems.length;i++){
            if(rItems[i]<rightLimit)
                rightLimit = rItems[i];
        }

        for(int i=0;i<lItems.length;i++){
            if(lItems[i]<leftLimit)
                leftLimit = lItems[i];
        }
    }


    /**
     * Gathers the Coordinates objects the drag will move: every corner and every move-edge
     * endpoint of the pieces in edgeItems that pass check3PointSameOnLine against coords1–coords2
     * and fall inside their inclusive x/y box. Refilled on each move because the line shifts after
     * every step.
     */
    public void collectMovablePoints(Coordinates coords1,Coordinates coords2){
        linkedPoints.clear();
        for(int i=0;i<edgeItems.size();i++){
            for(int j=0;j<edgeItems.get(i).getCoordinates().size();j++){
                Coordinates coord = edgeItems.get(i).getCoordinates().get(j);
                // The box test expects coords1 to be the lesser end on both axes, which the align
                // methods arrange whenever they merge an edge.
                if(RectEdge.check3PointSameOnLine(coords1,coords2,coord)&&coord.getX()>=coords1.getX()&&coord.getX()<=coords2.getX()&&coord.getY()>=coords1.getY()&&coord.getY()<=coords2.getY()){
                    linkedPoints.add(coord);
                }
            }
            for(int j=0;j<edgeItems.get(i).getMoveEdges().size();j++){
                RectEdge edge = edgeItems.get(i).getMoveEdges().get(j);
                if(RectEdge.check3PointSameOnLine(coords1,coords2,edge.point1)&&edge.point1.getX()>=coords1.getX()&&edge.point1.getX()<=coords2.getX()&&edge.point1.getY()>=coords1.getY()&&edge.point1.getY()<=coords2.getY()){
                    linkedPoints.add(edge.point1);
                }
                if(RectEdge.check3PointSameOnLine(coords1,coords2,edge.point2)&&edge.point2.getX()>=coords1.getX()&&edge.point2.getX()<=coords2.getX()&&edge.point2.getY()>=coords1.getY()&&edge.point2.getY()<=coords2.getY()){
                    linkedPoints.add(edge.point2);
                }
            }
        }
    }

    /**
     * Size in dp of each square edge icon; half of it is subtracted from the midpoint to centre
     * the icon.
     */
    public int flipIconSize= 30;
    /**
     * These stay null until showEdgeIcons creates them. layoutFlipIcons dereferences them without
     * checks for each edge type that the active piece has.
     */
    public ImageView topFlipIcon;
    public ImageView bottomFlipIcon;
    public ImageView leftFlipIcon;
    public ImageView rightFlipIcon;
    /**
     * Shared scratch field: showEdgeIcons, layoutFlipIcons and every edge handler's ACTION_DOWN
     * overwrite it with a piece's move edges.
     */
    public List<RectEdge> moveEdges;
    /**
     * Builds all per-piece state from items, photos and pieceCount. It allocates the parallel
     * arrays, converts each outline into a pixel Path, creates layerView and adds it to this view,
     * then for each piece adds an image view and an overlay at corner 0, sized to the path's
     * bounding box, and starts loading its photo. It ends by attaching the layer touch listener
     * and selecting activeIndex. Scales stay 0 until each drawable arrives.
     */
    public final void initPieces() {
        /* 1. 把坐标点转为绝对像素路径 */

        piecePaths   = new Path[pieceCount];
        for (int i=0;i<pieceCount;i++) piecePaths[i] = new Path();
        pieceSelected         = new boolean[pieceCount];
        flippedHorizontally = new boolean[pieceCount];
        flippedVertically = new boolean[pieceCount];
        matrices        = new Matrix[pieceCount];
        pieceViews        = new PathGifImageView[pieceCount];
        overlayViews        = new PathGifImageView[pieceCount];
        pivotX             = new float[pieceCount];
        pivotY             = new float[pieceCount];
        rotations          = new float[pieceCount];
        fitScales          = new float[pieceCount];
        scales          = new float[pieceCount];
        imageSizes = new MySize[pieceCount];
        drawables = new Drawable[pieceCount];
        pieceSizes  = new MySize[pieceCount];
        for(int i =0;i<pieceCount;i++){
            int coordinatesSize = items.get(i).getCoordinates().size();
            for(int j=0;j<coordinatesSize;j++){
                Coordinates coord = items.get(i).getCoordinates().get(j);
                float x = coord.getX();
                float y = coord.getY();
                if(j==0){
                    // For example, a corner at (0.5, 0.25) on a 320×450 base goes to dpToPx(160),
                    // dpToPx(112.5).
                    piecePaths[i].moveTo(dpToPx(x * baseWidth), dpToPx(y * baseHeight));
                }else{
                    piecePaths[i].lineTo(dpToPx(x * baseWidth), dpToPx(y * baseHeight));
                }
            }
            // close() joins the last corner back to the first, so the outline does not need to
            // repeat its starting point.
            piecePaths[i].close();
        }
        layerView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layerView.setBackgroundColor(backgroundColor);
        // Children are clipped to their own bounds when drawn, so a zoomed image never spills past
        // its piece's rectangle.
        layerView.setClipChildren(true);
        layerView.setId(R.id.mLayerid);
        layerView.setLayoutParams(layerParams);
        layerView.setClickable(true);
        addView(layerView);

        for(int i =0;i<pieceCount;i++) {
            RectF bounds = new RectF();
            // For an outline made only of moveTo and lineTo, the approximate bounds (control
            // points) equal the exact bounds, because the control points are the corners.
            piecePaths[i].computeBounds(bounds, false);
            // 获得该 path 的宽度和高度
            float pieceWidth = bounds.right - bounds.left;
            float pieceHeight = bounds.bottom - bounds.top;
            // The int cast truncates, so a 213.7 px width becomes 213.
            pieceSizes[i] = new MySize((int) pieceWidth, (int) pieceHeight);

            //设置子视图的属性
            RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams((int) pieceWidth, (int) pieceHeight);
            //设置子视图的属性
            RelativeLayout.LayoutParams paramsMask = new RelativeLayout.LayoutParams((int) pieceWidth, (int) pieceHeight);


            if (matrices[i] == null) {
                matrices[i] = new Matrix();
            }
            // The view's top-left is placed at corner 0 and the view is sized to the path's
            // bounding box, so corner 0 is expected to be the outline's top-left vertex.
            float x = items.get(i).getCoordinates().get(0).getX();
            float y = items.get(i).getCoordinates().get(0).getY();
            pieceViews[i] = new PathGifImageView(context);
            pieceViews[i].setBackgroundColor(backgroundColor);
            overlayViews[i] = new PathGifImageView(context);
            pieceViews[i].setTranslationX(dpToPx(x * baseWidth));
            //设置子视图的位置
            pieceViews[i].setTranslationY(dpToPx(y * baseHeight));
            overlayViews[i].setTranslationX(dpToPx(x * baseWidth));
            //设置子视图的位置
            overlayViews[i].setTranslationY(dpToPx(y * baseHeight));


            pieceViews[i].setLayoutParams(paramsView);
            overlayViews[i].setLayoutParams(paramsMask);
            // The overlay is added after the piece view, so it is drawn on top and its border
            // stays visible over the image.
            layerView.addView(pieceViews[i]);
            layerView.addView(overlayViews[i]);
            // photos must have at least pieceCount entries, which holds when pieceCount comes from
            // setPics.
            final String uriStr = photos.get(i).getPhotoUri();
            // Remote URIs load asynchronously through the callback below; other URIs load
            // synchronously in the else branch.
            if (EmojiDataLayer.isRemoteUri(uriStr)) {
                final PhonePhoto photo = photos.get(i);
                // A remote load calls back later. By then the photo may sit in a different piece
                // if pieces were swapped, so its current index is looked up.
                MyImageManage.getInstance().fetchImage(
                        uriStr,
                        CancelToken.DEFAULT,
                        new MyImageManage.ImageLoadListener() {
                            @Override public void onProgress(String url, float progress) {
                            }
                            @Override public void onFinish(String url, String filePath, Drawable drawable) {
                                // The photo is found by identity, so a copy of the same photo
                                // would not match.
                                int index = -1;
                                for (int k = 0; k < photos.size(); k++) {
                                    if (photos.get(k) == photo) { index = k; break; }
                                }
                                // A null drawable, or a photo no longer in the list, means the
                                // result is dropped and the piece stays empty.
                                if (drawable != null && index >= 0) {
                                    setPieceDrawable(index, drawable);
                                }
                            }
                            @Override public void onFailed(String url, Exception e, Drawable errorDrawable) {
                            }
                        });
            } else {
                // A null result leaves imageSizes[i] null, so fitPiece and applyMatrix skip this
                // piece.
                Drawable drawable = MyImageManage.loadDrawable(uriStr);
                if (drawable != null) {
                    setPieceDrawable(i, drawable);
                }
            }
        }

        layerView.setOnTouchListener(layerTouchListener);
        // Highlights the starting piece and creates its edge icons.
        selectPiece(activeIndex);
    }

    /* ---------- onDraw ---------- */
    public final void drawPieces(Canvas canvas, Paint p) {
        // Each piece is drawn between save and restore, so any clip or transform set while drawing
        // one piece does not carry into the next.
        for (int i=0;i<pieceCount;i++) {
            canvas.save();
            drawPieceOverlay(canvas, p, i);
            canvas.restore();
        }
    }
    public final void drawPieceOverlay(Canvas canvas, Paint p, int i){
    }

    /* ───────────────── 触摸事件 ───────────────── */
    public OnTouchListener layerTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // View-relative coordinates from layerView, the same pixel space the piece paths were
            // built in.
            touchX = e.getX();
            touchY = e.getY();

            // (1) 双指手势先分发
            rotateDetector.onTouchEvent(e);
            // Both detectors see every event before the switch. Their callbacks change only pieces
            // flagged in pieceSelected, and ACTION_MOVE then applies the result through
            // applyMatrix.
            scaleDetector .onTouchEvent(e);   // 缩放

            // getAction is used rather than getActionMasked, so a second finger's down and up
            // events match no case and only reach the detectors.
            switch (e.getAction()) {

                /* ---------- 手指刚落 ---------- */
                case MotionEvent.ACTION_DOWN:
                    lastX = touchX;
                    lastY = touchY;

                    // 启动长按计时 (500 ms)
                    cancelLongPressTimer();
                    longPressTimer = new Timer();
                    // After 500 ms this runs on the Timer's own thread, unless ACTION_UP,
                    // ACTION_CANCEL or a move over 10 px cancels it first.
                    longPressTimer.schedule(new TimerTask() {
                        @Override public void run() {
                            dragMode = true;                     // 进入拖拽模式
                            // Vibrates 50 ms for each piece still flagged as selected; a down that
                            // hit no piece enters drag mode without a vibration.
                            for (int i = 0; i < pieceCount; i++) {
                                if (pieceSelected[i]) {
                                    ((Vibrator) getContext()
                                           .getSystemService(Context.VIBRATOR_SERVICE))
                                            .vibrate(50);
                                }
                            }
                        }
                    }, 500);

                    // ---- 点击命中检测：单选 ----
                    for (int i = 0; i < pieceCount; i++) {
                        // The first hit in index order wins, so where outlines overlap the lower
                        // index is chosen. A down outside every outline selects nothing and leaves
                        // downIndex and activeIndex unchanged.
                        if (pathContainsPoint(piecePaths[i], touchX, touchY)) {
                            pieceSelected[i] = true;
                            downIndex = i;

                            activeIndex = i;
                            // Selecting also rebuilds the edge icons for the newly active piece.
                            selectPiece(activeIndex);
                            break;
                        }
                    }
                    break;

                /* ---------- 手指抬起 ---------- */
                case MotionEvent.ACTION_UP:

                    // 取消长按计时
                    cancelLongPressTimer();
                    // Restores the opacity of any view that translateView made translucent during
                    // a drag.
                    for(int j =0;j<pieceCount;j++){
                        // View alpha is a float from 0 to 1. Passing 255 is far above 1, so
                        // it reads as fully opaque.
                        pieceViews[j].setAlpha(255);
                    }
                    // 命中检测
                    for (int i = 0; i < pieceCount; i++) {
                        // Hit test at the lift position; upIndex becomes the piece under the
                        // finger.
                        if (pathContainsPoint(piecePaths[i], touchX, touchY)) {
                            pieceSelected[i] = true;
                            upIndex = i;

                                // activeIndex follows the drop target only in drag mode; a plain
                                // tap keeps the piece chosen on down.
                                if (dragMode) {
                                    activeIndex = i;
                                }

                            break;
                        }
                    }
                    // A swap needs both a completed long press and a lift over a different piece.
                    // Example: hold on piece 0 and drop on piece 2, and the photos, drawables,
                    // matrices, scales, pivots, image sizes and rotations of 0 and 2 trade places,
                    // while the outlines stay where they are.
                    if (downIndex!=upIndex&&dragMode) {
                        PhonePhoto temp= new PhonePhoto();
                        temp = photos.get(downIndex);
                        photos.set(downIndex, photos.get(upIndex));
                        photos.set(upIndex, temp);

                        Drawable tmp = drawables[downIndex];
                        drawables[downIndex] = drawables[upIndex];
                        drawables[upIndex] = tmp;

                        Matrix t = matrices[downIndex];
                        matrices[downIndex] = matrices[upIndex];
                        matrices[upIndex] = t;


                        float ts = scales[downIndex];
                        scales[downIndex] = scales[upIndex];
                        scales[upIndex] = ts;

                        float tp = pivotX[downIndex];
                        pivotX[downIndex] = pivotX[upIndex];
                        pivotX[upIndex] = tp;

                        MySize tmpS = imageSizes[downIndex];
                        imageSizes[downIndex] = imageSizes[upIndex];
                        imageSizes[upIndex] = tmpS;

                        float tp1 = pivotY[downIndex];
                        pivotY[downIndex] = pivotY[upIndex];
                        pivotY[upIndex] = tp1;

                        float tr = rotations[downIndex];
                        rotations[downIndex] = rotations[upIndex];
                        rotations[upIndex] = tr;
                    }
                    // Drag mode rebuilds every image view even when nothing was swapped, because
                    // translateView has moved the dragged view away from its slot. removeAllViews
                    // also drops the edge icons; selectPiece at the end adds them back.
                    if (dragMode) {
                        layerView.removeAllViews();
                        for (int i = 0; i < pieceCount; i++) {
                            // With the view pivot at (0,0), rotation turns the view about its
                            // top-left corner. activeX and activeY shift it back over the piece's
                            // box. Example at 90°: an h×w view of a w×h piece turns clockwise into
                            // x ∈ [−w, 0], so it is shifted right by w.
                            int activeX = 0;
                            int activeY = 0;
                            //设置子视图的属性
                            RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);

                            float x = items.get(i).getCoordinates().get(0).getX();
                            float y = items.get(i).getCoordinates().get(0).getY();
                            pieceViews[i] = new PathGifImageView(context);
                            pieceViews[i].setBackgroundColor(backgroundColor);

                            pieceViews[i].setScaleType(ImageView.ScaleType.MATRIX);    // 必设
                            pieceViews[i].setPivotX(0f);
                            pieceViews[i].setPivotY(0f);
                            pieceViews[i].setRotation(rotations[i]);

                            // Only exact values 0, 90, 180 and 270 after % 360 are handled. Any
                            // other angle, including a negative one such as −90, keeps the first
                            // params with no shift.
                            if(rotations[i]%360 == 90){
                                activeX = pieceSizes[i].width;
                                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].height, pieceSizes[i].width);
                            }else if(rotations[i]%360 == 180){
                                activeX = pieceSizes[i].width;
                                activeY = pieceSizes[i].height;
                                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);
                            }else if(rotations[i]%360 == 270){
                                activeX = 0;
                                activeY = pieceSizes[i].height;
                                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].height, pieceSizes[i].width);
                            }else if(rotations[i]%360 == 0){
                                activeX = 0;
                                activeY = 0;
                                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);
                            }
                            pieceViews[i].setTranslationX(dpToPx(x * baseWidth)+activeX);
                            //设置子视图的位置
                            pieceViews[i].setTranslationY(dpToPx(y * baseHeight)+activeY);
                            pieceViews[i].setImageDrawable(drawables[i]);
                            pieceViews[i].setLayoutParams(paramsView);

                            layerView.addView(pieceViews[i]);
                            // Overlays are reused rather than recreated here; adding them after
                            // the piece views keeps them on top.
                            layerView.addView(overlayViews[i]);

                            // Keeps the user's zoom, but re-clamps it and the pivot against this
                            // slot's size and the image now placed in it.
                            fitPiece(i, false);
                            applyMatrix(i);
                        }
                        // Uses upIndex, which keeps its previous value if the lift landed outside
                        // every piece.
                        selectPiece(upIndex);
                    }


                    // 清除所有 pieceSelected
                    for (int i = 0; i < pieceCount; i++) {
                        // Every selected piece is re-fitted and unflagged, so pinch and pan stop
                        // affecting it until the next down hits it.
                        if (pieceSelected[i]) {
                            // Clamps the zoom into [fit, 4 × fit]. The pinch listener allows down
                            // to 0.5 × fit while pinching, so a zoom of 0.7 with a fit of 1.2
                            // snaps back to 1.2 on release.
                            fitPiece(i,false);
                            applyMatrix(i);
                            pieceSelected[i] = false;
                        }
                    }
                    // Drag mode lasts only until the finger lifts.
                    dragMode = false;
                    break;

                // A cancel only stops the timer; pieceSelected and dragMode keep their values.
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPressTimer();
                    break;

                /* ---------- 手指移动 ---------- */
                case MotionEvent.ACTION_MOVE:
                    float dx = touchX - lastX;
                    float dy = touchY - lastY;

                    // The threshold applies between consecutive events because lastX and lastY
                    // update every move, so a slow creep of under 10 px per event does not cancel
                    // the long press.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        cancelLongPressTimer();
                    }

                    lastX = touchX;
                    lastY = touchY;

                    // 对所有 pieceSelected=true 的切片应用平移
                    for (int i = 0; i < pieceCount; i++) {
                        // In drag mode the whole view follows the finger; otherwise the matrix is
                        // reapplied to show the pivot and scale changes the detectors just made.
                        if (pieceSelected[i]) {
                            if(dragMode){
                                translateView(dx,dy,pieceViews[i]);
                            }else{
                                applyMatrix(i);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /* ---------- 视图锚定 ---------- */
    public void translateView(float translationX, float translationY, ImageView view) {
        // 使当前操作的图片置顶
        view.bringToFront();
        // 设置图片半透明
        view.setAlpha( 100 / 255f);
        // Translations add up across moves, so the view follows the total finger travel from its
        // slot.
        view.setTranslationX(view.getTranslationX()+translationX);
        //设置子视图的位置
        view.setTranslationY(view.getTranslationY()+translationY);
    }
    /* ---------- 保证碎片永远能盖满 ---------- */
    public void fitPiece(int i, boolean first) {
        // Nothing can be fitted until the image has loaded, because imageSizes stays null until
        // then.
        if (imageSizes[i] == null) return;
        MySize piece = pieceSizes[i];                   // 当前 Path（尺寸已为 pieceWidth/Height）
        // Holds the piece's box in the view's own axes: for 90° or 270° these are height by width,
        // because the view itself is rotated.
        int pw = piece.width, ph = piece.height;   // 可能是 w×h 或 h×w

        float r = rotations[i];
        // 1) 90 / 270 mod 180 == 90 ⇒ 竖放；其余 0 / 180 ⇒ 横放
        if (r%180 != 0&&r%180 == 90)
        {
            // For example, a 300×200 piece at 90° is fitted as 200×300.
            pw = piece.height;
            ph = piece.width;
        }
        else
        {
            pw = piece.width;
            ph = piece.height;
        }
        // With first set, zoom resets to the exact cover fit and the image is centred. Otherwise
        // the zoom is kept but clamped into [fitScale, 4 × fitScale], so 4.0 with a fit of 0.8
        // becomes 3.2.
        if(first) {
            scales[i] = fitScales[i] = computeFitScale(new MySize(pw,ph),imageSizes[i]);
            pivotX[i] = pw / 2f;
            pivotY[i] = ph / 2f;
        }else{
            fitScales[i] = computeFitScale(new MySize(pw,ph),imageSizes[i]);
            // The lower bound here is fit itself, higher than the 0.5 × fit the pinch listener
            // allows.
            scales[i] = Math.max(fitScales[i], Math.min(scales[i], fitScales[i] * 4f));
        }
        // ----- 1) 根据最小缩放，确保图片能覆盖碎片 -----


        // ----- 2) 调整 pivot，使图片不能超出碎片边缘 -----

        // 先考虑 X 轴方向：旋转后可视为 pieceWidth×pieceHeight
        if (pw >= imageSizes[i].width * scales[i]) {
            // 若图片在 X 方向完全被碎片宽度覆盖，则居中
            if (pivotX[i] != pw / 2f) pivotX[i] = pw / 2f;
        } else {
            // 图片宽度 > 碎片宽度，必须限制左右枢轴
            if (pivotX[i] > imageSizes[i].width * scales[i] / 2) {
                // The pivot is the image centre, so it is held between pw − half-width and
                // half-width. Example: a 1000 px image at scale 0.5 is 500 px wide, and in a 300
                // px piece the pivot stays in [50, 250], so neither image edge moves inside the
                // piece.
                pivotX[i] = imageSizes[i].width * scales[i] / 2; // 图左边不可离开碎片左端
            }
            // This is the opposite bound; both are needed because the image can be pushed off
            // either side.
            if (pivotX[i] < pw - imageSizes[i].width * scales[i] / 2) {
                pivotX[i] = pw - imageSizes[i].width * scales[i] / 2; // 图右边不可离开碎片右端
            }
        }

        // 再考虑 Y 轴方向：旋转后可视为 pieceHeight (高度)
        if (ph > imageSizes[i].height * scales[i]) {
            // 若图片在 Y 方向完全被碎片高度覆盖
            if (pivotY[i] != ph / 2f) pivotY[i] = ph / 2f;
        } else {
            // Same clamp along y, using the scaled image height.
            if (pivotY[i] > imageSizes[i].height * scales[i] / 2) {
                pivotY[i] = imageSizes[i].height * scales[i] / 2;
            }
            if (pivotY[i] < ph - imageSizes[i].height * scales[i] / 2) {
                pivotY[i] = ph - imageSizes[i].height * scales[i] / 2;
            }
        }
    }

    /* ---------- Matrix合成 ---------- */
    public final void applyMatrix(final int i) {
        // 1. 计算"图片中心点"在 [0,0] 坐标下的位置（缩放后的尺寸/2）
        final MySize img = imageSizes[i];
        // Returns while the image is not loaded; the piece's matrix is left as it was.
        if (img == null) return;
        // Half the scaled image size. Translating by pivot minus this value puts the image centre
        // at the pivot.
        final float halfXScaled = img.width  * scales[i] / 2f;
        final float halfYScaled = img.height * scales[i] / 2f;

        // 2. 先清空矩阵
        matrices[i].reset();

        // 3. 按照统一流程来翻转并计算修正平移
        float extraX = 0f;
        float extraY = 0f;
        float flipRatioW = 1f;
        float flipRatioH = 1f;
        // A flip is a negative scale on one image axis, which mirrors the image onto the negative
        // side; extraX or extraY moves it back by the scaled size. At 90° the view's axes are
        // swapped, so a horizontal flip acts on the image height.
        if (flippedHorizontally[i]) {
            if (rotations[i] % 180 == 0f) {
                // 碎片“横放”时，水平翻转等价于缩放比 (-1 * w)，且需要平移
                flipRatioW = -1f;
                extraX = imageSizes[i].width * scales[i];
            } else if (rotations[i] % 180 == 90f) {
                // 碎片“竖放”时，水平翻转对应图片的高
                flipRatioH = -1f;
                extraY = imageSizes[i].height * scales[i];
            }
        }
        // At each handled angle the two flips write different axes, so with both flags set, both
        // take effect together.
        if (flippedVertically[i]) {
            if (rotations[i] % 180 == 0f) {
                // 碎片“横放”时，垂直翻转对应图片的高度 (-1 * h)
                flipRatioH = -1f;
                extraY = imageSizes[i].height * scales[i];
            } else if (rotations[i] % 180 == 90f) {
                // 碎片“竖放”时，垂直翻转对应图片的宽度
                flipRatioW = -1f;
                extraX = imageSizes[i].width * scales[i];
            }
        }

        // 然后再乘以碎片的缩放比
        matrices[i].postScale(flipRatioW, flipRatioH);
        matrices[i].postScale(scales[i], scales[i]);

        // 7. 主平移：让图的中心点落到 (pivotX, pivotY)
        matrices[i].postTranslate(pivotX[i] - halfXScaled + extraX, pivotY[i] - halfYScaled + extraY);

        // 8. 应用到 ImageView
        pieceViews[i].setImageMatrix(matrices[i]);
    }

    /* ---------- setPieceDrawable 缓存尺寸 ---------- */
    public void setPieceDrawable(int i, Drawable d) {

        if(d instanceof pl.droidsonroids.gif.GifDrawable )
            ((pl.droidsonroids.gif.GifDrawable) d).keepPlayingWhileLocked = true;

        // Stored so that rebuilt views can be given the image again.
        drawables[i] =d;

        // A drawable without an intrinsic size reports −1 here, and that value passes unchanged
        // into computeFitScale.
        int iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        pieceViews[i].setImageDrawable(d);
        imageSizes[i]  = new MySize(iw, ih);
        // Resets zoom to the cover fit and centres the pivot using the unrotated piece box.
        scales[i] = fitScales[i]= computeFitScale(pieceSizes[i],imageSizes[i]);  // 计算“刚好盖满”的最小缩放比例
        // setImageMatrix only affects drawing when the scale type is MATRIX.
        pieceViews[i].setScaleType(ImageView.ScaleType.MATRIX);
        pivotX[i] = pieceSizes[i].width / 2f;
        pivotY[i] = pieceSizes[i].height / 2f;
        applyMatrix(i);
    }

    /* ---------- fit-scale 工具 ---------- */
    public float computeFitScale(MySize piece, MySize img) {
        // Returns the smallest uniform scale at which the image covers the piece in both
        // directions. Piece 300×200 with image 600×600: 1.5 ≥ 1.0 gives 300/600 = 0.5, which
        // covers it at 300×300. Image 400×100: 0.667 > 0.25 gives 200/100 = 2, making it 800×200.
        int pw = piece.width, ph = piece.height;
        int iw = img.width,   ih = img.height;
        float s = 1f;
        if ((float)pw/ph >= (float)iw/ih) s = (float)pw/iw;
        // The two ratio tests are reciprocal, so for positive sizes exactly one of them assigns s.
        // The starting value of 1 survives only when a comparison involves NaN, such as 0/0.
        if ((float)ph/pw > (float)ih/iw) s = (float)ph/ih;
        return s;
    }

    /* ---------- 选中 ---------- */
    public void selectPiece(int i) {
        // Clears the border from every overlay, then sets it on piece i. The empty catches swallow
        // exceptions from setBackground, so a missing overlay does not stop selection.
        for(int j =0;j<pieceCount;j++){
            try {
                overlayViews[j].setBackground(null);
            }catch(Exception e){

            }
        }

        // The resource must be a GradientDrawable (a shape drawable); any other type throws here,
        // outside the try.
        GradientDrawable gd = (GradientDrawable)getContext().getResources().getDrawable(R.drawable.view_select_border);
        try{
            overlayViews[i].setBackground(gd);
        }catch (Exception e){

        }
        // Selection always ends by rebuilding the edge icons for piece i.
        showEdgeIcons(i);
    }

    /* ---------- onDraw ---------- */
    @Override
    public void onDraw(Canvas canvas) {
        // A ViewGroup skips onDraw unless setWillNotDraw(false) is called, which the two attribute
        // constructors do.
        super.onDraw(canvas);
        canvas.drawColor(0);
        // A 1 dp red anti-aliased stroke is handed to drawPieces, which passes it on for each
        // piece.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1f));   // 线宽 dp
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        drawPieces(canvas, paint);
    }

    @Override public void onLayout(boolean changed,int l,int t,int r,int b) {
        super.onLayout(changed,l,t,r,b);
    }
    @Override  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports the base size converted to px;
        // before setPathCoordinate runs, both sizes are 0.
        setMeasuredDimension(dpToPx(baseWidth), dpToPx(baseHeight));
    }

    /* ──────────────────────────【手势监听】──────────────────────────*/
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Multiplies each selected piece's zoom by the pinch factor and does nothing in drag mode.
         * The new scale shows on the next ACTION_MOVE's applyMatrix.
         */
        @Override public boolean onScale(ScaleGestureDetector det) {
            for (int i=0;i<pieceCount;i++)
                if (pieceSelected[i]&&!dragMode) {
                    scales[i] *= det.getScaleFactor();
                    // Clamps the zoom to [0.5 × fit, 4 × fit]; with a fit of 1.0, a factor of 1.1
                    // applied to 3.8 gives 4.18, which becomes 4.0.
                    scales[i] = Math.max(fitScales[i]*0.5f, Math.min(scales[i], fitScales[i]*4f));
                }
            return true;
        }
    }
    /**
     * Only the detector's focus delta is used: moving two fingers pans the selected image by
     * shifting its pivot, and rotations are left unchanged. Pivots are not clamped here; fitPiece
     * clamps them on ACTION_UP.
     */
    public class RotateListener extends RotateGestureDetector.RotateListener {
        @Override public boolean onScale(RotateGestureDetector det) {
            PointF delta = det.getFocusDelta();

            for (int i = 0; i < pieceCount; i++) {
                if (pieceSelected[i]&&!dragMode) {

                        // The delta is in screen axes and is turned into the view's own axes for
                        // the piece's rotation. Example at 90°: a finger move of (+10, 0) changes
                        // the pivot by (0, −10) times the view scale.
                        if(rotations[i]%360 == 0){
                            pivotX[i] += delta.x * pieceViews[i].getScaleX();
                            pivotY[i] += delta.y * pieceViews[i].getScaleY();
                        }else if(rotations[i]%360 == 90){
                            pivotX[i] += delta.y * pieceViews[i].getScaleY();
                            pivotY[i] += -delta.x * pieceViews[i].getScaleX();
                        }else if(rotations[i]%360 == 180){
                            pivotX[i] += - delta.x * pieceViews[i].getScaleX();
                            pivotY[i] += -delta.y * pieceViews[i].getScaleY();
                        }else if(rotations[i]%360 == 270){
                            pivotX[i] += -delta.y * pieceViews[i].getScaleY();
                            pivotY[i] += delta.x * pieceViews[i].getScaleX();
                        }
                }
            }
            return true;
        }
    }

    /* ───────────── 公共接口 ───────────── */
    public String getSelectUrl(){
        // Returns the photo now in the active slot; after a swap, this follows the photo that was
        // dropped there.
        return photos.get(activeIndex).getPhotoUri();
    }
    /**
     * Picks the dp base size from the shape, stores the outlines and builds every piece through
     * initPieces. setPics must already have filled photos and pieceCount.
     */
    public void setPathCoordinate(List<ImageItem> items, ePuzzleShape shape){
        Log.e("xiabalama", "setPathCoordinate");

        this.shape = shape;
        if(shape.equals(ePuzzleShape.Rectangle)){
            baseWidth = 320;
            baseHeight = 450;
        }else{
            baseWidth = 320;
            baseHeight = 320;
        }
        this.items = items;
        Log.d("xiabalama",this.items.toString());
        initPieces();
    }

    /**
     * Resets the photo list and piece count; the layer and views are built later in initPieces.
     */
    public  void setPics(List<PhonePhoto> photos) {
        offsetX= (ScreenUtil.getScreenWidth(context)-dpToPx(baseWidth))/2;
        // Copying means later changes to the caller's list are not seen here; a null argument
        // gives an empty list and pieceCount 0.
        this.photos=new ArrayList<>();
        if (photos!=null)
            this.photos.addAll(photos);
        // offsetX above used baseWidth as it was at this moment, which is 0 if setPathCoordinate
        // has not run yet.
        pieceCount = this.photos.size();
        Log.d("xibalama", "pathNum:"+pieceCount);
    }

    /**
     * Built in every constructor and fed only by layerTouchListener.
     */
    public ScaleGestureDetector scaleDetector;
    public RotateGestureDetector rotateDetector;
    /**
     * Drags a horizontal edge up or down. ACTION_DOWN takes the active piece's top edge, gathers
     * every piece's move edges that pass check4PointSameOnLine with it, and widens
     * topEdgeStart–End over the overlapping run. Each ACTION_MOVE then clamps dy against neighbour
     * sizes, shifts every corner on that line, rebuilds all piece views and repositions the icons.
     */
    public OnTouchListener topEdgeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Raw screen coordinates are used because the icon moves under the finger;
            // view-relative positions would change as the icon moves.
            touchX = e.getRawX();
            touchY = e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = touchX;
                    lastY = touchY;
                    // The edges come from the active piece, not from the icon, so the icons always
                    // act on the current selection.
                    moveEdges = items.get(activeIndex).getMoveEdges();

                    // If the piece has more than one top edge, the last one processed leaves its
                    // ends in topEdgeStart and topEdgeEnd.
                    for(RectEdge edge:moveEdges){
                        if(edge.getEdgetype().equals("top")){
                            List<RectEdge> sameEdges = new ArrayList<RectEdge>();
                            for (int i = 0; i < pieceCount; i++) {
                                List<RectEdge> moves = items.get(i).getMoveEdges();
                                for(int j = 0;j<moves.size();j++){
                                    RectEdge newEdge = moves.get(j);
                                    if(RectEdge.check4PointSameOnLine(edge.point1,edge.point2,newEdge.point1,newEdge.point2)){
                                        sameEdges.add(newEdge);
                                    }
                                }
                            }
                            topEdgeStart.setX(edge.point1.getX());
                            topEdgeStart.setY(edge.point1.getY());
                            topEdgeEnd.setX(edge.point2.getX());
                            topEdgeEnd.setY(edge.point2.getY());
                            alignHorizontalEdge(topEdgeStart, topEdgeEnd,sameEdges);
                        }
                    }
                    break;
                // Lifting the finger needs no work, because every step was already applied during
                // the moves.
                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Limits are recomputed on each move from the current corners, so the bounds
                    // track the line's new position.
                    computeVerticalLimits(topEdgeStart,topEdgeEnd);


                    float dy = (touchY - lastY);
                    // Rectangle only: an upward step may not grow the smallest top-side piece past
                    // 0.7 of the height, and a downward step may not grow the smallest bottom-side
                    // piece past 0.7. With topLimit at 0.5, an upward step is capped at 0.2 of the
                    // base height.
                    if(shape.equals(ePuzzleShape.Rectangle)){
                        if(-dy/dpToPx(baseHeight)>0.7 - topLimit)
                            dy=-(float) ((0.7-topLimit)*dpToPx(baseHeight));
                        if(dy/dpToPx(baseHeight)>0.7-bottomLimit)
                            dy=(float)((0.7-bottomLimit)*dpToPx(baseHeight));
                    }
                    // Keeps every neighbour at least 0.1 of the base height tall. With topLimit at
                    // 0.3 and a 1350 px base, a 400 px downward jump is cut to 270 px.
                    if(-dy/dpToPx(baseHeight)>bottomLimit-0.1)
                        dy=-(float) ((bottomLimit-0.1)*dpToPx(baseHeight));
                    if(dy/dpToPx(baseHeight)>topLimit-0.1)
                        dy=(float)((topLimit-0.1)*dpToPx(baseHeight));

                    lastX = touchX;
                    lastY = touchY;

                    // The moving points are collected after clamping and before shifting, so only
                    // the points on the line's current position are moved.
                    collectMovablePoints(topEdgeStart,topEdgeEnd);
                    for(Coordinates p:linkedPoints){
                        // Converts the pixel step into a fraction of the base: 135 px on a 1350 px
                        // base adds 0.1 to each y.
                        p.setY(p.getY()+dy/dpToPx(baseHeight));
                    }
                    // The tracked ends move with the points, so the next step finds the line at
                    // its new position.
                    topEdgeStart.setY(topEdgeStart.getY()+dy/dpToPx(baseHeight));
                    topEdgeEnd.setY(topEdgeEnd.getY()+dy/dpToPx(baseHeight));
                    // Every step rebuilds all paths and views from the edited coordinates.
                    refreshPieces();
                    layoutFlipIcons();
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Rebuilds all paths from the current corner fractions and replaces every image and overlay
     * view with new ones sized to the new bounds, keeping each piece's rotation and drawable and
     * the border on activeIndex. Each piece is re-fitted with first set, so any zoom or pan the
     * user had made resets to a centred cover fit on every edge step.
     */
    public final void refreshPieces(){
        /* 1. 把坐标点转为绝对像素路径 */
        for(int i =0;i<pieceCount;i++){
            piecePaths[i].reset();
            int coordinatesSize = items.get(i).getCoordinates().size();
            for(int j=0;j<coordinatesSize;j++){
                Coordinates coord = items.get(i).getCoordinates().get(j);
                float x = coord.getX();
                float y = coord.getY();
                if(j==0){
                    piecePaths[i].moveTo(dpToPx(x * baseWidth), dpToPx(y * baseHeight));
                }else{
                    piecePaths[i].lineTo(dpToPx(x * baseWidth), dpToPx(y * baseHeight));
                }
            }
            piecePaths[i].close();
        }

        for (int i=0;i<pieceCount;i++) {
            RectF bounds = new RectF();
            // Exact and approximate bounds agree for straight-edged outlines, so this matches the
            // box that initPieces computed.
            piecePaths[i].computeBounds(bounds, true);
            // 获得该 path 的宽度和高度
            float pieceWidth = bounds.right - bounds.left;
            float pieceHeight = bounds.bottom - bounds.top;
            pieceSizes[i] = new MySize((int) pieceWidth, (int) pieceHeight);

            // Old views are removed before new ones are added. The edge icons remain in the layer
            // below the new views until layoutFlipIcons raises them.
            layerView.removeView(pieceViews[i]);
            layerView.removeView(overlayViews[i]);
            //设置子视图的属性
            RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);

            float x = items.get(i).getCoordinates().get(0).getX();
            float y = items.get(i).getCoordinates().get(0).getY();
            pieceViews[i] = new PathGifImageView(context);
            pieceViews[i].setBackgroundColor(backgroundColor);

            pieceViews[i].setScaleType(ImageView.ScaleType.MATRIX);    // 必设

            pieceViews[i].setPivotX(0f);
            pieceViews[i].setPivotY(0f);
            pieceViews[i].setRotation(rotations[i]);

            int activeX = 0;
            int activeY = 0;
            if(rotations[i]%360 == 90){
                activeX = pieceSizes[i].width;
                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].height, pieceSizes[i].width);
            }else if(rotations[i]%360 == 180){
                activeX = pieceSizes[i].width;
                activeY = pieceSizes[i].height;
                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);
            }else if(rotations[i]%360 == 270){
                activeX = 0;
                activeY = pieceSizes[i].height;
                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].height, pieceSizes[i].width);
            }else if(rotations[i]%360 == 0){
                activeX = 0;
                activeY = 0;
                paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);
            }
            pieceViews[i].setTranslationX(dpToPx(x * baseWidth)+activeX);
            //设置子视图的位置
            pieceViews[i].setTranslationY(dpToPx(y * baseHeight)+activeY);

            pieceViews[i].setImageDrawable(drawables[i]);
            pieceViews[i].setLayoutParams(paramsView);
            // The overlay is not rotated and uses the unrotated box, so the border always outlines
            // the piece's slot.
            overlayViews[i] = new PathGifImageView(context);

            paramsView = new RelativeLayout.LayoutParams(pieceSizes[i].width, pieceSizes[i].height);
            //设置子视图的位置
            overlayViews[i].setTranslationX(dpToPx(x * baseWidth));
            //设置子视图的位置
            overlayViews[i].setTranslationY(dpToPx(y * baseHeight));
            overlayViews[i].setLayoutParams(paramsView);

            // The overlays are new, so the border is applied here directly rather than through
            // selectPiece, which would also rebuild the icons.
            if(i==activeIndex){
                GradientDrawable gd = (GradientDrawable)getContext().getResources().getDrawable(R.drawable.view_select_border);
                try {
                    overlayViews[i].setBackground(gd);
                }catch (Exception e){

                }
            }

            layerView.addView(pieceViews[i]);
            layerView.addView(overlayViews[i]);
            // Resets the piece to a centred cover fit with its current rotation taken into
            // account.
            fitPiece(i,true);
            applyMatrix(i);
        }

    }

    /**
     * Moves the existing icons to the midpoints of the active piece's edges after an edge step and
     * raises them above the rebuilt views. It only repositions icons, so showEdgeIcons must
     * already have created one for each edge type the piece has.
     */
    public final void layoutFlipIcons() {
        moveEdges = items.get(activeIndex).getMoveEdges();
        for (RectEdge edge : moveEdges) {
            if (edge.getEdgetype().equals("top")) {
                float x1 = edge.point1.getX();
                float y1 = edge.point1.getY();
                float x2 = edge.point2.getX();
                float y2 = edge.point2.getY();
                topFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2 * baseWidth) - dpToPx(flipIconSize / 2f));
                //设置视图的水平位置
                topFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2 * baseHeight) - dpToPx(flipIconSize / 2f));
                // Needed because refreshPieces added new piece views after the icon, which would
                // otherwise cover it.
                topFlipIcon.bringToFront();
            }
            if (edge.getEdgetype().equals("bottom")) {
                float x1 = edge.point1.getX();
                float y1 = edge.point1.getY();
                float x2 = edge.point2.getX();
                float y2 = edge.point2.getY();
                bottomFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2 * baseWidth) - dpToPx(flipIconSize / 2f));
                bottomFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2 * baseHeight) - dpToPx(flipIconSize / 2f));
                bottomFlipIcon.bringToFront();
            }
            if (edge.getEdgetype().equals("left")) {
                float x1 = edge.point1.getX();
                float y1 = edge.point1.getY();
                float x2 = edge.point2.getX();
                float y2 = edge.point2.getY();
                leftFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2 * baseWidth) - dpToPx(flipIconSize / 2f));
                leftFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2 * baseHeight) - dpToPx(flipIconSize / 2f));
                leftFlipIcon.bringToFront();
            }
            if (edge.getEdgetype().equals("right")) {
                float x1 = edge.point1.getX();
                float y1 = edge.point1.getY();
                float x2 = edge.point2.getX();
                float y2 = edge.point2.getY();
                rightFlipIcon.setTranslationX(dpToPx((x1 + x2) / 2 * baseWidth) - dpToPx(flipIconSize / 2f));
                rightFlipIcon.setTranslationY(dpToPx((y1 + y2) / 2 * baseHeight) - dpToPx(flipIconSize / 2f));
                rightFlipIcon.bringToFront();
            }
        }
    }

    /**
     * Same as the top handler, but for the active piece's bottom edge; both handlers read topLimit
     * and bottomLimit for the line, so the clamps are the same.
     */
    public OnTouchListener bottomEdgeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            touchX = e.getRawX();
            touchY = e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = touchX;
                    lastY = touchY;
                    moveEdges = items.get(activeIndex).getMoveEdges();

                    for(RectEdge edge:moveEdges){
                        if(edge.getEdgetype().equals("bottom")){
                            List<RectEdge> sameEdges = new ArrayList<RectEdge>();
                            for (int i = 0; i < pieceCount; i++) {
                                List<RectEdge> moves = items.get(i).getMoveEdges();
                                for(int j = 0;j<moves.size();j++){
                                    RectEdge newEdge = moves.get(j);
                                    if(RectEdge.check4PointSameOnLine(edge.point1,edge.point2,newEdge.point1,newEdge.point2)){
                                        sameEdges.add(newEdge);
                                    }
                                }
                            }
                            bottomEdgeStart.setX(edge.point1.getX());
                            bottomEdgeStart.setY(edge.point1.getY());
                            bottomEdgeEnd.setX(edge.point2.getX());
                            bottomEdgeEnd.setY(edge.point2.getY());
                            alignHorizontalEdge(bottomEdgeStart, bottomEdgeEnd,sameEdges);
                        }
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    // Recomputed on each move so that both minimum-size bounds follow the dragged
                    // line.
                    computeVerticalLimits(bottomEdgeStart,bottomEdgeEnd);

                    float dy = (touchY - lastY);
                    if(shape.equals(ePuzzleShape.Rectangle)){
                        if(-dy/dpToPx(baseHeight)>0.7 - topLimit)
                            dy=-(float)((0.7-topLimit)*dpToPx(baseHeight));
                        if(dy/dpToPx(baseHeight)>0.7 - bottomLimit)
                            dy=(float)((0.7-bottomLimit)*dpToPx(baseHeight));
                    }
                    if(-dy/dpToPx(baseHeight)>bottomLimit-0.1)
                        dy=-(float) ((bottomLimit-0.1)*dpToPx(baseHeight));
                    if(dy/dpToPx(baseHeight)>topLimit-0.1)
                        dy=(float)((topLimit-0.1)*dpToPx(baseHeight));
                    lastX = touchX;
                    lastY = touchY;

                    collectMovablePoints(bottomEdgeStart,bottomEdgeEnd);

                    for(Coordinates p:linkedPoints){
                        p.setY(p.getY()+dy/dpToPx(baseHeight));
                    }
                    bottomEdgeStart.setY(bottomEdgeStart.getY()+dy/dpToPx(baseHeight));
                    bottomEdgeEnd.setY(bottomEdgeEnd.getY()+dy/dpToPx(baseHeight));
                    refreshPieces();
                    layoutFlipIcons();
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Drags a vertical edge sideways. There is no shape-specific cap here, only the 0.1 minimum
     * width on each side of the line.
     */
    public OnTouchListener leftEdgeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            touchX = e.getRawX();
            touchY = e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = touchX;
                    lastY = touchY;
                    moveEdges = items.get(activeIndex).getMoveEdges();

                    for(RectEdge edge:moveEdges){
                        if(edge.getEdgetype().equals("left")){
                            List<RectEdge> sameEdges = new ArrayList<RectEdge>();
                            for (int i = 0; i < pieceCount; i++) {
                                List<RectEdge> moves = items.get(i).getMoveEdges();
                                for(int j = 0;j<moves.size();j++){
                                    RectEdge newEdge = moves.get(j);
                                    if(RectEdge.check4PointSameOnLine(edge.point1,edge.point2,newEdge.point1,newEdge.point2)){
                                        sameEdges.add(newEdge);
                                    }
                                }
                            }
                            leftEdgeStart.setX(edge.point1.getX());
                            leftEdgeStart.setY(edge.point1.getY());
                            leftEdgeEnd.setX(edge.point2.getX());
                            leftEdgeEnd.setY(edge.point2.getY());
                            alignVerticalEdge(leftEdgeStart, leftEdgeEnd,sameEdges);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    computeHorizontalLimits(leftEdgeStart, leftEdgeEnd);
                    // A pixel step; it is converted to a fraction of baseWidth before the points
                    // move.
                    float dx = (touchX - lastX);

                    // A leftward step shrinks the pieces whose corner 1 lies on the line, so it is
                    // capped by rightLimit. With rightLimit at 0.4 and a 960 px base, the largest
                    // leftward step is 288 px.
                    if(-dx/dpToPx(baseWidth)>rightLimit-0.1)
                        dx=-(float) ((rightLimit-0.1)*dpToPx(baseWidth));
                    if(dx/dpToPx(baseWidth)>leftLimit-0.1)
                        dx=(float) ((leftLimit-0.1)*dpToPx(baseWidth));

                    lastX = touchX;
                    lastY = touchY;

                    collectMovablePoints(leftEdgeStart,leftEdgeEnd);

                    for(Coordinates p:linkedPoints){
                        p.setX(p.getX()+dx/dpToPx(baseWidth));
                    }
                    leftEdgeStart.setX(leftEdgeStart.getX()+dx/dpToPx(baseWidth));
                    leftEdgeEnd.setX(leftEdgeEnd.getX()+dx/dpToPx(baseWidth));
                    refreshPieces();
                    layoutFlipIcons();
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Same as the left handler, for the active piece's right edge; the merged line and its clamps
     * are computed the same way.
     */
    public OnTouchListener rightEdgeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            touchX = e.getRawX();
            touchY = e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = touchX;
                    lastY = touchY;
                    moveEdges = items.get(activeIndex).getMoveEdges();
                    for(RectEdge edge:moveEdges){
                        if(edge.getEdgetype().equals("right")){
                            List<RectEdge> sameEdges = new ArrayList<RectEdge>();
                            for (int i = 0; i < pieceCount; i++) {
                                List<RectEdge> moves = items.get(i).getMoveEdges();
                                for(int j = 0;j<moves.size();j++){
                                    RectEdge newEdge = moves.get(j);
                                    if(RectEdge.check4PointSameOnLine(edge.point1,edge.point2,newEdge.point1,newEdge.point2)){
                                        sameEdges.add(newEdge);
                                    }
                                }
                            }
                            rightEdgeStart.setX(edge.point1.getX());
                            rightEdgeStart.setY(edge.point1.getY());
                            rightEdgeEnd.setX(edge.point2.getX());
                            rightEdgeEnd.setY(edge.point2.getY());
                            alignVerticalEdge(rightEdgeStart, rightEdgeEnd,sameEdges);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    computeHorizontalLimits(rightEdgeStart, rightEdgeEnd);

                    float dx = (touchX - lastX);


                    // Both sides stay at least 0.1 of the base width wide, whichever icon started
                    // the drag.
                    if(-dx/dpToPx(baseWidth)>rightLimit-0.1)
                        dx=-(float) ((rightLimit-0.1)*dpToPx(baseWidth));
                    if(dx/dpToPx(baseWidth)>leftLimit-0.1)
                        dx=(float) ((leftLimit-0.1)*dpToPx(baseWidth));

                    lastX = touchX;
                    lastY = touchY;

                    collectMovablePoints(rightEdgeStart,rightEdgeEnd);

                    for(Coordinates p:linkedPoints){
                        p.setX(p.getX()+dx/dpToPx(baseWidth));
                    }
                    rightEdgeStart.setX(rightEdgeStart.getX()+dx/dpToPx(baseWidth));
                    rightEdgeEnd.setX(rightEdgeEnd.getX()+dx/dpToPx(baseWidth));
                    refreshPieces();
                    layoutFlipIcons();
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Enables onDraw for this ViewGroup and builds the gesture detectors, as the other
     * constructors do.
     */
    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        this.context = context;
        scaleDetector  = new ScaleGestureDetector(getContext(), new ScaleListener());
        rotateDetector = new RotateGestureDetector(getContext(), new RotateListener());

    }

    /**
     * Same setup as the two-argument constructor, with a default style attribute passed on to
     * RelativeLayout.
     */
    public PuzzleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        this.context = context;
        scaleDetector  = new ScaleGestureDetector(getContext(), new ScaleListener());
        rotateDetector = new RotateGestureDetector(getContext(), new RotateListener());

    }
}
