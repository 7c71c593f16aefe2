/*
 * Wraps a PathIndicatorView in a BounceScrollView and keeps the indicator informed of which part
 * of it is visible. init inflates the layout and installs a scroll listener that calls
 * updateIndicator on every scroll, and refresh does the same after a relayout. All other methods
 * forward to the indicator view. init must have run before any other call, since it sets both
 * fields.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elrirel.R;
import com.xw.repo.widget.BounceScrollView;

import java.util.List;

import app.shape.EditableShape;
import app.shape.ShapePath;

public class PathIndicatorContainer extends FrameLayout {
    public PathIndicatorView indicatorView;
    public BounceScrollView scrollView;

    public PathIndicatorContainer(Context context) {
        super(context);
        init(context);
    }

    public PathIndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void addShape(EditableShape editableShape, List<ShapePath> list) {
        indicatorView.layoutShape(editableShape, list);
    }

    public void clear() {
        indicatorView.clearLayout();
    }

    /**
     * Reads the scroll view's drawing rect, which covers the visible area in scrolled coordinates,
     * and passes it with the scroll offsets to the indicator.
     */
    public void updateIndicator(int x, int y) {
        Rect rect = new Rect();
        scrollView.getDrawingRect(rect);
        indicatorView.updateBounds(rect, x, y);
    }

    /**
     * After the relayout, the vertical offset comes from the indicator's own scroll position
     * rather than the scroll view, while the horizontal offset stays the scroll view's.
     */
    public void refresh() {
        indicatorView.refreshLayout();
        float pos = indicatorView.getCurrentScrollPos();
        updateIndicator(scrollView.getScrollX(), (int)pos);
    }

    public void init(Context context) {
        inflate(context, R.layout.path_indicator_container, this);
        scrollView = findViewById(R.id.vertexcontainerview);
        // Fill viewport stretches the content to at least the scroll view's height when the
        // content is shorter.
        scrollView.setFillViewport(true);
        indicatorView = findViewById(R.id.pathIndicatorView);
        scrollView.setOnScrollListener(new BounceScrollView.d_2(){
            @Override
            public void a(int x, int y) {
                updateIndicator(x, y);
            }
        });
    }

    public void scrollToPosition(int y) {
        // Keeps the horizontal offset and changes only the vertical one.
        scrollView.scrollTo(scrollView.getScrollX(), y);
    }

    public void selectShape(int shapeId) {
        indicatorView.addVertexAtStart(shapeId);
    }

    public void selectAddNext(int shapeId) {
        indicatorView.addVertexAtEnd(shapeId);
    }

    /**
     * Returns whatever scrollToVertex reports and passes notify on unchanged.
     */
    public float selectVertex(int shapeId, int vertexNo, boolean notify) {
        return indicatorView.scrollToVertex(shapeId, vertexNo, notify);
    }

    public void selectControlPoint(int shapeId, int vertexNo, boolean firstHandle, boolean notify) {
        indicatorView.selectByCurve(shapeId, vertexNo, firstHandle, notify);
    }

    public void setOnSelectListener(PathIndicatorView.OnSelectListener onSelectListener) {
        indicatorView.setOnSelectListener(onSelectListener);
    }

    public void setSelectType(int type) {
        indicatorView.setSelectType(type);
    }
}
