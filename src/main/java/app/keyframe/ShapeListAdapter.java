/*
 * Lists a layer's ShapeGroup shapes as tiles with one add tile at the end, tracking a selected
 * index and reporting add, select and delete through OnShapeActionListener. No layer listener is
 * registered, so the list changes only when callers use setShapes, updateShape or selectShape, or
 * when taps and removeShape change it. Selection is held as selectedIndex plus selectedHolder, the
 * holder last bound or tapped as selected; bind reads the index and taps update both. getShapes
 * hands out the internal list, so outside changes to it show only after a notify call.
 */
package app.keyframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.adapter.ShapeAddedItemView;
import layout.common.SafeImageView;
import app.util2.AppUtils;

/**
 * Same tile layout as the mask list, over ShapeGroup shapes with a trailing add tile. Unlike the mask
 * list, selection changes here also notify the listener.
 */
public class ShapeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list, filled by copying in setShapes.
     */
    public List<ShapeGroup> shapes = new ArrayList<>();
    public ShapeViewHolder selectedHolder = null;
    public int selectedIndex = -1;
    public Context context;
    public Layer layer;
    public LayoutInflater inflater;
    public final int viewTypeItem = 0;
    public final int viewTypeAdd = 1;

    public ShapeListAdapter(Context context, Layer layer) {
        super();
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(context);
        }
        this.context = context;
        this.layer = layer;
    }

    @Override
    public int getItemCount() {
        return shapes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 2 shapes, positions 0 and 1 are shapes and position 2 is the add tile.
        if (position == shapes.size()) {
            return viewTypeAdd;
        }
        return viewTypeItem;
    }

    public interface OnShapeActionListener {
        void onAddClick();
        void onShapeSelected(ShapeGroup shape);
        void onShapeDeleted(ShapeGroup shape);
    }

    /**
     * Returns whether a shape remains selected. An index above 0 is stepped back by one when the
     * removed shape sat at or before it; a selection of 0 stays 0, or becomes -1 once the list is empty.
     */
    public boolean removeShape(ShapeGroup shape){
        //返回移除后是否仍有选中的shape
        int removedIndex = shapes.indexOf(shape);
        shapes.remove(shape);
        if(selectedIndex > 0){
            if(removedIndex <= selectedIndex){
                selectedIndex = selectedIndex - 1;
            }
        }
        else {
            // A selection of -1 also becomes 0 when shapes remain. Example: selection -1, remove
            // one of 3 shapes, and the selection becomes 0.
            if(shapes.size() > 0){
                selectedIndex = 0;
            }
            else if(shapes.size() == 0){
                selectedIndex = -1;
            }
        }
        // Example: shapes A, B, C with C selected at 2; removing A sets the index to 1 and reports
        // C, which is still the same shape.
        if(listener != null && selectedIndex >= 0 && selectedIndex < shapes.size()){
            listener.onShapeSelected(shapes.get(selectedIndex));
        }
        // Full redraw, because later tiles shift one position and need new click handlers.
        notifyDataSetChanged();
        return selectedIndex >= 0;
    }

    /**
     * Returns null for -1 and for an index left beyond the current list.
     */
    public ShapeGroup getSelectedShape(){
        if(selectedIndex < 0 || selectedIndex >= shapes.size()){
            return null;
        }
        return shapes.get(selectedIndex);
    }

    /**
     * Returns the adapter's own list, so a caller that changes it must also call a notify method.
     */
    public List<ShapeGroup> getShapes() {
        return shapes;
    }

    /**
     * Redraws one tile in place; a shape not in the list changes nothing.
     */
    public void updateShape(ShapeGroup shape) {
        int index = shapes.indexOf(shape);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * The index is set before the listener runs, so getSelectedShape inside the callback already
     * returns this shape when it is in the list; otherwise the index is -1.
     */
    public void selectShape(ShapeGroup shape){
        selectedIndex = shapes.indexOf(shape);
        if(listener != null){
            listener.onShapeSelected(shape);
        }
        notifyDataSetChanged();
    }

    /**
     * The argument must be non-null. selectedIndex is left as it was; if it now points past the
     * end, getSelectedShape returns null.
     */
    public void setShapes(List<ShapeGroup> shapes) {
        this.shapes.clear();
        this.shapes.addAll(shapes);
        notifyDataSetChanged();
    }

    public OnShapeActionListener listener;

    public void setOnShapeActionListener(OnShapeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof ShapeAddViewHolder) {
            ShapeAddViewHolder addHolder = (ShapeAddViewHolder) viewHolder;
            addHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        } else if (viewHolder instanceof ShapeViewHolder) {
            final ShapeViewHolder shapeHolder = (ShapeViewHolder) viewHolder;
            final ShapeGroup shape = shapes.get(position);
            // Taps only get listeners when shapeView is present, which every holder built in
            // onCreateViewHolder has.
            if (shapeHolder.shapeView != null) {

                // Binding a selected tile records its holder, so a later tap on another tile can
                // clear it.
                if (selectedIndex == position) {
                    selectedHolder = shapeHolder;
                    shapeHolder.container.setSelected(true);
                } else {
                    shapeHolder.container.setSelected(false);
                }

                shapeHolder.shapeView.setShapeGroup(shape);
                shapeHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a different tile is cleared; tapping the selected tile again leaves
                        // it selected and reports it again.
                        if (selectedHolder != null && selectedIndex != position) {
                            selectedHolder.container.setSelected(false);
                        }
                        shapeHolder.container.setSelected(true);
                        selectedIndex = position;
                        selectedHolder = shapeHolder;
                        if (listener != null) {
                            listener.onShapeSelected(shape);
                        }
                    }
                });

                shapeHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // removeShape runs first, so the listener gets onShapeSelected for the
                        // adjusted selection before onShapeDeleted for the removed shape.
                        removeShape(shape);
                        if(listener != null){
                            listener.onShapeDeleted(shape);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Add tile: a 100dp outer frame, an 80dp centred container with 5dp margins and the orange
        // selector background, and the icon inset 25dp.
        if (viewType == viewTypeAdd) {
            RelativeLayout.LayoutParams params1;
            RelativeLayout.LayoutParams params2;
            RelativeLayout.LayoutParams params3;

            RelativeLayout layoutItem = new RelativeLayout(context);
            RelativeLayout container = new RelativeLayout(context);
            final SafeImageView addIcon = new SafeImageView(context, null);

            container.setBackground(context.getResources().getDrawable(R.drawable.border_orange_button_bgselector));
            addIcon.setImageResource(R.drawable.image_add_white);

            container.addView(addIcon);
            layoutItem.addView(container);

            int padding_5 = AppUtils.dpToPxWithContext(5, context);
            int padding_1 = AppUtils.dpToPxWithContext(1, context);

            params1 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(100, context), AppUtils.dpToPxWithContext(100, context));
            layoutItem.setLayoutParams(params1);

            params2 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(80, context), AppUtils.dpToPxWithContext(80, context));
            params2.setMargins(padding_5, padding_5, padding_5, padding_5);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(params2);
            container.setPadding(padding_1, padding_1, padding_1, padding_1);

            params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params3.setMargins(padding_5 * 5, padding_5 * 5, padding_5 * 5, padding_5 * 5);
            addIcon.setLayoutParams(params3);

            ShapeAddViewHolder shapeAddViewHolder = new ShapeAddViewHolder(layoutItem);
            shapeAddViewHolder.container = container;
            shapeAddViewHolder.addIcon = addIcon;

            holder = shapeAddViewHolder;
        } else {
            // Shape tile: a 95dp outer frame, an 80dp container whose selector background follows
            // setSelected, the shape view inset 15dp, and a 15dp delete button at the top-right.
            RelativeLayout.LayoutParams params1;
            RelativeLayout.LayoutParams params2;
            RelativeLayout.LayoutParams params3;

            RelativeLayout layoutItem = new RelativeLayout(context);
            RelativeLayout container = new RelativeLayout(context);
            // Unlike the mask tile view, this view is built without the layer; setShapeGroup in
            // bind supplies its content.
            final ShapeAddedItemView shapeView = new ShapeAddedItemView(context, null);
            final SafeImageView deleteButton = new SafeImageView(context);

            container.setBackground(context.getResources().getDrawable(R.drawable.border_orange_button_bgselector));
            deleteButton.setImageResource(R.drawable.sticker_delete);

            container.addView(shapeView);
            layoutItem.addView(container);
            layoutItem.addView(deleteButton);

            int padding_5 = AppUtils.dpToPxWithContext(5, context);
            int padding_1 = AppUtils.dpToPxWithContext(1, context);

            params1 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(95, context), AppUtils.dpToPxWithContext(95, context));
            layoutItem.setLayoutParams(params1);

            params2 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(80, context), AppUtils.dpToPxWithContext(80, context));
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(params2);
            container.setPadding(padding_1, padding_1, padding_1, padding_1);

            params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params3.setMargins(padding_5 * 3, padding_5 * 3, padding_5 * 3, padding_5 * 3);
            shapeView.setLayoutParams(params3);

            params1 = new RelativeLayout.LayoutParams(AppUtils.dpToPxWithContext(15, context), AppUtils.dpToPxWithContext(15, context));
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteButton.setLayoutParams(params1);

            ShapeViewHolder shapeViewHolder = new ShapeViewHolder(layoutItem);
            shapeViewHolder.container = container;
            shapeViewHolder.shapeView = shapeView;
            shapeViewHolder.deleteButton = deleteButton;

            holder = shapeViewHolder;
        }
        return holder;
    }

    /**
     * Static holders whose fields are filled by onCreateViewHolder right after construction.
     */
    public static class ShapeViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ShapeAddedItemView shapeView;
        public ImageView deleteButton;

        public ShapeViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ShapeAddViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView addIcon;

        public ShapeAddViewHolder(View itemView) {
            super(itemView);
        }
    }
}
