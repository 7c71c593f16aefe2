/*
 * Shows a tabbed, searchable list of catalog resources, with a pluggable DataListHandler supplying
 * titles, item layouts, item binding and the actual page fetching. Two MyLoadItemList views exist:
 * one for the audio-effect type and one shared by every other type. switchResType decides which of
 * them is visible and clears it. When a list asks for a page, the request runs through loadPage
 * and fetchPage into a PagedLoader, which calls requestPage to reach the handler, is given a
 * predicate built from the current keyword, commits records into loadedItems and finally answers
 * the list's callback. onCreateView must run setupLists before any query, because viewReady gates
 * applyQuery and the lists are lateinit.
 */
package app.catalog

import ads.AdViewManager
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import app.apprentice.UserDataLayer.ResultCallback
import app.ui.binding.SingleCataResListBinding
import app.callback.ActionCallback
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.editor.ActivityHelper
import fragments.FragmentCallbacks
import java.util.concurrent.CopyOnWriteArrayList
import layout.common.recycleview.MyLoadItemList
import app.recycler2.CommonViewHolder
import app.resource2.ResourceItemBase
import app.select.PagedLoader
import app.util2.AppLogger
import app.util2.ThreadPools
import app.view3.TaskRunner

/**
 * UIType is the raw resource item the handler loads; createRecord wraps each one as a
 * TaggedTextList before it reaches a list, the keyword match or loadedItems.
 */
class SearchResultFragment<UIType : ResourceItemBase<*>>(val fragmentContainerId:Int) : Fragment(), FragmentCallbacks {
    lateinit var binding: SingleCataResListBinding
    /**
     * Set true at the end of onCreateView and false at the start of onDestroyView; while false,
     * applyQuery returns at once, so the lateinit lists are never touched without a live view.
     */
    var viewReady = false
    /**
     * Drives binding.itemList for every non-audio type; the audio-effect type uses
     * loadItemListForAudio on binding.audioItemList. Both are created in setupLists.
     */
    lateinit var loadItemList: MyLoadItemList<TaggedTextList<UIType>>
    lateinit var loadItemListForAudio: MyLoadItemList<TaggedTextList<UIType>>
    /**
     * The tab view selected last; a tab handler deselects it only when a different tab is clicked.
     */
    var currentTab: ViewGroup? = null
    lateinit var myAdView: AdViewManager
    lateinit var bannerContainer: FrameLayout
    var searchTextView: TextView? = null
    /**
     * Set in onStop and consumed by the next onResume, which then calls reloadIfStale once.
     */
    var stopped = false

    /**
     * Starts as templateType, matching the tab clicked in setupTabClicks, so that first click's
     * switchResType returns early and only marks the tab selected.
     */
    var resType = SearchLauncher.templateType
    /**
     * Holds the records committed through the loaders' onCommit; being copy-on-write, the forEach
     * loops in onStop and switchResType iterate a snapshot even if addAll runs at the same time.
     */
    val loadedItems = CopyOnWriteArrayList<TaggedTextList<UIType>>()
    // Loader tasks are posted to the main thread before they run
    val loader = PagedLoader<TaggedTextList<UIType>>({ postLoaderTask(it) })
    /**
     * Used only by the audio list's requestPage, so audio paging never shares state with the other
     * list's loader; both are still reset together.
     */
    val audioLoader = PagedLoader<TaggedTextList<UIType>>({ postAudioLoaderTask(it) })
    /**
     * Trimmed, lowercased query text; empty means no filtering, since matchesKeyword accepts every
     * item for an empty keyword.
     */
    var searchKeyword: String = ""

    /**
     * Set only by the secondary constructor; requestPage, createRecord and setupLists use !! on
     * it, so a fragment built with the primary constructor throws as soon as its view is created.
     */
    var dataListHandler: DataListHandler<UIType>? = null

    /**
     * Supplies per-type behavior: loadData fetches raw items and reports through onSucceed or
     * onFail, toRecord wraps an item for the lists, and the open methods default to one layout,
     * one column and no attach work.
     */
    abstract class DataListHandler<T : ResourceItemBase<*>> {
        abstract fun getTitle3(resType: String): String
        abstract fun bindItem(holder: CommonViewHolder, item: T)
        abstract fun loadData(
            resType: String,
            forceRefresh: Boolean,
            from: Int,
            limit: Int,
            onSucceed: ActionCallback<List<T>>,
            onFail: ActionCallback<TYJsonStatusRes>
        )

