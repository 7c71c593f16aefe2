/*
 * Supplies data and item behaviour for the shared-templates search screen. loadData fetches pages
 * of shared templates from the goods manager and turns each into a card through createItemView.
 * toRecord pairs each card with its title, description, tag names and owner nickname. bindItem
 * lets each card bind its own row. The fragment is held weakly from onFragmentAttached, so card
 * refreshes can call reloadIfStale on it. A template card's action opens a use/delete menu. Delete
 * asks for confirmation, then asks the goods manager to remove the share.
 */
package app.catalog

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.goods.GoodsManageLocator
import app.picker.ActionDialog
import app.picker.DialogActionItem
import app.picker.DialogHelper
import app.publish.AETemplateFlow
import app.publish.TemplateStatusItem
import app.recycler2.CommonViewHolder
import app.resource2.TemplateStatusItem as CommonResourceStatusItem
import app.resource2.GoodsItemCard
import app.resource2.ResourceListItem
import app.resource2.TemplateItemButton
import app.util2.ThreadPools
import app.callback.ActionCallback
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import java.lang.ref.WeakReference
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.template.AETemplateItem

class ResourceSharePicker(
    val activity: FragmentActivity,
    private val fragmentContainerId: Int
) : SearchResultFragment.DataListHandler<GoodsItemCard<UserBaseResource>>() {


    /**
     * The title is the same for every resType.
     */
    override fun getTitle3(resType: String): String {
        return activity.getString(R.string.myshare)
    }

    /**
     * Weak, so the handler does not keep the fragment alive. It is null until onFragmentAttached,
     * and then notifyFragment does nothing.
     */
    private var fragmentRef: WeakReference<SearchResultFragment<GoodsItemCard<UserBaseResource>>>? = null

    override fun onFragmentAttached(frag: SearchResultFragment<GoodsItemCard<UserBaseResource>>) {
        super.onFragmentAttached(frag)
        fragmentRef = WeakReference(frag)
        // The search input container is hidden, so the screen shows only the list.
        frag.binding.searchContainer.visibility = View.GONE
    }

    override fun loadData(
        resType: String,
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onSucceed: ActionCallback<List<GoodsItemCard<UserBaseResource>>>,
        onFail: ActionCallback<TYJsonStatusRes>
    ) {
        // Only the template type is loaded. For any other type, neither onSucceed nor onFail is
        // called.
        if (resType == SearchLauncher.templateType) {
            GoodsManageLocator.getGoodsManage().loadSharedTemplates(forcerefresh, from, requestCount, { list ->
                onSucceed.doAction(list.map {
                    // Every resource is mapped with the same resType, so on this path all cards
                    // take the template branch.
                    createItemView(resType, it)
                })
            }, {
                onFail.doAction(it)
            })

        }
    }


    fun createItemView(resType: String, item: UserBaseResource): GoodsItemCard<UserBaseResource> {
        if (resType == SearchLauncher.templateType) {
            // The cast throws ClassCastException if the resource is not an AETemplateItem.
            val statusItem = TemplateStatusItem(item as AETemplateItem)
            statusItem.setDefaultState()
            val w = TemplateItemButton(activity, fragmentContainerId, statusItem)
            // A refresh on the card asks the attached fragment to reload if its data is stale.
            w.setRefreshCallback {
                notifyFragment()
            }
            w.setActionCallback {
                showItemMenu(w, it)
            }
            // Unchecked cast to the card type the handler is declared with.
            return w as GoodsItemCard<UserBaseResource>
        } else {
            // Common resources get a plain list card with no refresh or menu callbacks.
            val statusItem = CommonResourceStatusItem(item as AECommonResource)
            statusItem.setDefaultState()
            val w = ResourceListItem(activity, fragmentContainerId, statusItem)
            return w as GoodsItemCard<UserBaseResource>
        }

    }

    override fun toRecord(item: GoodsItemCard<UserBaseResource>): TaggedTextList<GoodsItemCard<UserBaseResource>> {
        val textList = ArrayList<String>()
        textList.add(item.item.resource.title)
        textList.add(item.item.resource.resDescription)
        // Tags and owner info may be null. They are then skipped, and the record holds fewer
        // texts.
        item.item.resource.tags?.forEach {
            textList.add(it.tag)
        }
        item.item.resource.userInfo?.let {
            textList.add(it.nickName)
        }
        return TaggedTextList<GoodsItemCard<UserBaseResource>>(textList, item)
    }

    override fun bindItem(holder: CommonViewHolder, item: GoodsItemCard<UserBaseResource>) {
        item.bindHolder(holder)
    }

    private fun notifyFragment() {
        fragmentRef?.get()?.reloadIfStale()
    }

    private fun showItemMenu(button: TemplateItemButton, it: TemplateItemButton) {
        // Shows the use/delete menu for a template item
        val actions = ArrayList<DialogActionItem>(2)
        // Each entry runs its Runnable when chosen from the ActionDialog.
        actions.add(DialogActionItem(activity.getString(R.string.use), Runnable { useItem(button) }))
        actions.add(DialogActionItem(activity.getString(R.string.delete), Runnable { scheduleDelete(button) }))
        val dlg = ActionDialog(activity, actions)
        dlg.show()
    }

    private fun useItem(button: TemplateItemButton) {
        // The cast holds because only template cards set the action callback that leads here.
        AETemplateFlow.openTemplate(fragmentContainerId, activity!!, button.item.resource as AETemplateItem)
    }

    private fun scheduleDelete(button: TemplateItemButton) {
        // Posted to the main thread, so the confirmation dialog opens in a separate task after the
        // menu's handler returns.
        ThreadPools.postOnMain {
            deleteItem(button)
        }
    }

    private fun deleteItem(button: TemplateItemButton) {
        showDeleteConfirm(button)
    }

    fun showDeleteConfirm(item: TemplateItemButton) {
        // The dialog has an empty title, and the message comes from R.string.deleteask.
        DialogHelper.showOkCancelDialog(activity, "",activity.getString(R.string.deleteask), object : DialogHelper.ConfirmCallback {
            override fun onConfirm() {
                // The card is removed only from the ownership check's result callback, only when
                // the record was deleted, and only if it has a remove callback.
                GoodsManageLocator.getGoodsManage().removeShareItem(item.item.resource as AETemplateItem, { removed ->
                    if (removed == true) item.removeCallback?.onRemove()
                })
            }

            // Cancelling leaves the card and the shared record unchanged.
            override fun onCancel() {
                // no-op
            }
        })
    }
}
