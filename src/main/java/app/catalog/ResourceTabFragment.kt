/*
 * Shows a browsable catalog of resources: a row of type buttons picks a resource type, and that
 * type's ResourceCategory builds tab items. The factory makes each category once per type, and the
 * result is cached. A ViewPager shows one page fragment per tab. onCreateView runs init, which
 * wires the pager and the tab listeners before the first type's tabs are built, then selects a tab
 * named by preselectedCatagory once layout has run. Tab and pager selections follow each other
 * through two listeners, and pages are reached through weak references kept in pageRefs. Search
 * text is trimmed, lowercased and passed to the current page when it implements ListRefreshable.
 */
package app.catalog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import ads.AdViewManager
import app.async.Supplier2
import fragments.FragmentCallbacks
import app.dialog3.SearchLauncher
import app.editor.popFragmentIfNeeded
import app.ui.binding.FragmentMyTemplatesBinding
import app.util2.AppLogger
import app.util2.LogTag
import app.view3.TaskRunner
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.Tab
import com.elrirel.R
import java.lang.ref.WeakReference

class ResourceTabFragment(
    val fragmentContainerId: Int,
    val preselectedCatagory: String,
    private val dataCreatorFactory: DataCreatorFactory,
    private val predefinedResType: String = SearchLauncher.templateType
) : Fragment(), FragmentCallbacks {
    /**
     * Tabs of the current type, rebuilt by selectResType. The adapter takes its count and pages
     * from this list, so pager positions equal indices here.
     */
    private val tabItems = ArrayList<TabItem>()
    private lateinit var pageAdapter: TabPagerAdapter
    private var tabListener: TabLayout.OnTabSelectedListener
    var selectedIndex = 0
    lateinit var binding: FragmentMyTemplatesBinding
    /**
     * The type button currently shown as activated.
     */
    private var selectedContainer:ViewGroup? = null
    lateinit var adView: AdViewManager
    lateinit var bannerContainer: FrameLayout
    private var searchTextView: TextView? = null
    private var resType = ""
    /**
     * Categories by type, kept for the fragment's life, so the factory makes each type only once,
     * even across view rebuilds.
     */
    private val resTypeCache = HashMap<String, ResourceCategory>()
    /**
     * Weak references to page fragments, indexed by pager position and filled by getItem. The
     * pager's fragment manager holds the pages, so an entry is null until its page is created and
     * can turn null later. selectResType replaces the array with one sized to the new tab count.
     */
    var pageRefs:Array<WeakReference<Fragment>?> = arrayOfNulls(6)
        private set
    /**
     * Counts tab builds; getItemId mixes it into page ids.
     */
    private var tabsBuilt = 0L

    init {
        tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: Tab) {
            }

            // Closes the search panel and resets the query. It moves the pager only when the pager
            // is not already on this position, which avoids a loop with the page change listener.
            // It then records the index and asks an already created page to reload.
            override fun onTabSelected(tab: Tab) {
                val pos = tab.position
                hideSearchPanel()
                query = ""
                if (pos>=0 && pos<tabItems.size) {
                    if (binding.viewPager.currentItem != pos) binding.viewPager.currentItem = pos
                    selectedIndex = pos
                    val frag = getFragmentAt(pos)
                    if (frag is ResourceListFragment<*>) {
                        frag.reloadIfVisible()
                    }
                    if (query.isNotEmpty())
                        if (frag is ListRefreshable)
                            frag.onQueryChanged(query)
                }
            }

            // The page being left frees its contents through releaseAll; a page not yet created or
            // already collected is null and is skipped.
            override fun onTabUnselected(tab: Tab) {
                val fragment = getFragmentAt(tab.position)
                if (fragment is ResourceListFragment<*>) {
                    fragment.releaseAll()
                }
            }
        }

    }

    /**
     * Builds pages on demand from the tab items' suppliers; positions are tab indices.
     */
    inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Called only when the fragment manager has no page for the item id, so it records the new
         * page in pageRefs. If it is the selected page, it gets the same reload and query that
         * onTabSelected gives, since that listener may have run before the page existed.
         */
        override fun getItem(position: Int): Fragment {
            val frag = createPageFragment(position)
            pageRefs[position] = WeakReference(frag)
            if (position == selectedIndex) {
                if (frag is ResourceListFragment<*>) {
                    frag.reloadIfVisible()
                }
                if (query.isNotEmpty())
                    if (frag is ListRefreshable)
                        frag.onQueryChanged(query)
            }
            return frag
        }

        private fun createPageFragment(pos:Int): Fragment {
            // The !! throws if a supplier yields null, so each supplier must return a fragment.
            return tabItems[pos].fragmentCreator.get()!!
        }

        // Each build of the tabs gives its pages new ids, so the pager creates the chosen type's
        // pages instead of reattaching the previous type's pages that it keeps by id.
        override fun getItemId(position: Int): Long {
            // For example, the third build (tabsBuilt 3) gives position 2 the id 302; ids stay
            // apart between builds while a build has fewer than 100 tabs.
            return tabsBuilt * 100 + position
        }

        // no page state is saved
        override fun saveState(): Parcelable? {
            return null
        }
        override fun getCount(): Int {
            return tabItems.size
        }
    }

    /**
     * Setting the label in init means a tab shows its name as soon as the item is made, before it
     * is added to the layout.
     */
    data class TabItem(val name: String, val tab: Tab, val fragmentCreator: Supplier2<Fragment?>) {
        init {
            tab.text = name
        }
    }

    /**
     * Order matters: the adapter and listeners must exist before selectResType uses pageAdapter
     * and fires tab selection.
     */
    private fun init() {
        setupTabsAndPager()
        // A new view has no tabs yet, so the stored type is cleared to make selectResType build them.
        resType = ""
        selectResType(predefinedResType)

        // Tab selection by name waits for the first layout pass, then the listener removes itself
        // so later layouts do not reset the user's tab. If no tab has that name, nothing changes.
        binding.tabLayout.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                selectTabByName(preselectedCatagory)
                binding.tabLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        loadBanner()

        binding.backButton.setOnClickListener {
            popFragmentIfNeeded(activity)
        }

        bindCategoryButtons()

        setupSearchView()
    }

    /**
     * Hides the soft keyboard for both the search view and its inner text field and drops their
     * focus. If the fragment has no activity, activity!! throws, and the catch logs it instead of
     * letting it crash.
     */
    fun hideKeyboard() {
        try {
            val context = activity!!
            val inputManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                binding.searchView.getWindowToken(), 0
            )
            if (searchTextView != null) {
                inputManager.hideSoftInputFromWindow(
                    searchTextView!!.getWindowToken(),
                    0
                )
                searchTextView!!.clearFocus()
            }
            binding.searchView.clearFocus()
        } catch (ignored: Exception) {
            AppLogger.error(LogTag.getTag(), ignored)
        }
    }

    /**
     * Rebuilds tabs and pages for a resource type. It returns at once if the type is already
     * shown, so repeated clicks on the same button do no work.
     */
    private fun selectResType(restype: String) {
        if (resType == restype) return
        resType = restype
        selectedIndex = 0
        val cate = getResourceCategory(restype)
        binding.text92.setText(cate.getTitle())
        tabItems.clear()
        binding.tabLayout.removeAllTabs()
        val targetList = tabItems
        targetList.addAll(cate.buildTabs(binding.tabLayout))
        // Replaced before the adapter is set, so getItem writes into an array sized to the new
        // tabs.
        pageRefs = arrayOfNulls(targetList.size)
        // Bumped before the adapter is reattached, so the new pages get new item ids.
        tabsBuilt++
        targetList.forEach {
            // Added unselected so the listener does not fire once per tab.
            binding.tabLayout.addTab(it.tab, false)
        }
        // Setting the adapter again makes the pager drop its count and pages and ask for the new
        // ones.
        binding.viewPager.adapter = pageAdapter
        // Selecting the first tab fires onTabSelected, which moves the pager to position 0.
        // first() throws if the category built no tabs.
        binding.tabLayout.selectTab(tabItems.first().tab)
    }
    private fun setupTabsAndPager() {
        binding.tabLayout.setTabTextColors(Color.WHITE, Color.RED)
        binding.tabLayout.setSelectedTabIndicatorColor(Color.RED)
        pageAdapter = TabPagerAdapter(childFragmentManager)
        binding.viewPager.adapter = pageAdapter
        // Two-way sync: swiping selects the matching tab, and the tab listener moves the pager.
        binding.viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout))
        binding.tabLayout.addOnTabSelectedListener(tabListener)
    }

    fun loadBanner() {
        bannerContainer = binding.bannerContainer
        // A new AdViewManager is made on each call and shows its ad in the banner container.
        adView = AdViewManager()
        adView.showAd(activity, bannerContainer)
    }

    /**
     * Unknown names are ignored and leave the current tab selected.
     */
    fun selectTabByName(tabname: String) {
        val selected = tabItems.firstOrNull{it.name == tabname}
        if (selected != null) {
            selectedIndex = tabItems.indexOf(selected)
            binding.tabLayout.selectTab(selected.tab)
        }
    }

    private fun bindCategoryButtons() {
        // Each type button deactivates the previously activated button, remembers itself, switches
        // the type and activates itself. Clicking the active button again only re-activates it,
        // since selectResType returns early.
        binding.template.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.templateType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.sticker.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.stickerType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.font.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.fontType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.shape.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.shapeMaskType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.greenScreen.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.greenScreenType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.audioEffect.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.audioEffectType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.effect.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.effectType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.transition.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.transitionType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.pure3dModel.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.model3dType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.particle.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.particleType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        binding.ibl.setOnClickListener {
            if (selectedContainer != null && selectedContainer != it) {
                TaskRunner.setActivated(selectedContainer, false)
            }
            selectedContainer = it as ViewGroup
            selectResType(SearchLauncher.iblType)
            TaskRunner.setActivated(selectedContainer, true)
        }

        // Highlights the button of the starting type. init has already built that type, so
        // selectResType returns at once here and only the activation takes effect. A type with no
        // matching button leaves no button activated.
        if (predefinedResType == SearchLauncher.templateType) {
            binding.template.callOnClick()
        } else if (predefinedResType == SearchLauncher.stickerType) {
            binding.sticker.callOnClick()
        } else if (predefinedResType == SearchLauncher.fontType) {
            binding.font.callOnClick()
        } else if (predefinedResType == SearchLauncher.shapeMaskType) {
            binding.shape.callOnClick()
        } else if (predefinedResType == SearchLauncher.greenScreenType) {
            binding.greenScreen.callOnClick()
        } else if (predefinedResType == SearchLauncher.audioEffectType) {
            binding.audioEffect.callOnClick()
        } else if (predefinedResType == SearchLauncher.effectType) {
            binding.effect.callOnClick()
        } else if (predefinedResType == SearchLauncher.transitionType) {
            binding.transition.callOnClick()
        } else if (predefinedResType == SearchLauncher.model3dType) {
            binding.pure3dModel.callOnClick()
        } else if (predefinedResType == SearchLauncher.particleType) {
            binding.particle.callOnClick()
        } else if (predefinedResType == SearchLauncher.iblType) {
            binding.ibl.callOnClick()
        }
    }

    fun setupSearchView() {
        binding.image55.setOnClickListener {
            showSearchBar()
        }
        // Not iconified, so the text field stays expanded inside searchContainer.
        binding.searchView.setIconifiedByDefault(false)
        // Closing hides the panel and clears the filter; returning true stops the SearchView's own
        // close handling.
        binding.searchView.setOnCloseListener {
            hideSearchPanel()
            applyQuery("")
            true
        }
        binding.searchView.setOnSearchClickListener{
            applyQuery(binding.searchView.query?.toString()?: "")
            hideSearchPanel()
        }
        binding.searchView.setSubmitButtonEnabled(true)
        binding.searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                applyQuery(binding.searchView.query?.toString()?: "")
                hideSearchPanel()
                // Returning false lets the SearchView keep its default submit handling.
                return false
            }

            // Each edit filters at once; applyQuery ignores text that normalizes to the current
            // query.
            override fun onQueryTextChange(newText: String?): Boolean {
                val query = if (binding.searchView.query == null) ""
                else binding.searchView.query.toString()
                applyQuery(query)
                return false
            }
        })

        //the search_src_text is the text view inside the searchView
        val id =
            binding.searchView.context.resources.getIdentifier("android:id/search_src_text", null, null)
        searchTextView = binding.searchView.findViewById(id)
        if (searchTextView == null) {
            searchTextView = binding.searchView.findViewById(R.id.search_src_text)
        }
        // Local copy of the property so the null check smart-casts.
        val searchTextView = searchTextView
        if (searchTextView != null) {
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            searchTextView.setHintTextColor(resources.getColor(R.color.lightgray))
            searchTextView.setTextColor(resources.getColor(R.color.text))
        } else {
            AppLogger.error(LogTag.getTag(), "failed to find search text view")
        }

        binding.text81.setOnClickListener{
            hideSearchPanel()
        }
    }

    /**
     * Normalized filter text, also given to a newly created selected page by getItem.
     */
    var query = ""
    private fun applyQuery(newquery: String) {
        // For example, "  Red Car " becomes "red car", and typing the same words again with other
        // spacing or case returns early.
        val newquery = newquery.trim().lowercase()
        if (query == newquery) return

        query = newquery
        val currentFragment = currentFragment
        // Only the visible page is told. Other pages get the query only if they are created in
        // getItem while selected.
        if (currentFragment is ListRefreshable) {
            currentFragment.onQueryChanged(query)
        } else AppLogger.error("test", "current fragment is null or no searchable")
    }




    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Binding is assigned before init because every setup step reads it. Each new view runs
        // init again and rebuilds the tabs.
        binding = FragmentMyTemplatesBinding.inflate(inflater, container, false)
        init()
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy; any failure to reach the activity is caught inside
        // hideKeyboard.
        hideKeyboard()
    }

    /**
     * No bounds check is done, so pos must be within pageRefs. It returns null when the page was
     * not created or was collected.
     */
    private fun getFragmentAt(pos: Int): Fragment? {
        return pageRefs[pos]?.get()
    }
    /**
     * Uses the pager's current position and gives null for an out-of-range position or a missing
     * page.
     */
    val currentFragment: Fragment?
        get() {
            val _currentIndex = binding.viewPager.currentItem
            return if (_currentIndex < 0 || _currentIndex >= pageRefs.size) null
            else pageRefs[_currentIndex]?.get()
        }

    fun showSearchBar() {
        binding.searchContainer.visibility = View.VISIBLE
        // bringToFront keeps the panel drawn above its sibling views.
        binding.searchContainer.bringToFront()
    }

    private fun hideSearchPanel() {
        binding.searchContainer.visibility = View.GONE
        hideKeyboard()
    }

    /**
     * Looks in the cache first. On a miss, the factory makes the category, receiving this
     * fragment, and the result is stored for later calls.
     */
    fun getResourceCategory(restype:String): ResourceCategory {
        val cate = resTypeCache[restype]
        return if (cate != null) return cate
        else run {
            val newCate = dataCreatorFactory.create(restype, this)
            resTypeCache[restype] = newCate
            newCate
        }
    }
}
