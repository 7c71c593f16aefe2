/*
 * Runs a screen where the user enters a text prompt, picks a source image, or both, chooses a
 * priced tier from a fetched config, and pays to have a 3D model generated. A submission goes from
 * submitGeneration through login, onPaymentInfoReady, submitRequest (with an optional image
 * upload), startGeneration (the quote) and startPayment, and ends in trackOrder, which registers
 * this fragment as the Model3DGenTracker listener for one order id. Tracker callbacks either
 * update the progress panel or pass an ended order to handleOrderFinished, which opens the order
 * list. Async callbacks compare the account captured at request time with
 * Model3DGenService.getAccount() and drop their results once it differs. Pending submissions and
 * orders kept by Model3DGenService are restored on create, on resume and when the fragment is
 * shown again.
 */
package app.model3d

import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.album.ImagePicker
import app.analytics.AttemptTrace as AnalyticsSession
import app.apprentice.RegisterLoginLauncher
import app.base.PageTrackingFragment
import app.catalog.DownloadCallback
import app.catalog.PaymentUiProvider
import app.config.MakerHub
import app.picker.LoadingDialog
import app.ui.ToastUtils
import app.util2.AppLogger
import analytics.AnalyticsTracker
import analytics.AppSetting
import com.google.gson.Gson
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.model3dgen.Model3DGenConfig
import layout.ae.goods.model3dgen.Model3DGenOrder
import layout.ae.goods.model3dgen.Model3DQuote
import layout.ae.goods.model3dgen.Model3DSample
import layout.ae.goods.model3dgen.Model3DTier
import layout.common.views.MyImageView

/**
 * Implements the tracker listener so the callbacks below receive order status, download progress,
 * success and failure for the order id in pendingOrderId.
 */
class Model3DGenFragment : PageTrackingFragment("生成3D模型页面"), Model3DGenTracker.TrackerListener {

    /**
     * Read from the arguments on every access; it is 0 when there are no arguments or the key is
     * absent.
     */
    private val containerId get() = arguments?.getInt("container_id") ?: 0


    private var promptEdit: EditText? = null
    private var sampleList: RecyclerView? = null
    private var tierList: RecyclerView? = null
    private var generateButton: TextView? = null
    private var inputGroup: View? = null
    private var progressGroup: View? = null
    private var progressBar: ProgressBar? = null
    private var statusText: TextView? = null
    private var resultPreview: ImageView? = null
    private var viewModelButton: TextView? = null
    private var backToInputButton: TextView? = null

