/*
 * Lets the user choose an audio track from four tabbed lists (recent, local, bought, favorite) or
 * from a separate publish-list screen, then optionally trim it, record it, and pass the result to
 * onSelectCallback. onCreateView inflates the binding, and initViews sets up the banner, search,
 * pager and tabs in a fixed order. TabPagerAdapter builds each page on demand from tabItems and
 * keeps a weak reference to it in fragmentRefs, which the search and tab handlers use to reach the
 * visible list. A chosen resource goes through handleResource and resolveAndOpen to openCutEditor,
 * which either opens CutMusicFragment or measures the duration off the main thread; both routes
 * end in saveCutItem, which saves in the background, pops this fragment and fires the callback.
 */
package app.ae.audioselect

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils


import app.encode.MediaConvert

import ads.AdViewManager

import app.catalog.ListRefreshable
import app.catalog.MyPublishFragmentFactory
import app.catalog.ResourceListFragment

import app.resource2.CommonResourceHelper
import app.resource2.ResourceTypes

import app.goods.GoodsManageLocator

import app.dialog3.SearchLauncher

import app.editor.popFragmentIfNeeded

import app.util2.AppLogger
import app.util2.ImageTypeUtils
import app.util2.Md5Utils
import app.util2.ObjectSerializer
import app.util2.ThreadPools

import app.async.Supplier2

import app.ui.binding.AudioEditorBinding

import app.callback.ActionCallback

import fragments.FragmentCallbacks

import app.ui.ToastUtils

import layout.ae.goods.data.AECommonResource
import layout.ae.ui.cutmp3.CutMusicFragment
import layout.ae.ui.cutmp3.MusicCutItem

import java.lang.ref.WeakReference

/**
 * containerViewId is passed on to every screen this fragment opens: the cut editor, the publish
 * list and the list adapters. onSelectCallback receives the final MusicCutItem from saveCutItem.
 */
