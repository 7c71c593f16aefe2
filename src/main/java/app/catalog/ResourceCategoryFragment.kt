/*
 * Shows a browsable catalog of resources such as stickers, fonts, effects and transitions. A row
 * of type buttons picks the resource type, and each type's categories become tabs over a view
 * pager. Choosing a type loads its category list asynchronously, rebuilds the tabs, and gives each
 * tab a supplier that builds its list page only when the pager asks for it. The shared state is
 * `currentResType`, the `categories` list and the weak `fragmentRefs` array, and the adapter, the
 * tab listener and page creation all read them. When a selection callback is given, a resource
 * picked from a page or from a search is forwarded to that callback.
 */
package app.catalog

import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import analytics.AppSetting
import ads.AdViewManager
import ae.soldarex.select.CataItemFragment
import app.async.Supplier2
import app.cache.FilterCataLoader
import app.callback.ActionCallback
import app.catalog.ResourceTabFragment.TabItem
import app.dialog3.Prefetcher
import app.dialog3.SearchFragment
import app.dialog3.SearchLauncher
import app.editor.ActivityHelper
import app.editor.popFragmentIfNeeded
import app.fragment.addFragment
import app.goods.GoodsManageLocator
import fragments.FragmentCallbacks
import app.resource2.CommonResItem
import app.resource2.CommonResListAdapter
import app.resource2.ResourceListAdapter
import app.resource2.ResourceListItem2
import app.resource2.SearchLauncher as ResourceSearchLauncher
import app.resource2.ResourceTypes
import app.ui.binding.MaterialCenterBinding
import app.util2.ListUtils
import app.util2.ThreadPools
import app.view3.TaskRunner
import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.data.CatagoryItem
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.HotTerm
import java.lang.ref.WeakReference

/**
 * Hosts the catalog inside `fragmentContainerId`, which is also the container that search results
 * and the declaration page are added to. `showCataBar` false hides the row of type buttons. A
 * non-null `onSelectOrBuy` turns on select mode, in which picked resources are passed to it.
 */
