/*
 * Shows template categories as tabs over a view pager, and each tab's page is a
 * ResourceListFragment that pages that category's templates from the goods manager. Once
 * onCreateView inflates the binding, init fetches the categories, rebuilds the tabs, notifies the
 * adapter and, after a delay, reloads the current page. The categories list is shared state: the
 * adapter count, the tab listener and the pause and resume handling all index into it. Weak page
 * references are stored there when the adapter builds a page. On resume on Android 10 and above,
 * it also focuses a field so it can read the clipboard.
 */
package app.explore

import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.data.CatagoryItem
import com.elrirel.data.TYJsonStatusRes

import app.callback.ActionCallback

import app.login.TemplateStates

import app.publish.AETemplateFlow
import app.publish.GoodsItemHolder
import app.publish.GoodsListDefaults
import app.publish.GoodsTemplateList
import app.publish.PubAETemplateData
import app.publish.TemplateItemModel
import app.publish.TemplateUseHelper

import app.userprofile.UserNavigator

import app.dialog3.Prefetcher
import app.dialog3.SearchFragment
import app.dialog3.SearchLauncher

import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ThreadPools

import app.catalog.ResourceListFragment

import app.goods.GoodsManageLocator

import app.config.MakerHub

import app.async.Supplier2

import analytics.AnalyticsTracker
import analytics.AppSetting

import app.ui.ClipboardHelper
import app.ui.ToastUtils
import app.ui.binding.TemplateExploreBinding

import layout.ae.goods.modes.HotTerm
import layout.ae.goods.template.AETemplateItem
import layout.common.recycleview.MyLoadItemList

import fragments.FragmentCallbacks

import java.lang.ref.WeakReference

/**
 * fragmentContainerId is the container that the search, profile, template and clipboard screens
 * opened from here are placed in; onCreate may replace it with a saved value.
 */
class ExploreFragment(fragmentContainerId: Int = 0) : Fragment(), FragmentCallbacks {
    /**
     * One entry per loaded category, in tab order, so a tab position, a pager position and an
     * index here all name the same category.
     */
    val categories: ArrayList<CategoryTab> = ArrayList()
    lateinit var exploreAdapter: CategoryPagerAdapter
    var containerId: Int = fragmentContainerId
    /**
     * Assigned in onCreateView before init runs; reading it earlier throws, because it is
     * lateinit.
     */
    lateinit var ff: TemplateExploreBinding

    /**
     * fragmentRef stays null until the adapter's getItem builds the page through creator; being
     * weak, it can read back null after the page is collected, so every reader checks it.
     */
    class CategoryTab constructor(val category: CatagoryItem, var fragmentRef: WeakReference<Fragment>?, val creator: Supplier2<Fragment>)

