/*
 * Shows one template's detail page: an ExoPlayer video preview, the replaceable media and text
 * counts, the author avatar, the like state and the action buttons. onCreateView inflates the
 * binding and runs init, which wires the listeners and creates the player, so the player exists
 * when onViewCreated starts playback. The use and make actions pass a login gate, check ownership,
 * request a share code and fall back to the purchase flow when it comes back empty. Using a
 * template downloads it, then loads the workspace and composition off the main thread and hands
 * both to the editing flow.
 */
package app.publish

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieComposition
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.utils.FileUtils
import app.picker.LoadingDialog
import app.goods.GoodsManageLocator
import app.goods.ShareResourceProvider
import app.config.MakerHub
import app.analytics.CategoryTagBuilder
import app.userprofile.UserNavigator
import app.ui.binding.PageBuyBinding
import layout.ae.goods.template.AETemplateItem
import layout.ae.persist.WorkSpaceState
import layout.ae.persist.WorkspaceForTemplate
import layout.common.views.MyImageView
import app.apprentice.UserDataLayer
import app.apprentice.RegisterLoginLauncher
import analytics.AppSetting
import analytics.AnalyticsTracker
import ads.AdViewManager
import fragments.FragmentCallbacks
import app.editor.popFragmentIfNeeded
import app.catalog.ResourcePurchase
import app.catalog.CountFormatter
import app.ui.ClipboardHelper
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools

/**
 * 模板详情页。
 *
 * 展示模板视频预览、描述与作者信息，并提供购买、分享、编辑、点赞、举报等操作。
 *
 * 输入：展示容器 id、模板项与来源分享标记。
 * 输出：导航到对应的模板使用或购买流程。
 */
class TemplateDetailFragment(val containerId: Int, val templateItem: AETemplateItem, val shareSource: String): Fragment(), FragmentCallbacks {
    /**
     * Assigned in onCreateView; every view access in this class reads it, so it must not be
     * touched before the view is inflated.
     */
    lateinit var binding: PageBuyBinding
    /**
     * Created by initPlayer during init; onDestroy, playVideo and stopPlayback all assume it has
     * already been assigned.
     */
    lateinit var player: SimpleExoPlayer
    var bannerAd: AdViewManager? = null