class ResourceCategoryFragment(
    val fragmentContainerId: Int,
    private val predefinedResType: String,
    private val showCataBar: Boolean,
    val onSelectOrBuy : ActionCallback<AECommonResource>?
) : Fragment(), FragmentCallbacks {
    /**
     * Assigned in onCreateView. Every view lookup and listener in this class goes through it, so
     * none of them may run before inflation.
     */
    lateinit var binding: MaterialCenterBinding
    /**
     * Created once in setupViewPager and set on the pager again each time categories change, so
     * there is one adapter per view.
     */
    private lateinit var pageAdapter: CategoryPagerAdapter
    /**
     * Shared by the pager adapter, the tab listener and getItemId. Its size is the page count, and
     * every index check compares against it.
     */
    private val categories = ArrayList<TabItem>()
    /**
     * Index of the selected tab. setResType resets it to 0, and getItem uses it to reload a page
     * that is created while it is already the selected one.
     */
    var currentTab = 0
    /**
     * The type button last clicked. It is kept so that the next click on a different button can
     * clear its selected state.
     */
    private var selectedView: ViewGroup? = null
    lateinit var myAdView: AdViewManager
    lateinit var bannerContainer : FrameLayout
    /**
     * Starts empty so that the first setResType call is never skipped as a repeat. It is reset to
     * empty when a load finishes after the fragment has detached.
     */
    var currentResType = ""
    /**
     * Weak handles to built pages, indexed by tab position. It is re-created at the category count
     * in applyCategories. A slot stays null until the pager builds that page, and can read back
     * null after the page is collected.
     */
    var fragmentRefs = arrayOfNulls<WeakReference<Fragment>>(6)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = MaterialCenterBinding.inflate(inflater, container, false)
        setupViews()
        return binding.getRoot()
    }

    /**
     * setupViewPager must run before setResType, because applying the loaded categories uses
     * `pageAdapter` and the tab listener. setResType(predefinedResType) runs before
     * setupCategoryButtons. The button click fired there then repeats the same type, so setResType
     * returns early and the click only marks the button selected.
     */
    fun setupViews() {
        setupViewPager()
        // In Google Play builds the declaration icon is hidden. In other builds it opens the
        // bundled declaration page.
        if (AppSetting.isGooglePlay()) {
            binding.iconView69.setVisibility(View.GONE)
        } else {
            binding.iconView69.setOnClickListener { v: View? -> openIpDeclaration() }
        }
        setResType(predefinedResType)
        initBanner()
        // Hides the keyboard before popping, so it is not left open over the previous screen.
        binding.backButton.setOnClickListener { v: View? ->
            ActivityHelper.hideKeyboard(activity)
            popFragmentIfNeeded(activity)
        }
        setupCategoryButtons()
        setupTopButtons()
        if (!showCataBar) {
            binding.typesScrollView.setVisibility(View.GONE)
        }
    }

    /**
     * The TabLayout page-change listener moves the tab highlight when the user swipes. The tab
     * listener moves the pager when a tab is tapped. Between them, tabs and pages stay in step in
     * both directions.
     */
    private fun setupViewPager() {
        binding.tabLayout.setTabTextColors(Color.WHITE, Color.RED)
        binding.tabLayout.setSelectedTabIndicatorColor(Color.RED)
        pageAdapter = CategoryPagerAdapter(getChildFragmentManager())
        binding.viewPager.setAdapter(pageAdapter)
        binding.viewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout)
        )
        binding.tabLayout.addOnTabSelectedListener(tabSelectedListener)
    }

    /**
     * Every type button follows the same steps: clear the previously selected button if it is
     * another one, remember this one, switch the type, then mark it selected. Clicking the button
     * that is already selected only marks it again, because setResType ignores an unchanged type.
     */
    fun setupCategoryButtons() {
        binding.stickerLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.stickerType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.fontLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.fontType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.shapeLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.shapeMaskType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.greenScreenLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.greenScreenType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.audioEffectLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.audioEffectType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.effectLayout.setOnClickListener { v: View ->
            selectedView?.let { if (it != v) TaskRunner.setSelectedState(selectedView, false) }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.effectType)
            TaskRunner.setSelectedState(selectedView, true)
        }
        binding.transitionLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.transitionType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.pure3dModelLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.model3dType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.particleLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.particleType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        binding.iblLayout.setOnClickListener { v: View ->
            selectedView?.let {
                if (it != v) {
                    TaskRunner.setSelectedState(
                        selectedView,
                        false
                    )
                }
            }
            selectedView = v as ViewGroup
            setResType(SearchLauncher.iblType)
            TaskRunner.setSelectedState(selectedView, true)
        }

        // Marks the button that matches the type passed in. A type with no matching button leaves
        // no button selected, although its categories still load.
        if (predefinedResType == SearchLauncher.stickerType) {
            binding.stickerLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.fontType) {
            binding.fontLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.shapeMaskType) {
            binding.shapeLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.greenScreenType) {
            binding.greenScreenLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.audioEffectType) {
            binding.audioEffectLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.effectType) {
            binding.effectLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.transitionType) {
            binding.transitionLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.model3dType) {
            binding.pure3dModelLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.particleType) {
            binding.particleLayout.callOnClick()
        } else if (predefinedResType == SearchLauncher.iblType) {
            binding.iblLayout.callOnClick()
        }
    }

    fun setupTopButtons() {
        binding.iconView59.setOnClickListener { v: View? -> showSearchDialog() }
    }

    /**
     * Positions outside `categories` are ignored. With three categories, for example, position 3
     * returns at once. A page that has not been built yet is found as null and skipped here;
     * getItem reloads it later.
     */
    private val tabSelectedListener: TabLayout.OnTabSelectedListener =
        object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val pos = tab.position
                if (pos < 0 || pos >= categories.size) {
                    return
                }
                // The check stops a loop: setCurrentItem fires the page-change listener, which
                // selects this tab again.
                if (binding.viewPager.getCurrentItem() != pos) {
                    binding.viewPager.setCurrentItem(pos)
                }
                currentTab = pos
                val f = getFragmentByPosition(pos)
                if (f is ResourceListFragment<*>) {
                    f.reloadIfVisible()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val pos = tab.position
                if (pos < 0 || pos >= categories.size) {
                    return
                }
                // The tab being left releases what its page holds, and the tab being entered
                // reloads. Only one page keeps loaded content at a time.
                val f = getFragmentByPosition(pos)
                if (f is ResourceListFragment<*>) {
                    f.releaseAll()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        }

    /**
     * The ad manager is handed the current activity and the banner container from the layout.
     */
    fun initBanner() {
        myAdView = AdViewManager()
        bannerContainer = binding.bannerContainer
        myAdView.showAd(activity, bannerContainer)
    }

    /**
     * Repeating the current type does nothing, so a second click on a selected button does not
     * reload. A new type resets the tab index and the title before its categories arrive. The
     * callback passes the type it asked for, so applyCategories can compare it with the type
     * selected when the answer comes back.
     */
    fun setResType(restype: String) {
        if (currentResType == restype) {
            return
        }
        currentResType = restype
        currentTab = 0
        binding.titleText137.text = getTitleForResType(restype)
        loadCategories(restype, object : ActionCallback<List<CatagoryItem>?> {
            override fun doAction(cataItems: List<CatagoryItem>?) {
                applyCategories(restype, cataItems)
            }
        })
    }

    /**
     * Tabs are added with selection off and the first one is selected at the end. That single
     * selection fires onTabSelected for position 0. With an empty list, firstOrNull gives null and
     * no category tab is picked.
     */
    private fun applyCategories(restype: String, cataItems: List<CatagoryItem>?) {
        // results for a type that is no longer selected are dropped
        if (restype != currentResType) {
            return
        }
        categories.clear()
        binding.tabLayout.removeAllTabs()
        // loadCategories always hands over a list, falling back to an empty one, so the non-null
        // assertion holds on that path.
        categories.addAll(toTabItems(cataItems!!))
        // Old page handles are dropped so that no position points at a page from the previous
        // type.
        fragmentRefs = arrayOfNulls(categories.size)
        for (item in categories) {
            binding.tabLayout.addTab(item.tab, false)
        }
        // Setting the same adapter again makes the pager rebuild its pages against the new
        // categories list; the pages' ids carry the type, so no page of the previous type is
        // shown again.
        binding.viewPager.setAdapter(pageAdapter)
        binding.tabLayout.selectTab(categories.firstOrNull()?.tab)
    }

    /**
     * Opens search limited to the current type, with HotTermProvider supplying suggestions. A
     * blank keyword, such as "  " trimmed to "", starts nothing. The first returned type is used,
     * or "" when the list is empty.
     */
    fun showSearchDialog() {
        SearchLauncher.show(
            fragmentContainerId, activity!!, ListUtils.asList(currentResType), HotTermProvider(),
            object : SearchFragment.SearchCallback {
                override fun onSearch(restypes: List<String>, keyword: String) {
                    val first = if (restypes.size > 0) restypes.first() else ""
                    val key = keyword.trim()
                    if (key.length > 0) {
                        // The search is started through the main thread queue. In select mode the
                        // result hides the keyboard and passes the chosen resource to
                        // `onSelectOrBuy`; otherwise no callback is given.
                        ThreadPools.postOnMain {
                            if (onSelectOrBuy == null) {
                                ResourceSearchLauncher.startResourceSearch(
                                    first, key,
                                    false, activity!!, fragmentContainerId, null
                                )
                            } else {
                                ResourceSearchLauncher.startResourceSearch(
                                    first, key,
                                    false, activity!!, fragmentContainerId,
                                    object : ActionCallback<AECommonResource> {
                                        override fun doAction(selected: AECommonResource) {
                                            ActivityHelper.hideKeyboard(activity)
                                            onSelectOrBuy.doAction(selected)
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            })
    }

    /**
     * Maps each known type to its title string. Any other type gets an empty title.
     */
    fun getTitleForResType(restype: String): String {
        return if (restype == SearchLauncher.shapeMaskType) {
            getString(R.string.search_shape_mask)
        } else if (restype == SearchLauncher.stickerType) {
            getString(R.string.sticker)
        } else if (restype == SearchLauncher.fontType) {
            getString(R.string.font)
        } else if (restype == SearchLauncher.audioEffectType) {
            getString(R.string.search_audioeffect)
        } else if (restype == SearchLauncher.greenScreenType) {
            getString(R.string.search_greenscreen)
        } else if (restype == SearchLauncher.effectType) {
            getString(R.string.search_effect)
        } else if (restype == SearchLauncher.transitionType) {
            requireContext().getString(R.string.search_transition)
        } else if (restype == SearchLauncher.model3dType) {
            getString(R.string.search_3dmodel)
        } else if (restype == SearchLauncher.particleType) {
            getString(R.string.particle)
        } else if (restype == SearchLauncher.iblType) {
            getString(R.string.ibl)
        } else ""
    }

    /**
     * Reads `categories` and `currentResType` live, so its count and ids follow whatever was last
     * applied.
     */
    inner class CategoryPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        // number of pages
        override fun getCount(): Int {
            return categories.size
        }

        // The pager finds a page it made before by this id; an id by position alone would show
        // the previous type's page under a new type's tab.
        override fun getItemId(position: Int): Long {
            // The id is the hash of the type and the category name joined by "/". For type T and
            // category "Hot" the key is "T/Hot". Two types with a category of the same name
            // therefore still get different ids.
            return (currentResType + "/" + categories[position].name).hashCode().toLong()
        }

        // pages keep no saved state
        override fun saveState(): Parcelable? {
            // Returning null means the pager restores no page state after recreation, and pages
            // are built fresh from `categories`.
            return null
        }

        // page fragment for a position
        override fun getItem(position: Int): Fragment {
            // Records a weak handle so the tab listener can reach this page later.
            val f = getPageFragment(position)
            fragmentRefs[position] = WeakReference(f)
            // The tab may have been selected before this page existed, so the listener's lookup
            // found nothing. The page is reloaded here instead.
            if (position == currentTab) {
                if (f is ResourceListFragment<*>) {
                    f.reloadIfVisible()
                }
            }
            return f
        }

        private fun getPageFragment(pos: Int): Fragment {
            // Calls the category's supplier, which builds a new page through createCategoryPage
            // each time the pager asks.
            val fr = categories[pos].fragmentCreator.get()!!
            return fr
        }
    }

    /**
     * Returns null if the page was never built or has since been collected. Callers check the type
     * before using the result, so null simply skips the call.
     */
    private fun getFragmentByPosition(pos: Int): Fragment? {
        val wf = fragmentRefs[pos] ?: return null
        return wf.get()
    }

    val isSelectMode: Boolean
        get() = onSelectOrBuy != null

    /**
     * Results come back on the UI thread before anything touches views or fields.
     */
    fun loadCategories(
        restype: String,
        onFinish: ActionCallback<List<CatagoryItem>?>
    ) {
        GoodsManageLocator.getGoodsManage().loadCommonResCatas(restype) { cataItems ->
            ThreadPools.runOnUiThread {
                // A result arriving after detach is dropped; the type is cleared so it loads again
                // when the fragment is attached once more.
                if (context == null) {
                    currentResType = ""
                    return@runOnUiThread
                }
                // A type the app carries no categories for answers null until the server's list
                // arrives: it shows no tabs meanwhile.
                onFinish.doAction(prependBoughtItem(cataItems ?: emptyList()))
            }
        }
    }

    /**
     * Only in select mode, and only when the type given at construction is green screen, a tab
     * with id "bought" is put first. For example, [A, B] becomes [bought, A, B]. In every other
     * case the list is returned unchanged.
     */
    fun prependBoughtItem(items: List<CatagoryItem>): List<CatagoryItem> {
        if (isSelectMode && predefinedResType == SearchLauncher.greenScreenType) {
            val itemList = ArrayList<CatagoryItem>()
            val boughtItem = CatagoryItem()
            boughtItem.cataId = "bought"
            boughtItem.showName = context!!.getString(R.string.res_bought)
            itemList.add(boughtItem)
            itemList.addAll(items)
            return itemList
        } else {
            return items
        }
    }

    /**
     * Each category gets a fresh tab and a supplier, so a page costs nothing until the pager first
     * shows it.
     */
    fun toTabItems(cataItems: List<CatagoryItem>): List<TabItem> {
        val tabItems = ArrayList<TabItem>(cataItems.size)
        for (ci in cataItems) {
            val showName = ci.showName
            val newTab = binding.tabLayout.newTab()
            val item = TabItem(showName, newTab, Supplier2 { createCategoryPage(ci) })
            tabItems.add(item)
        }
        return tabItems
    }

    /**
     * Picks the page source from `currentResType` as it is when the pager asks, not when the tab
     * was made: effect, transition, audio effect, then every other type. In select mode the
     * "bought" id switches the source to bought resources; other ids use the catalog.
     */
    private fun createCategoryPage(ci: CatagoryItem): Fragment {
        if (currentResType == SearchLauncher.effectType) {
            if (isSelectMode) {
                // Declared before construction so that the bind lambda can reach this same
                // source's `loadCallback` when a use button is pressed.
                var viewAdapter: FilterCataLoader? = null
                when (ci.cataId) {
                    "bought" -> {
                        viewAdapter = FilterCataLoader(
                            ResourceTypes.bought, fragmentContainerId, activity!!, ci.cataId,
                            { item ->
                                if (!item.isBought()) {
                                    item.showBuyButton()
                                    return@FilterCataLoader
                                }
                                item.showUseButton { card ->
                                    viewAdapter!!.loadCallback?.doAction(card as CommonResItem)
                                }
                            })
                        if (onSelectOrBuy != null) {
                            viewAdapter.loadCallback = ActionCallback { res -> onEffectChosen(res) }
                        }
                    }

                    else -> {
                        viewAdapter = FilterCataLoader(
                            ResourceTypes.catalog, fragmentContainerId, activity!!, ci.cataId,
                            { item ->
                                if (!item.isBought()) {
                                    item.showBuyButton()
                                    return@FilterCataLoader
                                }
                                item.showUseButton { card ->
                                    viewAdapter!!.loadCallback?.doAction(card as CommonResItem)
                                }
                            })
                        if (onSelectOrBuy != null) {
                            viewAdapter.loadCallback = ActionCallback { res -> onEffectChosen(res) }
                        }
                    }
                }
                return ResourceListFragment(viewAdapter, "素材中心_$currentResType" + "_" + ci.cataId)
            }
            // Outside select mode the bind step does nothing, so items keep their default look.
            val viewAdapter = FilterCataLoader(
                ResourceTypes.catalog, fragmentContainerId, activity!!, ci.cataId,
                { item -> })
            return ResourceListFragment(
                viewAdapter,
                "素材中心_" + currentResType + "_" + ci.cataId
            )
        }

        if (currentResType == SearchLauncher.transitionType) {
            if (isSelectMode) {
                var viewAdapter: CataItemFragment? = null
                when (ci.cataId) {
                    "bought" -> {
                        viewAdapter = CataItemFragment(
                            ResourceTypes.bought, fragmentContainerId, activity!!, ci.cataId,
                            { item ->
                                if (!item.isBought()) {
                                    item.showBuyButton()
                                    return@CataItemFragment
                                }
                                item.showUseButton { card ->
                                    viewAdapter!!.loadCallback?.doAction(card as CommonResItem)
                                }
                            })
                        if (onSelectOrBuy != null) {
                            viewAdapter.loadCallback = ActionCallback { res -> onTransitionChosen(res) }
                        }
                    }

                    else -> {
                        viewAdapter = CataItemFragment(
                            ResourceTypes.catalog, fragmentContainerId, activity!!, ci.cataId,
                            { item ->
                                if (!item.isBought()) {
                                    item.showBuyButton()
                                    return@CataItemFragment
                                }
                                item.showUseButton { card ->
                                    viewAdapter!!.loadCallback?.doAction(card as CommonResItem)
                                }
                            })
                        if (onSelectOrBuy != null) {
                            viewAdapter.loadCallback = ActionCallback { res -> onTransitionChosen(res) }
                        }
                    }
                }
                return ResourceListFragment(viewAdapter, "素材中心_$currentResType" + "_" + ci.cataId)
            }
            val viewAdapter: BaseResourceListSource<CommonResItem> = CataItemFragment(
                ResourceTypes.catalog, fragmentContainerId, activity!!, ci.cataId,
                { item: CommonResItem? -> }
            )
            return ResourceListFragment(
                viewAdapter,
                "素材中心_" + currentResType + "_" + ci.cataId
            )
        }

        if (currentResType == SearchLauncher.audioEffectType) {
            // Captured once, so the bind lambda sees the mode as it was when this page was built.
            val buyButtonMode = isSelectMode
            val viewAdapter = CommonResListAdapter(
                activity!!, fragmentContainerId, ResourceTypes.catalog, ci.cataId,
                null, false, { item ->
                    if (!buyButtonMode) {
                        // An item is owned when the goods manager holds its resource id or the
                        // resource is marked as the user's own. When browsing, an owned item shows
                        // a downloaded label in red. In select mode it shows a use button. An item
                        // that is not owned shows a buy button in both modes.
                        if (item.binding != null) {
                            if (GoodsManageLocator.getGoodsManage().hasResource(item.resId)
                                || (item.item.item as AECommonResource).isMyItem
                            ) {
                                item.showStatusText(R.string.downloaded, R.color.red)
                            } else {
                                item.showBuyButton()
                            }
                        }
                    } else if (item.binding != null) {
                        if (GoodsManageLocator.getGoodsManage().hasResource(item.resId)
                            || (item.item.item as AECommonResource).isMyItem
                        ) {
                            item.showUseButton()
                        } else {
                            item.showBuyButton()
                        }
                    }
                })
            if (buyButtonMode) {
                viewAdapter.loadCallback = ActionCallback { item -> onAudioEffectChosen(item) }
            }
            return ResourceListFragment(
                viewAdapter,
                "素材中心_" + currentResType + "_" + ci.cataId
            )
        }

        // For every other type in select mode, a "bought" tab calls onResourceChosen directly. Any
        // other tab goes through postResourceChosen, which defers the callback to the main thread
        // queue.
        if (isSelectMode) {
            var viewAdapter: ResourceListAdapter? = null
            if (ci.cataId == "bought") {
                viewAdapter = ResourceListAdapter(
                    currentResType,
                    ResourceTypes.bought,
                    fragmentContainerId,
                    activity!!,
                    ci.cataId,
                    { item ->
                        if (!item.isBought()) {
                            item.showBuyButton()
                            return@ResourceListAdapter
                        }
                        item.showUseButton { card ->
                            viewAdapter!!.loadCallback?.doAction(card as CommonResItem)
                        }
                    })
                if (onSelectOrBuy != null) {
                    viewAdapter.loadCallback = ActionCallback { res -> onResourceChosen(res) }
                }
            } else {
                viewAdapter = ResourceListAdapter(
                    currentResType,
                    ResourceTypes.catalog,
                    fragmentContainerId,
                    activity!!,
                    ci.cataId,
                    { item ->
                        if (!item.isBought()) {
                            item.showBuyButton()
                            return@ResourceListAdapter
                        }
                        item.showUseButton { card ->
                            viewAdapter!!.loadCallback?.doAction(card as CommonResItem)
                        }
                    })
                if (onSelectOrBuy != null) {
                    viewAdapter.loadCallback = ActionCallback { res ->
                        postResourceChosen(res)
                    }
                }
            }
            return ResourceListFragment(
                viewAdapter,
                "素材中心_" + currentResType + "_" + ci.cataId
            )
        }
        // Outside select mode the source is built without a bind lambda. The null check that
        // follows is always false here, because `onSelectOrBuy` non-null is exactly select mode.
        val viewAdapter = ResourceListAdapter(
            currentResType,
            ResourceTypes.catalog,
            fragmentContainerId,
            activity!!,
            ci.cataId
        )
        if (onSelectOrBuy != null) {
            viewAdapter.loadCallback = ActionCallback { res -> onResourceChosen(res) }
        }
        return ResourceListFragment(
            viewAdapter,
            "素材中心_" + currentResType + "_" + ci.cataId
        )
    }

    /**
     * A null card is ignored. Otherwise the keyboard is hidden and the card's resource is passed
     * to `onSelectOrBuy` within the same call.
     */
    private fun onResourceChosen(card: CommonResItem?) {
        if (card != null) {
            val res = card.item.item as AECommonResource
            onSelectOrBuy?.let {
                ActivityHelper.hideKeyboard(activity)
                it.doAction(res)
            }
        }
    }

    /**
     * Same as onResourceChosen, except the callback is posted to the main thread queue and runs
     * after the current call returns.
     */
    private fun postResourceChosen(card: CommonResItem?) {
        if (card != null) {
            val res = card.item.item as AECommonResource
            onSelectOrBuy?.let {
                ActivityHelper.hideKeyboard(activity)
                ThreadPools.postOnMain { it.doAction(res) }
            }
        }
    }

    private fun onEffectChosen(card: CommonResItem?) {
        if (card != null) {
            val res = card.item.item as AECommonResource
            onSelectOrBuy?.let {
                ActivityHelper.hideKeyboard(activity)
                it.doAction(res)
            }
        }
    }

    private fun onTransitionChosen(card: CommonResItem?) {
        if (card != null) {
            val res = card.item.item as AECommonResource
            onSelectOrBuy?.let {
                ActivityHelper.hideKeyboard(activity)
                it.doAction(res)
            }
        }
    }

    /**
     * Takes a list item rather than a card, because the audio effect source reports
     * ResourceListItem2. It reaches the same resource through `item.item.item`.
     */
    private fun onAudioEffectChosen(item: ResourceListItem2?) {
        if (item != null) {
            val res = item.item.item as AECommonResource
            onSelectOrBuy?.let {
                ActivityHelper.hideKeyboard(activity)
                it.doAction(res)
            }
        }
    }

    /**
     * Adds a page showing the bundled HTML asset into the same container, on top of this one.
     */
    fun openIpDeclaration() {
        addFragment(
            fragmentContainerId, activity!!, "知识产权声明",
            "file:///android_asset/helpers/ip_declare.html"
        )
    }

    /**
     * Supplies search suggestions. The search scope is not used; only the typed prefix filters the
     * terms.
     */
    class HotTermProvider : Prefetcher {
        override fun prefetch(
            selectedResTypes: List<String>,
            prefix: String,
            onFinish: ActionCallback<List<String>>
        ) {
            // Runs the term lookup on the non-network pool. `onFinish` is then called from that
            // pool's thread.
            ThreadPools.submitNonNetwork { fillHotTerms(onFinish, prefix) }
        }

        private fun fillHotTerms(
            onFinish: ActionCallback<List<String>>,
            prefix: String
        ) {
            // A term matches if it contains the prefix anywhere, not only at its start: "at"
            // matches "cat". Duplicates are dropped while keeping first-seen order, so ["cat",
            // "cat", "dog"] gives ["cat", "dog"]. An empty prefix matches every term.
            val hotTerms = GoodsManageLocator.getGoodsManage()
                .findHotTerms { ht -> matchesPrefix(prefix, ht) }
            val list = ArrayList<String>()
            for (ht in hotTerms) {
                if (!list.contains(ht.term)) {
                    list.add(ht.term)
                }
            }
            onFinish.doAction(list)
        }

        private fun matchesPrefix(prefix: String, ht: HotTerm): Boolean {
            return ht.term.contains(prefix)
        }
    }
}
