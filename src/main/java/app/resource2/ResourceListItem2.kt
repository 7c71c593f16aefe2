/*
 * Binds one audio resource row in a list and keeps it in step with the resource's download, upload
 * and ownership state. The constructor attaches callbacks to the wrapped item that hop to the UI
 * thread and redraw the progress bar and status label through the binding. The binding is null
 * until bindHolder runs and is replaced on each rebind. bindStatus uses listCategory and the
 * item's flags to decide whether the status label shows a use button, a buy button, a status
 * message or nothing. Row clicks go to clickAction when it is set, otherwise to a menu picked by
 * listCategory, whose entries lead to delete, report, upload, trade detail or purchase actions.
 */
package app.resource2

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.catalog.ActionDialog as LocalResourceDialog
import app.catalog.ResourceItem
import app.catalog.ResourceNavigator
import com.elrirel.R
import com.elrirel.data.TYUserPublicInfo
import app.ui.binding.StatusProgressBinding
import app.callback.ResourceCallback
import app.goods.GoodsManageLocator
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.cutmp3.MusicCutItem
import app.apprentice.RegisterLoginLauncher
import app.picker.ActionDialog
import app.picker.DialogActionItem
import app.picker.DialogHelper
import app.picker.LoadingDialog
import app.recycler2.CommonViewHolder
import app.ui.ClipboardHelper
import app.ui.ToastUtils
import app.util2.AppUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import app.util2.TimeFormats

/**
 * The activity and containerId are used to launch dialogs and screens. listCategory is compared
 * against ResourceTypes constants to choose which controls appear and which menu a click opens.
 */
