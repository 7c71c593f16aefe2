/*
 * Shows another user's public profile: avatar, notice, nickname, a VIP badge, and a tabbed pager
 * listing the resources that user sells, with one tab per resource kind. setupPage runs from
 * onCreateView, fills the header from userInfo, and builds the categories list, where each entry
 * holds a fragment factory and two count suppliers. It then creates one tab per entry and binds
 * the pager adapter, which builds each page lazily and keeps only a weak reference to it.
 * loadAllInfo fetches the aggregate counts into allInfo, and its callback retitles the tabs with
 * on-sale counts, which read as 0 until that fetch succeeds. userInfo must be set before the view
 * is created, and both userInfo and containerId are carried through the saved-instance bundle.
 */
package app.userprofile

import ads.AdViewManager
import ae.soldarex.select.CataItemFragment
import analytics.AnalyticsTracker
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.apprentice.UserDataLayer
import app.async.Supplier2
import app.base.PageTrackingFragment
import app.cache.FilterCataLoader
import app.callback.ActionCallback
import app.catalog.CountFormatter
import app.catalog.ResourceListFragment
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.publish.AETemplateFlow
import app.publish.GoodsListDefaults
import app.publish.GoodsTemplateList
import app.publish.PubAETemplateData
import app.publish.TemplateItemModel
import app.publish.TemplateUseHelper
import app.resource2.CommonResItem
import app.resource2.CommonResListAdapter
import app.resource2.ResourceListAdapter
import app.resource2.ResourceListItem2
import app.ui.ClipboardHelper
import app.ui.ToastUtils
import app.ui.binding.FragmentUserResPublicBinding
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.data.UserRelationsData
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.mode.MyImageManage
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.UserPublicAllInfo
import layout.common.recycleview.MyLoadItemList

/**
 * When userInfo is null at view creation, setupPage returns at once and the page stays bare, with
 * no tabs, no ad and no network requests.
 */
class UserPublicFragment : PageTrackingFragment("用户公共页面") {
    /*
    用户信息，注意该用户信息是公共的，而非自身的。
    调用者或进行相关页面跳转时，需要准备好此数据
     */
    var userInfo: TYUserPublicInfo? = null
    /**
     * Handed unchanged to every tab's adapter or loader and to AETemplateFlow when a template is
     * opened; it defaults to 0 and is written to and read from the saved-instance bundle.
     */
    var containerId = 0
    /**
     * Set only in onDestroy. It is returned by the CancelToken lambda given to the avatar load, so
     * that load can see the fragment has been destroyed.
     */
    private var destroyed = false