    /**
     * Stays null until loadConfig succeeds; submitGeneration treats null as a cue to fetch it
     * again instead of submitting.
     */
    private var config: Model3DGenConfig? = null
    /**
     * TierAdapter compares this with each row by identity, so it must be one of the objects in the
     * current tier list.
     */
    private var selectedTier: Model3DTier? = null
    /**
     * Id of the order this fragment listens to; the listener is removed whenever the id is
     * replaced, the view is destroyed, the order ends or the account changes.
     */
    private var pendingOrderId: String? = null
    /**
     * Filled only by onTrackSuccess and read by previewModel; trackOrder and an account change
     * reset it.
     */
    private var resultResource: AECommonResource? = null
    /**
     * Blocks a second submission until an upload or quote finishes or fails.
     */
    private var submitting = false
    /**
     * Ended order held back while the fragment state is saved; onResume passes it to
     * handleOrderFinished again.
     */
    private var pendingOrder: Model3DGenOrder? = null
    /**
     * Remote image reused from a retry order; setSourceImage clears it, so any call that shows a
     * picked image switches the source back to sourceImagePath.
     */
    private var sourceImageUrl: String? = null
    private var sourceImagePath: String? = null
    private var pickedImageView: ImageView? = null
    private var clearImageButton: View? = null
    private val trackingEntryId = ProductAnalytics.newUuid()
    /**
     * Starts from the service and may be replaced by the account argument in onCreateView;
     * callbacks compare it with the live account to detect a switch.
     */
    private var accountId: String = Model3DGenService.getAccount()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the feature is unavailable the page pops itself and returns an empty view, so every
        // view field stays null and later null-safe calls do nothing.
        if (!Model3DUtils.isAvailable(AppSetting.isGooglePlay())) {
            activity?.supportFragmentManager?.popBackStack()
            return View(requireContext())
        }
        ProductAnalytics.trackEntryEvent("model3d_entry", trackingEntryId)
        val view = inflater.inflate(R.layout.fragment_model3d_gen, container, false)
        promptEdit = view.findViewById(R.id.prompt_edit)
        sampleList = view.findViewById(R.id.sample_list)
        tierList = view.findViewById(R.id.tier_list)
        generateButton = view.findViewById(R.id.btn_generate)
        inputGroup = view.findViewById(R.id.input_group)
        progressGroup = view.findViewById(R.id.progress_group)
        progressBar = view.findViewById(R.id.gen_progress)
        statusText = view.findViewById(R.id.status_text)
        resultPreview = view.findViewById(R.id.result_preview)
        viewModelButton = view.findViewById(R.id.btn_view_model)
        backToInputButton = view.findViewById(R.id.btn_back_input)
        view.findViewById<View>(R.id.back).setOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        view.findViewById<View>(R.id.my_models).setOnClickListener {
            AnalyticsTracker.trackUiAction(pageName, "我的3D模型")
            MyModelsNavigator.openOrderList(containerId, requireActivity())
        }
        generateButton?.setOnClickListener { submitGeneration() }
        backToInputButton?.setOnClickListener { showInputGroup() }
        viewModelButton?.setOnClickListener { previewModel() }
        pickedImageView = view.findViewById(R.id.picked_image)
        clearImageButton = view.findViewById(R.id.btn_clear_image)
        view.findViewById<View>(R.id.btn_pick_image).setOnClickListener { pickImage() }
        clearImageButton?.setOnClickListener { setSourceImage(null) }
        pickedImageView?.setOnClickListener { pickImage() }

