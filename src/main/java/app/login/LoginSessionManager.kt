/*
 * Holds the single process-wide login configuration, stores it encrypted on disk and implements
 * UserSession on top of it. All login state lives in one TYHttpConfig guarded by lock. Every
 * change of who is logged in bumps generation, and loginExternal also stamps each request with
 * loginSequence, so callers or callbacks holding an older value are rejected instead of
 * overwriting newer state. On first use the config is read from a token file and then from a
 * settings file, and each candidate is decrypted and validated before it is adopted. A config
 * carrying protectedServerOrigin is handled apart throughout: it is never taken from the token
 * file, never copied there, and refreshSession logs it out instead of resetting it to anonymous.
 */
package app.login

import analytics.AnalyticsTracker
import analytics.AppSetting
import analytics.NotificationCenter
import android.text.TextUtils
import app.config.MakerHub
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYExternalLoginData
import com.elrirel.data.TYHttpConfig
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.data.TYLoginReturnData
import com.elrirel.data.TYLoginReturnDataWithIntGender
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.mode.UserSession
import com.elrirel.natives.NativeMethods
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import crypto.CipherUtils
import phoneauth.LoginConfigFactory
import phoneauth.LoginValidator
import app.emoji.TaskHandle
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ThreadPools
import java.io.File

object LoginSessionManager : UserSession {

    // ── Shared state ────────────────────────────────────────
    @Volatile
    private var generation = 0L
    /**
     * Null after loadSavedConfig finds no valid file, until ensureConfig creates an empty one.
     */
    private var config: TYHttpConfig? = null
    /**
     * Guards config and the flags below. The nested synchronized blocks in this object depend on
     * JVM monitors being reentrant.
     */
    private val lock = Any()
    /**
     * Computed once when the object is first used; it is written into every saved config and
     * checked by validateConfig.
     */
    private val deviceId = AppUtils.getDeviceId(MakerHub.getApplication())

    // ── Internal state ──────────────────────────────────────
    private lateinit var tokenFilePath: String
    /**
     * Settings-directory copy of the config: saveConfig writes it, and loadSavedConfig reads it
     * after the token file.
     */
    private lateinit var configFilePath: String
    /**
     * True when the current config came from the token file rather than the settings file;
     * loadSession then skips recopying.
     */
    private var dirtyFlag = false
    /**
     * Set once loadSession has copied the settings file onto the token file, so the copy happens
     * at most once until a login or clear resets it.
     */
    private var copiedFlag = false
    private var gson: Gson? = null
    /**
     * Epoch millis of the last clear; refreshSession uses it to ignore clears repeated within 60
     * seconds.
     */
    private var lastClearTime: Long = 0

    val loginTag = "login"
    var region = "cn"
    /**
     * Handle of the newest loginExternal request, set to null when that request's callback runs.
     */
    private var pendingLogin: TaskHandle? = null
    /**
     * Provider of the latest loginExternal call; it decides whether a new call replaces the
     * pending one.
     */
    var previousProvider: String = ""
    /**
     * Incremented on each loginExternal call; only callbacks carrying the latest value are
     * honoured.
     */
    private var loginSequence = 0L

    /**
     * Runs on first access, so the saved login is loaded before any accessor returns.
     */
    init {
        ensureConfig()
    }

    // ── Shared state accessors ──────────────────────────────
    fun getConfig(): TYHttpConfig? = config

    fun getLock(): Any = lock

    fun getProtectedServerOrigin(): String? = synchronized(lock) { config?.protectedServerOrigin }

    /**
     * Read without the lock; callers pass the value back to applyLogin or updateServerOrigin to
     * detect changes made in between.
     */
    fun getGeneration(): Long = generation

    fun getAccessToken(): String? = synchronized(lock) { config?.loginData?.access_token }

    fun getLoggedUserId(): String? = synchronized(lock) { config?.loginData?.userId }

