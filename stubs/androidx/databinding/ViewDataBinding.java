// Stand-in for androidx.databinding.ViewDataBinding: the only served databinding-runtime (9.0.0)
// does not fit this build (8.x is not served). The app's binder mappers only name it as the type
// they return; the app's layouts bind through view binding instead.
package androidx.databinding;

public abstract class ViewDataBinding {
}
