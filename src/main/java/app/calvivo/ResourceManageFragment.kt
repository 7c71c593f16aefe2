/*
 * Shows the resources held by a ResourceManager in five tabs, lets the user inspect one, and adds,
 * deletes, renames or replaces resources, recording each change as a UserAction in the workspace's
 * undo manager. resList is the working copy; filterByType derives each tab's list from it, and
 * refreshTabs pushes those lists into whichever tab fragments are still held weakly in
 * cachedFragments. A tab fragment reports picks through selectFirst, which feeds setSelected,
 * which then drives updateDetail and updateButtons. Media creation runs on ThreadPools worker
 * threads and the result is posted back to the main thread before it touches resList or views. An
 * undo group is opened in onCreateView and closed in onDestroy, and saveModified runs on a
 * background pool after that.
 */
package app.calvivo

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.GridItem
import com.afollestad.materialdialogs.bottomsheets.gridItems
import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.utils.FileUtils
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import app.picker.DialogHelper
import app.drawable.DrawableCreator
import app.callback.ActionCallback
import app.publish.AETemplateUseLauncher
import keyvalue.KeyValueTable
import layout.ae.resourcemanage.ui.CropInfo
import layout.ae.ui.cutmp3.MusicCutItem
import callbacks.EditorView
import callbacks.GifExportCallback
import callbacks.PicListCallback
import callbacks.ResCallback
import ae.melvinor.MediaSource2
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import fragments.FragmentCallbacks
import app.util2.ListUtils
import app.util2.ThreadPools
import app.util2.TimeFormats
import app.async.Supplier2
import app.ui.InputTextFragment
import app.ui.TextLayoutUtils
import app.ui.ToastUtils
import java.lang.ref.WeakReference

/**
 * calviVo supplies and stores the resources, workspace supplies the undo manager, the composition
 * size and the media pickers, and containerId is the container that rename input and crop screens
 * are shown in. A non-null selectCallback switches the fragment into select mode.
 */