    /**
     * Leaves a non-null config: when neither file yields a valid one, an empty config pointing at
     * the current server origin is created. That empty config is not persisted here.
     */
    fun ensureConfig() {
        loadSavedConfig()
        if (config == null) {
            config = TYHttpConfig()
            config!!.loginServer = getServerOrigin()
        }
    }

    // ── initFilePaths ─────────────────────────────────────
    fun initFilePaths() {
        // Both paths are assigned together, so checking one is enough to make repeat calls no-ops.
        if (::tokenFilePath.isInitialized) return
        tokenFilePath = FileUtils.joinFilePath(FileUtils.getWorkspaceRootDir(), "cc2")
        configFilePath = FileUtils.joinFilePath(
            FileUtils.getAppDir("setting", MakerHub.getApplication()).absolutePath,
            "cc_1",
        )
    }

    // ── applyLogin ────────────────────────────────────────
    fun applyLogin(data: TYLoginReturnData, source: String, origin: String, expectedGeneration: Long): Boolean {
        // The generation check and the swap happen under one lock, so a concurrent clear or login
        // cannot slip in between them.
        synchronized(lock) {
            if (generation == expectedGeneration) {
                val newConfig = try {
                    LoginConfigFactory.createHttpConfig(data, source, origin, deviceId)
                } catch (_: Exception) {
                    // A config the factory rejects leaves state and generation untouched.
                    return false
                }
                config = newConfig
                dirtyFlag = false
                copiedFlag = false
                // Bumped after the swap so that callers holding the old generation, and pending
                // loginExternal callbacks, are rejected from now on.
                generation++
                saveConfig(false)
                // The token file may hold an earlier login; removing it makes the next
                // loadSavedConfig fall through to the settings file.
                FileUtils.deleteFile(tokenFilePath)
                return true
            }
            return false
        }
    }

    // ── isAnonymousLogin ──────────────────────────────────
    fun isAnonymousLogin(): Boolean = synchronized(lock) { config?.isAnonymousLogin ?: false }

    // ── hasConfig ──────────────────────────────────────────
    fun hasConfig(): Boolean = synchronized(lock) { config != null }

    // ── loadSavedConfig ───────────────────────────────────
    fun loadSavedConfig() {
        initFilePaths()
        synchronized(lock) {
            // Tries the token file first and then the settings file; the first one that decrypts,
            // parses and validates wins.
            for ((path, fromToken) in listOf(tokenFilePath to true, configFilePath to false)) {
                val loaded = try {
                    // A missing, empty, undecryptable or unparsable file just moves on to the next
                    // candidate.
                    val content = FileUtils.readFileBytes(path) ?: continue
                    if (content.isEmpty()) continue
                    val decrypted = CipherUtils.decrypt(NativeMethods.getPassword(), String(content))
                    getGson().fromJson(decrypted, TYHttpConfig::class.java)
                } catch (_: Exception) {
                    continue
                }
                // A token-file config carrying protectedServerOrigin is never adopted; only the
                // settings file may supply such a session.
                if (fromToken && loaded?.protectedServerOrigin != null) continue
                val valid = try {
                    validateConfig(loaded)
                } catch (_: Exception) {
                    continue
                }
                if (valid) {
                    config = loaded
                    // Records whether the token file was the source, which stops loadSession from
                    // overwriting that file.
                    dirtyFlag = fromToken
                    generation++
                    return
                }
            }
            // Reached only when neither file produced a valid config.
            config = null
        }
    }

