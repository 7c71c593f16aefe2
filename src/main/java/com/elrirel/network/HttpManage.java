package com.elrirel.network;

import android.content.Context;
import android.text.TextUtils;

import com.elrirel.data.MyEmojiSettingsResult;
import com.elrirel.data.MyHttpResList;
import com.elrirel.data.MyStickerItem;
import com.elrirel.data.QiNiuUploadUrlItem;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.data.UploadInputInfo;
import com.elrirel.mode.UserSession;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.AppSetting;
import app.account.UserLoginProvider;
import app.async.Cancelable;
import app.config.MakerHub;
import app.emoji.TaskHandle;
import app.util2.AppLogger;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP client for its own server API: JSON requests through OkHttp, answers parsed with
 * Gson into the caller's type. Relative urls ("api/...") go to the server that AppSetting names for
 * the session's region; absolute urls are used as given. The signed-in session (from the
 * application's UserLoginProvider) adds its headers to every request.
 * <p>
 * A parsed answer whose status is not OK goes to the failure callback with the parsed object, a
 * network failure with a status made from {@link eTYNetworkStatus}. Callbacks run on the HTTP
 * thread.
 */
public class HttpManage {
    private static final String TAG = "HttpManage";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** Asks the server for upload tokens of files given by md5. */
    private static final String UPLOAD_TOKENS_PATH = "api/upload/tokens";
    private static final String STICKER_SETTINGS_PATH = "api/sticker/settings";
    private static final String STICKER_HOT_PATH = "api/sticker/hotlist";
    private static final String STICKER_NEW_PATH = "api/sticker/newlist";
    private static final String STICKER_CATEGORIES_PATH = "api/sticker/catagories";
    private static final long RECENT_FAILURE_MS = 60_000;
    private static final int REQUEST_TIMEOUT_SECONDS = 60;
    private static final int RETRY_COUNT = 3;

    private static volatile HttpManage instance;
    private static volatile long lastConnectFailureTime;

    private volatile OkHttpClient client;
    private final Gson gson = new Gson();
    private final RequestPool requestPool = new RequestPoolImpl();
    private final Map<String, RequestTask> directRequests = new HashMap<>();
    private ScheduledExecutorService watchdog;
    private ExecutorService smallExecutor;

    public enum eTYNetworkStatus {
        // NeedLogin comes first: TYJsonStatusRes.setNeedLogin stores its ordinal as the status code,
        // which must not count as OK (>= 1).
        NeedLogin,
        Fail,
        NetworkOff,
        NotFound,
        InternalError,
        UserCancel,
        // The outcomes the emoji upload and account screens report; appended so that the
        // ordinals above keep their values.
        Ok,
        NeedRegister,
        FailRegister,
        FailLogin,
        ServerTimeout,
        ParseFailed,
        UploadFailed,
        FailedMoveFile,
        UploadAuthExpired,
        EmptyUploadFile,
        ServerReturnErrorCode
    }

    public interface SimpleCallback<T> {
        void onError(TYJsonStatusRes res);

        void onSuccess(T data);
    }

    public interface JsonCallBack<T> {
        void onFail(TYJsonStatusRes res);

        void onSuccess(T data);
    }

    public interface HttpCallback<T> {
        void onFail(TYJsonStatusRes status);

        void onSuccess(T value);
    }

    public interface ResultCallback<T> {
        void onFailure(TYJsonStatusRes res);

        void onSuccess(T value);
    }

    /** Also hands over the raw JSON text of the answer. */
    public interface ResponseCallback<T> {
        void onError(TYJsonStatusRes res);

        void onSuccess(T result, String rawJson);
    }

    public interface TransferListener<T> {
        default void onProgress3(String url, long current, long total) {
        }

        void onError(eTYNetworkStatus status, Exception error);

        void onSuccess(T value);
    }

    /**
     * Listener of {@link #downloadUrl}: gets the downloaded file's path and the file name the server
     * gave.
     */
    public abstract static class DownloadCallback implements TransferListener<String> {
        public final String requestUrl;

        public DownloadCallback(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public abstract void onDownloadDone(String requestUrl, String filePath, String fileName);

        @Override
        public void onSuccess(String filePath) {
            onDownloadDone(requestUrl, filePath, filePath == null ? null : new File(filePath).getName());
        }
    }

