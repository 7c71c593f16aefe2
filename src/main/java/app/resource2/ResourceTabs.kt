/*
 * Describes the publishing area for one resource type as four tabs: local works, under review,
 * rejected and on sale. buildTabs pairs each localized title with a new TabLayout tab and a
 * lambda. Each lambda creates its list fragment only when invoked. Every factory picks a list
 * adapter by resource type and the matching ResourceTypes status. It then wraps that adapter in a
 * ResourceListFragment whose name joins a fixed prefix, the type and a status label. getTitle maps
 * the type to its display string.
 */
package app.resource2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.catalog.ResourceCategory
import app.catalog.ResourceListFragment
import app.catalog.ResourceTabFragment
import app.dialog3.SearchLauncher
import com.google.android.material.tabs.TabLayout
import com.elrirel.R

/**
 *  Tab实现
 */
class ResourceTabs(
    private val resType: String,
    private val fragmentContainerId: Int, val activity: FragmentActivity
) : ResourceCategory() {
    companion object {
        /**
         * Audio effects use CommonResListAdapter with isPublish set to true. Every other type uses
         * ResourceListAdapter with the type and an empty last argument. Both adapters get the
         * local status.
         */
        private fun createMyWorksFragment(resourceCategory: ResourceTabs): Fragment {
            val sources = if(resourceCategory.resType != SearchLauncher.audioEffectType) {
                ResourceListAdapter(
                    resourceCategory.resType,
                    ResourceTypes.local, resourceCategory.fragmentContainerId,
                    resourceCategory.activity,""
                )
            }else {
                CommonResListAdapter(
                    resourceCategory.activity,
                    resourceCategory.fragmentContainerId,
                    ResourceTypes.local,
                    isPublish = true
                )
            }
            // The name is built from the type, so with resType "x" it becomes "发布_x_本地". Each type
            // and status pair therefore gets its own name.
            return ResourceListFragment(
                sources,
                "发布_" + resourceCategory.resType + "_本地"
            )
        }

        /**
         * Same adapter choice as the works tab, but with the underView status and the review label
         * in the fragment name.
         */
        private fun createReviewFragment(resourceCategory: ResourceTabs): Fragment {
            val sources = if(resourceCategory.resType != SearchLauncher.audioEffectType) {
                ResourceListAdapter(
                    resourceCategory.resType,
                    ResourceTypes.underView,
                    resourceCategory.fragmentContainerId,
                    resourceCategory.activity,""
                )
            }else {
                CommonResListAdapter(
                    resourceCategory.activity,
                    resourceCategory.fragmentContainerId,
                    ResourceTypes.underView,
                    isPublish = true
                )
            }
            return ResourceListFragment(
                sources,
                "发布_" + resourceCategory.resType + "_审核"
            )
        }

        /**
         * Same adapter choice again, with the reject status and the rejected label in the fragment
         * name.
         */
        private fun createRejectedFragment(resourceCategory: ResourceTabs): Fragment {
            val sources = if(resourceCategory.resType != SearchLauncher.audioEffectType) {
                ResourceListAdapter(
                    resourceCategory.resType,
                    ResourceTypes.reject,
                    resourceCategory.fragmentContainerId,
                    resourceCategory.activity,""
                )
            }else {
                CommonResListAdapter(
                    resourceCategory.activity,
                    resourceCategory.fragmentContainerId,
                    ResourceTypes.reject,
                    isPublish = true
                )
            }
            return ResourceListFragment(
                sources,
                "发布_" + resourceCategory.resType + "_拒绝"
            )
        }

        /**
         * Same adapter choice, with the sell status and the on-sale label in the fragment name.
         */
        private fun createOnSellFragment(resourceCategory: ResourceTabs): Fragment {
            val sources = if(resourceCategory.resType != SearchLauncher.audioEffectType) {
                ResourceListAdapter(
                    resourceCategory.resType,
                    ResourceTypes.sell,
                    resourceCategory.fragmentContainerId,
                    resourceCategory.activity,""
                )
            } else {
                CommonResListAdapter(
                    resourceCategory.activity,
                    resourceCategory.fragmentContainerId,
                    ResourceTypes.sell,
                    isPublish = true
                )
            }
            return ResourceListFragment(
                sources,
                "发布_" + resourceCategory.resType + "_出售中"
            )
        }
    }

    /**
     * Compares resType with each SearchLauncher constant in turn and returns the matching string
     * resource. A type not listed, including any unknown value, yields an empty title.
     */
    override fun getTitle(): String {
        when (resType) {
            SearchLauncher.shapeMaskType -> {
                return activity.getString(R.string.search_shape_mask)
            }
            SearchLauncher.stickerType -> {
                return activity.getString(R.string.sticker)
            }
            SearchLauncher.fontType -> {
                return activity.getString(R.string.font)
            }
            SearchLauncher.audioEffectType -> {
                return activity.getString(R.string.search_audioeffect)
            }
            SearchLauncher.greenScreenType -> {
                return activity.getString(R.string.search_greenscreen)
            }
            SearchLauncher.effectType -> {
                return activity.getString(R.string.search_effect)
            }
            SearchLauncher.model3dType -> {
                return activity.getString(R.string.search_3dmodel)
            }
            SearchLauncher.transitionType -> {
                return activity.getString(R.string.search_transition)
            }
            SearchLauncher.particleType -> {
                return activity.getString(R.string.particle)
            }
            SearchLauncher.iblType -> {
                return activity.getString(R.string.ibl)
            }
            else -> return ""
        }
    }


    /**
     * The capacity of 10 is only an initial size. Exactly four items are added, in the order
     * works, under review, rejected and on sale.
     */
    override fun buildTabs(tabLayout: TabLayout): MutableList<ResourceTabFragment.TabItem> {
        val list = ArrayList<ResourceTabFragment.TabItem>(10)
        // Inside let, it refers to this ResourceTabs, so each lambda captures the category. No
        // fragment or adapter is created until a lambda is called.
        this.let {
            val tabTitle = activity.getString(R.string.tab_myworks)
            list.add(
                ResourceTabFragment.TabItem(
                    tabTitle,
                    tabLayout.newTab()
                ) { createMyWorksFragment(it) })
            val tabTitle2 = activity.getString(R.string.tab_underreview)
            list.add(
                ResourceTabFragment.TabItem(
                    tabTitle2,
                    tabLayout.newTab()
                ) { createReviewFragment(it) })
            val tabTitle3 = activity.getString(R.string.tab_reject)
            list.add(
                ResourceTabFragment.TabItem(
                    tabTitle3,
                    tabLayout.newTab()
                ) { createRejectedFragment(it) })
            val tabTitle4 = activity.getString(R.string.tab_onsell)
            list.add(
                ResourceTabFragment.TabItem(
                    tabTitle4,
                    tabLayout.newTab()
                ) { createOnSellFragment(it) })
        }
        return list
    }
}