    // ── loginExternal ─────────────────────────────────────
    fun loginExternal(
        data: TYExternalLoginData,
        callback: HttpManage.TransferListener<TYUserPublicInfo>?
    ): TaskHandle? {
        // Both values are captured together; the callbacks compare them with the live values to
        // tell whether this request is still the newest.
        val (gen, seq) = synchronized(lock) {
            generation to ++loginSequence
        }
        AppLogger.info(LogTag.getTag(), data.provider + "," + data.userNick)
        val isdevicePorvider = "deviceanonymous" == data.provider
        if (!isdevicePorvider) {
            // For other providers the device id travels along as anonymousUserId. It is set before
            // cloning, so the stored externalLoginData carries it too.
            data.anonymousUserId = deviceId
        }
        // The clone is what gets posted and, on success, stored as externalLoginData.
        val postdata = data.clone()
        val type = object : TypeToken<TYLoginReturnDataWithIntGender>() {}.type
        val key = "MyExternalLogin"
        var url = "api/Account/" + key + data.provider
        // Handles an earlier request that is still pending. An anonymous one is given up for a
        // real provider. A real one is kept when the new call is anonymous, by reusing its
        // provider in the URL. A different real provider replaces it, and the same provider just
        // continues. Two anonymous calls in a row change nothing here. Whenever the earlier
        // request is given up, start() is called on its handle and the reference is dropped.
        if (pendingLogin != null) {
            if (previousProvider == "deviceanonymous") {
                if (!isdevicePorvider) {
                    AppLogger.info(LogTag.getTag(), "prev login http is anony,current is not:" + data.provider + ",so cancel the prev one")
                    pendingLogin?.start()
                    pendingLogin = null
                }
            } else if (isdevicePorvider) {
                AppLogger.info(LogTag.getTag(), "prev login:" + previousProvider + " current is deviceanonymous,so use the prev")
                // Example: with provider X pending and a new deviceanonymous call, url becomes
                // api/Account/MyExternalLoginX, while postdata still names deviceanonymous.
                url = "api/Account/" + key + previousProvider
            } else if (previousProvider != data.provider) {
                AppLogger.info(LogTag.getTag(), "cancel prev login:" + previousProvider + ",continue current login:" + data.provider)
                pendingLogin?.start()
                pendingLogin = null
            } else {
                AppLogger.info(LogTag.getTag(), "current provide:" + data.provider + " is same with previous,so contine")
            }
        }
        previousProvider = data.provider
        // The second argument appends the sequence number, for example
        // api/Account/MyExternalLoginX:7, so each attempt gets a distinct value.
        pendingLogin = HttpManage.getInstance().postAndNotify(
            "api/Account/$key", "$url:$seq", postdata, type,
            object : HttpManage.SimpleCallback<TYLoginReturnDataWithIntGender> {
                override fun onError(res: TYJsonStatusRes?) {
                    synchronized(lock) {
                        // Responses of a superseded login are ignored
                        if (generation != gen || loginSequence != seq) return
                        pendingLogin = null
                        // A failed newest login resets the session to anonymous, which also bumps
                        // generation and deletes the token file.
                        clearLogin()
                        callback?.onError(HttpManage.eTYNetworkStatus.Fail, res?.toException() ?: Exception("server return null"))
                    }
                }

                override fun onSuccess(res: TYLoginReturnDataWithIntGender?) {
                    synchronized(lock) {
                        // Responses of a superseded login are ignored
                        if (generation != gen || loginSequence != seq) return
                        pendingLogin = null
                        if (res != null) {
                            val loginData = res.toLoginReturnData()
                            synchronized(lock) {
                                // The inner lock is reentrant; a missing config is created so a
                                // login can land even after loadSavedConfig found nothing.
                                if (config == null) config = TYHttpConfig()
                                config!!.loginData = loginData
                                // True only for deviceanonymous. saveConfig then writes nothing,
                                // so anonymous logins live in memory only and any older settings
                                // file stays as it was.
                                config!!.isAnonymousLogin = isdevicePorvider
                                config!!.userNick = loginData.userName
                                config!!.userPic = res.userPic
                                config!!.externalLoginData = postdata
                                config!!.loginSource = "external"
                                config!!.loginServer = getServerOrigin()
                                // Same as generation++; it invalidates every other request started
                                // with the old generation.
                                generation = getGeneration() + 1L
                                saveConfig(false)
                            }
                            AppLogger.info(LogTag.getTag(), "login success,id:%s,isanony:%s,username:%s", loginData.userId, isdevicePorvider, loginData.userName)
                            // The caller's callback runs while lock is still held.
                            callback?.onSuccess(TYUserPublicInfo(loginData))
                        } else {
                            AppLogger.info(LogTag.getTag(), "login server return null")
                            callback?.onError(HttpManage.eTYNetworkStatus.Fail, Exception("server return null"))
                        }
                    }
                }
            },
        )
        return pendingLogin
    }