        // The account argument is written by refreshAccountIfChanged; when it differs from the
        // live account, the next call clears the input and removes the retry order before
        // getRetryOrder reads it, so this order of steps matters.
        accountId = arguments?.getString(ARG_ACCOUNT) ?: accountId
        refreshAccountIfChanged()
        getRetryOrder()?.let { retry ->
            // 重试订单：恢复原 prompt；有图时按 url 作为来源图，不使用本地 sourceImagePath
            promptEdit?.setText(retry.prompt ?: "")
            // setSourceImage stores the value as a local path and clears sourceImageUrl, so the
            // next two lines move the url back into sourceImageUrl while keeping the preview
            // visible.
            retry.imageUrl?.let { url ->
                setSourceImage(url)
                sourceImagePath = null
                sourceImageUrl = url
            }
        }
        // Both calls are asynchronous; the config fills samples and tiers, and
        // resumePendingSubmission restores input and checks any pending order.
        loadConfig()
        resumePendingSubmission()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops tracker callbacks from reaching a fragment whose views are gone.
        pendingOrderId?.let { Model3DGenTracker.removeListener(it, this) }
    }

    override fun onResume() {
        super.onResume()
        // State is restored again only after a switch, because refreshAccountIfChanged has just
        // cleared it.
        if (refreshAccountIfChanged()) resumePendingSubmission()
        // Replays an ended order that handleOrderFinished deferred while the state was saved.
        pendingOrder?.let { handleOrderFinished(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null && refreshAccountIfChanged()) resumePendingSubmission()
    }

    private fun resumePendingSubmission() {
        // Restores the prompt and local image of an unfinished submission before the pending order
        // is checked.
        Model3DGenService.getPendingSubmission()?.let { pending ->
            pending.prompt?.let { promptEdit?.setText(it) }
            if (pending.sourceImagePath?.isNotBlank() == true) {
                setSourceImage(pending.sourceImagePath)
            }
        }
        val orderId = Model3DGenService.getPendingOrderId() ?: return
        AppLogger.debug("Model3DGenFragment", "resume pending order:$orderId")
        Model3DGenService.fetchOrderStatus(orderId) { result ->
            if (!isAdded) return@fetchOrderStatus
            val order = result.value as? Model3DGenOrder
            if (!result.isOk || order == null) return@fetchOrderStatus
            // A generating or successful order resumes tracking, an order awaiting payment only
            // restores its prompt and keeps the pending record, and any other status clears that
            // record.
            when {
                order.isGenerating || order.isSuccess -> {
                    ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_resume_tip))
                    trackOrder(orderId)
                }

                order.isPendingPayment -> {
                    promptEdit?.setText(order.prompt ?: "")
                }

                else -> Model3DGenService.clearPending()
            }
        }
    }

    /**
     * Tier prices depend on hasSourceImage, so the tier list and button text are redrawn; passing
     * null switches to text mode and hides the picked preview.
     */
    private fun setSourceImage(path: String?) {
        ProductAnalytics.trackEvent(
            "model3d_mode",
            trackingEntryId,
            mapOf("mode" to if (path.isNullOrBlank()) "text" else "image")
        )
        sourceImageUrl = null
        sourceImagePath = path
        tierList?.adapter?.notifyDataSetChanged()
        updateGenerateButtonText()
        if (path != null) {
            pickedImageView?.visibility = View.VISIBLE
            clearImageButton?.visibility = View.VISIBLE
            MyImageView.loadImageUrl(pickedImageView, path)
        } else {
            pickedImageView?.visibility = View.GONE
            clearImageButton?.visibility = View.GONE
            pickedImageView?.setImageDrawable(null)
        }
    }

    /**
     * An empty sample list hides both the label and the list.
     */
    private fun showSamples(samples: List<Model3DSample>) {
        val label = view?.findViewById<View>(R.id.sample_label)
        if (samples.isEmpty()) {
            label?.visibility = View.GONE
            sampleList?.visibility = View.GONE
            return
        }
        label?.visibility = View.VISIBLE
        sampleList?.visibility = View.VISIBLE
        sampleList?.adapter = SampleAdapter(samples)
    }

    /**
     * With no tiers the generate button stays disabled and no adapter is set.
     */
    private fun showTiers(tiers: List<Model3DTier>) {
        if (tiers.isEmpty()) {
            generateButton?.isEnabled = false
            return
        }
        // The preferred tier id comes from the pending submission when it is non-blank after
        // trimming, otherwise from the retry order; if findTier returns null the button stays
        // disabled.
        val lastTierId = Model3DGenService.getPendingSubmission()?.tierId?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: getRetryOrder()?.tierId
        selectedTier = Model3DUtils.findTier(tiers, lastTierId)
        generateButton?.isEnabled = selectedTier != null
        updateGenerateButtonText()
        tierList?.adapter = TierAdapter(tiers)
    }

    private inner class TierAdapter(private val tiers: List<Model3DTier>) :
        RecyclerView.Adapter<TierViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TierViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_model3d_tier, parent, false)
            return TierViewHolder(view)
        }

        override fun getItemCount() = tiers.size

        override fun onBindViewHolder(holder: TierViewHolder, position: Int) {
            val tier = tiers[position]
            holder.tierName.text = tier.name
            holder.tierDesc.text = tier.desc
            // The price depends on whether a source image is set, which is why setSourceImage
            // redraws this list.
            holder.tierPrice.text = formatPrice(tier.priceFor(hasSourceImage()))
            holder.itemView.isSelected = tier === selectedTier
            holder.itemView.setOnClickListener {
                // The tap is ignored unless Model3DUtils.isPendingClear, given a supplier of the
                // pending submission, returns true.
                if (!Model3DUtils.isPendingClear { Model3DGenService.getPendingSubmission() }) {
                    return@setOnClickListener
                }
                selectedTier = tier
                ProductAnalytics.trackEvent("model3d_tier", trackingEntryId, mapOf("tier" to (tier.tierId ?: "")))
                generateButton?.isEnabled = true
                updateGenerateButtonText()
                // Redraws every row so the previously selected tier loses its selected state.
                notifyDataSetChanged()
            }
        }
    }

    private inner class SampleAdapter(private val samples: List<Model3DSample>) :
        RecyclerView.Adapter<SampleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SampleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_model3d_sample, parent, false)
            return SampleViewHolder(view)
        }

        override fun getItemCount() = samples.size
        override fun onBindViewHolder(holder: SampleViewHolder, position: Int) {
            val sample = samples[position]
            MyImageView.loadImageUrl(holder.previewImage, sample.previewUrl)
            if (TextUtils.isEmpty(sample.title)) {
                holder.titleText.visibility = View.GONE
            } else {
                holder.titleText.visibility = View.VISIBLE
                holder.titleText.text = sample.title
            }
            // Tapping a sample copies its title into the prompt and moves the cursor to the end;
            // untitled samples do nothing.
            holder.itemView.setOnClickListener {
                if (!TextUtils.isEmpty(sample.title)) {
                    promptEdit?.setText(sample.title)
                    promptEdit?.setSelection(promptEdit?.text?.length ?: 0)
                }
            }
        }
    }

    private class TierViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tierName: TextView = view.findViewById(R.id.tier_name)
        val tierDesc: TextView = view.findViewById(R.id.tier_desc)
        val tierPrice: TextView = view.findViewById(R.id.tier_price)
    }

    private class SampleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val previewImage: ImageView = view.findViewById(R.id.sample_image)
        val titleText: TextView = view.findViewById(R.id.sample_title)
    }

    /**
     * Checks run in order: a missing config is fetched again and the tap ends, then a disabled
     * feature, then empty input (no prompt and no image), then a tier without an id, then an
     * ongoing submission; only then does login run.
     */
    private fun submitGeneration() {
        val currentConfig = config
        if (currentConfig == null) {
            loadConfig()
            return
        }
        if (!currentConfig.enable) {
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_disabled))
            return
        }
        val prompt = promptEdit?.text?.toString()?.trim().orEmpty()
        // The path is captured now so a later image change cannot alter a submission waiting on
        // login.
        val sourceImagePath = this.sourceImagePath
        if (TextUtils.isEmpty(prompt) && sourceImagePath == null && sourceImageUrl == null) {
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_input_empty))
            return
        }
        val tier = selectedTier
        if (tier?.tierId == null) {
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_tier_empty))
            return
        }
        if (submitting) return
        AnalyticsTracker.trackUiAction(pageName, "支付并生成")
        RegisterLoginLauncher.loginForUser(containerId, activity?.supportFragmentManager) { _ ->
            onPaymentInfoReady(prompt, sourceImagePath, tier)
        }
    }

    /**
     * Login may switch the account, and refreshAccountIfChanged then clears sourceImageUrl; the
     * url read beforehand is restored when the submission relies only on it.
     */
    private fun onPaymentInfoReady(prompt: String?, sourceImagePath: String?, tier: Model3DTier?) {
        val imageUrl = sourceImageUrl
        if (refreshAccountIfChanged() && sourceImagePath == null && imageUrl != null) sourceImageUrl = imageUrl
        submitRequest(prompt, sourceImagePath, tier)
    }

    /**
     * Four routes lead to a quote: a remote url only, a pending submission matching prompt, path
     * and tier (its uploaded url is reused), text only, or a fresh upload of the local image
     * first. tier is non-null here because submitGeneration rejected a missing tier id.
     */
    private fun submitRequest(prompt: String?, sourceImagePath: String?, tier: Model3DTier?) {
        val requestAccount = accountId
        if (submitting) return
        submitting = true
        val requestTrace = ProductAnalytics.startRequestTrace("model3d")
        ProductAnalytics.trackEvent(
            "model3d_submit",
            requestTrace.id(),
            mapOf(
                "mode" to if (sourceImagePath == null && sourceImageUrl == null) "text" else "image",
                "tier" to (tier?.tierId ?: ""),
                "attempt_id" to requestTrace.attemptId(),
                "entry_operation_id" to trackingEntryId
            )
        )
        val loading = LoadingDialog(requireContext())
        loading.show()
        val pending = Model3DGenService.getPendingSubmission()
        if (sourceImagePath == null && sourceImageUrl != null) {
            startGeneration(prompt, sourceImageUrl, null, tier!!, loading, requestTrace)
            return
        }
        if (pending != null && Model3DUtils.matchesPending(pending, prompt.orEmpty(), sourceImagePath, tier!!.tierId!!)) {
            startGeneration(prompt, pending.imageUrl, sourceImagePath, tier, loading, requestTrace)
            return
        }
        if (sourceImagePath == null) {
            startGeneration(prompt, null, null, tier!!, loading, requestTrace)
            return
        }
        Model3DGenService.uploadImage(sourceImagePath) { upload ->
            if (!isAdded || requestAccount != Model3DGenService.getAccount()) {
                requestTrace.finish("cancel", "model3d_error", mapOf("error_code" to "context_changed"))
                if (requestAccount == accountId) submitting = false
                loading.dismiss()
                return@uploadImage
            }
            // The upload counts as failed when the result is not ok or its value is not a
            // non-empty string.
            if (!upload.isOk || TextUtils.isEmpty(upload.value as? String)) {
                requestTrace.finish("failure", "model3d_error", mapOf("error_code" to "source_upload_failed"))
                submitting = false
                loading.dismiss()
                ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_upload_failed))
                return@uploadImage
            }
            startGeneration(prompt, upload.value as String, sourceImagePath, tier!!, loading, requestTrace)
        }
    }

    /**
     * Requests a quote for the tier; the quote either needs payment or can be tracked at once.
     */
    private fun startGeneration(
        prompt: String?,
        imageUrl: String?,
        imagePath: String?,
        tier: Model3DTier,
        loading: LoadingDialog,
        requestTrace: AnalyticsSession
    ) {
        val requestAccount = accountId
        Model3DGenService.submitQuote(prompt.orEmpty(), imageUrl, imagePath, tier.tierId!!) { quoteResult ->
            loading.dismiss()
            // When the context changed the trace is cancelled and submitting is left as it is.
            if (!isAdded || requestAccount != Model3DGenService.getAccount()) {
                requestTrace.finish("cancel", "model3d_error", mapOf("error_code" to "context_changed"))
                return@submitQuote
            }
            submitting = false
            val quote = quoteResult.value as? Model3DQuote
            // A failure shows the server's statusdesc when present, else a generic message.
            if (!quoteResult.isOk || quote?.orderId == null) {
                requestTrace.finish("failure", "model3d_error", mapOf("error_code" to "quote_failed"))
                ToastUtils.showShortToast(requireContext(), quoteResult.statusdesc ?: getString(R.string.model3dgen_quote_failed))
                return@submitQuote
            }
            // Links the analytics trace to the new order id so later payment and tracking events
            // attach to it.
            ProductAnalytics.registerOperation(quote.orderId!!, requestTrace.id(), requestTrace)
            ProductAnalytics.linkOperation(requestTrace.id(), quote.orderId!!)
            if (Model3DUtils.isAwaitingPayment(quote)) {
                startPayment(quote, requestTrace)
            } else {
                trackOrder(quote.orderId!!)
            }
        }
    }

    /**
     * Payment UI comes from the application object when it implements PaymentUiProvider; otherwise
     * the trace fails, the pending record is cleared and the disabled message is shown.
     */
    private fun startPayment(quote: Model3DQuote, requestTrace: AnalyticsSession) {
        val paymentTraceId = requestTrace.id()
        ProductAnalytics.trackPayment("pay_start", paymentTraceId, "model3d", null, null)
        val requestAccount = accountId
        val paymentUI = (MakerHub.getApplication() as? PaymentUiProvider)?.providePaymentUI()
        if (paymentUI == null) {
            requestTrace.finish("failure", "model3d_error", mapOf("error_code" to "payment_unavailable"))
            Model3DGenService.clearPending()
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_disabled))
            return
        }
        paymentUI.startPayment(
            activity?.supportFragmentManager,
            containerId,
            HttpManage.getInstance().userIdentifier,
            quote.paymentAmountCents(),
            "model3d",
            quote.orderId,
            quote.payDesc ?: getString(R.string.model3dgen_goods_name),
            arrayListOf(),
            object : DownloadCallback {
                override fun onComplete(suc: Boolean) {
                    // The payment result is recorded before the context check, so analytics gets
                    // it even when the result is then dropped.
                    ProductAnalytics.trackPayment(
                        "pay_result",
                        requestTrace.id(),
                        "model3d",
                        null,
                        if (suc) "sdk_success" else "sdk_unsuccessful"
                    )
                    if (!isAdded || requestAccount != Model3DGenService.getAccount()) {
                        requestTrace.finish("cancel", "model3d_error", mapOf("error_code" to "context_changed"))
                        return
                    }
                    // On success the order is tracked and server status drives the UI; on failure
                    // the pending record is cleared.
                    if (suc) {
                        trackOrder(quote.orderId!!)
                    } else {
                        requestTrace.finish("cancel", "model3d_error", mapOf("error_code" to "payment_unsuccessful"))
                        Model3DGenService.clearPending()
                        ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_pay_cancelled))
                    }
                }
            }
        )
    }

    /**
     * Resets the panel to a queued state at 0 percent with result controls hidden.
     */
    private fun showProgressGroup() {
        inputGroup?.visibility = View.GONE
        progressGroup?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        progressBar?.progress = 0
        statusText?.text = getString(R.string.model3dgen_queueing)
        resultPreview?.visibility = View.GONE
        viewModelButton?.visibility = View.GONE
        backToInputButton?.visibility = View.GONE
        // onTrackFailed may relabel this button for a payment retry, so it is reset on each new
        // track.
        backToInputButton?.text = getString(R.string.model3dgen_new_generate)
    }

    private fun showInputGroup() {
        inputGroup?.visibility = View.VISIBLE
        progressGroup?.visibility = View.GONE
    }

    /**
     * The previous order's listener is removed first, so at most one order is tracked;
     * onStatusUpdate also filters on pendingOrderId.
     */
    private fun trackOrder(orderId: String) {
        pendingOrderId?.let { Model3DGenTracker.removeListener(it, this) }
        pendingOrderId = orderId
        resultResource = null
        showProgressGroup()
        Model3DGenTracker.track(orderId, this)
    }

    override fun onStatusUpdate(order: Model3DGenOrder) {
        // Updates for another account, a detached fragment or another order are ignored.
        if (accountId != Model3DGenService.getAccount() || !isAdded || pendingOrderId != order.orderId) return
        // An order flagged generating, success or failed goes to handleOrderFinished, which opens
        // the order list, instead of updating the panel here.
        if (order.isGenerating || order.isSuccess || order.isFailed) {
            handleOrderFinished(order)
            return
        }
        if (progressGroup?.visibility != View.VISIBLE) showProgressGroup()
        // Maps status to text and bar: "generating" with progress 40 sets the bar to 40, queue
        // states set 1, "uploading" and "success" set 99; other statuses leave the panel as is.
        when (order.status) {
            "generating" -> {
                statusText?.text = getString(R.string.model3dgen_generating, order.progress)
                progressBar?.progress = order.progress
            }

            "submitting", "pendingpayment", "paid", "refunding" -> {
                statusText?.text = getString(R.string.model3dgen_queueing)
                progressBar?.progress = 1
            }

            "uploading", "success" -> {
                statusText?.text = getString(R.string.model3dgen_downloading)
                progressBar?.progress = 99
            }
        }
    }

    override fun onTrackProgress(orderId: String, cur: Long, total: Long) {
        if (accountId != Model3DGenService.getAccount() || !isAdded) return
        statusText?.text = getString(R.string.model3dgen_downloading)
        // Uses Long arithmetic: cur 512 of total 2048 gives 51200 / 2048 = 25; a total of zero or
        // less is skipped to avoid dividing by zero.
        if (total > 0) progressBar?.progress = (cur * 100 / total).toInt()
    }

    override fun onTrackSuccess(order: Model3DGenOrder, res: AECommonResource) {
        if (accountId != Model3DGenService.getAccount() || !isAdded) return
        // Kept for previewModel; the preview image is shown only when previewUri is non-empty.
        resultResource = res
        progressBar?.progress = 100
        progressBar?.visibility = View.GONE
        statusText?.text = getString(R.string.model3dgen_done)
        viewModelButton?.visibility = View.VISIBLE
        backToInputButton?.visibility = View.VISIBLE
        if (!TextUtils.isEmpty(res.previewUri)) {
            resultPreview?.visibility = View.VISIBLE
            MyImageView.loadImageUrl(resultPreview, res.previewUri)
        }
    }

    override fun onTrackFailed(orderId: String, order: Model3DGenOrder?, reasonRes: Int) {
        if (accountId != Model3DGenService.getAccount() || !isAdded) return
        // An order carrying a terminal flag is handled like a status update and goes to the order
        // list.
        if (order != null && (order.isGenerating || order.isSuccess || order.isFailed)) {
            handleOrderFinished(order)
            return
        }
        progressBar?.visibility = View.GONE
        backToInputButton?.visibility = View.VISIBLE
        viewModelButton?.visibility = View.GONE
        // When the order needs a payment retry its failReason is shown and the back button is
        // relabelled; otherwise the text depends on status, a failReason such as "timeout" is
        // appended after a colon, and a null order gives the track-failed text.
        if (order?.needsPaymentRetry() == true) {
            statusText?.text = order.failReason
            backToInputButton?.text = getString(R.string.model3dgen_retry_payment)
        } else {
            statusText?.text = order?.let {
                when (it.status) {
                    "refunded" -> getString(R.string.model3dgen_failed_refunded)
                    "cancelled" -> getString(R.string.model3dgen_pay_cancelled)
                    else -> if (it.failReason.isNullOrEmpty()) {
                        getString(R.string.model3dgen_failed)
                    } else {
                        "${getString(R.string.model3dgen_failed)}: ${it.failReason}"
                    }
                }
            } ?: getString(R.string.model3dgen_track_failed)
            // Restores the order's prompt so the user can submit again.
            order?.prompt?.takeIf { !TextUtils.isEmpty(it) }?.let { promptEdit?.setText(it) }
        }
    }

    private fun handleOrderFinished(order: Model3DGenOrder) {
        if (accountId != Model3DGenService.getAccount()) return
        val activity = activity
        if (activity == null || !isAdded) return
        // Fragment transactions cannot be committed after state is saved, so the order is kept and
        // onResume replays it.
        if (activity.supportFragmentManager.isStateSaved) {
            pendingOrder = order
            return
        }
        try {
            // An order without an id ends here without touching tracking; if unmarking throws, a
            // toast is shown and pendingOrder and the listener stay as they are.
            DeletedEntryStore(activity, accountId).unmarkDeleted(order.orderId ?: return)
        } catch (e: Exception) {
            ToastUtils.showShortToast(activity, "恢复模型条目失败，请重试")
            return
        }
        pendingOrder = null
        pendingOrderId?.let { Model3DGenTracker.removeListener(it, this) }
        pendingOrderId = null
        // The service's pending record is cleared only when it refers to this order.
        if (Model3DGenService.getPendingOrderId() == order.orderId) Model3DGenService.clearPending()
        showInputGroup()
        MyModelsNavigator.openOrderList(containerId, activity, order)
    }

    private fun previewModel() {
        // Does nothing until onTrackSuccess has stored a resource.
        val res = resultResource ?: return
        ProductAnalytics.trackResourceEvent("model3d_preview", res.resId)
        AnalyticsTracker.trackUiAction(pageName, "查看模型")
        showGlbViewer(containerId, requireActivity(), res.dataUri, res.title ?: "")
    }

    /**
     * Returns true when the live account differs; it stores the new account in the arguments so a
     * recreated view compares against it, drops the retry order, and resets tracking, submission
     * state and input, which also records a text-mode event through setSourceImage.
     */
    private fun refreshAccountIfChanged(): Boolean {
        val currentAccount = Model3DGenService.getAccount()
        if (accountId == currentAccount) return false
        pendingOrderId?.let { Model3DGenTracker.removeListener(it, this) }
        accountId = currentAccount
        arguments?.putString(ARG_ACCOUNT, currentAccount)
        arguments?.remove(ARG_RETRY_ORDER)
        pendingOrderId = null
        pendingOrder = null
        resultResource = null
        submitting = false
        sourceImageUrl = null
        promptEdit?.setText("")
        setSourceImage(null)
        showInputGroup()
        return true
    }

    /**
     * Parses the retry order JSON from the arguments on each call; returns null when absent.
     */
    private fun getRetryOrder(): Model3DGenOrder? {
        return arguments?.getString(ARG_RETRY_ORDER)?.let {
            Gson().fromJson(it, Model3DGenOrder::class.java)
        }
    }

    /**
     * On failure config stays null, so the next generate tap fetches it again; on success the
     * prompt length limit, samples and tiers are applied.
     */
    private fun loadConfig() {
        Model3DGenService.fetchConfig(true) { result ->
            if (!isAdded || context == null) return@fetchConfig
            val currentConfig = result.value as? Model3DGenConfig
            if (!result.isOk || currentConfig == null) {
                ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_config_failed))
                return@fetchConfig
            }
            config = currentConfig
            if (!currentConfig.enable) {
                ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_disabled))
            }
            promptEdit?.filters = arrayOf(InputFilter.LengthFilter(currentConfig.maxPromptLen))
            showSamples(currentConfig.samples ?: emptyList())
            showTiers(currentConfig.tiers ?: emptyList())
        }
    }

    private fun pickImage() {
        AnalyticsTracker.trackUiAction(pageName, "选择图片")
        ImagePicker.openPicker(containerId, requireActivity(), getString(R.string.model3dgen_pick_image)) { list ->
            val path = list?.firstOrNull()?.getmUrl()
            if (!TextUtils.isEmpty(path)) setSourceImage(path)
        }
    }

    private fun updateGenerateButtonText() {
        val tier = selectedTier
        // With a tier selected the label includes its price for the current mode.
        generateButton?.text = if (tier != null) {
            getString(
                R.string.model3dgen_pay_and_generate_price,
                formatPrice(tier.priceFor(hasSourceImage()))
            )
        } else {
            getString(R.string.model3dgen_pay_and_generate)
        }
    }

    private fun hasSourceImage(): Boolean {
        // A blank path or url counts as no image.
        return !sourceImagePath.isNullOrBlank() || !sourceImageUrl.isNullOrBlank()
    }

    private fun formatPrice(cents: Long): String {
        // Divides cents by 100 and rounds to two decimals, so 1990 becomes "¥19.90".
        return "¥${String.format("%.2f", cents / 100f)}"
    }

    companion object {
        /**
         * Argument keys; refreshAccountIfChanged rewrites the account and removes the retry order.
         */
        private const val ARG_ACCOUNT = "model3d_account"
        private const val ARG_RETRY_ORDER = "retry_order"
    }
}
