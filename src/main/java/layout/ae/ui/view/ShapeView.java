/*
 * Hosts a PathEditView that fills this layout and keeps it in step with the canvas transform.
 * setTransformMatrix stores a copy of the matrix and its inverse. It also passes the path editor
 * the matrix scale multiplied by ScaleBroadcaster's scale.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.widget.RelativeLayout;

import com.airbnb.lottie.model.layer.Layer;

import app.geometry.MathUtils;

import layout.ae.ui.view.shape.PathEditView;

import app.shape.Transformable;

import app.editor.TransformView;
import app.editor.ScaleBroadcaster;

/**
 * 形状图层的视图
 */
public class ShapeView extends RelativeLayout implements TransformView {
    public Matrix transformMatrix = new Matrix();
    public Matrix inverseMatrix = new Matrix();
    public Layer layer;
    public PathEditView pathEditView;

    public ShapeView(Context context, Layer layer, Transformable transformable) {
        super(context);
        this.layer = layer;
        pathEditView = new PathEditView(context,transformable);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        pathEditView.setShapeMustClose(false);
        setPadding(0,0,0,0);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        pathEditView.setLayoutParams(layoutParams);
        addView(pathEditView);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setTransformMatrix(Matrix matrix) {
        transformMatrix.set(matrix);
        // Matrix.invert leaves inverseMatrix untouched when the matrix is singular, so it then
        // still holds the previous inverse.
        transformMatrix.invert(inverseMatrix);
        float scale = MathUtils.getMatrixScale(matrix);
        pathEditView.setViewScaleXY(scale*ScaleBroadcaster.getScale());
    }

}