    // ── updateServerOrigin ────────────────────────────────
    fun updateServerOrigin(origin: String, expectedGeneration: Long): Boolean {
        synchronized(lock) {
            val c = config
            // Refuses stale callers whose generation has moved on, and refuses when there is no
            // config.
            if (c == null || generation != expectedGeneration) return false
            // Only a config with a non-blank token may be bound to an origin, and only if
            // LoginValidator accepts that origin.
            if (c.loginData?.access_token.isNullOrBlank() || !LoginValidator.isValidOrigin(origin)) return false
            c.protectedServerOrigin = origin
            c.loginServer = origin
            if (c.loginSource == null) c.loginSource = "external"
            dirtyFlag = false
            saveConfig(false)
            // A protected session must not remain in the token file, which loadSavedConfig would
            // skip anyway.
            FileUtils.deleteFile(tokenFilePath)
            return true
        }
    }

    // ── saveConfig ────────────────────────────────────────
    fun saveConfig(clearlogin: Boolean) {
        initFilePaths()
        try {
            synchronized(lock) {
                // Clearing only deletes the settings file; clearLogin and refreshSession reset the
                // in-memory config themselves before calling this.
                if (clearlogin) {
                    dirtyFlag = false
                    copiedFlag = false
                    AppLogger.info(LogTag.getTag(), "clear login on save ")
                    FileUtils.deleteFile(configFilePath)
                    return
                }
                // Anonymous or absent configs are never written.
                if (config == null || config!!.isAnonymousLogin) return
                config!!.deviceId = deviceId
                val data = getGson().toJson(config!!)
                if (data != null && data.isNotEmpty()) {
                    // Stored as the UTF-8 bytes of the encrypted string, the same form
                    // loadSavedConfig turns back into a String before decrypting.
                    val encrypted = CipherUtils.encrypt(NativeMethods.getPassword(), data)
                    AppLogger.info(LogTag.getTag(), "save to fullpath:%s", configFilePath)
                    FileUtils.writeBytesToFile(configFilePath, encrypted.toByteArray(charset("UTF-8")))
                }
            }
        } catch (e: Exception) {
            // Write failures are logged and swallowed, and the config in memory is left as it is.
            AppLogger.info(LogTag.getTag(), "saveHttpConfig: failed to write config:$configFilePath")
            AppLogger.error(LogTag.getTag(), e)
        }
    }

    // ── setConfig ─────────────────────────────────────────
    fun setConfig(config: TYHttpConfig?) {
        // Replaces the config without the lock and without touching generation or the files.
        this.config = config
    }

    override fun logout() {
        // Logs out only the session whose token is current now; without a token nothing happens.
        logoutIfTokenMatches(config?.loginData?.access_token)
    }

    // ── UserSession infrastructure methods ────────────────
    override fun isLoggedIn(): Boolean {
        if (!hasConfig() || isAnonymousLogin()) return true
        return false
    }

    /**
     * Adds headers only when there is a non-blank access token. For example, token_type Bearer and
     * token abc give "Authorization: Bearer abc".
     */
    override fun setRequestHeaders(headers: MutableMap<String, String>) {
        synchronized(lock) {
            val loginData = config?.loginData ?: return
            if (loginData.access_token.isNullOrBlank()) return
            headers["Authorization"] = loginData.token_type + " " + loginData.access_token
            // The origin header is sent only for sessions bound through updateServerOrigin.
            if (config?.protectedServerOrigin != null)
                headers["X-VideoAE-Session-Origin"] = config!!.protectedServerOrigin
        }
    }

    override val token: String?
        get() = getLoggedUserId()

