/*
 * Contract for replacing, removing by index, or clearing a list's items.
 */
package app.list

interface ItemListOps< IT: Any,SL:Any > {
    fun replaceItems(items:List<IT>, listener:SL? = null)
    fun removeItemsAt(indices:IntArray)
    fun clear()
}
