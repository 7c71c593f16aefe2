package androidx.databinding;

/**
 * Stands in for the interface that the data-binding compiler generates into each app (the
 * published databinding-runtime refers to it but does not carry it). The app declares no
 * binding adapters that need an instance, so the interface has no members.
 */
public interface DataBindingComponent {
}