    override val userId: String
        get() = region

    /**
     * Ends the session: pending analytics are flushed first, then the login is cleared and
     * UserLogOff is posted.
     */
    override fun saveSession() {
        AppLogger.info(LogTag.getTag(), "clear login on logoff ")
        AnalyticsTracker.flushEvents()
        clearLogin()
        NotificationCenter.postNotification("UserLogOff", null)
    }

    override fun loadSession() {
        // Copies the settings file over the token file at most once. It only does so for
        // unprotected sessions that were not themselves loaded from the token file, and only when
        // AppUtils.isROrLater() is false.
        if (config?.protectedServerOrigin == null && !dirtyFlag && !copiedFlag && !AppUtils.isROrLater()) {
            try {
                FileUtils.deleteFile(tokenFilePath)
                FileUtils.copyFileFast(File(configFilePath), File(tokenFilePath))
                copiedFlag = true
            } catch (e: Exception) {
                AppLogger.error(LogTag.getTag(), e)
            }
        }
    }

    override fun updateUserInfo(userInfo: TYUserPublicInfo, updatefields: String, callback: EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>>): TaskHandle? {
        return UserPicUploader.updateUserInfo(userInfo, updatefields, callback)
    }

    override fun refreshSession() {
        val cfg = config
        if (cfg?.protectedServerOrigin == null) {
            AppLogger.info(LogTag.getTag(), "clear login on clear 401 ")
            synchronized(lock) {
                // Throttle: after a clear at t=0, a call at t=30 000 ms returns at once and does
                // nothing else, while a call at t=61 000 ms proceeds. clearLogin also sets
                // lastClearTime, so its clears count as well.
                if (System.currentTimeMillis() - lastClearTime < 60_000) return
                lastClearTime = System.currentTimeMillis()
                generation++
                if (config != null) {
                    config!!.loginData = null
                    config!!.isAnonymousLogin = true
                    config!!.userNick = null
                    config!!.userPic = null
                    config!!.externalLoginData = null
                }
            }
            // Deletes the settings file only; unlike clearLogin, this path leaves the token file
            // in place.
            saveConfig(true)
        } else {
            // Protected sessions are fully logged out instead, and UserLogOff is posted.
            logoutIfTokenMatches(cfg?.loginData?.access_token)
        }
    }

    override fun fetchUserInfo(callbakc: HttpManage.TransferListener<TYUserPublicInfo>): TaskHandle? {
        var externalloginData: TYExternalLoginData? = null
        synchronized(lock) {
            val c = config
            // A stored token means the user is already logged in, so the listener is called on the
            // main thread and no request is made.
            if (c?.loginData != null && !TextUtils.isEmpty(c.loginData.access_token)) {
                AppLogger.info(LogTag.getTag(), "no need to login")
                val loginData = c.loginData
                ThreadPools.postOnMain { deliverUserInfo(callbakc, loginData) }
                return null
            }
            if (c != null) {
                // Protected or phone-based sessions cannot be renewed from stored external data,
                // so the caller is told to log in.
                if (c.protectedServerOrigin != null || c.loginSource == "phone") {
                    ThreadPools.postOnMain {
                        notifyNeedLogin(callbakc)
                    }
                    return null
                }
                externalloginData = c.externalLoginData
                AppLogger.info(LogTag.getTag(), "use logindata")
                // External data without an access token cannot be replayed.
                if (externalloginData != null && TextUtils.isEmpty(externalloginData!!.accessToken)) {
                    AppLogger.info(LogTag.getTag(), "access token is null")
                    externalloginData = null
                }
            }
        }

        if (externalloginData != null) {

            // Replays the stored external login; the wrapper forwards only errors and success and
            // drops progress.
            return loginExternal(externalloginData!!, object : HttpManage.TransferListener<TYUserPublicInfo>{

                override fun onProgress3(url: String?, total: Long, recieved: Long) {

                }

                override fun onError(status: HttpManage.eTYNetworkStatus?, ex: Exception?) {
                    callbakc?.onError(status, ex)
                }

                override fun onSuccess(res: TYUserPublicInfo?) {
                    callbakc?.onSuccess(res)
                }
            })
        }

        // No login data found, notify the caller asynchronously
        ThreadPools.postOnMain { notifyNeedLoginIfPresent(callbakc) }
        return null
    }

