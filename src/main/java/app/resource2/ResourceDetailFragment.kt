/*
 * Shows the detail screen for one AECommonResource. It inflates a binding and picks one preview
 * mode: a single image, a scrolling list of preview images, or an ExoPlayer video for the
 * green-screen type. It then fills the title, description, author avatar, like state and an action
 * button whose behaviour depends on whether the item is a default effect, already downloaded, or
 * must go through CommonResourceHelper.showBuyDialog. Every path that finishes the screen goes
 * through runIfAttached, which for playable types first offers to copy the cached files to the
 * pictures directory before calling callAfterBuyOrToUse. Clicks and async callbacks re-check
 * isAttachedAndTop against the view captured when they were set up, so late callbacks after the
 * view is replaced do nothing.
 */
package app.resource2

import analytics.AnalyticsTracker
import ads.AdViewManager
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ae.audioselect.ResourceUtils
import app.apprentice.UserDataLayer
import app.async.HideListener
import app.catalog.CountFormatter
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.editor.popFragmentIfNeeded
import app.goods.GoodsManageLocator
import app.login.ResListUtils
import app.picker.DialogHelper
import app.picker.LoadingDialog
import app.recycler2.CommonViewHolder
import app.ui.ClipboardHelper
import app.ui.ToastUtils
import app.ui.binding.FragmentCommonResDetailBinding
import app.userprofile.UserNavigator
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import app.util2.TimeFormats
import com.caverock.androidsvg.SVGImageView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.utils.FileUtils
import layout.ae.goods.data.AECommonResource
import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView
import java.util.Locale

/**
 * fragmentContainerId is only passed on to UserNavigator and showBuyDialog. A null
 * callAfterBuyOrToUse makes the action button read "downloaded" and skips popping this fragment on
 * use.
 */
