/*
 * Shows a frame source scaled and centred in an image view, and lets the user step through it,
 * play it or scrub a thumbnail strip, with the current frame number and time on screen.
 * onCreateView inflates the layout, then bindViews wires the buttons, banner, movie view,
 * thumbnail strip and menu in that order, and sets currentFrame from initFrame last. Subclasses
 * supply menu items through populateMenuItems and may override the open hooks for playback,
 * confirmation and frame stepping. The frame listener, strip scrolling and step buttons all meet
 * in currentFrame, videoDrawable.seekTo and updateFrameInfo, which keep the labels and strip in
 * step. Cancel and back both go through confirmAction, and the back stack is popped only when it
 * reports true.
 */
package app.ixbetix

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ads.AdViewManager
import app.select.MenuBar
import app.select.MenuBar.MenuAction
import app.ui.BackHandlerFragment
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ThreadPools
import app.util2.TimeFormats
import app.video.FrameHandler
import app.video.VideoDrawable
import com.elrirel.R
import com.elrirel.data.MySize
import com.tistory.dwfox.dwrulerviewlibrary.view.ObservableHorizontalScrollView
import com.wang.avi.AVLoadingIndicatorView
import app.callback.ActionCallback
import layout.common.SafeImageView
import layout.matte.VideoThumbView
import pl.droidsonroids.gif.FrameSource
import fragments.FragmentCallbacks

/**
 * 视频帧选择Fragment抽象基类
 * 使用模板方法模式，将通用UI逻辑和独特功能分离
 * 子类只需实现抽象方法来提供特定功能
 */
