/*
 * Shows the current account's 3D generation orders in a RecyclerView, merging a server list with
 * entries held locally and hiding any recorded in a per-account deleted store. The fragment
 * registers as a Model3DGenTracker listener for orders that are tracked or still generating.
 * Tracker callbacks replace rows or trigger a status-only rebind. Four id sets (listening, saving,
 * exporting, deleting) keep actions on one order from overlapping and drive which row buttons are
 * enabled. An account change seen on create, resume or unhide clears all per-account state and
 * reloads. Saving first downloads the model if needed, then exports it on a background pool and
 * reports back on the main thread.
 */
package app.model3d

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.async.HideListener
import app.base.PageTrackingFragment
import app.goods.GoodsManageLocator
import app.picker.DialogHelper
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import analytics.AnalyticsTracker
import analytics.AppSetting
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.model3dgen.Model3DGenOrder
import layout.common.views.MyImageView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyModel3DListFragment : PageTrackingFragment("我的3D模型页面"),
    Model3DGenTracker.TrackerListener {
    /**
     * View references are nulled in onDestroyView; callbacks test recyclerView for null to tell
     * whether a view still exists before touching rows.
     */
    private var recyclerView: RecyclerView? = null
    private var emptyText: TextView? = null
    private var adapter: OrderAdapter? = null
    /**
     * Backing list for the adapter, in display order. It is kept across view recreation, so a new
     * view can resume tracking and saving for the same orders.
     */
    private val orders = mutableListOf<Model3DGenOrder>()
    /**
     * Orders this fragment registered with the tracker. Each one must be removed in onDestroyView
     * and on account switch so the tracker stops calling back into a stale view.
     */
    private val listeningIds = HashSet<String>()
    /**
     * Orders the user asked to save. The id stays here while a download runs, so onTrackSuccess
     * can continue into the export. It is cleared when the track fails or the export finishes.
     */
    private val savingIds = HashSet<String>()
    /**
     * Holds ids whose export is running; startSaveModel uses the add result to refuse a second
     * concurrent export of the same order.
     */
    private val exportingIds = HashSet<String>()
    /**
     * Orders whose local deletion is in progress; while present, save, delete and retry are
     * blocked and their buttons disabled.
     */
    private val deletingIds = HashSet<String>()
    /**
     * Assigned in onCreateView before any read, and replaced by switchAccountIfChanged whenever
     * the account differs.
     */
    private lateinit var deletedEntries: DeletedEntryStore
    /**
     * Account that the current lists belong to; compared with Model3DGenService.getAccount() to
     * drop results and callbacks meant for a previous account.
     */
    private var accountId = Model3DGenService.getAccount()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * Order waiting on the storage permission result; only one is remembered, so a second request
     * overwrites the first.
     */
    private var pendingPermissionOrderId: String? = null

    /**
     * Returns true when the service account differs from accountId, after detaching every listener
     * and clearing all lists and flags. It drops the focused order from the arguments so a
     * recreated view does not re-add the previous account's order. It stores the new account so a
     * recreated view starts from it. It does not reload; callers run loadOrders when it returns
     * true.
     */
    private fun switchAccountIfChanged(): Boolean {
        val accountKey = Model3DGenService.getAccount()
        if (accountId != accountKey) {
            for (orderId in listeningIds) {
                Model3DGenTracker.removeListener(orderId, this)
            }
            listeningIds.clear()
            orders.clear()
            savingIds.clear()
            exportingIds.clear()
            deletingIds.clear()
            pendingPermissionOrderId = null
            arguments?.remove("focused_order")
            arguments?.putString("model3d_account", accountKey)
            accountId = accountKey
            deletedEntries = DeletedEntryStore(requireContext(), accountKey)
            adapter?.notifyDataSetChanged()
            emptyText?.visibility = View.VISIBLE
            return true
        }
        return false
    }


    /**
     * If isNotGPlay rejects the current setting, the fragment pops itself and returns a blank
     * view. Otherwise the order is fixed: build the deleted store, settle the account, show any
     * focused order, filter deletions, reattach tracking and saves, then fetch the server list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
            activity?.supportFragmentManager?.popBackStack()
            return View(requireContext())
        }
        val view = inflater.inflate(R.layout.fragment_my_model3d_list, container, false)
        recyclerView = view.findViewById(R.id.order_list)
        emptyText = view.findViewById(R.id.empty_text)

        view.findViewById<View>(R.id.back).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        adapter = OrderAdapter()
        // Must be assigned before switchAccountIfChanged and refreshList read it; if the account
        // restored below differs from the service account, switchAccountIfChanged replaces this
        // store.
        deletedEntries = DeletedEntryStore(requireContext(), HttpManage.getInstance().userIdentifier ?: "")
        // A recreated view compares against the account saved in its arguments rather than the
        // field initializer.
        accountId = arguments?.getString("model3d_account") ?: accountId
        switchAccountIfChanged()
        recyclerView?.adapter = adapter

        // Only when nothing is listed yet: a focused order passed as JSON is shown at once, before
        // the server reply arrives, and is dropped if its id is invalid.
        if (orders.isEmpty()) {
            arguments?.getString("focused_order")?.let { json ->
                val order = Gson().fromJson(json, Model3DGenOrder::class.java)
                if (Model3DUtils.isValidOrderId(order.orderId)) {
                    orders.add(order)
                }
            }
        }
        refreshList()

        // onDestroyView removed all tracker listeners, so orders kept in the field have to be
        // re-registered here.
        for (order in orders.filter { shouldResumeDownload(it) }) {
            startDownload(order.orderId!!)
        }
        // Saves requested before the view was destroyed: export at once if the file is cached; if
        // it is not cached and nothing is tracking it, no onTrackSuccess will come, so the save
        // flag is dropped. Otherwise the flag waits for onTrackSuccess.
        for (order in orders.filter { it.orderId in savingIds }) {
            val orderId = order.orderId!!
            if (Model3DUtils.hasCachedGlb(orderId)) {
                startSaveModel(order)
            } else if (!Model3DGenTracker.isTracked(orderId)) {
                savingIds.remove(orderId)
            }
        }

        loadOrders()
        return view
    }

    /**
     * Listeners are detached and view references nulled, but orders and the id sets stay, so the
     * next onCreateView can resume them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        for (orderId in listeningIds) {
            Model3DGenTracker.removeListener(orderId, this)
        }
        listeningIds.clear()
        recyclerView?.adapter = null
        recyclerView = null
        emptyText = null
        adapter = null
    }

    /**
     * Runs only when shown with a live view. It reloads only after an account switch, but always
     * reapplies the deleted store, since deletions may have been recorded while hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && this.recyclerView != null) {
            val switched = switchAccountIfChanged()
            if (switched) {
                loadOrders()
            }
            refreshList()
        }
    }

    /**
     * Same account check as onHiddenChanged, without reapplying deletions.
     */
    override fun onResume() {
        super.onResume()
        if (this.recyclerView != null) {
            val switched = switchAccountIfChanged()
            if (switched) {
                loadOrders()
            }
        }
    }

    /**
     * The account is captured at request time; the reply is ignored if the fragment is detached,
     * its view is gone or the account has changed since. On failure the current list is kept. On
     * success server orders come first, then local-only entries are prepended. Example: local [A
     * success, B], reply [A generating, C] gives [B, A (local success copy), C].
     */
    private fun loadOrders() {
        val requestAccount = accountId
        Model3DGenService.listOrders(0, 100) { ret ->
            if (!isAdded || this.recyclerView == null || requestAccount != Model3DGenService.getAccount()) return@listOrders
            if (!ret.isOk || ret.value == null) {
                ToastUtils.showShortToast(requireContext(), ret.statusdesc ?: getString(R.string.model3dgen_config_failed))
                this.emptyText?.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
                return@listOrders
            }

            // Built before the clear below, which empties the list this map is made from; with
            // duplicate ids the last entry wins.
            val existingById = orders.associateBy { it.orderId }
            orders.clear()
            @Suppress("UNCHECKED_CAST")
            val reply = ret.value as Iterable<Model3DGenOrder>
            // Taken from the unfiltered reply, so a local entry the server returned as cancelled
            // or with an invalid id is not revived as local-only.
            val replyIds = reply.mapNotNull { it.orderId }.toSet()
            val serverOrders = reply
                .filter { Model3DUtils.isValidOrderId(it.orderId) && it.status != "cancelled" && it.orderId!! !in deletedEntries }
                .map { serverOrder ->
                    // A finished local copy wins over a server entry still reported as generating
                    val local = existingById[serverOrder.orderId]
                    if (local != null && (local.isSuccess || local.isFailed) && serverOrder.isGenerating) local else serverOrder
                }
            orders.addAll(serverOrders)
            for (localOnly in existingById.values) {
                // Each prepend goes to index 0, so local-only entries end up in reverse of their
                // map order. The none check keeps an id from appearing twice.
                if (localOnly.orderId!! !in deletedEntries && localOnly.orderId !in replyIds && orders.none { it.orderId == localOnly.orderId }) {
                    orders.add(0, localOnly)
                }
            }
            emptyText?.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
            adapter?.notifyDataSetChanged()

            // Resumes tracking for every listed order that is tracked, or generating without a
            // recorded failure.
            for (order in orders) {
                if (shouldResumeDownload(order)) {
                    startDownload(order.orderId!!)
                }
            }
        }
    }

    /**
     * False for a null id. True for any order the tracker already follows, so its listener is
     * reattached. Otherwise true only for generating orders with no recorded failure reason, so a
     * failed track waits for a manual retry instead of restarting.
     */
    private fun shouldResumeDownload(order: Model3DGenOrder): Boolean {
        val orderId = order.orderId ?: return false
        if (Model3DGenTracker.isTracked(orderId)) return true
        return order.isGenerating && Model3DGenTracker.getFailureReason(orderId) == null
    }

    /**
     * The id is recorded before tracking so that onDestroyView and the account switch can later
     * detach this listener.
     */
    private fun startDownload(orderId: String) {
        listeningIds.add(orderId)
        Model3DGenTracker.track(orderId, this)
    }

    /**
     * Ignored after an account change, detachment or view loss; the row with the same id is
     * replaced and fully rebound, and unknown ids are skipped.
     */
    override fun onStatusUpdate(order: Model3DGenOrder) {
        if (accountId != Model3DGenService.getAccount() || !isAdded || this.recyclerView == null) return
        val index = indexOfOrder(order.orderId)
        if (index >= 0) {
            orders[index] = order
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * The order itself is not changed; the payload makes the adapter run only bindStatus, which
     * reads current progress from the tracker.
     */
    override fun onTrackProgress(orderId: String, cur: Long, total: Long) {
        if (accountId != Model3DGenService.getAccount() || this.recyclerView == null) return
        val index = indexOfOrder(orderId)
        if (index >= 0) {
            adapter?.notifyItemChanged(index, PAYLOAD_PROGRESS)
        }
    }

    /**
     * If the user asked to save this order, the finished download continues straight into the
     * export.
     */
    override fun onTrackSuccess(order: Model3DGenOrder, res: AECommonResource) {
        if (accountId != Model3DGenService.getAccount() || !isAdded) return
        val index = indexOfOrder(order.orderId)
        if (index >= 0) {
            orders[index] = order
            adapter?.notifyItemChanged(index)
        }
        if (order.orderId in savingIds) {
            startSaveModel(order)
        }
    }

    /**
     * The save request is dropped before the attachment check, so a failed download never leaves
     * the order stuck as saving. A null order keeps the old row, but it is still rebound so
     * bindStatus can show the tracker's failure reason.
     */
    override fun onTrackFailed(orderId: String, order: Model3DGenOrder?, reasonRes: Int) {
        savingIds.remove(orderId)
        if (!isAdded || this.recyclerView == null) return
        val index = indexOfOrder(orderId)
        if (index >= 0) {
            if (order != null) {
                orders[index] = order
            }
            adapter?.notifyItemChanged(index)
        }
        if (reasonRes != 0 && isVisible) {
            ToastUtils.showShortToast(requireContext(), getString(reasonRes))
        }
    }

    /**
     * Refuses with a redownload hint when the GLB file is not readable. Otherwise it logs the
     * event and opens the viewer, titled by the prompt or a default name.
     */
    private fun previewModel(order: Model3DGenOrder) {
        val orderId = order.orderId!!
        val glbPath = Model3DUtils.glbPath(orderId)
        if (!FileUtils.isReadableFile(glbPath)) {
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_redownload))
            return
        }
        ProductAnalytics.trackResourceEvent("model3d_preview", Model3DUtils.cacheKey(orderId))
        AnalyticsTracker.trackUiAction(pageName, "查看模型")
        showGlbViewer(getContainerId(), requireActivity(), glbPath, order.prompt ?: getString(R.string.model3dgen_goods_name))
    }

    /**
     * Clears the service's pending order when it is this failed order, then opens the model screen
     * for it.
     */
    private fun openOrderResult(order: Model3DGenOrder) {
        if (Model3DGenService.getPendingOrderId() == order.orderId && order.isFailed) {
            Model3DGenService.clearPending()
        }
        addModelFragment(getContainerId(), requireActivity(), order)
    }

    /**
     * Deletes the order's local model and records it as deleted. It is refused while the order is
     * saving, deleting or tracked. The row is rebound first so its buttons disable. Work runs off
     * the main thread. Failure reverts the flag and shows a toast. On success, a success order is
     * also removed from the common resource list before onHide finishes. Other orders finish at
     * once.
     */
    private fun requestDownload(order: Model3DGenOrder) {
        val orderId = order.orderId!!
        if (orderId in savingIds || orderId in deletingIds || Model3DGenTracker.isTracked(orderId)) return
        deletingIds.add(orderId)
        refreshOrderItem(orderId)

        ThreadPools.submitNonNetwork {
            try {
                Model3DExporter.deleteLocalModel(order)
                deletedEntries.markDeleted(orderId)
            } catch (e: Exception) {
                AppLogger.error("MyModel3DList", e)
                ThreadPools.postOnMain {
                    deletingIds.remove(orderId)
                    if (isAdded) {
                        refreshOrderItem(orderId)
                        ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_delete_failed))
                    }
                }
                return@submitNonNetwork
            }

            // markDeleted has already run, so refreshList inside onHide removes the row because
            // the deleted store now contains its id.
            ThreadPools.postOnMain {
                val onHide = HideListener {
                    deletingIds.remove(orderId)
                    Model3DGenTracker.removeListener(orderId, this)
                    listeningIds.remove(orderId)
                    if (Model3DGenService.getPendingOrderId() == orderId) {
                        Model3DGenService.clearPending()
                    }
                    if (isAdded && recyclerView != null) {
                        refreshList()
                    }
                }
                if (order.isSuccess) {
                    GoodsManageLocator.getGoodsManage().removeFromCommonResList(
                        Model3DUtils.commonResListName(),
                        Model3DUtils.cacheKey(orderId),
                        onHide
                    )
                } else {
                    onHide.onHide()
                }
            }
        }
    }

    /**
     * Does nothing if already tracked; otherwise starts tracking and rebinds the row so it shows
     * the download state.
     */
    private fun redownloadOrder(order: Model3DGenOrder) {
        val orderId = order.orderId!!
        if (Model3DGenTracker.isTracked(orderId)) return
        AnalyticsTracker.trackUiAction(pageName, "重新下载")
        startDownload(order.orderId!!)
        indexOfOrder(order.orderId).takeIf { it >= 0 }?.let { adapter?.notifyItemChanged(it) }
    }

    /**
     * Uses the same guards as requestDownload. Success orders need confirmation in a dialog,
     * failed orders are deleted at once, and other states do nothing.
     */
    private fun confirmDelete(order: Model3DGenOrder) {
        val orderId = order.orderId ?: return
        if (orderId in savingIds || orderId in deletingIds || Model3DGenTracker.isTracked(orderId)) return
        if (order.isSuccess) {
            DialogHelper.showConfirmDialogByRes(
                requireContext(), true,
                R.string.model3dgen_delete_entry,
                R.string.model3dgen_delete_confirm,
                R.string.ok, R.string.cancel,
                object : DialogHelper.ConfirmCallback {
                    override fun onConfirm() {
                        requestDownload(order)
                    }

                    override fun onCancel() {}
                })
        } else if (order.isFailed) {
            requestDownload(order)
        }
    }

    /**
     * Only success orders that are not already saving or deleting. Below Android Q the storage
     * permission is requested first, and its result re-enters here. Otherwise the order is marked
     * saving and exported at once if cached. If not cached, it is downloaded first and exported
     * from onTrackSuccess.
     */
    private fun saveModelToGallery(order: Model3DGenOrder) {
        val orderId = order.orderId ?: return
        if (!order.isSuccess || orderId in savingIds || orderId in deletingIds) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissionOrderId = orderId
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_SAVE_PERMISSION)
            return
        }
        savingIds.add(orderId)
        refreshOrderItem(orderId)
        if (Model3DUtils.hasCachedGlb(orderId)) {
            startSaveModel(order)
        } else {
            startDownload(orderId)
        }
    }

    /**
     * The pending id is cleared before any return so it cannot be reused by a later result. An
     * empty result, as when the request is cancelled, counts as denied. If the order has left the
     * list meanwhile, nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_SAVE_PERMISSION) return
        val orderId = pendingPermissionOrderId
        pendingPermissionOrderId = null
        if (!isAdded) return
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_save_permission))
            return
        }
        val order = orders.firstOrNull { it.orderId == orderId } ?: return
        saveModelToGallery(order)
    }

    /**
     * exportingIds.add is false when an export is already running, such as when onCreateView and
     * onTrackSuccess both trigger one. The application context is captured on the main thread
     * because requireContext throws once detached. runCatching turns any exception into a Result
     * posted back to the main thread.
     */
    private fun startSaveModel(order: Model3DGenOrder) {
        val orderId = order.orderId!!
        if (!exportingIds.add(orderId)) return
        val appContext = requireContext().applicationContext
        ThreadPools.submitNonNetwork {
            val result = runCatching {
                Model3DExporter.exportToDownloads(appContext, File(Model3DUtils.glbPath(orderId)), orderId)
            }
            ThreadPools.postOnMain {
                onSaveFinished(orderId, result)
            }
        }
    }

    /**
     * Both flags are cleared before the attachment check so they are released even when the view
     * is gone. Success shows the path returned by the export; failure is logged and toasted.
     */
    private fun onSaveFinished(orderId: String, result: Result<String>) {
        savingIds.remove(orderId)
        exportingIds.remove(orderId)
        if (!isAdded || this.recyclerView == null) return
        refreshOrderItem(orderId)
        result
            .onSuccess { path ->
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.model3dgen_saved_to, path))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            .onFailure { error ->
                AppLogger.error("MyModel3DList", error as? Exception ?: Exception(error))
                ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_save_failed))
            }
    }

    /**
     * Null when the order directory does not exist; otherwise the first listed path containing
     * "_preview", or null if none does.
     */
    private fun findPreviewFile(orderId: String): String? {
        val dir = Model3DUtils.orderDir(orderId)
        if (!FileUtils.isDirectoryPath(dir)) return null
        return FileUtils.listFilePaths(dir).find { "_preview" in it }
    }

    /**
     * Drops deleted orders, then redraws every row and toggles the empty text.
     */
    private fun refreshList() {
        orders.removeAll { (it.orderId ?: "") in deletedEntries }
        adapter?.notifyDataSetChanged()
        emptyText?.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun refreshOrderItem(orderId: String) {
        val index = indexOfOrder(orderId)
        if (index >= 0) {
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Returns -1 for a null or absent id, otherwise the index of the first match in a linear scan.
     */
    private fun indexOfOrder(orderId: String?): Int {
        if (orderId == null) return -1
        return orders.indexOfFirst { it.orderId == orderId }
    }

    /**
     * Bundle.getInt gives 0 when the key is absent, so both a missing key and missing arguments
     * yield 0.
     */
    private fun getContainerId(): Int = arguments?.getInt("container_id") ?: 0

    /**
     * Inner class, so it reads the fragment's orders and id sets directly; a row position is an
     * index into orders.
     */
    private inner class OrderAdapter : RecyclerView.Adapter<OrderViewHolder>() {
        override fun getItemCount(): Int = orders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_model3d, parent, false)
            return OrderViewHolder(view)
        }

        /**
         * Any payload (only PAYLOAD_PROGRESS is sent) refreshes just the status area, leaving
         * title and thumbnail untouched. An empty payload list falls back to the full bind.
         */
        override fun onBindViewHolder(holder: OrderViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.isNotEmpty()) {
                bindStatus(holder, orders[position])
                return
            }
            onBindViewHolder(holder, position)
        }

        /**
         * Full bind. The subtitle joins tier name and formatted date with two spaces, skipping
         * empty parts; with no tier and createTime 0 it is empty.
         */
        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            val order = orders[position]
            val orderId = order.orderId ?: return

            holder.titleText.text = if (TextUtils.isEmpty(order.prompt)) getString(R.string.model3dgen_image_gen_title) else order.prompt
            val dateStr = if (order.createTime > 0) dateFormat.format(Date(order.createTime)) else ""
            holder.subText.text = listOfNotNull(order.tierName, dateStr).filter { it.isNotEmpty() }.joinToString("  ")

            // Thumbnail priority: local preview file, then previewUrl, then imageUrl; otherwise it
            // is cleared so a recycled holder does not show another order's image.
            val previewFile = findPreviewFile(orderId)
            when {
                previewFile != null -> Model3DThumbnails.showThumbnail(holder.previewImage, previewFile)
                !TextUtils.isEmpty(order.previewUrl) -> MyImageView.loadImageUrl(holder.previewImage, order.previewUrl)
                !TextUtils.isEmpty(order.imageUrl) -> MyImageView.loadImageUrl(holder.previewImage, order.imageUrl)
                else -> holder.previewImage.setImageDrawable(null)
            }

            bindStatus(holder, order)

            // Listeners capture the order bound now; replacing it in the list always comes with
            // notifyItemChanged, which binds fresh listeners.
            holder.viewButton.setOnClickListener { previewModel(order) }
            // Failed and pending-payment orders go to the order screen; every other state
            // re-tracks the download.
            holder.retryButton.setOnClickListener {
                if (order.isFailed || order.isPendingPayment) {
                    openOrderResult(order)
                } else {
                    redownloadOrder(order)
                }
            }
            holder.deleteButton.setOnClickListener { confirmDelete(order) }
            holder.saveButton.setOnClickListener { saveModelToGallery(order) }
        }

        /**
         * Every element is reset first because holders are recycled. Base enabled states follow:
         * saving or deleting disables save, retry and delete, and tracking also disables delete.
         * Then exactly one branch sets the status, tested in order.
         */
        private fun bindStatus(holder: OrderViewHolder, order: Model3DGenOrder) {
            val orderId = order.orderId ?: return
            val tracking = Model3DGenTracker.isTracked(orderId)
            val failureReason = Model3DGenTracker.getFailureReason(orderId)
            val hasGlb = Model3DUtils.hasCachedGlb(orderId)

            holder.progressBar.visibility = View.GONE
            holder.progressBar.isIndeterminate = false
            holder.progressBar.progress = 0
            holder.failureText.visibility = View.GONE
            holder.failureText.text = ""
            holder.retryButton.text = getString(R.string.model3dgen_redownload)

            holder.viewButton.visibility = View.GONE
            holder.retryButton.visibility = View.GONE
            holder.deleteButton.visibility = View.GONE
            holder.saveButton.visibility = if (order.isSuccess) View.VISIBLE else View.GONE
            holder.saveButton.text = getString(
                if (orderId in savingIds) R.string.model3dgen_saving else R.string.model3dgen_save_model
            )
            holder.saveButton.isEnabled = orderId !in savingIds && orderId !in deletingIds
            holder.deleteButton.isEnabled = !tracking && orderId !in savingIds && orderId !in deletingIds
            holder.retryButton.isEnabled = orderId !in savingIds && orderId !in deletingIds

            if (order.isSuccess || order.isFailed) {
                holder.deleteButton.visibility = View.VISIBLE
            }

            when {
                // A tracker failure with no cached file wins over the order status: success orders
                // read as download failed, others as tracking paused.
                failureReason != null && !hasGlb -> {
                    holder.statusText.text = if (order.isSuccess) {
                        getString(R.string.model3dgen_download_failed)
                    } else {
                        getString(R.string.model3dgen_track_paused)
                    }
                    holder.failureText.text = getString(failureReason)
                    holder.failureText.visibility = View.VISIBLE
                    holder.retryButton.text = getString(R.string.model3dgen_retry)
                    holder.retryButton.visibility = View.VISIBLE
                }

                // Progress is clamped to 0..100, so 130 shows 100 and -5 shows 0. The bar is
                // determinate only for "generating"; queueing, uploading and refunding spin.
                !order.isSuccess && order.isGenerating -> {
                    holder.progressBar.visibility = View.VISIBLE
                    val progress = order.progress.coerceIn(0, 100)
                    holder.progressBar.progress = progress
                    holder.progressBar.isIndeterminate = order.status !in setOf("generating")
                    holder.statusText.text = when (order.status) {
                        "refunding" -> getString(R.string.model3dgen_refunding)
                        "generating" -> getString(R.string.model3dgen_generating, progress)
                        "uploading" -> getString(R.string.model3dgen_uploading_result)
                        else -> getString(R.string.model3dgen_queueing)
                    }
                    if (!order.failReason.isNullOrBlank()) {
                        holder.failureText.visibility = View.VISIBLE
                        holder.failureText.text = order.failReason
                    }
                }

                // Failed orders always show a reason, falling back to an unknown-failure text when
                // failReason is blank.
                !order.isSuccess && order.isFailed -> {
                    holder.statusText.text = if (order.status == "refunded") {
                        getString(R.string.model3dgen_failed_refunded)
                    } else {
                        getString(R.string.model3dgen_failed)
                    }
                    holder.failureText.visibility = View.VISIBLE
                    holder.failureText.text = order.failReason.takeUnless { it.isNullOrBlank() }
                        ?: getString(R.string.model3dgen_failure_unknown)
                    holder.retryButton.visibility = View.VISIBLE
                    holder.retryButton.text = getString(R.string.model3dgen_retry)
                }

                !order.isSuccess && order.isPendingPayment -> {
                    holder.statusText.text = getString(R.string.model3dgen_status_pendingpay)
                    holder.retryButton.visibility = View.VISIBLE
                    holder.retryButton.text = getString(R.string.model3dgen_retry_payment)
                    if (!order.failReason.isNullOrBlank()) {
                        holder.failureText.visibility = View.VISIBLE
                        holder.failureText.text = order.failReason
                    }
                }

                // Unrecognised unfinished states show the raw status string.
                !order.isSuccess -> {
                    holder.statusText.text = order.status ?: ""
                }

                else -> {
                    // Success order: a cached file shows view and delete. No tracking shows the
                    // retry button with its default redownload label. While tracking, the bar
                    // shows tracker progress.
                    holder.statusText.text = when {
                        hasGlb -> getString(R.string.model3dgen_status_downloaded)
                        tracking -> getString(R.string.model3dgen_downloading)
                        else -> getString(R.string.model3dgen_ready_to_download)
                    }
                    if (hasGlb) {
                        holder.viewButton.visibility = View.VISIBLE
                        holder.deleteButton.visibility = View.VISIBLE
                        return
                    }
                    if (!tracking) {
                        holder.retryButton.visibility = View.VISIBLE
                        return
                    }

                    holder.progressBar.visibility = View.VISIBLE
                    val progress = Model3DGenTracker.getProgress(orderId)
                    // The tracker pair is current and total bytes. Example: 512 of 2048 gives 25%.
                    // A missing pair or a non-positive total leaves the bar indeterminate and the
                    // status text as downloading.
                    holder.progressBar.isIndeterminate = progress == null || progress.second <= 0
                    if (progress != null && progress.second > 0) {
                        val percent = (progress.first * 100.0 / progress.second).toInt().coerceIn(0, 100)
                        holder.progressBar.progress = percent
                        holder.statusText.text = getString(R.string.model3dgen_downloading_progress, percent)
                    }
                }
            }
        }
    }

    /**
     * Resolves each row view once when the holder is created, so binding does no lookups.
     */
    private inner class OrderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val previewImage: ImageView = itemView.findViewById(R.id.order_preview)
        val titleText: TextView = itemView.findViewById(R.id.order_title)
        val subText: TextView = itemView.findViewById(R.id.order_sub)
        val statusText: TextView = itemView.findViewById(R.id.order_status)
        val progressBar: ProgressBar = itemView.findViewById(R.id.order_progress)
        val failureText: TextView = itemView.findViewById(R.id.order_failure_reason)
        val viewButton: TextView = itemView.findViewById(R.id.btn_view)
        val retryButton: TextView = itemView.findViewById(R.id.btn_download)
        val deleteButton: TextView = itemView.findViewById(R.id.btn_delete)
        val saveButton: TextView = itemView.findViewById(R.id.btn_save_model)
    }

    /**
     * PAYLOAD_PROGRESS marks status-only rebinds; REQ_SAVE_PERMISSION is matched in
     * onRequestPermissionsResult to resume a pending save.
     */
    companion object {
        private const val PAYLOAD_PROGRESS = "progress"
        private const val REQ_SAVE_PERMISSION = 731
    }
}
