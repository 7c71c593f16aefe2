/*
 * Runs the client side of the model3d feature: config loading with an in-memory and a persisted
 * cache, quote submission, order status and order listing, and image upload. GET and POST calls go
 * through getRequest and postRequest, which record the current account; QueryCallback and
 * QuoteCallback then route each reply through deliverResult, which posts to the main thread. A
 * reply is replaced with a failure if the account changed while the request was in flight.
 * Submitting a quote first persists a pending submission under an account-scoped key and sends its
 * clientRequestId. A successful reply writes the order id back into the submission and also stores
 * it under its own key.
 */
package app.model3d

import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import com.elrirel.network.UploadException
import com.elrirel.network.UploadFileManage
import com.elrirel.network.UploadManageFactory
import com.elrirel.utils.FileUtils

import app.config.MakerHub

import app.callback.ActionCallback

import java.lang.reflect.Type
import java.util.HashMap

import app.util2.AppLogger
import app.util2.ThreadPools

import analytics.AppSetting

import app.emoji.UploadListener

import layout.ae.goods.model3dgen.Model3DGenConfig
import layout.ae.goods.model3dgen.Model3DGenOrder
import layout.ae.goods.model3dgen.Model3DPendingSubmission
import layout.ae.goods.model3dgen.Model3DQuote
import layout.ae.goods.model3dgen.Model3DQuoteRequest

/**
 * 3D 模型生成：配置、报价、订单状态与图片上传。
 */
object Model3DGenService {
  /**
   * Reads the JSON written by cacheConfig. An empty value gives null, and so does a parse error,
   * which is logged instead of thrown.
   */
  private fun getCachedConfig(): Model3DGenConfig? {
    return try {
      val value = AppSetting.getInstance().getString(KEY_CACHED_CONFIG)
      if (TextUtils.isEmpty(value)) null else Gson().fromJson(value, Model3DGenConfig::class.java)
    } catch (e: Exception) {
      AppLogger.error(TAG, e)
      null
    }
  }

  /**
   * Set only by onConfigLoaded and lives only in memory. A non-forced fetchConfig answers from it
   * without a network call.
   */
  private var cachedConfig: Model3DGenConfig? = null
  /**
   * Created on the first uploadImage call and reused by later calls.
   */
  private var uploadManager: UploadFileManage? = null