        abstract fun toRecord(item: T): TaggedTextList<T>

        open fun getLayoutResId(resType: String): Int {
            return R.layout.ae_template_item
        }

        open fun getSpanCount(resType: String): Int {
            return 1
        }

        /**
         * Called from onCreateView after the lists and the ad are set up, before viewReady turns
         * true and before the handler's title is applied.
         */
        open fun onFragmentAttached(frag: SearchResultFragment<T>){

        }
    }

    constructor(dataListHandler: DataListHandler<UIType>, fragmentContainerId: Int):this(fragmentContainerId) {
        this.dataListHandler = dataListHandler
    }




    /**
     * Example: "  Cat " becomes "cat"; if the keyword is already "cat" nothing happens, so
     * repeated change events carrying the same text don't reset paging. Otherwise both loaders
     * reset, but only the list of the current type is cleared and told to finish loading.
     */
    private fun applyQuery(newquery: String) {
        if (!viewReady) return
        val keyword = newquery.trim().lowercase()
        if (searchKeyword == keyword) return

        searchKeyword = keyword
        loader.reset()
        audioLoader.reset()

        if (resType == SearchLauncher.audioEffectType) {
            loadItemListForAudio.clear()
            loadItemListForAudio.finishLoading()
        } else {
            loadItemList.clear()
            loadItemList.finishLoading()
        }
    }

    /**
     * PagedLoader hands its tasks here; each is posted with ThreadPools.postOnMain and runs later
     * through runLoaderTask rather than inline.
     */
    private fun postLoaderTask(task: () -> Unit) {
        ThreadPools.postOnMain { runLoaderTask(task) }
    }

    private fun postAudioLoaderTask(task: () -> Unit) {
        ThreadPools.postOnMain { runAudioLoaderTask(task) }
    }

    /**
     * Used only for the first title in setupLists; onCreateView then replaces it with the
     * handler's getTitle3. Types not listed, transitionType among them, give an empty string.
     */
    private fun titleFor(restype: String): String {
        return when (restype) {
            SearchLauncher.templateType -> getString(R.string.pubres_aetemplatetitle)
            SearchLauncher.shapeMaskType -> getString(R.string.search_shape_mask)
            SearchLauncher.stickerType -> getString(R.string.sticker)
            SearchLauncher.fontType -> getString(R.string.font)
            SearchLauncher.audioEffectType -> getString(R.string.search_audioeffect)
            SearchLauncher.greenScreenType -> getString(R.string.search_greenscreen)
            SearchLauncher.effectType -> getString(R.string.search_effect)
            SearchLauncher.model3dType -> getString(R.string.search_3dmodel)
            SearchLauncher.particleType -> getString(R.string.particle)
            SearchLauncher.iblType -> getString(R.string.ibl)
            else -> ""
        }
    }

    private fun hideSearchPanel() {
        binding.searchContainer.visibility = View.GONE
        hideKeyboard()
    }

    /**
     * The transition tab is wired to onSelectTab. The closing performClick runs
     * onSelectTemplateTab synchronously, so a tab is marked selected as soon as the view is set
     * up.
     */
    private fun setupTabClicks() {
        binding.template.setOnClickListener { onSelectTemplateTab(it) }
        binding.sticker.setOnClickListener { onSelectStickerTab(it) }
        binding.font.setOnClickListener { onSelectFontTab(it) }
        binding.shape.setOnClickListener { onSelectShapeMaskTab(it) }
        binding.greenScreen.setOnClickListener { onSelectGreenScreenTab(it) }
        binding.audioEffect.setOnClickListener { onSelectAudioEffectTab(it) }
        binding.effect.setOnClickListener { onSelectEffectTab(it) }
        binding.transition.setOnClickListener { onSelectTab(it) }
        binding.pure3dModel.setOnClickListener { onSelectModelTab(it) }
        binding.particle.setOnClickListener { onSelectParticleTab(it) }
        binding.ibl.setOnClickListener { onSelectIblTab(it) }
        binding.template.performClick()
    }

