/*
 * Hosts the tool page: a notice marquee, a marketing banner, and buttons that start creation flows
 * (video or GIF work, cutout, watermark removal, 3D model, feedback, material center) or the
 * publish flow. Publishing runs login, then the IP declaration page, then the type chooser, then
 * upload-count and membership checks, and finally searchAction, which opens a file picker and
 * passes the result to an import method. Each import method builds an AECommonResource off the UI
 * thread in a per-resource folder, often queuing file-producing steps on a ResourceUploadTask.
 * Back on the UI thread, it hands that task to PublishInfoUtils.showPublishInfoWithFetch, along
 * with a folder-deleting lambda, a category-tree loader and a lambda that registers the local
 * resource and opens the my-works tab. Every nested page is opened into fragmentContainerId, which
 * lives in the fragment arguments.
 */
package app.notice.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.airbnb.lottie.model.DocumentData
import com.gongwen.marqueen.util.OnItemClickListener
import com.elrirel.R
import com.elrirel.data.CatagoryItem
import com.elrirel.analytics.CreationAnalytics
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.mode.CacheManager
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils

import app.picker.DialogHelper
import app.picker.LoadingDialog
import app.ixbetix.CutoutLauncher
import app.ixbetix.MatteLauncher2
import app.ixbetix.VipReminder

import app.drawable.DrawableCreator

import app.glb.ModelConverter

import app.config.MakerHub

import app.publish.DefaultTitleHelper
import app.publish.DurationHelper
import app.publish.PublishInfoUtils

import java.io.File
import java.util.GregorianCalendar

import app.ui.binding.FragmentToolPageBinding

import app.goods.GoodsManageLocator
import app.base.PageTrackingFragment
import app.apprentice.UserDataLayer
import app.apprentice.RegisterLoginLauncher
import app.login.ActionDispatcher
import app.callback.ActionCallback
import app.async.HideListener
import app.dialog3.SearchLauncher
import restype.ResTypes
import app.util2.AppUtils
import app.util2.CrcUtils
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.BitmapUtils
import app.util2.BitmapGrid
import app.util2.Md5Utils
import app.util2.ThreadPools
import app.util2.SvgGridRenderer as ImageGridRenderer
import app.editor.TextBuilder
import app.catalog.MyPublishFragmentFactory
import app.resource2.CommonResUploadTask as ResourceUploadTask
import app.resource2.ResourceTabFactory
import app.album.ImagePicker
import app.ui.ToastUtils
import app.ui.UrlActionRouter
import analytics.AppSetting
import analytics.AnalyticsTracker
import analytics.BitmapPool
import analytics.MediaFrameCache
import app.model3d.addModelFragment
import app.matting.MiganInpainter
import app.encode.MediaConvert
import app.source.ModernMediaSource
import app.feedback.ZhFeedbackFragment
import app.feedback.EnFeedbackFragment

import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.MessageNoticeItem
import layout.ae.ui.AEStartupData
import layout.ae.ui.EditorActivity
import layout.ui.resselector.FontDataHandler
import layout.ui.resselector.Mp3DataHandler
import layout.ui.resselector.ResourceSelectorFragment
import layout.ui.resselector.ModelFilePicker
import layout.ui.resselector.AudioFilePicker
import layout.ui.resselector.SvgFilePicker
import layout.ui.resselector.FontFilePicker
import layout.ui.resselector.ResourceImporter
import layout.aftereffects.ui.works.WorkItem2
import layout.aftereffects.ui.works.WorkUtils
import layout.common.activity.ActivityWithChooseImage
import layout.common.myBanner.BannerBean

import app.host.VipHost

import app.ui.language.LanguageUtils

/**
 * 工具页面
 *
 * 功能区域：
 * - 顶部滚动公告条（MessageNoticeItem）
 * - 功能按钮网格
 * - 广告 Banner 轮播
 */
class CreateToolFragment() : PageTrackingFragment("工具页面") {

    // 通过构造函数注入 Fragment 容器 ID; kept in the arguments, so a page the system makes again
    // still has it.
    constructor(fragmentContainerId: Int) : this() {
        // The id is stored under the key container_id, which the fragmentContainerId getter reads
        // back.
        arguments = Bundle().apply { putInt("container_id", fragmentContainerId) }
    }

    /**
     * Read from the arguments on every access; if the fragment was built with the no-arg
     * constructor, the value is 0, and every launcher below receives that 0 as its container id.
     */
    val fragmentContainerId: Int get() = arguments?.getInt("container_id") ?: 0

    /**
     * Assigned in onCreateView before initViews runs; onStart, onStop and all click handlers reach
     * views through it, so none of them may run before the view exists.
     */
    lateinit var binding: FragmentToolPageBinding

    // 公告条适配器
    private var marqueeFactory: NoticeTitleBinder? = null
    /**
     * onStart shows at most this many notices, e.g. 15 unread items show the first 10 and 3 unread
     * items show all 3.
     */
    private val MAX_MARQUEE_ITEMS = 10
    /**
     * Time in ms of the last accepted Make GIF or Make Video tap, shared by both buttons; 0 means
     * none yet. It is set only inside the permission callback, so a tap that never gets permission
     * does not start the 3000 ms lockout.
     */
    private var lastClickTime = 0L


    /**
     * Caps how many SVG paths and sticker items feed the preview grid; importSvgs also passes
     * previewImageCount / 2 = 2 to renderGrid.
     */
    private val previewImageCount = 4
    /**
     * Width argument for the SVG preview grid, which holds at most previewImageCount files.
     */
    private val previewWidth = 400
    /**
     * Width argument for the SVG detail grid, which is rendered from every selected file rather
     * than just the first four.
     */
    private val gridWidth = 800
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, passed to the audio selector as maxFileSize.
     */
    private val maxFileSize = 5 * 1024 * 1024

    /**
     * Casts the host activity; the cast throws if the fragment is detached (null activity) or
     * hosted by an activity of another type. Every permission-guarded action below goes through
     * this cast.
     */
    fun getChooseImageActivity(): ActivityWithChooseImage {
        return activity as ActivityWithChooseImage
    }

    /**
     * Inflates the page layout and wires it before returning the root view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The binding is stored in the field before initViews, because initViews and everything it
        // calls reach views through that field.
        val binding = FragmentToolPageBinding.inflate(inflater, container, false)
        this.binding = binding

        initViews()
        return this.binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Unread notices are requested each time the page starts. The result is posted to the UI
     * thread before any view is touched.
     */
    override fun onStart() {
        super.onStart()
        // 订阅远程公告列表变化
        GoodsManageLocator.getGoodsManage().loadUnreadNotices { items ->
            ThreadPools.postToUiThread {
                // With no notices the marquee is hidden. With notices, texts are pushed only if
                // marqueeFactory exists; it stays null when notices are disabled, and then only
                // the visibility changes.
                if (items.size > 0) {
                    binding.simpleMarqueeView.visibility = View.VISIBLE
                    // Math.min keeps the end index in range, e.g. 3 items give subList(0, 3) and
                    // 25 items give subList(0, 10).
                    val list = items.subList(0, Math.min(items.size, MAX_MARQUEE_ITEMS))
                    marqueeFactory?.setTexts(list)
                } else {
                    binding.simpleMarqueeView.visibility = View.GONE
                }
            }
        }
        // Flipping starts immediately, before the notice list arrives, and onStop stops it again.
        binding.simpleMarqueeView.startFlipping()
    }

    /**
     * Pairs with onStart: the marquee stops animating while the page is not visible and restarts
     * on the next start.
     */
    override fun onStop() {
        super.onStop()
        binding.simpleMarqueeView.stopFlipping()
    }

