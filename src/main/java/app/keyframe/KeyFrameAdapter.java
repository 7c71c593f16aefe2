/*
 * A RecyclerView adapter that draws one timeline row per property name, each row showing that
 * property's keyframes in a KeyFrameItemView. Rows are addressed by their position in
 * propertyNames, and that same position is the key into keyframesByIndex. KeyFrameData wraps a
 * Lottie Keyframe with its layer, its animatable value and a fraction position derived from the
 * keyframe's start time. Callers set the names through the constructor or setKeys, then fill rows
 * with loadKeyframes, setKeyframes or addKeyframe, each of which rebinds only the affected row.
 * onBindViewHolder rebuilds the row and sends drag, release and selection events to
 * KeyFrameListener; selectedKeyframe is one selection shared by all rows.
 */
package app.keyframe;

import app.animation.animatable.AnimatableValue;
import app.calsario.GradientPropertyView;
import app.util2.AppUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import debug.DebugLog;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;
import layout.ae.ui.view.KeyFrameItemView;

public class KeyFrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public int itemWidth;
    public int paddingStart;
    public int paddingEnd;

    /**
     * Uses 1 as the index, so every KeyFrameData made through this helper carries the same index.
     */
    public static KeyFrameData createItem(Layer layer, Keyframe keyframe, AnimatableValue animatableValue)
    {
        return createItemAt(layer,keyframe,animatableValue, 1);
    }

    /**
     * Converts the keyframe's start time to timeline time through the layer, then turns that into
     * a timeline fraction, which becomes the item's position.
     */
    public static KeyFrameData createItemAt(Layer layer, Keyframe keyframe, AnimatableValue animatableValue, int index)
    {
        float p=AnimationOperateLayout.timeToFraction(layer.toTimelineTime(keyframe.getStartTime()),layer);
        return new KeyFrameData(keyframe,layer,animatableValue,p,index);
    }

    /**
     * Takes the layer from the keyframe's own provider instead of the adapter's layer, casting it
     * to Layer.
     */
    public static  KeyFrameData createItemFromKeyframe(Keyframe keyframe, AnimatableValue animatableValue)
    {
        return createItemAt((Layer) keyframe.getProvider().getLayer(),
                keyframe,animatableValue,1);
    }

    /**
     * Typed wrapper over createItem; note that the argument order differs from createItem
     * (keyframe first, then layer).
     */
    static public<T> KeyFrameData<T> createItemForLayer(Keyframe<T> keyframe, Layer layer, AnimatableValue<T,?> animatableValue)
    {
        return  createItem(layer,keyframe,animatableValue);
    }

    /**
     * Row item handed to KeyFrameItemView. position is a timeline fraction, and the conversion
     * methods below turn it into ticks or time for the same layer.
     */
    static public class KeyFrameData<T> implements KeyFrameItemView.KeyframeHolder{
        public Keyframe keyframe;
        public final Layer layer;
        public AnimatableValue<T,?> animatable;
        public float position;
        /**
         * Fixed at construction; every creator in this adapter passes 1.
         */
        public final int index;

        @Override
        public Keyframe getKeyframe() {
            return keyframe;
        }

        /**
         * Maps a fraction to the view's tick scale through fractionToTick for this item's layer.
         */
        @Override
        public double valueToPixel(double value) {
            return AnimationOperateLayout.fractionToTick((float) value,layer);
        }

        @Override
        public AnimatableValue getAnimatableValue() {
            return animatable;
        }

        @Override
        public double getScaledValue() {
            return valueToPixel(position);
        }

        /**
         * Through toPixel this returns the time for the current fraction, using fractionToTime.
         */
        public double getPixelPosition()
        {
            return toPixel(position);
        }

        public double toPixel(double percentage)
        {
            return AnimationOperateLayout.fractionToTime((float) percentage,layer);
        }

        /**
         * Inverse of toPixel: turns a time into a fraction, and any negative result is clamped to
         * 0.
         */
        public void setPosition(double pixel)
        {
           position=AnimationOperateLayout.timeToFraction(pixel,layer);
           if(position<0)position=0;
        }

        /**
         * A null keyframe is only logged and the object is still built; addKeyframe rejects such
         * items, and refreshKeyframe skips recomputing their position.
         */
        public KeyFrameData(Keyframe keyframe, Layer layer, AnimatableValue<T,?> animatableValue, float position,int index) {
            this.index = index;
            if(keyframe==null)
            {
                DebugLog.log("keyframe == null", PROPERTY_NAME);
            }
            this.layer = layer;this.keyframe = keyframe; this.animatable = animatableValue; this.position = position;
        }

        /**
         * Returns the raw fraction, not the scaled tick value from getScaledValue.
         */
        @Override
        public double getValue() {
            return (double) position;
        }
    }

    public KeyFrameListener listener;
    /**
     * Row order. A name's index here is both its adapter position and its key in keyframesByIndex,
     * so any reorder must also reindex that map (see setKeys).
     */
    public final List<String> propertyNames=new ArrayList<>();

    /**
     * Compared by object identity in onBindViewHolder to highlight one keyframe. Because it is
     * shared by all rows, selecting in one row clears the highlight in every other row on their
     * next bind.
     */
    public Keyframe selectedKeyframe;
    public int selectedIndex=-1;

    public Layer layer;
    public GradientPropertyView animatable;

    /**
     * Keyed by row position, not by name; a missing entry means the row has never been given
     * keyframes.
     */
    public HashMap<Integer,List<KeyFrameData>> keyframesByIndex=new HashMap<>();

    /**
     * Width and padding affect every row's layout, so all rows are rebound.
     */
    public void setConfig(int width, GradientPropertyView animatableValue, int padStart, int padEnd)
    {
        animatable=animatableValue;
        this.itemWidth=width;
        paddingEnd=padEnd;
        paddingStart=padStart;
        this.notifyDataSetChanged();
    }

    /**
     * A name that is not present falls back to rebinding every row.
     */
    public void refreshItem(String propertyName)
    {
        int index=propertyNames.indexOf(propertyName);
        if(index>=0)
        {
            notifyItemChanged(index);
        }
        else
        {
            notifyDataSetChanged();
        }
    }

    /**
     * The names are copied into propertyNames. keyframesByIndex starts empty, so rows draw empty
     * until keyframes are loaded for them.
     */
    public KeyFrameAdapter(Context context, Layer layer, List<String> properties,int width, int padStart, int padEnd) {
        this.context = context;
        this.layer = layer;
        this.itemWidth=width;
        propertyNames.addAll(properties);
        paddingStart=padStart;
        paddingEnd=padEnd;
    }

    @Override
    public int getItemCount() {
        return propertyNames.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemType;
    }

    public final int itemType=0;
    /**
     * Views are built in code. Their sizes are set in onBindViewHolder instead, so that a later
     * width change is applied on rebind.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout relativeLayout=new RelativeLayout(context);
        KeyFrameItemView itemView=new KeyFrameItemView(context);
        View divider=new View(context);
        divider.setBackgroundColor(Color.GRAY);
        relativeLayout.addView(itemView);
        relativeLayout.addView(divider);

        KeyFrameViewHolder keyFrameViewHolder = new KeyFrameViewHolder(relativeLayout);
        keyFrameViewHolder.keyFrameView=itemView;
        keyFrameViewHolder.divider=divider;

        return keyFrameViewHolder;
    }

    public class KeyFrameViewHolder extends RecyclerView.ViewHolder {
        public View divider;
        public KeyFrameItemView keyFrameView;

        public KeyFrameViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * First looks for the same Keyframe object whose start time also matches per Layer.isSameTime.
     * Failing that, it matches by position within 0.001; for example, an item at 0.5 matches a
     * frame at 0.5004. Returns -1 when neither test finds a frame.
     */
    public int indexOfKeyframe(List<KeyFrameData> frames, KeyFrameData item)
    {
        for (int i = 0; i< frames.size(); i++) {
                if(Layer.isSameTime(frames.get(i).keyframe.getStartTime(),
                         item.keyframe.getStartTime())&&frames.get(i).keyframe==item.keyframe){
                    return i;
                }
        }
        return indexOfValue(frames,item.position);
    }

    /**
     * Recomputes position from the keyframe's current start time, the same way createItemAt does,
     * for when that time was changed elsewhere. The row is rebound even when the keyframe is null.
     */
    public void refreshKeyframe(String propertyName, KeyFrameData keyframeData)
    {
        if(keyframeData.keyframe!=null) {
            float p=AnimationOperateLayout.timeToFraction(layer.toTimelineTime(keyframeData.keyframe.getStartTime()),layer);
            keyframeData.position = p;
        }
        int propertyIndex=propertyNames.indexOf(propertyName);
        if(propertyIndex>=0)notifyItemChanged(propertyIndex);
    }

    /**
     * Returns the first frame within 0.001 of the given fraction, or -1.
     */
    public int indexOfValue(List<KeyFrameData> frames, float position)
    {
        for(int i=0;i<frames.size();i++)
        {
            if(Math.abs(frames.get(i).position-position)<0.001){
                return i;
            }
        }
        return -1;
    }

    /**
     * KeyFrameData defines no equals, so contains matches only the same object. Otherwise the item
     * is found with indexOfKeyframe. The row is rebound whether or not anything was removed.
     */
    public void removeKeyframe(String propertyName, KeyFrameData keyframeData)
    {
        int index = propertyNames.indexOf(propertyName);
        if(index>=0)
        {
            List<KeyFrameData> list=keyframesByIndex.get(index);
            if(list!=null)
            {
                if(list.contains(keyframeData))
                {
                    list.remove(keyframeData);
                }
                else
                {
                    int i=indexOfKeyframe(list,keyframeData);
                    if(i>=0)
                    {
                        list.remove(i);
                    }
                }
                notifyItemChanged(index);
            }
        }
    }

    public void setItemWidth(int width)
    {
        itemWidth=width;
        notifyDataSetChanged();
    }

    /**
     * Null clears all rows. A list equal element by element is ignored so no rebind happens;
     * otherwise the names are replaced and keyframesByIndex is reindexed so each list follows its
     * property name to its new position.
     */
    public void setKeys(List<String> keys)
    {
        // Both maps are emptied together so that no stale position keys remain.
        if(keys==null)
        {
            propertyNames.clear();
            keyframesByIndex.clear();
            notifyDataSetChanged();
            return;
        }
        if(propertyNames.size()==keys.size()) {
            boolean dataChange=false;
            for(int i=0;i<propertyNames.size();i++)
            {
                if(!TextUtils.equals(propertyNames.get(i),keys.get(i))) {
                    dataChange=true;
                    break;
                }
            }
            if(!dataChange)return;
        }
        // For example, old names [a, b] and keys [b, c] move b's list from key 1 to key 0; c gets
        // no entry, and a's list is dropped.
        HashMap<Integer,List<KeyFrameData>> reindexed=new HashMap<>();
        for(int i=0;i<keys.size();i++)
        {
            int oldIndex=propertyNames.indexOf(keys.get(i));
            List<KeyFrameData> list=oldIndex>=0?keyframesByIndex.get(oldIndex):null;
            if(list!=null)reindexed.put(i,list);
        }
        // The new map is built first and then swapped in, because old and new positions can
        // overlap and in-place moves would overwrite lists.
        keyframesByIndex.clear();
        keyframesByIndex.putAll(reindexed);
        propertyNames.clear();
        propertyNames.addAll(keys);
        notifyDataSetChanged();
    }

    /**
     * Unknown names are ignored. The row's existing list is refilled in place, so the caller's
     * list itself is not kept. An identical list, with the same Keyframe objects and exactly equal
     * positions in the same order, skips the rebind; an empty list is still created for the row.
     */
    public void setKeyframes(String propertyName, List<KeyFrameData> keyframes)
    {
        int index = propertyNames.indexOf(propertyName);
        if(index>=0) {
            List<KeyFrameData> frames = keyframesByIndex.get(index);
            if (frames == null) {
                frames = new ArrayList<>();
                keyframesByIndex.put(index, frames);
            }

            boolean dataChange=frames.size() != keyframes.size();
            if(!dataChange) {
                for (int i = 0; i < keyframes.size(); i++) {
                    KeyFrameData frame = frames.get(i);
                    KeyFrameData keyframe = keyframes.get(i);
                    if (frame.keyframe != keyframe.keyframe || frame.position != keyframe.position) {
                        dataChange = true;
                        break;
                    }
                }
            }
            if(!dataChange)return;
            frames.clear();
            frames.addAll(keyframes);
            notifyItemChanged(index);
        }
    }

    /**
     * Builds items with the adapter's layer, not each keyframe's provider, then applies them
     * through setKeyframes, so reloading unchanged keyframes causes no rebind.
     */
    public<T> void loadKeyframes(String propertyName, AnimatableValue<T,?> animatableValue)
    {
        List<Keyframe<T>> srcFrames=animatableValue.getKeyframes();
        List<KeyFrameData> frames=new ArrayList<>();

        for(Keyframe<T> frame:srcFrames)
        {
            KeyFrameData item = createItemForLayer(frame,layer,animatableValue);
            if(item!=null)frames.add(item);
        }
        setKeyframes(propertyName,frames);
    }

    /**
     * A frame that matches per indexOfKeyframe (same keyframe, or the same position within 0.001)
     * is replaced in place. Otherwise the new frame is appended, so the list keeps insertion order
     * rather than time order.
     */
    public void addKeyframe(String propertyName, KeyFrameData keyframeData)
    {
        if(keyframeData==null||keyframeData.keyframe==null)return;
        int index = propertyNames.indexOf(propertyName);
        if(index>=0) {
            List<KeyFrameData> frames = keyframesByIndex.get(index);
            if (frames == null) {
                frames = new ArrayList<>();
                keyframesByIndex.put(index, frames);
            }
            int i=indexOfKeyframe(frames,keyframeData);
            if(i>=0)
            {
                frames.set(i,keyframeData);
                notifyItemChanged(index);
                return;
            }
            frames.add(keyframeData);
            notifyItemChanged(index);
        }
    }

    /**
     * Does not notify the RecyclerView, so the rows on screen keep their old content until
     * something triggers a rebind.
     */
    public void clear()
    {
        propertyNames.clear();
        selectedKeyframe =null;
        keyframesByIndex.clear();
    }

    /**
     * The row is rebound only when there was something to remove.
     */
    public void clearKeyframes(String propertyName)
    {
        int index = propertyNames.indexOf(propertyName);
        if(index>=0) {
            List<KeyFrameData> frames = keyframesByIndex.get(index);
            if (frames != null&&frames.size()>0) {
                frames.clear();
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Clears the shared selection, but rebinds only this row, and only if it already has a list;
     * other rows keep showing a stale highlight until they are rebound.
     */
    public void clearSelection(String propertyName)
    {
        int index = propertyNames.indexOf(propertyName);
        if(index>=0) {
            List<KeyFrameData> frames = keyframesByIndex.get(index);
            if (frames != null) {
                selectedKeyframe=null;
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder_, int position) {

        if(viewHolder_ instanceof KeyFrameViewHolder){
            KeyFrameViewHolder viewHolder=(KeyFrameViewHolder) viewHolder_;
            // Row is 50dp tall, with the keyframe strip 35dp centred in it and a 1dp divider at
            // the top.
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(itemWidth, AppUtils.dpToPxWithContext(50,context));
            viewHolder.itemView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams_keyframe=new RelativeLayout.LayoutParams(itemWidth, AppUtils.dpToPxWithContext(35,context));
            layoutParams_keyframe.addRule(RelativeLayout.CENTER_VERTICAL);
            viewHolder.keyFrameView.setLayoutParams(layoutParams_keyframe);
            viewHolder.keyFrameView.setmViewWidth(itemWidth);
            viewHolder.keyFrameView.setRulerViewPadding(paddingStart,paddingEnd);
            //mPixelRangeMin mPixelRangeMax must set padding added
            viewHolder.keyFrameView.setmPixelRangeMin(paddingStart);
            // For example, with a width of 1000 and paddings of 40 and 60, keyframes can be placed
            // between 40 and 940.
            viewHolder.keyFrameView.setmPixelRangeMax(itemWidth - paddingEnd);

            RelativeLayout.LayoutParams layoutParams_divider=new RelativeLayout.LayoutParams(itemWidth, AppUtils.dpToPxWithContext(1,context));
            layoutParams_divider.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewHolder.divider.setLayoutParams(layoutParams_divider);

            // This list is captured by the listener below, so callbacks index into the list as it
            // was bound, which is the same object that later in-place edits change.
            List<KeyFrameData> keyframes=keyframesByIndex.get(position);
            if(keyframes!=null) {
                viewHolder.keyFrameView.clearItems();
                for(KeyFrameData data:keyframes)
                {
                    viewHolder.keyFrameView.addItem(data,selectedKeyframe==data.keyframe);
                }
                viewHolder.keyFrameView.invalidate();
            }
            else
            {
                viewHolder.keyFrameView.clearItems();
                viewHolder.keyFrameView.setAnimatableValue(null,null);
            }


            String propname=propertyNames.size()>position?propertyNames.get(position):null;
            AnimatableValue value=null;
            // The row's animatable value comes from its first keyframe and is null when the row is
            // empty, overriding the null set in the else branch above.
            if(keyframes!=null&&keyframes.size()>0)value=keyframes.get(0).getAnimatableValue();

            viewHolder.keyFrameView.setAnimatableValue(propname,value);

            // A fresh listener is set on every bind, replacing the one from the holder's previous
            // row.
            viewHolder.keyFrameView.setOnRhombusChangeListener(new KeyFrameItemView.OnRhombusChangeListener() {
                @Override
                public void onItemClicked(KeyFrameItemView view) {
                    if(listener!=null)listener.onItemSelected(view);
                }

                @Override
                public void onItemMoved(int index, double time) {
                    if(listener!=null) {
                        int pos = viewHolder.getAdapterPosition();
                        if (pos >= 0 && pos < propertyNames.size()) {
                            String propertyName = propertyNames.get(pos);

                            KeyFrameData keyFrameData = keyframes.get(index);

                            listener.onValueChanged(propertyName, keyFrameData, (float) (time / 100));
                        }
                    }
                }

                @Override
                public boolean confirmSelection(int index, boolean selected) {
                    if(listener!=null) {
                        int pos = viewHolder.getAdapterPosition();
                        if (pos >= 0 && pos < propertyNames.size()) {
                            String propertyName = propertyNames.get(pos);
                            List<KeyFrameData> keyFrameDataList = keyframesByIndex.get(pos);
                            if (keyFrameDataList.size() > index&&index>=0) {
                                KeyFrameData keyFrameData = keyFrameDataList.get(index);
                                selectedKeyframe=keyFrameData.keyframe;
                                return listener.onKeyframeToggled(propertyName, keyFrameData, selected);
                            }
                            selectedKeyframe=null;
                            return false;
                        }
                    }
                    return selected;
                }

                @Override
                public void onItemReleased(int index, double time) {
                    if (listener != null && position >= 0 && position < propertyNames.size()) {
                        String propertyName = propertyNames.get(position);

                        KeyFrameData keyFrameData = keyframes.get(index);
                        float prevPos = keyFrameData.position;
                        keyFrameData.position=(float) (time / 100);
                        listener.onPositionChanged(propertyName, prevPos, keyFrameData);
                    }
                }
            });
        }
    }

    public void setListener(KeyFrameListener listener) {
        this.listener = listener;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    /**
     * Callbacks raised from row gestures; the name passed is the row's property name.
     */
    public interface KeyFrameListener
    {
        void onItemSelected(KeyFrameItemView itemView);
        void onValueChanged(String propertyName, KeyFrameData keyframe, double value);
        boolean onKeyframeToggled(String propertyName, KeyFrameData keyframe, boolean selected);
        void onPositionChanged(String propertyName, float prevPosition, KeyFrameData keyframe);
    }

    /**
     * Tag passed to DebugLog with the null-keyframe message.
     */
    private static final String PROPERTY_NAME = "frame";
}
