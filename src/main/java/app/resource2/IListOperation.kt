/*
 * Defines callbacks for updating or removing one list item, and for reloading the list.
 */
package app.resource2

interface IListOperation<UIType> {
    fun updateItem(item: UIType)

    fun removeItem(item: UIType)

    fun reload()
}
