/*
 * Runs a media picker screen: it scans the device for images and videos, groups them into albums,
 * and lets the user pick items that are handed back through the picker config. Scan batches arrive
 * through an AlbumScanListener and are merged into the albums on a pool thread by
 * addMediaToAlbums, which then posts view refreshes to the main thread. mAlbumMap and mAlbumList
 * are shared between those threads and are locked map-first, then list. A ViewPager of
 * AlbumListFragment pages shows the album lists; tapping an album switches to the media grid, and
 * taps in the grid fill mediaList and selectedItems until the user confirms. Handlers are
 * registered with the current activity in onCreateView and put back in onDestroyView.
 */
package app.album

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.cropper.CropperFragment
import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.data.album.IAlbumMedia
import com.elrirel.data.album.PhoneAlbum
import com.elrirel.data.album.PhonePhoto
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.utils.FileUtils
import app.config.IntentResultHandler
import app.config.MakerHub
import app.ui.BackHandlerFragment
import app.ui.DebouncedClickListener
import app.ui.ItemClickListener
import app.ui.ModeSelectListener
import app.ui.ToastUtils
import app.ui.binding.FragmentImagePickerBinding
import app.util2.ActivityUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ThreadPools
import app.callback.ActionCallback
import app.scan.AlbumScanListener
import app.adapter.MediaGridAdapter
import app.adapter.SelectedMediaAdapter
import fragments.FragmentCallbacks
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fragment that also acts as the activity's back handler while its view exists; onBackPressed is
 * reached through swapBackHandler in onCreateView.
 */