    /**
     * Each tab handler keeps the same order: deselect the previous tab if it is a different view,
     * record the new one, switch the type, then mark the new tab selected. Clicking the current
     * tab again leaves it selected, and switchResType returns early.
     */
    private fun onSelectTemplateTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.templateType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectStickerTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.stickerType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectFontTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.fontType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectShapeMaskTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.shapeMaskType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectGreenScreenTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.greenScreenType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectAudioEffectTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.audioEffectType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectEffectTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.effectType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.transitionType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectModelTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.model3dType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectParticleTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.particleType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onSelectIblTab(view: View) {
        currentTab?.takeIf { it != view }?.let { TaskRunner.setTabSelected(it, false) }
        currentTab = view as ViewGroup
        switchResType(SearchLauncher.iblType)
        TaskRunner.setTabSelected(currentTab, true)
    }

    private fun onBackClicked(view: View) {
        ActivityHelper.hideKeyboard(activity)
    }

    private fun toUiItems(data: List<UIType>): List<TaggedTextList<UIType>> =
        data.map { createRecord(it) }

    /**
     * With clearBefore, every old record gets onRefresh before it is removed; the new page is then
     * appended in order.
     */
    private fun replaceItems(clearBefore: Boolean, items: List<TaggedTextList<UIType>>) {
        if (clearBefore) {
            loadedItems.forEach { it.item.onRefresh() }
            loadedItems.clear()
        }
        loadedItems.addAll(items)
    }

    /**
     * Wraps the page in a MyHttpReturnValue for the list; a null callback drops the result.
     */
    private fun deliverList(callback: ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>?, items: List<TaggedTextList<UIType>>) {
        val result = MyHttpReturnValue<List<TaggedTextList<UIType>>>()
        result.value = items
        callback?.onSuccess(result)
    }

    private fun deliverFailure(
        callback: ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>?,
        status: TYJsonStatusRes
    ) {
        callback?.onError(status)
    }

    /**
     * Force refresh reaches the handler only for the first page: forceRefresh true with from 20 is
     * passed as false, while from 0 keeps it true. Raw items are converted with toUiItems before
     * succeed runs.
     */
    private fun requestPage(
        resType: String,
        forceRefresh: Boolean,
        from: Int,
        limit: Int,
        succeed: (List<TaggedTextList<UIType>>) -> Unit,
        fail: (TYJsonStatusRes) -> Unit
    ) {
        dataListHandler!!.loadData(
            resType,
            forceRefresh && from == 0,
            from,
            limit,
            onSucceed = { res ->
                succeed(toUiItems(res))
            },
            onFail = { res ->
                fail(res)
            }
        )
    }

    private fun matchesKeyword(keyword: String, item: TaggedTextList<UIType>): Boolean {
        return keyword.isEmpty() || item.containsText(keyword)
    }

    /**
     * Returns false so the SearchView still applies its own handling of the text event.
     */
    private fun onQueryChanged(newText: String): Boolean {
        applyQuery(newText)
        return false
    }

    private fun onShowSearchClick(view: View) {
        showSearchPanel()
    }

    /**
     * Clears the keyword by applying an empty query; returning true tells SearchView the close was
     * handled, so its default clearing of the field and collapsing are skipped.
     */
    private fun onSearchClose(): Boolean {
        hideSearchPanel()
        applyQuery("")
        return true
    }

    /**
     * Applies whatever text the SearchView holds before hiding the panel, so a query typed earlier
     * takes effect when the view is opened.
     */
    private fun onSearchOpen(view: View) {
        applyQuery(binding.searchView.query?.toString().orEmpty())
        hideSearchPanel()
    }

    private fun onQuerySubmittedHide() {
        hideSearchPanel()
    }

    private fun onCancelClick(view: View) {
        hideSearchPanel()
    }

    private fun runLoaderTask(task: () -> Unit) {
        task()
    }

    private fun runAudioLoaderTask(task: () -> Unit) {
        task()
    }

    /**
     * Thin forwarder used by both lists' requestPage callbacks; the loader passed in decides which
     * paging state is used.
     */
    private fun loadPage(
        store: PagedLoader<TaggedTextList<UIType>>,
        resType: String,
        forceRefresh: Boolean,
        from: Int,
        limit: Int,
        callback: ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>?
    ) {
        fetchPage(
            store,
            resType,
            forceRefresh,
            from,
            limit,
            callback
        )
    }

