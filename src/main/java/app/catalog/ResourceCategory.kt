/*
 * Base type describing a category by its title and the tab items it builds.
 */
package app.catalog

import com.google.android.material.tabs.TabLayout

abstract class ResourceCategory {
    abstract fun getTitle():String
    abstract fun buildTabs(tabs: TabLayout):List<ResourceTabFragment.TabItem>
}