    // 初始化 Banner、功能按钮与公告条
    private fun initViews() {
        // The banner is set up first. When AppSetting reports model generation as hidden, the 3D
        // model button is hidden and gets no listener. The marquee, and with it marqueeFactory, is
        // created only when notices are enabled.
        initBanner()
        binding.helpButton.setOnClickListener { openTutorial() }
        binding.makeVideoButton.setOnClickListener { makeVideo() }
        binding.makeGifButton.setOnClickListener { makeGif() }
        binding.feedbackButton.setOnClickListener { openFeedback() }
        binding.cutoutButton.setOnClickListener { openCutout() }
        binding.watermarkButton.setOnClickListener { removeWatermark() }
        binding.publishButton.setOnClickListener { publish() }
        binding.materialCenterButton.setOnClickListener { openMaterialCenter() }
        if (AppSetting.isModelGenerationHidden()) {
            binding.model3dButton.visibility = View.GONE
        } else {
            binding.model3dButton.setOnClickListener { generate3dModel() }
        }
        if (AppSetting.getInstance().isNoticeEnabled()) {
            initMarquee()
        }
    }

    // 初始化顶部公告滚轮（MarqueeView）
    fun initMarquee() {
        // The marquee starts hidden; onStart makes it visible only once at least one notice has
        // loaded. The factory is kept in marqueeFactory so onStart can push texts into it later.
        binding.simpleMarqueeView.visibility = View.GONE
        this.marqueeFactory = NoticeTitleBinder(requireContext())

        binding.simpleMarqueeView.setMarqueeFactory(this.marqueeFactory)
        binding.simpleMarqueeView.setOnItemClickListener(object : OnItemClickListener<View, MessageNoticeItem> {
            override fun onItemClickListener(mView: View, mData: MessageNoticeItem, mPosition: Int) {
                AppLogger.info(ToolpageConstants.getTag(), "click on item:$mPosition,text:$mData")
                showNotice(mData)
            }
        })
    }