    fun createRecord(item: UIType): TaggedTextList<UIType> {
        return dataListHandler!!.toRecord(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The binding must be inflated first because setupLists and initAd read it; viewReady turns
     * true only after the lists exist and the handler is attached.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = SingleCataResListBinding.inflate(inflater, container, false)
        setupLists()
        initAd()
        dataListHandler?.onFragmentAttached(this)
        viewReady = true
        setTitleText(dataListHandler?.getTitle3(resType) ?: "")
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    /**
     * viewReady is cleared before the loaders reset, so a query event arriving during teardown
     * can't clear the lists.
     */
    override fun onDestroyView() {
        viewReady = false
        loader.reset()
        audioLoader.reset()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (stopped) {
            stopped = false
            reloadIfStale()
        }
    }

    /**
     * Each loaded record gets onRefresh on stop; the flag makes the next onResume call
     * reloadIfStale once.
     */
    override fun onStop() {
        super.onStop()
        stopped = true
        loadedItems.forEach { it.item.onRefresh() }
    }

    fun setTitleText(title:String){
        binding.textView140.text = title
    }

    /**
     * Both submit and text change read searchView.query instead of the callback argument, so both
     * go through the same applyQuery path; submit also hides the panel.
     */
    fun initSearchView() {
        binding.imageView56.setOnClickListener { onShowSearchClick(it) }
        binding.searchView.setIconifiedByDefault(false)
        binding.searchView.setOnCloseListener { onSearchClose() }
        binding.searchView.setOnSearchClickListener { onSearchOpen(it) }
        binding.searchView.isSubmitButtonEnabled = true
        binding.searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                onQueryChanged(binding.searchView.query?.toString().orEmpty())
                onQuerySubmittedHide()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                onQueryChanged(binding.searchView.query?.toString().orEmpty())
                return false
            }
        })

