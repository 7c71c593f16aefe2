/*
 * Binds a resource list adapter to the transition resource type from SearchLauncher and passes the
 * category, container id, activity, category id to load and item-init callback straight to the
 * parent.
 */
package ae.soldarex.select

import androidx.fragment.app.FragmentActivity
import app.dialog3.SearchLauncher
import app.resource2.CommonResItem
import app.resource2.ResourceListAdapter
import app.callback.ActionCallback

class CataItemFragment(
    cata: String,
    fragmentContainerId: Int,
    activity: FragmentActivity,
    loadCataId: String,
    onInitItem: ActionCallback<CommonResItem>?
) :
    ResourceListAdapter(
        SearchLauncher.transitionType,
        cata,
        fragmentContainerId,
        activity,
        loadCataId,
        onInitItem
    ) {
    override fun loadItems(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onLoad: ActionCallback<List<CommonResItem>>?,
        onError: ActionCallback<Exception>?
    ) {
        // Delegates unchanged, so paging and refresh behave exactly as in ResourceListAdapter.
        super.loadItems(forcerefresh, from, requestCount, onLoad, onError)
    }
}