    override fun getUserInfo(): TYUserPublicInfo? {
        synchronized(lock) {
            val cfg = config
            if (cfg?.loginData != null) return TYUserPublicInfo(cfg.loginData)
            return null
        }
    }



    /**
     * Accepts a config only if LoginConfigFactory finds it matching this device and the server URL
     * for userId, which returns region.
     */
    fun validateConfig(config: TYHttpConfig?): Boolean {
        return LoginConfigFactory.matchesConfig(config, deviceId, AppSetting.getInstance().getServerUrl(userId))
    }

    // ── clearLogin ────────────────────────────────────────
    fun clearLogin() {
        AppLogger.info(LogTag.getTag(), "clear login on clear ")
        synchronized(lock) {
            // Bumped first so that loginExternal callbacks still in flight are ignored.
            generation++
            lastClearTime = System.currentTimeMillis()
            if (config != null) {
                config!!.loginData = null
                config!!.isAnonymousLogin = true
                config!!.userNick = null
                config!!.userPic = null
                config!!.externalLoginData = null
            }
        }
        // Runs outside the lock, after the in-memory reset.
        saveConfig(true)
        FileUtils.deleteFile(tokenFilePath)
    }

    // ── clearLoginIfTokenMatches ──────────────────────────
    fun clearLoginIfTokenMatches(expectedToken: String?): Boolean {
        synchronized(lock) {
            // A null argument also matches a config that has no token.
            if (config?.loginData?.access_token == expectedToken) {
                // Delegates to refreshSession, which may throttle the clear or, for protected
                // sessions, log out. The result is true even when refreshSession did nothing.
                refreshSession()
                return true
            }
        }
        return false
    }

    // ── logoutIfTokenMatches ──────────────────────────────
    fun logoutIfTokenMatches(expectedToken: String?) {
        synchronized(lock) {
            // Blank tokens never match, so nothing is cleared and no notification is posted.
            if (expectedToken.isNullOrBlank()) return
            val c = config
            if (c?.loginData?.access_token != expectedToken) return
            clearLogin()
        }
        // Posted outside the lock, and only after a matching clear.
        NotificationCenter.postNotification("UserLogOff", null)
    }

    // ── getServerOrigin ───────────────────────────────────
    fun getServerOrigin(): String? {
        val cfg = config
        // A bound protected origin overrides the per-region server URL.
        if (cfg?.protectedServerOrigin != null) return cfg.protectedServerOrigin
        return AppSetting.getInstance().getServerUrl(userId)
    }

    // ── getGson ───────────────────────────────────────────
    fun getGson(): Gson {
        // Created once on first use; the date format applies when dates in the config are
        // serialized and parsed.
        if (gson == null) {
            val builder = GsonBuilder()
            builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz")
            gson = builder.create()
        }
        return gson!!
    }
    /**
     * Unlike notifyNeedLogin, this accepts a null listener and then does nothing.
     */
    fun notifyNeedLoginIfPresent(listener: HttpManage.TransferListener<TYUserPublicInfo>?) {
        listener?.onError(HttpManage.eTYNetworkStatus.NeedLogin, Exception( "need login"))
    }
    fun notifyNeedLogin(listener: HttpManage.TransferListener<TYUserPublicInfo>) {
        listener.onError(HttpManage.eTYNetworkStatus.NeedLogin, Exception("Need login"))
    }

    /**
     * fetchUserInfo calls this on the main thread when a stored token already exists.
     */
    fun deliverUserInfo(listener: HttpManage.TransferListener<TYUserPublicInfo>, data: TYLoginReturnData) {
        listener.onSuccess(TYUserPublicInfo(data))
    }
}