class ResourceDetailFragment(
    private val fragmentContainerId: Int,
    val item: AECommonResource,
    private val callAfterBuyOrToUse: HideListener?
) : Fragment() {

    /**
     * Assigned in onCreateView before bindViews runs; every view method below reads it, so none
     * may run before onCreateView.
     */
    lateinit var binding: FragmentCommonResDetailBinding
    /**
     * The save-to-album confirm dialog; it is cleared by its own dismiss listener and by
     * onDestroyView.
     */
    private var saveDialog: Dialog? = null
    /**
     * Progress dialog shown while files are copied; a non-null showing instance also blocks a
     * second save dialog.
     */
    private var downloadDialog: LoadingDialog? = null
    /**
     * Identity token of the save flow in progress; callbacks compare against it by reference, so
     * replacing or nulling it cancels their onFinish.
     */
    private var pendingSaveAction: Any? = null

    private var bannerHelper: AdViewManager? = null
    /**
     * Local mirror of the favorite flag; toggleFavorite negates it, so it must be loaded before
     * the first toggle to be accurate.
     */
    private var favorite = false
    /**
     * Created only by initPlayer for the green-screen type; for other types it stays null and the
     * ?. calls on it do nothing.
     */
    private var player: SimpleExoPlayer? = null

    private var previewList: MyLoadItemList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        binding = FragmentCommonResDetailBinding.inflate(inflater, container, false)
        bindViews()
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopVideo only acts for the green-screen type, so for others this adds nothing.
        stopVideo()
    }

    override fun onDestroyView() {
        // Nulling the token makes any in-flight confirm or copy callback fail its identity check
        // and skip onFinish.
        pendingSaveAction = null
        saveDialog?.dismiss()
        saveDialog = null
        downloadDialog?.dismiss()
        downloadDialog = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts playback at once; the player already exists because bindViews, called from
        // onCreateView, ran initPlayer for this same type.
        if (item.resType == SearchLauncher.greenScreenType) {
            playVideo(getVideoUrl())
        }
    }

    fun bindViews() {
        // The root is captured here so the back button only acts while this same view is still the
        // fragment's view.
        val currentView = binding.root

        initBanner()
        binding.reportText.setOnClickListener {
            reportInfringement()
        }
        binding.title.text = item.title

        binding.textView143.text = item.resDescription

        // Image types choose in order: a non-empty detailImage shows one image, else a non-empty
        // detailPreviews shows the list, else a non-empty previewUri shows one image; if all are
        // empty no mode method runs.
        if (item.resType != SearchLauncher.greenScreenType) {
            if (!TextUtils.isEmpty(item.detailImage)) {
                showImagePreview()
                binding.coverImage.setImageUrl(item.detailImage, null, false, item.detailFileSize)
            } else if (item.detailPreviews.size > 0){
                binding.coverImage.visibility = View.INVISIBLE
                initPreviewList()
                showPreviewList()
            } else if (!TextUtils.isEmpty(item.previewUri)){
                showImagePreview()
                binding.coverImage.setImageUrl(item.previewUri, null, false, item.previewFileSize)
            }
        } else {
            binding.coverImage.visibility = View.INVISIBLE
            showVideoPreview()
            // The player is prepared lazily by playVideo; only listeners and view settings are
            // configured here.
            initPlayer(getVideoUrl())
            bindResourceInfo()
        }

        updateActionButton()

        // The favorite lookup runs on the non-network pool and the result is posted back, because
        // views may only be touched on the main thread.
        ThreadPools.submitNonNetwork {
            val purchased = GoodsManageLocator.getGoodsManage()
                .isFavoriteRes(item.resId, item.resType)
            ThreadPools.postOnMain {
                updateFavorite(purchased)
            }
        }

        binding.userAvatar.setOnClickListener {
            stopVideo()
            item.userInfo?.let {
                UserNavigator.showUserProfile(fragmentContainerId, activity!!, it)
            }
            AnalyticsTracker.sendUiAction(
                "\u7490\ue15d\u62f1\u74a7\u52ec\u7c2e",
                "\u9422\u3126\u57db\u9365\u60e7\u511a"
            )
        }
        // Null userInfo or a null image URL both fall through to false, leaving the avatar at its
        // layout default.
        if (item.userInfo?.userImageUrl?.isNotEmpty()?:false) {
            MyImageView.loadImageUrl(binding.userAvatar, item.userInfo?.userImageUrl)
        }
        binding.likeCount.text = CountFormatter.formatCount(context!!, item.likeCount)

        binding.likeContainer.setOnClickListener {
            toggleFavorite()
        }

        binding.backButton.setOnClickListener {
            // Back presses are ignored unless this fragment is still attached, unreplaced and last
            // in the fragment manager.
            if (isAttachedAndTop(currentView)) {
                popFragmentIfNeeded(activity)
            }
        }
    }

    /**
     * detailImage wins over dataUri when non-empty, even though it is also used as a still image
     * for other types.
     */
    fun getVideoUrl() = if (!TextUtils.isEmpty(item.detailImage)) item.detailImage else item.dataUri

    fun initPreviewList() {
        binding.recyclerList.visibility = View.VISIBLE
        previewList = MyLoadItemList<String>(
            context, binding.recyclerList, R.layout.res_editor_common_imageitem, 1, context!!.resources.getDimension(R.dimen.dp_70).toInt(), true,
            object : MyLoadItemList.ItemCallback<String> {
                override fun requestPage(
                    forcerefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<String>>>?
                ) {
                    // Pages come straight from the in-memory detailPreviews and are delivered
                    // synchronously, so no request ever fails here.
                    val value = ResListUtils.subList(this@ResourceDetailFragment.item.detailPreviews, from, requestCount)
                    val result = MyHttpReturnValue<List<String>>()
                    result.value = value
                    onTaskListener?.onSuccess(result)
                }

                override fun bindItem(
                    holder: CommonViewHolder?,
                    accountRecord: String?,
                    position: Int
                ) {
                    // A missing holder or URL leaves the recycled row as it was.
                    if (holder == null || accountRecord == null) {
                        return
                    }
                    val imageview = holder.getView(R.id.imageView63) as ImageView
                    val textview = holder.getView(R.id.textView142) as TextView
                    val svgview = holder.getView(R.id.svgview) as SVGImageView

                    // Rows share a layout with text and SVG variants; only the image view is used
                    // for previews, so the other two are hidden.
                    imageview.visibility = View.VISIBLE
                    textview.visibility = View.GONE
                    svgview.visibility = View.GONE

                    MyImageView.loadImageUrl(imageview, accountRecord)
                }
            }
        )
    }

    /**
     * The count text is recomputed from item.likeCount, which this method never changes, so
     * toggling only changes the icon's selected state.
     */
    fun updateFavorite(favorite: Boolean) {
        this.favorite = favorite
        if (favorite) {
            binding.likeIcon.isSelected = true
        } else {
            binding.likeIcon.isSelected = false
        }
        binding.likeCount.text = CountFormatter.formatCount(context!!, item.likeCount)
    }

    fun toggleFavorite() {
        // The stored favorite is set to the negation first, then updateFavorite flips the local
        // flag to match.
        GoodsManageLocator.getGoodsManage().setResFavorite(item, !favorite)
        updateFavorite(!favorite)
    }

    fun bindResourceInfo() {
        binding.textView143.visibility = View.INVISIBLE
        binding.videoMaterialContainer.visibility = View.VISIBLE
        try {
            // Missing dimensions fall back to 0 so the labels still render as "0x0".
            val width = item.getWidth() ?: 0
            val height = item.getHeight() ?: 0
            binding.sizeText.text = "${width}x${height}"
            binding.format.text = item.format.uppercase(Locale.ROOT)
            // The ratio is width and height divided by their gcd; if gcd gives 120 for 1920x1080,
            // the label reads 16:9.
            val gcd = AppUtils.gcd(width, height)
            // A zero gcd shows the raw pair instead, avoiding a division by zero.
            binding.ratio.text = if (gcd != 0) "${width / gcd}:${height / gcd}" else "${width}:${height}"
            binding.filesize.text = FileUtils.formatFileSize(item.dataFileSize.toLong())
            binding.duration.text = TimeFormats.formatLocalizedDurationInt(item.getDuration()?:0, context!!)
            // Two decimals, so an fps of 29.97 shows as "29.97" and a missing fps as "0.00".
            binding.fps.text = "%.2f".format(item.getFps()?:0f)
        } catch (ex: Exception) {
            AppLogger.error(CommonResourceHelper.getLogTag(), ex)
        }
    }

    /**
     * Serializes the whole item to JSON off the main thread, then copies it to the clipboard,
     * shows a toast and opens an email with the same JSON as body.
     */
    fun reportInfringement() {
        val loadingDialog = LoadingDialog(context).apply { setMode(LoadingDialog.MODE_SPINNER) }
        loadingDialog.show()
        ThreadPools.submitNonNetwork {
            try {
                val infoValue1 = ObjectSerializer.toJson3(item)
                ThreadPools.postOnMain {
                    loadingDialog.dismiss()
                    ClipboardHelper.copyText(context!!, infoValue1!!)
                    ToastUtils.showShortToast(context, R.string.copytoclipboard)
                    AppUtils.sendEmail("Report infringement", infoValue1, context, null)
                }
            } catch (ex: Exception) {
                // On a serialization failure the spinner is dismissed and nothing else happens.
                ThreadPools.postOnMain { loadingDialog.dismiss() }
            }
        }
    }

    /**
     * The three show methods set the same six views to mutually exclusive states; video mode hides
     * the description text, the two image modes show it.
     */
    fun showVideoPreview() {
        binding.videoPlayer.visibility = View.VISIBLE
        binding.playVideoButton.visibility = View.VISIBLE
        binding.videoMaterialContainer.visibility = View.VISIBLE
        binding.textView143.visibility = View.GONE
        binding.coverImage.visibility = View.GONE
        binding.recyclerList.visibility = View.GONE
    }

    fun showImagePreview() {
        binding.videoPlayer.visibility = View.GONE
        binding.playVideoButton.visibility = View.GONE
        binding.videoMaterialContainer.visibility = View.GONE
        binding.recyclerList.visibility = View.GONE
        binding.textView143.visibility = View.VISIBLE
        binding.coverImage.visibility = View.VISIBLE
    }

    fun showPreviewList() {
        binding.videoPlayer.visibility = View.GONE
        binding.playVideoButton.visibility = View.GONE
        binding.videoMaterialContainer.visibility = View.GONE
        binding.recyclerList.visibility = View.VISIBLE
        binding.textView143.visibility = View.VISIBLE
        binding.coverImage.visibility = View.GONE
    }

    /**
     * Returns the video view to its idle look with the play button visible; for non-green-screen
     * types it does nothing.
     */
    fun stopVideo() {
        if (item.resType == SearchLauncher.greenScreenType) {
            binding.playVideoButton.visibility = View.VISIBLE
            binding.videoPlayer.useController = false
            binding.videoPlayer.visibility = View.INVISIBLE
            player?.stop()
        }
    }

    /**
     * The manager is kept in a field so it stays referenced for the fragment's lifetime.
     */
    fun initBanner() {
        bannerHelper = AdViewManager()
        bannerHelper!!.showAd(activity, binding.bannerContainer)
    }

    /**
     * The view is captured once so the buy callback, which may arrive much later, can tell whether
     * this fragment's view was replaced meanwhile.
     */
    fun onUseResource() {
        val currentView = view
        if (currentView == null || !isAttachedAndTop(currentView)) {
            return
        }
        // Default effects need no purchase and go straight to the completion path.
        if (item.isDefaultEffect()) {
            runIfAttached {
                if (callAfterBuyOrToUse != null) {
                    popFragmentIfNeeded(activity)
                }
                callAfterBuyOrToUse?.onHide()
            }
        } else {
            // After a purchase the callback is posted to the main thread, re-checks the fragment,
            // refreshes the button and then runs the completion path.
            CommonResourceHelper.showBuyDialog(fragmentContainerId, context!!, item, fragmentManager!!) { key ->
                ThreadPools.postOnMain {
                    if (!isAttachedAndTop(currentView)) {
                        return@postOnMain
                    }
                    updateActionButton()
                    runIfAttached {
                        if (callAfterBuyOrToUse != null) {
                            popFragmentIfNeeded(activity)
                        }
                        // The listener is copied and onHide posted as a separate main-thread
                        // message, so it runs after the pop requested just above.
                        val listener = callAfterBuyOrToUse
                        ThreadPools.postOnMain {
                            listener?.onHide()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the player with an adaptive track selector and exact seeking; the controller stays
     * off until playVideo turns it on.
     */
    fun initPlayer(videoURL: String) {
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(DefaultBandwidthMeter())
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val loadControl = DefaultLoadControl()
        player = ExoPlayerFactory.newSimpleInstance(context!!, trackSelector, loadControl)
        player!!.setSeekParameters(SeekParameters.EXACT)
        binding.videoPlayer.player = player
        binding.videoPlayer.useController = false
        binding.videoPlayer.controllerAutoShow = true
        binding.videoPlayer.controllerHideOnTouch = true
        binding.videoPlayer.setShowBuffering(true)
        binding.videoPlayer.isFocusable = false
        binding.videoPlayer.isFocusableInTouchMode = false

        // Each tap prepares the player again from the same URL, so replays restart from the
        // beginning.
        binding.playVideoButton.setOnClickListener {
            playVideo(videoURL)
        }

        // 添加监听器
        player!!.addListener(object : Player.EventListener {
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

            override fun onSeekProcessed() {}

            override fun onRepeatModeChanged(repeatMode: Int) {}

            override fun onPositionDiscontinuity(reason: Int) {}

            override fun onLoadingChanged(isLoading: Boolean) {}

            // Only the ended state is handled: the video view is hidden and the play button shown
            // again for a replay.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_ENDED -> {
                        hideVideoView()
                    }
                }
            }
        })
    }

    /**
     * Three branches: a default effect is treated as owned; downloaded files plus a stored local
     * path make it usable; otherwise the click starts the buy flow.
     */
    fun updateActionButton() {
        val currentView = binding.root
        if (item.isDefaultEffect()) {
            // Without a completion callback the label reads "downloaded", with one it reads "use".
            if (callAfterBuyOrToUse == null) {
                binding.makeText.setText(R.string.downloaded)
            } else {
                binding.makeText.setText(R.string.use)
            }
            binding.makeText.setOnClickListener {
                if (isAttachedAndTop(currentView)) {
                    updateActionButton()
                    if (callAfterBuyOrToUse != null) {
                        popFragmentIfNeeded(activity)
                    }
                    callAfterBuyOrToUse?.onHide()
                }
            }
            return
        }

        // A resource counts as downloaded only when its per-id directory has files and the goods
        // manager has a non-empty local path for it.
        val resDir = FileUtils.getOrCreateSubDir(FileUtils.getDownloadResDir(item.resType), item.resId)
        val dataUri = GoodsManageLocator.getGoodsManage().getResLocalPath(item.resId)
        if (FileUtils.hasFiles(resDir) && !TextUtils.isEmpty(dataUri)) {
            if (callAfterBuyOrToUse == null) {
                binding.makeText.setText(R.string.downloaded)
            } else {
                binding.makeText.setText(R.string.use)
            }
            binding.makeText.setOnClickListener {
                if (!isAttachedAndTop(currentView)) {
                    return@setOnClickListener
                }
                runIfAttached {
                    updateActionButton()
                    if (callAfterBuyOrToUse != null) {
                        popFragmentIfNeeded(activity)
                    }
                    callAfterBuyOrToUse?.onHide()
                }
            }
        } else {
            // The label is not changed in this branch, so it keeps whatever text it already had.
            binding.makeText.setOnClickListener {
                if (isAttachedAndTop(currentView)) {
                    onUseResource()
                }
            }
        }
    }

    /**
     * Only these three types go through the save-to-album prompt in runIfAttached.
     */
    fun isPlayableType(): Boolean {
        return item.resType == SearchLauncher.stickerType
            || item.resType == SearchLauncher.greenScreenType
            || item.resType == SearchLauncher.audioEffectType
    }

    /**
     * Runs onFinish immediately for non-playable types; for playable ones it is run by the album
     * dialog; with no view or when not on top, nothing runs.
     */
    fun runIfAttached(onFinish: HideListener) {
        val owner = view ?: return
        if (!isAttachedAndTop(owner)) {
            return
        }
        if (!isPlayableType()) {
            onFinish.onHide()
            return
        }
        ThreadPools.postOnMain {
            showSaveAlbumDialog(owner, onFinish)
        }
    }

    /**
     * Returns true only when owner is still the fragment's view, the fragment and activity are
     * alive, and this fragment is the last one in its manager.
     */
    private fun isAttachedAndTop(owner: View?): Boolean {
        val host = activity ?: return false
        if (owner == null || view !== owner || !isAdded || isRemoving || host.isFinishing || host.isDestroyed) {
            return false
        }
        val manager = parentFragmentManager
        // Pending transactions are executed only on a live, unsaved manager.
        if (manager.isStateSaved() || manager.isDestroyed()) {
            return false
        }
        manager.executePendingTransactions()
        // The checks repeat because executing pending transactions can remove or replace this
        // fragment, and the last check needs the settled fragment list.
        return view === owner &&
            isAdded &&
            !isRemoving &&
            !host.isFinishing &&
            !host.isDestroyed &&
            !manager.isStateSaved() &&
            !manager.isDestroyed() &&
            manager.fragments.lastOrNull() === this
    }

    /**
     * Builds a progressive media source over the default data source with this app's user agent.
     */
    private fun createMediaSource(path: String): MediaSource {
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(activity, Util.getUserAgent(activity!!, "VideoAE"), bandwidthMeter)
        val extractorsFactory = DefaultExtractorsFactory()
        return ExtractorMediaSource(Uri.parse(path), dataSourceFactory, extractorsFactory, null, null)
    }

    private fun hideVideoView() {
        binding.videoPlayer.setUseController(false)
        binding.videoPlayer.visibility = View.INVISIBLE
        binding.playVideoButton.visibility = View.VISIBLE
    }

    private fun playVideo(uri: String) {
        // The disk cache supplies a proxy URL, so the player reads through that cache instead of
        // the raw URI.
        val videoPath = MakerHub.getDiskCache().getProxyUrl(uri)
        binding.playVideoButton.visibility = View.INVISIBLE
        binding.videoPlayer.visibility = View.VISIBLE
        binding.videoPlayer.useController = true
        // With a null player the views still switch to playing mode but nothing is prepared.
        player?.prepare(createMediaSource(videoPath))
        player?.playWhenReady = true
    }

    /**
     * Asks whether to copy the resource's cached files to the pictures directory, then calls
     * onFinish either way if the fragment is still on top.
     */
    private fun showSaveAlbumDialog(owner: View, onFinish: HideListener) {
        if (!isAttachedAndTop(owner)) {
            return
        }
        // A save dialog or copy already on screen blocks a second prompt.
        if (saveDialog?.isShowing == true || downloadDialog?.isShowing == true) {
            return
        }

        // A fresh object per prompt, compared by reference, marks this prompt as the current one.
        val action = Any()
        pendingSaveAction = action
        // Guards against both buttons, or one button twice, firing the flow more than once.
        var handled = false

        val dialog = DialogHelper.showConfirmDialogByRes(
            requireContext(),
            false,
            R.string.ask_save_album_title,
            R.string.ask_save_album_content,
            R.string.save_to_album,
            R.string.no,
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    if (handled) {
                        return
                    }
                    handled = true
                    // Abort when a newer prompt or onDestroyView has replaced the token, or the
                    // fragment is no longer on top; only this prompt's own token is cleared.
                    if (pendingSaveAction !== action || !isAttachedAndTop(owner)) {
                        if (pendingSaveAction === action) {
                            pendingSaveAction = null
                        }
                        return
                    }
                    // The application context is captured so the background copy can add files to
                    // the gallery even if the fragment detaches.
                    val appContext = requireContext().applicationContext
                    val dialog = LoadingDialog.createWithProgress(requireContext())
                    downloadDialog = dialog
                    dialog.show()
                    ThreadPools.submitNonNetwork {
                        try {
                            // Progress is the fraction of files copied; with three files it goes
                            // 1/3, 2/3, then 1.0.
                            val files = ResourceUtils.listCachedFiles(this@ResourceDetailFragment.item)
                            val targetPath = FileUtils.getPicturesDir()
                            var index = 0
                            files.forEach { file ->
                                val target = FileUtils.joinFilePath(targetPath, FileUtils.getFileNameFromPath(file))
                                FileUtils.copyFile(file, target)
                                FileUtils.addFileToGallery(target, appContext)
                                index++
                                dialog.setProgress(index.toDouble() / files.size)
                            }
                        } catch (ex: Exception) {
                            AppLogger.error(CommonResourceHelper.getLogTag(), ex)
                        }
                        ThreadPools.postOnMain {
                            dialog.dismiss()
                            // Only clears the field if no other progress dialog has replaced this
                            // one.
                            if (downloadDialog === dialog) {
                                downloadDialog = null
                            }
                            clearPendingAndCallback(action, owner, onFinish)
                        }
                    }
                }

                override fun onCancel() {
                    if (handled) {
                        return
                    }
                    handled = true
                    // Posted so the callback runs after the dialog's own click handling returns.
                    ThreadPools.postOnMain {
                        clearPendingAndCallback(action, owner, onFinish)
                    }
                }

                // onFinish runs only if this prompt still owns the token and the fragment is on
                // top; otherwise the callback is dropped.
                private fun clearPendingAndCallback(action: Any, owner: View, onFinish: HideListener) {
                    if (pendingSaveAction === action) {
                        pendingSaveAction = null
                        if (isAttachedAndTop(owner)) {
                            onFinish.onHide()
                        }
                    }
                }
            }
        ).apply {
            saveDialog = this
        }
        // The reference is cleared only if it still points at this dialog, so a newer prompt's
        // dialog is not lost.
        dialog.setOnDismissListener {
            if (saveDialog === dialog) {
                saveDialog = null
            }
        }
    }
}