  /**
   * In every path the callback runs from a task posted to the main thread: directly for the gate
   * and cache-hit cases, and through deliverResult for the network case.
   */
  fun fetchConfig(
    force: Boolean,
    onComplete: ActionCallback<MyHttpReturnValue<Model3DGenConfig>>
  ) {
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
      ThreadPools.postOnMain { failConfigUnavailable(onComplete) }
      return
    }
    // force skips only the in-memory cache. If the server call fails, onConfigLoaded still falls
    // back to the persisted copy.
    if (!force) {
      val cached = cachedConfig
      if (cached != null) {
        // A fresh wrapper with only value set and setFail never called.
        val value = MyHttpReturnValue<Model3DGenConfig>()
        value.value = cached
        ThreadPools.postOnMain { deliverValue(onComplete, value) }
        return
      }
    }
    // The anonymous TypeToken subclass keeps the generic argument, so Gson can build the nested
    // Model3DGenConfig.
    val type = object : TypeToken<MyHttpReturnValue<Model3DGenConfig>>() {}.type
    val req = HashMap<String, String>()
    // The map starts empty because getRequest adds the account parameter itself.
    getRequest<Model3DGenConfig>(PATH_CONFIG, req, type) { value -> onConfigLoaded(onComplete, value) }
  }

  /**
   * A stored pending submission is reused, so a retry resends the same clientRequestId. A
   * different prompt, imageUrl or tierId is refused until clearPending runs. sourceImagePath is
   * not passed to hasSamePayload.
   */
  fun submitQuote(
    prompt: String,
    imageUrl: String?,
    sourceImagePath: String?,
    tierId: String,
    onComplete: ActionCallback<MyHttpReturnValue<Model3DQuote>>
  ) {
    // Read before the gate and sent as expectedUserId. postRequest reads the account again for the
    // reply check.
    val account = getAccount()
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
      ThreadPools.postOnMain { failVersionUnsupported(onComplete) }
      return
    }
    var submission = getPendingSubmission()
    if (submission == null) {
      submission = Model3DPendingSubmission().apply {
        clientRequestId = Model3DUtils.newRandomId()
        this.prompt = prompt.trim()
        this.imageUrl = imageUrl?.trim()
        this.sourceImagePath = sourceImagePath?.trim()
        this.tierId = tierId.trim()
      }
    } else if (!submission.hasSamePayload(prompt, imageUrl, tierId)) {
      ThreadPools.postOnMain { failPendingExists(onComplete) }
      return
    }
    // getPendingSubmission already filters invalid stored ids, so this check matters mainly for a
    // freshly generated id.
    if (!Model3DUtils.isValidToken(submission.clientRequestId)) {
      ThreadPools.postOnMain { failInvalidRequestId(onComplete) }
      return
    }
    // The submission is persisted before the POST, so a request the server accepted can still be
    // matched by its clientRequestId if the app dies before the reply. If persisting fails,
    // nothing is sent.
    if (!savePendingSubmission(submission)) {
      ThreadPools.postOnMain { failPersistRequest(onComplete) }
      return
    }
    // A val copy gives the reply lambda a stable, non-null reference.
    val submissionSnapshot = submission
    val req = Model3DQuoteRequest().apply {
      expectedUserId = account
      clientRequestId = submissionSnapshot.clientRequestId
      this.prompt = submissionSnapshot.prompt
      this.imageUrl = submissionSnapshot.imageUrl
      this.tierId = submissionSnapshot.tierId
    }
    val type = object : TypeToken<MyHttpReturnValue<Model3DQuote>>() {}.type
    postRequest<Model3DQuote>(PATH_QUOTE, req, type) { ret -> onQuoteReceived(submissionSnapshot, onComplete, ret) }
  }

  /**
   * Mutates the caller's map by adding the account under QUERY_ACCOUNT. The account captured here
   * is what deliverResult compares against.
   */
  private fun <T> getRequest(
    relurl: String,
    params: HashMap<String, String>,
    type: Type,
    onComplete: ActionCallback<MyHttpReturnValue<T>>
  ) {
    val account = getAccount()
    params[QUERY_ACCOUNT] = account
    HttpManage.getInstance().getJsonWithParams(relurl, params, type, QueryCallback(account, onComplete))
  }

  private fun <T> postRequest(
    relurl: String,
    body: Any?,
    type: Type,
    onComplete: ActionCallback<MyHttpReturnValue<T>>
  ) {
    val account = getAccount()
    // Joins the path, the account and the JSON body with colons. For PATH_QUOTE and account "u1"
    // it starts "api/model3d/quote:u1:".
    val body0 = "$relurl:$account:${Gson().toJson(body)}"
    HttpManage.getInstance().postAndNotify(relurl, body0, body, type, QuoteCallback(account, onComplete))
  }

  /**
   * The reply reaches the caller unchanged unless the account switched in the meantime.
   */
  fun fetchOrderStatus(orderId: String, onComplete: ActionCallback<MyHttpReturnValue<Model3DGenOrder>>) {
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
      ThreadPools.postOnMain { failStatusUnavailable(onComplete) }
      return
    }
    val req = HashMap<String, String>()
    req[ORDERID_PARAM] = orderId
    val type = object : TypeToken<MyHttpReturnValue<Model3DGenOrder>>() {}.type
    getRequest(PATH_STATUS, req, type, onComplete)
  }

  /**
   * from and count are sent as decimal strings, e.g. 20 and 10 become "20" and "10". No range
   * check is made here.
   */
  fun listOrders(from: Int, count: Int, onComplete: ActionCallback<MyHttpReturnValue<List<Model3DGenOrder>>>) {
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
      ThreadPools.postOnMain { failOrdersUnavailable(onComplete) }
      return
    }
    val req = HashMap<String, String>()
    req[FROM_PARAM] = from.toString()
    req[COUNT_PARAM] = count.toString()
    val type = object : TypeToken<MyHttpReturnValue<List<Model3DGenOrder>>>() {}.type
    getRequest(PATH_ORDERS, req, type, onComplete)
  }

  /**
   * Prefers the standalone key. The fallback covers the case where handleQuoteResult saved the
   * submission with its orderId but savePendingOrderId did not run.
   */
  fun getPendingOrderId(): String? {
    val saved = AppSetting.getInstance().getString(scopedKey(KEY_PENDING_ORDER))
    if (Model3DUtils.isValidOrderId(saved)) {
      return saved
    }
    val submission = getPendingSubmission()
    return submission?.orderId?.takeIf(Model3DUtils::isValidOrderId)
  }

  /**
   * Yields null for a missing entry, unparsable JSON or an invalid clientRequestId, so callers see
   * only usable submissions.
   */
  fun getPendingSubmission(): Model3DPendingSubmission? {
    return try {
      val value = AppSetting.getInstance().getString(scopedKey(KEY_PENDING_SUBMISSION))
      if (TextUtils.isEmpty(value)) null else {
        val submission = Gson().fromJson(value, Model3DPendingSubmission::class.java)
        if (submission == null || !Model3DUtils.isValidToken(submission.clientRequestId)) null else submission
      }
    } catch (e: Exception) {
      AppLogger.error(TAG, e)
      null
    }
  }

  /**
   * Clears both entries for the current account only. The next submitQuote then creates a new
   * submission.
   */
  fun clearPending() {
    savePendingOrderId(null)
    savePendingSubmission(null)
  }

  fun uploadImage(localPath: String, onComplete: ActionCallback<MyHttpReturnValue<String>>) {
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
      ThreadPools.postOnMain { failUploadUnavailable(onComplete) }
      return
    }
    var manager = uploadManager
    if (manager == null) {
      manager = UploadManageFactory.createUploadFileManage(MakerHub.getApplication())
      uploadManager = manager
    }
    // Falls back to "jpg" when FileUtils returns no extension.
    val ext = FileUtils.getFileExt(localPath) ?: "jpg"
    manager.upload(null, localPath, ext, "", null, UploadCallback(onComplete))
  }

  /**
   * Edits ret in place, so onQuoteReceived delivers the altered result. If the server reports
   * failure, ret is left as is and the submission stays pending, so the next submitQuote reuses
   * its id.
   */
  private fun handleQuoteResult(submission: Model3DPendingSubmission, ret: MyHttpReturnValue<Model3DQuote>) {
    val orderId = ret.value?.orderId
    if (ret.isOk && Model3DUtils.isValidOrderId(orderId)) {
      submission.orderId = orderId
      // If the orderId cannot be stored, the success is turned into a failure so the caller
      // retries.
      if (!savePendingSubmission(submission)) {
        ret.setFail()
        ret.statusdesc = "Unable to persist the Model3D order; retry to recover it"
        return
      }
      savePendingOrderId(orderId)
      return
    }
    if (ret.isOk) {
      ret.setFail()
      ret.statusdesc = "服务器返回了无效订单号"
    }
  }

  /**
   * Anything isValidOrderId rejects, including null, is stored as "", which clears the entry.
   * orderId!! is reached only after the check accepted the value.
   */
  fun savePendingOrderId(orderId: String?) {
    AppSetting.getInstance().setString(
      scopedKey(KEY_PENDING_ORDER),
      if (Model3DUtils.isValidOrderId(orderId)) orderId!! else ""
    )
  }

  /**
   * Passing null writes "". The key is computed once, so the writer and the reader lambdas use the
   * same account. The result is whatever verifyRoundTrip reports.
   */
  private fun savePendingSubmission(value: Model3DPendingSubmission?): Boolean {
    val json = if (value == null) "" else Gson().toJson(value)
    val key = scopedKey(KEY_PENDING_SUBMISSION)
    return Model3DUtils.verifyRoundTrip(
      json,
      { AppSetting.getInstance().setString(key, it) },
      { AppSetting.getInstance().getString(key) }
    )
  }

  /**
   * Persists only value.value, on the non-network pool. Errors are logged and not passed on.
   */
  private fun cacheConfig(
    value: MyHttpReturnValue<Model3DGenConfig>
  ) {
    try {
      AppSetting.getInstance().setString(
        KEY_CACHED_CONFIG,
        Gson().toJson(value.value)
      )
    } catch (e: Exception) {
      AppLogger.error(TAG, e)
    }
  }

  /**
   * For example, "k_model3dgen_pending_order" with account "u1" becomes
   * "k_model3dgen_pending_order:u1". An empty account leaves a trailing colon.
   */
  private fun scopedKey(base: String): String {
    return base + ":" + getAccount()
  }

  fun getAccount(): String {
    return HttpManage.getInstance().userIdentifier ?: ""
  }

  /**
   * Compares the account captured when the request was made with the current one. On a mismatch
   * the caller gets a failure instead of the other account's data.
   */
  private fun <T> deliverResult(account: String, value: MyHttpReturnValue<T>, onComplete: ActionCallback<MyHttpReturnValue<T>>) {
    ThreadPools.postOnMain {
      onComplete.doAction(if (getAccount() != account) {
        createFailure("账号已切换，请重新操作")
      } else value)
    }
  }

  /**
   * Runs on the main thread inside deliverResult, so cachedConfig is only written there.
   */
  private fun onConfigLoaded(
    onComplete: ActionCallback<MyHttpReturnValue<Model3DGenConfig>>,
    value: MyHttpReturnValue<Model3DGenConfig>
  ) {
    val config = value.value
    if (value.isOk && config != null) {
      cachedConfig = config
      ThreadPools.submitNonNetwork { cacheConfig(value) }
      onComplete.doAction(value)
      return
    }

    // The server failed, so the last persisted config is delivered as a success with enable forced
    // to false. Without a persisted copy, the server failure goes through unchanged.
    val cached = getCachedConfig()
    if (cached != null) {
      cached.enable = false
      cachedConfig = cached
      val fallback = MyHttpReturnValue<Model3DGenConfig>()
      fallback.value = cached
      onComplete.doAction(fallback)
      return
    }
    onComplete.doAction(value)
  }

  private fun onQuoteReceived(
    submission: Model3DPendingSubmission,
    onComplete: ActionCallback<MyHttpReturnValue<Model3DQuote>>,
    ret: MyHttpReturnValue<Model3DQuote>
  ) {
    handleQuoteResult(submission, ret)
    onComplete.doAction(ret)
  }

  private fun failConfigUnavailable(onComplete: ActionCallback<MyHttpReturnValue<Model3DGenConfig>>) {
    onComplete.doAction(createFailure("Model3D is unavailable in this build"))
  }

  private fun deliverValue(
    onComplete: ActionCallback<MyHttpReturnValue<Model3DGenConfig>>,
    value: MyHttpReturnValue<Model3DGenConfig>
  ) {
    onComplete.doAction(value)
  }

  private fun failOrdersUnavailable(onComplete: ActionCallback<MyHttpReturnValue<List<Model3DGenOrder>>>) {
    onComplete.doAction(createFailure("Model3D is unavailable in this build"))
  }

  private fun failStatusUnavailable(onComplete: ActionCallback<MyHttpReturnValue<Model3DGenOrder>>) {
    onComplete.doAction(createFailure("Model3D is unavailable in this build"))
  }

  private fun failUploadUnavailable(onComplete: ActionCallback<MyHttpReturnValue<String>>) {
    onComplete.doAction(createFailure("Model3D is unavailable in this build"))
  }

  private fun failVersionUnsupported(onComplete: ActionCallback<MyHttpReturnValue<Model3DQuote>>) {
    onComplete.doAction(createFailure("该版本不支持生成3D模型"))
  }

  private fun failPendingExists(onComplete: ActionCallback<MyHttpReturnValue<Model3DQuote>>) {
    onComplete.doAction(createFailure("已有未完成的3D模型请求，请先恢复该订单"))
  }

  private fun failInvalidRequestId(onComplete: ActionCallback<MyHttpReturnValue<Model3DQuote>>) {
    onComplete.doAction(createFailure("请求标识无效"))
  }

  private fun failPersistRequest(onComplete: ActionCallback<MyHttpReturnValue<Model3DQuote>>) {
    onComplete.doAction(createFailure("Unable to persist the Model3D request; check available storage"))
  }

  /**
   * Only setFail and statusdesc are set. statuscode keeps its default unless the caller copies one
   * in, as the onError handlers do.
   */
  private fun <T> createFailure(message: String): MyHttpReturnValue<T> {
    val value = MyHttpReturnValue<T>()
    value.setFail()
    value.statusdesc = message
    return value
  }
  /**
   * Null success data becomes a failure, and errors copy the server statuscode. QueryCallback has
   * the same body.
   */
  private class QuoteCallback<T>(
    private val account: String,
    private val onComplete: ActionCallback<MyHttpReturnValue<T>>
  ) : HttpManage.SimpleCallback<MyHttpReturnValue<T>> {
    override fun onSuccess(data: MyHttpReturnValue<T>?) {
      deliverResult(account, data ?: createFailure("服务器返回为空"), onComplete)
    }
    override fun onError(res: TYJsonStatusRes?) {
      // "网络错误" is used when no status object came back.
      val value = createFailure<T>(res?.statusdesc ?: "网络错误")
      res?.let { value.statuscode = it.statuscode }
      deliverResult(account, value, onComplete)
    }
  }

  class QueryCallback<T>(
    private val account: String,
    private val onComplete: ActionCallback<MyHttpReturnValue<T>>
  ) : HttpManage.SimpleCallback<MyHttpReturnValue<T>> {
    override fun onSuccess(data: MyHttpReturnValue<T>?) {
      deliverResult(account, data ?: createFailure("服务器返回为空"), onComplete)
    }
    override fun onError(res: TYJsonStatusRes?) {
      val value = createFailure<T>(res?.statusdesc ?: "网络错误")
      res?.let { value.statuscode = it.statuscode }
      deliverResult(account, value, onComplete)
    }
  }

  /**
   * Results are posted to the main thread. An upload URL that normalizeUrl rejects becomes a
   * failure. onCancel does nothing, so after a cancel onComplete is never called.
   */
  private class UploadCallback(
    private val onComplete: ActionCallback<MyHttpReturnValue<String>>
  ) : UploadListener {
    override fun onSuccess(key: String, remoteUrl: String) {
      ThreadPools.postOnMain {
        val safeUrl = Model3DUtils.normalizeUrl(remoteUrl)
        if (safeUrl == null) {
          onComplete.doAction(createFailure("上传地址不安全"))
          return@postOnMain
        }
        val value = MyHttpReturnValue<String>()
        value.value = safeUrl
        onComplete.doAction(value)
      }
    }
    override fun onProgress(key: String, progress: Float) = Unit
    override fun onError(key: String, ex: UploadException) {
      AppLogger.error(TAG, ex)
      ThreadPools.postOnMain { onComplete.doAction(createFailure(ex.message ?: "upload failed")) }
    }
    override fun onCancel(key: String) = Unit
  }

  private const val TAG = "Model3DGenManage"
  /**
   * Unlike the two pending keys, this key is not passed through scopedKey, so the cached config is
   * shared across accounts.
   */
  private const val KEY_CACHED_CONFIG = "k_model3dgen_config_cache"
  private const val KEY_PENDING_ORDER = "k_model3dgen_pending_order"
  private const val KEY_PENDING_SUBMISSION = "k_model3dgen_pending_submission"
  private const val PATH_CONFIG = "api/model3d/config"
  private const val PATH_QUOTE = "api/model3d/quote"
  private const val PATH_STATUS = "api/model3d/status"
  private const val PATH_ORDERS = "api/model3d/myorders"
  /**
   * Added to every GET by getRequest.
   */
  private const val QUERY_ACCOUNT = "_model3d_account"
  private const val ORDERID_PARAM = "orderid"
  private const val FROM_PARAM = "from"
  private const val COUNT_PARAM = "count"
}
