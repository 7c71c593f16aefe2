/*
 * Controls editing of a text layer on top of MaskEditLayer and keeps the edit view redrawn as the
 * layer changes. The constructor registers layerListener3 with the layer. Each of that listener's
 * callbacks posts an invalidate of the view to the UI thread, and onLayerChanged invalidates
 * directly after the base handling. getCenterPoint uses anchorMode to choose between the base
 * center and a point taken from the layer's text properties. getSize measures into the inherited
 * size object and returns it.
 */
package app.editor;

import app.animation.animatable.AnimatableTextProperties;

import android.graphics.PointF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.data.MySize;

import layout.ae.ui.MyVideoEditView;

import callbacks.EditorView;

import app.util2.ThreadPools;

/**
 * Edit controller for a text layer; redraws the view whenever the layer changes.
 */
public class LayerViewController extends MaskEditLayer {
    /**
     * 0 keeps the base center point; any other value makes getCenterPoint try the text-property
     * point first.
     */
    public int anchorMode;

    public LayerViewController(TextLayer view, MyVideoEditView videoEditView, EditorView editorView) {
        super(view, videoEditView, editorView);
        // layerListener3 is already assigned here, because field initializers run right after the
        // super call and before the rest of the constructor body.
        view.Cc().add(layerListener3);
    }

    @Override
    public PointF getCenterPoint() {
        if (anchorMode == 0) {
            return super.getCenterPoint();
        }
        // Falls back to the base center when Xb returns null, so a nonzero anchorMode never yields
        // null on its own account.
        AnimatableTextProperties props = ((TextLayer) layer).Xb();
        if (props != null) {
            return ((TextLayer) layer).uc(props).toPointF();
        }
        return super.getCenterPoint();
    }


    /**
     * Every callback, whatever the range or transform type, does the same thing: it posts
     * invalidate through ThreadPools.runOnUiThread, so the redraw runs on the UI thread whichever
     * thread reports the change.
     */
    public TextLayer.TextPropertiesListener layerListener3 = new TextLayer.TextPropertiesListener() {

        @Override
        public void a(TextLayer layer, AnimatableTextProperties range) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }

        @Override
        public void b(TextLayer layer, AnimatableTextProperties range) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }

        @Override
        public void c(TextLayer layer, AnimatableTextProperties range) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }

        @Override
        public void d(TextLayer layer, AnimatableTextProperties range) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }

        @Override
        public void e(TextLayer layer, AnimatableTextProperties range) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }

        @Override
        public void f(TextLayer layer, AnimatableTextProperties range) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }

        @Override
        public void g(TextLayer layer, AnimatableTextProperties range, Layer.eTransformType type) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().invalidate();
                }
            });
        }
    };

    @Override
    public void onLayerChanged(Layer model) {
        // The base class handles the change before the redraw is requested.
        super.onLayerChanged(model);
        //invalidate the canvas
        getView().invalidate();
    }

    public void setHighlighted(boolean highlighted) {
    }


    @Override
    public MySize getSize() {
        // The same size instance is filled in place and returned on every call, so a caller that
        // keeps it sees it change on the next call.
        measureSize(size);
        return size;
    }
}
