package app.resource2

/**
 * Callbacks a list item uses to change the list that holds it.
 */
interface IListOperation<UIType> {
    /** The item was added or changed: the list shows it anew. */
    fun onItemAdded(item: UIType)

    fun onItemRemoved(item: UIType)

    /** The list as a whole changed: it is loaded again. */
    fun onListChanged()
}