abstract class VideoFrameFragment(
    val initFrame: Long,
    val drawable: FrameSource,
    val containerId: Int
) : Fragment(), FragmentCallbacks, BackHandlerFragment {

    /**
     * True only when drawable.i() equals 1; then the strip is hidden, thumbView stays null and
     * seekToTime returns at once.
     */
    var singleFrame = drawable.i() == 1

    /**
     * These lateinit views are assigned during onCreateView by bindViews and the setup methods it
     * calls, so reading any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var subContainer: RelativeLayout
    lateinit var movieContainer: RelativeLayout
    lateinit var menuContainer: RecyclerView
    lateinit var menuAdapter: MenuBar

    lateinit var imageView: SafeImageView
    lateinit var videoDrawable: VideoDrawable
    lateinit var timeInfo: TextView
    lateinit var playView: ImageView
    lateinit var aviLoading: AVLoadingIndicatorView

    /**
     * Stays null when singleFrame is true, so every path that reaches thumbView!! runs only when
     * the strip was built.
     */
    var thumbView: VideoThumbView? = null
    /**
     * Assigned only in the multi-frame branch of setupThumbs, as is paddingView.
     */
    lateinit var thumbViewContainer: ObservableHorizontalScrollView
    lateinit var paddingView: View
    lateinit var curFrame: TextView

    private var bannerAd: AdViewManager? = null
    /**
     * Filled once by populateMenuItems in setupMenu and then handed to the MenuBar adapter.
     */
    private val menuItems = ArrayList<MenuAction>(2)

    // 状态变量
    var currentFrame: Long = 0

    /**
     * Hiding uses INVISIBLE, so the indicator keeps its layout space; showing brings it to the
     * front so it draws above its siblings.
     */
    var isAviVisible: Boolean
        get() = aviLoading.visibility == View.VISIBLE
        set(show) {
            aviLoading.visibility = if (show) View.VISIBLE else View.INVISIBLE
            if (show) aviLoading.bringToFront()
        }

    private val duration = drawable.duration
    /**
     * Formatted once here, since every updateFrameInfo call appends the same total.
     */
    private val durationText = TimeFormats.formatHmsMillis(duration.toLong())
    var frameCount = drawable.i()
    val frameInterval = drawable.k(0)


    /**
     * Runs for each frame videoDrawable produces and posts the UI update to the main thread. It
     * stores the index, moves the strip to that frame's time when a strip exists, then refreshes
     * the labels. The bitmap is returned unchanged.
     */
    private val frameListener = VideoDrawable.FrameTransformer { frameindex, bitmap ->
        ThreadPools.runOnUiThread {
            currentFrame = frameindex.toLong()
            if (thumbView != null) syncThumbPosition((currentFrame * frameInterval).toDouble())
            updateFrameInfo()
        }
        bitmap!!
    }

    // ==================== 抽象方法 - 子类必须实现 ====================

    /**
     * 填充菜单项 - 每个子类提供不同的菜单配置
     */
    abstract fun populateMenuItems(menuItemList: MutableList<MenuAction>)

    /**
     * Passed to MenuBar as its column count in setupMenu.
     */
    open fun getColumnCount(): Int{
        return 20
    }

    /**
     * 检查是否支持播放功能
     */
    open fun isPlayEnabled(): Boolean = true

    // ==================== 可选重写方法 - 子类可以自定义 ====================

    /**
     * 初始化MovieView - 子类可以添加额外功能
     */
    open fun setupMovieView() {
        // Called from bindViews before currentFrame is set; updateImageLayout returns early here
        // if the container has not been measured yet.
        imageView = SafeImageView(context)
        movieContainer.addView(imageView)
        updateImageLayout()
        videoDrawable = VideoDrawable(drawable)
        imageView.setImageDrawable(videoDrawable)
        videoDrawable.setFrameTransform(frameListener)
        // 添加布局监听器
        movieContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Removes itself so it runs once, resizes the image now that the container has a size,
            // and for an initFrame strictly between 0 and drawable.i() posts SeekRunnable after
            // 1000 ms.
            override fun onGlobalLayout() {
                movieContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateImageLayout()
                if (initFrame > 0 && initFrame < drawable.i()) {
                    ThreadPools.postOnMainWithDelay(SeekRunnable(this@VideoFrameFragment), 1000)
                }
            }
        })
    }

    /**
     * 点击Ok按钮时调用 - 子类可以重写
     */
    open fun onOk() {}

    /**
     * 确认操作 - 子类可以自定义确认逻辑
     */
    open fun confirmAction(onFinish: ActionCallback<Boolean>) {
        // The default confirms at once, so cancel and back pop the fragment without asking.
        onFinish.doAction(true)
    }

    /**
     * 点击Reset按钮时调用 - 子类可以重写
     */
    open fun onReset() {
        // 默认不实现
    }

    /**
     * 切换到下一帧
     */
    open fun nextFrame() {
        // Stops at drawable.i() - 1; seekTo receives the frame and the next index, the same pair
        // used by every single-frame seek here.
        if (currentFrame < (drawable.i() - 1)) {
            currentFrame += 1L
            videoDrawable.seekTo(currentFrame, currentFrame + 1)
            updateFrameInfo()
        }
    }

    /**
     * 停止播放
     */
    open fun stopPlayback() {
        // Re-seeks to currentFrame, which frameListener kept updating during playback, so the
        // display stays on the frame last reached.
        resetPlayView()
        videoDrawable.seekTo(currentFrame, currentFrame + 1)
        updateFrameInfo()
    }

    /**
     * 开始播放
     */
    open fun startPlayback() {
        // Playback passes 0 and drawable.i(), so it always starts from the first frame, whatever
        // currentFrame is.
        videoDrawable.seekTo(0, drawable.i().toLong())
    }

    /**
     * 切换到上一帧
     */
    open fun previousFrame() {
        if (currentFrame > 0) {
            currentFrame -= 1L
            videoDrawable.seekTo(currentFrame, currentFrame + 1)
            updateFrameInfo()
        }
    }

    open fun refreshFrame(){
        // Called at the end of onCreateView, after bindViews has set currentFrame, to request the
        // starting frame.
        videoDrawable.seekTo(currentFrame, currentFrame + 1)
    }

    // ==================== 通用方法 - 基类提供 ====================
    fun resetPlayView() {
        // Only clears the button state and issues no seek; callers such as the scroll listener
        // seek on their own.
        if (playView.isSelected) {
            playView.isSelected = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_video_frame, container, false)
        bindViews(view)
        refreshFrame()
        return view
    }

    private fun bindViews(view: View) {
        // 绑定通用视图
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { confirmAction(PopBackCallback(this)) }
        view.findViewById<TextView>(R.id.ok).setOnClickListener { onOk() }
        view.findViewById<Button>(R.id.reset).setOnClickListener { onReset() }

        // 绑定容器视图
        subContainer = view.findViewById<RelativeLayout>(R.id.sub_container)
        aviLoading = view.findViewById<AVLoadingIndicatorView>(R.id.avi_loading)
        aviLoading.isFocusable = false

        setupBannerAd(view)

        movieContainer = view.findViewById<RelativeLayout>(R.id.movie_container)
        menuContainer = view.findViewById<RecyclerView>(R.id.menus)

        // 设置各个组件
        setupMovieView()
        setupThumbs(view)
        setupMenu()

        // 初始化状态
        if(initFrame < drawable.i()) {
            currentFrame = initFrame
        } else {
            currentFrame = 0L
        }
    }

    private fun setupBannerAd(view: View){
        bannerAd = AdViewManager()
        val bannerContainer: FrameLayout =
            view.findViewById(R.id.bannerContainer)
        bannerContainer.visibility = View.VISIBLE
        // The ad is placed in the banner container, which is made visible first.
        bannerAd!!.showAd(activity, bannerContainer)
    }

    /**
     * 通用菜单设置
     */
    open fun setupMenu() {
        // Items are gathered before the adapter exists, and the list is then assigned as its
        // menus; context!! requires the fragment to be attached.
        populateMenuItems(menuItems)
        menuAdapter = MenuBar(menuContainer, context!!,getColumnCount())
        menuAdapter.menus = menuItems
    }

    /**
     * Builds the strip only for multi-frame sources, then wires the play, previous and next
     * controls, which exist in both cases.
     */
    open fun setupThumbs(view: View) {

        if(singleFrame){
            view.findViewById<FrameLayout>(R.id.move_frame_container).visibility = View.INVISIBLE
        }else {
            view.findViewById<FrameLayout>(R.id.move_frame_container).visibility = View.VISIBLE
            // 缩略图容器
            thumbViewContainer = view.findViewById<ObservableHorizontalScrollView>(R.id.frames)
            val innercontainer = view.findViewById<LinearLayout>(R.id.innercontainer)
            thumbView = VideoThumbView(context)
            innercontainer.addView(thumbView)
            thumbView!!.setShowPlayFlag(true)

            // 右侧填充View
            paddingView = View(context)
            innercontainer.addView(paddingView)

            // 设置布局监听器
            view.viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(view, this))

            // 滚动监听器
            thumbViewContainer.setOnScrollChangedListener(
                object : ObservableHorizontalScrollView.b_2 {
                    // Both callbacks do the same work: map the scroll x to a time, clear the play
                    // state and seek to that frame.
                    override fun a(
                        view: ObservableHorizontalScrollView,
                        i: Int,
                        t: Int
                    ) {
                        val time = thumbView!!.xToTime(i)
                        resetPlayView()
                        seekToTime(time)
                    }

                    override fun b(i: Int, t: Int) {
                        val time = thumbView!!.xToTime(i)
                        resetPlayView()
                        seekToTime(time)
                    }
                })
        }

        // 播放控制
        timeInfo = view.findViewById<TextView>(R.id.timeinfo)
        playView = view.findViewById<ImageView>(R.id.imageView30)

        if (isPlayEnabled()) {
            playView.setOnClickListener {
                // The selected state doubles as the playing flag: selecting starts playback and
                // deselecting stops it.
                it.isSelected = !it.isSelected
                if (it.isSelected) {
                    startPlayback()
                } else {
                    stopPlayback()
                }
            }
        } else {
            playView.visibility = View.INVISIBLE
        }

        // 帧控制
        view.findViewById<TextView>(R.id.preframe).setOnClickListener { previousFrame() }
        view.findViewById<TextView>(R.id.nextframe).setOnClickListener { nextFrame() }

        curFrame = view.findViewById<TextView>(R.id.curframe)
        if(thumbView != null) {
            thumbView!!.setDrawable(drawable)
        }
        // 初始化显示
        updateFrameInfo()
    }

    /**
     * Example: a 1080-pixel-wide container at density 3 gives viewWidth 1080 - 60 = 1020. The
     * image's width and height go to BitmapUtils.fitSize with those bounds, and the result is
     * centred in the container.
     */
    fun updateImageLayout() {
        if (movieContainer.width == 0) {
            return
        }
        val imgwidth = drawable.width
        val imgheight = drawable.height
        val viewWidth = (movieContainer.width - 20 * AppUtils.getDensity()).toInt()
        val viewHeight = (movieContainer.height - 20 * AppUtils.getDensity()).toInt()
        val mySize = BitmapUtils.fitSize(
            MySize(imgwidth, imgheight),
            viewWidth,
            viewHeight
        )
        val params =
            RelativeLayout.LayoutParams(mySize.width, mySize.height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        imageView.layoutParams = params
    }

    /**
     * The drawing rect width is the strip's visible width. For 720 pixels, thumbView gets 720 and
     * paddingView gets 1080.
     */
    fun updateThumbLayout() {
        val visibleRect = Rect()
        thumbViewContainer.getDrawingRect(visibleRect)
        val layoutParams = LinearLayout.LayoutParams(
            visibleRect.width(),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        thumbView!!.layoutParams = layoutParams
        val paddingParams = LinearLayout.LayoutParams(
            (visibleRect.width() * 1.5).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        paddingView.layoutParams = paddingParams
    }

    /**
     * Scrolls only when the target x differs from the current scroll position. The e flag is false
     * only for the duration of this programmatic scrollTo.
     */
    fun syncThumbPosition(positionMs: Double) {
        val scrollPosition = thumbView!!.timeToX(positionMs)
        if (scrollPosition != thumbViewContainer.scrollX.toLong()) {
            thumbViewContainer.e = false
            thumbViewContainer.scrollTo(scrollPosition.toInt(), 0)
            thumbViewContainer.e = true
        }
        thumbView!!.setCurrentTime(positionMs)
    }

    /**
     * Always reports the back press as handled, even when confirmAction passes false and nothing
     * is popped.
     */
    override fun onBackPressed(): Boolean {
        confirmAction(object : ActionCallback<Boolean> {
            override fun doAction(value: Boolean) {
                if (value) {
                    activity!!.supportFragmentManager.popBackStack()
                }
            }
        })
        return true
    }

    /**
     * Example: currentFrame 9, frameCount 100 and frameInterval 40 give "10 / 100" and a time of
     * 360 ms.
     */
    open fun updateFrameInfo() {
        // 更新帧信息UI
        curFrame.text = "${currentFrame + 1} / $frameCount"
        val time = currentFrame * frameInterval
        timeInfo.text = TimeFormats.formatHmsMillis(time) + " / " + durationText

        if(thumbView != null) {
            thumbView!!.setCurrentTime(time.toDouble())
        }
    }

    /**
     * The frame index is the time divided by frameInterval, truncated and clamped to the last
     * frame. For example, 1234 ms at 40 per frame gives frame 30. The seek happens only when the
     * index changes.
     */
    open fun seekToTime(timeMs: Double){
        if(singleFrame)
            return

        thumbView!!.setCurrentTime(timeMs)
        var pos = (timeMs / frameInterval).toLong()
        if (pos >= frameCount) {
            pos = frameCount - 1.toLong()
        }
        if (currentFrame != (pos)) {
            currentFrame = pos
            videoDrawable.seekTo(pos, pos + 1)
            updateFrameInfo()
        }
    }

    // 其他公共辅助方法
    fun addFrameHandler(frameHandler: FrameHandler) {
        // Requires setupMovieView to have run, since videoDrawable is lateinit.
        videoDrawable.setFrameListener(frameHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        // frameListener is detached before recycling, so later frames no longer reach this
        // fragment through it.
        videoDrawable.setFrameTransform(null)
        videoDrawable.recycle()
    }

    /**
     * 布局监听器
     */
    class LayoutListener(private val view: View, private val fragment: VideoFrameFragment) :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Unregisters first so the strip is sized only on the first layout pass.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            fragment.updateThumbLayout()
        }
    }

    // 将缩略图定位到初始帧对应的时间
    class SeekRunnable(private val fragment: VideoFrameFragment) : Runnable{
        /**
         * Only moves the strip and its current time. currentFrame itself comes from bindViews, and
         * the frame seek from refreshFrame.
         */
        override fun run() {
            // Converts the initial frame index to its time (index times frame interval), then scrolls the
            // strip there.
            val seekTime = fragment.initFrame * fragment.frameInterval
            fragment.syncThumbPosition(seekTime.toDouble())
        }
    }

    class PopBackCallback(private val fragment: VideoFrameFragment) : ActionCallback<Boolean>{
        /**
         * Pops the back stack only when the confirmation passed true, the same rule as the
         * anonymous callback in onBackPressed.
         */
        override fun doAction(value: Boolean) {
            if (value) {
                fragment!!.activity!!.supportFragmentManager.popBackStack()
            }
        }
    }
}