class ResourceManageFragment(
    val calviVo: ResourceManager,
    private val workspace: EditorView,
    val containerId: Int,
    // 如果是选择模式，那么加一个OK按钮
    private val selectCallback: ActionCallback<ResourceHolder>? = null
) : Fragment(), FragmentCallbacks {
    private lateinit var replaceMediaButton: TextView
    private lateinit var undoButton: Button
    private lateinit var redoButton: Button
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var pageAdapter: TabPagerAdapter
    /**
     * This is the workspace's own undo manager, so actions recorded here sit on the same stack as
     * the editor's.
     */
    private val undoManager: MyUndoManager = workspace.redoManager
    /**
     * Must match the size of tabItems and TabPagerAdapter.getCount; page positions run from 0 to
     * 4.
     */
    val tabCount = 5
    /**
     * Filled by TabPagerAdapter.getItem. The references are weak, so the pager can drop a page
     * without this array keeping it alive; refreshTabs skips slots that are null or have been
     * cleared.
     */
    val cachedFragments = arrayOfNulls<WeakReference<LayerSelectFragment>>(tabCount)
    /**
     * New resources are inserted at index 0. Tabs show a reversed copy of this list, so the newest
     * resource appears last in its tab.
     */
    private val resList = ArrayList<ResourceHolder>()
    private val thumbCache = LongSparseArray<Bitmap>()
    /**
     * The last color index chosen, passed back to the color picker as its preselection. It is -1
     * until the first pick.
     */
    private var selectedIndex = -1
    private lateinit var tabItems: Array<TabItem>
    lateinit var detailContainer: KeyValueTable
    private var selectedRes: ResourceHolder? = null
    private lateinit var deleteButton: TextView
    private lateinit var addButton: ImageView
    private lateinit var replaceColorButton: TextView
    private lateinit var renameButton: TextView
    /**
     * Holds the last result passed to onPermissionResult and is read back through
     * isPermissionGranted, which chooses between the crop path and the direct path in
     * confirmAndCrop.
     */
    private var isBusy = false
    /**
     * Null until ensureColorCounter scans existing color names. After that it is incremented once
     * per color pick to number new color resources.
     */
    private var colorCounter: Int? = null
    private var undoListener: MyUndoManager.ChangeListener? = null
    /**
     * Set in onDestroy so refreshAfterChange, which can still be reached from undo actions or
     * posted tasks, leaves the views alone.
     */
    private var isDestroyed = false

    private val tabSelectedListener: TabLayout.OnTabSelectedListener =
        object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // Guards against positions outside the five pages before the position is used as a
                // pager index.
                if (position >= 0 && position < tabCount) {
                    // A swipe moves the pager first, and TabLayoutOnPageChangeListener then
                    // selects the tab, so currentItem already equals position and nothing happens
                    // here. Only a tap on a tab releases the old page's grid, moves the pager and
                    // clears the selection.
                    if (viewPager.currentItem != position) {
                        val cur = getCachedFragmentAt(viewPager.currentItem)
                        cur?.releaseGrid()
                        viewPager.currentItem = position
                        setSelected(null)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }

    /**
     * dialog and index are not used; the item carries its own action.
     */
    private fun onSheetItemSelected(dialog: MaterialDialog, index: Int, item: SheetItem) {
        item.runnable.run()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * 初始化状态
     */
    private fun initState() {
        // Appends to resList, so it expects resList to be empty. resetRes clears the list before
        // it reloads it the same way.
        resList.addAll(resListNorReadOnly)
        updateDetail(null)
    }

    private fun bindViews(rootView: View) {
        val backButton = ((rootView.findViewById<View>(R.id.back_bt)) as ImageView)
        backButton.setOnClickListener { closeFragment() }
        setupTabs(rootView)

        //添加按钮
        addButton = ((rootView.findViewById<View>(R.id.add)) as ImageView)
        addButton.setOnClickListener { showAddMenu() }
        rootView.findViewById<View>(R.id.textView253)
        replaceMediaButton = ((rootView.findViewById<TextView>(R.id.replacebymedia)))
        replaceMediaButton.setOnClickListener { replaceMedia() }
        deleteButton = ((rootView.findViewById<TextView>(R.id.delete)))
        deleteButton.setOnClickListener { confirmDelete() }
        replaceColorButton = ((rootView.findViewById<TextView>(R.id.replacebycolor)))
        replaceColorButton.setOnClickListener { replaceColor() }
        renameButton = ((rootView.findViewById<TextView>(R.id.rename)))
        renameButton.setOnClickListener { rename() }
        val detailFrame = ((rootView.findViewById<FrameLayout>(R.id.detail_container)))
        // Must be assigned before initState at the end of bindViews, because updateDetail writes
        // into it.
        detailContainer = KeyValueTable(context!!, detailFrame!!)
        undoButton = ((rootView.findViewById<Button>(R.id.undo)))
        undoButton
            .setOnClickListener(View.OnClickListener { v: View? -> undo() })
        redoButton = ((rootView.findViewById<Button>(R.id.redo)))
        redoButton
            .setOnClickListener(View.OnClickListener { v: View? -> redo() })
        // Select mode shows the OK button and hides the add button and the whole edit action bar.
        // updateButtons returns early in this mode for that reason.
        if (isSelectMode) {
            val okButton = ((rootView.findViewById<TextView>(R.id.ok)))
            okButton.setVisibility(View.VISIBLE)
            addButton.setVisibility(View.GONE)
            val actionContainer: ViewGroup =
                ((rootView.findViewById(R.id.action_container)))
            actionContainer.setVisibility(View.GONE)
            okButton.setOnClickListener(View.OnClickListener { v: View? ->
                val selected = selectedRes
                if (selected != null) {
                    // The fragment is popped before the callback runs. Type 5 resources are passed
                    // through resolvePrecomp first.
                    activity!!.supportFragmentManager.popBackStack()
                    if (selected.resource.getType() != 5) {
                        // selectCallback cannot be null here because isSelectMode checked it.
                        selectCallback!!.doAction(selected)
                    } else {
                        selectCallback!!.doAction(resolvePrecomp(selected))
                    }
                } else {
                    // With nothing selected, the OK button shows a toast and the fragment stays
                    // open.
                    ToastUtils.showShortToast(context, R.string.calvivo_selectresourcefirst)
                }
            })
        }
        initState()
    }

    private fun resolvePrecomp(precompRes: ResourceHolder): ResourceHolder {
        return precompRes
    }

    /**
     * 根据选中的资源来切换tab，
     */
    private fun selectByType(cur: ResourceHolder) {
        // Maps resource types to pages: 2 goes to the image page (0), 6 and 3 go to the video page
        // (1), 1 goes to the color page (2), and 4 goes to the audio page (3). Other types, such
        // as 5, change nothing. If the pager is already on the matching page, cur is selected.
        // Otherwise the pager moves there and the selection is cleared. For example, a color added
        // while the image page is showing moves the pager to page 2 and ends with no selection,
        // even though addRes had just selected it.
        val res = cur.resource
        if (res.getType() == 2) {
            if (viewPager.currentItem != imagePageIndex) {
                viewPager.currentItem = imagePageIndex
                val fragment = getCachedFragmentAt(viewPager.currentItem)
                fragment?.releaseGrid()
                setSelected(null)
            } else {
                setSelected(cur)
            }
        } else if (res.getType() == 6) {
            if (viewPager.currentItem == videoPageIndex) {
                setSelected(cur)
            } else {
                viewPager.currentItem = videoPageIndex
                setSelected(null)
                val fragment = getCachedFragmentAt(viewPager.currentItem)
                fragment?.releaseGrid()
            }
        } else if (res.getType() == 3) {
            if (viewPager.currentItem == videoPageIndex) {
                setSelected(cur)
            } else {
                viewPager.currentItem = videoPageIndex
                setSelected(null)
                val fragment = getCachedFragmentAt(viewPager.currentItem)
                fragment?.releaseGrid()
            }
        } else if (res.getType() == 1) {
            if (viewPager.currentItem == colorPageIndex) {
                setSelected(cur)
            } else {
                viewPager.currentItem = colorPageIndex
                setSelected(null)
                val fragment = getCachedFragmentAt(viewPager.currentItem)
                fragment?.releaseGrid()
            }
        } else if (res.getType() == 4) {
            if (viewPager.currentItem != audioPageIndex) {
                viewPager.currentItem = audioPageIndex
                setSelected(null)
                val fragment = getCachedFragmentAt(viewPager.currentItem)
                fragment?.releaseGrid()
            } else {
                setSelected(cur)
            }
        }
    }

    /**
     * 更新详情.
     */
    private fun updateDetail(res: ResourceHolder?) {
        // A null resource clears the table.
        if (res == null) {
            detailContainer.showValues(ListUtils.emptyList())
            return
        }
        // Rows are added in a fixed order: name, used layers, then (when a resource is present)
        // the use count and the extension if it is non-empty. Non-audio resources get size, frame
        // data and color or audio info; type 4 gets only duration. File size is added last when it
        // is positive.
        val items = ArrayList<Pair<String, String>>()
        items.add(Pair(context!!.getString(R.string.calvivo_name), res.name))
        items.add(Pair(context!!.getString(R.string.usedlayers), res.layerOffsets))
        if (res.resource != null) {
            items.add(Pair(context!!.getString(R.string.calvivo_usetime), res.getRefCount().toString()))
            if (!TextUtils.isEmpty(res.resource.getSource().getFileExt())) {
                items.add(Pair(context!!.getString(R.string.calvivo_fileext), res.resource.getSource().getFileExt()))
            }
            if (res.resource.getType() != 4) {
                items.add(
                    Pair(
                        context!!.getString(R.string.calvivo_size),
                        res.resource.getSource().getWidth().toString() + "x" + res.resource
                            .getSource().getHeight() + " " + context!!.getString(R.string.pixel)
                    )
                )
                // Frame rate and duration are listed only for sources that report a positive frame
                // rate.
                if (res.resource.getSource().getRender().getFrameRate() > 0f) {
                    items.add(
                        Pair(
                            context!!.getString(R.string.calvivo_fps),
                            String.format("%.2f fps", res.resource.getSource().getRender().getFrameRate())
                        )
                    )
                    items.add(
                        Pair(
                            context!!.getString(R.string.calvivo_duration),
                            TimeFormats.formatDuration(
                                res.resource.getDuration().toLong(),
                                context
                            )
                        )
                    )
                }
                if (res.resource.getType() == 1) {
                    // Example: 0xFF336699 shows as "ARGB #ff336699 / (255,51,102,153)".
                    // Integer.toHexString drops leading zeros, so 0x00FF0000 shows as "#ff0000".
                    val argb = res.resource.getColor()
                    val a = Color.alpha(argb)
                    val r = Color.red(argb)
                    val g = Color.green(argb)
                    val b = Color.blue(argb)
                    items.add(
                        Pair(
                            context!!.getString(R.string.color),
                            "ARGB #" + Integer.toHexString(argb) + " / (" + a + "," + r + "," + g + "," + b + ")"
                        )
                    )
                } else if (res.resource.getSource().getRender().hasAudioTrack()) {
                    // Every non-color, non-audio resource gets an audio row, either "has audio" or
                    // "no audio".
                    items.add(
                        Pair(
                            context!!.getString(R.string.calvivo_audiokey),
                            context!!.getString(R.string.calvivo_hasaudio)
                        )
                    )
                } else {
                    items.add(
                        Pair(
                            context!!.getString(R.string.calvivo_audiokey),
                            context!!.getString(R.string.calvivo_noaudio)
                        )
                    )
                }
            } else {
                items.add(
                    Pair(
                        context!!.getString(R.string.calvivo_duration),
                        TimeFormats.formatDuration(
                            res.resource.getDuration().toLong(),
                            context
                        )
                    )
                )
            }
            // Sizes of zero or below are left out of the table.
            val resFileSize = res.resource
                .getFileSize()
            if (resFileSize > 0) {
                items.add(
                    Pair(
                        context!!.getString(R.string.calvivo_filesize),
                        FileUtils.formatBytes(resFileSize.toLong())
                    )
                )
            }
        }
        detailContainer.showValues(items)
    }

    /**
     * Called from the undo manager's change listener so the buttons follow the stack state.
     */
    private fun refreshUndoButtons() {
        redoButton.isEnabled = undoManager.canRedo()
        undoButton.isEnabled = undoManager.canUndo()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.resource_manage_fragment, container, false)
        bindViews(rootView)
        // Opens the undo group that onDestroy closes with endUndoGroup. Every action recorded
        // while this fragment is open falls between those two calls.
        undoManager.beginUndoGroup()
        // The value returned here is kept in undoListener and handed back to setUndoManageChanged
        // in onDestroy.
        undoListener = undoManager.setUndoManageChanged {
            refreshUndoButtons()
        }
        // Both buttons start disabled until the listener reports a change.
        undoButton.isEnabled = false
        redoButton.isEnabled = false
        return rootView
    }

    private fun closeFragment() {
        activity!!.supportFragmentManager.popBackStack()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Marked before anything else so that refreshAfterChange calls reaching the fragment from
        // now on skip the UI.
        isDestroyed = true
        // Closes the group opened in onCreateView.
        undoManager.endUndoGroup()
        undoManager.setUndoManageChanged(undoListener)
        // The resource changes made here are written out off the main thread, after the fragment
        // is already marked destroyed.
        ThreadPools.executeOnNetworkPool(this::onDestroyCleanup)
    }

    /**
     * Runs on the network pool, scheduled from onDestroy.
     */
    private fun onDestroyCleanup() {
        calviVo.saveModified()
    }

    /**
     * A bottom-sheet grid entry. An icon id of 0 leaves the icon view untouched, and tapping the
     * entry runs runnable through onSheetItemSelected.
     */
    class SheetItem(@field:DrawableRes @param:DrawableRes private val iconRes: Int,
                    private val titleRes: String,
                    val runnable: Runnable
    ) :
        GridItem {
        override val title: String
            get() = titleRes

        override fun populateIcon(iconView: ImageView) {
            if (iconRes != 0) {
                iconView.setImageResource(iconRes)
            }
        }

        override fun configureTitle(view: TextView) {
            super.configureTitle(view)
        }
    }

    /**
     * Nothing is recorded when the name is unchanged. Otherwise the rename is applied immediately
     * and then recorded. The action's perform reapplies the new name and its undo restores the old
     * one. For example, renaming "Color3" to "Sky" and then undoing gives "Color3" again.
     */
    private fun renameRes(l: ResourceHolder, value: Any) {
        val newName = value.toString()
        if (l.name != newName) {
            val old = l.name
            l.rename(newName)
            refreshAfterChange(l)
            undoManager.add(object : UserAction() {
                override fun perform() {
                    l.rename(newName)
                    refreshAfterChange(l)
                }

                override fun undo() {
                    l.rename(old)
                    refreshAfterChange(l)
                }
            })
        }
    }

    /**
     * The pager calls getItem when it needs a page; each call builds a fresh tab fragment and
     * stores a weak reference to it for refreshTabs and the release calls.
     */
    private inner class TabPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val created = getTabFragment(position)
            cachedFragments[position] = WeakReference(created)
            return created
        }

        fun getTabFragment(pos: Int): LayerSelectFragment {
            return getTabFragmentAt(pos)
        }

        override fun getCount(): Int {
            return tabCount
        }

        /**
         * Returns null, so the adapter hands no saved state to the pager.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }

    /**
     * These indices follow the order of tabItems. The type 5 tab at position 4 has no named index,
     * and selectByType never moves to it.
     */
    private val imagePageIndex: Int
        get() = 0
    private val videoPageIndex: Int
        get() = 1
    private val colorPageIndex: Int
        get() = 2
    private val audioPageIndex: Int
        get() = 3

    /**
     * Each tab factory builds a LayerSelectFragment on the workspace composition, loads it with
     * filterByType for its type, and routes the fragment's reported picks to selectFirst.
     */
    private fun createGifTab(): LayerSelectFragment {
        val fragment =
            LayerSelectFragment(workspace.composition, true, false, { items -> selectFirst(items!!) })
        fragment.setResources(filterByType(5))
        return fragment
    }

    private fun createImageTab(): LayerSelectFragment {
        val fragment =
            LayerSelectFragment(workspace.composition, true, false, { images ->
                selectFirst(
                    images!!
                )
            })
        fragment.setResources(filterByType(2))
        return fragment
    }

    private fun createVideoTab(): LayerSelectFragment {
        val fragment =
            LayerSelectFragment(workspace.composition, true, false, { videos ->
                selectFirst(
                    videos!!
                )
            })
        fragment.setResources(filterByType(6))
        return fragment
    }

    private fun createColorTab(): LayerSelectFragment {
        val fragment = LayerSelectFragment(
            workspace.composition, true, false, { colors -> selectFirst(colors!!) }
        )
        fragment.setResources(filterByType(1))
        return fragment
    }

    private fun createAudioTab(): LayerSelectFragment {
        val fragment =
            LayerSelectFragment(workspace.composition, true, false, { audios ->
                selectFirst(
                    audios!!
                )
            })
        fragment.setResources(filterByType(4))
        return fragment
    }

    /**
     * Only the first reported resource becomes the selection. An empty list leaves the current
     * selection as it is.
     */
    private fun selectFirst(list: List<ResourceHolder>) {
        if (list.size > 0) {
            setSelected(list.get(0))
        }
    }

    /**
     * The audio tab takes type 4 plus read-only type 6 or 3 resources. The video tab takes type 6
     * or 3 resources that are not read-only. Every other tab takes an exact type match. Example:
     * with resList [A(type 4), B(type 6, read-only), C(type 6)], the audio tab gets [B, A] and the
     * video tab gets [C].
     */
    private fun filterByType(type: Int): List<ResourceHolder> {
        val filtered = ArrayList<ResourceHolder>()
        if (type == 4) {
            // 音频页同时列出只读的视频资源
            for (index in resList.indices) {
                val item = resList[index]
                if (item.resource.getType() != 4 && (item.resource.getType() != 6 && item.resource.getType() != 3 || !item.isReadOnly())) {
                    continue
                }
                filtered.add(item)
            }
        } else if (type == 6 || type == 3) {
            for (index in resList.indices) {
                val item = resList[index]
                if (item.resource.getType() != 6 && item.resource.getType() != 3 || item.isReadOnly()) {
                    continue
                }
                filtered.add(item)
            }
        } else {
            for (index in resList.indices) {
                val item = resList[index]
                if (item.resource.getType() == type) {
                    filtered.add(item)
                }
            }
        }
        // The reversal puts the entries that sit earliest in resList last in the tab.
        return reverseList(filtered)
    }

    /**
     * Returns null when the pager has not created that page yet or the fragment has been
     * collected.
     */
    fun getCachedFragmentAt(pos: Int): LayerSelectFragment? {
        val reference = cachedFragments[pos]
        return reference?.get()
    }

    /**
     * Builds a new fragment through the tab's supplier and does not look in cachedFragments.
     */
    fun getTabFragmentAt(pos: Int): LayerSelectFragment {
        val tab = tabItems[pos]
        return tab.fragmentCreator.get()
    }

    private fun setupTabs(rootView: View) {
        tabLayout = ((rootView.findViewById<View>(R.id.tabLayout)) as TabLayout)
        // Unselected tabs use white text and the selected tab uses red, matching the red
        // indicator.
        tabLayout.setTabTextColors(Color.WHITE, Color.RED)
        tabLayout.setSelectedTabIndicatorColor(Color.RED)
        viewPager = (rootView.findViewById<View>(R.id.viewPager)) as ViewPager
        pageAdapter = TabPagerAdapter(childFragmentManager)
        viewPager.adapter = pageAdapter
        // Together with the tab listener below, this keeps the tab strip and the pager in step in
        // both directions.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(tabSelectedListener)
        tabItems = arrayOf(
            TabItem(getTabName(2), 2) { this.createImageTab() },
            TabItem(getTabName(6), 6) { this.createVideoTab() },
            TabItem(getTabName(1), 1) { this.createColorTab() },
            TabItem(getTabName(4), 4) { this.createAudioTab() },
            TabItem(getTabName(5), 5) { this.createGifTab() })
        // The first addTab makes tab 0 selected. The listener ignores it because the pager is
        // already at page 0.
        for (tabItem in tabItems) {
            val tab = tabLayout.newTab()
            tab.text = tabItem.name
            tabLayout.addTab(tab)
        }
    }

    /**
     * getTabName needs an attached context, so it is only called from setupTabs during
     * onCreateView.
     */
    private fun getTabName(type: Int): String {
        return ResourceManageHelper.getResourceTypeLabel(context!!, type)
    }

    private fun getTabIcon(type: Int): Int {
        return R.drawable.delete_segment
    }

    /**
     * Source of resList in initState and resetRes, read fresh from calviVo on each access.
     */
    private val resListNorReadOnly: List<ResourceHolder>
        private get() {
            val resourcesSorted = calviVo.getResourcesSorted()
            if (isSelectMode) {
                return resourcesSorted
            }
            return resourcesSorted
        }
    val isSelectMode: Boolean
        get() = selectCallback != null

    /**
     * Rebuilds the list of every live tab from resList and then reapplies the current selection as
     * a one-element list, or as an empty list when nothing is selected.
     */
    private fun refreshTabs() {
        val selected = selectedRes
        val currentSelected: List<ResourceHolder>
        currentSelected = if (selected != null) {
            ListUtils.asList(selected)
        } else {
            ListUtils.emptyList()
        }
        for (i in 0 until tabCount) {
            val fragment = getCachedFragmentAt(i)
            if (fragment != null) {
                val items = filterByType(tabItems[i].type)
                fragment.setResources(items)
                fragment.selectResources(currentSelected)
            }
        }
    }

    /**
     * Reverses a copy, so the list passed in stays unchanged.
     */
    private fun reverseList(data: List<ResourceHolder>): List<ResourceHolder> {
        val reversed = ArrayList(data)
        reversed.reverse()
        return reversed
    }

    /**
     * With no selection, all four action buttons are hidden. Type 5 allows only rename. Type 4
     * shows delete and "replace by audio" without color. Every other type shows rename, delete,
     * "replace by media" and color.
     */
    private fun updateButtons() {
        if (isSelectMode) {
            return
        }
        if (selectedRes == null) {
            renameButton.visibility = View.GONE
            deleteButton.visibility = View.GONE
            replaceMediaButton.visibility = View.GONE
            replaceColorButton.visibility = View.GONE
        } else {
            renameButton.visibility = View.VISIBLE
            if (selectedRes!!.resource.getType() == 5) {
                deleteButton.visibility = View.GONE
                replaceMediaButton.visibility = View.GONE
                replaceColorButton.visibility = View.GONE
            } else {
                deleteButton.visibility = View.VISIBLE
                replaceMediaButton.visibility = View.VISIBLE
                if (selectedRes!!.resource.getType() == 4) {
                    replaceMediaButton.setText(R.string.calvivo_replacebyaudio)
                    replaceColorButton.visibility = View.GONE
                } else {
                    replaceColorButton.visibility = View.VISIBLE
                    replaceMediaButton.setText(R.string.calvivo_replacebymedia)
                }
            }
        }
    }

    /**
     * confirm delete of selected resource.
     */
    private fun confirmDelete() {
        // The selection is read when the user confirms, not when the dialog opens. The action is
        // added to the undo stack before perform runs.
        DialogHelper.showConfirmDialog(
            activity,
            true,
            getString(R.string.deleterestitle),
            getString(R.string.deleterescontent),
            getString(R.string.yes),
            getString(R.string.no),
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    val toDelete = selectedRes
                    if (toDelete != null) {
                        val action = RemoveResAction(
                            toDelete,
                            calviVo,
                            WeakReference(this@ResourceManageFragment)
                        )
                        undoManager.add(action)
                        action.perform()
                    }
                }

                override fun onCancel() {}
            })
    }

    /**
     * 删除素材的动作.
     */
    class RemoveResAction(
        val res: ResourceHolder,
        val calviVo: ResourceManager,
        private val fragmentRef: WeakReference<ResourceManageFragment>
    ) :
        UserAction() {
        var savedItem: Any? = null
        override fun perform() {
            savedItem = calviVo.detachResourceLayers(res)
            val fragment = fragmentRef.get()
            fragment?.removeRes(res)
        }

        override fun undo() {
            if (savedItem != null) {
                calviVo.restoreResource(res, savedItem!!)
            }
            val fragment = fragmentRef.get()
            fragment?.resetRes(res)
        }
    }

    /**
     * Clears the selection first if it is the removed resource, so updateButtons and updateDetail
     * below see the new state.
     */
    fun removeRes(res: ResourceHolder) {
        if (res == selectedRes) {
            selectedRes = null
        }
        val index = resList.indexOf(res)
        if (index >= 0) {
            resList.removeAt(index)
        }
        refreshTabs()
        updateButtons()
        if (selectedRes != null) {
            updateDetail(selectedRes)
        } else {
            updateDetail(null)
        }
    }

    /**
     * Reloads resList from calviVo instead of reinserting res, so a restored resource lands
     * wherever getResourcesSorted puts it.
     */
    fun resetRes(res: ResourceHolder) {
        resList.clear()
        resList.addAll(resListNorReadOnly)
        refreshTabs()
        updateButtons()
        if (selectedRes != null) {
            updateDetail(selectedRes)
        } else {
            updateDetail(null)
        }
    }

    private fun setSelected(target: ResourceHolder?) {
        // An equal target returns at once, so selecting the same resource again does not rebuild
        // the detail table.
        if (selectedRes == target) {
            return
        }
        selectedRes = target
        updateDetail(selectedRes)
        updateButtons()
    }

    private fun onColorMenu() {
        // The counter must be ready before onColorPicked increments it with !!.
        ensureColorCounter()
        DialogHelper.showColorPicker(activity, selectedIndex) { index ->
            onColorPicked(
                index as Int
            )
        }
    }

    /**
     * The new color's name is the localized color label plus the next counter value. If existing
     * color names end in 2 and 5, the new one ends in 6. Its size is the composition size. It is
     * then added and shown on the color page.
     */
    private fun onColorPicked(index: Int) {
        selectedIndex = index
        colorCounter = colorCounter!! + 1
        val newRes = calviVo.createSolid(index, getString(R.string.calvivo_color) + colorCounter, workspace.composition.getWidth(), workspace.composition.getHeight())
        addRes(newRes)
        selectByType(newRes)
    }

    /**
     * 从已有颜色资源的名称中取最大的编号，没有则为0
     */
    private fun ensureColorCounter() {
        // Only the first call scans resList; later calls keep the counter as it is. With no color
        // names ending in a number, it starts at 0.
        if (colorCounter == null) {
            for (res in resList) {
                if (res.resource.getType() == 1) {
                    val num = TextLayoutUtils.parseTrailingInt(res.name)
                    if (num != null) {
                        if (colorCounter == null || num > colorCounter!!) {
                            colorCounter = num
                        }
                    }
                }
            }
            if (colorCounter == null) {
                colorCounter = 0
            }
        }
    }

    /**
     * Replaces the render of the resource being edited with a solid that keeps its name and source
     * width and height. The snapshot is taken before perform so undo can restore the previous
     * render. keepDim is true for this change.
     */
    private fun onIndexPicked(res: ResourceHolder, index: Int) {
        selectedIndex = index
        colorCounter = colorCounter!! + 1
        val newone =
            calviVo.createNamedSolid(res.name, index, res.resource.getSource().getWidth(), res.resource.getSource().getHeight())
        val action = ResChangeAction(
            res,
            res.createSnapshot(),
            newone,
            true,
            WeakReference(this@ResourceManageFragment)
        )
        undoManager.add(action)
        refreshAfterChange(res)
        action.perform()
        // Away from the color page, the pager moves there and the selection is cleared.
        if (viewPager.currentItem != colorPageIndex) {
            viewPager.currentItem = colorPageIndex
            setSelected(null)
        }
    }

    private fun requireAudioPermission(task: Runnable) {
        // The granted flag is stored by onPermissionResult and the task runs whether or not
        // permission was granted.
        ResourceManageHelper.requestPermission(context!!) { granted -> onPermissionResult(task, granted!!) }
    }

    fun isPermissionGranted(): Boolean {
        return isBusy
    }

    private fun pickImage() {
        // A picked image is added as a new resource, and selectByType moves to its page. Errors
        // show their message, or an empty toast when there is none.
        workspace
            .setSelectionListener(object : ResCallback {
                override fun onResult(resHolder: ResourceHolder, fromUser: Boolean) {
                    addRes(resHolder)
                    selectByType(resHolder)
                }

                override fun onError(error: Exception) {
                    ToastUtils.showShortToast(context, error.message ?: "")
                }
            })
    }

    private fun showAddMenu() {
        // Four entries: color, image, video and audio. getTabIcon returns the same drawable for
        // every type.
        val items: List<SheetItem> = listOf(SheetItem(getTabIcon(1), getString(R.string.calvivo_color)) { onColorMenu() },
            SheetItem(getTabIcon(2), getString(R.string.calvivo_image)) { pickImage() },
            SheetItem(getTabIcon(6), getString(R.string.calvivo_video)) { pickVideo() },
            SheetItem(getTabIcon(4), getString(R.string.calvivo_audio)) { pickMusicCut() })
        val dialog = MaterialDialog(context!!, BottomSheet(LayoutMode.WRAP_CONTENT))
        dialog.gridItems(
            items,
            selection = { sheetDialog: MaterialDialog, index: Int, item: SheetItem -> onSheetItemSelected(sheetDialog, index, item) }
        )
        dialog.show()
    }

    /**
     * 添加素材.
     */
    private fun addRes(c: ResourceHolder) {
        // Inserts and selects directly, without setSelected, and records an action. Its undo
        // remembers the position, removes the resource from resList and calviVo, and refreshes the
        // tabs. Its perform reinserts it at that position, or at 0 if indexOf returned -1, and
        // adds it back to calviVo.
        resList.add(0, c)
        selectedRes = c
        undoManager.add(object : UserAction() {
            var index = 0
            override fun perform() {
                if (index >= 0) {
                    resList.add(index, c)
                } else {
                    resList.add(0, c)
                }
                calviVo.addDrawResource(c.resource)
                refreshTabs()
            }

            override fun undo() {
                index = resList.indexOf(c)
                resList.remove(c)
                calviVo.removeResource(c.resource)
                refreshTabs()
            }
        })
        updateButtons()
        updateDetail(selectedRes)
        refreshTabs()
    }

    /**
     * Both undo and redo act on the workspace's shared stack; the undo manager's change listener
     * then refreshes the buttons.
     */
    fun undo() {
        undoManager.undoTop()
    }

    fun redo() {
        undoManager.redo()
    }

    fun rename() {
        val cur = selectedRes
        if (cur != null) {
            // The input screen opens in containerId with the current name filled in, and the
            // entered value goes to renameRes.
            InputTextFragment.show(
                activity,
                containerId,
                cur.name
            ) { value: Any -> renameRes(cur, value) }
        }
    }

    private fun replaceColor() {
        val cur = selectedRes
        if (cur != null) {
            ensureColorCounter()
            // The index chosen replaces the selected resource's render, unlike onColorMenu, which
            // adds a new resource.
            DialogHelper.showColorPicker(activity, selectedIndex) { index -> onIndexPicked(cur, index as Int) }
        }
    }

    private fun replaceMedia() {
        val cur = selectedRes
        if (cur != null) {
            // Audio resources go through the music picker and cutter. Every other type asks for
            // permission and then goes to confirmAndCrop.
            if (cur.resource.getType() == 4) {
                workspace.loadMusic(
                    { item: MusicCutItem -> onMusicCutPicked(cur, item) }
                ) { error: Exception -> showErrorMessage(error) }
            } else {
                requireAudioPermission { confirmAndCrop(cur) }
            }
        }
    }

    private fun onMusicCutPicked(
        cur: ResourceHolder,
        item: MusicCutItem
    ) {
        // Extension and base name are taken from the picked path on the calling thread, before the
        // slower resource creation moves to a worker.
        val ext = FileUtils.getFileExt(item.path)
        val baseName = FileUtils.getFileNameFromPath(item.path)
        ThreadPools.submitNonNetwork({ cutMusicAsync(item, baseName, ext, cur) })
    }

    private fun cutMusicAsync(
        item: MusicCutItem,
        baseName: String?,
        ext: String?,
        cur: ResourceHolder
    ) {
        // The audio resource is trimmed to the picked start and end and built on a worker. The
        // undoable change is then applied on the main thread.
        val resolvedUri = calviVo.resolveUri(item.path)
        val audioRes = calviVo.createAudioResource(
            resolvedUri, baseName!!, ext!!, item.start.toLong(),
            item.end.toLong()
        )
        ThreadPools.postOnMain { applyChange(cur, audioRes) }
    }

    private fun applyChange(cur: ResourceHolder, newOne2: MediaSource2) {
        // keepDim is false for audio replacement.
        val action = ResChangeAction(cur, cur.createSnapshot(), newOne2, false, WeakReference(this))
        undoManager.add(action)
        action.perform()
        refreshAfterChange(cur)
    }

    /**
     * perform swaps in the new render and undo restores the snapshot. Every caller in this class
     * takes that snapshot before perform runs, so undo returns to the state before the change.
     * Both paths refresh the fragment only while it is still reachable.
     */
    class ResChangeAction(
        val res: ResourceHolder,
        val oldSnapshot: ResourceHolder.RenderSnapshot,
        private val newone: MediaSource2,
        private val keepDim: Boolean,
        private val fragment: WeakReference<ResourceManageFragment>
    ) :
        UserAction() {
        override fun perform() {
            res.setRender(newone, keepDim)
            val actual = fragment.get()
            actual?.refreshAfterChange(res)
        }

        override fun undo() {
            res.restoreSnapshot(oldSnapshot)
            val actual = fragment.get()
            actual?.refreshAfterChange(res)
        }

    }

    /**
     * After onDestroy nothing is refreshed. The detail table is rebuilt only when the changed
     * resource is the selected one, or cleared when nothing is selected.
     */
    fun refreshAfterChange(cur: ResourceHolder) {
        if (!isDestroyed) {
            refreshTabs()
            if (cur == selectedRes) {
                updateDetail(cur)
            } else if (selectedRes == null) {
                updateDetail(null)
            }
        }
    }

    private fun confirmAndCrop(cur: ResourceHolder) {
        // Closes the workspace panel and waits for a list of picked media. An empty list is
        // ignored.
        workspace.setPanelVisible(false, object : PicListCallback {
            override fun onPicsLoaded(items: List<ItemIsStringOrVideo>) {
                if (items.size < 1) {
                    return
                }
                val filtered = ArrayList<VideoToGifItem>(items.size)
                for (item in items) {
                    filtered.add(item.toImageVideoToGifItem())
                }
                // With permission granted, a frame source is built from the picks and the crop
                // screen opens sized to the current resource. Otherwise the replacement is built
                // on a worker without cropping.
                if (isPermissionGranted()) {
                    val frames = DrawableCreator.createFromItems(items)
                    val width = cur.resource.getSource().getWidth()
                    val height = cur.resource.getSource().getHeight()
                    ThreadPools.postOnMain { startCropImage(width, height, frames, filtered, cur) }
                } else {
                    ThreadPools.submitNonNetwork { fromMediaList(filtered, cur) }
                }
            }

            override fun onError(e: Exception) {
                ToastUtils.showShortToast(context, e.message ?: "")
            }
        })
    }

    // 先裁切，再用裁切结果替换资源
    private fun startCropImage(
        width: Int,
        height: Int,
        frames: pl.droidsonroids.gif.FrameSource?,
        items: ArrayList<VideoToGifItem>,
        cur: ResourceHolder
    ) {
        // When cropping returns, the new resource is built on a worker. On the main thread the
        // crop info, if present, is set before perform so the applied render already carries it.
        // keepDim is true here.
        AETemplateUseLauncher.cropImageForResult(activity!!, containerId, true, width, height, frames!!) { info: CropInfo? ->
            ThreadPools.submitNonNetwork {
                val newone = calviVo.createFromMedias(items)
                ThreadPools.postOnMain {
                    val action = ResChangeAction(cur, cur.createSnapshot(), newone, true, WeakReference(this))
                    undoManager.add(action)
                    if (info != null) {
                        newone.setCropInfo(info)
                    }
                    action.perform()
                    refreshAfterChange(cur)
                    selectByType(cur)
                }
            }
        }
    }

    /**
     * The path without cropping. It runs on a worker and posts the undoable replacement with
     * keepDim false back to the main thread.
     */
    private fun fromMediaList(items: ArrayList<VideoToGifItem>, cur: ResourceHolder) {
        val newone = calviVo.createFromMedias(items)
        ThreadPools.postOnMain {
            val action = ResChangeAction(cur, cur.createSnapshot(), newone, false, WeakReference(this))
            undoManager.add(action)
            action.perform()
            refreshAfterChange(cur)
            selectByType(cur)
        }
    }

    /**
     * Used by pickMusicCut. The picked clip, trimmed to start and end, becomes a new resource
     * built on a worker.
     */
    private fun onVideoCut(item: MusicCutItem) {
        ThreadPools.submitNonNetwork { addCutRes(item) }
    }

    private fun addCutRes(item: MusicCutItem) {
        val l = calviVo.createClipResource(item.path, item.start.toLong(), item.end.toLong())
        ThreadPools.postOnMain { finishAddRes(l) }
    }

    /**
     * Runs on the main thread: adds the resource and moves the pager to its page.
     */
    private fun finishAddRes(l: ResourceHolder) {
        addRes(l)
        selectByType(l)
    }

    private fun onPermissionResult(task: Runnable, granted: Boolean) {
        // Stores the result before running the task, so the task can read it through
        // isPermissionGranted.
        isBusy = granted
        task.run()
    }

    private fun pickVideo() {
        // Registers a callback with the workspace. A successful export is turned into a new
        // resource on a worker and added on the main thread.
        val callback = getVideoSelect()
        workspace.setExportCallback(callback)
    }

    private fun getVideoSelect(): GifExportCallback {
        val callback = object : GifExportCallback {
            override fun onSuccess(entity: List<VideoToGifItem>) {
                ThreadPools.submitNonNetwork { addVideoCut(entity) }
            }

            override fun onFailed(ex: Exception?) {
                showErrorMessage(ex)
            }
        }
        return callback
    }

    private fun addVideoCut(entity: List<VideoToGifItem>) {
        // Builds one resource from the whole exported list.
        val l = calviVo.createFromMediaList(entity)
        ThreadPools.postOnMain { finishAddRes(l) }
    }

    private fun pickMusicCut() {
        // The audio entry in the add menu goes through the same music picker as replaceMedia, but
        // creates a new resource instead of replacing one.
        workspace.loadMusic({ item: MusicCutItem -> onVideoCut(item) }, { error: Exception ->
            showErrorMessage(
                error
            )
        })
    }

    private fun showErrorMessage(ex: Exception?) {
        // A null exception or message shows an empty toast.
        ToastUtils.showShortToast(context, ex?.message ?: "")
    }

    /**
     * name labels the tab, type is what refreshTabs passes to filterByType, and fragmentCreator
     * builds the page for the adapter.
     */
    data class TabItem(
        val name: String,
        val type: Int,
        val fragmentCreator: Supplier2<LayerSelectFragment>
    )
}
