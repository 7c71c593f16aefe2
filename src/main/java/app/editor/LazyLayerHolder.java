/*
 * Pairs a layer with a lazily built editor. getHandler creates the handler from the supplier on
 * first use and caches it, and after clearHandler the next call builds a new one.
 */
package app.editor;

import com.airbnb.lottie.model.layer.Layer;

import app.async.Supplier2;

public class LazyLayerHolder {
    public Layer layer;
    public Supplier2<LayerEditorBase> supplier;
    public LayerEditorBase handler;

    /**
     * Returns null when there is no cached handler and no supplier. A supplier that returns null
     * leaves nothing cached, so it is asked again next time.
     */
    public LayerEditorBase getHandler() {
        if (handler != null) {
            return handler;
        }
        if (supplier != null) {
            handler = supplier.get();
        }
        return handler;
    }

    public boolean hasHandler() {
        return handler != null;
    }

    public void clearHandler() {
        this.handler = null;
    }

    public void setSupplier(Supplier2<LayerEditorBase> supplier) {
        this.supplier = supplier;
    }
}