    /**
     * Stays null until loadAllInfo succeeds. Every count getter in the companion reads it and
     * yields 0 while it is null.
     */
    private var allInfo: UserPublicAllInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored here, before onCreateView builds the page from them.
        savedInstanceState?.let { bundle ->
            bundle.getByteArray("userInfo")?.let {
                // The bytes are the ones written by onSaveInstanceState. The `as` cast throws if
                // they deserialize to anything other than a TYUserPublicInfo.
                userInfo = ObjectSerializer.deserialize(it) as TYUserPublicInfo
            }
            // getInt gives 0 when the key is absent, which matches the field's default.
            containerId = bundle.getInt("cotnainerId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        // binding must be assigned before setupPage runs, because setupPage and every listener it
        // installs reach the views through it.
        binding = FragmentUserResPublicBinding.inflate(inflater, container, false)
        setupPage()
        return binding.root
    }

    /**
     * Hides label227 when the relations data names a master. Otherwise it shows the label and
     * makes a tap call applyAsApprentice. The one caller runs it on the UI thread and only after
     * checking that value.value is non-null.
     */
    private fun showRelationResult(
        value: MyHttpReturnValue<UserRelationsData>,
        fragment: UserPublicFragment,
    ) {

        if (value.value.masterPublicInfo != null) {
            fragment.binding.label227.visibility = View.GONE
        } else {
            fragment.binding.label227.visibility = View.VISIBLE
            fragment.binding.label227.setOnClickListener {
                applyAsApprentice()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set after super.onDestroy. From here on the avatar load's cancel token reports true.
        destroyed = true
    }

    /**
     * The user info is stored as serialized bytes, and the key strings here must match the ones in
     * `onCreate` exactly.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When userInfo is null, no bytes are stored, and onCreate leaves userInfo unset on
        // recreation.
        userInfo?.let {
            outState.putByteArray("userInfo", ObjectSerializer.serialize(it))
        }
        outState.putInt("cotnainerId", containerId)
    }

    /**
     * Assigned in onCreateView. Reading it earlier, for example from a delayed callback after
     * construction, throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentUserResPublicBinding
    /**
     * Index i here is tab i and pager page i. The order of the add calls in setupPage fixes that
     * mapping for populateTabs, the adapter, tabListener and updateTabTitles alike.
     */
    val categories = ArrayList<TabCategory>()
    /**
     * Created anew on each setupPage call. Its page count is categories.size.
     */
    lateinit var exploreAdapter: TabPagerAdapter
    /**
     * Both ad fields are assigned in initAd, which setupPage calls after the tabs are built.
     */
    lateinit var myAdView: AdViewManager
    lateinit var bannerContainer: FrameLayout
    /**
     * Runs on every view creation, so every step here must be safe to repeat on a field state that
     * outlives the view, such as categories.
     */
    fun setupPage() {
        // Early return when no user is known. None of the tabs, listeners, ad, info fetch or
        // relation check below is set up then.
        val currentInfo = userInfo ?: return
        currentInfo.let {
            if (!TextUtils.isEmpty(it.userImageUrl)) {
                // The avatar loads only for a non-empty URL. Only onFinish acts and puts the
                // drawable into userPic; progress and failure are ignored, so a failed load leaves
                // the layout's own image.
                MyImageManage.getInstance()
                    .loadImageWithToken(it.userImageUrl, CancelToken {
                        destroyed
                    }, object : MyImageManage.ImageLoadListener {
                        override fun onFinish(url: String?, res: String?, drawable: Drawable?) {
                            binding.userPic.setImageDrawable(drawable)
                        }

                        override fun onProgress(url: String?, finishrate: Float) {
                        }

                        override fun onFailed(
                            url: String?,
                            ex: java.lang.Exception?,
                            defaultLoadFailImg: Drawable?,
                        ) {
                        }

                    })
            }
            binding.label234.text = it.userNotice
            // Tapping the notice copies it to the clipboard and toasts, but only when it is
            // non-empty. The check reads the same currentInfo captured at setup.
            binding.label234.setOnClickListener {
                if (!TextUtils.isEmpty(currentInfo.userNotice)) {
                    ClipboardHelper.copyToClipboard(context!!, currentInfo.userNotice)
                    ToastUtils.showShortToast(context!!, R.string.copytoborld)
                }
            }
            binding.label226.text = currentInfo.nickName
            // Tapping the nickname copies the whole user info object as JSON, not just the name.
            binding.label226.setOnClickListener {
                val boardTxt = ObjectSerializer.toJson3(currentInfo)
                ClipboardHelper.copyToClipboard(context!!, boardTxt!!)
                ToastUtils.showShortToast(context!!, R.string.copytoborld)
            }

            exploreAdapter = TabPagerAdapter()
            binding.pager.adapter = exploreAdapter
            // Pager and tabs are linked in both directions: a swipe selects the matching tab
            // through this listener, and a tab tap moves the pager through tabListener.
            binding.pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout))
            binding.tabLayout.addOnTabSelectedListener(tabListener)

            // Cleared first because categories outlives the view. Without the clear, a second
            // onCreateView would append a second set of eleven entries.
            categories.clear()
            // Each entry takes a title, a null weak reference that the adapter fills when it
            // builds the page, a page factory, a total-sales supplier and an on-sale supplier.
            // Only this template entry passes its own saleName; the others use the default built
            // from the title.
            categories.add(
                TabCategory(
                    getString(R.string.search_template),
                    null,
                    templateTabCreator(), { getTemplateSaleCount(this) }, { getOnSellTemplateCount(this) },
                    getString(R.string.templatetotalsale)
                )
            )

            categories.add(
                TabCategory(
                    getString(R.string.sticker),
                    null,
                    stickerTabCreator(), { getStickerSaleCount(this) }, { getOnSellStickerCount(this) })
            )

            categories.add(
                TabCategory(
                    getString(R.string.search_shape_mask),
                    null,
                    shapeTabCreator(), { getShapeSaleCount(this) }, { getOnSellShapeCount(this) })
            )

            categories.add(
                TabCategory(
                    getString(R.string.search_audioeffect),
                    null,
                    audioTabCreator(), { getAudioSaleCount(this) }, { getOnSellAudioCount(this) })
            )

            categories.add(
                TabCategory(
                    getString(R.string.search_greenscreen),
                    null,
                    greenScreenTabCreator(), { getVideoSaleCount(this) }, { getOnSellVideoCount(this) })
            )

            categories.add(
                TabCategory(
                    getString(R.string.search_effect),
                    null,
                    effectTabCreator(), { getEffectSaleCount(this) }, { getOnSellEffectCount(this) })
            )

            categories.add(
                TabCategory(
                    getString(R.string.search_transition),
                    null,
                    transitionTabCreator(), { getTransitionSaleCount(this) }, { getOnSellTransitionCount(this) })
            )


            categories.add(
                TabCategory(
                    getString(R.string.search_3dmodel),
                    null,
                    modelTabCreator(), { get3DModelSaleCount(this) }, { getOnSell3DModelCount(this) })
            )


            // The particle and IBL creators are constructed directly rather than through a helper
            // function, but they behave like the others.
            categories.add(
                TabCategory(
                    getString(R.string.particle),
                    null,
                    ParticleTabCreator(), { getParticleSaleCount(this) }, { getOnSellParticleCount(this) })
            )

            categories.add(
                TabCategory(
                    getString(R.string.font),
                    null,
                    fontTabCreator(), { getFontSaleCount(this) }, { getOnSellFontCount(this) })
            )

            categories.add(
                TabCategory(getString(R.string.ibl),
                    null,
                    IblTabCreator(), { getIblSaleCount(this) }, { getOnSellIblCount(this) })
            )

            // Run after all adds, so the tab count equals categories.size, which is also what the
            // adapter reports.
            populateTabs()

            exploreAdapter.notifyDataSetChanged()
            // Shows the banner ad once per view creation, after the pager is set up.
            initAd()

            binding.backButton.setOnClickListener {
                // Back pops the activity's fragment back stack, not this fragment's child manager.
                requireActivity().supportFragmentManager.popBackStack()
            }
            // The callback runs on the UI thread with the freshly stored allInfo. A failed fetch
            // never calls it, so the badge and the plain tab titles stay as they are.
            loadAllInfo(ActionCallback {
                onUserInfoChanged(it)
            })

            EmojiDataLayer.getInstance().let { dataLayer ->
                dataLayer.userInfo?.also { loginedUser ->
                    if (!EmojiDataLayer.getInstance().isOnline && loginedUser.userId != userInfo?.userId) {
                        UserDataLayer.fetchUserRelations(loginedUser.userId, false,
                            object : UserDataLayer.ResultCallback<MyHttpReturnValue<UserRelationsData>> {
                                override fun onError(statusRes: TYJsonStatusRes) {
                                    // A "UserCancel" status is dropped silently. Any other error
                                    // shows a toast with the status appended to the message.
                                    if (statusRes.statusdesc != null && statusRes.statusdesc == "UserCancel") {
                                        return
                                    }
                                    Toast.makeText(
                                        context,
                                        context!!.getString(R.string.failedtogetuserrelation) + statusRes.toString(),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                override fun onSuccess(ret: MyHttpReturnValue<UserRelationsData>?) {
                                    // Only an ok result with a non-null value reaches
                                    // showRelationResult. It is posted to the UI thread because it
                                    // changes label227's visibility and listener.
                                    ret?.let { result ->
                                        if (result.isOk) {
                                            //获取关系数据成功
                                            result.value?.let {
                                                ThreadPools.runOnUiThread {
                                                    showRelationResult(result, this@UserPublicFragment)
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                    }
                }
            }

            // Delayed by 500 ms to give the pager time to create the current page. If that page's
            // weak reference is still empty then, refreshCurrentFragment does nothing.
            ThreadPools.postOnMainWithDelay({
                refreshCurrentFragment()
            }, 500)
        }

    }


    /**
     * Sends a request to make the viewed user this user's master. Nothing is sent when userInfo is
     * null; an error is only logged, and a reply that is not ok shows its string form as a toast.
     */
    fun applyAsApprentice() {
        userInfo?.let {
            UserDataLayer.connectMaster(it.userId,
                object : UserDataLayer.ResultCallback<MyHttpReturnValue<UserRelationsData>> {
                    override fun onError(statusRes: TYJsonStatusRes?) {
                        AppLogger.error(
                            UserNavigator.logTag(), "connect master:%s,failed, result:%s",
                            userInfo!!.userId, statusRes.toString()
                        )
                    }

                    override fun onSuccess(ret: MyHttpReturnValue<UserRelationsData>?) {
                        // This covers both a null reply and a reply that is not ok. For a null
                        // reply the toast text is "null".
                        if (ret?.isOk != true) {
                            ToastUtils.showShortToast(MakerHub.getCurrentActivity(), "${ret?.toString()}")
                            return
                        }
                        ToastUtils.showShortToast(
                            MakerHub.getCurrentActivity(),
                            R.string.succeedappentice
                        )
                    }
                })
        }
    }

    /**
     * Uses the pager's current item as the categories index. The page reloads only if its fragment
     * is still reachable through the weak reference and is a ResourceListFragment.
     */
    fun refreshCurrentFragment() {
        val currentIndex = binding.pager.currentItem
        categories[currentIndex].fragment?.let { ref ->
            ref.get()?.let { fragment ->
                if (fragment is ResourceListFragment<*>) {
                    fragment.reloadIfVisible()
                }
            }
        }
    }

    /**
     * Defines one tab. fragment starts null and is replaced by TabPagerAdapter.getItem each time
     * it builds the page. The default saleName calls MakerHub.getCurrentActivity() at
     * construction, so a current activity must exist when entries are built.
     */
    class TabCategory(
        val cata: String,
        var fragment: WeakReference<Fragment>?,
        val creator: Supplier2<Fragment>,
        val saleCount: Supplier2<Long>,
        val onSaleCount: Supplier2<Long>,
        val saleName: String = "$cata ${MakerHub.getCurrentActivity().getString(R.string.sales)}"
    )

    /**
     * Keeps the pager on the chosen tab, reports tab changes to AnalyticsTracker, and reloads the
     * chosen page if it already exists.
     */
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val position = tab.position
            // The bounds check keeps a tab position outside categories from indexing into it.
            if (position < categories.size && position >= 0) {
                // Skips the set when a swipe already moved the pager to this position, which is
                // how the TabLayoutOnPageChangeListener path arrives here.
                if (binding.pager.currentItem != position) {
                    binding.pager.currentItem = position
                }
                // Selection calls trackPage and unselection calls trackPageView, both with the
                // same "模板页面_" prefix plus the tab title.
                AnalyticsTracker.trackPage("模板页面_${categories[position].cata}")
                categories[position].fragment?.let { ref ->
                    ref.get()?.let { fragment ->
                        if (fragment is ResourceListFragment<*>) {
                            fragment.reloadIfVisible()
                        }
                    }
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            val position = tab.position
            if (position < categories.size && position >= 0) {

                AnalyticsTracker.trackPageView("模板页面_${categories[position].cata}")
            }

        }

        override fun onTabReselected(tab: TabLayout.Tab) {

        }

    }

    /**
     * Removing all tabs first makes repeated calls leave exactly one tab per category, with the
     * title taken from cata.
     */
    private fun populateTabs() {
        binding.tabLayout.removeAllTabs()
        categories.forEach { cat ->
            val tab = binding.tabLayout.newTab()
            tab.text = cat.cata
            binding.tabLayout.addTab(tab)
        }
    }

    /**
     * Each of these helpers returns a new creator, so every TabCategory holds its own factory
     * instance.
     */
    fun audioTabCreator(): Supplier2<Fragment> {
        return AudioEffectTabCreator()
    }

    fun effectTabCreator(): Supplier2<Fragment> {
        return EffectTabCreator()
    }

    fun fontTabCreator(): Supplier2<Fragment> {
        return FontTabCreator()
    }

    fun shapeTabCreator(): Supplier2<Fragment> {
        return ShapeMaskTabCreator()
    }

    fun stickerTabCreator(): Supplier2<Fragment> {
        return StickerTabCreator()
    }

    fun templateTabCreator(): Supplier2<Fragment> {
        return TemplateTabCreator()
    }

    fun transitionTabCreator(): Supplier2<Fragment> {
        return TransitionTabCreator()
    }

    fun greenScreenTabCreator(): Supplier2<Fragment> {
        return GreenScreenTabCreator()
    }

    fun modelTabCreator(): Supplier2<Fragment> {
        return ModelTabCreator()
    }

    /**
     * Builds a new font list page on each call. It passes the user-public resource kind,
     * containerId, the activity and the viewed user's id, so it needs an attached activity and a
     * non-null userInfo, or `!!` throws.
     */
    inner class FontTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor = ResourceListAdapter(
                SearchLauncher.fontType,
                app.resource2.ResourceTypes.userPubRes,
                containerId, activity!!, userInfo!!.userId
            )
            return ResourceListFragment(
                adaptor,
                "用户中心_${SearchLauncher.fontType}"
            )
        }

    }

    /**
     * Same construction as the font tab, with the IBL type.
     */
    inner class IblTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor = ResourceListAdapter(
                SearchLauncher.iblType,
                app.resource2.ResourceTypes.userPubRes,
                containerId, activity!!, userInfo!!.userId
            )
            return ResourceListFragment(
                adaptor,
                "用户中心_${SearchLauncher.iblType}"
            )
        }

    }


    /**
     * Same construction as the font tab, with the 3D model type.
     */
    inner class ModelTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor = ResourceListAdapter(
                SearchLauncher.model3dType,
                app.resource2.ResourceTypes.userPubRes,
                containerId, activity!!, userInfo!!.userId
            )
            return ResourceListFragment(
                adaptor,
                "用户中心_${SearchLauncher.model3dType}"
            )
        }

    }

    /**
     * Same construction as the font tab, with the particle type.
     */
    inner class ParticleTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor = ResourceListAdapter(
                SearchLauncher.particleType,
                app.resource2.ResourceTypes.userPubRes,
                containerId, activity!!, userInfo!!.userId
            )
            return ResourceListFragment(
                adaptor,
                "用户中心_${SearchLauncher.particleType}"
            )
        }

    }

    /**
     * Same construction as the font tab, with the shape mask type.
     */
    inner class ShapeMaskTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor = ResourceListAdapter(
                SearchLauncher.shapeMaskType,
                app.resource2.ResourceTypes.userPubRes,
                containerId, activity!!, userInfo!!.userId
            )
            return ResourceListFragment(
                adaptor,
                "用户中心_${SearchLauncher.shapeMaskType}"
            )
        }
    }

