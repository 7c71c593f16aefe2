/*
 * Shows a select toggle and a hide toggle for each visible layer of a composition, with one extra
 * row for the composition's scene-3D layer. At construction the adapter subscribes to the global
 * LayerSelection. Each selection change is posted to the UI thread and passed to updateLayers,
 * which either refreshes only the affected rows or rebuilds the whole list. Each view holder also
 * listens to visibility changes on its bound layer. Visibility clicks are recorded as
 * LayerVisibilityAction entries in the editor's redo manager. dispose unregisters all these
 * listeners and sets released, which stops further updates.
 */
package app.keyframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.anim.LayerSelection;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import callbacks.EditorView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per composition layer plus one extra row holding composition.getScene3D(); the count is padded
 * through LayerTimelineAdapter.paddedCount.
 */
public class LayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    public Context context;
    public LottieComposition composition;
    public EditorView actionHistory;
    public List<Layer> layers=new ArrayList<>();
    /**
     * released is checked both before posting and again on the UI thread, because dispose can run
     * between those two points.
     */
    public final LayerSelection.SelectionListener layerListener;
    /**
     * volatile so that a dispose is seen by the selection callback, which reads the flag before
     * posting to the UI thread.
     */
    public volatile boolean released;
    /**
     * Every holder ever created is kept so that dispose can detach the visibility listeners;
     * entries are removed only by dispose.
     */
    private final List<LayerViewHolder> holders=new ArrayList<>();
    public final int itemType=0,headerType=1;
    /**
     * The listener is built before updateLayers and registered last, so the initial fill happens
     * before any selection callback can arrive.
     */
    public LayerListAdapter(Context context, LottieComposition composition, EditorView history) {
        layerListener =  new LayerSelection.SelectionListener(){
            @Override
            public void onSelectionChanged(List<Layer> current, List<Layer> selected) {
                if(released)return;
                ThreadPools.runOnUiThread(() ->
                {
                    if(released)return;
                    List<Layer> changeLayers = new ArrayList<>();
                    changeLayers.addAll(current);
                    changeLayers.addAll(selected);
                    updateLayers(changeLayers);
                });
            }
        };
        this.context=context;
        this.composition=composition;
        this.actionHistory=history;
        updateLayers(ListUtils.getScratchList());
        LayerSelection.getInstance().getListeners().addListener(layerListener);
    }

    @Override
    public int getItemCount() {

        // Rows beyond layers come from padding; they bind a null layer and show no icons.
        return LayerTimelineAdapter.paddedCount(layers.size());
    }

    @Override
    public int getItemViewType(int position) {
        return itemType;
    }

    /**
     * Repeated calls do nothing. Holders are unbound from their layers so that no layer keeps a
     * listener that points back into this adapter.
     */
    public void dispose()
    {
        if(released)return;
        released=true;
        LayerSelection.getInstance().getListeners().removeListener(layerListener);
        for(LayerViewHolder holder:holders)
        {
            if(holder.layer!=null)holder.layer.removeVisibilityListener(holder.layerChangeListener);
            holder.layer=null;
        }
        holders.clear();
    }
    public void updateLayers(List<Layer> changeLayers)
    {
        // Does nothing after dispose or when there is no composition.
        if(released||composition==null)return;
        List<Layer> newLayers=composition.getRootModel().getVisibleLayers();
        // The size plus one accounts for the extra row from composition.getScene3D(); if every other layer
        // is the same object, only changed rows are refreshed.
        if(layers.size()>0&&newLayers.size()+1==layers.size())
        {
            //Only modified data
            boolean same=true;
            // Layers are compared by identity. For example, stored rows [A, B, S] and new visible
            // layers [A, B] take the fast path.
            for(int i=0;i<newLayers.size();i++)
            {
                if(layers.get(i)!=newLayers.get(i))
                {
                    same=false;break;
                }
            }
            if(same)
            {
                // Both the current and the newly selected layers are refreshed, so the old
                // highlight and the new highlight are both redrawn.
                for(Layer layer:changeLayers) {
                    int index = layers.indexOf(layer);
                    if (index >= 0) notifyItemChanged(index);
                }
                return;
            }
        }

        // On the first call layers is empty, so it always reaches this full rebuild. The scene-3D
        // layer is always the last row.
        layers.clear();
        layers.addAll(newLayers);
        layers.add(composition.getScene3D());
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder is recorded here so that dispose can clean it up later.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layer_hide_select,parent,false);
        ImageView selectView =view.findViewById(R.id.select);
        ImageView hideView =view.findViewById(R.id.hiden);
        LayerViewHolder holder=new LayerViewHolder(view, selectView, hideView);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        if(vh instanceof LayerViewHolder) {
            LayerViewHolder viewHolder = (LayerViewHolder) vh;
            if (getItemViewType(position) == itemType)
            {
                // Padding rows and out-of-range positions bind null, which hides both icons.
                Layer layer = position<0||layers.size()<=position ?null:layers.get(position);
                viewHolder.bindLayer(layer);
            }
        }
    }

    public class LayerViewHolder extends RecyclerView.ViewHolder{
        public ImageView selectView,hideView;
        public Layer layer;
        /**
         * The icon's own selected state decides the direction, and the icon and the global
         * selection are flipped together.
         */
        public View.OnClickListener selectClickListener=new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!selectView.isSelected()){
                    LayerSelection.getInstance().select(layer);
                    selectView.setSelected(true);
                }
                else{
                    LayerSelection.getInstance().deselect(layer);
                    selectView.setSelected(false);
                }
            }
        };
        /**
         * A selected hide icon means the layer is hidden, so the icon's current state is the new
         * visibility. The icon is then resynced from the layer's actual state. The old and new
         * values are recorded so the change can be undone.
         */
        public View.OnClickListener visibilityClickListener=new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                boolean oldVisible=layer.isVisible();
                boolean newVisible=hideView.isSelected();
                layer.setVisible(newVisible,true);
                if(hideView.isSelected()==layer.isVisible()){
                    hideView.setSelected(!layer.isVisible());
                }
                actionHistory.getRedoManager().add(new LayerVisibilityAction(layer,newVisible,oldVisible));
            }
        };

        /**
         * The holder may have been rebound, so events for any other layer are ignored.
         */
        public Layer.VisibilityListener layerChangeListener=new Layer.VisibilityListener() {
            @Override
            public void a(Layer layer) {
                if(layer==LayerViewHolder.this.layer) {
                    if(hideView.isSelected()==layer.isVisible()){
                        hideView.setSelected(!layer.isVisible());
                    }
                }
            }
        };
        public LayerViewHolder(View itemView, ImageView selectView, ImageView hideView) {
            super(itemView);
            this.selectView=selectView;
            this.hideView=hideView;
            selectView.setOnClickListener(selectClickListener);
            hideView.setOnClickListener(visibilityClickListener);
        }

        /**
         * The listener moves only when the layer changes, so rebinding the same layer does not
         * register it twice.
         */
        public void bindLayer(Layer layer)
        {
            if(this.layer!=layer)
            {
                if(this.layer!=null)
                {
                    this.layer.removeVisibilityListener(layerChangeListener);
                }
                this.layer=layer;
                if(layer!=null)layer.addVisibilityListener(layerChangeListener);
            }
            if(layer!=null) {
                selectView.setVisibility(View.VISIBLE);
                selectView.setSelected(LayerSelection.getInstance().isSelected(layer));
                hideView.setSelected(!layer.isVisible());
                // Layers of type Scene3DLayer show no hide icon but can still be selected.
                if(layer instanceof Scene3DLayer){
                    hideView.setVisibility(View.INVISIBLE);
                }
                else{
                    hideView.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                selectView.setVisibility(View.INVISIBLE);
                hideView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Undoable visibility change; perform and undo both pass true as the second setVisible
     * argument, just as the click handler does.
     */
    public static class LayerVisibilityAction extends UserAction {
        public Layer layer;
        public boolean visible;
        public boolean previousVisible;
        public LayerVisibilityAction(Layer layer, boolean visible, boolean previousVisible) {
            this.layer = layer;
            this.visible = visible;
            this.previousVisible = previousVisible;
        }

        @Override
        public void perform() {
            layer.setVisible(visible,true);
        }

        @Override
        public void undo() {
            layer.setVisible(previousVisible,true);
        }
    }
}