    // 设置营销 Banner 轮播（根据中英文选择不同的运营位列表）
    fun initBanner() {
        // Chinese contexts read the Chinese banner list, and all others read the default list;
        // both are keyed by AppSetting.getBannerKey. The list is forced non-null at
        // setBannerBeans, so a null list throws during onCreateView.
        val infos: List<BannerBean>? =
            if (LanguageUtils.isChineseContext(getActivity())) AppSetting.getInstance()
                .getChineseBanners(AppSetting.getBannerKey(getActivity()))
            else AppSetting.getInstance().getBanners(AppSetting.getBannerKey(getActivity()))
        val b = binding.bmBanner
        b.setBannerBeans(infos!!).start()
        // Any exception thrown while routing the click or starting an activity is caught and
        // dropped, so a failing banner link does nothing visible.
        b.setOnBannerClickListener { position: Int -> // 运营位跳转，区分内置页面 URL 与外部应用链接
            try {
                val pm = requireActivity().getPackageManager()
                val url = infos[position].getLinkUrl()
                // App URLs are routed internally with the scheme stripped and the container id
                // passed as the fragmentContainerId parameter; every other URL goes to an activity
                // through an ACTION_VIEW intent.
                if (UrlActionRouter.isAppUrl(url)) {
                    val parameters: MutableMap<String, Any> = HashMap()
                    parameters.put("fragmentContainerId", fragmentContainerId)
                    UrlActionRouter.getInstance().dispatch(UrlActionRouter.stripAppScheme(url), parameters)
                } else {
                    // A market: URI is offered first to an app that handles it. When none does,
                    // ActivityNotFoundException triggers the web fallback below.
                    if (url!!.startsWith("market://")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                        try {
                            requireActivity().startActivity(intent)
                        } catch (ex: ActivityNotFoundException) {
                            // no GooglePlay app available
                            val installLink = url.replaceFirst(
                                "market://details",
                                "https://play.google.com/store/apps/details"
                            )
                            // replaceFirst swaps only the leading details prefix for the web store
                            // address, so the query part of the market URI, such as its id
                            // parameter, is carried over unchanged.
                            val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(installLink))
                            requireActivity().startActivity(httpIntent)
                        }
                    } else {
                        // For other URLs, the intent is started only if some activity resolves it;
                        // otherwise the click is ignored.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        if (null != intent.resolveActivity(pm)) requireActivity().startActivity(
                            intent
                        )
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    // 点击公告条目时打开公告
    private fun showNotice(where: MessageNoticeItem) {
        // The clicked item is passed to the navigator along with the container id.
        NoticeListNavigator.showNoticeList(requireActivity(), fragmentContainerId, where)
    }

    // ==================== 功能按钮点击处理 ====================

    fun openTutorial() {
        // Opens the tutorial page in the page container.
        TutorialLauncher.showTutorial(requireActivity(), fragmentContainerId)
    }

    /**
     * Logs the tap, then opens the publish list in the container with true and the sticker type as
     * arguments.
     */
    fun openMaterialCenter() {
        AnalyticsTracker.sendUiAction(pageName, "素材中心")
        MyPublishFragmentFactory.showMyPublishFragment(
            fragmentContainerId, requireActivity(),
            true,
            SearchLauncher.stickerType
        )
    }

    /**
     * Logs the tap; the permission check and media picking happen in startCutout.
     */
    fun openCutout() {
        AnalyticsTracker.sendUiAction(pageName, "抠图")
        startCutout()
    }

    // 创建 GIF 作品：防抖后跳转编辑器
    fun makeGif() {
        // Debounce: a tap within 3000 ms of the last accepted one is ignored. E.g. with the last
        // tap at t=10,000 ms, a tap at 12,500 ms returns (2,500 < 3000) and a tap at 13,000 ms
        // proceeds. The lastClickTime > 0 check lets the very first tap through.
        if (lastClickTime > 0 && System.currentTimeMillis() - lastClickTime < 3000) {
            return
        }
        // Everything below runs only when runWithPermission calls back. A new workspace id becomes
        // the work id, the workspace path becomes its directory, and the title comes from the
        // persistent untitled counter.
        this.getChooseImageActivity().runWithPermission {
            lastClickTime = System.currentTimeMillis()
            AnalyticsTracker.sendUiAction(pageName, "Make GIF")
            val workId: String = CacheManager.refreshWorkspace()

            //创建一个作品文件夹
            val work = WorkItem2()

            work.workId = workId
            work.work_dir = CacheManager.getWorkspacePath(getActivity())
            work.setCreatedTime(GregorianCalendar())
            work.title = nextUntitledTitle()
            // makeGif uses saveFormat 1 and makeVideo uses 2; apart from the analytics label, this
            // is the only difference between the two flows.
            work.saveFormat = 1

            try {
                // The work is saved before the editor opens. If saving or opening throws, the
                // error is logged and a toast is shown instead.
                WorkUtils.saveWork(work)

                //直接跳转到编辑界面
                EditorActivity.openWork(getActivity(), fragmentContainerId, true, work, false)
            } catch (e: Exception) {
                AppLogger.error(ToolpageConstants.getTag(), e)
                Toast.makeText(getActivity(), R.string.failedtocreatenewwork, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Chinese locales get the Chinese feedback page and all others the English one. This is a
     * locale check, unlike the context check initBanner uses.
     */
    fun openFeedback() {
        AnalyticsTracker.sendUiAction(pageName, "反馈")
        if (LanguageUtils.isChineseLocale()) ZhFeedbackFragment.showFeedback(
            getActivity(),
            fragmentContainerId
        )
        else EnFeedbackFragment.showFeedback(getActivity(), fragmentContainerId)
    }

    // 去水印功能入口：设备不支持时直接提示
    fun removeWatermark() {
        AnalyticsTracker.sendUiAction(pageName, "去水印")
        // When the inpainting ABI check fails, an analytics operation is opened and immediately
        // ended as failure with reason unsupported_device, a long toast is shown, and no picker
        // opens.
        if (!MiganInpainter.isAbiSupported()) {
            CreationAnalytics.startOperation(
                "watermark", "prepare", null,
                mapOf<String?, Any?>("layer_type" to "standalone")
            )
                .end("failure", "unsupported_device")
            Toast.makeText(
                requireActivity(),
                R.string.watermark_unsupported_device,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        startWatermarkRemoval()
    }

    // 创建去水印指标并选择媒体
    fun startWatermarkRemoval() {
        // The operation starts before the permission request and is ended only inside the picker
        // callback: success when at least one item comes back, cancel when the list is null or
        // empty.
        val operation =
            CreationAnalytics.startOperation(
                "watermark", "select", null,
                mapOf<String?, Any?>("layer_type" to "standalone")
            )
        // The picker opens only after permission is granted, with a localized title and false as
        // the last option.
        getChooseImageActivity().runWithPermission {
            ImagePicker.openPickerTrim(
                fragmentContainerId,
                requireActivity(),
                getString(R.string.select_media_to_remove_watermark),
                false
            ) { items ->
                if (items != null && items.size >= 1) {
                    operation.end("success")
                    // The drawable is built off the UI thread. The watermark fragment is then
                    // created on the UI thread with a new tool tracker attached through
                    // setEventTracker.
                    ThreadPools.runInBackground {
                        val drawable = DrawableCreator.createFromItems(items)
                        ThreadPools.runOnUiThread {
                            val tracker = ProductAnalytics.startTool("watermark")
                            CutoutLauncher.createWatermarkFragment(fragmentContainerId, drawable, requireActivity(), 0L)
                                .setEventTracker(tracker)
                        }
                    }
                } else {
                    operation.end("cancel", "cancelled")
                }
            }
        }
    }

    /**
     * Logs the tap and adds the model-generation fragment to the container.
     */
    fun generate3dModel() {
        AnalyticsTracker.sendUiAction(pageName, "生成3D模型")
        addModelFragment(fragmentContainerId, requireActivity())
    }

    // 创建视频作品：防抖后跳转编辑器
    fun makeVideo() {
        // Same 3000 ms debounce as makeGif, sharing lastClickTime, so a GIF tap also blocks a
        // video tap in that window, e.g. GIF accepted at t=0 and video tapped at t=2,000 ms
        // returns.
        if (lastClickTime > 0 && System.currentTimeMillis() - lastClickTime < 3000) {
            return
        }
        getChooseImageActivity().runWithPermission {
            lastClickTime = System.currentTimeMillis()
            AnalyticsTracker.sendUiAction(pageName, "Make Video")

            val workId: String = CacheManager.refreshWorkspace()
            //创建一个作品文件夹
            val work = WorkItem2()

            work.workId = workId
            work.work_dir = CacheManager.getWorkspacePath(getActivity())
            work.setCreatedTime(GregorianCalendar())
            work.title = nextUntitledTitle()
            // saveFormat 2 marks the video work; the rest of this flow matches makeGif.
            work.saveFormat = 2

            try {
                WorkUtils.saveWork(work)

                //直接跳转到编辑界面
                EditorActivity.openWork(getActivity(), fragmentContainerId, true, work, false)
            } catch (e: Exception) {
                AppLogger.error(ToolpageConstants.getTag(), e)
                Toast.makeText(getActivity(), R.string.failedtocreatenewwork, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads the counter stored under k_untitleworkcount, with 0 as the parseInt fallback, writes
     * count + 1 back, and formats the localized untitled label with that number. E.g. stored 4
     * gives stored 5 and returns label(5). The counter persists, so numbers keep rising across
     * works.
     */
    fun nextUntitledTitle(): String {
        // 获得 未标题 作品名
        val count: Int = AppUtils.parseInt(AppSetting.getInstance().getValue("k_untitleworkcount"), 0)
        AppSetting.getInstance().setValue("k_untitleworkcount", Integer.toString(count + 1))
        return String.format(
            "%s(%d)",
            *arrayOf<Any?>(requireActivity().getString(R.string.untitle), count + 1)
        )
    }

    // ==================== 资源导入处理 ====================

    // 导入 SVG：生成预览拼图与详情图，再打包上传
    private fun importSvgs(items: List<ResourceSelectorFragment.BaseUIType>) {
        //生成preview图片
        val previewPaths = ArrayList<String>()
        // Only the first previewImageCount paths go into the preview grid, e.g. 6 SVGs give
        // indices 0..3 and 2 SVGs give 0..1.
        for (i in 0..<Math.min(this.previewImageCount, items.size)) {
            previewPaths.add(items[i].path)
        }

        // The loading dialog is shown on the calling thread before the background work starts and
        // is dismissed on the UI thread on both success and failure.
        val progress = LoadingDialog.createWithTextId(
            getContext(),
            R.string.during_render_preview
        )
        progress.show()
        val res = AECommonResource()
        res.resType = SearchLauncher.svgType
        // The border color is read before the background block starts, and only the detail grid
        // uses it.
        val borderColor = requireContext().getResources()
            .getColor(R.color.button_default_color)
        ThreadPools.runInBackground {
            try {
                // The preview grid takes up to 4 files at width 400 with 2 as its third argument.
                // The detail grid below takes all files at width 800 with 4 and the border color.
                val orgBitmap = ImageGridRenderer.renderGrid(previewPaths, previewWidth, previewImageCount / 2)
                BitmapUtils.checkBitmap(orgBitmap)

                val realPaths = items.map { it.path }
                val orgBitmap1 = ImageGridRenderer.renderGridWithBackground(
                    realPaths,
                    gridWidth,
                    4, borderColor
                )
                BitmapUtils.checkBitmap(orgBitmap1)

                //资源拷贝
                res.resId = Md5Utils.getFilesMd5(realPaths, false)
                // The resId, derived from the selected file paths, names the folder created under
                // the SVG resource folder; preview.png, detail.png and data.zip are all written
                // there.
                val tmpFolder: String? = FileUtils.getOrCreateFolder(
                    FileUtils.getResourceFolder(SearchLauncher.svgType), res.resId
                )

                // A random id becomes the resource's zip password, which zipFiles later receives.
                res.decodePwd = Md5Utils.GenerateRandomId()

                //save orgBitmap
                res.previewUri = FileUtils.combinePath(tmpFolder, "preview.png")
                res.detailImage = FileUtils.combinePath(tmpFolder, "detail.png")
                // Both images are written now, while the zip work is only queued on the upload
                // task.
                BitmapUtils.savePng(res.previewUri, orgBitmap)
                BitmapUtils.savePng(res.detailImage, orgBitmap1)

                // A missing output throws an IllegalStateException; the catch below shows its
                // message and dismisses the dialog.
                if (!FileUtils.fileExists(res.previewUri)) throw IllegalStateException(
                    "failed to save preview image"
                )

                if (!FileUtils.fileExists(res.detailImage)) throw IllegalStateException(
                    "failed to save detail image"
                )

                res.detailFileSize = (
                    FileUtils.getFileSize(res.detailImage)
                        .toInt()
                )
                res.previewFileSize = (
                    FileUtils.getFileSize(res.previewUri)
                        .toInt()
                )

                // 设置固定的起价
                res.price = 200

                // 资源本身的数量
                res.resCount = realPaths.size

                //压缩打包
                val imageUpload =
                    ResourceUploadTask(MakerHub.getActiveActivity(), res, tmpFolder!!)

                // The zipping lambda is handed to addStep with a label rather than called here, so
                // dataUri, dataCrc32 and dataFileSize stay unset until that step runs.
                imageUpload.addStep({
                    val datZipPath: String? = ZipUtils.zipFiles(
                        realPaths, FileUtils.combinePath(tmpFolder, "data.zip"),
                        true, res.decodePwd
                    )

                    // zipFiles returns the output path. If no file exists there, the step fails
                    // with an exception naming that path.
                    if (!FileUtils.fileExists(datZipPath)) throw IllegalStateException("failed to zip svgs,$datZipPath")
                    res.dataUri = datZipPath!!

                    //android中crc需要使用数据文件流的方式，否则会报内存不足
                    res.dataCrc32 = CrcUtils.computeFileCrc32(res.dataUri)

                    //获取文件大小
                    res.dataFileSize = (
                        FileUtils.getFileSize(datZipPath).toInt()
                    )

                }, "zip data file")

                // On the UI thread the dialog closes and the publish form opens with the task. Its
                // arguments are a lambda that deletes tmpFolder, the SVG category loader, and a
                // lambda that registers the resource locally and opens the SVG tab of my works.
                ThreadPools.runOnUiThread {
                    progress.dismiss()
                    PublishInfoUtils.showPublishInfoWithFetch(
                        fragmentContainerId,
                        requireActivity(), 0.8f, imageUpload, {
                            FileUtils.deleteFolder(
                                tmpFolder
                            )
                        }, ImageActionCallback(), {
                            GoodsManageLocator.getGoodsManage().addLocalRes(imageUpload)
                            ResourceTabFactory.createMyWorksTab(
                                fragmentContainerId,
                                requireActivity(),
                                SearchLauncher.svgType
                            )
                        }
                    )
                }
            } catch (e: Exception) {
                ToastUtils.showShortToast(getContext(), e.message)

                ThreadPools.runOnUiThread {
                    progress.dismiss()
                }
            }
        }
    }

    // 导入字体：渲染字体预览图与详情图，再打包上传
    private fun importFonts(fonts: List<ResourceSelectorFragment.BaseUIType>) {
        val dialog = LoadingDialog.createWithTextId(
            getContext(),
            R.string.during_render_preview
        )
        dialog.show()

        val res = AECommonResource()
        val resType: String = SearchLauncher.fontType
        res.resType = resType

        ThreadPools.runInBackground {
            try {
                // If the loading dialog was cancelled before this block ran, nothing is created.
                if (dialog.cancelled) return@runInBackground

                // Unlike the SVG import, resId here is random, so every font import gets a new
                // folder.
                res.resId = Md5Utils.GenerateRandomId()
                val resPath: String? = FileUtils.getResourceFolder(resType)
                val tmpFolder: String? = FileUtils.getOrCreateFolder(resPath, res.resId)
                res.decodePwd = Md5Utils.GenerateRandomId()

                val imageUpload =
                    ResourceUploadTask(MakerHub.getActiveActivity(), res, tmpFolder!!)

                res.detailImage = FileUtils.combinePath(tmpFolder, "detail.webp")
                res.previewUri = FileUtils.combinePath(tmpFolder, "preview.webp")

                val fontPaths = fonts.map { it.path }

                //先做好preview image
                imageUpload.addStep({
                    // The preview renders the first selected font only, at 16 dp, with a fixed
                    // sample text, and saves it as WebP; all selected fonts still go into
                    // data.zip.
                    val orgBitmap: Bitmap = renderFontPreview(
                        fonts.first().fileName,
                        fonts.first().path, "您好\nABCabc\n123456", 16
                    )
                    BitmapUtils.checkBitmap(orgBitmap)
                    BitmapUtils.saveWebp(res.previewUri, orgBitmap)

                    if (!FileUtils.fileExists(res.previewUri)) throw IllegalStateException(
                        "failed to save preview image"
                    )

                    res.previewFileSize = (
                        FileUtils.getFileSize(res.previewUri).toInt()
                    )
                }, "create preview")

                // The detail step is the same as the preview step but at 25 dp and written to
                // detail.webp, e.g. the same three-line sample drawn larger.
                imageUpload.addStep({
                    val orgBitmap: Bitmap = renderFontPreview(
                        fonts.first().fileName,
                        fonts.first().path, "您好\nABCabc\n123456", 25
                    )
                    BitmapUtils.checkBitmap(orgBitmap)
                    BitmapUtils.saveWebp(res.detailImage, orgBitmap)

                    if (!FileUtils.fileExists(res.detailImage)) throw IllegalStateException(
                        "failed to save preview image"
                    )

                    res.detailFileSize = (
                        FileUtils.getFileSize(res.detailImage).toInt()
                    )
                }, "create detail")

                //准备data.zip
                imageUpload.addStep({
                    // Every selected font path is zipped with decodePwd. dataUri, dataCrc32 and
                    // dataFileSize are filled only after the zip exists.
                    val datZipPath: String? = ZipUtils.zipFiles(
                        fontPaths, FileUtils.combinePath(tmpFolder, "data.zip"),
                        true, res.decodePwd
                    )

                    if (!FileUtils.fileExists(datZipPath)) throw IllegalStateException("failed to zip stickers,$datZipPath")
                    res.dataUri = datZipPath!!

                    res.dataCrc32 = CrcUtils.computeFileCrc32(res.dataUri)

                    res.dataFileSize = (
                        FileUtils.getFileSize(datZipPath).toInt()
                    )
                }, "zip data.zip")

                // 设置固定的起价
                res.price = 200

                // 资源本身的数量
                res.resCount = fontPaths.size

                // The later description is the first item's fontName without extension. The cast
                // throws if the first item is not a FontUIType, which lands in the catch below.
                val resourceFolder: String? =
                    FileUtils.getFileNameWithoutExtension(
                        (fonts.first() as FontDataHandler.FontUIType).fontName
                    )

                ThreadPools.runOnUiThread {
                    dialog.dismiss()

                    val moudle =
                        PublishInfoUtils.showPublishInfoWithFetch(
                            fragmentContainerId,
                            requireActivity(), 0.8f, imageUpload, {
                                FileUtils.deleteFolder(
                                    tmpFolder
                                )
                            }, KeyedActionCallbackC(resType), {
                                GoodsManageLocator.getGoodsManage()
                                    .addLocalRes(imageUpload)
                                ResourceTabFactory.createMyWorksTab(
                                    fragmentContainerId,
                                    requireActivity(),
                                    resType
                                )
                            }
                        )

                    // The description is set on the object returned by showPublishInfoWithFetch;
                    // when that returns null, nothing is set.
                    moudle?.description = resourceFolder!!
                }
            } catch (e: Exception) {
                AppLogger.error(ToolpageConstants.getTag(), e)

                ToastUtils.showShortToast(getContext(), e.message)

                ThreadPools.runOnUiThread {
                    dialog.dismiss()
                }
            }
        }
    }

    // 没有对应的导入流程
    fun importUnsupportedType() {}

    // 导入模型文件：转换后直接进入模型创作流程
    private fun importModels(paths: List<String>) {
        // An empty list returns immediately; only paths[0] is imported and any further paths are
        // ignored.
        if (paths.size < 1) {
            return
        }
        // The first path is taken before the background block, so the converted file is the one
        // used from here on.
        val path = paths[0]
        val res = AECommonResource()
        ThreadPools.runInBackground {
            val md5: String? = Md5Utils.GenerateRandomId()
            // The returned path, not the input, is what the size, title and dataUri below use.
            var targetPath: String = ModelConverter.convertModelIfNeeded(path)

            //获取文件大小
            res.dataFileSize = FileUtils.getFileSize(targetPath).toInt()

            //采用文件名字（不带扩展名）来命名
            val baseName: String = FileUtils.getFileNameWithoutExtension(targetPath)
            res.title = baseName

            // The editor opens in UPLOAD_MODEL mode with a new workspace. The title comes from
            // DefaultTitleHelper, so the untitled counter used by makeGif is left unchanged.
            ThreadPools.runOnUiThread {
                val initData = AEStartupData()
                res.resType = ResTypes.getModelType()
                res.dataUri = targetPath
                res.resId = md5
                initData.effectRes = res
                initData.mode = AEStartupData.UPLOAD_MODEL

                //创建一个作品
                val work = WorkItem2()

                work.workId = CacheManager.refreshWorkspace()
                work.work_dir = CacheManager.getWorkspacePath(getContext())
                work.setCreatedTime(GregorianCalendar())
                work.title = DefaultTitleHelper.createDefaultTitle(requireContext())
                work.saveFormat = 1
                initData.workItem = work

                //直接跳转到模型创作流程
                EditorActivity.open(getActivity(), fragmentContainerId, initData)
            }
        }
    }

    // 导入特效资源并直接进入编辑界面
    fun importEffect(path: String) {
        ThreadPools.runInBackground {
            try {
                // The resource is imported off the UI thread with false as the second argument. On
                // failure only a toast with the exception message is shown.
                val res = ResourceImporter.importResource(path, false)
                ThreadPools.runOnUiThread {
                    //直接跳转到编辑界面
                    val initData = AEStartupData()

                    initData.effectRes = res
                    // The work is opened as a new project marked for effect animation, with
                    // saveFormat 2 like makeVideo.
                    initData.mode = AEStartupData.NEW_PROJECT

                    initData.isForEffectAnimation = true

                    //创建一个作品
                    val work = WorkItem2()

                    work.workId = CacheManager.refreshWorkspace()
                    work.work_dir = CacheManager.getWorkspacePath(getContext())
                    work.setCreatedTime(GregorianCalendar())
                    work.title = DefaultTitleHelper.createDefaultTitle(requireContext())
                    work.saveFormat = 2
                    initData.workItem = work

                    EditorActivity.open(getActivity(), fragmentContainerId, initData)
                }
            } catch (e: Exception) {
                ToastUtils.showShortToast(getContext(), e.message)
            }
        }
    }

    // 抠图入口：选择媒体后按单帧图片或多帧媒体分别处理
    fun startCutout() {
        // The operation is ended as success when items come back, or as cancel on an empty result
        // or through the picker's onCancel hook set below.
        val operation =
            CreationAnalytics.startOperation(
                "cutout", "select", null,
                mapOf<String?, Any?>("layer_type" to "standalone")
            )
        getChooseImageActivity().runWithPermission {
            // Besides the result callback, the picker's onCancel is set, so closing it without
            // choosing also ends the operation as cancel.
            ImagePicker.openPickerTrim(
                fragmentContainerId,
                requireActivity(),
                getString(R.string.select_media_to_cutout),
                false
            ) { items ->
                if (items != null && items.size >= 1) {
                    operation.end("success")
                    ThreadPools.runInBackground {
                        val drawable = DrawableCreator.createFromItems(items)
                        ThreadPools.runOnUiThread {
                            val tracker = ProductAnalytics.startTool("cutout")
                            // The first branch hands the first picked item's URL to
                            // MatteLauncher2. The other branch passes the drawable to
                            // CutoutLauncher.createCutout.
                            if (drawable.i() == 1) {
                                val fragment = MatteLauncher2.launchMatteFromUri(
                                    fragmentContainerId,
                                    (items[0] as ItemIsStringOrVideo).getmUrl(),
                                    requireActivity()
                                ) { source, result, mask ->
                                    if (result != null) {
                                        // A spinner stays up while the matte result is written as
                                        // PNG to a new gallery path off the UI thread.
                                        val progress = LoadingDialog(getActivity())
                                        progress.setMode(LoadingDialog.MODE_SPINNER)
                                        progress.show()
                                        ThreadPools.runInBackground {
                                            tracker.stage("write", "start")
                                            val filePath = FileUtils.newGalleryImagePath(getActivity())
                                            BitmapUtils.savePng(filePath, result)
                                            val destFile = File(filePath)
                                            // The save counts only if the path is a regular file
                                            // longer than 0 bytes. Then the gallery is notified,
                                            // the tracker records write success and finishes, and
                                            // a success toast and the VIP reminder follow on the
                                            // UI thread.
                                            if (destFile.isFile && destFile.length() > 0) {
                                                FileUtils.notifyGallery(filePath, getActivity())
                                                tracker.stage("write", "success")
                                                tracker.finish("success")
                                                ThreadPools.runOnUiThread {
                                                    progress.dismiss()
                                                    Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show()
                                                    VipReminder.showVipReminder(getActivity(), fragmentContainerId)
                                                }
                                            } else {
                                                tracker.stage("write", "failure", "output_missing")
                                                tracker.finish("failure", "output_missing")
                                                ThreadPools.runOnUiThread {
                                                    progress.dismiss()
                                                    Toast.makeText(getActivity(), R.string.save_fail, Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        }
                                    } else {
                                        // A null result finishes the tracker as failure with
                                        // reason processing_failed, and nothing is written.
                                        tracker.finish("failure", "processing_failed")
                                    }
                                }
                                // The fragment keeps the tracker so later stages can report to it.
                                // If no fragment is returned, the tracker is finished as failure
                                // right away.
                                if (fragment != null) {
                                    fragment.analytics = tracker
                                } else {
                                    tracker.finish("failure", "processing_failed")
                                }
                            } else {
                                // createCutout may return null, in which case the safe call skips
                                // attaching the tracker.
                                CutoutLauncher.createCutout(
                                    fragmentContainerId,
                                    drawable,
                                    null,
                                    requireActivity(),
                                    0L
                                )?.setEventTracker(tracker)
                            }
                        }
                    }
                } else {
                    operation.end("cancel", "cancelled")
                }
            }.onCancel = { operation.end("cancel", "cancelled") }
        }
    }

    // 导入视频：生成预览与详情视频，再打包上传
    private fun importVideo(item: ItemIsStringOrVideo) {
        val dialog = LoadingDialog.createWithTextId(
            getContext(),
            R.string.during_render_preview
        )
        dialog.show()

        val res = AECommonResource()
        val resType: String = ResTypes.getVideoType()
        res.resType = resType

        ThreadPools.runInBackground {
            try {
                // A cancelled loading dialog stops the import before any folder or copy is made.
                if (dialog.cancelled) return@runInBackground

                // resId comes from the source file, and the folder is named after it.
                res.resId = Md5Utils.getFileMd5(item.getmUrl(), true)
                val resPath: String? = FileUtils.getResourceFolder(resType)
                val tmpFolder: String? = FileUtils.getOrCreateFolder(resPath, res.resId)
                res.decodePwd = Md5Utils.GenerateRandomId()

                val imageUpload =
                    ResourceUploadTask(MakerHub.getActiveActivity(), res, tmpFolder!!)

                res.previewUri = FileUtils.combinePath(tmpFolder, "preview.webp")

                val extentionName: String? = FileUtils.getFileName(item.getmUrl())
                val format: String? = FileUtils.getExtension(extentionName)

                // 源文件名与详情视频同名时改用 resId 命名，避免冲突
                val dataPath: String? = FileUtils.combinePath(
                    tmpFolder,
                    if ((extentionName == "detail.mp4")) res.resId + "." + format else extentionName
                )

                // Example names: source detail.mp4 with resId abc gives tmpFolder/abc.mp4, and
                // clip.mov gives tmpFolder/clip.mov.
                res.dataUri = dataPath!!

                // The copy is skipped when that path already exists, so importing the same source
                // again reuses the earlier copy in the same folder.
                if (!FileUtils.fileExists(res.dataUri)) {
                    FileUtils.copyFile(item.getmUrl(), res.dataUri)
                }

                //detail video 路径
                res.detailImage = FileUtils.combinePath(tmpFolder, "detail.mp4")

                // 设置固定的起价
                res.price = 200

                // 资源本身的数量
                res.resCount = 1

                // The duration comes from the picked item. Milliseconds are stored on the
                // resource, and the seconds value is used for the preview length.
                val durationInMs = item.toImageVideoToGifItem().getDurationInMs()
                val durationInSeconds =
                    DurationHelper.msToSeconds(durationInMs)

                res.setDuration(durationInMs.toInt())

                // Frame rate and size are read from the copied file. A null result throws before
                // any step is queued.
                val info = MediaFrameCache.getInstance().getVideoInfo(res.dataUri)
                if (null == info) throw IllegalStateException("failed to get media info")

                res.setFps(info.fps)
                res.setWidth(info.size.width)
                res.setHeight(info.size.height)
                res.format = format!!

                //先做好preview image
                imageUpload.addStep({
                    // mp4 先把 moov 移到文件头
                    if ((FileUtils.getExtension(res.dataUri) == "mp4")) {
                        // The moov atom move writes a .tmp sibling, which replaces the data file
                        // only when MediaConvert reports success; otherwise the original copy is
                        // kept and a line is logged.
                        val vflCreated: Boolean = MediaConvert.moveMoovToHead(
                            res.dataUri,
                            res.dataUri + ".tmp"
                        )
                        if (vflCreated) {
                            FileUtils.moveFile(res.dataUri + ".tmp", res.dataUri)
                            AppLogger.info(
                                ToolpageConstants.getTag(), "succeed moving moov to head"
                            )
                        } else {
                            AppLogger.info(ToolpageConstants.getTag(), "failed to move moov to head")
                        }
                    }

                    // Any existing preview file is removed before MediaConvert.createPreview
                    // writes a new one from 300, 300, the clip length in seconds and 10f.
                    FileUtils.deleteFile(res.previewUri)
                    MediaConvert.createPreview(
                        res.dataUri,
                        res.previewUri, 300, 300, durationInSeconds, 10f
                    )

                    //创建detail video
                    imageUpload.advanceProgress()
                    AppLogger.info("import video", "create detail video")
                    FileUtils.deleteFile(res.detailImage)
                    // The detail video is a 600 by 600 resize. If building it fails, detailImage
                    // is set to an empty string and the data stays as the unzipped copy.
                    val built: Boolean = MediaConvert.resizeVideo(
                        res.dataUri,
                        res.detailImage, 600, 600
                    )
                    if (built) {
                        AppLogger.info(
                            "import video",
                            "succeed in creating detai video,filesize:" + FileUtils.formatFileSize(
                                FileUtils.getFileSize(res.detailImage)
                            )
                        )

                        // Only after a successful resize is the data zipped with the password, and
                        // dataUri switched to the zip.
                        val datZipPath: String? = ZipUtils.zipFiles(
                            ListUtils.arrayToList(arrayOf<String?>(res.dataUri)),
                            FileUtils.combinePath(tmpFolder, "data.zip"), true, res.decodePwd
                        )
                        if (!FileUtils.fileExists(datZipPath)) throw IllegalStateException("failed to zip video,$datZipPath")
                        res.dataUri = datZipPath!!

                        //把moov前置
                        val dtlCreated: Boolean = MediaConvert.moveMoovToHead(
                            res.detailImage,
                            res.detailImage + ".tmp"
                        )
                        if (dtlCreated) {
                            FileUtils.moveFile(
                                res.detailImage + ".tmp",
                                res.detailImage
                            )
                            AppLogger.info(
                                ToolpageConstants.getTag(), "succeed moving detailimage moov to head"
                            )
                        } else {
                            AppLogger.info(ToolpageConstants.getTag(), "failed to move moov to head")
                        }
                    } else {
                        res.detailImage = ""
                    }

                    // These values describe whichever file dataUri now names: the zip when the
                    // detail video was built, otherwise the raw copied video.
                    res.dataCrc32 = CrcUtils.computeFileCrc32(res.dataUri)

                    res.dataFileSize = (
                        FileUtils.getFileSize(res.dataUri).toInt()
                    )
                }, "create preview and detail")

                // The description shown on the publish form is the source file name without its
                // extension.
                val srcName: String? = FileUtils.getFileNameWithoutExtension(item.getmUrl())

                ThreadPools.runOnUiThread {
                    dialog.dismiss()

                    val moudle =
                        PublishInfoUtils.showPublishInfoWithFetch(
                            fragmentContainerId,
                            requireActivity(), 0.8f, imageUpload, {
                                FileUtils.deleteFolder(
                                    tmpFolder
                                )
                            }, KeyedActionCallbackF(resType), {
                                GoodsManageLocator.getGoodsManage()
                                    .addLocalRes(imageUpload)
                                ResourceTabFactory.createMyWorksTab(
                                    fragmentContainerId,
                                    requireActivity(),
                                    resType
                                )
                            }
                        )
                    moudle?.description = srcName!!
                }
            } catch (e: Exception) {
                AppLogger.error(ToolpageConstants.getTag(), e)

                ToastUtils.showShortToast(getContext(), e.message)

                ThreadPools.runOnUiThread {
                    dialog.dismiss()
                }
            }
        }
    }

    // 导入贴纸：生成拼图预览与每张的详情预览，再打包上传
    private fun importStickers(items: List<ItemIsStringOrVideo>) {
        val dialog = LoadingDialog.createWithTextId(
            getContext(),
            R.string.during_render_preview
        )
        dialog.show()

        val res = AECommonResource()
        res.resType = SearchLauncher.stickerType

        ThreadPools.runInBackground {
            try {
                if (dialog.cancelled) return@runInBackground

                // 用排序后的文件 md5 生成 resId
                val realPaths: ArrayList<String> = ArrayList<String>(items.size)
                // resId is the md5 of the sorted per-file md5 values joined by '-', so the same
                // images picked in any order give the same id, e.g. hashes b then a both give md5
                // of a-b.
                for (video in items) realPaths.add(Md5Utils.getFileMd5(video.getmUrl(), true))
                realPaths.sort()
                res.resId = Md5Utils.getStringMd5(TextUtils.join("-", realPaths))
                val resourcePath: String? = FileUtils.getResourceFolder(SearchLauncher.stickerType)
                val tmpFolder: String? = FileUtils.getOrCreateFolder(resourcePath, res.resId)
                res.decodePwd = Md5Utils.GenerateRandomId()

                res.previewUri = FileUtils.combinePath(tmpFolder, "preview.png")

                //压缩打包
                val imageUpload = ResourceUploadTask(MakerHub.getActiveActivity(), res, tmpFolder!!)

                //生成preview/detail图片
                val pics = items.subList(
                    0, Math.min(previewImageCount, items.size)
                )
                // The preview grid uses thumbnails of up to the first 4 items, with 1024 and 2
                // passed to createGrid.
                imageUpload.addStep({
                    val orgBitmap = BitmapGrid.createGrid(
                        pics, 1024, 2, { video -> MediaFrameCache.getInstance().getThumbnail(video.getmUrl()) }
                    )
                    BitmapUtils.checkBitmap(orgBitmap)
                    BitmapUtils.savePng(res.previewUri, orgBitmap)

                    if (!FileUtils.fileExists(res.previewUri)) throw IllegalStateException("failed to save preview image")

                    res.previewFileSize = FileUtils.getFileSize(res.previewUri).toInt()
                }, "create preview")
                imageUpload.addStep({
                    // Each sticker gets a 160 by 160 WebP named after its source plus
                    // _detail.webp, e.g. cat.png becomes cat_detail.webp in tmpFolder.
                    val detailSize = 160
                    for (video in items) {
                        try {
                            val webpPath: String? = FileUtils.combinePath(
                                tmpFolder,
                                FileUtils.getFileNameWithoutExtension(video.getmUrl()) + "_detail.webp"
                            )
                            MediaConvert.convertImageToWebp(
                                video.getmUrl(), webpPath!!, detailSize, detailSize
                            )
                            if (!FileUtils.fileExists(webpPath)) throw IllegalStateException("failed to create dst web")

                            res.detailPreviews.add(webpPath)
                        } catch (e: Exception) {
                            // 失败时退回使用原文件作为详情预览
                            AppLogger.info(
                                ToolpageConstants.getTag(), "failed to create sticker preview for " + video.getmUrl()
                            )
                            AppLogger.error(ToolpageConstants.getTag(), e)
                            // When conversion fails, the source path is added instead, so
                            // detailPreviews still has one entry per sticker in selection order.
                            res.detailPreviews.add(video.getmUrl())
                        }
                    }
                }, "create detail preview image")

                val orgResource = items.map { it.getmUrl() }

                // All source files, not the WebP copies, go into the password-protected data.zip.
                // The resulting path, CRC and size are stored on the resource.
                imageUpload.addStep({
                    val datZipPath: String? = ZipUtils.zipFiles(
                        orgResource, FileUtils.combinePath(tmpFolder, "data.zip"), true, res.decodePwd
                    )

                    if (!FileUtils.fileExists(datZipPath)) throw IllegalStateException("failed to zip stickers,$datZipPath")
                    res.dataUri = datZipPath!!

                    res.dataCrc32 = CrcUtils.computeFileCrc32(res.dataUri)

                    res.dataFileSize = FileUtils.getFileSize(datZipPath).toInt()
                }, "zip data.zip")

                // 设置固定的起价
                res.price = 200

                // 资源本身的数量
                res.resCount = orgResource.size

                // The publish form receives the sticker category loader. Its completion lambda
                // registers the resource locally and opens the sticker tab of my works.
                ThreadPools.runOnUiThread {
                    dialog.dismiss()

                    PublishInfoUtils.showPublishInfoWithFetch(
                        fragmentContainerId,
                        requireActivity(), 0.8f, imageUpload, { FileUtils.deleteFolder(tmpFolder) }, StickerActionCallback(),
                        {
                            GoodsManageLocator.getGoodsManage().addLocalRes(imageUpload)
                            ResourceTabFactory.createMyWorksTab(fragmentContainerId, requireActivity(), SearchLauncher.stickerType)
                        }
                    )
                }
            } catch (e: Exception) {
                AppLogger.error(ToolpageConstants.getTag(), e)

                ToastUtils.showShortToast(getContext(), e.message)

                ThreadPools.runOnUiThread { dialog.dismiss() }
            }
        }
    }

    // 发布：获取用户资料后显示 IP 声明，再选择发布类型
    fun publish() {
        AnalyticsTracker.sendUiAction(pageName, "发布")
        // Login runs first. In its callback the IP declaration page from the app assets is shown,
        // and only the listener passed to that dialog opens the publish type chooser.
        RegisterLoginLauncher.loginForUser(
            fragmentContainerId,
            getFragmentManager()
        ) { _ ->
            DialogHelper.showPrivacyWebDialog(requireActivity(), "file:///android_asset/helpers/ip_declare.html", {
                ModernMediaSource.show(fragmentContainerId, requireActivity()) { type -> onPublishTypeSelected(type) }
            }, null)
        }
    }

    // 检查上传次数，非 VIP 先提示购买，再按类型打开选择器
    private fun onPublishTypeSelected(resType: String) {
        AnalyticsTracker.sendUiAction(pageName, "发布_" + resType)
        // Templates are checked with canUploadWork, and every other type with canUpload for that
        // type. Either check failing shows the out-of-count toast and stops.
        if (resType != SearchLauncher.templateType) {
            if (!(AppSetting.getInstance().canUpload(resType))) {
                ToastUtils.showShortToast(getContext(), R.string.outofuploadcount)
                return
            }
        } else {
            if ((!AppSetting.getInstance().canUploadWork())) {
                ToastUtils.showShortToast(getContext(), R.string.outofuploadcount)
                return
            }
        }

        // Members go straight to searchAction with a limit of 24. Others get the buy dialog, with
        // searchAction passed along as its HideListener.
        if (UserDataLayer.hasMembership()) {
            searchAction(resType, 24)
            return
        }
        showBuyVipDialog(requireActivity(), fragmentContainerId) { searchAction(resType, 24) }
    }

    // 根据类型直接启动选择器
    private fun searchAction(resType: String, itemsLimited: Int) {
        // Dispatch uses string equality on the type; a type matching no branch does nothing.
        // itemsLimited reaches only the SVG selector.
        if (resType == SearchLauncher.templateType) {
            DefaultTitleHelper.showPublish(fragmentContainerId, requireActivity())
        } else if (resType == SearchLauncher.svgType) {
            // The SVG selector is opened in multi-select mode (true), capped at itemsLimited, e.g.
            // 24 from onPublishTypeSelected.
            SvgFilePicker.showSvgSelector(
                true,
                fragmentContainerId,
                requireActivity(),
                { file -> importSvgs(file!!) },
                itemsLimited
            )
        } else if (resType == SearchLauncher.audioEffectType) {
            AudioFilePicker.showAudioSelector(
                fragmentContainerId,
                requireActivity(),
                { file -> importAudio(file!!) },
                maxFileSize = maxFileSize
            )
        } else if (resType == SearchLauncher.fontType) {
            FontFilePicker.showFontSelector(
                true,
                fragmentContainerId,
                requireActivity(),
                { file -> importFonts(file!!) }
            )
        } else if (resType == SearchLauncher.stickerType) {
            pickStickers()
        } else if (resType == ResTypes.getVideoType()) {
            pickVideo()
        } else if (resType == ModernMediaSource.unsupportedType) {
            importUnsupportedType()
        } else if (resType == SearchLauncher.effectType) {
            ResourceImporter.showResourceSelector(fragmentContainerId, requireActivity())
            { f -> importEffect(f!!.first().path) }
        } else if (resType == ResTypes.getModelType()) {
            // Picked model items are reduced to their paths, and importModels is called only when
            // at least one path exists.
            ModelFilePicker.showModelSelector(
                true,
                fragmentContainerId,
                requireActivity()
            ) { items ->
                val paths = ArrayList<String>()
                for (item in items!!) {
                    paths.add(item.path)
                }
                if (paths.size > 0) {
                    importModels(paths)
                }
            }
        }
    }

    // 选择单个视频并导入
    fun pickVideo() {
        // The picker is limited to exactly one video. The first item is cast to
        // ItemIsStringOrVideo and imported.
        ImagePicker.openPickerWithOptions(
            fragmentContainerId,
            requireActivity(),
            getString(R.string.select_stickers),
            { items ->
                if (items.size > 0) {
                    importVideo(items!!.first() as ItemIsStringOrVideo)
                }
            },
            minSelectCount = 1,
            maxSelectCount = 1,
            selectPicture = false,
            selectVideo = true
        )
    }

    // 导入音频素材：直接使用原文件作为数据
    private fun importAudio(items: List<ResourceSelectorFragment.BaseUIType>) {
        val dialog = LoadingDialog.createWithTextId(
            getContext(),
            R.string.during_render_preview
        )
        dialog.show()

        val res = AECommonResource()
        val resType: String = SearchLauncher.audioEffectType
        res.resType = resType
        // More than one item throws before the background work starts; exactly one audio file is
        // expected.
        if (items.size > 1) throw IllegalStateException("only support one audio")

        ThreadPools.runInBackground {
            try {
                if (dialog.cancelled) return@runInBackground

                res.resId = Md5Utils.GenerateRandomId()
                val resPath: String? = FileUtils.getResourceFolder(resType)
                val tmpFolder: String? = FileUtils.getOrCreateFolder(resPath, res.resId)
                res.decodePwd = Md5Utils.GenerateRandomId()

                val imageUpload =
                    ResourceUploadTask(MakerHub.getActiveActivity(), res, tmpFolder!!)

                val audio = items.first() as Mp3DataHandler.AudioUIType
                // The picked audio file itself becomes dataUri. Nothing is copied or zipped and no
                // upload step is queued, unlike the other imports.
                res.dataUri = audio.path
                res.dataCrc32 = CrcUtils.computeFileCrc32(res.dataUri)
                res.dataFileSize = FileUtils.getFileSize(res.dataUri).toInt()

                // 设置固定的起价
                res.price = 200

                // 资源本身的数量
                res.resCount = 1

                val audioName: String? = FileUtils.getFileNameWithoutExtension(audio.fileName)
                res.setAudioName(audioName!!)
                // A positive duration from the picker item is used as is. 0 or less falls back to
                // reading the file, e.g. 0 from the picker leads to MediaConvert.getDuration on
                // dataUri.
                var duration = audio.duration
                if (duration <= 0) {
                    duration = MediaConvert.getDuration(res.dataUri).toInt()
                }
                res.setDuration(duration)

                ThreadPools.runOnUiThread {
                    dialog.dismiss()

                    val moudle =
                        PublishInfoUtils.showPublishInfoWithFetch(
                            fragmentContainerId,
                            requireActivity(), 0.8f, imageUpload, {
                                FileUtils.deleteFolder(
                                    tmpFolder
                                )
                            }, KeyedActionCallbackB(resType), {
                                GoodsManageLocator.getGoodsManage()
                                    .addLocalRes(imageUpload)
                                ResourceTabFactory.createMyWorksTab(
                                    fragmentContainerId,
                                    requireActivity(),
                                    resType
                                )
                            }
                        )

                    moudle?.description = audioName!!
                }
            } catch (e: Exception) {
                AppLogger.error(ToolpageConstants.getTag(), e)

                ToastUtils.showShortToast(getContext(), e.message)

                ThreadPools.runOnUiThread {
                    dialog.dismiss()
                }
            }
        }
    }

    // 选择贴纸图片并导入
    fun pickStickers() {
        // Allows 1 to 12 pictures and no videos; the whole selection goes to importStickers.
        ImagePicker.openPickerWithOptions(
            fragmentContainerId,
            requireActivity(),
            getString(R.string.select_stickers),
            { items -> importStickers(items!!) },
            minSelectCount = 1,
            maxSelectCount = 12,
            selectPicture = true,
            selectVideo = false
        )
    }

    // 非 VIP 用户弹出购买 VIP 的确认框
    fun showBuyVipDialog(
        fragmentActivity: FragmentActivity,
        containerFragmentId: Int,
        onFinishBuy: HideListener
    ) {
        // The application object must implement VipHost; otherwise the cast throws before any
        // dialog is shown.
        val provider = MakerHub.getApplication() as VipHost
        // Shows a cancelable confirm dialog with localized texts. BuyVipCallback decides what
        // confirm and cancel do.
        DialogHelper.showConfirmDialog(
            fragmentActivity, true, fragmentActivity.getString(R.string.buyvip),
            fragmentActivity.getString(R.string.featherneedvip), fragmentActivity.getString(R.string.ok),
            fragmentActivity.getString(R.string.cancel),
            BuyVipCallback(provider, fragmentActivity, containerFragmentId, onFinishBuy)
        )
    }

    // 用指定字体把示例文字渲染成位图
    private fun renderFontPreview(
        fontName: String?,
        fontPath: String?, content: String?, fontSize: Int
    ): Bitmap { //生成预览图片
        // The dp size is converted to pixels once, and that value drives both the layout and the
        // paint size.
        val absoluteFontSize = AppUtils.dpToPx(fontSize.toFloat(), requireContext())

        val path = FontNameAndPath(fontName, fontPath, false)

        //文字渲染
        val doc = DocumentData(content, path, 1, absoluteFontSize.toFloat(), false)
        // The document is laid out before glyph positions are read from it with getFullTextPos.
        TextBuilder.getInstance().layoutText(doc)
        // A pooled 1024 by 1024 bitmap is the drawing surface; it goes back to the pool after
        // cropping.
        val orgBitmap = BitmapPool.obtainBitmap(1024, 1024)
        val canvas: Canvas = Canvas(orgBitmap)
        val textpaint: TextPaint = TextPaint()
        textpaint.setAntiAlias(true)
        textpaint.setTypeface(doc.getFont(getContext()))
        textpaint.setColor(Color.WHITE)
        textpaint.setFilterBitmap(true)
        textpaint.setTextSize(absoluteFontSize.toFloat())

        val posArray = doc.getFullTextPos()

        // Each glyph is drawn in white, offset by 100 px on both axes, at its laid-out left edge
        // and baseline.
        canvas.translate(100f, 100f)
        for (obj in posArray) {
            val tempChar = obj.tempChar
            canvas.drawText(tempChar, 0, tempChar.size, obj.rc.left.toFloat(), obj.baseline.toFloat(), textpaint)
        }

        // 取出有内容的区域，四周各留 20 像素
        val rc = BitmapUtils.getContentBounds(orgBitmap)
        // The content box grows by 20 px on each side, e.g. left 100 and right 400 become 80 and
        // 420, before crop cuts that region out.
        rc.left -= 20
        rc.right += 20
        rc.top -= 20
        rc.bottom += 20

        val ret: Bitmap? = BitmapUtils.crop(orgBitmap, rc)
        // The pooled bitmap is released only after crop has returned.
        BitmapPool.release(orgBitmap)

        return ret!!
    }

    /**
     * Loads the category tree for the type given at construction; importAudio passes the audio
     * type. The body matches the two other keyed callbacks.
     */
    class KeyedActionCallbackB(private val mStickerType: String?) : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(mStickerType!!, action)
        }
    }

    /**
     * The same keyed loader, used by importFonts with the font type.
     */
    class KeyedActionCallbackC(private val mStickerType: String?) : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(mStickerType!!, action)
        }
    }

    /**
     * Always loads the SVG category tree; importSvgs passes it to the publish form.
     */
    class ImageActionCallback : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(SearchLauncher.svgType, action)
        }
    }

    /**
     * Always loads the sticker category tree; importStickers passes it to the publish form.
     */
    class StickerActionCallback : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(SearchLauncher.stickerType, action)
        }
    }

    /**
     * The same keyed loader, used by importVideo with the video type.
     */
    class KeyedActionCallbackF(private val mStickerType: String?) : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(mStickerType!!, action)
        }
    }

    /**
     * Confirming opens the buy page through the application's VipHost, passing onFinishBuy along;
     * in onPublishTypeSelected that listener is searchAction.
     */
    class BuyVipCallback(
        private val mProvider: VipHost,
        private val mActivity: FragmentActivity,
        private val mFragmentContainerId: Int,
        private val onFinishBuy: HideListener
    ) : DialogHelper.ConfirmCallback {
        override fun onConfirm() {
            mProvider.provideBuyVip().showBuyPage(mActivity, mFragmentContainerId, onFinishBuy)
        }

        /**
         * Cancel does nothing, so onFinishBuy is not passed on and no picker opens.
         */
        override fun onCancel() {
        }
    }
}
