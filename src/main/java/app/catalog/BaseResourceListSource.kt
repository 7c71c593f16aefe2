/*
 * Abstract base that connects a ResourceListFragment's paged list to loading, binding and wrapping
 * supplied by subclasses. The fragment is reached only through a weak reference, so every list
 * edit first resolves it, and if the reference is unset or cleared, removeItem, reload and
 * updateItem silently do nothing. Paging reaches subclasses through loadDelegate, which forwards
 * each page request to loadItems. Removal and replacement find list entries by equals on the
 * wrapped item.
 */
package app.catalog

import app.callback.ActionCallback
import app.dialog3.TaggedTextList
import app.recycler2.CommonViewHolder
import app.resource2.IListOperation
import app.resource2.ResourceItemBase
import java.lang.ref.WeakReference
import layout.common.recycleview.MyLoadItemList

/**
 * Data source for lists of AE resource items shown in a ResourceListFragment.
 */
abstract class BaseResourceListSource<UIType : ResourceItemBase<*>> :
    IListOperation<UIType> {
    /**
     * Held weakly so this source does not keep the fragment from being garbage collected; stays
     * null until a caller assigns it.
     */
    var fragmentRef: WeakReference<ResourceListFragment<UIType>>? = null
    open var loaded = false

    var loadCallback: ActionCallback<UIType>? = null

    /**
     * Yields null when fragmentRef is unset or its fragment has been collected, which is what
     * turns the list operations into no-ops.
     */
    open fun getItemList(): MyLoadItemList<TaggedTextList<UIType>>? {
        return fragmentRef?.get()?.loadList
    }

    companion object {
        fun isSameItem(
            item: ResourceItemBase<*>,
            p: TaggedTextList<*>
        ): Boolean {
            return p.item == item
        }

        /**
         * Same equality test as isSameItem; updateItem uses this variant for matching.
         */
        fun isSameItemForRemoval(
            item: ResourceItemBase<*>,
            p: TaggedTextList<*>
        ): Boolean {
            return p.item == item
        }
    }

    override fun removeItem(item: UIType) {
        getItemList()?.removeItemIf { p ->
            isSameItem(item, p)
        }
    }

    override fun reload() {
        getItemList()?.finishLoading()
    }

    /**
     * Adapter handed to the paged list: every fetchPage call goes straight to the subclass's
     * loadItems with its arguments unchanged.
     */
    open val loadDelegate: MyLoadItemList.PageLoader<UIType> =
        object : MyLoadItemList.PageLoader<UIType> {
            override fun fetchPage(
                forcerefresh: Boolean,
                from: Int,
                requestCount: Int,
                onLoad: ActionCallback<List<UIType>>?,
                onError: ActionCallback<Exception>?
            ) {
                loadItems(forcerefresh, from, requestCount, onLoad, onError)
            }
        }
    abstract fun loadItems(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onLoad: ActionCallback<List<UIType>>?,
        onError: ActionCallback<Exception>?
    )


    open fun getFirstPageIndex(): Int {
        return 1
    }

    abstract fun bindHolder(
        fragList: ResourceListFragment<UIType>,
        holder: CommonViewHolder,
        accountRecord: UIType,
        position: Int
    )

    abstract fun getLayoutResId():Int

    abstract fun wrapItem(item: UIType): TaggedTextList<UIType>

    /**
     * The new wrapper is built before the lookup, so wrapItem runs even when no fragment is
     * attached.
     */
    override fun updateItem(item: UIType) {
        val p = wrapItem(item)
        getItemList()?.replaceItem(p) {
            isSameItemForRemoval(item, it)
        }
    }
}
