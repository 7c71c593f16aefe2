/*
 * Shows a paged list of effect resources. The data source is picked by category, and every result
 * is wrapped into a FilterItemBinder. Each page marks an item as selected when its resId equals
 * selectedPath, then passes the page to the list callback. The selection comes from
 * selectLiveData: it is read once the view exists, then observed, and each change toggles the old
 * and new binders through applyFilter. In the STATE_DOWNLOADED category, the cached list is
 * filtered on a background thread, stale entries are pruned from the cache, and each item gets a
 * press popup that can delete its effect.
 */
package app.ae.audioselect

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.callback.ActionCallback
import callback.ResultCallback
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import popup.PopupUtils
import app.resource2.ResourceItemBase
import app.util2.AppLogger
import app.util2.ThreadPools
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.login.ResListUtils
import layout.ae.goods.data.AECommonResource

class SpecialEffectFragment(
    type: Int,
    containerId: Int,
    selectLiveData: ObservableProperty<String>,
    actionCallback: ActionCallback<AECommonResource>
) : AbstractRecordListFragment(containerId, type, actionCallback) {
    /**
     * resId of the selected effect, or null when nothing is selected; both fetchPage and
     * updateSelectedState compare it against each binder's resId.
     */
    @JvmField
    var selectedPath: String? = null

    @JvmField
    var selectLiveData: ObservableProperty<String>

    /**
     * One press handler per fragment; only binders built in the STATE_DOWNLOADED branch receive
     * it, so only those items open the delete popup.
     */
    @JvmField
    val itemBinder: SpecialEffectItem

    /**
     * onCreateView can run again for the same fragment instance, and this flag stops a second
     * observer from being registered on selectLiveData.
     */
    private var selectObserverAdded = false

    override fun getItemLayout(): Int {
        return R.layout.item_special_effect
    }

    override fun getExtraFlag(): Int {
        // Converts the dp_70 dimension to pixels and truncates it to an Int; this throws if the
        // fragment has no context.
        return context!!.resources.getDimension(R.dimen.dp_70).toInt()
    }

    override fun fetchPage(
        forcerefresh: Boolean,
        startIndex: Int,
        count: Int,
        listAction: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
        errorAction: ActionCallback<TYJsonStatusRes>
    ) {
        // A category that matches none of these branches never calls listAction or errorAction.
        if (category == ResourceUtils.STATE_DOWNLOADING) {
            // errorAction is not passed on in this branch, unlike the STATE_FAILED and
            // STATE_PAUSED branches.
            GoodsManageLocator.getGoodsManage().loadCommonResList(
                startIndex, count, ActionCallback { onlineList ->
                    val list = wrapItems(onlineList!!)
                    //标记选中
                    for (binder in list) {
                        if (binder != null) {
                            if (binder.resId == selectedPath) {
                                binder.setSelected4(true)
                            } else {
                                binder.setSelected4(false)
                            }
                        }
                    }
                    listAction.doAction(list)
                },
            )
        } else if (category == ResourceUtils.STATE_DOWNLOADED) {
            // Loads the whole cached list (0 to Int.MAX_VALUE) and pages it only after filtering,
            // because filtering can drop entries. For example, with 30 cached entries and 5 of
            // them stale, startIndex 20 and count 10 yield filtered items 20 to 24.
            val path: String = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.effectType)
            //本地特效
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(
                path, 0, Int.MAX_VALUE, ActionCallback { list ->
                    if (context != null && !isDetached) {
                        // Filtering checks files and may rewrite the cache, so it runs on a
                        // non-network pool thread; the finished page is posted back to the main
                        // thread.
                        ThreadPools.submitNonNetwork(object : Runnable {
                            override fun run() {
                                val newList = filterByCache(list!!, path)
                                val subList = ResListUtils.subList(newList, startIndex, count)
                                val filterItemBinders = wrapItems(subList)
                                //标记选中
                                for (filterItemBinder in filterItemBinders) {
                                    filterItemBinder.item.reset()
                                    // Attaches the shared delete-popup handler to cached items
                                    // only.
                                    filterItemBinder.pressListener = itemBinder
                                    updateSelectedState(filterItemBinder)
                                }
                                ThreadPools.postOnMain(Runnable { listAction.doAction(filterItemBinders) })
                            }
                        })
                    }
                },

                )
        } else if (category == ResourceUtils.STATE_NONE) {
            // Loads by the effect type name as the key, paged directly with startIndex and count.
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(
                GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.effectType),
                startIndex,
                count,
                ActionCallback { list ->
                    val list1 = wrapItems(list!!)
                    //标记选中
                    for (binder in list1) {
                        if (binder != null) {
                            if (binder.resId == selectedPath) {
                                binder.setSelected4(true)
                            } else {
                                binder.setSelected4(false)
                            }
                        }
                    }
                    listAction.doAction(list1)
                },
            )
        } else if (category == ResourceUtils.STATE_FAILED) {
            GoodsManageLocator.getGoodsManage().loadResListByType(
                SearchLauncher.effectType,
                forcerefresh,
                startIndex,
                count, ActionCallback { list ->
                    val list1 = wrapItems(list!!)
                    //标记选中
                    for (binder in list1) {
                        if (binder != null) {
                            if (binder.resId == selectedPath) {
                                binder.setSelected4(true)
                            } else {
                                binder.setSelected4(false)
                            }
                        }
                    }
                    listAction.doAction(list1)
                },
                errorAction
            )
        } else if (category == ResourceUtils.STATE_PAUSED) {
            // Passes forcerefresh and errorAction through, like the STATE_FAILED branch.
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(
                forcerefresh,
                SearchLauncher.effectType,
                startIndex,
                count, ActionCallback<List<AECommonResource>> { list ->
                    val list1 = wrapItems(list!!)
                    //标记选中
                    for (binder in list1) {
                        if (binder != null) {
                            if (binder.resId == selectedPath) {
                                binder.setSelected4(true)
                            } else {
                                binder.setSelected4(false)
                            }
                        }
                    }
                    listAction.doAction(list1)
                },
                errorAction
            )
        }
    }

    /**
     * Shows a popup with a delete action on press. Deleting removes the entry from the effect
     * cache list, removes the binder from its list once the cache removal calls back, and deletes
     * the effect's data from disk when it is a directory.
     */
    class SpecialEffectItem : ResultCallback<View, ResourceItemBase<AECommonResource>> {
        override fun onResult(pressView: View, obj: ResourceItemBase<AECommonResource>) {
            PopupUtils.showPopup(
                pressView, R.layout.delete_upload_popview,
                ResultCallback<PopupWindow, View?> { popupWindow, view ->
                    val deleteView = view!!.findViewById<TextView>(R.id.textView147)
                    // Assumes the pressed object is a FilterItemBinder; any other type throws
                    // ClassCastException.
                    val fibObject = obj as FilterItemBinder
                    deleteView.setOnClickListener { v ->
                        popupWindow.dismiss()
                        val path =
                            GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.effectType)
                        //从缓存中移除
                        GoodsManageLocator.getGoodsManage().removeFromCommonResList(
                            path,
                            fibObject.item.resource.resId, {
                                // The list row is removed inside the cache-removal callback, so
                                // the UI changes only after the cache entry is gone.
                                val listener = fibObject.itemListener
                                if (listener != null) {
                                    listener.removeItem(fibObject)
                                }
                            },
                        )
                        val value =
                            (obj as FilterItemBinder).item.resource
                        val path1 = value.dataUri
                        // Only directory-based effects are deleted from disk; for any other
                        // dataUri the failure is just logged, and the cache entry has still been
                        // removed above.
                        if (FileUtils.isDirectoryPath(path1)) {
                            AppLogger.error(AEConstants.appName, "delete effect dir:$path1")
                            FileUtils.deleteDirPath(path1, true)
                        } else {
                            AppLogger.error(
                                AEConstants.appName,
                                ("Not dir, failed to delete effect dir:" + path1)
                            )
                        }
                    }
                    // Hides the popup's other two actions, leaving delete as the only choice.
                    view.findViewById<View>(R.id.textView276).visibility = View.GONE
                    view.findViewById<View>(R.id.textView277).visibility = View.GONE
                },
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ret = super.onCreateView(inflater, container, savedInstanceState)
        // Syncs the selection with the current value before the observer starts, so the first page
        // already shows the right selection.
        setSelectedPath(selectLiveData.w())
        if (!selectObserverAdded) {
            selectObserverAdded = true
            selectLiveData.a(object : ResultCallback<String?, String?> {
                // The observer receives the previous and new values; only the new one is used.
                override fun onResult(preObj: String?, obj: String?) {
                    setSelectedPath(obj)
                }
            })
        }
        return ret
    }

    /**
     * Does nothing when the path is unchanged. Otherwise it unselects binders matching the old
     * path and selects those matching the new one. For example, going from "a" to "b" clears "a"
     * and marks "b", while going to null only clears "a". Each predicate returns true when it
     * changed a binder.
     */
    fun setSelectedPath(path: String?) {
        if (path != selectedPath) {
            val oldPath = selectedPath
            selectedPath = path
            if (oldPath != null) {
                applyFilter { preObj ->
                    if (((preObj.item.resource as AECommonResource)
                            .resId == oldPath) && (preObj is FilterItemBinder)
                    ) {
                        preObj.setSelected4(false)
                        true
                    } else {
                        false
                    }
                }
            }
            if (path != null) {
                applyFilter { preObj ->
                    if (((preObj.item.resource as AECommonResource)
                            .resId == path) && (preObj is FilterItemBinder)
                    ) {
                        preObj.setSelected4(true)
                        true
                    } else {
                        false
                    }
                }
            }
        }
    }

    /**
     * 将列表对象包装成binder对象
     */
    fun wrapItems(list: List<AECommonResource>): List<FilterItemBinder> {
        val filterItemBinders: MutableList<FilterItemBinder> =
            ArrayList<FilterItemBinder>(list.size)
        // Without a context this returns an empty list, so fetchPage delivers an empty page.
        if (context != null) {
            for (audioInfos in list) {
                val filterItemBinder =
                    FilterItemBinder(
                        context!!,
                        audioInfos.getAEFilter()!!,
                        CommonResourceItem(audioInfos)
                    )
                filterItemBinder.setOnItemClickAction(onSelect)
                // Setting the fragment as itemListener lets the delete popup remove the row
                // through removeItem.
                filterItemBinder.itemListener = this
                filterItemBinders.add(filterItemBinder)
            }
        }
        return filterItemBinders
    }

    // Marks the item as selected when its resource id matches the current selection
    fun updateSelectedState(item: FilterItemBinder) {
        if (item.resId == selectedPath) {
            item.setSelected4(true)
        } else {
            item.setSelected4(false)
        }
    }

    /**
     * Keeps entries that have a resId, a non-empty dataUri, and a dataUri that is a local file, an
     * assets URI or a directory. Entries missing a resId or dataUri are skipped without touching
     * the cache; all others that fail the check are removed from the cache at path.
     */
    fun filterByCache(
        list: List<AECommonResource>,
        path: String
    ): List<AECommonResource> {
        val newList: MutableList<AECommonResource> = ArrayList<AECommonResource>(list.size)
        for (commonResource in list) {
            if (commonResource.resId == null) {
                AppLogger.error(
                    AEConstants.appName,
                    "local effect resid is null "
                )
                continue
            }

            if (TextUtils.isEmpty(
                    commonResource.dataUri
                )
            ) {
                AppLogger.error(
                    AEConstants.appName,
                    "local effect dataUri is null "
                )
                continue
            }

            if (HttpManage.isLocalFile(commonResource.dataUri) || FileUtils.isAssetsUri(
                    commonResource.dataUri
                ) || FileUtils.isDirectoryPath(
                    commonResource.dataUri
                )
            ) {
                newList.add(commonResource)
            } else {
                // Pruning the stale entry from the persisted list keeps later loads from returning
                // it again.
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(
                    path,
                    commonResource.resId,
                )
                AppLogger.error(
                    AEConstants.appName,
                    ("local effect dir not exist:" + commonResource.dataUri).toString() +
                            ",so remove it from cache:" + path
                )
            }
        }
        return newList
    }

    init {
        this.selectLiveData = selectLiveData
        // One SpecialEffectItem is created per fragment and shared by all cached-item binders.
        this.itemBinder = SpecialEffectItem()
    }
}
