// Stand-in for androidx.databinding.DataBinderMapper: the only served databinding-runtime (9.0.0)
// does not fit this build (8.x is not served). The base of the generated binder mappers: a mapper
// turns a layout's views into its binding and names the mappers it hands on to.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