class ResourceListItem2(
    val activity: FragmentActivity, val containerId: Int,
    item: ResourceItem<AECommonResource>,
    val listCategory: String
) :
    ResourceItemBase<AECommonResource>(activity, item) {
    /**
     * Set only by bindHolder from the row's current view. Callbacks read it on the UI thread and
     * do nothing while it is null, and loadSelectedState compares against it to drop results for a
     * view that has since been rebound.
     */
    var binding: StatusProgressBinding? = null
        private set
    /**
     * When non-null, this replaces every category menu on a row click.
     */
    var clickAction: ActionCallback<ResourceListItem2>? = null
    /**
     * Called with the binding after each status redraw, so outside code can adjust the row after
     * bindStatus has set it.
     */
    var bindAction: ActionCallback<StatusProgressBinding>? = null

    init {
        // Item callbacks may arrive on any thread, so each one posts its work to the UI thread
        // before touching views.
        item.listener = object : ResourceCallback<UserBaseResource> {
            override fun onFinish(obj: UserBaseResource) {
                ThreadPools.runOnUiThread {
                    // Copies the property into a local so the null check smart-casts it; the row
                    // may be unbound when the callback fires.
                    val binding = binding
                    if (binding != null) {
                        // When the item finishes, the bar is hidden and the label is redrawn, so
                        // it can move from the in-progress state to use or buy.
                        binding.progressBar.visibility = View.GONE
                        bindStatus(binding)
                        if (bindAction != null) {
                            bindAction!!.doAction(binding)
                        }
                    }
                }
            }

            // Errors go through setLoadingVisible(false), which hides the bar, redraws the status
            // and reruns bindAction.
            override fun onError(obj: UserBaseResource, error: String) {
                ThreadPools.runOnUiThread {
                    setLoadingVisible(
                        false
                    )
                }
            }

            // A start event takes the same path as onError, so the bar stays hidden until the
            // first onProgress call shows it.
            override fun onStart(obj: UserBaseResource) {
                ThreadPools.runOnUiThread {
                    setLoadingVisible(
                        false
                    )
                }
            }

            override fun onProgress(obj: UserBaseResource, curr: Long, total: Long) {
                ThreadPools.runOnUiThread {
                    val binding = binding
                    if (binding != null) {
                        // Visibility is only written when it differs, because progress events
                        // arrive repeatedly.
                        if (binding.progressBar.visibility != View.VISIBLE) {
                            binding.progressBar.visibility = View.VISIBLE
                        }
                        // Percent of the download done, as an integer from 0 to 100 when curr
                        // stays within total; for example, curr 512 of total 1024 gives 50. The
                        // multiply happens before the divide so that the Long division does not
                        // truncate to 0 first. An unknown total of 0 leaves the bar as is.
                        if (total > 0) binding.progressBar.progress = (curr * 100 / total).toInt()
                    }
                }
            }
        }
        // A status change without progress redraws the label and reruns bindAction in the same way
        // onFinish does.
        item.statusListener = ActionCallback { _ ->
            ThreadPools.runOnUiThread {
                val binding = binding
                if (binding != null) {
                    bindStatus(binding)
                    if (bindAction != null) {
                        bindAction!!.doAction(binding)
                    }
                }
            }
        }
    }

    /**
     * Runs each time the row is attached to a view holder. The binding is replaced with one for
     * the new root view, so an earlier view stops receiving updates.
     */
    override fun bindHolder(vh: CommonViewHolder) {
        super.bindHolder(vh)
        binding = StatusProgressBinding.bind(vh.rootView)
        // The bar shows while uploading or in status 13, the same two states in which bindStatus
        // hides the status label.
        if (item.isUploading) {
            binding!!.progressBar.visibility = View.VISIBLE
        } else if (item.isStatus(13)) {
            binding!!.progressBar.visibility = View.VISIBLE
        } else {
            binding!!.progressBar.visibility = View.GONE
        }
        vh.rootView.setOnClickListener(View.OnClickListener { v: View? -> onItemClickAction() })
        bindStatus(binding!!)
        // The play icon's selected flag tracks playback: when it is selected a tap stops playback,
        // otherwise the tap downloads and plays this row through MusicPlayer.
        binding!!.svgView.setOnClickListener(View.OnClickListener { v: View ->
            if (v.isSelected) {
                MusicPlayer.stopPlayback(this)
            } else {
                MusicPlayer.downloadAndPlay(this)
            }
        })
        binding!!.titleText.text = item.resource.title
        val duration = item.resource.getDuration()
        // Without a duration the subtitle is cleared, so a recycled view shows no old text.
        if (duration != null) {
            binding!!.subtitleText.text = TimeFormats.formatLocalizedDuration1(
                duration.toLong(), context
            )
        } else {
            binding!!.subtitleText.text = ""
        }
        // Sell lists append the cut range stored under musicitem to the duration text, giving
        // duration[start-end], and they hide the favorite icon.
        if (listCategory == ResourceTypes.sell) {
            // This local shadows the row's item only inside this branch.
            val item: MusicCutItem? = item.resource.getOtherObject("musicitem", MusicCutItem::class.java)
            if (item != null) {
                val string: String = binding!!.subtitleText.getText().toString() + "[" + TimeFormats.formatSecondsMillis(
                    item.start.toLong()
                ) + "-" + TimeFormats.formatSecondsMillis(item.end.toLong()) + "]"
                binding!!.subtitleText.setText(string)
            }
            binding!!.imageView.visibility = View.GONE
        } else if (listCategory == ResourceTypes.review) {
            // Review lists start the favorite icon as selected without loading the stored state; a
            // tap flips it and saves the new state.
            binding!!.imageView.isSelected = true
            binding!!.imageView.visibility = View.VISIBLE
            binding!!.imageView.setOnClickListener(View.OnClickListener { view: View ->
                view.setSelected(!(view.isSelected()))
                GoodsManageLocator.getGoodsManage()
                    .setResFavorite(item.resource, view.isSelected())
            })
        } else if (listCategory == ResourceTypes.importSource) {
            // imported sources show no favorite button
        } else {
            binding!!.imageView.visibility = View.VISIBLE
            binding!!.imageView.setOnClickListener(View.OnClickListener { view: View ->
                view.setSelected(!(view.isSelected()))
                GoodsManageLocator.getGoodsManage()
                    .setResFavorite(item.resource, view.isSelected())
            })
            // Captures the binding as it is now, so loadSelectedState can tell whether the row was
            // rebound before the lookup returned.
            val current = binding
            ThreadPools.submitNonNetwork { loadSelectedState(current) }
        }
        // The play icon image and its selected flag are reset on every bind because the view may
        // be reused from another row.
        if (MusicPlayer.matchesCurrent(this)) {
            binding!!.svgView.isSelected = true
            binding!!.svgView.setImageResource(R.drawable.jc_click_pause_selector)
        } else {
            binding!!.svgView.isSelected = false
            binding!!.svgView.setImageResource(R.drawable.jc_click_play_selector)
        }
        // bindAction runs last, after every row control has been set.
        if (bindAction != null) {
            bindAction!!.doAction(binding)
        }
    }

    // Reads the favorite state off the main thread, then applies it if the binding is still current.
    private fun loadSelectedState(view: StatusProgressBinding?) {
        val selected = GoodsManageLocator.getGoodsManage()
            .isFavoriteRes(item.resource.resId, item.resource.resType)
        ThreadPools.postOnMain {
            // Compares with the current binding so that a result for a view rebound since the
            // lookup started is dropped; a null view is ignored.
            if (view == binding && view != null) {
                view.imageView.isSelected = selected
            }
        }
    }

    /**
     * Asks for confirmation. On confirm, saveCommonRes is called with the resource, and its
     * completion callback removes this row through itemListener.
     */
    fun showDeleteDialog() {
        val title = context.getString(R.string.deleterestitle)
        val msg = context.getString(R.string.deleterescontent)
        val positive = context.getString(R.string.delete)
        val negative = context.getString(R.string.cancel)
        DialogHelper.showConfirmDialog(
            context, true,
            title, msg, positive, negative, object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    GoodsManageLocator.getGoodsManage().saveCommonRes(item.resource) {
                        if (itemListener != null) {
                            itemListener!!.removeItem(this@ResourceListItem2)
                        }
                    }
                }

                // Cancelling leaves the row and the resource unchanged.
                override fun onCancel() {
                }
            })
    }

    /**
     * Serializes the resource off the main thread behind a loading dialog. It then copies the JSON
     * to the clipboard and passes it to sendEmail with a report subject.
     */
    fun showReportDialog() {
        val loading: LoadingDialog = LoadingDialog(context)
        loading.setMessageRes(LoadingDialog.MESSAGE_RES)
        loading.show()
        ThreadPools.submitNonNetwork {
            try {
                val json = ObjectSerializer.toJson3(item.resource)
                ThreadPools.postOnMain {
                    loading.dismiss()
                    ClipboardHelper.copyText(context, json)
                    ToastUtils.showShortToast(context, R.string.copytoclipboard)
                    AppUtils.sendEmail(
                        "Report infringement",
                        json,
                        context,
                        null
                    )
                }
            } catch (e: Exception) {
                ThreadPools.postOnMain {
                    loading.dismiss()
                }
            }
        }
    }

    fun openTradeDetail() {
        // Opens the resource through ResourceNavigator inside the container given by containerId.
        ResourceNavigator.launchTemplate(containerId, activity, item.resource)
    }

    fun showRejectReason() {
        val title = activity.getString(R.string.reject_reason)
        val msg = item.resource.reason
        // Shows the resource's reason field in a titled dialog.
        DialogHelper.showTitledRemindDialog(activity, title, msg)
    }

    fun submitUpload() {
        // Assumes this item is a CommonResUploadTask. After queueing it for upload, the row is
        // removed from this list.
        GoodsManageLocator.getGoodsManage().addLocalRes(item as CommonResUploadTask)
        if (itemListener != null) {
            itemListener!!.updateItem(this@ResourceListItem2)
        }
    }


    /**
     * Using a resource only calls onHide on actionListener, when one is set.
     */
    fun useResource() {
        if (actionListener != null) {
            actionListener!!.onHide()
        }
    }

    /**
     * Turns the label into a buy button in the normal text color; a tap starts the login and
     * purchase flow.
     */
    fun showBuyButton() {
        if (binding != null) {
            binding!!.statusText.setTextColor(context.resources.getColor(R.color.text))
            binding!!.statusText.setText(R.string.buy)
            binding!!.statusText.visibility = View.VISIBLE
            binding!!.statusText.setOnClickListener(View.OnClickListener { v: View? -> launchPurchaseFlow() })
        }
    }


    /**
     * Shows a fixed message with an empty click listener, which replaces any earlier buy or use
     * handler.
     */
    fun showStatusText(id: Int, color: Int = R.color.text) {
        if (binding != null) {
            binding!!.statusText.setTextColor(context.resources.getColor(color))
            binding!!.statusText.visibility = View.VISIBLE
            binding!!.statusText.setText(id)
            binding!!.statusText.setOnClickListener { v -> }
        }
    }

    /**
     * The use button is drawn in red, and a tap calls useResource.
     */
    fun showUseButton() {
        if (binding != null) {
            binding!!.statusText?.setText(R.string.use)
        }
        if (binding != null) {
            binding!!.statusText.visibility = View.VISIBLE
            binding!!.statusText.setTextColor(context.resources.getColor(R.color.red))
            binding!!.statusText.setOnClickListener(View.OnClickListener { v: View? -> useResource() })
        }
    }

    /**
     * true shows the bar and hides the label. false hides the bar, then redraws the status and
     * reruns bindAction.
     */
    fun setLoadingVisible(loading: Boolean) {
        if (loading) {
            if (binding != null) {
                if (binding!!.progressBar.visibility != View.VISIBLE) {
                    binding!!.progressBar.visibility = View.VISIBLE
                }
                binding!!.statusText.visibility = View.INVISIBLE
            }
        } else {
            if (binding != null) {
                binding!!.progressBar.visibility = View.GONE
                bindStatus(binding!!)
                if (bindAction != null) {
                    bindAction!!.doAction(binding)
                }
            }
        }
    }

    /**
     * Every call first replaces the label's click listener with a no-op, so an old buy or use
     * handler never outlives a status change.
     */
    fun bindStatus(ff: StatusProgressBinding) {
        ff.statusText.setOnClickListener(View.OnClickListener { view: View? -> })
        if (item.isUploading || item.isStatus(13)) {
            ff.statusText.visibility = View.INVISIBLE
        } else {
            // A deleted item in the favorite list asks the list to reload, and the rest of this
            // method still runs on the current row.
            if (listCategory == ResourceTypes.favorite && item.isDeleted) {
                if (itemListener != null) {
                    itemListener!!.reload()
                }
            }
            ff.progressBar.visibility = View.GONE
            ff.statusText.visibility = View.INVISIBLE
            // Import-source and sell lists stop here with the label hidden.
            if (listCategory != ResourceTypes.importSource && listCategory != ResourceTypes.sell) {
                ff.progressBar.visibility = View.GONE
                ff.statusText.visibility = View.INVISIBLE
                // Owned items and free items on sale get use. A paid item on sale gets use if it
                // is the user's own or hasResource reports it is held, and buy otherwise. For
                // example, price 0 on sale gives use, while price 5, not mine and not held gives
                // buy.
                if (item.isOwned) {
                    showUseButton()
                } else if (item.isOnSale) {
                    if (item.resource.price <= 0) {
                        showUseButton()
                    } else if (!item.resource.isMyItem) {
                        if (GoodsManageLocator.getGoodsManage().hasResource(item.resource.resId)) {
                            showUseButton()
                        } else {
                            showBuyButton()
                        }
                    } else {
                        showUseButton()
                    }
                } else {
                    // Items that are neither owned nor on sale show a text status, checked in this
                    // order, so an item that is both editing and rejected shows the editing text.
                    var status: String
                    if (item.isEditing) {
                        status = context.getString(R.string.goods_duringEdit)
                    } else if (item.isUploading) {
                        status = context.getString(R.string.goods_status_upload)
                    } else if (item.isInReview) {
                        status = context.getString(R.string.goods_status_duringReview)
                    } else if (item.isRejected) {
                        status = context.getString(R.string.goods_status_reject)
                    } else if (item.isFailed) {
                        // A failed item shows its own error message when it is non-empty; a null
                        // or empty message falls back to the generic error string.
                        if (item.errorMessage != null && item.errorMessage!!.length >= 1) {
                            status = item.errorMessage!!
                        } else {
                            status = context.getString(R.string.goods_status_error)
                        }
                    } else if (item.isDeleted) {
                        status = context.getString(R.string.goods_delete)
                    } else {
                        status = context.getString(R.string.goods_unknownstatus)
                    }
                    ff.statusText.visibility = View.VISIBLE
                    ff.statusText.setText(status)
                }
            }
        }
    }


    fun launchPurchaseFlow() {
        // Login comes first. Its callback passes the user info to startPurchase, which takes it
        // but does not read it.
        RegisterLoginLauncher.loginForUser(
            containerId,
            activity.supportFragmentManager
        ) { userInfo -> startPurchase(userInfo) }
    }

    private fun startPurchase(userInfo: TYUserPublicInfo) {
        // The buy dialog's success callback is the only path to onPurchaseSuccess.
        CommonResourceHelper.showBuyDialog(
            containerId,
            activity,
            item.resource,
            activity.supportFragmentManager
        ) { onPurchaseSuccess() }
    }

    private fun onPurchaseSuccess() {
        // refreshStatus is called before bindStatus, so the redraw reads the item's flags after
        // that call.
        item.refreshStatus()
        ToastUtils.showShortToast(context, R.string.succeedbuy)
        if (binding != null) {
            bindStatus(binding!!)
            if (bindAction != null) {
                bindAction!!.doAction(binding)
            }
        }
        if (actionListener != null) {
            actionListener!!.onHide()
        }
    }

    fun finishUpload() {
        // Cancelling an upload calls finish on the item and then asks the list to update this row.
        item.finish()
        if (itemListener != null) {
            itemListener!!.updateItem(this@ResourceListItem2)
        }
    }

    /**
     * A refresh also stops playback for this row.
     */
    override fun onRefresh() {
        super.onRefresh()
        MusicPlayer.stopPlayback(this)
    }

    /**
     * clickAction overrides all category menus. Categories with no branch here, such as sell,
     * review and import source, do nothing on click.
     */
    fun onItemClickAction() {
        if (clickAction != null) {
            if (clickAction != null) {
                clickAction!!.doAction(this@ResourceListItem2)
            }
        } else {
            if (listCategory == ResourceTypes.reject) {
                showRejectOrDeleteMenu()
            } else if (listCategory == ResourceTypes.bought) {
                showAudioDialog()
            } else if (listCategory == ResourceTypes.userPubRes) {
                showDeleteOnlyMenu()
            } else if (listCategory == ResourceTypes.favorite) {
                // A favorite row that is uploading gets the cancel-upload menu instead of the
                // local menu.
                if (!item.isUploading) {
                    showLocalResMenu()
                } else {
                    showCancelUploadMenu()
                }
            } else if (listCategory == ResourceTypes.recent) {
                showOwnerMenu()
            } else if (listCategory == ResourceTypes.catalog) {
                showMoreMenu()
            }
        }
    }

    fun showLocalResMenu() {
        // The boolean arguments select which of the dialog's actions show; only onDelete and
        // onUploadClick are wired here.
        val dialog = LocalResourceDialog(activity, false, true, false, true)
        dialog.onDelete = Runnable { deleteResource() }
        dialog.onUploadClick = Runnable { submitUpload() }
        dialog.setCancelable(true)
        dialog.show()
    }

    private fun showMoreMenu() {
        // Catalog rows offer only a report entry.
        val menuItems = ArrayList<DialogActionItem>(
            listOf(
                DialogActionItem(
                    R.string.ui_report,
                    context,
                    Runnable { showReportDialog() }
                )
            )
        )
        ActionDialog(context, menuItems).show()
    }

    fun showAudioDialog() {
    }

    fun deleteResource() {
        // Removes the resource from the recent list by type and id, then removes the row right
        // away with no completion callback.
        GoodsManageLocator.getGoodsManage()
            .removeRecentRes(item.resource.resType, item.resource.resId)
        if (itemListener != null) {
            itemListener!!.removeItem(this@ResourceListItem2)
        }
    }

    fun removeFromFavorites() {
        // The row is removed only in saveResToList's completion callback.
        GoodsManageLocator.getGoodsManage().saveResToList(item.resource) {
            if (itemListener != null) {
                itemListener!!.removeItem(this@ResourceListItem2)
            }
        }
    }

    fun showRejectOrDeleteMenu() {
        // Rejected items offer the reject reason and a delete entry that goes through
        // removeFromFavorites.
        val menuItems = ArrayList<DialogActionItem>(
            listOf<DialogActionItem>(
                DialogActionItem(
                    R.string.reject_reason,
                    activity, Runnable { showRejectReason() }
                ),
                DialogActionItem(R.string.delete, context, Runnable { removeFromFavorites() })
            )
        )
        ActionDialog(context, menuItems).show()
    }

    fun showOwnerMenu() {
        // Owners get delete, behind a confirmation dialog, and trade detail; other users get only
        // a report entry.
        if (item.resource.isMyItem) {
            val menuItems = ArrayList<DialogActionItem>(
                listOf(
                    DialogActionItem(
                        R.string.delete,
                        context,
                        Runnable { showDeleteDialog() },
                        true
                    ),
                    DialogActionItem(
                        R.string.res_action_tradedetail,
                        context,
                        Runnable { openTradeDetail() }
                    )
                )
            )
            ActionDialog(context, menuItems).show()
        } else {
            val menuItems = ArrayList<DialogActionItem>(
                listOf(
                    DialogActionItem(
                        R.string.ui_report,
                        context,
                        Runnable { showReportDialog() }
                    )
                )
            )
            ActionDialog(context, menuItems).show()
        }
    }

    fun showCancelUploadMenu() {
        // The single entry cancels the upload through finishUpload.
        val menuItems = ArrayList<DialogActionItem>(
            listOf<DialogActionItem>(
                DialogActionItem(
                    R.string.cancelupload,
                    context, Runnable { finishUpload() }
                )
            )
        )
        ActionDialog(context, menuItems).show()
    }

    fun showDeleteOnlyMenu() {
        // The delete entry still asks for confirmation through showDeleteDialog before anything is
        // removed.
        val menuItems = ArrayList<DialogActionItem>(
            listOf<DialogActionItem>(
                DialogActionItem(R.string.delete, context, Runnable { showDeleteDialog() }, true)
            )
        )
        ActionDialog(context, menuItems).show()
    }
}
