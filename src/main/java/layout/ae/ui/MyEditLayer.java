/*
 * Full-size transparent overlay that adds itself on top of the given layout and draws each
 * TransformView child with a view matrix taken from a Lottie layer handler. It uses Android static
 * child transformations. At every query it reads the editor through a weak reference and asks the
 * editor's videoEditView for its layer holders.
 */
package layout.ae.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import app.editor.LazyLayerHolder;
import app.editor.TransformView;

public class MyEditLayer extends RelativeLayout {

    public Matrix matrix = new Matrix();
    public WeakReference<EditorActivity> editorRef;

    public MyEditLayer(Context context, RelativeLayout mainLayout, EditorActivity activity) {
        super(context);
        editorRef = new WeakReference<>(activity);
        setupLayer(context, mainLayout);
    }

    public void setupLayer(Context context, RelativeLayout mainLayout) {
        setClipChildren(false);
        setClipToPadding(false);
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Without this, Android never calls getChildStaticTransformation, so children would draw
        // untransformed.
        setStaticTransformationsEnabled(true);
        mainLayout.addView(this);
        bringToFront();
    }

    @Override
    public boolean getChildStaticTransformation(View child, Transformation t) {
        // editorRef.get() is dereferenced directly, so the activity must still be alive while
        // children draw.
        if (editorRef.get().videoEditView == null)
            return false;
        if (!(child instanceof TransformView))
            return false;

        // The first holder whose active handler fills the matrix wins: the matrix goes into the
        // Transformation and to the child view, and later holders are not asked.
        for (LazyLayerHolder layerInfo : editorRef.get().videoEditView.getLottieLayerInfos()) {
            if (layerInfo.hasHandler() && layerInfo.getHandler().isLayerActive() &&
                    layerInfo.getHandler().getViewMatrix(child, matrix)) {
                Matrix childMatrix = t.getMatrix();
                childMatrix.set(matrix);
                ((TransformView) child).setTransformMatrix(matrix);
                return true;
            }
        }

        // Returning false leaves the child drawn with no extra transform.
        return false;
    }
}
