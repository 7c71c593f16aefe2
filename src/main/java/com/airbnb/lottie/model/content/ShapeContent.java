/*
 * ShapeContent is the base for shape-layer contents, keeping a ContentState and a weak reference
 * to the owning ShapeLayer, so getLayer returns null once the layer is collected.
 */
package com.airbnb.lottie.model.content;

import android.text.TextUtils;

import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.ContentState;

import java.lang.ref.WeakReference;

import layout.ae.persist.IdGenerator;

public abstract class ShapeContent implements Content {
    public ContentState state;
    public WeakReference<ShapeLayer> layerRef;
    public ShapeContent(ShapeLayer layer){
        this(layer,IdGenerator.nextId());
    }
    /**
     * createState runs inside the superclass constructor, before subclass fields are initialised,
     * so overrides must not depend on them.
     */
    public ShapeContent(ShapeLayer layer,long id){
        layerRef = new WeakReference<>(layer);
        state = createState();
        state.setId(id);
    }
    public ShapeContent(ShapeLayer layer,ContentState state){
        layerRef = new WeakReference<>(layer);
        this.state = state;
    }
    public abstract ContentState createState();
    /**
     * Names the target after this content with a _copy suffix; the target must be a ShapeContent
     * or the cast throws.
     */
    public void copyInto(Content content){
        ShapeContent shapeContent = (ShapeContent) content;
        shapeContent.setName(String.format("%s_copy", getName()));
    }
    @Override
    public long getId(){
        return state.getId();
    }

    @Override
    public String getName() {
        return state.name;
    }

    /**
     * Only a changed name marks the state modified.
     */
    public void setName(String name){
        if(!TextUtils.equals(name,state.name)){
            state.name= name;
            state.setModified(true);
        }
    }
    public IShapeData getShapeData(){
        return null;
    }

    @Override
    public ContentState getState() {
        return state;
    }
    public ShapeLayer getLayer(){
        return layerRef.get();
    }


}