class AlbumPickerFragment() : Fragment(),
    FragmentCallbacks,
    BackHandlerFragment {

    // The config and container are kept in the arguments, so a picker the system makes again
    // still has them.
    constructor(pickerParams: ImagePickerConfig, mContainViewId: Int) : this() {
        arguments = Bundle().apply { putSerializable("pickerParams", pickerParams); putInt("containViewId", mContainViewId) }
    }

    /**
     * Read from the arguments on each access, so it throws if the fragment was made without the
     * two-argument constructor.
     */
    val pickerParams: ImagePickerConfig get() = requireArguments().getSerializable("pickerParams") as ImagePickerConfig
    private val mContainViewId: Int get() = requireArguments().getInt("containViewId")

    private lateinit var mBinding: FragmentImagePickerBinding
    private var mEventListener: IntentResultHandler? = null
    private var mExitListener: BackHandlerFragment? = null

    var onCancel: (() -> Unit)? = null

    /** Registered with the activity while the view exists; hands results to onIntentResult. */
    private val intentResultHandler =
        IntentResultHandler { requestCode, resultCode, data -> onIntentResult(requestCode, resultCode, data) }

    /**
     * Set in onDestroy and read from pool threads and posted callbacks, so scan work that finishes
     * late skips touching views.
     */
    val mDestroyed = AtomicBoolean(false)

    /**
     * Albums keyed by name, guarded by synchronized(mAlbumMap); it holds the same album objects as
     * mAlbumList.
     */
    private var mAlbumMap = LinkedHashMap<String, PhoneAlbum>()
    /**
     * Albums in display order, guarded by synchronized(mAlbumList) and handed whole to each page
     * fragment in refreshAlbum.
     */
    var mAlbumList: ArrayList<PhoneAlbum> = arrayListOf()
        private set

    /**
     * Title of the selected pager page; showAlbum compares it with the picture and video strings
     * to decide which media types the grid shows.
     */
    var title = ""

    private var pagerAdapter: PickerPagerAdapter? = null

    /**
     * Picks the scanning source when AppUtils.isROrLater() is true, else the default initializer;
     * prepare calls it on every resume.
     */
    fun getMediaSource(): MediaSource2 {
        return if (AppUtils.isROrLater()) {
            ModernMediaSource
        } else {
            DefaultPickerInitializer
        }
    }

    private fun getImageAlbumName(): String {
        return getString(R.string.imagealbum)
    }

    private fun getVideoAlbumName(): String {
        return getString(R.string.videoalbum)
    }

    private fun hideEmptyView() {
        mBinding.bannerContainer.visibility = View.GONE
    }

    /**
     * Order matters: the base albums must exist before the pager pages read mAlbumList, and
     * mediaAdapter must exist before setListener registers its click listener.
     */
    private fun init() {
        mBinding.hideButton.setOnClickListener {
            handleBack()
        }

        mBinding.titleText.text = pickerParams.title

        hideEmptyView()

        // Creates the fixed image and/or video album that addMediaToAlbums later fills with
        // non-null asserts.
        createAlbums()

        // In single-select mode the selected strip is hidden and mSelectedAdapter stays null, so
        // notifyMediaChanged does nothing there.
        if (isMaxReached()) {
            mBinding.segmentLayout.visibility = View.GONE
        } else {
            mBinding.segmentLayout.visibility = View.VISIBLE
            initSegmentList()
        }

        prepareViewPager()

        mBinding.startText.text = pickerParams.nextText

        prepareMediaGrid()

        setListener()
        mBinding.autoPlayContainer.setOnClickListener(DebouncedClickListener {
            setSelectAll(!mAllSelected)
            mBinding.imageView87.isSelected = mAllSelected
        })
    }

    /**
     * Two levels: from the media grid it returns to the album list; from the album list it closes
     * the picker as a cancel.
     */
    private fun handleBack() {
        if (mInAlbumList) {
            finishFragment(true)
        } else {
            mInAlbumList = true
            mBinding.albumLayout.visibility = View.VISIBLE
            mBinding.picAllList.visibility = View.GONE
            mBinding.titleText.text = pickerParams.title
        }
    }

    /**
     * Guarded by isDismissed so the back stack is popped at most once; if no activity is attached
     * it returns without marking the picker dismissed.
     */
    fun finishFragment(cancel: Boolean = false) {
        if (!isDismissed) {
            val activity = activity ?: return
            val fragmentManger = activity.supportFragmentManager
            isDismissed = true
            // onCancel is cleared before popping so it can run at most once, and only when cancel
            // is true; a confirmed selection drops it without calling it.
            val cancelCallback = onCancel
            onCancel = null
            fragmentManger.popBackStack()
            if (cancel) {
                cancelCallback?.invoke()
            }
        }
    }


    /**
     * Runs on a pool thread with one scan batch; each item goes into its fixed image or video
     * album and into every album named by getAlbums(), and only albums whose addMedia returned
     * true are refreshed afterwards.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun addMediaToAlbums(onAddedPhotos: Vector<out IAlbumMedia>) {
        if (onAddedPhotos.size < 1) {
            return
        }

        val newAddedAlbumSet = HashSet<PhoneAlbum>()

        val newAddedLocalAlbumSet: MutableSet<PhoneAlbum> = HashSet()

        var hasImage = false
        var hasVideo = false

        for (onAddedPhoto in onAddedPhotos) {
            try {
                // Items that don't match the configured type are skipped, which also keeps the
                // non-null asserts below safe: in image-only mode only imageAlbum exists, and in
                // video-only mode only videoAlbum.
                if (isImageOnly() && onAddedPhoto.isVideo()) {
                    continue
                }

                if (isVideoOnly() && !onAddedPhoto.isVideo()) {
                    continue
                }

                if (onAddedPhoto.isVideo()) {
                    hasVideo = true
                } else {
                    hasImage = true
                }

                val conjunctionAlbum = onAddedPhoto.getAlbums()

                var mainAlbum = if (onAddedPhoto.isVideo()) {
                    videoAlbum!!
                } else {
                    imageAlbum!!
                }

                // The set collects each album at most once per batch, so fireOnMediaChanges runs
                // once per album however many items it gained.
                val added = mainAlbum.addMedia(onAddedPhoto)
                if (added) {
                    if (!newAddedAlbumSet.contains(mainAlbum)) {
                        newAddedAlbumSet.add(mainAlbum)
                    }
                }

                // For example, an image whose getAlbums() returns two names lands in three albums:
                // the fixed image album plus the two named ones, created on first use.
                for (name in conjunctionAlbum) {
                    mainAlbum = getOrCreateAlbum(
                        name, newAddedLocalAlbumSet
                    )
                    val added2 = mainAlbum.addMedia(onAddedPhoto)
                    if (added2) {
                        if (!newAddedAlbumSet.contains(mainAlbum)) {
                            newAddedAlbumSet.add(mainAlbum)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure on one item is logged and the loop moves on, so one bad item does not
                // drop the rest of the batch.
                AppLogger.error(ImagePicker.TAG, e)
            }
        }

        // Stops at once if the fragment was destroyed while the batch was being merged.
        for (album in newAddedAlbumSet) {
            if (mDestroyed.get()) {
                return
            }

            album.fireOnMediaChanges()

            // Only the album currently loaded in the grid is redrawn, and that is posted to the
            // main thread because this loop runs on a pool thread.
            val shownAlbum =
                TextUtils.equals(mediaAdapter.getCurrentAlbumName(), album.getName())
            if (shownAlbum) {
                ThreadPools.postOnMain {
                    if (!mDestroyed.get()) {
                        showAlbum(album)
                    }
                }
            }
        }

        // Refreshes the album list of the visible page so newly created albums and counts appear
        // there.
        ThreadPools.postOnMain {
            if (!mDestroyed.get()) {
                val currentItem = mBinding.viewpager.currentItem
                refreshAlbum(currentItem)
            }
        }
    }


    /**
     * Looks up or creates the album under the map lock, then takes the list lock; this
     * map-then-list order matches createAlbums. New albums are appended after the fixed ones and
     * also recorded in newAddedAlbums.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun getOrCreateAlbum(
        name: String,
        newAddedAlbums: MutableSet<PhoneAlbum>
    ): PhoneAlbum {
        synchronized(mAlbumMap) {
            var album = mAlbumMap[name]
            if (album != null) return album
            album = PhoneAlbum()
            album.setName(name, false)
            mAlbumMap[name] = album
            newAddedAlbums.add(album)

            synchronized(mAlbumList) {
                val albums: MutableList<PhoneAlbum> = mAlbumList
                albums.add(album)
            }
            return album
        }
    }

    /**
     * Returns null when pos is outside the three slots, when getItem has not yet built that page,
     * or when its weak reference was cleared.
     */
    fun getFragmentAt(pos: Int): AlbumListFragment? {
        val index = pos
        if (index >= 0 && index < fragments.size) {
            val ref = fragments[index]
            if (ref != null) {
                return ref.get()
            }
        }
        return null
    }


    private var mSelectedAdapter: SelectedMediaAdapter? = null
    /**
     * True while the album list is on screen and false while the media grid is; back handling and
     * showAlbum both branch on it.
     */
    var mInAlbumList = true
    private var isDismissed = false
    /**
     * One weak slot per possible page (at most three), filled by PickerPagerAdapter.getItem so the
     * pager keeps ownership of the fragments.
     */
    val fragments = arrayOfNulls<WeakReference<AlbumListFragment>>(3)

    lateinit var mediaAdapter: MediaGridAdapter

    /**
     * Builds the pager and sets title to match the starting page; the page listener is added after
     * currentItem is set, so the start title has to be set here by hand.
     */
    private fun prepareViewPager() {
        val viewPager = mBinding.viewpager
        val tabLayout = mBinding.tablayout

        pagerAdapter = PickerPagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter

        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.setupWithViewPager(viewPager)
        // isMultiType is false only when both pictures and videos are allowed; then three tabs are
        // shown and the config may open on page 1 (pictures) or 2 (videos).
        if (!isMultiType()){
            mBinding.tablayout.visibility = View.VISIBLE
            if (pickerParams.showPictureFirst) {
                viewPager.currentItem = 1
                title = resources.getString(R.string.picture)
            } else if (pickerParams.showVideoFirst) {
                viewPager.currentItem = 2
                title = getString(R.string.video)
            }  else {
                title = resources.getString(R.string.allfiles)
            }
        } else {
            if (pickerParams.selectPicture){
                title = resources.getString(R.string.picture)
                mBinding.tablayout.visibility = View.GONE
            } else if (pickerParams.selectVideo){
                title = getString(R.string.video)
                mBinding.tablayout.visibility = View.GONE
            }
        }
        // Each page change updates title, which showAlbum uses to filter, and reloads that page's
        // album list.
        mBinding.viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                title = pagerAdapter!!.getPageTitle(position).toString()
                refreshAlbum(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })

        //force refresh when all images view is first visible
        refreshAlbum(0)
    }

    private fun prepareMediaGrid() {
        gridLayoutManager = GridLayoutManager(context, spanCount)
        mBinding.picAllList.layoutManager = gridLayoutManager
        mediaAdapter = MediaGridAdapter(context, mBinding.picAllList, true)
        mBinding.picAllList.adapter = mediaAdapter
    }

    /**
     * Builds the fixed albums under both locks. Each insert is at index 0, so when both types are
     * allowed the video album is inserted last and ends up first, with the image album second.
     */
    private fun createAlbums() {
        val imageAlbumName = getImageAlbumName()
        val videoAlbumName = getVideoAlbumName()
        if (isVideoOnly()) {
            synchronized(mAlbumMap) {
                var album = PhoneAlbum()
                album.setName(videoAlbumName, true)
                mAlbumMap[videoAlbumName] = album

                synchronized(mAlbumList) {
                    val albums: MutableList<PhoneAlbum> = mAlbumList
                    albums.add(0, album)
                }
                this.videoAlbum = album
            }
        } else if (isImageOnly()) {
            synchronized(mAlbumMap) {
                var album = PhoneAlbum()
                album.setName(imageAlbumName, true)
                mAlbumMap[imageAlbumName] = album
                this.imageAlbum = album

                synchronized(mAlbumList) {
                    val albums: MutableList<PhoneAlbum> = mAlbumList
                    albums.add(0, album)
                }
            }
        } else {
            synchronized(mAlbumMap) {
                var album = PhoneAlbum()
                album.setName(imageAlbumName, true)
                mAlbumMap[imageAlbumName] = album
                synchronized(mAlbumList) {
                    val albums: MutableList<PhoneAlbum> = mAlbumList
                    albums.add(0, album)
                }
                imageAlbum = album
                album = PhoneAlbum()
                album.setName(videoAlbumName, true)
                mAlbumMap[videoAlbumName] = album
                videoAlbum = album
                synchronized(mAlbumList) {
                    val albums: MutableList<PhoneAlbum> = mAlbumList
                    albums.add(0, album)
                }
            }
        }
    }

    /**
     * mSelectedAdapter is null in single-select mode, so the remove listener is only set when the
     * selected strip exists.
     */
    private fun setListener() {
        mBinding.startText.setOnClickListener(View.OnClickListener { _: View? -> onConfirm() })
        mediaAdapter.setItemClickListener(object : ItemClickListener<IAlbumMedia> {
            override fun onItemClick(bean: IAlbumMedia) {
                onMediaClicked(bean)
            }
        })
        mSelectedAdapter?.setOnRemoveListener(object : ModeSelectListener {
            override fun onModeSelected(pos: Int) {
                removeMediaAt(pos)
            }
        })
    }

    /**
     * Returns false only when no activity is attached; otherwise the back press is always
     * consumed.
     */
    override fun onBackPressed(): Boolean {
        val activity = getActivity() ?: return false
        val list = activity.supportFragmentManager.getFragments()
        if (list != null) {
            // When the media grid is showing and no CropperFragment is in the activity, it returns
            // to the album list right here; every other case goes to handleBack.
            var containCropperFrag = false
            for (fragment in list) {
                if (fragment is CropperFragment) {
                    containCropperFrag = true
                    break
                }
            }
            if (!mInAlbumList && !containCropperFrag) {
                mInAlbumList = true
                mBinding.albumLayout.visibility = View.VISIBLE
                mBinding.picAllList.visibility = View.GONE
                mBinding.titleText.text = pickerParams.title
                return true
            }
        }
        handleBack()
        return true
    }

    /**
     * Starts a media scan; this runs from onResume, so every resume starts one.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun prepare() {
        val scanListener: AlbumScanListener = object : AlbumScanListener {
            override fun onPhoneImagesObtained(onAddedPhotos: Vector<out IAlbumMedia>) {
                if (mDestroyed.get()) {
                    AppLogger.error(ImagePicker.TAG, "destroyed")
                    return
                }

                // Batches are merged on a pool thread, and the destroyed flag is checked again
                // there because the fragment can be destroyed between posting and running.
                ThreadPools.submitNonNetwork {  // add media to album on thread pool
                    if (!mDestroyed.get()) { // in case of concurrence
                        addMediaToAlbums(onAddedPhotos)
                    }
                }
            }

            override fun onScanFinished() {}
            override fun onPermissionDenied() {
                ActivityUtils.showMessage(activity, "")
            }
        }

        getMediaSource().prepare(context!!, scanListener)
    }

    /**
     * The strip starts as a horizontal row; the toggle switches it to a four-column grid and
     * animates the height from its current value.
     */
    private fun initSegmentList() {
        mSelectedAdapter = SelectedMediaAdapter(context, mediaList)
        mBinding.segmentList.adapter = mSelectedAdapter
        val gridLayoutManager = GridLayoutManager(context, 4)
        val linearLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mBinding.segmentList.layoutManager = linearLayoutManager
        val layout = mBinding.changeHeight
        val img = mBinding.changeHeightImage
        layout.setOnClickListener { view: View? ->
            val curHeight = mBinding.segmentList.height
            val valueAnimator: ValueAnimator
            // Collapsing shrinks to a quarter and expanding grows fourfold over 500 ms; for
            // example a 120 px strip animates to 480 px and back to 120 px.
            if (isExpanded) {
                valueAnimator = ValueAnimator.ofInt(curHeight, curHeight / 4)
                img.setImageResource(R.drawable.showmore_bt_big)
                mBinding.segmentList.layoutManager = linearLayoutManager
            } else {
                img.setImageResource(R.drawable.hide_bt_big)
                valueAnimator = ValueAnimator.ofInt(curHeight, curHeight * 4)
                mBinding.segmentList.layoutManager = gridLayoutManager
            }
            // The flag flips before the animation runs, so a second tap during it works from the
            // new state and the height measured at that moment.
            isExpanded = !isExpanded
            valueAnimator.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Int
                mBinding.segmentList.layoutParams.height = value
                mBinding.segmentList.requestLayout()
            }
            valueAnimator.duration = 500
            valueAnimator.start()
        }
    }

    /**
     * The limit is checked before anything else, so a click at the maximum only shows a toast.
     */
    private fun onMediaClicked(imageBean: IAlbumMedia) {
        // For example, with a maximum of 9 and 9 items already picked, the click shows the "at
        // most" toast and selects nothing.
        if (pickerParams.hasMaxSelectCount() && mediaList!!.size >= pickerParams.maxSelectCount) {
            showMaxLimitToast()
            return
        }

        // With trimming turned on, a video goes to the clip screen instead, and its results come
        // back through onGifsReady.
        if (imageBean.isVideo()) {
            if (pickerParams.trimVideo) {
                trimVideo(imageBean)
                return
            }
        }

        // In single-select mode the first resolved item is confirmed at once instead of being
        // added to the strip.
        val singleSelect = isMaxReached()
        if (singleSelect) {
            // mediaList and selectedItems are appended together in the callback, so both lists
            // stay aligned by index, which removeMediaAt relies on.
            resolveMediaPath(imageBean) { url: String? ->
                val item = ItemIsStringOrVideo(url, imageBean.isVideo())
                mediaList!!.add(imageBean)
                selectedItems.add(item)
                confirmSingleSelection()
            }
        } else {
            resolveMediaPath(imageBean) { url: String? ->
                val item = ItemIsStringOrVideo(url, imageBean.isVideo())
                mediaList!!.add(imageBean)
                selectedItems.add(item)
                notifyMediaChanged()
            }
        }
    }

    /**
     * An empty resolved path is logged and the trim screen is not opened.
     */
    private fun trimVideo(imageBean: IAlbumMedia) {
        resolveMediaPath(imageBean) { url: String? ->
            if (TextUtils.isEmpty(url)) {
                AppLogger.error(ImagePicker.TAG, "url is null for trim")
                return@resolveMediaPath
            }
            val container = activity
            ClipFragmentLauncher.openClipFragment(
                container!!, mContainViewId, url!!
            ) { gifs: List<VideoToGifItem>? -> onGifsReady(gifs) }
        }
    }

    /**
     * A PhonePhoto answers at once with its URI on the calling thread; any other media is copied
     * into a new unique file on the network pool, and the callback then runs on the main thread
     * with that file path.
     */
    private fun resolveMediaPath(imageBean: IAlbumMedia, onFinish: ActionCallback<String?>) {
        if (imageBean is PhonePhoto) {
            onFinish.doAction((imageBean).getPhotoUri())
            return
        }
        val dstPath =
            FileUtils.createUniqueImagePath(imageBean.mediaExt, context)
        ThreadPools.executeOnNetworkPool {
            FileOutputStream(dstPath).use { fileOutputStream -> imageBean.copyToDst(fileOutputStream) }
            ThreadPools.postOnMain { onFinish.doAction(dstPath) }
        }
    }

    /**
     * Each clip is checked against the limit before it is added. For example, with a maximum of 3,
     * 2 already picked and two clips returned, the first is added and the second shows the toast
     * and ends the loop.
     */
    private fun onGifsReady(gifs: List<VideoToGifItem?>?) {
        if (gifs == null) {
            AppLogger.error(ImagePicker.TAG, "list is null")
            return
        }
        for (gifItem in gifs) {
            if (pickerParams.hasMaxSelectCount() && mediaList!!.size >= pickerParams.maxSelectCount) {
                showMaxLimitToast()
                break
            }
            // Null entries and clips with an empty path are skipped without stopping the loop.
            if (gifItem == null) continue
            val uri = gifItem.getmVideoPath()
            if (TextUtils.isEmpty(uri)) {
                AppLogger.error(ImagePicker.TAG, "uri is null for onActivityResult")
                continue
            }
            // Each clip becomes a PhonePhoto carrying the path and start frame, paired with an
            // item that wraps the clip, keeping the two lists aligned.
            val photo = PhonePhoto()
            photo.setPhotoUri(uri, true)
            photo.videoStartFrame = gifItem.beginTime
            val item = ItemIsStringOrVideo(
                uri, gifItem
            )
            mediaList!!.add(photo)
            selectedItems.add(item)
        }
        notifyMediaChanged()
        // In single-select mode the clips are confirmed right away, but only if at least one was
        // added.
        if (isMaxReached() && selectedItems.size > 0) {
            confirmSingleSelection()
        }
    }

    private fun onConfirm() {
        confirmSelection()
    }

    /**
     * Does nothing once dismissed. Below minSelectCount it only shows a toast; otherwise it
     * delivers a copy of selectedItems and closes the picker without calling onCancel.
     */
    private fun confirmSelection() {
        if (isDismissed) return
        val l = selectedItems.size
        // For example, with a minimum of 2 and one item picked, the "at least 2 selected" toast is
        // shown and the picker stays open.
        if (l < pickerParams.minSelectCount) {
            val msg = (getString(R.string.atleast) + " " + pickerParams.minSelectCount
                    + " " + getString(R.string.selected))
            ToastUtils.showShortToast(context, msg)
            return
        }
        pickerParams.deliverItems(ArrayList(selectedItems))
        finishFragment()
    }

    /**
     * Same as confirmSelection, but the floor is a fixed 1 instead of minSelectCount.
     */
    private fun confirmSingleSelection() {
        if (isDismissed) return
        val l = selectedItems.size
        if (l < 1) {
            val msg = (getString(R.string.atleast) + " 1"
                    + " " + getString(R.string.selected))
            ToastUtils.showShortToast(context, msg)
            return
        }
        pickerParams.deliverItems(ArrayList(selectedItems))
        finishFragment()
    }

    /**
     * Only the visible page is refreshed; calls for any other position are logged and dropped, as
     * are calls made before the pager has built that page.
     */
    private fun refreshAlbum(pos: Int) {
        val cur = mBinding.viewpager.currentItem
        if (cur != pos) {
            AppLogger.error(ImagePicker.TAG, "curitem:%d, pos:%d", cur, pos)
            return
        }
        val k0 = getFragmentAt(pos)
        if (k0 == null) {
            AppLogger.error(ImagePicker.TAG, "frag is null for $pos on refreshalbum")
            return
        }
        // The whole list is passed under its lock, so pool threads cannot append albums while the
        // page reads it.
        synchronized(mAlbumList) {
            k0.filterAlbums(mAlbumList)
        }
    }

    /**
     * Does nothing while the album list is on screen, so background refreshes only redraw the grid
     * when it is visible.
     */
    private fun showAlbum(album: PhoneAlbum) {
        if (mDestroyed.get()) return

        if (mInAlbumList) return

        // The video album picks fullSpanCount and the others spanCount; both are 4 here.
        if (album.getName() == getVideoAlbumName()) {
            gridLayoutManager!!.setSpanCount(fullSpanCount)
        } else {
            gridLayoutManager!!.setSpanCount(spanCount)
        }
        val mediasInAlbum = album.getAlbumPhotos()
        // The picture page shows only non-video items and the video page only videos, while the
        // all-files page shows the whole album.
        if (title == resources.getString(R.string.picture)) {
            mediaAdapter.loadAlbum(album.getName(), true, false)
            var list = mutableListOf<IAlbumMedia>()
            for (m in mediasInAlbum) {
                if (!m.isVideo()){
                    list.add(m)
                }
            }
            mediaAdapter.setMediaList(list)
            updateTitle(album)
        } else if (title == resources.getString(R.string.video)) {
            mediaAdapter.loadAlbum(album.getName(), false, true)
            var list = mutableListOf<IAlbumMedia>()
            for (m in mediasInAlbum) {
                if (m.isVideo()){
                    list.add(m)
                }
            }
            mediaAdapter.setMediaList(list)
            updateTitle(album)
        } else {
            mediaAdapter.loadAlbum(album.getName(), false, false)
            mediaAdapter.setMediaList(mediasInAlbum)
            updateTitle(album)
        }
    }

    /**
     * Posts to the UI thread; an unknown name does nothing.
     */
    private fun showAlbumByName(album: String) {
        ThreadPools.runOnUiThread {
            loadAlbumByName(album)
        }
    }

    private fun loadAlbumByName(name: String) {
        synchronized(mAlbumMap) {
            val album: PhoneAlbum? = mAlbumMap[name]
            album?.let { showAlbum(it) }
        }
    }

    /**
     * While the grid is showing, the title reads as the album name plus the adapter's item count,
     * e.g. "Name(12)"; on the album list it is cleared.
     */
    private fun updateTitle(phoneAlbum: PhoneAlbum) {
        if (!mInAlbumList) {
            mBinding.titleText.text = "${phoneAlbum.getName()}(${mediaAdapter.items.size})"
        } else {
            mBinding.titleText.text = ""
        }
    }


    /**
     * The adapter is told only when the value actually changes.
     */
    fun setSelectAll(allSelected: Boolean) {
        if (mAllSelected != allSelected) {
            mAllSelected = allSelected
            mediaAdapter.setSelectAll(allSelected)
        }
    }

    private var mAllSelected = false
    private var gridLayoutManager: GridLayoutManager? = null

    /**
     * Formats with Locale.ENGLISH so the limit is written with plain ASCII digits whatever the
     * device locale.
     */
    private fun showMaxLimitToast() {
        val msg = String.format(
            Locale.ENGLISH,
            getString(R.string.atmost)
                    + " %d " + getString(R.string.selected),
            pickerParams.maxSelectCount
        )
        ToastUtils.showShortToast(context, msg)
    }

    /**
     * Shows the counter as the selected string, the count, then the at-most string and the limit;
     * 2 picked out of 9 gives "<selected>:2,<atmost>:9".
     */
    private fun updateSelectedCount(picNum: Int) {
        val select = resources.getString(R.string.selected)
        val atmost = resources.getString(R.string.atmost)
        val texts = String.format(
            Locale.ENGLISH,
            "$select:%d,$atmost:%d",
            picNum,
            pickerParams.maxSelectCount
        )
        mBinding.picChooseText.text = texts
        mBinding.picChooseText.visibility = View.VISIBLE
        mBinding.picChooseNumberLayout.visibility = View.GONE
    }

    /**
     * Only acts when the selected strip exists, that is outside single-select mode; it redraws the
     * strip, updates the counter and scrolls to the newest item.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun notifyMediaChanged() {
        if (mSelectedAdapter != null) {
            mSelectedAdapter!!.notifyDataSetChanged()
            updateSelectedCount(mediaList!!.size)
            if (mSelectedAdapter!!.itemCount > 0) {
                mBinding.segmentList.smoothScrollToPosition(mSelectedAdapter!!.itemCount - 1)
            }
        }
    }

    /**
     * Each list is bounds-checked on its own, so a position past the end leaves that list
     * unchanged.
     */
    private fun removeMediaAt(pos: Int) {
        if (mediaList!!.size > pos) {
            mediaList!!.removeAt(pos)
        }
        // The item is marked deleted before it leaves the list, so any holder of the same object
        // sees the flag.
        if (selectedItems.size > pos) {
            selectedItems[pos].isDelete = true
            selectedItems.removeAt(pos)
        }
        notifyMediaChanged()
    }

    private fun isImageOnly(): Boolean {
        return !pickerParams.selectVideo && pickerParams.selectPicture
    }

    private fun isVideoOnly(): Boolean {
        return pickerParams.selectVideo && !pickerParams.selectPicture
    }

    // true unless both pictures and videos can be selected; then a single tab is shown
    private fun isMultiType(): Boolean {
        return !pickerParams.selectPicture || !pickerParams.selectVideo
    }

    private val spanCount = 4
    private val fullSpanCount = 4
    private val requestCode = 13323


    /**
     * Single-select mode: true when a maximum exists and it does not exceed the minimum; a maximum
     * of 1 with a minimum of 1 gives 0 < 1, so true, while 9 and 1 give 8, so false.
     */
    fun isMaxReached(): Boolean {
        return pickerParams.hasMaxSelectCount() && pickerParams.maxSelectCount - pickerParams.minSelectCount < 1
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // init runs before the handlers are registered, so the views exist before any result or
        // back press can reach them.
        mBinding = FragmentImagePickerBinding.inflate(inflater, container, false)
        init()
        // The previous handlers are saved here and put back in onDestroyView. That keeps the
        // activity's handler chain balanced.
        mEventListener = MakerHub.getCurrentActivity().pushIntentResultHandler(intentResultHandler);
        mExitListener = MakerHub.getCurrentActivity().swapBackHandler(this);
        return mBinding.root
    }

    /**
     * Puts back the handlers saved in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MakerHub.getCurrentActivity().restoreIntentResultHandler(mEventListener);
        MakerHub.getCurrentActivity().swapBackHandler(mExitListener);
    }

    /**
     * Marks the fragment destroyed for pool threads and posted callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDestroyed.set(true)
    }

    override fun onResume() {
        super.onResume()
        prepare()
    }

    /**
     * Returns false for every request code.
     */
    fun onIntentResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false;
    }

    /**
     * Picked media, kept index-aligned with selectedItems.
     */
    private val mediaList = ArrayList<IAlbumMedia>()
    /**
     * The entries that deliverItems receives, one per picked media item in pick order.
     */
    private var selectedItems = ArrayList<ItemIsStringOrVideo>()
    private var imageAlbum: PhoneAlbum? = null
    private var videoAlbum: PhoneAlbum? = null

    private var isExpanded = false

    /**
     * Pages are built from page titles: three pages (all, pictures, videos) when both types are
     * allowed, one page otherwise.
     */
    inner class PickerPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

        /**
         * isMultiType is true when only one media type can be picked, so there is a single page
         * then.
         */
        override fun getCount(): Int {
            if (isMultiType()) {
                return 1
            }
            return 3
        }

        // 0 allfiles, 1 images, 2 videos, 等tabs
        override fun getPageTitle(position: Int): CharSequence? {
            if (isMultiType()) {
                return if (pickerParams.selectPicture) {
                    resources.getString(R.string.picture)
                } else {
                    resources.getString(R.string.video)
                }
            } else {
                when (position) {
                    0 -> return resources.getString(R.string.allfiles)
                    1 -> return resources.getString(R.string.picture)
                    2 -> return resources.getString(R.string.video)
                    else -> return null
                }
            }
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
        }

        override fun getItemPosition(`object`: Any): Int {
            return super.getItemPosition(`object`)
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }

        /**
         * The page title is mapped to a filter key: the picture and video titles give "Pic" and
         * "Video", anything else gives "All".
         */
        override fun getItem(position: Int): Fragment {
            var album: String? = "${getPageTitle(position)}"
            if (album == getString(R.string.picture)) {
                album = "Pic";
            } else if (album == getString(R.string.video)) {
                album = "Video";
            } else {
                album = "All";
            }
            synchronized(mAlbumList!!) {
                val fragment = AlbumListFragment.newInstance(album!!)
                fragment.filterAlbums(mAlbumList)
                // The new page is stored weakly at its position so getFragmentAt and refreshAlbum
                // can reach it later.
                fragments[position] = WeakReference(fragment)
                // Tapping an album hides the list, shows the grid, sets the title at once, then
                // loads the album on the UI thread, where showAlbum sets the title again with the
                // new count.
                fragment.setOnAlbumClickListener { phoneAlbum: PhoneAlbum? ->
                    mBinding.picAllList.visibility = View.VISIBLE
                    mBinding.albumLayout.visibility = View.GONE
                    mInAlbumList = false
                    updateTitle(phoneAlbum!!)
                    showAlbumByName(phoneAlbum.getName())
                }
                return fragment
            }
        }

        override fun saveState(): Parcelable? {
            return null
        }
    }
}