    /**
     * Same construction as the font tab, with the sticker type.
     */
    inner class StickerTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor =
                ResourceListAdapter(
                    SearchLauncher.stickerType,
                    app.resource2.ResourceTypes.userPubRes,
                    containerId, activity!!, userInfo!!.userId
                )

            return ResourceListFragment(adaptor, "用户中心_${SearchLauncher.stickerType}")
        }
    }

    /**
     * The effect page's list comes from a FilterCataLoader rather than a ResourceListAdapter. It
     * is built with the same kind, container, activity and user id, and its item callback goes to
     * onEffectResult.
     */
    inner class EffectTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            return ResourceListFragment(
                FilterCataLoader(
                    app.resource2.ResourceTypes.userPubRes,
                    containerId, activity!!, userInfo!!.userId,
                    ActionCallback<CommonResItem> {
                        onEffectResult(it)
                    }),
                "用户中心_${SearchLauncher.effectType}"
            )
        }

        private fun onEffectResult(it: CommonResItem?) {}
    }

    /**
     * The transition page's list comes from a CataItemFragment built with the same kind,
     * container, activity and user id. Its item callback goes to onTransitionResult.
     */
    inner class TransitionTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            return ResourceListFragment(
                CataItemFragment(
                    app.resource2.ResourceTypes.userPubRes, containerId, activity!!, userInfo!!.userId,
                    ActionCallback<CommonResItem> {
                        onTransitionResult(it)
                    }),
                "用户中心_${SearchLauncher.greenScreenType}"
            )
        }

        private fun onTransitionResult(it: CommonResItem?) {}
    }

    /**
     * Same construction as the font tab, with the green screen type.
     */
    inner class GreenScreenTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val adaptor = ResourceListAdapter(
                SearchLauncher.greenScreenType,
                app.resource2.ResourceTypes.userPubRes,
                containerId, activity!!, userInfo!!.userId
            )
            return ResourceListFragment(
                adaptor,
                "用户中心_${SearchLauncher.greenScreenType}"
            )
        }
    }

    /**
     * The audio page uses a CommonResListAdapter. Every item callback is forwarded to
     * onDownloadResult with failed set to false.
     */
    inner class AudioEffectTabCreator : Supplier2<Fragment> {
        override fun get(): Fragment {
            val commonAdaptor =
                CommonResListAdapter(
                    activity!!, containerId, app.resource2.ResourceTypes.userPubRes,
                    userInfo!!.userId, null, false,
                    ActionCallback<ResourceListItem2> {
                        onDownloadResult(false, it)
                    })
            return ResourceListFragment(
                commonAdaptor,
                "用户中心_${SearchLauncher.audioEffectType}"
            )
        }

        /**
         * Items without a binding are left alone. An owned item is one the goods manager holds or
         * whose resource is marked isMyItem. For success, an owned item shows a red "downloaded"
         * status; for failure, it shows a use button. In both cases an item that is not owned
         * shows a buy button. The cast throws if the item is not an AECommonResource.
         */
        private fun onDownloadResult(failed: Boolean, it: ResourceListItem2) {
            if (!failed) {
                if (it.binding != null) {
                    if (GoodsManageLocator.getGoodsManage().hasResource(it.resId) || (it.item.item as AECommonResource).isMyItem) {
                        it.showStatusText(R.string.downloaded, R.color.red)
                    } else {
                        it.showBuyButton()
                    }
                }
            } else if (it.binding != null) {
                if (GoodsManageLocator.getGoodsManage().hasResource(it.resId) || (it.item.item as AECommonResource).isMyItem) {
                    it.showUseButton()
                } else {
                    it.showBuyButton()
                }
            }
        }
    }

    /**
     * Builds the template page from GoodsTemplateList, fed by a loader that pages through the
     * templates this user sells.
     */
    inner class TemplateTabCreator : Supplier2<Fragment> {
        inner class TemplateListLoader(val fragment: UserPublicFragment) :
            MyLoadItemList.PageLoader<TemplateItemModel> {
            override fun fetchPage(
                forcerefresh: Boolean,
                from: Int,
                requestCount: Int,
                onLoad: ActionCallback<List<TemplateItemModel>>?,
                onError: ActionCallback<java.lang.Exception>?,
            ) {
                // Requests requestCount templates starting at offset from. forcerefresh is passed
                // through unchanged.
                GoodsManageLocator.getGoodsManage().loadUserSellTemplates(
                    fragment.userInfo!!.userId,
                    forcerefresh,
                    from,
                    requestCount,
                    {
                        it?.let { items ->
                            var pos = 1
                            // The raw items are wrapped and converted to UI models before being
                            // numbered. The wrap needs the fragment's context, so this must not
                            // run after it detaches.
                            val templateItems = GoodsListDefaults.toUiItems(
                                TemplateUseHelper.wrapTemplateItems(
                                    fragment.context!!,
                                    items
                                )
                            )
                            // 序号从本页起始位置开始计算
                            for (item in templateItems) {
                                // Price, status and seller image are switched off per item, since
                                // every row belongs to the same user.
                                item.showPriceInfo = false
                                item.showStatus = false
                                item.showUserImage = false
                                // pos starts at 1, so numbering is 1-based across pages. For
                                // example, with from = 20 and three items the positions are 21, 22
                                // and 23.
                                item.position = from + pos++
                            }
                            onLoad?.doAction(templateItems)
                        }
                    },
                    { res -> onError?.doAction(res.toException()) })
            }
        }

        override fun get(): Fragment {
            // Supplies the loader and a click handler that opens the chosen template. The
            // remaining arguments are passed as given.
            val goodsTemplateList = GoodsTemplateList(
                TemplateListLoader(this@UserPublicFragment),
                { item, page -> onTemplateSelected(this@UserPublicFragment, item, page) },
                null, null, 2
            )
            // Runs for each bound row. It hides the seller picture, name and status, and shows
            // "<seqno label>:<position>" using the number set in fetchPage.
            goodsTemplateList.bindListener = ActionCallback {
                it.userPic.visibility = View.GONE
                it.userName.visibility = View.GONE
                it.statusContainer.visibility = View.GONE
                it.useCountTwoView.visibility = View.VISIBLE
                it.useCountTwoView.text = "${it.context.getString(R.string.seqno)}:${it.item.position}"
            }
            return ResourceListFragment(goodsTemplateList, "用户模板页面")
        }

        private fun onTemplateSelected(
            self: UserPublicFragment,
            item: TemplateItemModel?,
            page: ResourceListFragment<*>?,
        ) {
            // Takes the template id from the item and hands it, with containerId and the activity,
            // to AETemplateFlow. A null item, or one that is not a PubAETemplateData, throws.
            AETemplateFlow.downloadAndOpenTemplate(
                self.containerId,
                self.activity!!,
                (item!!.item as PubAETemplateData).templateId)
        }
    }


    /**
     * Assigns both ad fields before showing, so they are set once setupPage passes this point.
     */
    fun initAd() {
        bannerContainer = binding.bannerContainer
        myAdView = AdViewManager()
        myAdView.showAd(activity, bannerContainer)
    }


    /**
     * Fetches the aggregate info for the viewed user. Only a success stores allInfo and then posts
     * the callback to the UI thread; a failure does nothing and calls nothing.
     */
    fun loadAllInfo(callback: ActionCallback<UserPublicAllInfo>) {
        GoodsManageLocator.getGoodsManage().loadUserInfo(
            userInfo!!.userId
        ) { success, info ->
            if (success) {
                AppLogger.error(UserNavigator.logTag(), "succeed getting user pub info")
                allInfo = info
                ThreadPools.runOnUiThread {
                    callback.doAction(allInfo)
                }
            }
        }
    }


    /**
     * Ignores null. Otherwise it shows or hides the VIP badge from isVip and rewrites every tab
     * title from the new counts.
     */
    private fun onUserInfoChanged(it: UserPublicAllInfo?) {
        if (it == null) {
            return
        }

        if (it.isVip) {
            binding.imageView.visibility = View.VISIBLE
        } else {
            binding.imageView.visibility = View.GONE
        }
        updateTabTitles()
    }


    /**
     * Each tab becomes "title(count)", using the on-sale supplier and CountFormatter. For example,
     * with totalOnSellStickerCount of 12 the sticker tab reads its title followed by the formatted
     * 12 in parentheses. Tabs that getTabAt cannot find are skipped.
     */
    fun updateTabTitles() {
        categories.forEachIndexed { index, tabCategory ->
            binding.tabLayout.getTabAt(index)?.let { tab ->
                tab.text = "${tabCategory.cata}(${
                    CountFormatter.formatCountLong(
                        this.context!!,
                        tabCategory.onSaleCount.get()
                    )
                })"
            }
        }
    }

    /**
     * Works on childFragmentManager, so the pages are nested in this fragment. The adapter builds
     * each page through its category's factory when FragmentPagerAdapter asks for one.
     */
    inner class TabPagerAdapter : FragmentPagerAdapter(childFragmentManager) {
        override fun getCount(): Int {
            return categories.size
        }

        // 不保存页面状态
        override fun saveState(): Parcelable? {
            return null
        }

        override fun getItem(position: Int): Fragment {
            val fragment = categories[position].creator.get()
            // Only a weak reference is kept, so refreshCurrentFragment and tabListener reach the
            // page only while the fragment manager still holds it.
            categories[position].fragment = WeakReference(fragment)
            return fragment!!
        }
    }

    /**
     * Each getter reads one field of allInfo and returns 0 while allInfo is null. The suppliers in
     * setupPage call them with the owning fragment, so counts always come from that instance's
     * latest fetch.
     */
    companion object {
        private fun getTemplateSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalTemplateSaleCount
            ?: 0

        private fun getOnSellTemplateCount(self: UserPublicFragment): Long = self.allInfo?.totalOnSellTemplateCount
            ?: 0

        private fun getStickerSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalStickerSaleCount
            ?: 0

        private fun getOnSellStickerCount(self: UserPublicFragment): Long = self.allInfo?.totalOnSellStickerCount
            ?: 0

        private fun getShapeSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalShapeSaleCount ?: 0

        private fun getOnSellShapeCount(self: UserPublicFragment): Long = self.allInfo?.totalOnSellShapeCount
            ?: 0

        private fun getAudioSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalAudioSaleCount ?: 0

        private fun getOnSellAudioCount(self: UserPublicFragment): Long = self.allInfo?.totalOnSellAudioCount
            ?: 0

        private fun getVideoSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalVideoSaleCount ?: 0

        private fun getOnSellVideoCount(self: UserPublicFragment): Long = self.allInfo?.totalOnSellVideoCount
            ?: 0

        private fun getEffectSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalEffectSaleCount
            ?: 0

        private fun getOnSellEffectCount(self: UserPublicFragment): Long = self.allInfo?.totalOnSellEffectCount
            ?: 0

        private fun getTransitionSaleCount(self: UserPublicFragment): Long = self.allInfo?.totalTransitionSaleCount
            ?: 0

        private fun getOnSellTransitionCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalOnSellTransitionCount ?: 0
        }

        private fun get3DModelSaleCount(self: UserPublicFragment): Long {
            return self.allInfo?.total3DModelSaleCount ?: 0
        }

        private fun getOnSell3DModelCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalOnSell3DModelCount ?: 0
        }

        private fun getParticleSaleCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalParticleSaleCount ?: 0
        }

        private fun getOnSellParticleCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalOnSellParticleCount ?: 0
        }

        private fun getFontSaleCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalFontSaleCount ?: 0
        }

        private fun getOnSellFontCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalOnSellFontCount ?: 0
        }

        private fun getIblSaleCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalIblSaleCount ?: 0
        }

        private fun getOnSellIblCount(self: UserPublicFragment): Long {
            return self.allInfo?.totalOnSellIblCount ?: 0
        }
    }
}
