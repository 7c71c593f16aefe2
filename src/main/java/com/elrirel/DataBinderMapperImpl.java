package com.elrirel;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding mapper for a module with no bound layouts; it only delegates through its dependency
 * list.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    // Layout ids whose root views must carry a binding tag; empty for this module
    public static final SparseIntArray LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Lets the base adapters mapper resolve bindings this mapper cannot.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // The lookup is empty, so this check never throws and null is always returned.
        if (LAYOUT_ID_LOOKUP.get(layoutId) > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        // There is no code referencing layouts - returning null
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        // Guards null and empty arrays before reading the first view's tag.
        if (view != null && view.length != 0 && LAYOUT_ID_LOOKUP.get(layoutId) > 0 && view[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        // There is no code referencing layouts - returning null
        return null;
    }
}
