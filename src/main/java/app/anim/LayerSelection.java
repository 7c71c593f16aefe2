/*
 * A shared, process-wide selection of layers, kept sorted by getIndexInParent. Each mutating
 * method is synchronized and acts only when the selection would really change. When it does, the
 * method bumps version, saves the previous selection and dispatches onSelectionChanged with the
 * live list and that saved list.
 */
package app.anim;

import com.airbnb.lottie.model.layer.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util2.ActionDispatcher;
import app.util2.ListUtils;

public class LayerSelection {
    public static LayerSelection instance = new LayerSelection();

    public static LayerSelection getInstance() {
        return instance;
    }
    
    
    /**
     * Callers can spot a change by comparing this counter without subscribing.
     */
    public long version;
    public List<Layer> selectedLayers=new ArrayList<>(6);

    public synchronized void select(Layer layer) {
        if (!selectedLayers.contains(layer)) {
            version++;
            // The copy is made before the add, so listeners can compare the old and new
            // selections.
            List<Layer> prev = new ArrayList<>(selectedLayers);
            selectedLayers.add(layer);
            // Sorting makes the order independent of the order of clicks: selecting index 3 and
            // then index 1 gives [1, 3].
            Collections.sort(selectedLayers, new Comparator<Layer>() {
                @Override
                public int compare(Layer o1, Layer o2) {
                    return Integer.compare(o1.getIndexInParent(), o2.getIndexInParent());
                }
            });
            // Listeners get the live list itself, so they also see later changes.
            listeners.dispatch("onLayerSelectChange" + System.currentTimeMillis(),l->{
                // After a select the previous list passed holds the layers selected before.
                l.onSelectionChanged(selectedLayers, prev);
            });
        }
    }
    public void notifyListeners() {
        listeners.dispatch("onLayerSelectChange" + System.currentTimeMillis(),l->{
            // Re-sends the current selection without a change, version bump or lock, with
            // ListUtils.getScratchList() as the previous list.
            l.onSelectionChanged(selectedLayers, ListUtils.getScratchList());
        });
    }

    public ActionDispatcher<SelectionListener> getListeners() {
        return listeners;
    }

    public ActionDispatcher<SelectionListener> listeners = new ActionDispatcher<>();
    
    public synchronized List<Layer> getSelectedLayers() {
        // This returns the live list, not a copy.
        return selectedLayers;
    }

    public synchronized long getVersion() {
        return version;
    }
    
    public synchronized boolean isSelected(Layer layer) {
        return selectedLayers.contains(layer);
    }

    public synchronized void deselect(Layer layer) {
        if (selectedLayers.remove(layer)) {
            version++;
            // Here the previous list holds only the removed layer, not the whole earlier
            // selection.
            ArrayList<Layer> prev = new ArrayList<>(1);
            prev.add(layer);
            listeners.dispatch("onLayerSelectChange" + System.currentTimeMillis(), l -> {
                l.onSelectionChanged(selectedLayers, prev);
            });
        }
    }
    public synchronized void clearSelection() {
        if (selectedLayers.size()>0) {
            version++;
            List<Layer> prev = new ArrayList<>(selectedLayers);
            selectedLayers.clear();
            listeners.dispatch("onLayerSelectChange" + System.currentTimeMillis(), l -> {
                l.onSelectionChanged(selectedLayers, prev);
            });
        }
    }
    public synchronized void selectOnly(Layer layer) {
        // Does nothing only when the selection is already exactly this one layer.
        if (selectedLayers.size()>1 || !selectedLayers.contains(layer)) {
            version++;
            List<Layer> prev = new ArrayList<>(selectedLayers);
            selectedLayers.clear();
            selectedLayers.add(layer);

            Collections.sort(selectedLayers, new Comparator<Layer>() {
                @Override
                public int compare(Layer o1, Layer o2) {
                    return Integer.compare(o1.getIndexInParent(), o2.getIndexInParent());
                }
            });
            listeners.dispatch("onLayerSelectChange" + System.currentTimeMillis(), l -> {
                l.onSelectionChanged(selectedLayers, prev);
            });
        }
    }

    public interface SelectionListener{
        void onSelectionChanged(List<Layer> selectedLayers, List<Layer> prevSelections);
    }
}
