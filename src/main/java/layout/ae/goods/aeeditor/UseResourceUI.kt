package layout.ae.goods.aeeditor

import android.graphics.Color
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import analytics.AppSetting
import analytics.EventBus
import app.ae.audioselect.AbstractRecordListFragment
import app.ae.audioselect.CommonResPickerFragment
import app.ae.audioselect.FontPickerFragment
import app.ae.audioselect.ResourceListFragment
import app.ae.audioselect.ResourceUtils
import app.ae.audioselect.Selectable
import app.ae.audioselect.SpecialEffectFragment
import app.async.BitmapCallback
import app.async.HideListener
import app.catalog.MyPublishFragmentFactory
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.ibl.picker.IblListFragment
import app.modelpicker.ModelPickerFragment
import app.resource2.CommonResourceHelper
import app.sticker.StickerPagerFragment
import app.ui.binding.UseResourceBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import ae.soldarex.select.TransitionListFragment
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.airbnb.lottie.model.ObservableProperty
import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import callback.ResultCallback
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource
import particles.ParticleResFragment
import ui.viewstack.ViewStack

class UseResourceUI(
    val resType: String,
    var curSelected: String,
    val fragmentManager: FragmentManager,
    val viewStack: ViewStack,
    val fragmentContainerId: Int,
    context: FragmentActivity,
    val onSelect: ActionCallback<in AECommonResource>,
    val onPop: HideListener? = null,
    val includeLocal: Boolean = true,
    val firstSelectTab: String = ""
) : FrameLayout(context), ViewStack.Screen {

    /** The activity this panel was created with. */
    val activity: FragmentActivity = context

    /** Optional callback invoked when a resource is requested (before download/apply). */
    var onSelectionRequested: ((AECommonResource) -> Unit)? = null

    /** Enable staleness guards for selection callbacks. */
    var guardSelectionCallbacks = false
    /** Monotonically increasing version counter; incremented per guarded selection and when popped. */
    @Volatile
    private var selectionVersion = 0L

    private var pagerAdapter: ResourcePagerAdapterImpl? = null

    // Index of the currently selected tab.
    var currSelectTabPos = 0

    // Whether this view is currently added to the view stack.
    @Volatile
    private var adding = true

    // Fragments created for each pager position.
    var resFragments: Array<WeakReference<Fragment>?> = Array(6) { null }

    // Track which tab corresponds to which category state.
    val catas: ArrayList<Int> = ArrayList()

    private val binding: UseResourceBinding =
        UseResourceBinding.inflate(LayoutInflater.from(context), this, true)

    val ff: UseResourceBinding
        get() = binding

    // Tab focus listeners
    val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        /**
         * Called when a tab that is already selected is chosen again by the user:
         * refreshes its list and marks it as selected.
         */
        override fun onTabReselected(tab: TabLayout.Tab) {
            val pos = tab.position
            val fragment = getFragmentAtIndex(pos)
            if (fragment is AbstractRecordListFragment) {
                fragment.refreshList()
            }
            if (fragment is Selectable) {
                fragment.setSelected(true)
            }
        }

        /**
         * Triggered when a new tab is selected: sync ViewPager, update [currSelectTabPos],
         * refresh the fragment and mark it as selected.
         */
        override fun onTabSelected(tab: TabLayout.Tab) {
            val pos = tab.position
            // The pager also drives the tab layout through TabLayoutOnPageChangeListener. This
            // check stops a tab/page feedback loop when the pager already shows this tab.
            if (this@UseResourceUI.ff.viewPager.currentItem != pos) {
                this@UseResourceUI.ff.viewPager.setCurrentItem(pos)
            }
            currSelectTabPos = pos
            val fragment = getFragmentAtIndex(pos)
            if (fragment is AbstractRecordListFragment) {
                fragment.refreshList()
            }
            if (fragment is Selectable) {
                fragment.setSelected(true)
            }
        }

        /** Triggered when a tab is deselected: marks its fragment as not selected. */
        override fun onTabUnselected(tab: TabLayout.Tab) {
            val fragment = getFragmentAtIndex(tab.position)
            if (fragment is Selectable) {
                fragment.setSelected(false)
            }
        }
    }

    /**
     * This runs before the later property initializers, such as selectedObj and pathCallback.
     * buildTabs calls selectTab, which can make the pager create fragments before those fields are
     * assigned. Any code on that path that reads them would see null.
     */
    init {
        initListeners()
    }

    /**
     * Writing here keeps curSelected in step with the shared selection, and a null write is stored
     * as an empty string. The same object is passed to every page fragment so they all share one
     * highlighted id.
     */
    val selectedObj: ObservableProperty<String> = ObservableProperty(
        { s ->
            val newSel = s ?: ""
            curSelected = newSel
            newSel
        },
        { ->
            curSelected
        }
    )

    /**
     * Receives a sticker path sent with the choose-sticker message.
     * Wraps the path into an [AECommonResource] and applies it to target.
     */
    private val pathCallback = BitmapCallback<String> { path ->
        val item = AECommonResource().apply {
            resType = SearchLauncher.stickerType
            dataUri = path
            previewUri = path
            // The id is the MD5 of the incoming path, so the same path always maps to the same
            // resource id and download subfolder.
            val id = Md5Utils.md5OfString(path)
            resId = id
        }
        selectedObj.A(item.resId)
        ResourceUtils.ensureDownloaded(activity, item) {
            val downloadPath = FileUtils.getDownloadResDir(item.resType)
            val sub = FileUtils.getOrCreateSubDir(downloadPath, item.resId)
            val newFilePath = FileUtils.joinFilePath(
                sub, FileUtils.getFileNameFromPath(item.dataUri)
            )
            // dataUri is changed to point at the file in the per-resource download folder only
            // after ensureDownloaded finishes, so the recent list and onSelect get the local path.
            item.dataUri = newFilePath
            // Add to recent list after the path is updated.
            val goodsManager = GoodsManageLocator.getGoodsManage()
            val recentCategory = goodsManager.getResTypeName(SearchLauncher.stickerType)
            goodsManager.addCommonResToList(recentCategory, item, null)

            onSelect.doAction(item)
        }
    }

    fun refreshCurrentFragment() {
        (this.getCurrentFragment() as? AbstractRecordListFragment)?.refreshList()
    }

    fun markSelected(resId: String) {
        selectedObj.A(resId)
    }

    /** Returns the fragment shown at the pager's current item, if it is still alive. */
    fun getCurrentFragment(): Fragment? {
        val pos = binding.viewPager.currentItem
        if (pos in resFragments.indices) {
            return resFragments[pos]?.get()
        }
        return null
    }

    /**
     * Builds the tab bar + pager based on the current resource type.
     * This method relies on the instance fields set in the constructor:
     * [resType], [includeLocal], and [firstSelectTab].
     *
     * Tab order:
     * - Recent
     * - Default
     * - Local (only when [resType] != sticker && [includeLocal])
     * - AIGEN (only when [resType] == model3d && ![AppSetting.isGooglePlay])
     * - Bought
     * - Favorite
     */
    fun buildTabs() {
        // Only the tabs are removed here; catas is never cleared, so calling this a second time
        // appends a second set of categories and doubles the page count.
        binding.tabLayout.removeAllTabs()

        val recentTab = binding.tabLayout.newTab().apply { text = context.getString(R.string.recent) }
        // Recent wins only when asked for by name. Otherwise the default tab is the fallback, and
        // any later matching tab (local, aigen, bought or fav) overrides it.
        var curSelectTab: TabLayout.Tab? = if (firstSelectTab == "recent") recentTab else null
        // Tabs are added unselected, so no listener fires before the adapter and listener exist.
        // The final selectTab call then triggers the one real selection.
        binding.tabLayout.addTab(recentTab, false)
        catas.add(ResourceUtils.getStateNone())

        val defTab = binding.tabLayout.newTab().apply { text = context.getString(R.string.defaultcata) }
        curSelectTab = curSelectTab ?: defTab
        binding.tabLayout.addTab(defTab, false)
        catas.add(ResourceUtils.getStateDownloading())

        if (resType != SearchLauncher.stickerType && includeLocal) {
            val localTab = binding.tabLayout.newTab().apply { text = context.getString(R.string.local) }
            binding.tabLayout.addTab(localTab, false)
            catas.add(ResourceUtils.getStateDownloaded())
            if (firstSelectTab == "local") curSelectTab = localTab
        }

        // AIGEN tab: model3d type only, non-GP builds only
        if (resType == SearchLauncher.model3dType && !AppSetting.isGooglePlay()) {
            val aigenTab = binding.tabLayout.newTab().apply { text = context.getString(R.string.tab_aigen) }
            binding.tabLayout.addTab(aigenTab, false)
            catas.add(ResourceUtils.getStateCancelled())
            if (firstSelectTab == "aigen") curSelectTab = aigenTab
        }

        val boughtTab = binding.tabLayout.newTab().apply { text = context.getString(R.string.tab_bought) }
        binding.tabLayout.addTab(boughtTab, false)
        catas.add(ResourceUtils.getStateFailed())
        if (firstSelectTab == "bought") curSelectTab = boughtTab

        val favTab = binding.tabLayout.newTab().apply { text = context.getString(R.string.ui_favorite) }
        binding.tabLayout.addTab(favTab, false)
        catas.add(ResourceUtils.getStatePaused())
        if (firstSelectTab == "fav") curSelectTab = favTab
        // Fonts only: this makes sure the font currently in use appears under Recent.
        if (resType == SearchLauncher.fontType) {
            loadRecentFonts()
        }

        binding.tabLayout.setTabTextColors(Color.WHITE, Color.RED)
        binding.tabLayout.setSelectedTabIndicatorColor(Color.RED)

        // The adapter finds a page's fragment by the pager's id and position in the shared
        // fragmentManager, where an earlier panel's pages stay: an id of its own makes its own pages.
        binding.viewPager.id = View.generateViewId()
        pagerAdapter = ResourcePagerAdapterImpl(fragmentManager)
        binding.viewPager.adapter = pagerAdapter
        binding.viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout))
        binding.tabLayout.addOnTabSelectedListener(onTabSelectedListener)
        // This comes after the listener is attached, so onTabSelected syncs the pager and records
        // currSelectTabPos for the chosen tab.
        binding.tabLayout.selectTab(curSelectTab)
    }

    /**
     * Opens the package UI for a resource that is displayed as a package.
     *
     * Flow:
     * 1. Resolve a local directory for the package.
     * 2. Push [CommonResPackageUI] onto [viewStack].
     * 3. When the package UI applies a selection, build a local resource entity, add it to the
     *    recent list and forward it to [onSelect].
     */
    fun openResourcePackage(item: AECommonResource) {
        val dir = FileUtils.getOrCreateSubDir(
            FileUtils.getDownloadResDir(item.resType), item.resId
        )
        val title = item.title
        // The current selection is handed to the package UI, presumably so it can highlight it; an
        // empty string means nothing is selected.
        val nextAPDisplayIndex: String = selectedObj.w() ?: ""
        // After applying a package item, create a concrete local resource and apply it.
        val callback = ResultCallback<String, String> { id, path ->
            val ae = AECommonResource().apply {
                this.dataUri = path
                resType = item.resType
                previewUri = path
                resId = id
            }
            // Mark as selected so the grid item is highlighted.
            selectedObj.A(id)
            // Update "recent" list.
            val goodsManager = GoodsManageLocator.getGoodsManage()
            val recentCategory = goodsManager.getResTypeName(item.resType)
            // The refresh runs once the recent list has been updated, so the Recent tab shows the
            // new entry in order.
            goodsManager.addCommonResToList(recentCategory, ae) {
                // Refresh order/content after Recent updated.
                refreshCurrentFragment()
            }
            // Forward the selected resource to the caller.
            onSelect.doAction(ae)
        }
        val pkgUi = CommonResPackageUI(activity, title, dir, nextAPDisplayIndex, viewStack, callback)
        viewStack.push(pkgUi)
    }

    /**
     * Prepare a guarded selection.
     *
     * Responsibilities:
     * - Return a no-op if guards are enabled and this view is not currently added.
     * - Increment [selectionVersion] and capture the snapshot for stale-callback detection.
     * - Notify [onSelectionRequested].
     * - Return the deferred closure that forwards the item to [onSelect] unless it became stale.
     */
    fun prepareSelection(item: AECommonResource): () -> Unit {
        // With guards on, a selection made after onRemove is dropped at once and does not bump the
        // version, so an earlier pending pick keeps its snapshot.
        if (guardSelectionCallbacks && !adding) return {}
        selectionVersion++
        val version = selectionVersion
        onSelectionRequested?.invoke(item)
        // The closure rereads adding and selectionVersion when it runs, not when it was built.
        // Pick A (version 1), then pick B (version 2): only B's closure passes, because A's
        // snapshot 1 no longer equals 2. With guards off, every closure forwards.
        return { if (!guardSelectionCallbacks || (adding && version == selectionVersion)) onSelect.doAction(item) }
    }

    fun selectItem(item: AECommonResource) {
        val handleRequest: () -> Unit = if (resType == SearchLauncher.transitionType) {
            prepareSelection(item)
        } else {
            { onSelect.doAction(item) }
        }
        // This snapshot is taken after prepareSelection has already incremented the version for
        // transition types, so it matches the closure's own snapshot. For other types it is only
        // read by the transition-only check in the download callback.
        val version = selectionVersion

        if (item.isLocalDefault()) {
            selectedObj.A(item.resId)
            handleRequest()
            val goodsManager = GoodsManageLocator.getGoodsManage()
            val recentCategory = goodsManager.getResTypeName(item.resType)
            goodsManager.addCommonResToList(recentCategory, item) {
                refreshCurrentFragment()
            }
            // This refresh runs at once, so the highlight shows without waiting for the
            // recent-list callback, which refreshes again.
            refreshCurrentFragment()
        } else {
            CommonResourceHelper.downloadResource(
                item, "", activity, false, null,
                ActionCallback<String> {
                    // Drop stale guarded callbacks.
                    if (resType == SearchLauncher.transitionType && guardSelectionCallbacks &&
                        (!adding || version != selectionVersion)
                    ) {
                        return@ActionCallback
                    }
                    // Stickers and shape masks downloaded from the shop are packages. They open a
                    // package picker instead of being applied directly, and selection then comes
                    // through openResourcePackage's callback.
                    if (resType == SearchLauncher.stickerType) {
                        openResourcePackage(item)
                        refreshCurrentFragment()
                        return@ActionCallback
                    }
                    if (resType == SearchLauncher.shapeMaskType) {
                        openResourcePackage(item)
                        refreshCurrentFragment()
                        return@ActionCallback
                    }
                    selectedObj.A(item.resId)
                    handleRequest()
                    val goodsManager = GoodsManageLocator.getGoodsManage()
                    val recentCategory = goodsManager.getResTypeName(item.resType)
                    goodsManager.addCommonResToList(recentCategory, item) {
                        refreshCurrentFragment()
                    }
                    refreshCurrentFragment()
                }
            )
        }
    }

    /** Route a selected resource to the caller's handler (no type-specific dispatch). */
    fun deliverSelection(resource: AECommonResource, handleRequest: ActionCallback<in AECommonResource>) {
        handleRequest.doAction(resource)
    }

    /**
     * Creates the tab fragment for [pagerPositon] according to [resType].
     */
    fun createPageFragment(pagerPositon: Int): Fragment {
        return when {
            resType == SearchLauncher.fontType -> {
                val cataState = catas[pagerPositon]
                val cd = ActionCallback<AECommonResource> { item ->
                    selectedObj.A(item.resId)
                    // Local, default and asset fonts are delivered at once. Any other font is
                    // downloaded first and delivered from the download callback.
                    if (!item.isLocalORDefaultOrAssetFont()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { deliverSelection(item, onSelect) }
                        )
                    } else {
                        deliverSelection(item, onSelect)
                    }
                }
                FontPickerFragment(cataState, fragmentContainerId, selectedObj, cd)
            }

            resType == SearchLauncher.particleType -> {
                val cataState = catas[pagerPositon]
                val cd = ActionCallback<AECommonResource> { item ->
                    selectedObj.A(item.resId)
                    if (!item.isLocalOrAssetPath()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { deliverSelection(item, onSelect) }
                        )
                    } else {
                        deliverSelection(item, onSelect)
                    }
                    // add to recent
                    val goodsManager = GoodsManageLocator.getGoodsManage()
                    val recentCategory = goodsManager.getResTypeName(item.resType)
                    goodsManager.addCommonResToList(recentCategory, item) {}
                }
                ParticleResFragment(cataState, fragmentContainerId, selectedObj, cd)
            }

            resType == SearchLauncher.iblType -> {
                val cataState = catas[pagerPositon]
                val cd = ActionCallback<AECommonResource> { item ->
                    selectedObj.A(item.resId)
                    if (!item.isLocalOrAssetPath()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { deliverSelection(item, onSelect) }
                        )
                    } else {
                        deliverSelection(item, onSelect)
                    }
                    val goodsManager = GoodsManageLocator.getGoodsManage()
                    val recentCategory = goodsManager.getResTypeName(item.resType)
                    goodsManager.addCommonResToList(recentCategory, item) {}
                }
                IblListFragment(cataState, fragmentContainerId, selectedObj, cd)
            }

            resType == SearchLauncher.model3dType -> {
                val cataState = catas[pagerPositon]
                val cd = ActionCallback<AECommonResource> { item ->
                    selectedObj.A(item.resId)
                    if (!item.isLocalOrAssetPath()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { deliverSelection(item, onSelect) }
                        )
                    } else {
                        deliverSelection(item, onSelect)
                    }
                    // add to recent
                    val goodsManager = GoodsManageLocator.getGoodsManage()
                    val recentCategory = goodsManager.getResTypeName(item.resType)
                    goodsManager.addCommonResToList(recentCategory, item) {}
                }
                ModelPickerFragment(cataState, fragmentContainerId, selectedObj, cd)
            }

            resType == SearchLauncher.shapeMaskType -> {
                val cataState = catas[pagerPositon]
                val cd = ActionCallback<AECommonResource> { item ->
                    selectedObj.A(item.resId)
                    if (!item.isLocalOrAssetPath()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { deliverSelection(item, onSelect) }
                        )
                    } else {
                        // This calls onSelect directly, unlike the download path, which goes
                        // through deliverSelection. Both end in onSelect.
                        onSelect.doAction(item)
                    }
                }
                ResourceListFragment(cataState, fragmentContainerId, viewStack, selectedObj, cd)
            }

            resType == SearchLauncher.stickerType -> {
                val cataState = catas[pagerPositon]
                // The default sticker tab is a different fragment. Its picks come back as a path
                // through the "choose sticker message" event, handled by pathCallback, not through
                // a callback here.
                if (cataState == ResourceUtils.getStateDownloading()) {
                    val f = StickerPagerFragment()
                    f.message = "choose sticker message"
                    f.embedded = true
                    f
                } else {
                    val cd = ActionCallback<AECommonResource> { item ->
                        selectedObj.A(item.resId)
                        // add to recent
                        val goodsManager = GoodsManageLocator.getGoodsManage()
                        val recentCategory = goodsManager.getResTypeName(SearchLauncher.stickerType)
                        goodsManager.addCommonResToList(recentCategory, item, null)
                        onSelect.doAction(item)
                    }
                    CommonResPickerFragment(cataState, fragmentContainerId, viewStack, selectedObj, cd)
                }
            }

            resType == SearchLauncher.effectType -> {
                val cataState = catas[pagerPositon]
                // Here the recent list is updated before the download starts, so an item whose
                // download fails still appears under Recent.
                val cd = ActionCallback<AECommonResource> { item ->
                    selectedObj.A(item.resId)
                    val goodsManager = GoodsManageLocator.getGoodsManage()
                    val recentCategory = goodsManager.getResTypeName(resType)
                    goodsManager.addCommonResToList(recentCategory, item, null)
                    if (!item.isLocalOrAssetPath()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { onSelect.doAction(item) }
                        )
                    } else {
                        onSelect.doAction(item)
                    }
                }
                SpecialEffectFragment(cataState, fragmentContainerId, selectedObj, cd)
            }

            resType == SearchLauncher.transitionType -> {
                val cataState = catas[pagerPositon]
                val cd = ActionCallback<AECommonResource> { item ->
                    val handlePick = prepareSelection(item)
                    selectedObj.A(item.resId)
                    // add to recent
                    val goodsManager = GoodsManageLocator.getGoodsManage()
                    val recentCategory = goodsManager.getResTypeName(resType)
                    goodsManager.addCommonResToList(recentCategory, item, null)
                    if (!item.isLocalOrAssetPath()) {
                        CommonResourceHelper.downloadResource(
                            item, "", activity, false, null,
                            ActionCallback<String> { handlePick() }
                        )
                    } else {
                        handlePick()
                    }
                }
                TransitionListFragment(cataState, fragmentContainerId, selectedObj, cd)
            }

            else -> throw IllegalStateException("no support restype:$resType")
        }
    }

    /** Returns the already created fragment at [idx], if it is still alive. */
    fun getFragmentAtIndex(idx: Int): Fragment? {
        // There is no bounds check: idx has to be a valid tab position below 6, and null means the
        // fragment was never created or has been garbage-collected.
        return resFragments[idx]?.get()
    }

    /**
     * Adapter providing page fragments for the ViewPager.
     * Created fragments are remembered in [resFragments].
     */
    inner class ResourcePagerAdapterImpl(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int = catas.size

        /**
         * Returning null means no pager state is saved. After the activity is recreated, fragments
         * are rebuilt through v instead of being restored.
         */
        override fun saveState(): Parcelable? {
            AppLogger.error("PageAdpater", "save state user resource")
            return null // no parent callback
        }

        override fun getItem(position: Int): Fragment {
            val fragment = createPageFragment(position)
            // Only a weak reference is kept, so a page fragment that the FragmentManager releases
            // can still be collected.
            resFragments[position] = WeakReference(fragment)
            // If the newly created fragment corresponds to the currently selected tab and
            // is a RecordFragment, refresh its data before handing it to the ViewPager.
            if (position == currSelectTabPos && fragment is AbstractRecordListFragment) {
                fragment.refreshList()
            }

            return fragment
        }
    }

    /** Adds the currently selected font to the "Recent" list if it is not there yet. */
    fun loadRecentFonts() {
        val cat = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.fontType)
        val curUri = curSelected
        // Only the path captured at call time is checked and added, so a later change to
        // curSelected does not affect this run.
        GoodsManageLocator.getGoodsManage().checkCommonRes(cat, curUri) { exist ->
            if (!exist) {
                AppLogger.error("test", "current font is not added to recent,so add it now")
                // Computing the file MD5 reads the whole font file, so it runs on the network
                // pool. The UI refresh is then posted back to the main thread.
                ThreadPools.executeOnNetworkPool {
                    val item = AECommonResource()
                    item.dataUri = curUri
                    // Default fonts use their name as the id, because there is no file to hash.
                    if (FontNameAndPath.isDefault(curUri)) {
                        item.resId = curUri
                    } else {
                        item.resId = Md5Utils.fileMd5ForPath(curUri, true)
                    }
                    item.resType = SearchLauncher.fontType
                    GoodsManageLocator.getGoodsManage().addCommonResToList(cat, item) {
                        ThreadPools.runOnUiThread(Runnable {
                            refreshCurrentFragment()
                        })
                    }
                }
            }
        }
    }

    /** Constructor-level setup: tabs, pager and button listeners. */
    fun initListeners() {
        buildTabs()

        // Pop this panel off the stack.
        binding.hideButton.setOnClickListener { viewStack.pop() }

        // Picks a resource of [resType]; the picked item goes through [selectItem].
        binding.shop.setOnClickListener {
            MyPublishFragmentFactory.showMyPublishFragment(
                fragmentContainerId, activity, false, resType
            ) { item -> selectItem(item) }
        }
    }

    override fun onPause() {}

    /** Called when this view is shown on the stack (true) or covered (false). */
    override fun setActive(initAdd: Boolean) {
        // The listener is only registered on the initial add, so re-adding without initAdd leaves
        // the one registered in the first add; it is unregistered on every onRemove.
        if (initAdd) {
            adding = true
            // Sticker paths arrive through this message while the panel is shown.
            if (resType == SearchLauncher.stickerType) {
                EventBus.register("choose sticker message", false, pathCallback)
            }
        }
    }

    override fun isReadyToPop(): Boolean = true

    /** Called when this view is removed from the stack. */
    override fun onDestroy() {
        adding = false
        // Bumping the version here makes every pending guarded closure and download callback
        // stale, even if the panel is shown again later.
        selectionVersion++
        if (resType == SearchLauncher.stickerType) {
            EventBus.unregister("choose sticker message")
        }
        onPop?.onHide()
    }

    override fun onResume() {}

    override fun getIdentifier(): Any? = null

    override fun getView(): View = this

    override fun getViewLayoutHeight(): Int = LayoutParams.MATCH_PARENT

}
