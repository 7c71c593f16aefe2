/*
 * Base for panels that expose a layer's animatable properties by display name. propertyNames and
 * properties are parallel lists: the name at index i labels the value at index i, and both add
 * methods append to the two lists together to keep them aligned. Name lookups go through
 * findProperty, resolveKeyframes hands edits to the subclass's updateProperty, and the keyframe
 * helpers turn a property's keyframes into rows for a KeyFrameAdapter.
 */
package app.calsario;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;
import app.async.Predicate;
import app.keyframe.KeyFrameAdapter;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import android.content.Context;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public abstract class PropertyBase implements KeyframeTextProvider {
    public List<String> propertyNames=new ArrayList<>(4);
    public List<AnimatableValue> properties=new ArrayList<AnimatableValue>(4);
    public Context context;
    public Layer layer;

    public PropertyBase(Context context,Layer layer) {
        this.context=context;
        this.layer=layer;
    }
    @Override
    public List<AnimatableValue> getItems() {
        // Once filled, the same list object is returned, so callers share it and see later
        // additions.
        if(properties.size()>0)
        {
           return properties;
        }
        for(int i=0;i<propertyNames.size();i++)
        {
            AnimatableValue animatableValue=findProperty(propertyNames.get(i));
            properties.add(animatableValue);
        }
        return properties;
    }

    public void addPropertyResource(int idx, AnimatableValue value)
    {
        // idx is a string resource id; the resolved text becomes the name at the same index as
        // value.
        propertyNames.add(context.getString(idx));
        properties.add(value);
    }

    public void addProperty(String property, AnimatableValue value)
    {
        propertyNames.add(property);
        properties.add(value);
    }

    @Override
    public List<String> getKeys() {
        return propertyNames;
    }

    public <T> KeyFrameAdapter.KeyFrameData toKeyframeData(Keyframe keyframe, AnimatableValue<T,?> property)
    {
    	return KeyFrameAdapter.createItem(layer,keyframe,property);
    }
    
    public AnimatableValue findProperty(String text)
    {
        if(properties.size()>0) {
            // The first name equal to text wins, so a duplicate name later in the list is never
            // found; with no properties the search is skipped and null returned.
            int index = ListUtils.findIndex(propertyNames, new Predicate<Boolean, String>() {
                @Override
                public Boolean Func1(String s) {
                    return s.equals(text);
                }
            });
            if (index >= 0) {
                return properties.get(index);
            }
        }
        return null;
    }

    @Override
    public List<Keyframe<?>> resolveKeyframes(String key, double time, boolean isUpdate, List<? extends Keyframe<?>> keyframes, KeyFrameAdapter adapter)
    {
        AnimatableValue property=findProperty(key);
        if(property!=null)
        {
            // Without a given list, work on a copy of the property's keyframes; a given list is written back on update
            boolean createCopy=false;
            if(keyframes==null)
            {
                keyframes=property.copyKeyframes();
                createCopy=true;
            }
            // Runs after the copy is taken, so a copied list holds the keyframes from before this
            // update.
            updateProperty(key,isUpdate,time);
            if(isUpdate&&!createCopy) {
                property.updateKeyframes(keyframes);
            }
        }

        // If no property matches, the given list comes back untouched, and stays null if null was
        // passed.
        return (List<Keyframe<?>>)keyframes;
    }

    public abstract void updateProperty(String key,boolean isUpdate,double time);

    public void refreshProperties()
    {
        // Only WrapperAnimatable entries are refreshed; all other values are left as they are.
        for(AnimatableValue value:properties)
        {
            if(value instanceof WrapperAnimatable)
            {
                ((WrapperAnimatable)value).updateAnimatable();
            }
        }
    }

    @Override
    public AnimatableValue getItem(String key) {
        return findProperty(key);
    }

    public <T> void addKeyframe(String property,KeyFrameAdapter adapter,Keyframe keyframe,AnimatableValue<T,?> base,double time)
    {
        // A keyframe earlier than the layer's in point is logged and dropped, leaving the adapter
        // unchanged.
        if(Layer.isEarlierThan(time, layer.getInPoint()))
        {
            AppLogger.error("baseanimatable", "time:%f < layer.starttime:%f", time, layer.getInPoint());
            return;
        }
        adapter.addKeyframe(property, KeyFrameAdapter.createItemFromKeyframe(keyframe,base));
    }

    public <T> void loadKeyframesAsync(final String property,final KeyFrameAdapter adapter,final AnimatableValue<T,?> base)
    {
        // Posted to the UI thread, so the keyframes are read when the runnable runs, not when this
        // method is called.
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Keyframe<T>> keyframes = base.getKeyframes();
                List<KeyFrameAdapter.KeyFrameData> keyframeInfoList = new ArrayList<>();
                for (Keyframe<T> keyframe : keyframes) {
                    KeyFrameAdapter.KeyFrameData temp = toKeyframeData(keyframe, base);
                    // Keyframes that convert to null are left out of the list handed to the
                    // adapter.
                    if (temp != null) {
                        keyframeInfoList.add(temp);
                    }
                }
                adapter.setKeyframes(property, keyframeInfoList);
            }
        });


    }
}
