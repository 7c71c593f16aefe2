package viewmodel.init

/**
 * Extra values handed to the initializers of an [InitializerViewModelFactory], looked up by [Key].
 */
abstract class ViewModelExtras {

    /**
     * Key for the [ViewModelExtras]
     *
     * [T] is the value type associated with the key.
     */
    interface Key<T>

    /**
     * Returns the element associated with the given [key], or `null` if there is no element
     * associated with the given [key].
     */
    abstract operator fun <T> get(key: Key<T>): T?

    val values = mutableMapOf<Key<*>, Any>()

    /**
     * An empty implementation of [ViewModelExtras] that has no values.
     */
    object EmptyExtras : ViewModelExtras() {
        /**
         * Always answers null, so initializers handed these extras must cope with every lookup
         * being absent.
         */
        override fun <T> get(key: Key<T>): T? = null
    }
}
