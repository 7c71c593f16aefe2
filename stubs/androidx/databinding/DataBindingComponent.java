// Stand-in for androidx.databinding.DataBindingComponent: the data-binding compiler generates it
// per app (no artifact holds it), and the served databinding-runtime (9.0.0 only) does not fit this
// build. This app declares no binding adapters, so the component has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