    /** Carries a failed answer's status through a TransferListener's exception. */
    private static class StatusException extends Exception {
        final TYJsonStatusRes res;

        StatusException(TYJsonStatusRes res) {
            super(String.valueOf(res));
            this.res = res;
        }
    }

    /** Where one request's outcome goes. */
    private interface Sink<T> {
        void ok(T value, String raw);

        void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e);
    }

    public HttpManage() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static HttpManage getInstance() {
        if (instance == null) {
            synchronized (HttpManage.class) {
                if (instance == null) {
                    instance = new HttpManage();
                }
            }
        }
        return instance;
    }

    /** Gives the client a disk cache in the app's cache folder. */
    public void init(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getCacheDir(), "http");
        client = client.newBuilder().cache(new Cache(dir, 20L * 1024 * 1024)).build();
    }

    // ── url tests ────────────────────────────────────────────

    /** True for an http(s) url, i.e. a file that already sits on a server. */
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isLocalFile(String url) {
        return isHttpUrl(url);
    }

    public static boolean isNetworkUrl(String url) {
        return isHttpUrl(url);
    }

    public static boolean isNetworkPath(String path) {
        return isHttpUrl(path);
    }

    /** Readable uris are plain paths and file, content and http(s) uris. */
    public static boolean isUnsupportedUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return true;
        }
        if (uri.startsWith("/") || isHttpUrl(uri)) {
            return false;
        }
        String lower = uri.toLowerCase();
        return !(lower.startsWith("file:") || lower.startsWith("content:"));
    }

    /** True while a connection to a server failed within the last minute. */
    public static boolean isNetworkRecentlyFailed() {
        return System.currentTimeMillis() - lastConnectFailureTime < RECENT_FAILURE_MS;
    }

    // ── session ──────────────────────────────────────────────

    public UserSession getUserLoginProvider() {
        return ((UserLoginProvider) MakerHub.getApplication()).providerUserLogin();
    }

    /** The signed-in user's id, or "" without one; callers key their per-user caches with it. */
    public String getUserIdentifier() {
        String id = getUserLoginProvider().getToken();
        return id == null ? "" : id;
    }

    /** The API server for the session's region, ending with "/". */
    public String getDefaultBaseUrl() {
        String base = AppSetting.getInstance().getServerUrl(getUserLoginProvider().getUserId());
        if (base == null) {
            return "";
        }
        return base.endsWith("/") ? base : base + "/";
    }

    public ExecutorService getSmallExecutor() {
        synchronized (this) {
            if (smallExecutor == null) {
                smallExecutor = Executors.newFixedThreadPool(2);
            }
            return smallExecutor;
        }
    }

    // ── JSON requests ────────────────────────────────────────

    public <T> void doGet(String url, Map<String, String> params, Type type, JsonCallBack<T> callback) {
        send(() -> buildGet(url, params), type, jsonSink(callback));
    }

    public <T> void doPost(String url, Object body, Type type, JsonCallBack<T> callback) {
        send(() -> buildPost(url, null, body), type, jsonSink(callback));
    }

    public <T> void getJsonWithParams(String url, Map<String, String> params, Type type, SimpleCallback<T> callback) {
        send(() -> buildGet(url, params), type, simpleSink(callback));
    }

    public <T> void getJsonAsync(String url, Type type, SimpleCallback<T> callback) {
        send(() -> buildGet(url, null), type, simpleSink(callback));
    }

    /** Sends the parameters as the JSON body of a POST. */
    public <T> void postJsonWithParams(String url, Map<String, String> params, Type type, SimpleCallback<T> callback) {
        send(() -> buildPost(url, null, params), type, simpleSink(callback));
    }

    public <T> void postWithStatusCallback(String url, Object body, Type type, SimpleCallback<T> callback) {
        send(() -> buildPost(url, null, body), type, simpleSink(callback));
    }

    public <T> void requestJson(String url, Map<String, String> params, Type type, final ResponseCallback<T> callback) {
        send(() -> buildGet(url, params), type, new Sink<T>() {
            public void ok(T value, String raw) {
                callback.onSuccess(value, raw);
            }

            public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                callback.onError(res);
            }
        });
    }

    public <T> void requestWithParams(String url, Map<String, String> params, Type type, HttpCallback<T> callback) {
        send(() -> buildGet(url, params), type, httpSink(callback));
    }

    public <T> void requestWithBody(String url, Object body, Type type, HttpCallback<T> callback) {
        send(() -> buildPost(url, null, body), type, httpSink(callback));
    }

    /**
     * Posts body once for all callers that use the same key while it runs; returns the shared task,
     * whose start() cancels it.
     */
    public <T> TaskHandle postAndNotify(String url, String key, Object body, Type type, final SimpleCallback<T> callback) {
        final Callable<Request> request = () -> buildPost(url, null, body);
        TransferListener<T> listener = new TransferListener<T>() {
            public void onError(eTYNetworkStatus status, Exception error) {
                callback.onError(error instanceof StatusException
                        ? ((StatusException) error).res : TYJsonStatusRes.fromeTYNetworkStatus(status));
            }

            public void onSuccess(T value) {
                callback.onSuccess(value);
            }
        };
        startWatchdog();
        return requestPool.getOrCreateRequest(key, listener, REQUEST_TIMEOUT_SECONDS,
                task -> runForTask(task, request, type));
    }

    /**
     * Runs the request on executor; callers with the same key while it runs share it. formdata goes
     * into the query, body (when posting) as JSON.
     */
    public <T> TaskHandle submitRequest(ExecutorService executor, String url, String key, Object body,
                                        Map<String, String> formdata, TransferListener<T> listener,
                                        boolean isPost, final Type type, Map<String, String> headers) {
        final Callable<Request> request = () -> isPost ? buildPost(url, formdata, body, headers) : buildGet(url, formdata, headers);
        synchronized (directRequests) {
            RequestTask existing = directRequests.get(key);
            if (existing != null && !existing.done) {
                if (listener != null && !existing.listeners.contains(listener)) {
                    existing.listeners.add(listener);
                }
                return existing;
            }
            final RequestTask task = new RequestTask(directRequests, key, REQUEST_TIMEOUT_SECONDS,
                    t -> runForTask(t, request, type));
            if (listener != null) {
                task.listeners.add(listener);
            }
            directRequests.put(key, task);
            task.createdTime = System.currentTimeMillis();
            task.refreshActiveTime();
            task.requestFuture = executor.submit(() -> task.callback.doAction(task));
            return task;
        }
    }

    /** Asks the server where to upload the files given by md5 (and which it already holds). */
    public TaskHandle requestUploadTokens(List<UploadInputInfo> inputs, TransferListener<List<QiNiuUploadUrlItem>> listener) {
        StringBuilder key = new StringBuilder("uploadtokens");
        for (UploadInputInfo input : inputs) {
            key.append(':').append(input.md5);
        }
        final Callable<Request> request = () -> buildPost(UPLOAD_TOKENS_PATH, null, inputs);
        final Type type = new TypeToken<MyHttpResList<QiNiuUploadUrlItem>>() {
        }.getType();
        startWatchdog();
        return requestPool.getOrCreateRequest(key.toString(), listener, REQUEST_TIMEOUT_SECONDS, task ->
                execute(request, type, new Sink<MyHttpResList<QiNiuUploadUrlItem>>() {
                    public void ok(MyHttpResList<QiNiuUploadUrlItem> value, String raw) {
                        task.succeed(value == null || value.resList == null
                                ? new ArrayList<QiNiuUploadUrlItem>() : value.resList);
                    }

                    public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                        task.fail(status, new StatusException(res));
                    }
                }));
    }

    // ── sticker store ────────────────────────────────────────

    /** The app settings changed since stamp, for the user's region (each a key and a value). */
    public TaskHandle requestEmojiSettings(long stamp, String region, TransferListener<MyEmojiSettingsResult> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("stamp", String.valueOf(stamp));
        params.put("region", region == null ? "" : region);
        Type type = new TypeToken<MyEmojiSettingsResult>() {
        }.getType();
        return pooledGet("emojisettings:" + region + ":" + stamp, STICKER_SETTINGS_PATH, params, type, listener,
                (MyEmojiSettingsResult value) -> value);
    }

    /** A page of the most used stickers of a category; stamp is the one of the page held. */
    public TaskHandle requestHotStickers(String category, int from, int count, long stamp,
                                         TransferListener<MyHttpResList<MyStickerItem>> listener) {
        return requestStickerPage(STICKER_HOT_PATH, category, from, count, stamp, listener);
    }

    /** A page of the newest stickers of a category; stamp is the one of the page held. */
    public TaskHandle requestNewStickers(String category, int from, int count, long stamp,
                                         TransferListener<MyHttpResList<MyStickerItem>> listener) {
        return requestStickerPage(STICKER_NEW_PATH, category, from, count, stamp, listener);
    }

    /** The names of the sticker categories. */
    public TaskHandle requestStickerCategories(TransferListener<List<String>> listener) {
        Type type = new TypeToken<MyHttpResList<String>>() {
        }.getType();
        return pooledGet("stickercategories", STICKER_CATEGORIES_PATH, new HashMap<String, String>(), type, listener,
                (MyHttpResList<String> value) -> value.resList == null ? new ArrayList<String>() : value.resList);
    }

    private TaskHandle requestStickerPage(String path, String category, int from, int count, long stamp,
                                          TransferListener<MyHttpResList<MyStickerItem>> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("cata", category == null ? "" : category);
        params.put("from", String.valueOf(from));
        params.put("count", String.valueOf(count));
        params.put("stamp", String.valueOf(stamp));
        Type type = new TypeToken<MyHttpResList<MyStickerItem>>() {
        }.getType();
        return pooledGet(path + ":" + category + ":" + from + ":" + count, path, params, type, listener,
                (MyHttpResList<MyStickerItem> value) -> value);
    }

    /** What a pooled request hands its listeners, made from the parsed answer. */
    private interface Result<T, R> {
        R from(T value);
    }

    /** A GET shared by all who ask under the same key while it runs. */
    private <T, R> TaskHandle pooledGet(String key, String path, Map<String, String> params, final Type type,
                                        TransferListener<R> listener, final Result<T, R> result) {
        final Callable<Request> request = () -> buildGet(path, params);
        startWatchdog();
        return requestPool.getOrCreateRequest(key, listener, REQUEST_TIMEOUT_SECONDS, task ->
                execute(request, type, new Sink<T>() {
                    public void ok(T value, String raw) {
                        task.succeed(result.from(value));
                    }

                    public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                        task.fail(status, new StatusException(res));
                    }
                }));
    }

    /** Remembers where the file with this md5 was uploaded. */
    public void finishUpload(String md5, String url) {
        UrlCache.UrlCacheCompanion.getInstance().saveUrl(md5, url);
    }

    // ── plain transfers ──────────────────────────────────────

    /** GETs url with the query, trying up to three times; the body as text. */
    public String getStringWithRetry(String url, Map<String, String> query) throws IOException {
        Request request = buildGet(url, query);
        IOException last = null;
        for (int i = 0; i < RETRY_COUNT; i++) {
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    return body == null ? "" : body.string();
                }
                last = new IOException("http " + response.code() + " for " + url);
            } catch (IOException e) {
                noteFailure(e);
                last = e;
            }
        }
        throw last;
    }

    /**
     * The name of the file behind url: from the Content-Disposition header, else the last part of
     * the (redirected) url's path; "" when the server can't be reached.
     */
    public String fetchHeaderFilename(String url) {
        Request request = new Request.Builder().url(resolve(url)).head().build();
        try (Response response = client.newCall(request).execute()) {
            String name = filenameFrom(response.header("Content-Disposition"));
            if (TextUtils.isEmpty(name)) {
                List<String> segments = response.request().url().pathSegments();
                name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
            }
            return name;
        } catch (IOException e) {
            noteFailure(e);
            AppLogger.error(TAG, "failed to fetch filename of %s: %s", url, e);
            return "";
        }
    }

    static String filenameFrom(String disposition) {
        if (disposition == null) {
            return null;
        }
        Matcher m = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(disposition);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Posts the files (fields "filename0", "filename1", ...) and params as a multipart form. */
    public boolean uploadFiles(String url, Map<String, String> params, List<String> localPaths) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        int index = 0;
        for (String path : localPaths) {
            File file = new File(path);
            form.addFormDataPart("filename" + index++, file.getName(),
                    RequestBody.create(file, MediaType.get("application/octet-stream")));
        }
        if (index == 0) {
            form.addFormDataPart("count", "0");
        }
        Request request = new Request.Builder().url(resolve(url)).post(form.build()).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            noteFailure(e);
            AppLogger.error(TAG, "upload to %s failed: %s", url, e);
            return false;
        }
    }

    /**
     * Downloads url to localFilePath; callers asking for the same url while it runs share the
     * download. The callback gets the file path and the server's file name.
     */
    public TaskHandle downloadUrl(final String url, final Cancelable cancelable, final String localFilePath,
                                  DownloadCallback callback) {
        startWatchdog();
        return requestPool.getOrCreateRequest(url, callback, REQUEST_TIMEOUT_SECONDS, task -> {
            Request request = new Request.Builder().url(resolve(url)).get().build();
            Call call = client.newCall(request);
            File target = new File(localFilePath);
            File temp = new File(localFilePath + ".part");
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    task.fail(response.code() == 404 ? eTYNetworkStatus.NotFound : eTYNetworkStatus.Fail,
                            new IOException("http " + response.code() + " for " + url));
                    return;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                long received = 0;
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if ((cancelable != null && cancelable.isCancelled()) || task.dispatcher.isCancelled()) {
                            call.cancel();
                            temp.delete();
                            task.fail(eTYNetworkStatus.UserCancel, new Exception("User cancel"));
                            return;
                        }
                        out.write(buffer, 0, n);
                        received += n;
                        task.onProgress(received, total);
                    }
                }
                if (target.exists()) {
                    target.delete();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot move download to " + localFilePath);
                }
                String name = filenameFrom(response.header("Content-Disposition"));
                if (TextUtils.isEmpty(name)) {
                    List<String> segments = response.request().url().pathSegments();
                    name = segments.isEmpty() ? target.getName() : segments.get(segments.size() - 1);
                }
                task.deliver(localFilePath, name);
            } catch (IOException e) {
                noteFailure(e);
                temp.delete();
                task.fail(statusOf(e), e);
            }
        });
    }

    public void cancelFuture(Object handle) {
        if (handle instanceof Future) {
            ((Future<?>) handle).cancel(true);
        }
    }

    // ── inner workings ───────────────────────────────────────

    private <T> Sink<T> simpleSink(final SimpleCallback<T> callback) {
        return new Sink<T>() {
            public void ok(T value, String raw) {
                callback.onSuccess(value);
            }

            public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                callback.onError(res);
            }
        };
    }

    private <T> Sink<T> jsonSink(final JsonCallBack<T> callback) {
        return new Sink<T>() {
            public void ok(T value, String raw) {
                callback.onSuccess(value);
            }

            public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                callback.onFail(res);
            }
        };
    }

    private <T> Sink<T> httpSink(final HttpCallback<T> callback) {
        return new Sink<T>() {
            public void ok(T value, String raw) {
                callback.onSuccess(value);
            }

            public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                callback.onFail(res);
            }
        };
    }

    /** Runs a pooled task's request in the task's thread and settles the task. */
    private <T> void runForTask(final RequestTask task, Callable<Request> request, Type type) {
        execute(request, type, new Sink<T>() {
            public void ok(T value, String raw) {
                task.succeed(value);
            }

            public void fail(eTYNetworkStatus status, TYJsonStatusRes res, Exception e) {
                task.fail(status, new StatusException(res));
            }
        });
    }

    private String resolve(String url) {
        if (isHttpUrl(url)) {
            return url;
        }
        return getDefaultBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    private Request.Builder newBuilder(String url, Map<String, String> query, Map<String, String> extraHeaders) {
        HttpUrl parsed = HttpUrl.parse(resolve(url));
        if (parsed == null) {
            throw new IllegalArgumentException("not a url: " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).header("Accept", "application/json");
        Map<String, String> headers = new HashMap<>();
        if (!isHttpUrl(url)) {
            getUserLoginProvider().setRequestHeaders(headers);
        }
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        return builder;
    }

    private Request buildGet(String url, Map<String, String> query) {
        return buildGet(url, query, null);
    }

    private Request buildGet(String url, Map<String, String> query, Map<String, String> headers) {
        return newBuilder(url, query, headers).get().build();
    }

    private Request buildPost(String url, Map<String, String> query, Object body) {
        return buildPost(url, query, body, null);
    }

    private Request buildPost(String url, Map<String, String> query, Object body, Map<String, String> headers) {
        String json = body == null ? "{}" : gson.toJson(body);
        return newBuilder(url, query, headers).post(RequestBody.create(json, JSON)).build();
    }

    private <T> void send(final Callable<Request> build, final Type type, final Sink<T> sink) {
        final Request request;
        try {
            request = build.call();
        } catch (Exception e) {
            // No server is set (or the url doesn't parse): the request fails as a refused one does,
            // on a pool thread, instead of throwing at the caller.
            getSmallExecutor().execute(() -> sink.fail(eTYNetworkStatus.Fail,
                    TYJsonStatusRes.fromeTYNetworkStatus(eTYNetworkStatus.Fail), e));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                noteFailure(e);
                eTYNetworkStatus status = statusOf(e);
                sink.fail(status, TYJsonStatusRes.fromeTYNetworkStatus(status), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    deliver(r, type, sink);
                }
            }
        });
    }

    /** The same as send, in the calling thread. */
    private <T> void execute(Callable<Request> build, Type type, Sink<T> sink) {
        final Request request;
        try {
            request = build.call();
        } catch (Exception e) {
            sink.fail(eTYNetworkStatus.Fail, TYJsonStatusRes.fromeTYNetworkStatus(eTYNetworkStatus.Fail), e);
            return;
        }
        try (Response response = client.newCall(request).execute()) {
            deliver(response, type, sink);
        } catch (IOException e) {
            noteFailure(e);
            eTYNetworkStatus status = statusOf(e);
            sink.fail(status, TYJsonStatusRes.fromeTYNetworkStatus(status), e);
        }
    }

    private <T> void deliver(Response response, Type type, Sink<T> sink) {
        int code = response.code();
        if (code == 401) {
            // The server no longer knows this session: drop it so the user is asked to sign in.
            getUserLoginProvider().refreshSession();
            TYJsonStatusRes res = new TYJsonStatusRes();
            res.setNeedLogin();
            sink.fail(eTYNetworkStatus.NeedLogin, res, new Exception("Need login"));
            return;
        }
        if (!response.isSuccessful()) {
            eTYNetworkStatus status = code == 404 ? eTYNetworkStatus.NotFound : eTYNetworkStatus.Fail;
            TYJsonStatusRes res = TYJsonStatusRes.fromeTYNetworkStatus(status);
            res.statusdesc = status.name() + " (http " + code + ")";
            sink.fail(status, res, new IOException("http " + code));
            return;
        }
        String raw;
        T value;
        try {
            ResponseBody body = response.body();
            raw = body == null ? "" : body.string();
            value = gson.fromJson(raw, type);
        } catch (IOException e) {
            noteFailure(e);
            sink.fail(eTYNetworkStatus.Fail, TYJsonStatusRes.fromeTYNetworkStatus(eTYNetworkStatus.Fail), e);
            return;
        } catch (JsonParseException e) {
            AppLogger.error(TAG, "bad answer from %s: %s", response.request().url(), e);
            sink.fail(eTYNetworkStatus.InternalError,
                    TYJsonStatusRes.fromeTYNetworkStatus(eTYNetworkStatus.InternalError), e);
            return;
        }
        if (value instanceof TYJsonStatusRes && !((TYJsonStatusRes) value).isOk()) {
            TYJsonStatusRes res = (TYJsonStatusRes) value;
            sink.fail(eTYNetworkStatus.Fail, res, res.toException());
            return;
        }
        sink.ok(value, raw);
    }

    private static eTYNetworkStatus statusOf(IOException e) {
        return e instanceof UnknownHostException || e instanceof ConnectException
                ? eTYNetworkStatus.NetworkOff : eTYNetworkStatus.Fail;
    }

    private static void noteFailure(IOException e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
            lastConnectFailureTime = System.currentTimeMillis();
        }
    }

    /** Pooled tasks that stall are sent again (or failed) by the pool, checked every few seconds. */
    private synchronized void startWatchdog() {
        if (watchdog == null) {
            watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "http-watchdog");
                t.setDaemon(true);
                return t;
            });
            watchdog.scheduleWithFixedDelay(requestPool::resendDeadRequests, 5, 5, TimeUnit.SECONDS);
        }
    }
}
