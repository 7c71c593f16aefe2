package app.publish

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.async.Supplier2
import app.callback.ActionCallback
import app.catalog.ResourceCategory
import app.catalog.ResourceListFragment
import app.catalog.ResourceTabFragment
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import com.google.android.material.tabs.TabLayout
import layout.ae.goods.template.AETemplateItem
import layout.common.recycleview.MyLoadItemList

/**
 * The template page of "my publishes": the template uploads on this device, then the user's
 * published templates that wait for review, that review rejected and that are on sale. An upload
 * that is not running starts again when tapped; a published template opens its publish info for
 * editing.
 */
class PublishTemplateTabs(
    private val fragmentContainerId: Int, val activity: FragmentActivity
) : ResourceCategory() {

    override fun getTitle(): String {
        return activity.getString(R.string.template)
    }

    override fun buildTabs(tabs: TabLayout): List<ResourceTabFragment.TabItem> {
        val list = ArrayList<ResourceTabFragment.TabItem>(4)
        list.add(ResourceTabFragment.TabItem(activity.getString(R.string.tab_myworks), tabs.newTab(),
            Supplier2<Fragment?> { createUploadsFragment() }))
        list.add(ResourceTabFragment.TabItem(activity.getString(R.string.tab_underreview), tabs.newTab(),
            Supplier2<Fragment?> { createPublishedFragment("_审核", PublishedLoader(REVIEW)) }))
        list.add(ResourceTabFragment.TabItem(activity.getString(R.string.tab_reject), tabs.newTab(),
            Supplier2<Fragment?> { createPublishedFragment("_拒绝", PublishedLoader(REJECTED)) }))
        list.add(ResourceTabFragment.TabItem(activity.getString(R.string.tab_onsell), tabs.newTab(),
            Supplier2<Fragment?> { createPublishedFragment("_出售中", PublishedLoader(ON_SALE)) }))
        return list
    }

    private fun createUploadsFragment(): Fragment {
        val list = GoodsTemplateList(UploadsLoader(), { model, _ ->
            val task = model!!.item as TemplateUploadTask
            if (!task.isFinished && !task.uploading.get()) {
                task.start()
            }
        }, null, null)
        return ResourceListFragment(list, "发布_" + SearchLauncher.templateType + "_本地")
    }

    private fun createPublishedFragment(suffix: String, loader: PublishedLoader): Fragment {
        val list = GoodsTemplateList(loader, { model, page ->
            editPublished(model!!.item.item, page)
        }, null, null)
        return ResourceListFragment(list, "发布_" + SearchLauncher.templateType + suffix)
    }

    /** Opens the publish info of a published template; what is saved there goes to the server. */
    private fun editPublished(template: AETemplateItem, page: ResourceListFragment<TemplateItemModel>?) {
        PublishInfoUtils.showPublishInfo(fragmentContainerId, activity, VIP_DISCOUNT_RATE, template, {}, {
            GoodsManageLocator.getGoodsManage().editTemplateInfo(template, ActionCallback { page?.reloadIfVisible() })
        })
    }

    /** The template upload tasks that are not finished, each bound to its list model. */
    private class UploadsLoader : MyLoadItemList.PageLoader<TemplateItemModel> {
        override fun fetchPage(
            isFirst: Boolean, offset: Int, pagesize: Int,
            success: ActionCallback<List<TemplateItemModel>>?, error: ActionCallback<Exception>?
        ) {
            GoodsManageLocator.getGoodsManage().loadLocalItems(offset, pagesize, ActionCallback { tasks ->
                val models = ArrayList<TemplateItemModel>(tasks.size)
                for (task in tasks) {
                    val model = TemplateItemModel(task)
                    model.bindTo(task)
                    models.add(model)
                }
                success?.doAction(models)
            })
        }
    }

    /** One of the user's lists of published templates, by the review state it shows. */
    private class PublishedLoader(private val state: Int) : MyLoadItemList.PageLoader<TemplateItemModel> {
        override fun fetchPage(
            isFirst: Boolean, offset: Int, pagesize: Int,
            success: ActionCallback<List<TemplateItemModel>>?, error: ActionCallback<Exception>?
        ) {
            val onList = ActionCallback<List<AETemplateItem>> { items ->
                success?.doAction(GoodsListDefaults.toUiItems(items.map { TemplateStatusItem(it) }))
            }
            val onError = ActionCallback<TYJsonStatusRes> { error?.doAction(it.toException()) }
            val goods = GoodsManageLocator.getGoodsManage()
            when (state) {
                REVIEW -> goods.loadReviewTemplates(isFirst, offset, pagesize, onList, onError)
                REJECTED -> goods.loadRejectedTemplates(isFirst, offset, pagesize, onList, onError)
                else -> goods.loadSellTemplates(isFirst, offset, pagesize, onList, onError)
            }
        }
    }

    companion object {
        private const val REVIEW = 0
        private const val REJECTED = 1
        private const val ON_SALE = 2

        /** The share of the price a VIP pays, as the other publish screens give it. */
        private const val VIP_DISCOUNT_RATE = 0.8f
    }
}