        // Find the search view's inner text field so it can be restyled
        val searchTextId = binding.searchView.context.resources.getIdentifier(
            "android:id/search_src_text",
            null,
            null
        )
        // If no view is found under the platform id, the app's own search_src_text id is tried; if
        // that also fails, styling is skipped and an error is logged.
        searchTextView = binding.searchView.findViewById<TextView>(searchTextId)
            ?: binding.searchView.findViewById<TextView>(R.id.search_src_text)
        searchTextView?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setHintTextColor(this@SearchResultFragment.resources.getColor(R.color.lightgray))
            setTextColor(this@SearchResultFragment.resources.getColor(R.color.text))
        } ?: AppLogger.error(LogTags.tag, "failed to find search text view")

        binding.textView81.setOnClickListener { onCancelClick(it) }
    }

    fun showSearchPanel() {
        binding.searchContainer.visibility = View.VISIBLE
        binding.searchContainer.bringToFront()
    }

    /**
     * activity!! throws once the fragment is detached, as can happen when this runs from
     * onDestroy; the catch logs such exceptions instead of letting them escape. Both the
     * SearchView's window and the inner text field are told to hide input and lose focus.
     */
    fun hideKeyboard() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.searchView.windowToken, 0)
            searchTextView?.let { txt ->
                imm.hideSoftInputFromWindow(txt.windowToken, 0)
                txt.clearFocus()
            }
            binding.searchView.clearFocus()
        } catch (e: Exception) {
            AppLogger.exception(LogTags.tag, e)
        }
    }

    /**
     * Creates a fresh AdViewManager on every onCreateView and shows the banner in the binding's
     * container.
     */
    fun initAd(){
        bannerContainer = binding.bannerContainer
        myAdView = AdViewManager()
        myAdView.showAd(activity, bannerContainer)
    }

    /**
     * Same type: nothing changes. New type: both loaders reset, old records are refreshed and
     * dropped, the title comes from the handler, and only the list for the new type becomes
     * visible and is cleared. Example: switching from sticker to audio effect shows audioItemList
     * and hides itemList.
     */
    fun switchResType(newResType: String) {
        if (resType == newResType) return

        loader.reset()
        audioLoader.reset()
        loadedItems.forEach { it.item.onRefresh() }
        loadedItems.clear()

        resType = newResType
        setTitleText( dataListHandler?.getTitle3(resType) ?: "")

        if (newResType == SearchLauncher.audioEffectType) {
            binding.audioItemList.visibility = View.VISIBLE
            binding.itemList.visibility = View.GONE
            loadItemListForAudio.clear()
            loadItemListForAudio.finishLoading()
        } else {
            binding.audioItemList.visibility = View.GONE
            binding.itemList.visibility = View.VISIBLE
            loadItemList.clear()
            loadItemList.finishLoading()
        }
    }

    /**
     * The main list's requestPage reads resType when it is called, so one list serves whichever
     * non-audio type is current, while the audio list always asks for audioEffectType. Its layout
     * and span count are fixed from the template and audio types at creation.
     */
    fun setupLists() {
        loadItemList = MyLoadItemList<TaggedTextList<UIType>>(
            context,
            binding.itemList,
            dataListHandler!!.getLayoutResId(SearchLauncher.templateType),
            dataListHandler!!.getSpanCount(SearchLauncher.templateType),
            true,
            object : MyLoadItemList.ItemCallback<TaggedTextList<UIType>> {
                override fun requestPage(
                    forceRefresh: Boolean,
                    from: Int,
                    limit: Int,
                    callback: ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>?
                ) {
                    loadPage(
                        loader,
                        resType,
                        forceRefresh,
                        from,
                        limit,
                        callback
                    )
                }

                override fun bindItem(
                    holder: CommonViewHolder?,
                    accountRecord: TaggedTextList<UIType>,
                    pos: Int
                ) {
                    dataListHandler?.bindItem(holder!!,accountRecord.item)
                }
            }
        )

        loadItemListForAudio = MyLoadItemList<TaggedTextList<UIType>>(
            context,
            binding.audioItemList,
            dataListHandler!!.getLayoutResId(SearchLauncher.audioEffectType),
            dataListHandler!!.getSpanCount(SearchLauncher.audioEffectType),
            false,
            object : MyLoadItemList.ItemCallback<TaggedTextList<UIType>> {
                override fun requestPage(
                    forceRefresh: Boolean,
                    from: Int,
                    limit: Int,
                    callback: ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>?
                ) {
                    loadPage(
                        audioLoader,
                        SearchLauncher.audioEffectType,
                        forceRefresh,
                        from,
                        limit,
                        callback
                    )
                }

                override fun bindItem(
                    holder: CommonViewHolder?,
                    accountRecord: TaggedTextList<UIType>,
                    pos: Int
                ) {
                    dataListHandler?.bindItem(holder!!, accountRecord.item)
                }
            }
        )

        binding.textView140.setText(titleFor(resType))
        initSearchView()
        setupTabClicks()
        binding.backButton.setOnClickListener { onBackClicked(it) }
    }

    /**
     * The keyword is captured when the request starts, so results are matched against it even if
     * the query changes before the page arrives. A request from offset 0 tells the loader to
     * reset; from and limit reach requestPage as page and pageSize, converted back with toInt.
     */
    fun fetchPage(
        store: PagedLoader<TaggedTextList<UIType>>,
        resType: String,
        forceRefresh: Boolean,
        from: Int,
        limit: Int,
        callback: ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>?
    ) {
        val keyword = searchKeyword

        store.load(
            reset = from == 0,
            count = limit,
            fetch = { page, pageSize, onSucceed, onFail ->
                requestPage(resType, forceRefresh, page.toInt(), pageSize.toInt(), onSucceed, onFail)
            },
            matches = { item ->
                matchesKeyword(
                    keyword,
                    item
                )
            },
            onCommit = { clearBefore, items ->
                replaceItems(clearBefore, items)
            },
            onLoad = { page ->
                deliverList(callback, page)
            },
            onError = { status ->
                deliverFailure(callback, status)
            }
        )
    }

    /**
     * Only the list for the current type is asked to finish loading; the hidden list is left as it
     * is.
     */
    fun reloadIfStale() {
        if (resType == SearchLauncher.audioEffectType) {
            loadItemListForAudio.finishLoading()
        } else {
            loadItemList.finishLoading()
        }
    }


}
