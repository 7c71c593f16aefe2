/*
 * Shows transition resources in a list fragment and keeps at most one of them marked as selected.
 * fetchPage picks a loader from the category. Each loader's result is wrapped by wrapItems into
 * TransitionViewItem rows wired to onSelect, and a handler marks the row whose id equals
 * selectedId before it hands the list to onFinish. Once onCreateView has run, selectedId follows
 * lastSelectFontPath through setSelectedId, which uses applyFilter to unmark the old row and mark
 * the new one.
 */
package ae.soldarex.select

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ae.audioselect.AbstractRecordListFragment
import app.ae.audioselect.CommonResourceItem
import app.ae.audioselect.ResourceUtils
import app.dialog3.SearchLauncher
import app.resource2.ResourceItemBase
import app.callback.ActionCallback
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import app.goods.GoodsManageLocator
import java.util.ArrayList
import layout.ae.goods.data.AECommonResource

class TransitionListFragment(
    cata: Int,
    fragContainerId: Int,
    lastSelectFontPath: ObservableProperty<String>,
    onSelect: ActionCallback<AECommonResource>
) : AbstractRecordListFragment(fragContainerId, cata, onSelect) {

    /**
     * onCreateView reads this property and subscribes to it, so assigning a different object here
     * after the view exists leaves the listener on the old one.
     */
    var lastSelectFontPath: ObservableProperty<String>
    /**
     * Id of the selected resource, or null for none; each row's resId is compared with it when
     * pages load and when the selection changes.
     */
    private var selectedId: String? = null

    init {
        this.lastSelectFontPath = lastSelectFontPath
    }

    override fun getItemLayout(): Int {
        return R.layout.transition_item
    }

    /**
     * Returns the dp_70 dimension in pixels, truncated to Int; context!! throws if the fragment
     * has no context.
     */
    override fun getExtraFlag(): Int {
        val itemMinWidth = context!!.resources.getDimension(R.dimen.dp_70).toInt()
        return itemMinWidth
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Seeds selectedId from w() and then registers a listener with a; the listener ignores the
        // old value and forwards the new one to setSelectedId.
        setSelectedId(lastSelectFontPath.w())
        lastSelectFontPath.a { old, newValue ->
            setSelectedId(newValue)
        }
        return view
    }

    /**
     * Does nothing when the id is unchanged. Otherwise it stores the new id first and then walks
     * the rows twice: going from "x" to "y" clears the row whose resId is "x" and marks the one
     * whose resId is "y". Passing null only clears the old row, and starting from null only marks
     * the new one.
     */
    fun setSelectedId(value: String?) {
        if (value != selectedId) {
            val oldId = selectedId
            selectedId = value
            oldId?.let {
                applyFilter { viewItem ->
                    deselectItem(oldId, viewItem)
                }
            }
            value?.let {
                applyFilter { viewItem ->
                    selectItem(value, viewItem)
                }
            }
        }
    }

    companion object {

        /**
         * Clears selection on the row matching oldId; returns true only when the id matches and
         * the row is a TransitionViewItem, and false for any other row.
         */
        private fun deselectItem(
            oldId: String,
            viewItem: ResourceItemBase<AECommonResource>
        ): Boolean {
            if (viewItem.item.resource.resId == oldId) {
                if (viewItem is TransitionViewItem) {
                    viewItem.setSelected(false)
                    return true
                }
            }
            return false
        }

        /**
         * Mirror of deselectItem that marks the matching row as selected instead.
         */
        private fun selectItem(
            value: String,
            viewItem: ResourceItemBase<AECommonResource>
        ): Boolean {
            if (viewItem.item.resource.resId == value) {
                if (viewItem is TransitionViewItem) {
                    viewItem.setSelected(true)
                    return true
                }
            }
            return false
        }

        /**
         * Wraps a loaded page, sets selected to true on the TransitionViewItem whose resId equals
         * fragment.selectedId and to false on every other one, then passes the rows to onFinish.
         */
        private fun handleFirstPage(
            fragment: TransitionListFragment,
            onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
            list: List<AECommonResource>?
        ) {
            // A null list throws NullPointerException here, so onFinish is not called.
            val result: List<ResourceItemBase<AECommonResource>> = fragment.wrapItems(list!!)
            for (item in result) {
                if (item is TransitionViewItem) {
                    if (item.resId == fragment.selectedId) {
                        item.setSelected(true)
                    } else {
                        item.setSelected(false)
                    }
                }
            }
            onFinish.doAction(result)
        }

        /**
         * Same steps as handleFirstPage; used by the recommended-resources branch of fetchPage.
         */
        private fun handlePageLoad(
            fragment: TransitionListFragment,
            onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
            list: List<AECommonResource>?
        ) {
            val result: List<ResourceItemBase<AECommonResource>> = fragment.wrapItems(list!!)
            for (item in result) {
                if (item is TransitionViewItem) {
                    if (item.resId == fragment.selectedId) {
                        item.setSelected(true)
                    } else {
                        item.setSelected(false)
                    }
                }
            }
            onFinish.doAction(result)
        }

        /**
         * Same steps as handleFirstPage; used by the loadResListByType branch.
         */
        private fun handleSearchResult(
            fragment: TransitionListFragment,
            onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
            list: List<AECommonResource>?
        ) {
            val result: List<ResourceItemBase<AECommonResource>> = fragment.wrapItems(list!!)
            for (item in result) {
                if (item is TransitionViewItem) {
                    if (item.resId == fragment.selectedId) {
                        item.setSelected(true)
                    } else {
                        item.setSelected(false)
                    }
                }
            }
            onFinish.doAction(result)
        }

        /**
         * Same steps as handleFirstPage; used by the purchased-resources branch.
         */
        private fun handleRemoteResult(
            fragment: TransitionListFragment,
            onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
            list: List<AECommonResource>?
        ) {
            val result: List<ResourceItemBase<AECommonResource>> = fragment.wrapItems(list!!)
            for (item in result) {
                if (item is TransitionViewItem) {
                    if (item.resId == fragment.selectedId) {
                        item.setSelected(true)
                    } else {
                        item.setSelected(false)
                    }
                }
            }
            onFinish.doAction(result)
        }
    }

    /**
     * Chooses the loader by comparing category with four ResourceUtils state values in order. A
     * category that matches none of them starts no request and calls neither onFinish nor onError.
     */
    override fun fetchPage(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        // Loads common resources keyed by the transition type's name. Neither this branch nor the
        // recommend branch after it passes onError on, so failures there never reach onError.
        if (category == ResourceUtils.getStateNone()) {
            GoodsManageLocator.getGoodsManage()
                .loadCommonResByKey(
                    GoodsManageLocator.getGoodsManage()
                        .getResTypeName(SearchLauncher.transitionType), from, requestCount
                ) { list ->
                    handleFirstPage(this, onFinish, list)
                }
        } else if (category == ResourceUtils.getStateDownloading()) {
            // recommend
            GoodsManageLocator.getGoodsManage()
                .loadRecommendRes(from, requestCount) { list ->
                    handlePageLoad(this, onFinish, list)
                }
        } else if (category == ResourceUtils.getStateFailed()) {
            // Loads by transition type, passing forcerefresh on and handing failures to onError.
            GoodsManageLocator.getGoodsManage().loadResListByType(
                SearchLauncher.transitionType, forcerefresh, from, requestCount,
                { list ->
                    handleSearchResult(this, onFinish, list)
                },
                onError
            )
        } else if (category == ResourceUtils.getStatePaused()) {
            // Purchased resources of the transition type. The argument order differs from
            // loadResListByType: forcerefresh comes before the type here.
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(
                forcerefresh,
                SearchLauncher.transitionType, from, requestCount,
                { list ->
                    handleRemoteResult(this, onFinish, list)
                },
                onError
            )
        }
    }

    /**
     * Builds one TransitionViewItem per resource, in input order, each with onSelect as its click
     * listener.
     */
    fun wrapItems(items: List<AECommonResource>): List<ResourceItemBase<AECommonResource>> {
        val resultList = ArrayList<ResourceItemBase<AECommonResource>>(items.size)
        // Without a context the result is empty, whatever the size of the input.
        context?.let {
            for (aeCommonResource in items) {
                // getTransition()!! throws if a resource has no transition, so the whole call
                // fails.
                val trans = TransitionViewItem(
                    it, aeCommonResource.getTransition()!!,
                    CommonResourceItem(aeCommonResource)
                )
                trans.setItemClickListener(onSelect)
                resultList.add(trans)
            }
        }
        return resultList
    }
}