     /**
      * Filled by loadComposition on a background thread and passed, together with workspace, to
      * the editing flow on the main thread.
      */
     var composition: LottieComposition?=null
     /**
      * Assigned by loadComposition before loading, so onTemplateLoaded can still read its version
      * when loading fails.
      */
     var workspace: WorkspaceForTemplate?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding= PageBuyBinding.inflate(inflater,container,false)
        // Running init here, before onViewCreated, means the player is created before the first
        // playVideo call.
        init()
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // After release the player cannot be prepared again; a new page instance builds its own
        // player in initPlayer.
        player.release()
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview while the page is in the background and shows the play button again.
        stopPlayback()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the preview automatically once the view exists.
        playVideo(templateItem.videoUri)
    }


    /**
     * Order matters: description and banner first, then listeners, the edit button's visibility,
     * the player and an asynchronous liked-state lookup. The like count and avatar are set last.
     */
    private fun init(){
        initDescription()
        initBanner()
        // Playback stops even when userInfo is null and no profile opens; the analytics event is
        // sent in both cases.
        binding.userImage.setOnClickListener {
            stopPlayback()
            templateItem.userInfo?.let {
                UserNavigator.showUserProfile(containerId, activity!!, it)
            }
            AnalyticsTracker.sendUiAction("购买模板","用户图像")
        }
        binding.back!!.setOnClickListener {
            popFragmentIfNeeded(activity)
        }
        binding.report!!.setOnClickListener {
            reportTemplate()
            AnalyticsTracker.sendUiAction("购买模板","举报")
        }
        binding.title!!.text=templateItem.title
        binding.make!!.setOnClickListener {
            makeTemplate()
            AnalyticsTracker.sendUiAction("购买模板","制作")
        }
        binding.share!!.setOnClickListener{
            shareTemplate()
            AnalyticsTracker.sendUiAction("购买模板","分享")
        }
        // The edit button is visible only when the project is editable and the goods manager
        // reports the resource as owned.
        if(!templateItem.nonEditableProj)
        {
            binding.editProj!!.setOnClickListener {
                useTemplate()
            }
            //判断是否已购买该模板,若没有购买则不显示编辑按钮
            val resMng = GoodsManageLocator.getGoodsManage()
            if (!resMng.hasResource(templateItem.resId)) {
                binding.editProj!!.visibility = View.GONE
            } else {
                binding.editProj!!.visibility = View.VISIBLE
            }
        }
        else
        {
            binding.editProj!!.visibility = View.GONE
        }
        // The reject button is always hidden on this page.
        binding.reject!!.visibility=View.GONE
        initPlayer()
        val resId=templateItem.resId
        // The liked state is read on a non-network worker and applied on the main thread. The
        // captured resId is compared so the result is applied only to the same template.
        ThreadPools.submitNonNetwork {
            val resMng = GoodsManageLocator.getGoodsManage()
            val selected=resMng.isTemplateLiked(resId!!)
            if(resId==templateItem.resId){
                ThreadPools.postOnMain {
                    binding.like!!.isSelected=selected
                }
            }
        }
        binding.like!!.setOnClickListener {
            toggleLike()
            AnalyticsTracker.sendUiAction("购买模板","Like")
        }
        // Shows the stored like count; onLikeResult later replaces this text with a value derived
        // from the same stored count.
        binding.likeCount.text=CountFormatter.formatCount(
            context!!,
            templateItem.likeCount
        )
        val userImageUrl=templateItem.userInfo?.userImageUrl
        // With an empty or null URL the avatar keeps whatever image the layout supplies.
        if(!TextUtils.isEmpty(userImageUrl)){
            MyImageView.loadImageUrl(binding.userImage, userImageUrl)
        }
    }

    fun initBanner() {
        bannerAd = AdViewManager()
        bannerAd!!.showAd(activity, binding!!.bannerContainer)
    }


    /**
     * Builds text such as "<media_at_most>3,<text_at_most>2" followed by a newline and the
     * resource description. For example, 3 replaced resource ids and 2 replaced text layers give
     * those numbers. Any exception is logged and the description view is left unchanged.
     */
    fun initDescription() {
        try {
            var description =
                getString(R.string.media_at_most) + templateItem!!.replacedResIds.size + "," +
                        getString(R.string.text_at_most) + templateItem!!.replacedTextLayerIds.size
            description = "$description\n" + templateItem!!.resDescription
            binding!!.desc!!.text = description
        } catch (e: Exception) {
            AppLogger.error(
                AETemplateFlow.tag,
                e
            )
        }
    }

    /**
     * Builds a player with adaptive track selection and default buffering, then binds it to the
     * video view with the controller off. playVideo turns the controller on.
     */
    fun initPlayer() {
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory: TrackSelection.Factory =
            AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector: TrackSelector =
            DefaultTrackSelector(videoTrackSelectionFactory)
        val loadControl: LoadControl = DefaultLoadControl()
        // Releases an earlier instance so that only one player holds decoders if initPlayer runs
        // again.
        if (this::player.isInitialized) player.release()
        player = ExoPlayerFactory.newSimpleInstance(context!!, trackSelector, loadControl)
        // EXACT makes seeks land on the requested position instead of the nearest sync frame.
        player!!.setSeekParameters(SeekParameters.EXACT)
        binding.videoView!!.setPlayer(player)
        binding.videoView!!.setUseController(false)
        binding.videoView!!.setControllerAutoShow(true)
        binding.videoView!!.setControllerHideOnTouch(true)
        binding.videoView!!.setShowBuffering(true)
        binding.videoView!!.setFocusable(false)
        binding.videoView!!.setFocusableInTouchMode(false)
        // Records a detail-view event, then replays from the start, because playVideo prepares a
        // fresh media source each time.
        binding.playVideo!!.setOnClickListener(View.OnClickListener {
            val item = templateItem
            ProductAnalytics.trackTemplate(
                "template_detail",
                item.resId,
                CategoryTagBuilder.buildCategoryTag(item.catagories))

            playVideo(templateItem!!.videoUri)
        })
        player.addListener(object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {}
                    override fun onPlayerStateChanged(
                        playWhenReady: Boolean,
                @Player.State playbackState: Int
            ) {
                // When playback reaches its end, the video view is hidden and the play button is
                // shown instead of the last frame.
                if (playbackState == Player.STATE_ENDED) {
                    showCover()
                }
            }

            override fun onRepeatModeChanged(@Player.RepeatMode repeatMode: Int) {}
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
            override fun onPositionDiscontinuity(@Player.DiscontinuityReason reason: Int) {}
            override fun onSeekProcessed() {}
        })
    }

    /**
     * Only switches visibility and does not stop the player; it is used after playback has already
     * ended.
     */
    fun showCover() {
        binding.videoView!!.setUseController(false)
        binding.videoView!!.setVisibility(View.INVISIBLE)
        binding.playVideo!!.setVisibility(View.VISIBLE)
        binding.playVideo!!.bringToFront()
    }

    /**
     * Runs off the main thread from onTemplateLoaded and returns true only when the workspace
     * loads and its version is supported. A workspace newer than WorkSpaceState.kVersion posts an
     * upgrade toast and returns false, even if load succeeded. For example, version 5 against a
     * kVersion of 4 takes that path. On success it builds and loads the composition with preview
     * caching disabled.
     */
    fun  loadComposition():Boolean{
        val templateZip: String = TemplateUseHelper.getTemplateLocalPath(templateItem)
        workspace = WorkspaceForTemplate(context!!, templateZip)
        val bRet = workspace!!.load()
        if (workspace!!.workspaceInfo != null) {
            if (workspace!!.workspaceInfo!!.version > WorkSpaceState.kVersion) {
                ThreadPools.postOnMain(Runnable {
                    ToastUtils.showShortToast(
                        context,
                        R.string.needupgradetousetemplate
                    )
                })
                return false
            }
        }
        // Reached only when the version is supported or unknown; a failed load is logged and
        // reported as false.
        if (bRet == true) {
            composition = LottieComposition(context, true, templateZip,workspace!!.compositionMode)
            composition!!.load()
            composition!!.setPreviewCacheEnabled(false)
            return true
        } else {
            AppLogger.info(AETemplateFlow.tag, "failed to load composition")
        }
        return false
    }

    /**
     * Playback stops before the login gate so the video does not keep running behind any dialog or
     * the next screen.
     */
    fun useTemplate() {
        stopPlayback()
        RegisterLoginLauncher.loginForUser(
            containerId,
            fragmentManager
        )
            {user -> onUseTemplatePermissionChecked(user)}
    }

    /**
     * The user's own items and already owned resources go straight to startEditing(false).
     * Otherwise the share code result decides the path. An empty value starts a purchase, whose
     * result is passed on as startEditing's flag. A non-empty value edits directly, and a failed
     * request shows the result text in a toast.
     */
    private fun onUseTemplatePermissionChecked(user: TYUserPublicInfo) {
        val isVip = UserDataLayer.hasCachedMembership()
        val userId = user.userId
        if (!templateItem.isMyItem) {
            val resMng = GoodsManageLocator.getGoodsManage()
            if (!resMng.hasResource(templateItem.resId)) {
                val loadingDialog = LoadingDialog(context)
                loadingDialog.setMode(LoadingDialog.MODE_SPINNER)
                loadingDialog.show()
                // The spinner stays visible until the share code request calls back.
                GoodsManageLocator.getGoodsManage().createShareCode(templateItem.resId, false) { value ->
                    loadingDialog.dismiss()
                    if (value.isOk) {
                        // 未查到购买记录时先走购买流程
                        if (TextUtils.isEmpty(value.value as CharSequence?)) {
                            ResourcePurchase.startPurchase(
                                userId!!,
                                templateItem,
                                shareSource,
                                isVip,
                                context!!,
                                containerId,
                                fragmentManager!!
                            ) { bought -> startEditing(bought!!) }
                        } else {
                            startEditing(false)
                        }
                    } else {
                        ToastUtils.showShortToast(context, value.toString())
                    }
                }
                // Returning here keeps the startEditing(false) call below from running while the
                // request is still pending.
                return
            }
        }
        startEditing(false)
    }

    /**
     * The selected state flips immediately; the count and the saved like state are updated only
     * after the login gate calls back.
     */
    fun toggleLike() {
        binding.like!!.isSelected=!binding.like!!.isSelected
        RegisterLoginLauncher.loginForUser(
            containerId,
            fragmentManager
        ) {
            onLikeResult()
        }
    }

    /**
     * The count is derived from the stored likeCount, not from the displayed text, so toggling
     * again never moves it more than one step. With likeCount 10, selected shows 11 and deselected
     * shows 9. With likeCount 0, deselecting gives -1, which is clamped to 0.
     */
    private fun onLikeResult() {
        val count = if (binding.like!!.isSelected) {
            templateItem.likeCount + 1
        } else {
            templateItem.likeCount - 1
        }
        GoodsManageLocator.getGoodsManage().saveTemplateLike(templateItem, binding.like!!.isSelected)
        binding.likeCount.text = CountFormatter.formatCount(context!!, if (count < 0) 0 else count)
    }

    /**
     * This follows the same login gate as useTemplate, but ends in TemplateUseHelper.useTemplate
     * instead of startEditing.
     */
    fun  makeTemplate(){
        stopPlayback()
        RegisterLoginLauncher.loginForUser(
            containerId,
            fragmentManager
        )
            {user -> onMakeTemplateChecked(user)}
    }

    /**
     * This mirrors onUseTemplatePermissionChecked. After a purchase, the bought flag is passed as
     * the fourth argument of TemplateUseHelper.useTemplate. Non-empty codes, owned resources and
     * own items use the three-argument form.
     */
    private fun onMakeTemplateChecked(user: TYUserPublicInfo) {
        val isVip = UserDataLayer.hasCachedMembership()
        val userId = user.userId
        if (!templateItem.isMyItem) {
            val resMng = GoodsManageLocator.getGoodsManage()
            if (!resMng.hasResource(templateItem.resId)) {
                val loadingDialog = LoadingDialog(context)
                loadingDialog.setMode(LoadingDialog.MODE_SPINNER)
                loadingDialog.show()
                GoodsManageLocator.getGoodsManage().createShareCode(templateItem.resId, false) { value ->
                    ThreadPools.runOnMainThread {
                        loadingDialog.dismiss()
                        if (value.isOk) {
                            // 未查到购买记录时先走购买流程
                            if (TextUtils.isEmpty(value.value as CharSequence?)) {
                                ResourcePurchase.startPurchase(
                                    userId!!,
                                    templateItem,
                                    shareSource,
                                    isVip,
                                    context!!,
                                    containerId,
                                    fragmentManager!!
                                ) { bought ->
                                    TemplateUseHelper.useTemplate(
                                        templateItem,
                                        MakerHub.getActiveActivity(),
                                        containerId,
                                        bought!!
                                    )
                                }
                            } else {
                                TemplateUseHelper.useTemplate(
                                    templateItem,
                                    MakerHub.getActiveActivity(),
                                    containerId
                                )
                            }
                        } else {
                            ToastUtils.showShortToast(context, value.toString())
                        }
                    }
                }
                // Returning here keeps the direct useTemplate call below from running while the
                // request is pending.
                return
            }
        }
        TemplateUseHelper.useTemplate(templateItem, MakerHub.getActiveActivity(), containerId)
    }

    /**
     * Serializes the template item to JSON off the main thread and copies it to the clipboard.
     * Overseas builds then open an email with the JSON as its body, and other builds show a
     * confirmation toast. If serialization throws, the spinner is dismissed and nothing else
     * happens.
     */
    private fun reportTemplate() {
        val loadingDialog = LoadingDialog(context)
        loadingDialog.setMode(LoadingDialog.MODE_SPINNER)
        loadingDialog.show()
        ThreadPools.submitNonNetwork {
            try {
                val report = ObjectSerializer.toJson(templateItem)
                ThreadPools.postOnMain {
                    loadingDialog.dismiss()
                    ClipboardHelper.copyText(context!!, report!!)
                    if (AppSetting.getInstance().isOverseasVersion()) {
                        ToastUtils.showShortToast(context, R.string.copytoclipboard)
                        AppUtils.sendEmail("Report infringement", report, context, null)
                    } else {
                        ToastUtils.showShortToast(context, "举报成功,后台会审核并处理,请您耐心等待")
                    }
                }
            } catch (e: Exception) {
                ThreadPools.postOnMain {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    /**
     * Stops playback, then opens the share flow with the user returned by the login gate.
     */
    fun shareTemplate(){
        stopPlayback()
        RegisterLoginLauncher.loginForUser(
            containerId,
            fragmentManager
        )
            {user -> onShareMakeMoney(user)}

    }

    private fun onShareMakeMoney(user: TYUserPublicInfo?) {
        // The application must implement ShareResourceProvider, or this cast throws
        // ClassCastException.
        val shareMakeMoney = (MakerHub.getApplication() as ShareResourceProvider).provideShareResourceMakeMoney()
        shareMakeMoney.showShareResource(
            templateItem,
            user!!,
            MakerHub.getActiveActivity(),
            containerId,
            fragmentManager!!
        )
    }

    /**
     * The video URI is routed through the disk cache's proxy URL and the file size is logged. The
     * controller is enabled and a new source is prepared on each call, so every call plays from
     * the beginning. playWhenReady starts playback as soon as enough data is buffered.
     */
    fun playVideo(videooUri:String){
        val url=MakerHub.getDiskCache().getProxyUrl(videooUri)
        AppLogger.info("playurl","play url:$videooUri,filesize:${FileUtils.formatFileSize(templateItem.videoFileSize.toLong())}")
        binding.playVideo!!.visibility = View.INVISIBLE
        binding.videoView!!.visibility = View.VISIBLE
        binding.videoView!!.setUseController(true)
        val mediaSource: MediaSource = buildMediaSource(url)
        player.prepare(mediaSource)
        player.playWhenReady = true
    }
    /**
     * A failing stop is only logged, so the cover and play button are still restored.
     */
    fun stopPlayback(){
        try {
            player.stop()
        } catch (e: Exception) {
            AppLogger.error(AETemplateFlow.tag, e)
        }
        binding.videoView!!.setVisibility(View.INVISIBLE)
        binding.videoView!!.setUseController(false)
        binding.playVideo!!.setVisibility(View.VISIBLE)
        binding.playVideo!!.bringToFront()
    }
    /**
     * Builds a progressive extractor source for a single file over the default data source, using
     * a user agent built from "VideoAE". The two null arguments pass no event handler and no
     * listener.
     */
    fun buildMediaSource(uri: String): MediaSource {
        val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            activity,
            Util.getUserAgent(activity!!, "VideoAE"),
            bandwidthMeter
        )

        // This is the MediaSource representing the media to be played.
        val extractorsFactory = DefaultExtractorsFactory()
        val videoSource: MediaSource = ExtractorMediaSource(
            Uri.parse(uri),
            dataSourceFactory,
            extractorsFactory,
            null,
            null
        )
        return videoSource
    }

    /**
     * Records a template-use event, then passes isadmin on to the download helper.
     * onTemplateLoaded runs once the download is ready.
     */
    fun startEditing(isadmin: Boolean) {
        val item = templateItem
        ProductAnalytics.trackTemplate(
            "template_use",
            item.resId,
            CategoryTagBuilder.buildCategoryTag(item.catagories))
        TemplateUseHelper.prepareAndDownloadTemplate(
            item,
            context!!,
            isadmin
        ) { onTemplateLoaded() }
    }

    /**
     * Loading runs on a background thread, and only the handoff to the editor is posted to the
     * main thread. When loading fails, the invalid-template toast is skipped for workspaces newer
     * than kVersion, because loadComposition already showed the upgrade toast. A missing workspace
     * or version counts as 0 and therefore shows the invalid-template toast.
     */
    private fun onTemplateLoaded() {
        ThreadPools.runInBackground {
            if (loadComposition()) {
                ThreadPools.postOnMain {
                    AETemplateFlow.startEditingComposition(templateItem, activity!!, Pair(workspace, composition))
                }
            } else {
                val version = workspace?.workspaceInfo?.version ?: 0
                // 版本过高时已提示升级，这里只提示模板无效
                if (version <= WorkSpaceState.kVersion) {
                    ThreadPools.postOnMain {
                        ToastUtils.showShortToast(activity, R.string.aetemplate_invalid_template)
                    }
                }
            }
        }
    }
}