class MusicPickerFragment(val containerViewId:Int,private val onSelectCallback:ActionCallback<MusicCutItem>
): Fragment(), FragmentCallbacks
{
    lateinit var binding: AudioEditorBinding
    // Index of the selected tab. getItem uses it to decide whether a newly built page should
    // reload and take the current query, and initTabs resets it to 0.
    var currentTabPosition = 0
    // Holds a tab's label and the factory for its page. The adapter calls fragmentCreator each
    // time it needs that page built.
    data class TabItem(
        val name: String,
        val cataId:String="",
        val fragmentCreator: Supplier2<Fragment?>,
    )
    inner class TabPagerAdapter(
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return tabItems.size
        }

        /**
         * Returning null means the pager has no adapter state to restore for its pages.
         */
        override fun saveState(): Parcelable? {
            return null
        }
        private fun getItemFragment(pos:Int):Fragment{
            // The !! turns a creator that returns null into a NullPointerException. The local,
            // bought and favorite creators are typed nullable but always return an instance.
            return tabItems[pos].fragmentCreator.get()!!
        }
        /**
         * The adapter calls this only when it has no page instance for the position. The reference
         * is stored so getFragmentAt can find the page later. The selected page also reloads and
         * takes the query here, because onTabSelected may have run before the page existed and got
         * null from getTabFragmentOf.
         */
        override fun getItem(position: Int): Fragment {
            val fragItem = getItemFragment(position)
            fragmentRefs[position] = WeakReference(fragItem)
            if(position == currentTabPosition) {
                if (fragItem is ResourceListFragment<*>) {
                    fragItem.reloadIfVisible()
                }
                if(query.length>0 && fragItem is ListRefreshable){
                    fragItem.onQueryChanged(query)
                }
            }
            return fragItem
        }
    }

    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // Selecting a tab closes the search panel and resets the query, so the new tab starts
            // unfiltered. query is assigned directly rather than through applyQuery, so the page
            // being left is not sent the empty query.
            this@MusicPickerFragment.dismissSearch()
            this@MusicPickerFragment.query = ""
            val position = tab.position
            if (position in 0 until this@MusicPickerFragment.tabItems.size) {
                // The pager moves only when it is not already on this position. A swipe has
                // already moved it before TabLayoutOnPageChangeListener selected the tab.
                if (this@MusicPickerFragment.binding.viewPager.currentItem != position) {
                    this@MusicPickerFragment.binding.viewPager.currentItem = position
                }
                this@MusicPickerFragment.currentTabPosition = position
                val item:Fragment?
                item=this@MusicPickerFragment.getTabFragmentOf(position)
                if (item is ResourceListFragment<*>) {
                    item.reloadIfVisible()
                }
                if(this@MusicPickerFragment.query.length>0){
                    if(item is ListRefreshable){
                        item.onQueryChanged(this@MusicPickerFragment.query)
                    }
                }
            }
        }

        // Releases the list resources, or clears the selection, of the page being left. It returns
        // early when that page was never built or has been collected.
        override fun onTabUnselected(tab: TabLayout.Tab) {
            val item = this@MusicPickerFragment.getTabFragmentOf(tab.position) ?: return
            if (item is ResourceListFragment<*>) {
                item.releaseAll()
                return
            }
            if(item is AudioSelectFragment){
                item.unSelectAll()
                return
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    // Opens the publish list in containerViewId, limited to audioEffectType. A picked item goes on
    // with addtolocal false, so saveCutMusicResource adds it only to the recent list.
    fun pickResource(v: View?) {
        val act = activity!!
        MyPublishFragmentFactory.showMyPublishFragment(
            containerViewId,act,
            false, SearchLauncher.audioEffectType
        ) { item: AECommonResource ->
            this.onResourcePicked(
                item
            )
        }
    }

    fun onResourcePicked(item: AECommonResource){
        handleResource(item,false)
    }

    // Wired to the back button in initViews; it pops this fragment from the activity.
    fun onHelpClick(v: View?) {
        popFragmentIfNeeded(this.activity)
    }

    fun onSearchOpenClick(v: View) {showSearchView() }

    // Returning true tells SearchView the close is handled, so its own close handling does not
    // run. The query is then reset to empty.
    fun onSearchClosed(): Boolean {
        hideSearchView()
        applyQuery("")
        return true
    }

    // Applies whatever text is in the field, then hides the panel.
    fun onSearchViewClicked(v: View) {
        val query: CharSequence? = binding.searchView.query
        this.applyQuery(query?.toString() ?: "")
        hideSearchView()
    }

    fun onSearchHideClick(v: View) {
        hideSearchView()
    }

    var query = ""
    fun filterByQuery(query: String) {
        this.applyQuery(query)
    }

    // Trims and lowercases the query, so "  Rock " and "rock" count as the same query. An
    // unchanged value returns early, so the page is not refreshed again for each keystroke that
    // leaves the query the same. Only the current page is notified.
    fun applyQuery(newquery: String) {
        val query = newquery.trim().lowercase()
        if (this.query == query) return
        this.query = query
        val currfrag = getCurrentFragment()
        if (currfrag != null && currfrag is ListRefreshable) {
            currfrag.onQueryChanged(this.query)
        } else AppLogger.error("test", "current fragment is null or no searchable")
    }

    // Returns null when the pager position lies outside fragmentRefs or the page has not been
    // built or was collected.
    fun getCurrentFragment(): Fragment? {
        val pos = binding.viewPager.currentItem
        if (pos < 0 || pos >= fragmentRefs.size) return null
        val ref = fragmentRefs[pos]
        return ref?.get()
    }

    // There is no bounds check here: pos must be within 0 until fragmentRefs.size, or the array
    // access throws. Tab positions from the listener meet this.
    fun getFragmentAt(pos: Int): Fragment? {
        val ref = fragmentRefs[pos]
        return ref?.get()
    }

    lateinit var adView: AdViewManager
    lateinit var bannerContainer: FrameLayout
    fun initBanner() {
        bannerContainer = binding.bannerContainer
        adView = AdViewManager()
        // The ad is shown inside the binding's banner container, using the host activity.
        adView.showAd(activity, bannerContainer)
    }
    // Order matters here. tabItems is filled before fragmentRefs is sized to match (4 entries).
    // Tabs are added unselected and tab 0 is then selected explicitly, which fires
    // tabSelectedListener because initViewPager registered it earlier. Setting the adapter again
    // makes the pager read getCount now that tabItems is filled; it was empty when initViewPager
    // first set it.
    fun initTabs() {
        currentTabPosition = 0
        tabItems.clear()
        val h = this
        tabItems.add(TabItem(context!!.getString(R.string.recent)
        ) { h.getRecentFragmentOf() })

        tabItems.add(TabItem(context!!.getString(R.string.local)
        ) { h.getLocalFragmentOf() })

        tabItems.add(TabItem(context!!.getString(R.string.tab_bought)
        ) { h.getBoughtFragmentOf() })

        tabItems.add(TabItem(context!!.getString(R.string.tab_favorite)
        ) { h.getFavoriteFragmentOf() })
        binding.tabLayout.removeAllTabs()
        fragmentRefs = arrayOfNulls<WeakReference<Fragment>>(tabItems.size)
        for (item in tabItems) {
            val tab: TabLayout.Tab? = binding.tabLayout.newTab()
            tab!!.text = item.name
            binding.tabLayout.addTab(tab, false)
        }
        binding.tabLayout.selectTab(binding.tabLayout.getTabAt(0))
        binding.viewPager.setAdapter(pageAdapter)
    }
    private lateinit var pageAdapter: TabPagerAdapter

    // Starts with 6 slots and is replaced in initTabs with one slot per tab. The references are
    // weak, so pages owned by the pager can be collected and then read as null.
    var fragmentRefs: Array<WeakReference<Fragment>?> = arrayOfNulls<WeakReference<Fragment>>(6)
    private val tabItems =ArrayList<TabItem>()
    // initViewPager must run before initTabs, because initTabs relies on pageAdapter and the
    // registered tab listener.
    fun initViews(){
        initBanner()
        initSearchView()
        initViewPager()
        initTabs()
        val h = this
        binding.shopLabel.setOnClickListener { view:View -> h.pickResource(view) }
        binding.backButton.setOnClickListener { view:View -> h.onHelpClick(view) }
    }

    private fun openCutEditor(
        localurl: String,
        item: AECommonResource,
        addtolocal: Boolean,
    ) {
        val actv = activity
        // The extension comes from item.dataUri, not from localurl, so the choice follows the
        // resource's own URI even when a cached copy is the file being opened.
        val fileExt: String = FileUtils.getFileExt(item.dataUri)
        if (ImageTypeUtils.isAudioExt(fileExt)) {
            val cutfrag =
                CutMusicFragment.startFragment(actv, containerViewId, localurl, FileUtils.getFileNameFromPath(FileUtils.stripAeExt(item.dataUri)))
            // If startFragment returns null, no callback is attached and the selection goes no
            // further.
            if(cutfrag!=null){
                val callback = ActionCallback<MusicCutItem> { musicCutItem: MusicCutItem? ->
                    onCutDone(
                        item,
                        addtolocal,
                        musicCutItem
                    )
                }
                cutfrag.onMusicCut = callback
            }
        } else {
            // Files without a recognised audio extension skip the editor. Their duration is
            // resolved on a worker thread and the whole length is used.
            ThreadPools.submitNonNetwork { this.resolveDurationAndCut(item, localurl, addtolocal) }
        }
    }

    // Runs on a worker thread. It prefers the stored duration and measures the file only when that
    // is missing or not positive. A duration that is still not positive shows the invalid-audio
    // toast and stops.
    fun resolveDurationAndCut(i: AECommonResource, localurl: String, addtolocal: Boolean) {
        var duration: Int? = i.getDuration()
        if (duration == null || duration <= 0) {
            duration = MediaConvert.getDuration(localurl).toInt()
        }
        if (duration <= 0) {
            ToastUtils.showShortToast(context, R.string.invalidaudio)
            return
        }
        // A val copy is captured by the lambda, since the var Int? could not be used as a non-null
        // Int inside it.
        val duration2 = duration
        ThreadPools.postOnMain { this.startCutTask(duration2, localurl, i, addtolocal) }
    }

    fun startCutTask(
        duration2: Int,
        localurl: String,
        i: AECommonResource,
        addtolocal: Boolean,
    ) {
        // The cut spans the whole track. For example, a measured 30000 gives start 0 and end
        // 30000, and the name comes from the local path.
        val item = MusicCutItem(0, duration2, localurl, FileUtils.getFileNameFromPath(localurl))
        saveCutItem(item, i, addtolocal)
    }

    fun onCutDone(
        i: AECommonResource,
        addtolocal: Boolean,
        item: MusicCutItem?,
    ) {
        // Posts to the main thread before saving. The !! throws there if the editor delivers a
        // null item.
        ThreadPools.postOnMain { this.saveCutItem(item!!, i, addtolocal) }
    }

    fun getTabFragmentOf(pos: Int): Fragment? {
        return getFragmentAt(pos)
    }
    fun handleResource(item: AECommonResource, addtolocal: Boolean) {
        resolveAndOpen(item, addtolocal)
    }

    fun resolveAndOpen(item: AECommonResource, addtolocal: Boolean) {
        // When HttpManage.isLocalFile reports true, the item goes through downloadResource and
        // continues in onLocalPathResolved. Otherwise dataUri itself is used as the path for the
        // editor.
        if (HttpManage.isLocalFile(item.dataUri)) {
            CommonResourceHelper.downloadResource(
                item, "", context!!, false, null
            ) { localpath: String -> onLocalPathResolved(item, addtolocal, localpath) }
            return
        }
        openCutEditor(item.dataUri, item, addtolocal)
    }

    fun onLocalPathResolved(
        item: AECommonResource,
        addtolocal: Boolean,
        localurl: String,
    ) {
        // Uses the first file that ResourceUtils lists as cached for the item. If the list is
        // empty, the failure is logged and a retry toast is shown.
        val paths: List<String> = ResourceUtils.listCachedFiles(item)
        if (paths.size > 0) {
            openCutEditor(paths[0], item, addtolocal)
            return
        }
        AppLogger.error(
            AudioFragments.TAG,
            "failed to get downloaded local path for audio url:" + item.dataUri
        )
        ToastUtils.showShortToast(context, R.string.fail_retry_later)
    }

    // The recent tab's adapter goes straight to saveCutItem with addtolocal false, skipping
    // download and the editor. Both arguments are asserted non-null.
    fun getRecentFragmentOf(): Fragment {
        val rs = ResourceTypes.recent
        val h = this
        val adap = AudioResListAdapter(
            activity!!, containerViewId, rs
        ) { item, i -> h.saveCutItem(item!!, i!!, false) }
        val f = ResourceListFragment(adap, "音频最近页面")
        return f
    }


    fun initSearchView() {
        val h = this
        binding.icon.setOnClickListener { view -> h.onSearchOpenClick(view) }
        binding.searchView.setIconifiedByDefault(false)
        binding.searchView.setOnCloseListener(SearchView.OnCloseListener { h.onSearchClosed() })
        binding.searchView.setOnSearchClickListener { view -> h.onSearchViewClicked(view) }
        binding.searchView.isSubmitButtonEnabled = true
        // Every text change filters the list as the user types, and submit filters and then closes
        // the panel. Both read the text from the view, not from the callback argument. Returning
        // false leaves SearchView's default handling in place.
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                h.filterByQuery(h.binding.searchView.query?.toString() ?: "")
                h.dismissSearch()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                h.filterByQuery(h.binding.searchView.query?.toString() ?: "")
                return false
            }
        })
        // The platform search_src_text id is tried first, then the app's R.id.search_src_text.
        // Text size and colours are set only if one of them matches a view.
        val editField =
            h.binding.searchView.context.resources.getIdentifier("android:id/search_src_text", null, null)
        h.searchTextView = h.binding.searchView.findViewById(editField)
        if (h.searchTextView == null) {
            h.searchTextView = h.binding.searchView.findViewById(R.id.search_src_text)
        }
        if (h.searchTextView != null) {
            h.searchTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
            h.searchTextView!!.setHintTextColor(h.resources.getColor(R.color.lightgray))
            h.searchTextView!!.setTextColor(h.resources.getColor(R.color.text))
        } else AppLogger.error(AudioFragments.TAG, "failed to find search text view")
        binding.label.setOnClickListener { v -> h.onSearchHideClick(v) }
    }
    var searchTextView: TextView? = null
    // Any exception is caught and logged, including the one from activity!! when no activity is
    // attached. onDestroy relies on this.
    private fun hideKeyboard() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.searchView.windowToken, 0)
            if (searchTextView != null) {
                imm.hideSoftInputFromWindow(searchTextView!!.windowToken, 0)
                searchTextView!!.clearFocus()
            }
            binding.searchView.clearFocus()
        } catch (exx: Exception) {
            AppLogger.error(AudioFragments.TAG, exx)
        }
    }
    fun hideSearchView() {
        binding.searchContainer.visibility = View.GONE
        hideKeyboard()
    }

    // bringToFront keeps the search panel drawn above its siblings in the container.
    fun showSearchView() {
        binding.searchContainer.visibility = View.VISIBLE
        binding.searchContainer.bringToFront()
    }
    // Tab colours are white for normal and red for selected. Pager swipes select tabs through
    // TabLayoutOnPageChangeListener, and tab taps move the pager through tabSelectedListener. The
    // adapter is first set here while tabItems is still empty.
    fun initViewPager() {
        binding.tabLayout.setTabTextColors(Color.WHITE,Color.RED)
        binding.tabLayout.setSelectedTabIndicatorColor(Color.RED)
        val h = this
        this.pageAdapter = h.TabPagerAdapter(h.childFragmentManager)
        h.binding.viewPager.setAdapter(h.pageAdapter)
        h.binding.viewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                h.binding.tabLayout
            )
        )
        h.binding.tabLayout.addOnTabSelectedListener(h.tabSelectedListener)
    }
    private fun dismissSearch() {
        hideSearchView()
    }
    fun getBoughtFragmentOf(): Fragment? {
        val rs = ResourceTypes.bought
        val h = this
        val adap = AudioResListAdapter(
            activity!!, containerViewId, rs
        ) { item, i -> h.onBoughtItemSelected(item, i) }
        val f = ResourceListFragment(adap, "音频购买页面")
        return f
    }
    // Bought and favorite selections use addtolocal true and the full open path.
    // saveCutMusicResource then also adds the result to the local list.
    fun onBoughtItemSelected(v: MusicCutItem?, i: AECommonResource) { handleResource(i, true) }
    fun getFavoriteFragmentOf(): Fragment? {
        val rs = ResourceTypes.favorite
        val h = this
        val adap = AudioResListAdapter(
            activity!!,containerViewId, rs
        ) { item, i -> h.onFavoriteItemSelected(item, i) }
        val f = ResourceListFragment(adap, "音频收藏页面")
        return f
    }
    fun onFavoriteItemSelected(v: MusicCutItem?, i: AECommonResource) {
        handleResource(i, true)
    }
    fun getLocalFragmentOf(): Fragment? {
        val h = this
        // The local tab's page sends its picks to addResourceLocal, which opens them with
        // addtolocal true.
        return AudioSelectFragment(this.containerViewId, h::addResourceLocal)
    }
    fun addResourceLocal(item: AECommonResource) { handleResource(item, true) }
    // A non-empty resource title replaces musicName. The save runs on a worker thread, while the
    // pop and the callback happen right away on the calling thread without waiting for it.
    fun saveCutItem(item: MusicCutItem, aeitem: AECommonResource, addtolocal: Boolean) {
        if (aeitem.title != null && aeitem.title!!.length > 0) {
            item.musicName = aeitem.title
        }
        ThreadPools.submitNonNetwork { this.saveCutMusicResource(item, aeitem, addtolocal) }
        popFragmentIfNeeded(activity)
        onSelectCallback.doAction(item)
    }
    // resId is the MD5 of path + start + "+" + end. For example, "/a.mp3" with 0 and 30000 hashes
    // "/a.mp30+30000", so the same file and range always give the same id. Duration is stored as
    // end minus start, and the item's JSON is kept under "musicitem". The result always goes into
    // the list named by getResTypeName, and into the getResCachePath list only when addtolocal is
    // true.
    fun saveCutMusicResource(item: MusicCutItem, aeitem: AECommonResource, addtolocal: Boolean) {
        val i = AECommonResource()
        i.resType = SearchLauncher.audioEffectType
        i.resId = Md5Utils.md5OfString(item.path + item.start + "+" + item.end)
        i.dataUri = item.path
        i.title = aeitem.title
        i.setDuration(item.end - item.start)
        val data: String = ObjectSerializer.toJson3(item)
        i.setOtherData("musicitem", data)
        val recentCata = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.audioEffectType)
        if (addtolocal) {
            val localcata = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.audioEffectType)
            GoodsManageLocator.getGoodsManage().addCommonResToList(localcata, i)
        }
        GoodsManageLocator.getGoodsManage().addCommonResToList(recentCata, i)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // binding must be assigned before initViews, because every init step reads it.
        this.binding = AudioEditorBinding.inflate(
            inflater, container, false
        )
        this.initViews()
        return binding.root
    }
    override fun onDestroy() {
        super.onDestroy()
        // Hides the keyboard after the base destroy; any failure is caught inside hideKeyboard.
        hideKeyboard()
    }
    override fun onResume() {
        super.onResume()
    }
}