    private fun init() {
        exploreAdapter = CategoryPagerAdapter()
        ff.pager.adapter = exploreAdapter
        /**
         * Swipes update the selected tab here, and tab taps move the pager in tabListener, which
         * skips the move when the pager is already on that position.
         */
        ff.pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(ff.tabLayout))
        ff.tabLayout.addOnTabSelectedListener(tabListener)
        /**
         * The whole list is replaced and the tabs are rebuilt before the adapter is notified, so
         * the tab count and the page count agree. The delayed refresh finds no page and does
         * nothing if the pager has not built it yet.
         */
        loadCategories(ActionCallback<List<CatagoryItem>> { cataItem ->
            categories.clear()
            for (item in cataItem) {
                categories.add(CategoryTab(item, null, FragmentCreator(item)))
            }
            populateTabs()
            exploreAdapter.notifyDataSetChanged()
            ThreadPools.postOnMainWithDelay(Runnable {
                refreshCurrentFragment()
            }, 500)
        })
        ff.imageView50.setOnClickListener {
            openSearch()
        }
    }

    /**
     * Tabs are rebuilt from scratch in list order, labelled with each category's showName.
     */
    private fun populateTabs() {
        ff.tabLayout.removeAllTabs()
        for (tab in categories) {
            ff.tabLayout.addTab(ff.tabLayout.newTab().setText(tab.category.showName))
        }
    }


    /**
     * onFinish runs only for a non-null result; a null result shows a toast and leaves the current
     * tabs unchanged. requireContext throws if the fragment is detached when the result arrives.
     */
    private fun loadCategories(onFinish: ActionCallback<List<CatagoryItem>>) {
        GoodsManageLocator.getGoodsManage().loadTemplateCatas(ActionCallback { rootNodes ->
            if (rootNodes != null) {
                onFinish.doAction(rootNodes)
            } else {
                ToastUtils.showShortToast(requireContext(), "Failed to load catagories,retry later");
            }
        })
    }

    /**
     * Template resource types go to the template search and any other type to the resource search
     * with res passed along; the search is never removed on finish, and activity!! throws if
     * detached.
     */
    fun searchResource(res: String, keyword: String) {
        var removeOnFinish = false
        if (TemplateStates.isTemplateResType(res)) {
            app.resource2.SearchLauncher.startSearch(keyword, removeOnFinish, activity!!, containerId)
        } else {
            app.resource2.SearchLauncher.startResourceSearch(res, keyword, removeOnFinish, activity!!, containerId, null)
        }
    }



    fun openUserProfile(item: GoodsItemHolder) {
        AnalyticsTracker.sendUiAction("模板首页","用户图像" )
        // This cast throws if the wrapped item is not an AETemplateItem; a missing userInfo only
        // logs an error and opens nothing.
        val modelItem = item.item.item.item as AETemplateItem
        modelItem.userInfo?.let {
            UserNavigator.showUserProfile(containerId, requireActivity(), it)
        }?:AppLogger.error(ExploreTag.tag,"user info is null")
    }

    //region search
    private fun openSearch() {
        // The search is limited to the template type, and HotTermSuggester supplies the
        // suggestions as the user types.
        SearchLauncher.show(containerId, activity!!, ListUtils.asList(SearchLauncher.templateType), HotTermSuggester(), object : SearchFragment.SearchCallback {
            override fun onSearch(restypes: List<String>, keyword: String) {
                // Only the first selected type is searched.
                val resType: String = if (restypes.size > 0) {
                    restypes.first()
                } else {
                    ""
                }
                // A blank keyword such as "  " trims to nothing, so no search starts; otherwise
                // the search is posted to the main thread.
                val actuallKeyword = keyword.trim()
                if (actuallKeyword.isNotEmpty()) {
                    ThreadPools.postOnMain {
                        searchResource(resType, actuallKeyword)
                    }
                }
            }
        })
    }

    //endregion
    private fun refreshCurrentFragment() {
        // categories may still be empty when the delayed refresh runs
        if (ff.pager.currentItem >= categories.size) {
            return
        }
        // The bounds check above keeps this index valid for the categories loaded so far.
        var currentTab = categories.get(ff.pager.currentItem)
        val fragment = currentTab.fragmentRef?.get()
        if (fragment is ResourceListFragment<*>) {
            fragment.reloadIfVisible()
        }
    }


    /**
     * Pauses or resumes image loading in the preview views of every page still alive, and skips
     * tabs whose page was never built or was collected.
     */
    private fun updatePreviewState(paused: Boolean) {
        for (tab in categories) {
            val fragment = tab.fragmentRef?.get()
            if (fragment is ResourceListFragment<*>) {
                fragment.setImagePause(paused, R.id.preview);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class receives null, so it restores none of its own saved state; only the
        // container id is read back below.
        super.onCreate(null)
        if (savedInstanceState != null) {
            // The key matches onSaveInstanceState, and 0 is treated as not saved, so the
            // constructor value stays.
            val frgId = savedInstanceState.getInt("fragmentcontainer", 0)
            if (frgId != 0) {
                containerId = frgId
            }
        }
    }

    /**
     * Each time the view is recreated, init runs again, adding listeners to the new views and
     * reloading the categories.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ff = TemplateExploreBinding.inflate(inflater, container, false)
        init()
        return ff.root
    }

    override fun onPause() {
        super.onPause()
        updatePreviewState(true)
    }

    override fun onResume() {
        super.onResume()
        updatePreviewState(false)
        //handle clipboard files
        if (AppUtils.isQOrAbove() && AppSetting.getInstance().isPrivacyConfigOk) {
            ff.editTextPersonName.visibility = View.VISIBLE
            ff.editTextPersonName.bringToFront()
            ff.editTextPersonName.setOnFocusChangeListener { v, hasFocus ->
                AppLogger.error(ExploreTag.tag, "check clipboard focus:" + hasFocus)
                if (hasFocus) {
                    MakerHub.ready = true
                    var activity = MakerHub.getActiveActivity()
                    var text: String? = ClipboardHelper.getClipboardText(activity);
                    // A null or empty clipboard is only logged.
                    if (TextUtils.isEmpty(text)) {
                        AppLogger.error(ExploreTag.tag, "clipboard is empty")
                    } else {
                        // After 500 ms the download check runs against whichever activity is
                        // active then, with the text read on focus.
                        ThreadPools.postOnMainWithDelay(Runnable {
                            MakerHub.checkClipboardDownload(MakerHub.getActiveActivity(), text, containerId, null)
                        }, 500L)
                    }
                }
            }
            // Gaining focus here fires the listener set above, which performs the clipboard read.
            ff.editTextPersonName.requestFocus()

        } else {
            ff.editTextPersonName.visibility = View.GONE
        }
    }

    /**
     * Stores the container id under the key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        AppLogger.error("explore", "onSaveInstanceState")
        outState.putInt("fragmentcontainer", containerId)
    }

    /**
     * Built when the fragment is constructed, so it already exists when init registers it;
     * reselecting a tab does nothing.
     */
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {

        }

        override fun onTabSelected(tab: TabLayout.Tab) {

            val position = tab.position
            // Positions outside the loaded categories are ignored, for example a tab event
            // arriving while the list is being replaced.
            if (position >= 0 && position < categories.size) {
                if (ff.pager.currentItem != position) {
                    ff.pager.currentItem = position
                }
                // Reports the page by category id, while onTabUnselected reports a page view for
                // the tab being left.
                AnalyticsTracker.trackPage("模板页面_" + categories.get(position).category.cataId)//按分类ID上报
                val fragment = categories.get(position).fragmentRef?.get()
                if (fragment is ResourceListFragment<*>) {
                    fragment.reloadIfVisible()
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            val position = tab.position
            if (position >= 0 && position < categories.size) {
                AnalyticsTracker.trackPageView("模板页面_" + categories.get(position).category.cataId)//按分类ID上报
            }
        }
    }

    /**
     * Each get builds a new page with its own loader and list; the adapter calls it from getItem
     * and keeps a weak reference to the result.
     */
    internal inner class FragmentCreator(val category: CatagoryItem) : Supplier2<Fragment> {
        override fun get(): Fragment {
            // Declared before the loader so fetchPage can read it; a fetch made before the
            // assignment below would throw on goodsList!!.
            var goodsList: GoodsTemplateList? = null
            val pageLoader = object : MyLoadItemList.PageLoader<TemplateItemModel> {
                override fun fetchPage(forcerefresh: Boolean, from: Int, requestCount: Int, onLoad: ActionCallback<List<TemplateItemModel>>?, onError: ActionCallback<Exception>?) {
                    // The hot list loads only when the page exists and its left tab is selected.
                    // A collected page gives false.
                    var shouldDownloadIcon = goodsList!!.fragmentRef?.get().let {
                        if (it != null && it.tabMode == ResourceListFragment.getLeftTab()) {
                            true
                        } else {
                            false
                        }
                    }
                    // from and requestCount pass straight through. A null success result calls
                    // neither onLoad nor onError, and a status error is turned into an Exception
                    // for onError.
                    GoodsManageLocator.getGoodsManage().loadTemplatesByCata(shouldDownloadIcon, category.cataId, forcerefresh, from, requestCount, ActionCallback { src ->
                        src?.let {
                            val goodsList = GoodsListDefaults.toUiItems(
                                TemplateUseHelper.wrapTemplateItems(MakerHub.getActiveActivity(), it))
                            for (x in goodsList) {
                                // Price info is hidden on Google Play builds, item status is
                                // always hidden, and the user image is always shown.
                                x.showPriceInfo = !AppSetting.isGooglePlay()
                                x.showStatus = false
                                x.showUserImage = true
                            }
                            onLoad?.doAction(goodsList)
                        }
                    }, ActionCallback<TYJsonStatusRes> {
                        onError?.doAction(it.toException())
                    })

                }
            }
            // A click opens the clicked item's template, which assumes the item wraps
            // PubAETemplateData, in this fragment's container.
            goodsList = GoodsTemplateList(pageLoader, { item, _ ->
                AETemplateFlow.openTemplate(containerId, activity!!, (item!!.item as PubAETemplateData).template)
            }, null, null, 2)
            // For each bound item holder, hides its progress bar and makes its user image open
            // that user's profile.
            goodsList.bindListener = ActionCallback {
                it.progressBar.visibility = View.GONE
                it.listener = object : ActionCallback<GoodsItemHolder> {
                    override fun doAction(e: GoodsItemHolder?) {
                        openUserProfile(e!!)
                    }
                }
            }
            goodsList.loaded = true
            var fragment = ResourceListFragment(goodsList, "")
            return fragment
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the child fragment manager holds no page for
     * that position, so the weak reference is refreshed whenever a page is rebuilt.
     */
    inner class CategoryPagerAdapter : FragmentPagerAdapter(childFragmentManager) {
        override fun getCount(): Int {
            return categories.size
        }

        override fun getItem(position: Int): Fragment {
            val fragment = categories.get(position).creator.get()
            categories.get(position).fragmentRef = WeakReference<Fragment>(fragment)
            return fragment
        }

        /**
         * Returns null, so the adapter saves no pager state.
         */
        override fun saveState(): Parcelable? = null
    }

    /**
     * The hot-term lookup runs on a non-network pool thread, and onFinish is called on that
     * thread.
     */
    class HotTermSuggester : Prefetcher {
        override fun prefetch(selectedResTypes: List<String>, prefix: String, onFinish: ActionCallback<List<String>>) {
            ThreadPools.submitNonNetwork(Runnable {
                fetchHotTerms(onFinish, prefix)
            })
        }

        private fun fetchHotTerms(onFinish: ActionCallback<List<String>>, prefix: String) {
            // Matching is by substring, not by prefix: for example, the prefix "art" matches the
            // term "party".
            val terms = GoodsManageLocator.getGoodsManage().findHotTerms { term -> matchesPrefix(prefix, term) }
            var stringList = ArrayList<String>()
            for (t in terms) {
                // Repeated terms are dropped and the first occurrence keeps its place, so the
                // results keep the lookup's order.
                if (!stringList.contains(t.term)) {
                    stringList.add(t.term)
                }
            }
            onFinish.doAction(stringList)
        }

        private fun matchesPrefix(prefix: String, term: HotTerm): Boolean {
            return term.term.contains(prefix)
        }
    }
}
