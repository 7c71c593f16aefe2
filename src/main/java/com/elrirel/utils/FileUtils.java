/*
 * Gathers the app's static file helpers: reading and writing files, streams, assets and URLs;
 * copying, moving, renaming and deleting files and folder trees; building paths and picking unused
 * names; and resolving the app's storage folders, which switch between external and internal
 * storage by Android version and by the privacy checks in AppSetting. Most folder getters create
 * their folder through joinDirPath, joinPath or mkdirs, so callers receive a directory that
 * exists. Write paths pass IOExceptions through isNoSpaceError, which reports a full disk to
 * NotificationCenter before the exception is rethrown. The cache root is memoised in cachePath
 * under cacheLock, and getDefaultCacheDirs fills knownDirs once for getCacheTotalSize. Folder
 * enumeration hands top-level subfolders to a fixed thread pool whose workers share one EnumState
 * stop flag.
 */
package com.elrirel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import compat.PermissionCompat;

import com.facebook.common.internal.ByteStreams;
import com.facebook.common.internal.Files;
import com.facebook.common.internal.Preconditions;
import com.elrirel.R;
import com.elrirel.mode.CacheManager;
import com.elrirel.network.HttpManage;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import app.config.MakerHub;
import app.ui.language.LanguageUtils;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.ImageTypeUtils;
import app.util2.Md5Utils;
import app.util2.ThreadPools;
import app.util2.TimeFormats;
import app.util2.UrlUtils;

import analytics.AppSetting;
import analytics.NotificationCenter;

import cacheutils.CacheDirs;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import layout.common.activity.ActivityWithPermission;

/**
 * 文件工具类
 */
public class FileUtils {
    /**
     * Memoised cache root returned by getCachedDataDir; it is reset to null once the stored folder
     * is no longer both readable and writable, so the next call resolves it again.
     */
    public static String cachePath;
    /**
     * Relative path that ends in a separator and names the workspaces2 folder inside the works
     * folder; the workspace getters below assemble their own paths rather than reading this
     * constant.
     */
    public static final String workspaceRoot = "HanHan_AEWorks" + File.separator + "workspaces2" + File.separator;


    public static AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Absolute paths of the shared public media folders, filled once by the static block below; an
     * exception stops the filling, so the list holds only the entries added before it.
     */
    public static ArrayList<String> publicDirs = new ArrayList<>();

    static {
        // Each path comes from Environment's public-folder lookup; any exception is swallowed, so
        // class loading still succeeds with whatever was added so far.
        try {
            String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            publicDirs.add(picturesPath);

            //相册文件夹
            publicDirs.add(picturesPath.replace("/Pictures", "/相册"));

            String DCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            publicDirs.add(DCIMPath);
            publicDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
            publicDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
            publicDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            publicDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath());
            publicDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath());
        }catch(Exception e){}
    }

    /**
     * Monitor for the slow path of getCachedDataDir, so only one thread at a time resolves and
     * assigns cachePath.
     */
    public static Object cacheLock = new Object();

    /**
     * writeStreamToFile()
     * 将输入流中的内容写入到指定的文件路径
     *
     * @param inStream
     * @param filePath
     * @throws
     */
    public static boolean writeStreamToFile(InputStream inStream, String filePath) throws IOException {
        int readed = 0;

        byte[] buffer = new byte[4096];

        // Parent folders are created before opening the output, otherwise FileOutputStream would
        // fail on a missing directory; the boolean result is ignored, so a failure surfaces as the
        // open exception.
        ensureParentDir(filePath);

        try{
            // The input is copied in 4096-byte chunks until read returns -1; only the output file
            // is closed here, and inStream stays open for the caller to close.
            try (FileOutputStream fileOutStream = new FileOutputStream(new File(filePath))) {
                while((readed = inStream.read(buffer)) != -1) {
                    fileOutStream.write(buffer, 0, readed);
                }
            }
        }catch (IOException e){
            // An out-of-space failure is reported once through NotificationCenter and then
            // rethrown, so the caller still receives the original IOException.
            if(isNoSpaceError(e))
                NotificationCenter.reportError("ENOSPC", "Out of disk space");
            throw e;
        }

        // The result is always true; every failure reaches the caller as an exception instead.
        return true;
    }

    public static boolean isNoSpaceError(IOException e){
        // Detects a full disk by message text only: an IOException whose message contains "ENOSPC"
        // counts; a null exception or a null message gives false.
        return e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC");
    }

    /**
     * 返回应用在相册中使用的文件夹名称
     *
     * @param
     * @return
     */
    public static String getAppFolderName() {
        // The name depends on the app flavour from AppSetting and, for two flavours, on whether
        // the locale is Chinese; addToGallery uses it as the gallery subfolder, and
        // createUniqueMediaFile and uniqueNamedFilePath use it as a file-name prefix.
        if (AppSetting.isVideoAEApp()) {
            if(LanguageUtils.isChineseLocale())
                return "视频豆豆";
            else
                return "VideoAE";
        } else if (AppSetting.isGifApp()) {
            if(LanguageUtils.isChineseLocale())
                return "GIF豆豆";
            else
                return "GIF Master";
        } else {
            return "表情in";
        }
    }


    public static boolean isDirectoryPath(String path){
        if(path == null)
            return false;

        // True only for an existing directory; a missing path or a plain file gives false.
        return new File(path).isDirectory();
    }

    /**
     * createUniqueSubDir()
     * 根据给定的文件夹名称，创建唯一的子文件夹
     */
    public static String createUniqueSubDir(String parentDir, String name) throws CreateDirectoryException{

        // Candidates are tried as name, name_1, name_2 and so on until none is an existing folder;
        // with "clip" and "clip_1" present the result is "<parent>/clip_2". A plain file at a
        // candidate does not count as taken, and ensureDirectory then deletes it and creates the
        // folder.
        String checkPath = joinPath(parentDir, name, false);
        int n = 0;
        while(isDirectoryPath(checkPath)){
            checkPath = name + "_" + ++n;
            checkPath = joinPath(parentDir, checkPath, false);
        }

        File verifyFile = new File(checkPath);
        // Throws CreateDirectoryException when the folder cannot be created.
        ensureDirectory(verifyFile);
        return checkPath;
    }

    public static String getDirName(String path){
        if(TextUtils.isEmpty(path))
            return "";

        // One trailing slash or backslash is dropped so that "/a/b/" yields "b" instead of an
        // empty name; only a single trailing separator is removed.
        char lastChar = path.charAt(path.length() - 1);
        if(lastChar == '/' || lastChar == '\\'){
            path = path.substring(0, path.length() - 1);
        }

        return getFileNameFromPath(path);
    }

    public static String getParentDirPath(String dirPath){
        try{
            if(TextUtils.isEmpty(dirPath))
                return "";
            // Backslashes become slashes first, so the result always uses '/'. The returned prefix
            // keeps its trailing slash: "/a/b/c.png" gives "/a/b/", and a path without any
            // separator gives "".
            dirPath = dirPath.replace('\\', '/');
            int lastIntv = dirPath.lastIndexOf('/');
            if(lastIntv >= 0)
                return dirPath.substring(0, lastIntv + 1);
            return "";
        }catch (Exception e){
            AppLogger.error("FileUtils", e);
        }

        return "";
    }


    public static InputStream openAsset(String file, Context context) throws Exception {

        // ACCESS_BUFFER opens the asset for buffered reading; the caller owns the returned stream
        // and must close it.
        return context.getAssets().open(file, AssetManager.ACCESS_BUFFER);
    }

    public static List<String> listChildPaths(String parentDir){
        File parentDirectory = new File(parentDir);
        // listFiles returns null for a missing path or a non-directory; that case yields an empty
        // list, never null.
        File[] childFiles = parentDirectory.listFiles();

        List<String> childrenPathList = new ArrayList<>();

        if(childFiles != null){
            for(File f : childFiles){
                childrenPathList.add(f.getAbsolutePath());
            }
        }

        return childrenPathList;
    }

    /**
     * Scans a single folder level: subfolders are appended to itemList for the caller to walk
     * later, and readable non-hidden files go to the visitor. Returns false only when the cancel
     * token reports cancellation after a file; a missing folder, or a visitor exception (logged
     * and skipped), still yields true.
     */
    public static boolean scanFilesInDir(String dirPath, List<String> itemList, FileVisitor fileVisitor){
        File f = new File(dirPath);
        CancelToken cancelToken = fileVisitor.getCancelToken();
        // A missing path or a plain file is treated as an empty folder, so the surrounding walk
        // continues.
        if(!f.exists() || !f.isDirectory())
            return true;

        File[] list = f.listFiles();

        if(list != null){
            for(File file : list){
                // Hidden entries, folders included, are skipped entirely, so nothing inside a
                // hidden folder is ever visited.
                if(file.isHidden())
                    continue;

                if(file.isDirectory()){
                    itemList.add(file.getAbsolutePath());
                    continue;
                }

                if(!file.exists() || !file.canRead())
                    continue;

                try {
                    String filePath = file.getAbsolutePath();
                    fileVisitor.onFileFound(filePath);

                    // Cancellation is checked after each file, so the file that triggered it has
                    // already been delivered. A null token means this scan cannot be cancelled.
                    if(cancelToken != null && cancelToken.checkCancelled()){
                        AppLogger.error("FileUtils", "cancel on found file:%s", filePath);
                        return false;
                    }
                }catch (Exception e){
                    AppLogger.error("FileUtils", "failed to open file:%s", file.getAbsolutePath());
                    AppLogger.error("FileUtils", e);
                }
            }
        }

        return true;
    }

    /**
     * Stop flag shared by all workers of one enumerateFilesInDir call; volatile so one worker's
     * write is seen by the others and by the waiting thread without locking.
     */
    public static class EnumState{
        public volatile boolean done;
    }

    /**
     * Walks one subtree breadth-first with a work list: scanFilesInDir appends subfolders to
     * itemsList, and each step takes the oldest entry as the next folder. For a tree a/{b,c} with
     * b/{d}, folders are scanned as a, b, c, d. The walk ends when the list is empty or a scan
     * returns false after cancellation.
     */
    public static void enumerateDirWorker(String topDir, FileVisitor visitor, EnumState enumState) {
        try {
            // A worker that starts after another worker saw a cancellation returns at once without
            // scanning.
            if(enumState.done)
                return;

            List<String> itemsList = new ArrayList<>();

            while (FileUtils.scanFilesInDir(topDir, itemsList, visitor)) {
                if(itemsList.size() < 1){
                    return ;
                }

                // remove(0) takes the oldest entry, which gives the first-in first-out order of a
                // breadth-first walk.
                topDir = itemsList.remove(0);
            }

            // 遍历被取消，通知其它线程停止
            enumState.done = true;
        } catch (Exception e) {
            // An exception ends only this worker; it is logged and done stays unchanged, so the
            // other workers keep going.
            AppLogger.error("FileUtils", e);
        }
    }

    /**
     * Callback pair for the enumeration methods: onFileFound receives each absolute file path, in
     * enumerateFilesInDir possibly from several pool threads at once, and getCancelToken supplies
     * the token checked after each file.
     */
    public interface FileVisitor{
        CancelToken getCancelToken() ;
        void onFileFound(String filePath);
    }

    /**
     * 使用多个线程遍历指定的文件夹
     * @param topDir 顶级文件夹
     * @param enumType 遍历类型，用于日志
     * @param fileVisitor 文件访问者
     */
    public static void enumerateFilesInDir(String topDir, String enumType, FileVisitor fileVisitor) {

        // checkArgument throws IllegalArgumentException when fileVisitor is null, before any disk
        // access.
        Preconditions.checkArgument(fileVisitor != null, "listener is null for eachAllFilesInDir");

        if (topDir == null)
            return;

        List<String> subdirList = new ArrayList<>();

        // Pool size is at least 2 threads, and half the CPU count when there are more than 10
        // CPUs: 8 CPUs give 2 threads, 16 CPUs give 8.
        int cpuCount = AppUtils.getCpuCount() ;
        if(cpuCount < 1)
            cpuCount = 1 ;

        int threadCount = cpuCount > 10 ? cpuCount / 2 : 2 ;
        if(threadCount < 2)
            threadCount = 2 ;

        File f = new File(topDir) ;
        // The top folder is handled on the calling thread: its files go to the visitor right away,
        // and each non-hidden subfolder becomes one pool task.
        File[] files = f.listFiles() ;
        if(files == null || files.length < 1) {
            AppLogger.error("FileUtils", "top sub child files is empty");
            return ;
        }

        for(File file : files){
            if(file.isHidden())
                continue ;

            if(file.isDirectory()) {
                subdirList.add(file.getAbsolutePath());
            } else if(fileVisitor != null) {
                fileVisitor.onFileFound(file.getAbsolutePath());

                // Here the token is used without a null check, so a visitor must return a non-null
                // token whenever the top folder contains files.
                if (fileVisitor.getCancelToken().checkCancelled()){
                    AppLogger.error("FileUtils", "user cancel enumerate") ;
                    return ;
                }
            }
        }

        // A top folder holding only files finishes here, without creating a pool.
        if(subdirList.size() < 1){
            AppLogger.error("FileUtils", "no sub dirs in %s", topDir) ;
            return ;
        }

        AppLogger.error("fileutils", "start to enumerate topdir:%s for '%s',which has %d children dir",
                topDir, enumType, subdirList.size()) ;

        //开启多线程遍历所有文件
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
        // Counts finished tasks; it is incremented even when a worker returns early or logs an
        // exception, so the wait loop can compare it with the number of subfolders.
        AtomicInteger count = new AtomicInteger(0);
        EnumState enumState = new EnumState() ;

        // Each subfolder gets its own task; enumDir can be captured by the anonymous Runnable
        // because the for-each variable is effectively final.
        for (String enumDir : subdirList) {

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    enumerateDirWorker(enumDir, fileVisitor, enumState);
                    count.incrementAndGet();
                }
            });
        }

        //等待所有遍历的线程已经完成
        try {
            // The caller blocks, polling once a second, until every task has finished or a worker
            // has set done after a cancellation. An interrupt ends the wait early and is
            // swallowed.
            while(!enumState.done && count.get() != subdirList.size()){
                Thread.sleep(1000);
            }
        }catch (Exception e){}

        // shutdown accepts no new tasks but does not wait for running ones, so after a
        // cancellation, workers still scanning may call the visitor until their next token check.
        executorService.shutdown();

        AppLogger.error("FileUtils", "Finish all enumerate:%s", topDir);
    }

    /**
     * 显示文件列表的完整路径
     * @param inputDir 输入的文件夹
     * @return 返回文件列表的完整路径
     */
    public static List<String> listFilePaths(String inputDir){
        // Only regular files directly inside inputDir are returned; subfolders are left out,
        // unlike listChildPaths, and no deeper level is visited.
        File inputFile = new File(inputDir);
        File[] childFiles = inputFile.listFiles();

        List<String> filePathsList = new ArrayList<>();
        if(childFiles != null){
            for(File f : childFiles){
                if(f.isFile())
                    filePathsList.add(f.getAbsolutePath());
            }
        }

        return filePathsList;
    }

    public static boolean hasFiles(String inputDir){
        try {
            // list returns null for a missing path or a non-directory, which gives false; an empty
            // folder also gives false.
            String[] files = new File(inputDir).list();
            return files != null && files.length > 0;
        }catch (Exception e){
            AppLogger.error("FileUtils", e) ;
        }
        return false ;

    }

    /**
     * readFile_Text()
     * 读取Text格式的文本文件
     *
     * @param filePath
     * @return 文本内容
     * @throws
     */
    public static String readFileText(String filePath) throws IOException {

        // A null or empty path throws NullFilePathException, an IOException; a missing or
        // unreadable file returns null instead.
        if(TextUtils.isEmpty(filePath))
            throw new NullFilePathException("file path is null") ;

        if(!isReadableFile(filePath))
            return null ;

        File file = new File(filePath) ;
        // The whole file is loaded into memory and decoded as UTF-8; an empty file returns null
        // rather than "".
        byte[] bytes = Files.toByteArray(file);

        if(bytes == null || bytes.length < 1)
            return null ;

        Charset charset = Charset.forName("UTF-8");
        String content = new String(bytes, charset) ;
        return content ;
    }


    /**
     * readStreamBytes()
     * 读取字节流,注意，当前方法没有关闭流，需要调用方去主动关闭
     *
     * @param inputStream
     * @return 字节流
     * @throws
     */
    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        // Reads until end of stream into one array; the stream is left open.
        return ByteStreams.toByteArray(inputStream) ;
    }

    /**
     * 读取输入流当前可用的字节，最多读取maxLength个字节，读取完成后关闭流
     */
    public static byte[] readAvailableBytes(InputStream inputStream, int maxLength) throws Exception {
        // available() is only an estimate, so at most that many bytes, capped at maxLength, are
        // read: available 5000 with maxLength 1024 reads 1024. If fewer bytes arrive, the array is
        // trimmed to the count actually read.
        int length = Math.min(inputStream.available(), maxLength);
        byte[] bytes = new byte[length];
        int total;
        // Closing the BufferedInputStream wrapper also closes inputStream, so the caller's stream
        // is closed when this returns.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            total = ByteStreams.read(inputStream, bytes, 0, length);
        }
        return total < length ? Arrays.copyOf(bytes, total) : bytes;
    }

    /**
     * 从文件的offset位置读取len个字节，len为-1时读取整个文件长度
     */
    public static byte[] readFromFile(String filePath, int offset, int len) {
        byte[] bytes = null ;
        if(filePath == null)
            return null ;

        File file = new File(filePath) ;
        if(!file.exists()) {
            Log.i("FileUtils", "readFromFile: file not found");
            return null ;
        }

        // -1 asks for everything from offset to the end; len becomes the file length and is
        // clipped against the end below.
        if(len == -1)
            len = (int) file.length() ;

        int end = offset + len ;
        Log.d("FileUtils", "readFromFile : offset = " + offset + " len = " + len + " offset + len = " + end);

        // A negative offset gives null; so does len of zero or less, which includes an empty file
        // read with len -1.
        if(offset < 0) {
            Log.e("FileUtils", "readFromFile invalid offset:" + offset);
            return null ;
        }

        if(len <= 0) {
            Log.e("FileUtils", "readFromFile invalid len:" + len);
            return null ;
        }

        // Reads past the end are clipped: for a 100-byte file, offset 40 and len 80 give end 120,
        // so readLen is 60 and bytes 40 to 99 are read; len -1 with offset 40 gives the same 60
        // bytes.
        int readLen = end > (int) file.length() ? (int) (file.length() - offset) : len ;

        // "r" opens read-only. An offset past the end makes readLen negative, and the failing
        // array allocation is caught below, giving null.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r")) {
            bytes = new byte[readLen];
            randomAccessFile.seek(offset);
            randomAccessFile.readFully(bytes);
            return bytes ;
        } catch (Exception e) {
            AppLogger.error("FileUtils", "readFromFile : errMsg = " + e.getMessage());
            // When seek or readFully fails, null is returned rather than a partly filled array.
            return null ;
        }
    }

    /**
     * writeStringToFile()
     * 将字符串写入到指定的文件中
     *
     * @param filePath
     * @param content  内容
     * @throws
     */
    public static void writeStringToFile(String filePath, String content) throws IOException {

        // A null content is ignored; an empty string still truncates the target to zero bytes.
        if (content == null) {
            return;
        }

        // Unlike writeStreamToFile, no parent folders are created here, so the folder must already
        // exist.
        writeBytesToFile(filePath, content.getBytes("UTF-8"));
    }

    /**
     * writeTextToFile()
     * 将文本写入到指定的文件中
     *
     * @param filePath
     * @param text     内容
     * @throws
     */
    public static void writeTextToFile(String filePath, String text) throws IOException {

        // Empty text returns before the path check, so an empty path with empty text does not
        // throw and any existing file is left unchanged.
        if (text == null || text.length() < 1)
            return;

        if (TextUtils.isEmpty(filePath))
            throw new NullFilePathException("file path is null") ;

        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        writeBytesToFile(filePath, bytes);
    }


    /**
     * writeBytesToFile()
     * 将字节流数据写入到指定的文件中
     *
     * @param filePath
     * @param fileBytes
     * @throws
     */
    public static void writeBytesToFile(String filePath, byte[] fileBytes) throws IOException {

        try {
            // FileOutputStream truncates an existing file, and the whole array goes out in one
            // write; the parent folder must already exist.
            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                fileOutputStream.write(fileBytes);
            }
        }catch (IOException e){
            if(isNoSpaceError(e))
                NotificationCenter.reportError("ENOSPC", "Out of disk space");
            throw e;
        }
    }


    /**
     * 读取文件的字节流
     *
     * @param filePath 文件路径
     * @return 文件的字节流
     * @throws IOException IO异常
     */
    public static byte[] readFileBytes(String filePath) throws IOException {

        try {
            // A missing or unreadable path returns null rather than throwing.
            if (!isReadableFile(filePath))
                return null;

            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                byte[] oraEffectData = FileUtils.readStreamBytes(fileInputStream);
                return oraEffectData;
            }
        }catch(Exception e){
            AppLogger.error("FileUtils", e) ;
            // IOExceptions are logged and rethrown; any other exception is logged and turns into a
            // null result.
            if(e instanceof IOException)
                throw (IOException) e;
        }

        return null;
    }

    /**
     * 返回全部的内部缓存文件夹
     * @return 缓存文件夹列表
     */
    public static List<String> getDefaultCacheDirs(){


        // The list is built once: later calls return the same knownDirs instance, so folders that
        // would resolve differently later in the process are not picked up again.
        if(knownDirs.size() > 0)
            return knownDirs ;

        // Order matters for getCacheTotalSize: when two entries name the same folder, the earlier
        // one is the one counted.
        String dir = getAeTemplatesDownloadDir();
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = CacheManager.getAudioCacheDir() ;
        // Each dir is added only when it is not already listed.
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getCacheDirPath(MakerHub.getAppContext()) ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getTempsDir(MakerHub.getAppContext()) ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getImagesDir(MakerHub.getAppContext()) ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        // getExternalCacheFile can return null, so it alone is checked before adding; other
        // getters are added as returned, and getCacheTotalSize skips null entries.
        dir = getExternalCacheFile(MakerHub.getAppContext()) ;

        if(dir != null && dir.length() > 0 && !knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getUilImagesDir(MakerHub.getAppContext()) ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = CacheManager.getCacheDir() ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = CacheManager.getCacheRoot() ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getSharedDir() ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getModelsDir() ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getCommonResDir() ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        dir = getAeTemplatesDir() ;
        if(!knownDirs.contains(dir))
            knownDirs.add(dir) ;

        return knownDirs ;
    }

    /**
     * Filled lazily by getDefaultCacheDirs and handed directly to its callers.
     */
    public static List<String> knownDirs = new ArrayList<>() ;

    /**
     * 将文件从srcDir中复制到destDir中
     * @param srcDir 来源文件夹
     * @param destDir 目标文件夹
     */
    public static void copyFilesFromDir(String srcDir, String destDir) throws Exception{
        // Files from every depth are collected but copied flat: each lands in destDir under its
        // bare name, so files with the same name in different subfolders overwrite each other and
        // the last one in list order remains.
        List<File> fileList = listFilesRecursively(srcDir);
        if(fileList == null || fileList.size() < 1) {
            AppLogger.error("FileUtils", "srcdir is empty,%s", srcDir);
            return;
        }

        // ensureDirectoryPath throws CreateDirectoryException when destDir cannot be created, and
        // deletes a plain file standing at that path.
        if(!isDirectoryPath(destDir)){
            ensureDirectoryPath(destDir);
        }

        for(File f : fileList){
            String destFilePath = joinFilePath(destDir, getFileNameFromPath(f.getAbsolutePath()));
            copyFileFast(f, new File(destFilePath));
        }
    }


    /**
     * copyDirByPath()
     * 将文件夹内容复制到新的文件夹，会自动创建文件夹结构，保持原始路径不变，只是文件夹发生变化~
     * 比如：原始路径是 【/sdcard/temp/defaultstyle/stickers/xxx.png】
     *     将原始路径【/sdcard/temp/】的内容复制到新的路径【/sdcard/download/effects/】
     *     对应的文件路径会自动变成【/sdcard/download/effects/defaultstyle/stickers/xxx.png】
     *
     * @param oriPath
     * @param newPath
     * @throws
     */
    public static void copyDirByPath(String oriPath, String newPath) throws Exception {

        File oriFile = new File(oriPath) ;
        File newFile = new File(newPath) ;

        // copyDirStrict passes no Context and isAnim false, so nothing is sent to the media
        // scanner; a false result from copyDirectory becomes an Exception naming the source.
        copyDirStrict(oriFile, newFile);
    }

    /**
     * 复制文件夹，isAnim为true时复制后的有效图片会通知媒体库扫描
     */
    public static void copyDirAndScan(String oriPath, String newPath, Context context, boolean isAnim) throws Exception {
        // Same tree copy as copyDirByPath, but context and isAnim are passed through so copied
        // images can be announced to the media scanner.
        if(!copyDirectory(new File(oriPath), new File(newPath), context, isAnim)){
            throw new Exception("failed to copy file :" + oriPath) ;
        }
    }

    /**
     * createUniqueDir()
     * 根据路径创建唯一的文件夹
     *
     * @param
     * @return
     */
    public static String createUniqueDir(String parentDir, String fileName) throws CreateDirectoryException{

        // getDirName first reduces fileName to its last component, so "/x/clip/" becomes "clip";
        // the numbering then works as in createUniqueSubDir.
        String newName = getDirName(fileName) ;
        String checkPath = joinPath(parentDir, newName, false);
        int n = 0;
        while(isDirectoryPath(checkPath)){
            checkPath = newName + "_" + ++n;
            checkPath = joinPath(parentDir, checkPath, false);
        }

        File verifyFile = new File(checkPath);
        ensureDirectory(verifyFile);
        return checkPath ;
    }

    public static void copyDirStrict(File src, File desc) throws Exception{
        if(!FileUtils.copyDirectory(src, desc, null, false)){
            throw new Exception("failed to copy file :" + src.getAbsolutePath()) ;
        }
    }

    /**
     * Copies the contents of src into desc, creating desc when missing. Entries are processed
     * oldest first by modification time; subfolders recurse and files go through copyFile. The
     * first failure returns false at once, leaving what was already copied in place.
     */
    public static boolean copyDirectory(File src, File desc, Context context, boolean isAnim) {

        if(src.exists() == false) {

            AppLogger.error("FileUtils", "source dir is not exist for copydir:%s", src) ;
            return false;
        }


        // A null src listing, for example when src is a file, gives a false result.
        File[] files = src.listFiles() ;
        if(files == null) {
            AppLogger.error("FileUtils", "source dir can not be listed for copydir:%s", src) ;
            return false;
        }
        // Sorts by lastModified ascending; Arrays.sort on objects is stable, so entries with equal
        // times keep their listing order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File m1, File m2) {

                if(m1 == null && m2 == null)
                    return 0 ;

                if(m1 == null)
                    return -1 ;

                if(m2 == null)
                    return 1 ;

                // The long difference is reduced to -1, 0 or 1 instead of being cast to int, so
                // large time gaps cannot overflow the comparator result.
                long timeDelta = m1.lastModified() - m2.lastModified() ;
                if(timeDelta > 0)
                    return 1 ;

                if(timeDelta == 0)
                    return 0 ;

                return -1 ;
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });

        // The mkdirs result is not checked; if creation fails, the following file copy fails and
        // the method returns false.
        if(desc.exists() == false) {
            desc.mkdirs();
        }

        for(int i = 0; i < files.length; i++) {

            File fileItem = files[i];

            if(fileItem.isDirectory()) {
                // joinPath with createFolder true creates the matching subfolder in desc before
                // recursing into it.
                File destItem = new File(joinPath(desc.getAbsolutePath(), fileItem.getName(), true));
                if (copyDirectory(fileItem, destItem, context, isAnim) == false) {
                    return false;
                }
            } else {
                try {
                    File destItem = new File(joinFilePath(desc.getAbsolutePath(), fileItem.getName()));
                    // copyFile deletes any existing target first, so same-named files already in
                    // desc are replaced.
                    copyFile(fileItem.getAbsolutePath(), destItem.getAbsolutePath());
                    if(isAnim){
                        // Only when isAnim is set: the copy is announced with
                        // ACTION_MEDIA_SCANNER_SCAN_FILE, unless no context was given or
                        // detectImageType reports "invalid".
                        boolean isInvalid = ImageTypeUtils.detectImageType(destItem.getAbsolutePath()).equals("invalid") ;
                        if(context != null && !isInvalid) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destItem.getAbsolutePath()));
                            context.sendBroadcast(intent);
                        }
                    }

                } catch(Exception e) {
                    // Only the message is logged, and false propagates through every recursion
                    // level, stopping the whole copy.
                    AppLogger.error("copyDir", e.getMessage());
                    return false ;
                }
            }
        }

        return true;
    }

    /**
     * copyFileFast()
     * 复制文件到新的路径中
     *
     * @param oldFile
     * @param newFile
     * @throws
     */
    public static void copyFileFast(File oldFile, File newFile) throws Exception {

        // Copies through FileChannel.transferTo from position 0 for the source's size. The
        // destination is opened with FileOutputStream, which truncates it, and its parent folder
        // must already exist; errors are logged with both paths and rethrown.
        FileInputStream fis = null ;
        FileOutputStream fos = null ;

        try {
            //1、定义输入输出对象
            fis = new FileInputStream(oldFile);

            //2、定义输出对象
            fos = new FileOutputStream(newFile) ;

            //3、定义输入输出通道
            FileChannel inputChannel = fis.getChannel() ;
            FileChannel outputChannel = fos.getChannel() ;

            inputChannel.transferTo(0, inputChannel.size(), outputChannel) ;

        }catch (Exception oe) {

            AppLogger.error("FileUtils", "failed to copy file::%s to :%s, exception:%s",
                    oldFile.getAbsoluteFile(),
                    newFile.getAbsoluteFile(),
                    oe) ;

            throw oe ;
        }finally {
            // Both streams are closed in finally whatever happened, and closing each stream also
            // closes its channel; close errors are ignored.
            try{
                //4、关闭输入输出流
                if(fis != null)
                    fis.close() ;

                if(fos != null)
                    fos.close() ;
            }catch (Exception e){

            }
        }
    }

    /**
     * 按UTF-8对URL编码的字符串进行解码
     * @param path
     * @return
     */
    public static String urlDecode(String path){
        // Null or empty input gives "". Decoding turns '+' into a space, so "a+b.png" becomes "a
        // b.png"; a bad escape such as "50%.png" throws inside URLDecoder, is logged, and the
        // input comes back unchanged.
        try{
            if(TextUtils.isEmpty(path))
                return "" ;

            return URLDecoder.decode(path, "UTF-8") ;
        }catch (Exception e){
            AppLogger.error("FileUtils", "url:%s decode failed", path);
            AppLogger.error("FileUtils", e);
        }
        return path ;
    }

    /**
     * True when the parent folder exists or could be created; false for an empty path or a parent
     * that is a plain file. A path without a parent, such as "a.txt", needs nothing and gives
     * true.
     */
    public static boolean ensureParentDir(String filePath)
    {
        if(TextUtils.isEmpty(filePath))
            return false ;

        File file = new File(filePath) ;
        File parentFile = file.getParentFile() ;

        if(parentFile == null){
            return true ;
        }

        if(parentFile.exists())
        {
            return parentFile.isDirectory() ;
        }

        // mkdirs returns false if another thread created the folder meanwhile, so isDirectory is
        // checked again before reporting failure.
        if(!parentFile.mkdirs() && !parentFile.isDirectory()) //创建不成功，有可能已经创建
        {
            return false ;
        }

        return true ;
    }

    public static String readAssetText(Context context, String assetPath) throws Exception
    {
        AssetManager assetManager = context.getAssets() ;

        InputStream inputStream = null ;

        try {
            // An open failure is printed and rethrown; nothing is read in that case.
            inputStream = assetManager.open(assetPath);
        }catch(IOException e){
            e.printStackTrace() ;
            throw e ;
        }

        // If open failed, the IOException has already been thrown to the caller.
        String text = readStreamAsString(inputStream, "UTF-8") ;
        // readStreamAsString has already closed the stream through its wrapper; errors from this
        // second close are only printed.
        if(inputStream != null){
            try {
                inputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        return text ;
    }

    /**
     * readStreamAsString()
     * 将字节流按照给定的编码格式读取为字符串
     * 注意，该方法读取流内容完成后，会自动将流关闭
     *
     * @param instream
     * @param encoding
     *
     * @return 读取到的字符串
     * @throws Exception
     */
    public static String readStreamAsString(InputStream instream, String encoding) throws Exception{
        // Closing this wrapper in finally also closes the caller's stream.
        instream = new BufferedInputStream(instream);

        StringBuilder stringBuilder = new StringBuilder();
        int intv = 0 ;
        char[] buffer = new char[1024];
        // An unsupported encoding name throws UnsupportedEncodingException here, before the read
        // loop starts.
        Reader reader = new InputStreamReader(instream, encoding);

        try {
            while((intv = reader.read(buffer)) != -1) { //reader以unicode的形式读取字节流，组装成buffer，有几个字符就读取几个字符
                stringBuilder.append(buffer, 0, intv); //将读取到的字符依次添加到builder中，读取到的字符个数可能比buffer长度要短，所以这里需要限定0-intv个字符
            }
        }catch (IOException e){
            AppLogger.error("FileUtils", e);
            throw e;
        }finally {
            instream.close();
        }

        String result = stringBuilder.toString();

        return result;
    }

    /**
     * 将URL对应的文本文件按照给定的编码格式读取为字符串
     * @param url
     * @param encoding
     * @return
     */
    public static String readUrlText(String url, String encoding){
        // Any failure, including an unsupported encoding or an open error, yields null rather than
        // an exception.
        String contentText = null ;

        InputStream instream = null ;
        try {
            instream = openUrlStream(url) ;
            contentText = FileUtils.readStreamAsString(instream, encoding) ;
        }catch(Exception e){
            return null ;
        }finally {
            // The stream is closed again after readStreamAsString closed it; errors are only
            // printed.
            if(instream != null) {
                try {
                    instream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        return contentText ;
    }

    /**
     * 以UTF-8格式读取URL指向的文本数据
     * @param url Url资源
     * @return 文本内容
     */
    public static String readUrlTextUtf8(String url){
        return readUrlText(url, "UTF-8") ;
    }

    /**
     * 打开给定的URL并返回输入流
     * @param url 给定的URL
     * @return 输入流
     * @throws IOException
     */
    public static InputStream openUrlStream(String url) throws IOException {

        return com.nostra13.universalimageloader.core.download.a_2.c(url, null);
    }

    public static void deleteDirContents(String dirPath){
        if(TextUtils.isEmpty(dirPath))
            return ;

        // Passes deleteSelf true to deleteFilesInDir, but only for subfolders; the folder named by
        // dirPath is emptied and kept.
        deleteFilesInDir(new File(dirPath), true) ;
    }

    public static void deleteDir(String dirPath, boolean deleteSelf){
        if(TextUtils.isEmpty(dirPath))
            return ;

        deleteFilesInDir(new File(dirPath), deleteSelf) ;
    }

    /**
     * 删除指定文件夹下文件
     * @param dir 输入的文件夹
     * @param deleteSelf 是否删除文件夹自身
     */
    public static void deleteFilesInDir(File dir, boolean deleteSelf){
        // Does nothing for null, missing or non-directory input, so a plain file path is never
        // deleted here.
        if(dir == null || !dir.exists() || !dir.isDirectory())
            return ;

        File[] files = dir.listFiles();
        if(files != null){
            // Depth-first: each subfolder is emptied and removed before the next entry. Delete
            // results are ignored, so an entry that cannot be deleted stays and its folder's own
            // delete then fails without notice.
            for (int i = 0 ; i < files.length ; i ++) {
                if(files[i].isFile())
                    files[i].delete();
                else if(files[i].isDirectory())
                    deleteFilesInDir(files[i], true);
            }

            // deleteSelf only applies when the listing succeeded.
            if(deleteSelf)
                dir.delete() ;
        }
    }

    /**
     * Flattens a folder whose only entry is a subfolder: the child's contents are copied up into
     * the parent, the child is emptied but kept, and the method calls itself again. For
     * dir/a/x.png, x.png is copied to dir/x.png, a is emptied, and the recursive call sees two
     * entries and stops; its result is ignored, so the method still returns true.
     */
    public static boolean promoteSingleChildDir(String dirPath){
        try {
            File parentDir = new File(dirPath);
            File[] childFiles = parentDir.listFiles();
            // A null listing, for a missing path or a plain file, counts as success.
            if (childFiles == null) {
                return true;
            } else if (childFiles.length > 1) {
                AppLogger.error("FileUtils", "child files:%d > 1", childFiles.length);
                return false;
            }

            // An empty folder makes this index throw; the catch below turns that into false.
            File childFile = childFiles[0];
            if (childFile.isFile()) {
                AppLogger.error("FileUtils", "child file is not dir");
                return false;
            }

            if(!copyDirectory(childFile, parentDir, null, false)) {
                AppLogger.error("FileUtils", "failed to copy child dir:%s", childFile.getAbsolutePath());
                return false;
            }

            // deleteDirContents removes only the child's contents; the empty child folder stays in
            // dirPath.
            deleteDirContents(childFile.getAbsolutePath());

            promoteSingleChildDir(dirPath);
        }catch (Exception ve){
            AppLogger.error("FileUtils", "promote dir:%s", dirPath);
            AppLogger.error("FileUtils", ve);
            return false;
        }

        return true;
    }
    /**
     * 删除文件
     * @param filePath 文件路径
     */
    public static boolean deleteFile(String filePath) {
        // Returns File.delete's result: false for an empty path, a missing file or a non-empty
        // folder.
        if(TextUtils.isEmpty(filePath)){
            return false;
        }

        try{
            File file = new File(filePath) ;
            return file.delete();
        }catch (Exception e){
            AppLogger.error("FileUtils", e);
        }

        return false;
    }

    /**
     * 移动文件
     * @param sourceFilePath 原理文件路径
     * @param destFilePath 目标文件路径
     * @return
     */
    public static boolean moveFile(String sourceFilePath, String destFilePath) throws Exception{

        // Copies and then deletes rather than renaming, which also works across storage volumes. A
        // copy failure throws before the source is touched, but a failed delete is ignored and
        // true is still returned.
        copyFile(sourceFilePath, destFilePath);

        deleteFile(sourceFilePath);

        return true;
    }


    /**
     * copyFile
     * @param filePath 原文件路径
     * @param destPath 目标路径
     *
     */
    public static void copyFile(String filePath, String destPath) throws Exception {

        // Asset URIs, as ImageDownloader.Scheme recognises them, are copied from the app's assets
        // instead of the file system.
        if(isAssetsUri(filePath)){
            copyAssetToFile(filePath, destPath);
            return ;
        }

        if(!isReadableFile(filePath)) {
            AppLogger.error("FileUtils", "source file not exist,:%s", filePath);
            throw new IOException("src source not exist:" + filePath) ;
        }

        // The target is deleted and its parent folder created before writing; both results are
        // ignored.
        deleteFile(destPath);
        ensureParentDir(destPath) ;

        try (FileInputStream fileInputStream = new FileInputStream(new File(filePath))) {
            // Copies in 8 KB chunks; an out-of-space error is reported and rethrown, and the
            // partly written target stays on disk.
            byte[] buffer = new byte[8192];

            int len = 0;
            try {
                try(FileOutputStream fos = new FileOutputStream(new File(destPath))) {
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {

                if(isNoSpaceError(e))
                    NotificationCenter.reportError("ENOSPC", "Out of disk space");

                throw e;
            }
        }
    }

    /**
     * 获取对应的文件名，如/data/local/test.png,返回test.png
     * @param filePath
     * @return
     */
    public static String getFileNameFromPath(String filePath){

        try{
            if(TextUtils.isEmpty(filePath))
                return "" ;

            // HttpManage.isLocalFile decides whether the last segment is URL-decoded: a local
            // "/sd/My%20Clip.mp4" yields "My Clip.mp4", while for other paths the name comes back
            // raw.
            boolean lowerCase = HttpManage.isLocalFile(filePath);
            filePath = filePath.replace('\\', '/') ;
            int intv = filePath.lastIndexOf('/') ;

            // A path without any separator is returned as is, and is never decoded.
            if(intv >= 0) {
                filePath = filePath.substring(intv + 1);

                //本地文件名需要进行URL解码
                if (lowerCase)
                    filePath = urlDecode(filePath);
            }

            return filePath ;

        }catch(Exception e){
            AppLogger.error("FileUtils", e) ;
        }

        // Only an exception gives null; empty input gives "".
        return null ;
    }

    /**
     * getFilePathWithoutExt()
     * 获取去掉扩展名后的文件路径，如：/sdcard/anime/test.png => /sdcard/anime/test
     *
     * @param filePath
     * @return
     */
    public static String getPathWithoutExt(String filePath) {

        if(TextUtils.isEmpty(filePath))
            return "" ;

        String fileExt = null ;
        // The last dot in the whole path is used, so a dot in a folder name counts:
        // "/sd/v1.2/clip" gives "/sd/v1". A path with no dot gives "", not the path.
        int intv = filePath.lastIndexOf(".") ;
        if(intv >= 0) {
            fileExt = filePath.substring(0, intv);
        }else{
            fileExt = "";
        }

        return fileExt ;
    }

    /**
     * getFileNameNoFormat()
     * 获取文件名(不包含格式)
     * 如：/sdcard/anime/test.png => test
     *     /sdcard/anime/test => test
     *
     * @param filePath
     * @return
     */
    public static String getFileNameWithoutExt(String filePath) {

        try{
            // Works on the name only, so dots in folders are ignored: "/sd/v1.2/clip" gives "clip"
            // and "archive.tar.gz" gives "archive.tar"; a name like ".hidden" gives "".
            String fullName = getFileNameFromPath(filePath) ;
            if(TextUtils.isEmpty(fullName))
                return "" ;

            fullName = fullName.replace('\\','/') ;
            String fileName = fullName ;

            int intv = fullName.lastIndexOf('.') ;
            if(intv >= 0){
                fileName = fullName.substring(0, intv) ;
            }

            return fileName ;

        }catch(Exception e){
            e.printStackTrace() ;
        }

        return null ;
    }

    /**
     * Peels app-specific suffixes before reading the extension: a trailing "..bin", then a
     * trailing ".1", then the "_ae#ext" marker. "/sd/a.PNG.1" gives "png", lower-cased, and
     * "clip.mp4_ae#ext" gives "mp4". Null gives "".
     */
    public static String getFileExt(String filePath){
        if(filePath == null)
            return "" ;

        if(filePath.endsWith("..bin")){
            filePath = filePath.substring(0, filePath.length() - 5) ;
        }

        if(filePath.endsWith(".1")){
            filePath = filePath.substring(0, filePath.length() - 2) ;
        }

        filePath = stripAeExt(filePath) ;

        if(filePath == null)
            return "" ;

        // Only the last segment is searched for a dot, so "/sd/v1.2/clip" gives "" instead of a
        // folder's suffix.
        int inv = filePath.lastIndexOf("/") ;
        if(inv > 0){
            filePath = filePath.substring(inv + 1) ;
        }

        int intv = filePath.lastIndexOf(".") ;
        if(intv == -1)
            return "" ;

        return filePath.substring(intv + 1).toLowerCase() ;
    }

    public static String getMimeTypeOrExt(String filePath){
        // The detected image type wins; only when detectImageType returns null is the lower-case
        // extension from getFileExt used.
        String mimeType = ImageTypeUtils.detectImageType(filePath) ;
        if(mimeType != null)
            return mimeType ;

        return getFileExt(filePath) ;
    }

    public static boolean isHttpUrl(String urlText){
        if(TextUtils.isEmpty(urlText))
            return false ;

        if(urlText.length() <= 6 )
            return false ;

        if(urlText.contains("www.")){
            return true;
        }

        if(urlText.substring(0, 4).toLowerCase().equals("http"))
        {
            return true ;
        }

        return false ;
    }



    public static boolean isDrawableUri(String uri){
        // ImageDownloader.Scheme.ofUri classifies the string by its scheme prefix; isAssetsUri
        // below uses the same test.
        return ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.DRAWABLE;
    }

    public static boolean isAssetsUri(String uri){
        return ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.ASSETS;
    }

    public static String toAssetsPath(String path){
        if(path == null)
            return path ;

        // crop strips the assets scheme prefix; non-asset paths and null pass through unchanged.
        if(isAssetsUri(path))
            return ImageDownloader.Scheme.ASSETS.crop(path) ;

        return path ;
    }

    public static String toAssetUri(String assetPath){
        // wrap adds the assets scheme prefix, the inverse of toAssetsPath.
        return ImageDownloader.Scheme.ASSETS.wrap(assetPath) ;
    }

    public static boolean isReadableFile(String filePath){
        if(filePath == null)
            return false ;

        File file = new File(filePath) ;
        // All three checks must pass: a folder, a missing path or a file without read permission
        // gives false.
        if(file.exists() && file.isFile() && file.canRead())
            return true ;

        return false ;
    }

    /**
     * 验证文件名是否正确,如果不正确，会将无效字符进行过滤
     *
     * @param fileName 文件名称
     * @return String 验证后的文件名
     */
    public static String sanitizeFileName(String fileName) {

        // Characters failing isValidFileChar are dropped, not replaced: "a:b?.png" becomes
        // "ab.png". A null name throws NullPointerException, which uniqueNamedFilePath guards
        // against.
        StringBuilder fileNameBuilder = new StringBuilder() ;
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (isValidFileChar(c))
                fileNameBuilder.append(c) ;
        }
        return fileNameBuilder.toString();
    }

    /**
     * 字符是否合法，true表示合法
     *
     * @param c 字符
     * @return boolean 是否合法
     */
    public static boolean isValidFileChar(char c) {
        // The codes are Unicode values: 0 to 31 and 127 are control characters, and 34, 42, 47,
        // 58, 60, 62, 63, 92 and 124 are the characters " * / : < > ? \ and |.
        return !(c >= 0 && c <= 31 ||  c == 34 || c == 42 || c == 47 || c == 58
                || c == 60 || c == 62 || c == 63 ||  c == 92
                || c == 124 || c == 127 ) ;
    }

    /**
     * Holds the same marker text that isNoSpaceError and the reportError calls write as literals.
     */
    public static String noSpaceError = "ENOSPC" ;

    /**
     * 根据路径创建唯一的文件
     *
     * @param rootPath
     * @param filePath
     * @return
     */
    public static String uniqueFilePath(String rootPath, String filePath){
        // Probes name(1), name(2) and so on in rootPath while a readable file exists: with
        // "clip.mp4" and "clip(1).mp4" present, the result is "clip(2).mp4". Only readable regular
        // files count as taken, so a same-named folder does not.
        String fileExt = getFileExt(filePath) ;
        String fullName = getFileNameWithoutExt(filePath);
        // The extension from getFileExt is lower-cased, so "A.PNG" becomes "A.png" in the result.
        String uniquePath = FileUtils.joinFilePath(rootPath, fullName) ;

        if(!TextUtils.isEmpty(fileExt)){
            uniquePath = uniquePath + "." + fileExt ;
        }

        if(!isReadableFile(uniquePath))
            return uniquePath ;

        int n = 0 ;
        String checkPath = String.format("%s(%d)", fullName, ++n);
        checkPath = FileUtils.joinFilePath(rootPath, checkPath);
        if(!TextUtils.isEmpty(fileExt)){
            checkPath = checkPath + "." + fileExt ;
        }

        // The search stops after 100000 numbered candidates, bounding the time spent on a crowded
        // folder.
        while(isReadableFile(checkPath) && n < 100000){
            checkPath = String.format("%s(%d)", fullName, ++n) ;
            checkPath =  FileUtils.joinFilePath(rootPath, checkPath) ;
            if(!TextUtils.isEmpty(fileExt)){
                checkPath = checkPath + "." + fileExt ;
            }
        }

        if(!isReadableFile(checkPath)) {
            return checkPath;
        }

        // Last resort when every numbered name is taken: a timestamp name, returned without
        // checking whether it exists.
        String curtTime = TimeFormats.formatFileTimestamp(new Date());
        checkPath = FileUtils.joinFilePath(rootPath, curtTime) ;

        if(!TextUtils.isEmpty(fileExt)){
            checkPath = checkPath + "." + fileExt ;
        }

        return checkPath ;

    }

    /**
     * 根据给定的名称生成唯一的文件路径，名称中的非法字符会被过滤，名称为空时使用应用文件夹名加时间
     *
     * @param rootPath 文件夹
     * @param name 文件名称
     * @param fileExt 扩展名（包含点）
     * @return
     */
    public static String uniqueNamedFilePath(String rootPath, String name, String fileExt){
        // A null name is treated as empty and therefore ends in the app-name-plus-timestamp
        // fallback.
        String fileName ;
        if(name == null){
            fileName = "" ;
        }else{
            fileName = sanitizeFileName(name).trim() ;
        }

        // 限制文件名的UTF-8字节长度
        while(fileName.getBytes(StandardCharsets.UTF_8).length > 180){
            // Drops one code point per step, so a surrogate pair is never split, until the UTF-8
            // form is at most 180 bytes; 100 Chinese characters (300 bytes) are cut to 60.
            fileName = fileName.substring(0, fileName.offsetByCodePoints(fileName.length(), -1)) ;
        }

        // Trailing dots and whitespace are removed after truncation, so "notes. " becomes "notes";
        // if nothing remains, the app folder name plus a timestamp is used. fileExt is appended as
        // given, so it must include its dot.
        String trimmedName = fileName.replaceAll("[.\\s]+$", "") ;
        return uniqueFilePath(rootPath,
                (TextUtils.isEmpty(trimmedName) ? getAppFolderName() + TimeFormats.formatFileTimestamp(new Date()) : trimmedName) + fileExt) ;
    }

    /**
     * removeExtension
     * 去除过滤后缀名
     * /sdcard/contacts/test.png => /sdcard/contacts/test
     *
     * @param filePath
     * @return
     */
    public static String removeExtension(String filePath) {

        // Null gives "", and a path with no dot also gives "", not the path unchanged.
        if(filePath == null)
            return "" ;

        int intv = filePath.lastIndexOf(".") ;
        if(intv < 0)
            return "" ;

        return filePath.substring(0, intv) ;
    }

    /**
     * Opens the URI through the app context's ContentResolver and copies it with the 32 KB
     * copyStream; both streams are closed in finally. The target's parent must exist, and the
     * result is true or an exception.
     */
    public static boolean copyUriToFile(Uri sourceUri, String destFile) throws IOException {

        Context context = MakerHub.getAppContext() ;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(sourceUri);
            outputStream = new FileOutputStream(destFile);

            copyStream(inputStream, outputStream);

        } finally {
            if(inputStream != null) {
                inputStream.close();
            }

            if(outputStream != null) {
                outputStream.close();
            }
        }

        return true;
    }

    public static String getAppDataDir(){
        // Root of most resource folders below: effects, CommonRes, AETemplates, particles and
        // others are created inside it.
        return getStorageRootDir(false);
    }

    public static String getSharedFolderName(){
        return "hae_shared" ;
    }

    /**
     * On Android R and later, the result is the app's external files dir when privacy is allowed,
     * otherwise its internal files dir. All callers fall back to internal storage when the
     * external dir is missing. Earlier versions use storage root/app name, created
     * through joinPath.
     */
    public static String getStorageRootDir(boolean isCacheDir){

        Context context = MakerHub.getAppContext() ;
        // Storage outside the app's internal folder is used only when AppSetting.isGooglePlay() is
        // true or the privacy setup is complete; the same test recurs in several getters below.
        boolean isLegal = AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk() ;

        if (AppUtils.isROrLater()) {

            File dir = null ;
            if(isLegal){
                dir = context.getExternalFilesDir(null);
            } else{
                dir = context.getFilesDir();
            }

            // 外部文件夹不可用时，退回到内部文件夹
            if(dir == null) {
                dir = context.getFilesDir();
            }

            return dir.getAbsolutePath() ;
        }


        File dir = null ;
        if(isLegal) {
            dir = Environment.getExternalStorageDirectory();
        }else{
            dir = context.getFilesDir();
        }
        // getAbsolutePath drops the trailing separator joinPath builds in, so the result is
        // "<root>/<app name>" without a final slash.
        return FileUtils.joinPath(dir.getAbsolutePath(), AppSetting.getAppName(), true);
    }

    /**
     * copyStream()
     * 将输入流复制到给定的输出流中
     * 注意，该方法不会关闭输入流和输出流
     * @param inputStream
     * @param outputStream
     * @return
     * @throws IOException
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Uses a 32 KB buffer and no progress listener.
        return copyStream(inputStream, outputStream, null, 32 * 1024);
    }

    /**
     * copyStream()
     * 将输入流复制到给定的输出流中
     * 注意，该方法不会关闭输入流和输出流
     * @param inputStream
     * @param outputStream
     * @return
     * @throws IOException
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream, IoUtils.CopyListener progressListener, int bufferSize) throws IOException {

        // Reads until -1 and then flushes; neither stream is closed, and an out-of-space error is
        // reported before being rethrown.
        byte[] buffer = new byte[bufferSize] ;
        int readCount = 0 ;

        try {
            while ((readCount = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, readCount);
            }
            outputStream.flush();
        }catch(IOException e){

            if(isNoSpaceError(e))
                NotificationCenter.reportError("ENOSPC", "Out of disk space");

            throw e;
        }

        return true;
    }

    public static File getAppDir(String name, Context context){
        // getDir creates the private folder when needed; mkdirs is a second attempt if it still is
        // not a directory.
        File applicationDir = context.getDir(name, Context.MODE_PRIVATE);
        if(!applicationDir.isDirectory())
            applicationDir.mkdirs() ;

        return applicationDir ;
    }

    /**
     * Joins with one separator in the usual cases, so "/a/" + "b" and "/a" + "b" both give "/a/b";
     * File normalises doubled or trailing separators, so "/a/" + "/b" also ends as "/a/b". Both
     * arguments must be non-empty, since their characters are indexed. createFolder true runs
     * mkdirs when the folder is missing.
     */
    public static String joinPath(String parentDir, String fileName, boolean createFolder){
        String newPath = null ;
        File tempFile = null ;
        char lastChar = parentDir.charAt(parentDir.length() - 1) ;

        if(lastChar == File.separatorChar || fileName.charAt(0) == File.separatorChar) {
            newPath = parentDir +  fileName + File.separatorChar ;
            tempFile = new File(newPath);
            if(createFolder && !tempFile.isDirectory())
                tempFile.mkdirs() ;
            return tempFile.getAbsolutePath();
        }

        newPath = parentDir + File.separatorChar + fileName + File.separatorChar ;
        tempFile = new File(newPath) ;
        if(createFolder && !tempFile.isDirectory())
            tempFile.mkdirs() ;
        return tempFile.getAbsolutePath() ;
    }

    /**
     * 拼接文件夹路径，文件夹不存在时自动创建
     */
    public static String joinDirPath(String parentDir, String dirName){
        return joinPath(parentDir, dirName, true) ;
    }

    /**
     * Same joining rule as joinPath, but without a trailing separator and without touching the
     * disk; "/a" + "b.png" gives "/a/b.png".
     */
    public static String joinFilePath(String parentDir, String fileName){
        String newFileName = null ;
        char lastChar = parentDir.charAt(parentDir.length() - 1) ;
        if(lastChar == File.separatorChar || fileName.charAt(0) == File.separatorChar) {
            newFileName = parentDir +  fileName ;
            return new File(newFileName).getAbsolutePath() ;
        }

        newFileName = parentDir + File.separatorChar +  fileName ;
        return new File(newFileName).getAbsolutePath() ;
    }

    public static String getSharedDir() {
        String sharedFolderName = FileUtils.getSharedFolderName() ;
        // The built string is returned as is, with a doubled separator and a trailing slash such
        // as "<data root>//hae_shared/"; File treats the doubled slash as one when creating it.
        String newDir = (getAppDataDir() + File.separator) + "/" + sharedFolderName+ "/" ;
        File dir=new File(newDir);
        if(!dir.isDirectory() || !dir.exists())
        {
            dir.mkdirs() ;
        }
        return newDir ;
    }

    public static String getSharedFile(String name) {
        return joinFilePath(getSharedDir(), name) ;
    }

    /**
     * getImagesDir()
     * 获取图片缓存文件夹
     * @param context
     * @return
     */
    public static String getImagesDir(Context context) {
        // Null when there is no cache root; otherwise "images" under it is created and returned
        // without a trailing separator.
        String cacheRootDir = getCacheRootDir(context);
        if(cacheRootDir == null)
            return null ;

        String newDir = cacheRootDir + "/images/" ;
        File dir=new File(newDir);
        if(!dir.isDirectory()){
            dir.mkdirs() ;
        }

        return dir.getAbsolutePath() ;
    }

    /**
     * getFilePath()
     * 获取音频缓存文件夹
     * @param context
     * @return
     */
    public static String getFilePath(Context context) {
        // Same scheme as getImagesDir, for an "audios" folder under the cache root.
        String cacheRootDir = getCacheRootDir(context);
        if(cacheRootDir == null)
            return null ;

        String newDir = cacheRootDir + "/audios/" ;
        File dir=new File(newDir);
        if(!dir.isDirectory()){
            dir.mkdirs() ;
        }

        return dir.getAbsolutePath() ;
    }

    public static String getWorkspacesDir(Context context) {
        // Always under the external storage root, whatever the privacy setting, and joinPath
        // creates the folder; the parent is named after the app name.
        String newDir = (Environment.getExternalStorageDirectory() + File.separator) + AppSetting.getAppName()  + File.separator ;
        String dir = FileUtils.joinPath(newDir, "workspaces", true);
        return new File(dir).getAbsolutePath();
    }

    public static String getWorkspacesDirNoCreate(Context context) {
        // Same shape but with the fixed works folder instead of the app name, and createFolder
        // false, so nothing is created.
        String newDir = (Environment.getExternalStorageDirectory() + File.separator) + "HanHan_AEWorks"  + File.separator ;
        String dir = FileUtils.joinPath(newDir, "workspaces", false);
        return dir;
    }

    /**
     * On R and later the result is a "Fonts" folder inside the external or internal files folder,
     * created by joinDirPath. Earlier versions use a "Fonts" folder at the storage root when
     * privacy is complete and write permission is granted, else the external files folder itself;
     * those paths end with a separator.
     */
    public static String getFontsDir(Context context) {

        String newDir = null ;
        File dir = null ;

        if (AppUtils.isROrLater()) {

            boolean isLegal = AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk() ;

            File parentDir = null ;
            if(isLegal){
                parentDir = context.getExternalFilesDir(null);
            }else{
                parentDir = context.getFilesDir();
            }

            newDir = (parentDir + File.separator) ;
            return joinDirPath(newDir, "Fonts") ;
        }

       if(AppSetting.getInstance().isPrivacyConfigOk() && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
           newDir = (Environment.getExternalStorageDirectory() + File.separator) + "Fonts"  + File.separator ;

       }else{
           newDir = (context.getExternalFilesDir(null) + File.separator) ;

       }
        dir=new File(newDir);

        if(!dir.isDirectory() || !dir.exists())
        {
            dir.mkdirs() ;
        }
        return newDir ;
    }

    /**
     * 将路径下的文件复制到字体文件夹下，复制失败时返回原始路径
     * @param currentFontPath 当前字体的路径
     * @return 新的字体路径，copy成功就返回新的路径，不成功就返回之前的路径
     */
    public static String moveToFontsDir(String currentFontPath){
        if(currentFontPath == null)
            return null ;

        String fontsDir = getFontsDir(MakerHub.getAppContext()) ;
        // A font already inside the fonts folder, judged by a text prefix test, is returned
        // unchanged.
        if(currentFontPath.startsWith(fontsDir)){
            AppLogger.error("FileUtils", "current font path not need to move ,path:%s", currentFontPath);
            return currentFontPath ;
        }

        String newFontPath = joinFilePath(fontsDir, getFileNameFromPath(currentFontPath)) ;

        AppLogger.error("FileUtils", "move font path:%s to :%s", currentFontPath, newFontPath);

        try {
            // Copies rather than moves, so the original stays; on failure the old path is
            // returned, so callers always get a path that existed.
            copyFile(currentFontPath, newFontPath);
        }catch (Exception e){
            AppLogger.error("FileUtils", e);
            return currentFontPath ;
        }

        return newFontPath ;
    }

    /**
     * getTempsDir()
     * 获取临时文件夹
     * @param context
     * @return
     */
    public static String getTempsDir(Context context) {

        // A "temps" folder under the memoised cache root, created by joinDirPath.
        return joinDirPath(getCacheRootDir(context), "temps") ;
    }

    public static String getBaseCacheDir(Context context){
        return getCacheRootDir(context) ;
    }

    public static String getCacheRootDir(Context context){
        // Goes through getCachedDataDir, so every cache-rooted getter shares the memoised
        // cachePath.
        return FileUtils.getCachedDataDir(context) ;
    }

    /**
     * createNewImagePath
     * 在保存文件夹中生成以当前时间命名的png文件路径
     *
     * @param
     * @return
     */
    public static String newImageFilePath(Context context) {

        // The name is only a timestamp plus ".png" and is not checked on disk, so two calls that
        // get the same timestamp string return the same path.
        String cacheFolder = FileUtils.getSaveDir(context);
        String curtTime = TimeFormats.formatFileTimestamp(new Date());
        String imgFilePath = FileUtils.joinFilePath(cacheFolder, curtTime + ".png");

        return imgFilePath;
    }

    public static long getPathSize(String dirPath) {


        return getFolderSize(new File(dirPath)) ;
    }

    /**
     * Sums folder sizes from getDefaultCacheDirs, skipping null entries and folders inside another
     * listed folder, so nested cache folders are not counted twice.
     */
    public static long getCacheTotalSize() {

        long cacheSize = 0 ;
        List<String> allDirs = getDefaultCacheDirs() ;
        for(int i = 0; i < allDirs.size(); i++) {
            String dir = allDirs.get(i);
            if(dir == null || isCoveredByOtherDir(allDirs, i))
                continue;
            cacheSize += getPathSize(dir);
        }
        return cacheSize ;
    }

    /**
     * An entry is covered when another entry is its parent folder, or names the same folder and
     * comes earlier, so exactly one of several duplicates is counted. For [/c, /c/images, /c] only
     * index 0 counts. The separator is appended before startsWith so "/cache2" is not taken as
     * inside "/cache".
     */
    private static boolean isCoveredByOtherDir(List<String> dirs, int index) {
        String path = new File(dirs.get(index)).getAbsolutePath();
        for(int j = 0; j < dirs.size(); j++) {
            if(j == index || dirs.get(j) == null)
                continue;
            String other = new File(dirs.get(j)).getAbsolutePath();
            if(other.equals(path) ? j < index : path.startsWith(other + File.separator))
                return true;
        }
        return false;
    }


    public static void requestStoragePermission(Activity activity) {

        // Asks for read and write together with request code 1, only when write is not granted and
        // no rationale is due; when a rationale is due, nothing happens.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("myAppName", "permission:WRITE_EXTERNAL_STORAGE: NOT granted!");
            if (PermissionCompat.shouldShowRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            }
            else{

                String[] strArray = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE} ;
                final int mPermReqCode = 1;
                requestStoragePermissions(activity, strArray, mPermReqCode);
            }
        }
    }

    public static void requestStoragePermissions(Activity activity, String[] stringArray, int requestCode){
        // ActivityWithPermission records the requested permissions before the system request is
        // made.
        if(activity instanceof ActivityWithPermission){
            ((ActivityWithPermission) activity).recordPermissions(stringArray);
        }
        PermissionCompat.requestPermissions(activity, stringArray, requestCode);
    }

    /**
     * Returns 2 when the path already exists (file or folder), 1 when mkdirs created it, and 0 on
     * failure. The permission request is asynchronous, so the folder is created right away, before
     * any answer arrives.
     */
    public static int createFolderWithLog(String dirPath, Activity activity) {

        Log.d("myAppName", "External storage is not read only or unavailable");

        // Request external storage permission before creating dir
        requestStoragePermission(activity);

        // Create the dir if not exist
        File dir=new File(dirPath);
        if(dir.exists())
        {
            Log.d("myAppName", "folder exist:"+dir.toString());
            return 2 ;
        }

        try {
            if (!dir.mkdirs()) {
                Log.d("myAppName", "creat folder fails:" + dir.toString());
                return 0 ;
            }
            else
            {
                Log.d("myAppName", "folder created:"+dir.toString());
                return 1 ;
            }

        }catch(Exception e){
            e.printStackTrace() ;
        }

        return 0 ;

    }


    public static String getModelsDir(){
       // Lives under the cache root, while getAppModelsDir below uses the data root; they are two
       // different folders.
       String newDir = joinDirPath(getCacheRootDir(MakerHub.getAppContext()), "models") ;
        return newDir ;
    }

    public static String getAppModelsDir(){
        return joinDirPath(getAppDataDir(), "models") ;
    }

    public static String getEffectsDir(){
        String dir = FileUtils.joinDirPath(FileUtils.getAppDataDir(), "effects") ;
        return dir ;
    }

    public static String getCommonResDir(){
        String dir = FileUtils.joinDirPath(FileUtils.getAppDataDir(), "CommonRes") ;
        return dir ;
    }


    public static String getAeTemplatesDir(){
        String dir = FileUtils.joinDirPath(FileUtils.getAppDataDir(), "AETemplates") ;
        return dir ;
    }

    /**
     * 获取模板上传文件夹
     * @return
     */
    public static String getUploadDir() {
        // An "upload" folder inside AETemplates, created on each call when missing.
        String newDir = joinDirPath(getAeTemplatesDir() , "upload") ;
        return newDir ;
    }

    /**
     * 获取预设上传文件夹
     * @return
     */
    public static String getUploadResDir(String resType) {
        String newDir = joinDirPath(getCommonResDir() , "upload_" + resType) ;
        return newDir ;
    }

    public static String getUploadInfoDir(){
        // Lives in the private "datas" folder from getDir, not under the storage root.
        return joinDirPath(getDatasDir(), "uploadinfos") ;
    }

    public static String getDownloadResDir(String resType) {
        String newDir = joinDirPath(getCommonResDir() , "download_" + resType) ;
        return newDir ;
    }

    public static String getAeTemplatesDownloadDir(){
        String dir = FileUtils.joinDirPath(getAeTemplatesDir(), "download") ;
        return dir ;
    }

    public static String getDatasDir(){
        // Context.getDir gives a folder in the app's private data, which is created when missing.
        return getAppDir("datas", MakerHub.getAppContext()).getAbsolutePath() ;
    }

    public static String getOnetimeCacheDir(){
        return joinDirPath(getDatasDir(), "onetimecache") ;
    }

    public static String getTransitionsDir(){
        // The folder name is used on disk exactly as spelled here.
        String dir = joinDirPath(getAppDataDir(), "transtions");
        return dir ;
    }

    public static String getLogsDir(){
        // A "logs" folder under the storage root, created when missing.
        String dir = joinDirPath(getStorageRootDir(true), "logs") ;
        return dir ;
    }

    public static String getParticlesDir(){
        String dir = joinDirPath(getAppDataDir(), "particles");
        return dir ;
    }

    public static String getIblsDir(){
        return joinDirPath(getAppDataDir(), "ibls") ;
    }

    public static String getSvgsDir(){
        return joinDirPath(getAppDataDir(), "svgs") ;
    }

    public static String getCacheSubDir(String name){
        return joinDirPath(getCacheDirPath(MakerHub.getAppContext()), name) ;
    }

    public static void ensureDirectoryPath(String dirPath) throws CreateDirectoryException {
        File verifyFile = new File(dirPath);
        ensureDirectory(verifyFile);
    }

    /**
     * A plain file at the path is deleted and replaced by a folder; if that delete fails, the
     * CreateDirectoryException carries a FileDeleteException as cause. mkdirs can fail because
     * another thread created the folder, hence the isDirectory recheck.
     */
    public static void ensureDirectory(File dirFile) throws CreateDirectoryException {

        if(dirFile.exists()){
            if(dirFile.isDirectory())
                return ;

            if(!dirFile.delete())
                throw new CreateDirectoryException(dirFile.getAbsolutePath(), new FileDeleteException(dirFile.getAbsolutePath())) ;
        }

        if(!dirFile.mkdirs() && !dirFile.isDirectory()){
            throw new CreateDirectoryException(dirFile.getAbsolutePath());
        }
    }

    /**
     * 递归列出输入文件夹下的所有文件，输入不是文件夹时返回空列表
     *
     * @param
     * @return
     */
    public static List<File> listFilesRecursively(String srcPath) {

        // Unreadable entries are treated like folders and recursed into; for an unreadable plain
        // file that returns an empty list, so such files are left out. Order follows listFiles at
        // each level.
        File srcFile = new File(srcPath) ;

        if (!srcFile.isDirectory()) {
            return new ArrayList<>();
        }

        File[] files = srcFile.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }

        List<File> fileArray = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory() || !f.canRead()) {

                List<File> subList = listFilesRecursively(f.getAbsolutePath()) ;
                if(subList != null){
                    fileArray.addAll(subList);
                }

                continue;
            }

            fileArray.add(f);
        }

        return fileArray;
    }

    /**
     * Chooses the movies folder for exactly ".mp4" and the pictures folder otherwise. With
     * preferName the path is built and returned without any existence check; otherwise the name is
     * the app folder name plus a random MD5 or a timestamp, with "_0", "_1" and so on added after
     * clashes.
     */
    public static String createUniqueMediaFile(String preferName, String fileExt, boolean randomName, Context context) throws Exception {

        String baseDir = null ;
        // The test runs before the dot is added, so "mp4" without a dot goes to the pictures
        // folder.
        if(TextUtils.equals(fileExt, ".mp4")){
            baseDir = getMoviesDir() ;
        }else{
            baseDir = getPicturesDir() ;
        }

        if(TextUtils.isEmpty(baseDir))
            throw new Exception("Failed to get image cache dir") ;

        boolean preferNameExist = preferName != null ;

        if(fileExt != null && !fileExt.startsWith(".")){
            fileExt = "." + fileExt ;
        }

        if(!baseDir.endsWith(File.separator)){
            baseDir += File.separator ;
        }

        if(preferNameExist){
            String fullPath = baseDir + preferName ;
            if(fileExt != null){
                fullPath += fileExt ;
            }
            return fullPath ;
        }

        String diff = null ;
        int n = 0 ;

        while(true){

            try {

                String uniqueId = "" ;
                if(randomName){
                    uniqueId = Md5Utils.generateRandomUuidMd5().toLowerCase();
                }else{
                    uniqueId = TimeFormats.formatFileTimestamp(new Date());
                }

                String checkPath = getAppFolderName() + uniqueId ;
                String checkFullPath = baseDir + checkPath ;

                // Trace: the first try is "<app>ID1.png"; if taken, diff becomes "_0" and the next
                // try, with a fresh ID, is "<app>ID2_0.png", then "_1", and so on.
                if(diff != null) {
                    checkFullPath += (diff + fileExt);
                }else if(fileExt != null)
                {
                    checkFullPath += (fileExt);
                }

                if(!isReadableFile(checkFullPath)) {
                    return checkFullPath;
                }

                diff = String.format("_%d", n) ;

            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // n is checked after each miss, so null comes back after 1001 attempts.
            if(n >= 1000){
                return null ;
            }
            n++ ;
        }
    }

    /**
     * An extension in the URI string wins, lower-cased and stripped of the app suffixes by
     * getFileExt. Otherwise a content URI is resolved through its MIME type by MimeTypeMap, which
     * can return null, and other schemes through the extension in their path. The result has no
     * leading dot.
     */
    public static String getFileExtension(Context context, Uri uri) {

        String uriPath = uri.toString() ;

        String ext = getFileExt(uriPath) ;
        if(!TextUtils.isEmpty(ext)) {
            AppLogger.error("FileUtils", "use local path ext:%s for uri:%s", ext, uriPath);
            return ext;
        }

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cR = context.getContentResolver();
            String mime = cR.getType(uri);
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

        } else {

            File file = new File(uri.getPath());
            String uriPathFile = Uri.fromFile(file).toString();
            return MimeTypeMap.getFileExtensionFromUrl(uriPathFile);
        }
    }

    /**
     * moveToCacheDir()
     * 将文件复制到图片缓存文件夹，一般用来处理新选择的文件，比如原始路径如下：
     * /sdcard/abc/test.png，
     * 则复制之后的路径则会变成
     * /sdcard/defaultStyle/cache/images/test.png;
     *
     * @param srcFilePath
     * @return 返回复制后的新路径，失败时返回原始路径
     */
    public static String moveToCacheDir(String srcFilePath, Context context) throws Exception {
        // Copies rather than moves, so the source stays. Sources already inside the images folder,
        // missing sources, or too little free space give back the original path. An existing cache
        // file with the same last path component is overwritten.
        String imageDirPath = FileUtils.getImagesDir(context);
        // The check is a substring test, so a source path containing the images folder anywhere is
        // left where it is.
        if(srcFilePath != null && !srcFilePath.contains(imageDirPath)) {
            File srcFile = new File(srcFilePath);
            // Free space on the images folder's volume must exceed the source size strictly.
            if(new File(imageDirPath).getFreeSpace() > srcFile.length()) {
                // imageDirPath from getImagesDir has no trailing separator, so one is inserted
                // between the folder name and the file name.
                String destFilePath = imageDirPath + File.separator + UrlUtils.lastPathComponent(srcFilePath);
                File destFile = new File(destFilePath);
                if (srcFile.exists()) {
                    FileUtils.copyFileFast(srcFile, destFile);
                    if (destFile.exists()) {
                        return destFilePath;
                    } else {
                        return srcFilePath;
                    }
                } else {
                    return srcFilePath;
                }
            }else{
                return srcFilePath ;
            }
        } else {
            return srcFilePath;
        }
    }

    /**
     * Matches exact lower-case types only; "jpg" and "jpeg" both map to "image/jpg", and unknown
     * or upper-case input gives "".
     */
    public static String getImageMimeType(String imageType){
        if(imageType == null)
            return "" ;

        if(imageType.equals("gif")){
            return "image/gif" ;
        }else if(imageType.equals("jpg") || imageType.equals("jpeg")){
            return "image/jpg";
        }else if(imageType.equals("png")){
            return "image/png" ;
        }

        return "" ;
    }

    /**
     * Creates a new subfolder with a random lower-case MD5 name inside the images cache folder;
     * the separator added here is absorbed by joinPath.
     */
    public static String getLowerCaseImageDir(Context context) {
        String imagesDir = getImagesDir(context);
        if(!imagesDir.endsWith(File.separator)){
            imagesDir += File.separator ;
        }
        return FileUtils.joinDirPath(imagesDir, Md5Utils.generateRandomUuidMd5().toLowerCase());
    }

    /**
     * Picks B, KB, MB or GB at the 1024, 1048576 and 1073741824 thresholds with two decimals from
     * "#.00": 1536 gives "1.50KB" and 500 gives "500.00B". DecimalFormat uses the default locale,
     * so the decimal mark can be a comma.
     */
    public static String formatBytes(long bytes){
        String size = "";
        DecimalFormat df = new DecimalFormat("#.00");
        if(bytes == 0){
            size = "0B";
        }else if(bytes < 1024){
            size=df.format((double)bytes)+"B";
        }else if(bytes < 1048576){
            size = df.format((double)bytes/1024)+"KB" ;
        }else if(bytes < 1073741824) {
            size = df.format((double)bytes/1048576)+"MB" ;
        }else {
            size=df.format((double)bytes/1073741824)+"GB";
        }

        return size ;
    }

    public static void downloadFile(String assetsPath, String filePath) throws IOException {

        try(InputStream inputStream = com.nostra13.universalimageloader.core.download.a_2.c(assetsPath, null);
            FileOutputStream fileOutputStream = new FileOutputStream(filePath)){

            // Both resources from the try header are closed in reverse order after the copy,
            // including on failure.
            FileUtils.copyStream(inputStream, fileOutputStream) ;
        }
    }

    /**
     * Double-checked memo: a fast unsynchronised check, then the same check under cacheLock before
     * resolving. Without privacy consent the internal cache folder is returned and not stored, so
     * later consent takes effect on the next call. Otherwise the external cache folder is stored,
     * falling back to the internal cache when it is missing.
     */
    public static String getCachedDataDir(Context context) {

        try {
            // A stored path that is no longer readable and writable is dropped and resolved again.
            if(cachePath != null) {
                File cacheFile = new File(cachePath) ;
                if(cacheFile.canRead() && cacheFile.canWrite())
                    return cachePath ;

                cachePath = null ;
            }

            synchronized (cacheLock) {
                // Check again to make sure we didn't get raced
                if(cachePath != null) {
                    File cacheFile = new File(cachePath) ;
                    if(cacheFile.canRead() && cacheFile.canWrite())
                        return cachePath ;

                    cachePath = null ;
                }

                boolean isPrivacyOk = AppSetting.isGooglePlay()
                        || AppSetting.getInstance().isPrivacyConfigOk() ;

                if(!isPrivacyOk){
                    return getCacheDirPath(context);
                }

                // DEFENSIVE: This can return null on some devices if they're using
                // something other than the primary storage device.
                File externalDir = context.getExternalCacheDir();
                if (externalDir != null) {
                    cachePath = externalDir.getPath();
                }

                if(TextUtils.isEmpty(cachePath)){
                    cachePath = getCacheDirPath(context);
                }

                return cachePath ;
            }
        }catch(Exception e){
            AppLogger.error("FileUtils", e) ;
        }

        // After any exception the internal cache folder is stored and returned.
        cachePath = getCacheDirPath(context);

        return cachePath ;
    }

    public static String getCacheDirPath(Context context) {

        File cacheDir = context.getCacheDir() ;
        // Null when the context reports no cache folder.
        return cacheDir != null ? cacheDir.getAbsolutePath() : null ;
    }

    public static String getExternalCacheFile(Context context){

        // Null when CacheDirs returns no folder; getDefaultCacheDirs checks for that before adding
        // it.
        File externalFilesDir = CacheDirs.getCacheDirectory(context);
        if(externalFilesDir != null)
            return externalFilesDir.getAbsolutePath();

        return null ;

    }

    /**
     * Sums file lengths at every depth; a plain file gives its own length and null gives 0. A
     * folder that cannot be listed counts as 0.
     */
    public static long getFolderSize(File folder) {
        if(folder == null){
            return 0;
        }
        if(folder.isFile()) {
            return folder.length();
        }
        File[] files = folder.listFiles();
        long folderSize = 0;
        if(files != null&&files.length > 0) {
            for(File file: files) {
                if(file.isFile()) {
                    folderSize+= file.length();
                }else{
                    folderSize+= getFolderSize(file);
                }
            }
        }
        return folderSize;
    }

    /**
     * Appends the marker at most once: "a.mp4" becomes "a.mp4_ae#ext", and a second call leaves it
     * as is; null or empty input is returned unchanged.
     */
    public static String addAeExt(String fileUri){

        if(TextUtils.isEmpty(fileUri) || fileUri.endsWith("_ae#ext"))
            return fileUri ;

        return fileUri + "_ae#ext" ;
    }

    public static String stripAeExt(String fileUri){

        if(TextUtils.isEmpty(fileUri) || !fileUri.endsWith("_ae#ext"))
            return fileUri ;

        // 7 is the length of "_ae#ext", so "a.mp4_ae#ext" becomes "a.mp4".
        return fileUri.substring(0, fileUri.length() - 7) ;
    }

    /**
     * Renames the file on disk to carry the marker. An already-marked path is returned without
     * checking the file; a missing file throws IOException, and renameFileTo deletes any file
     * already at the target first.
     */
    public static String renameWithAeExt(String originalPath) throws IOException {
        if(TextUtils.isEmpty(originalPath) || originalPath.endsWith("_ae#ext"))
        {
            return originalPath ;
        }

        if(!isReadableFile(originalPath))
            throw new IOException("file not exist on rename:" + originalPath) ;

        String destPath = originalPath + "_ae#ext" ;
        renameFileTo(originalPath, destPath);

        return destPath ;
    }

    public static void addToGallery(Context context, String filePath) {

        if(AppUtils.isQOrAbove()){

            ThreadPools.submitNonNetwork(new Runnable() {
                @Override
                public void run() {

                    String mediaType = null ;

                    String fileType = FileUtils.getFileExt(filePath);
                    if(TextUtils.equals(fileType, "webp"))
                        mediaType = "image/webp" ;
                    else if(TextUtils.equals(fileType, "gif"))
                        mediaType = "image/gif" ;
                    else if(TextUtils.equals(fileType, "mp4"))
                        mediaType = "video/mp4" ;
                    else if(TextUtils.equals(fileType, "png"))
                        mediaType = "image/png" ;
                    else if(TextUtils.equals(fileType, "jpg") || TextUtils.equals(fileType, "jpeg"))
                        mediaType = "image/jpg" ;
                    else
                        mediaType = "image/*" ;

                    Uri imageCollection = null;

                    ContentValues contentValues = new ContentValues();
                    String fileName = FileUtils.getFileNameFromPath(filePath);
                    if (!TextUtils.equals(fileType, "mp4")) {

                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mediaType);
                        contentValues.put(MediaStore.MediaColumns.TITLE, fileName);

                        imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getAppFolderName());

                    } else {

                        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.Video.Media.MIME_TYPE, mediaType);
                        contentValues.put(MediaStore.Video.Media.TITLE, fileName);

                        imageCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + getAppFolderName());

                    }

                    // The resolver comes from MakerHub.getContext(); the context argument is only
                    // used on the older branch.
                    ContentResolver resolver = MakerHub.getContext().getContentResolver();
                    // insert may return null, in which case nothing is written and no error is
                    // raised; a row that was inserted stays even if the copy then fails.
                    Uri newUri = resolver.insert(imageCollection, contentValues);

                    OutputStream outputStream = null;
                    try {
                        if(newUri != null)
                            outputStream = resolver.openOutputStream(newUri);

                        if(outputStream != null) {
                            // The source stream closes with its try; copy errors are logged, and
                            // the MediaStore stream is closed in finally.
                            try (InputStream inputStream = new FileInputStream(filePath)) {

                                copyStream(inputStream, outputStream);
                            }
                        }

                    }catch (IOException e){
                        AppLogger.error("FileUtils", e);
                    }
                    finally {

                        if(outputStream != null){
                            try {
                                outputStream.close();
                            }catch (IOException e){
                                AppLogger.error("FileUtils", e);
                            }
                        }
                    }
                }
            });

        }else {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        }
    }

    public static String getPubsDir(Context context) {
        String cacheRootDir = getCacheRootDir(context);
        // A "pubs" folder under the memoised cache root, created by joinDirPath.
        return joinDirPath(cacheRootDir, "pubs") ;
    }

    public static String getUilImagesDir(Context context) {
        String cacheRootDir = getCacheRootDir(context);
        if(cacheRootDir == null)
            return null ;

        String newDir = cacheRootDir + "/uil-images/" ;
        File dir=new File(newDir);
        if(!dir.isDirectory()){
            dir.mkdirs() ;
        }

        return dir.getAbsolutePath() ;
    }

    /**
     * Two app names map to their own string resources; any other name, or none, uses
     * R.string.savelocation.
     */
    public static String getSaveLocationName(Context context){
        String addLocationName = AppSetting.getAppName();
        if(addLocationName!=null){
            if(addLocationName.equals("snapgify")){
                String savelocation = context.getResources().getString(R.string.snapgify_savelocation);
                return savelocation;
            }
            if(addLocationName.equals("VideoAE")) {
                String savelocation = context.getResources().getString(R.string.videoae_savelocation);
                return savelocation;
            }
        }
        String savelocation = context.getResources().getString(R.string.savelocation);
        return savelocation;
    }

    /**
     * On R and later the save folder is inside the external or internal files folder, created by
     * joinDirPath. Earlier, with privacy complete and write permission, the folder stored under
     * "k_savedir" is reused if it still exists, else "<storage root>//<location>/" is stored;
     * otherwise the internal or external files folder is used.
     */
    public static String getSaveDir(Context context){

        if (AppUtils.isROrLater()) {


            boolean isLegal =  AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk()  ;

            File parentDir = null ;
            if(isLegal){
                parentDir = context.getExternalFilesDir(null);
            }else{
                parentDir = context.getFilesDir();
            }


            String newDir = parentDir + File.separator;
            String saveLocationName = getSaveLocationName(context);
            newDir = FileUtils.joinDirPath(newDir, saveLocationName);

            return newDir ;
        }

        String newDir = null ;

        if(AppSetting.getInstance().isPrivacyConfigOk()
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A stored path that no longer exists as a folder is ignored and replaced with a
            // freshly built one.
            String saveDir = AppSetting.getInstance().getString("k_savedir");

            if (!TextUtils.isEmpty(saveDir) && isDirectoryPath(saveDir))
                return saveDir;

            String addLocationName = getSaveLocationName(context);

            newDir = Environment.getExternalStorageDirectory() + File.separator + "/" + addLocationName + "/";

            // The path is stored before mkdirs runs below; if creation fails, the next call
            // rejects it through isDirectoryPath and builds it again.
            AppSetting.getInstance().setString("k_savedir", newDir);
        }else if(!AppSetting.isGooglePlay() && !AppSetting.getInstance().isPrivacyConfigOk()){
            newDir = context.getFilesDir() + File.separator ;
        }else{
            newDir = context.getExternalFilesDir(null) + File.separator ;
        }

        File dir=new File(newDir);

        if(!dir.isDirectory() || !dir.exists())
        {
            dir.mkdirs() ;
        }
        return newDir ;
    }

    public static String getPicturesDir(){
        if(AppUtils.isROrLater()){

            // On R and later the current activity from MakerHub is the context, so it must be
            // non-null at that point.
            return getSaveDir(MakerHub.getActivity()) ;
        }

        // Before R the public Pictures folder is returned without being created, unlike
        // getMoviesDir.
        String newDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        return newDir ;
    }

    public static String getMoviesDir(){

        if(AppUtils.isROrLater()){
            return getSaveDir(MakerHub.getActivity()) ;
        }

        File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String newDir = dirFile.getAbsolutePath();
        if(!dirFile.isDirectory()){
            dirFile.mkdirs() ;
        }

        return newDir ;
    }

    /**
     * 获取workspaces2目录
     * @param context
     * @return
     */
    public static String getWorkspaces2Dir(Context context) {
        // workspaces2 sits inside the workspace root and is created when missing.
        String newDir = joinDirPath(getWorkspaceRootDir(), "workspaces2") ;

        File dir=new File(newDir);
        if(!dir.isDirectory()){
            dir.mkdirs() ;
        }

        return dir.getAbsolutePath() ;
    }

    public static String getLocalAeTemplatesDir(){
        if(AppUtils.isROrLater()){
            // On R and later templates live in the workspace root, which is inside the app's own
            // files folder.
            String rootDir = joinDirPath(getWorkspaceRootDir(), "aetemplates") ;
            AppLogger.error("FileUtils", "android 11,workspace aeproject root dir:%s", rootDir);
            return rootDir ;
        }

        boolean isLegal =  AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk() ;
        if(!isLegal){
            // Without privacy consent the folder sits under the internal files folder, otherwise
            // under the external storage root; both branches create it.
            String newDir = (MakerHub.getAppContext().getFilesDir() + File.separator) + "HanHan_AEWorks"  + File.separator ;
            String dir = FileUtils.joinPath(newDir, "aetemplates", true);

            File dirFile = new File(dir) ;
            if(!dirFile.isDirectory()){
                dirFile.mkdirs();
            }

            return dirFile.getAbsolutePath();
        }

        String newDir = (Environment.getExternalStorageDirectory() + File.separator) + "HanHan_AEWorks"  + File.separator ;
        String dir = FileUtils.joinPath(newDir, "aetemplates", true);

        File dirFile = new File(dir) ;
        if(!dirFile.isDirectory()){
            dirFile.mkdirs();
        }

        return dirFile.getAbsolutePath();
    }

    /**
     * On R and later the works folder is created inside the internal files folder without privacy
     * consent, or inside the external files folder, which must then be available. Earlier versions
     * use getWorkspaceRootDirLegacy.
     */
    public static String getWorkspaceRootDir() {
        if(AppUtils.isROrLater()) {

            boolean isLegal =  AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk() ;

            if(!isLegal){
                String newDir = joinDirPath(MakerHub.getAppContext().getFilesDir().getAbsolutePath(), "HanHan_AEWorks") ;
                AppLogger.error("FileUtils", "android 11,privacy is disallowed,workspace root dir:%s", newDir);
                return newDir ;
            }

            String newDir  = joinDirPath(MakerHub.getAppContext().getExternalFilesDir(null).getAbsolutePath(), "HanHan_AEWorks") ;
            AppLogger.error("FileUtils", "android 11,workspace root dir:%s", newDir);
            return newDir ;
        }

        return getWorkspaceRootDirLegacy() ;
    }

    /**
     * Only builds the path, ending in a separator, and does not create the folder.
     */
    public static String getWorkspaceRootDirLegacy() {


        boolean isLegal =  AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk() ;
        if(!isLegal){
            String newDir = (MakerHub.getAppContext().getFilesDir() + File.separator) + "HanHan_AEWorks"  + File.separator ;
            return newDir ;
        }

        String newDir = (Environment.getExternalStorageDirectory() + File.separator) + "HanHan_AEWorks"  + File.separator ;
        return newDir ;
    }

    /**
     * Names are timestamps in the images cache folder; clashes add "_0", "_1" and so on, each
     * attempt taking a fresh timestamp. After 101 attempts, when n reaches 100, null is returned.
     */
    public static String createUniqueImagePath(String fileExt, Context context){

        String baseDir = getImagesDir(context);

        if(fileExt != null && !fileExt.startsWith(".")){
            fileExt = "." + fileExt ;
        }

        if(!baseDir.endsWith(File.separator)){
            baseDir += File.separator ;
        }

        String diff = null ;
        int n = 0 ;

        while(true){

            String checkFullPath = baseDir + TimeFormats.formatFileTimestamp(new Date()) ;

            if(diff != null) {
                checkFullPath += (diff + fileExt);
            }else if(fileExt != null)
            {
                checkFullPath += (fileExt);
            }

            if(!isReadableFile(checkFullPath)) {
                return checkFullPath;
            }

            diff = String.format("_%d", n) ;

            if(n >= 100){
                return null ;
            }
            n++ ;
        }
    }

    /**
     * 在图片缓存文件夹中生成文件路径，未指定文件名时使用随机名称
     */
    public static String createImageCachePath(String fileName, Context context) throws Exception {
        // A given fileName is returned at once, even if that file exists. Without one, a random
        // lower-case MD5 name is drawn up to 5 times, and null comes back if all 5 exist.
        String imagesDir = getImagesDir(context);
        if(TextUtils.isEmpty(imagesDir))
            throw new Exception("Failed to get image cache dir") ;

        boolean hasFileName = fileName != null ;
        int retryCount = 5 ;

        // continue inside a do-while jumps to the while condition, so each redraw still uses up
        // one of the 5 attempts.
        do {
            try {
                if(!hasFileName)
                    fileName = Md5Utils.generateRandomUuidMd5().toLowerCase();

                if(!imagesDir.endsWith(File.separator)){
                    imagesDir += File.separator ;
                }

                String filePath = imagesDir + fileName ;
                // 随机名称已存在时重新生成
                if(!hasFileName && new File(filePath).exists())
                    continue ;

                return filePath ;
            }catch (Exception e){
                e.printStackTrace();
            }
        } while(--retryCount > 0) ;

        return null ;
    }

    /**
     * 移动文件到指定的路径
     * @param srcPath 修改路径
     * @param dstPath 目标路径
     * @throws RenameException
     */
    public static void renameFileTo(String srcPath, String dstPath) throws RenameException{

        File src = new File(srcPath) ;
        File dst = new File(dstPath) ;

        // Builds File objects and defers to renameFile, so the same exceptions apply.
        renameFile(src, dst);
    }

    /**
     * 移动文件到指定的路径
     * @param src 修改路径
     * @param dst 目标路径
     * @throws RenameException
     */
    public static void renameFile(File src, File dst) throws RenameException{

        // checkNotNull throws NullPointerException with the given message before anything is
        // deleted.
        Preconditions.checkNotNull(src, "Source is null");
        Preconditions.checkNotNull(dst, "target is null") ;

        //先将目标路径删除掉~
        dst.delete() ;

        // The target was deleted first so renameTo can take its place; File.renameTo's behaviour
        // with an existing target differs between platforms.
        if(!src.renameTo(dst)) {

            IOException io = null ;
            // Try to give more information about why the move failed.
            if (!dst.exists()) {
                // Picks the cause: a target that still exists gives FileDeleteException, a missing
                // source folder ParentDirNotFoundException, a missing source
                // FileNotFoundException; otherwise the cause is null.
                if(!src.getParentFile().exists()) {
                    io = new ParentDirNotFoundException(src.getAbsolutePath()) ;
                } else if(!src.exists()) {
                    io = new FileNotFoundException(src.getAbsolutePath()) ;
                }
            }else{
                io = new FileDeleteException(dst.getAbsolutePath());
            }

            throw new RenameException("Unknown error renaming "
                    + src.getAbsolutePath()
                    + " to "
                    + dst.getAbsolutePath(), io
            );
        }
    }

    /**
     * 文件不存在时，将工作区内的旧路径替换为给定根路径下的对应路径
     * @param filePath
     * @param headerText
     * @return
     */
    public static String resolveResourcePath(String filePath, String headerText){

        // Only paths that are not readable files are rewritten. "/old/workspaces/p1/medias/a.png"
        // with headerText "/new/p1" becomes "/new/p1/medias/a.png"; a "/workspaces2/" path is
        // rebased from its "/res/" part the same way. Other paths come back unchanged.
        if(!TextUtils.isEmpty(filePath) && !isReadableFile(filePath)){

            int mediaIndex = filePath.indexOf("/medias/") ;
            if(filePath.contains("/workspaces/") && mediaIndex > 0){
                filePath = FileUtils.joinFilePath(headerText, filePath.substring(mediaIndex)) ;
            }else{
                mediaIndex = filePath.indexOf("/res/");
                if(filePath.contains("/workspaces2/") && mediaIndex > 0){
                    filePath = FileUtils.joinFilePath(headerText, filePath.substring(mediaIndex));
                }
            }
        }

        return filePath ;

    }

    /**
     * 返回文件可读取的字节数
     * @param path
     * @return
     */
    public static long getAvailableSize(String path){

        try {
            if(!isReadableFile(path))
                return 0 ;

            try(FileInputStream fileInputStream = new FileInputStream(path)) {
                // For a freshly opened FileInputStream, available reports the bytes left to read,
                // which here is the whole file; a missing or unreadable path gives 0.
                return fileInputStream.available();
            }
        }catch (Exception e){
            AppLogger.error("FileUtils", e) ;
        }

        return 0 ;
    }

    /**
     * 获取文件或者文件夹大小
     */
    public static double getFileSizeInUnit(String filePath, int sizeType) {
        // Folders are summed with getDirSize and files measured with getFileAvailableSize; any
        // exception leaves 0, and the size is converted with formatFileSizeIn.
        long blockSize = 0;
        try {
            File file = new File(filePath);
            if (file.isDirectory()) {
                blockSize = getDirSize(file);
            } else {
                blockSize = getFileAvailableSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小", "获取失败!");
        }
        return formatFileSizeIn(blockSize, sizeType);
    }

    /**
     * 获取文件大小，文件不存在时会创建空文件并返回0
     */
    public static long getFileAvailableSize(File file) throws Exception {
        // A missing file is created empty as a side effect, so a size query on a wrong path leaves
        // an empty file there; createNewFile throws if its folder is missing.
        if (file.exists()) {
            int available;
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                available = fileInputStream.available();
            }
            return available;
        }
        file.createNewFile();
        Log.e("获取文件大小", "文件不存在!");
        return 0;
    }

    /**
     * 递归获取文件夹大小
     */
    public static long getDirSize(File dir) throws Exception {
        // A folder that cannot be listed leaves files null, so the loop throws; getFileSizeInUnit
        // catches that and reports 0.
        File[] files = dir.listFiles();
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            size += files[i].isDirectory() ? getDirSize(files[i]) : getFileAvailableSize(files[i]);
        }
        return size;
    }

    /**
     * 转换文件大小
     *
     * @param fileSize
     * @return
     */
    public static String formatFileSize(long fileSize) {
        // Same thresholds and "#.00" formatting as formatBytes.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileSize == 0) {
            fileSizeString = "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }


    /**
     * 转换文件大小，sizeType：1为B，2为KB，3为MB，4为GB
     *
     * @param fileS
     * @return
     */
    public static double formatFileSizeIn(long fileS, int sizeType) {
        // Rounds to two decimals by formatting and parsing back: 1536 bytes with sizeType 2 gives
        // 1.5. Any sizeType outside 1 to 4 gives 0.
        DecimalFormat df = new DecimalFormat("#.00");
        double fileSizeLong = 0;
        switch (sizeType) {
            case 1:
                fileSizeLong = Double.valueOf(df.format((double) fileS));
                break;
            case 2:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1024));
                break;
            case 3:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576));
                break;
            case 4:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824));
                break;
            default:
                break;
        }
        return fileSizeLong;
    }

    /**
     * An IOException, so callers of readFileText and writeTextToFile can handle an empty path with
     * their usual IO handling.
     */
    public static class NullFilePathException extends IOException {

        public NullFilePathException(String message){
            super(message) ;
        }

        public NullFilePathException(String message, Throwable throwable){
            super(message) ;
            initCause(throwable);
        }
    }

    /**
     * Cause attached by ensureDirectory and renameFile when a file in the way could not be
     * deleted.
     */
    public static class FileDeleteException extends IOException {
        public FileDeleteException(String message){
            super(message) ;
        }
    }

    /**
     * Extends FileNotFoundException, so handlers for missing files also catch a missing source
     * folder from renameFile.
     */
    public static class ParentDirNotFoundException extends FileNotFoundException {
        public ParentDirNotFoundException(String message){
            super(message) ;
        }
    }

    /**
     * Thrown by renameFile, with the specific reason, when known, attached as cause.
     */
    public static class RenameException extends IOException {
        public RenameException(String message){
            super(message) ;
        }

        public RenameException(String message, Throwable throwable){
            super(message) ;
            initCause(throwable);
        }
    }

    /**
     * Thrown by ensureDirectory and the unique-folder helpers when a folder cannot be created.
     */
    public static class CreateDirectoryException extends IOException {
        public CreateDirectoryException(String message){
            super(message) ;
        }

        public CreateDirectoryException(String message, Throwable throwable){
            super(message) ;
            initCause(throwable);
        }
    }

    public static class CrcException extends Exception {
        public CrcException(String message){
            // The message always starts with the fixed "crc not correct," prefix.
            super(String.format("crc not correct," + message)) ;
        }
    }

    public static void copyAssetToFile(String assetUri, String filePath) throws Exception {

        // The assets prefix is removed first, so both asset URIs and bare asset paths work; the
        // asset opens through MakerHub.getContext(), and the target's folder must exist.
        try(InputStream inputStream = openAsset(toAssetsPath(assetUri), MakerHub.getContext())){
            try(FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                copyStream(inputStream, fileOutputStream) ;
            }
        }
    }

    /**
     * 递归列出assets文件夹下的所有路径（包含子文件夹）
     */
    public static boolean listAssetFiles(String assetDir, Context context, List<String> pathList){
        try {
            // Depth-first with children before their parent: for "fx" holding "a/b.png" the list
            // gets "fx/a/b.png", then "fx/a". A plain asset lists as empty and adds nothing below
            // it; an IOException stops the walk with false, leaving earlier entries in pathList.
            String[] names = context.getAssets().list(assetDir);
            if(names.length > 0){
                for(String name : names){
                    if(!listAssetFiles(assetDir + "/" + name, context, pathList))
                        return false ;

                    pathList.add(assetDir + "/" + name);
                }
            }
            return true ;
        }catch (IOException e){
            return false ;
        }
    }

    /**
     * 返回外部存储根目录下路径所在的第一级文件夹名称，不在外部存储下时返回null
     */
    public static String getStorageTopDirName(String filePath){
        // For "<storage root>/DCIM/Camera/x.jpg" the result is "DCIM"; the root itself or a path
        // outside it gives null. The prefix test is plain text, so "<root>2/x" gives "2".
        if(TextUtils.isEmpty(filePath))
            return null ;

        String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(!filePath.startsWith(storageRoot))
            return null ;

        String relativePath = filePath.substring(storageRoot.length());
        if(relativePath.length() < 1)
            return null ;

        StringBuilder nameBuilder = new StringBuilder();
        int start = 1 ;
        char firstChar = relativePath.charAt(0);
        if(firstChar != '\\' && firstChar != '/')
            start = 0 ;

        for(int i = start ; i < relativePath.length() ; i++){
            char c = relativePath.charAt(i);
            if(c == '\\' || c == '/')
                break ;

            nameBuilder.append(c);
        }

        return nameBuilder.toString();
    }

    public static void addFileToGallery(String filePath, Context context){
        addToGallery(context, filePath) ;
    }


    // ---- The names that callers use for the helpers above ----

    public static String getOrCreateSubDir(String parentDir, String name) {
        // Alias of joinDirPath, so the folder is created when missing; the three aliases below
        // behave identically.
        return joinDirPath(parentDir, name);
    }

    public static String getOrCreateFolder(String parentDir, String name) {
        return joinDirPath(parentDir, name);
    }

    public static String getSubDir(String parentDir, String name) {
        return joinDirPath(parentDir, name);
    }

    public static String combineDir(String parentDir, String name) {
        return joinDirPath(parentDir, name);
    }

    /**
     * Alias of joinFilePath; only builds the path.
     */
    public static String combinePath(String dir, String fileName) {
        return joinFilePath(dir, fileName);
    }

    public static void deleteDirPath(String dirPath, boolean deleteSelf) {
        // Alias of deleteDir; an empty path does nothing.
        deleteDir(dirPath, deleteSelf);
    }

    public static void deleteDirectory(String dirPath, boolean deleteSelf) {
        deleteDir(dirPath, deleteSelf);
    }

    /**
     * Deletes a folder with everything in it.
     */
    public static void deleteFolder(String dirPath) {
        // Removes the folder itself as well as everything inside it.
        deleteDir(dirPath, true);
    }

    public static boolean exists(String path) {
        // True for existing files and folders alike; a null or empty path gives false.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return exists(path);
    }

    /**
     * A local path or file uri of a readable file.
     */
    public static boolean isLocalFile(String path) {
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return isReadableFile(path);
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a missing file; an empty path also gives 0.
        return TextUtils.isEmpty(path) ? 0 : new File(path).length();
    }

    public static String getFileName(String filePath) {
        // getFileNameFromPath URL-decodes the name only for paths that HttpManage treats as local.
        return getFileNameFromPath(filePath);
    }

    public static String getFileNameWithoutExtension(String filePath) {
        return getFileNameWithoutExt(filePath);
    }

    public static String fileNameWithoutExt(String filePath) {
        return getFileNameWithoutExt(filePath);
    }

    public static String getNameWithoutExt(String filePath) {
        return getFileNameWithoutExt(filePath);
    }

    public static String getExtension(String filePath) {
        // Lower-cased, without the dot, and with the app suffixes stripped by getFileExt.
        return getFileExt(filePath);
    }

    public static String fileExt(String filePath) {
        return getFileExt(filePath);
    }

    public static String getUriExt(Context context, Uri uri) {
        // Returns the extension without a dot, possibly null for a content URI of unknown type.
        return getFileExtension(context, uri);
    }

    public static String addAssetPrefix(String assetPath) {
        return toAssetUri(assetPath);
    }

    public static String toAssetPath(String uri) {
        return toAssetsPath(uri);
    }

    public static boolean isAssetPath(String uri) {
        return isAssetsUri(uri);
    }

    public static String addAEExtForMedia(String fileUri) {
        return addAeExt(fileUri);
    }

    public static byte[] readFileRange(String filePath, int offset, int len) {
        // Same clipping rules as readFromFile: len -1 reads to the end, invalid input gives null.
        return readFromFile(filePath, offset, len);
    }

    public static byte[] readBytes(InputStream inputStream, int maxLength) throws Exception {
        // Closes the given stream, as readAvailableBytes does.
        return readAvailableBytes(inputStream, maxLength);
    }

    public static String readFileToString(String filePath, String encoding) throws Exception {
        // The stream is closed by readStreamAsString and then again by the try; the encoding name
        // follows InputStreamReader's rules.
        try (InputStream in = new FileInputStream(filePath)) {
            return readStreamAsString(in, encoding);
        }
    }

    public static String readAsset(Context context, String assetPath) throws Exception {
        // Always decodes as UTF-8.
        return readAssetText(context, assetPath);
    }

    public static void writeBytes(String filePath, byte[] bytes) throws IOException {
        // Truncates an existing file; the parent folder must exist.
        writeBytesToFile(filePath, bytes);
    }

    public static void copyAssetFile(String assetUri, String filePath) throws Exception {
        copyAssetToFile(assetUri, filePath);
    }

    public static void copyDir(String srcPath, String destPath, Context context, boolean isAnim) throws Exception {
        // Throws when copyDirectory reports failure; the next alias behaves the same.
        copyDirAndScan(srcPath, destPath, context, isAnim);
    }

    public static void copyDirByPathWithScan(String srcPath, String destPath, Context context, boolean isAnim) throws Exception {
        copyDirAndScan(srcPath, destPath, context, isAnim);
    }

    public static String copyFontToFontDirIfNeed(String fontPath) {
        // Copies, not moves; returns the original path when copying fails.
        return moveToFontsDir(fontPath);
    }

    /**
     * Creates the folder; with clear, it is emptied first when it exists.
     */
    public static void createDir(String dirPath, boolean clear) throws CreateDirectoryException {
        // deleteDir with false empties the folder but keeps it, and ensureDirectoryPath then makes
        // sure it exists.
        if (clear) {
            deleteDir(dirPath, false);
        }
        ensureDirectoryPath(dirPath);
    }

    public static void prepareDir(File dir) throws CreateDirectoryException {
        // A plain file at the path is deleted and replaced by a folder.
        ensureDirectory(dir);
    }

    public static boolean listAssetFilesRecursively(String assetDir, Context context, List<String> pathList) {
        // Children are added before their parent entry; false leaves a partial list.
        return listAssetFiles(assetDir, context, pathList);
    }

    /**
     * The files and folders directly in a folder, as paths.
     */
    public static List<String> listTopFiles(String dirPath) {
        // Includes both files and folders, as absolute paths, and hidden entries too.
        return listChildPaths(dirPath);
    }

    public static void notifyGallery(String filePath, Context context) {
        // Runs in the background on Android Q and later, so the gallery may not show the file when
        // this returns.
        addToGallery(context, filePath);
    }

    /**
     * A new, unused PNG path in the pictures folder that the gallery shows.
     */
    public static String newGalleryImagePath(Context context) throws Exception {
        // Random-name path in the pictures folder, or in the save folder on R and later; the file
        // is not created.
        return createUniqueMediaFile(null, ".png", true, context);
    }

    public static String getImageCachePath(String fileName, Context context) throws Exception {
        // With a given name the path is returned even if the file exists.
        return createImageCachePath(fileName, context);
    }

    /**
     * A new, unused file path in the cache folder, ending with ext.
     */
    public static String getRandomCacheFullPath(String ext, Context context) {
        // Uses the internal cache folder, not the memoised cache root; ext is appended as given,
        // so it must include its dot, and the path is not checked on disk.
        return joinFilePath(getCacheDirPath(context), Md5Utils.generateUuidMd5() + ext);
    }

    /**
     * Exif data is read from JPEG, PNG, WebP and HEIF images.
     */
    public static boolean isExifSupported(String path) {
        // Judged by extension only, via getFileExt, which lower-cases it, so "photo.JPG" counts.
        String ext = getFileExt(path);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp")
                || ext.equals("heic") || ext.equals("heif");
    }

    public static String getStorageVolumeName(String filePath) {
        // Returns the first folder below the external storage root, or null outside it.
        return getStorageTopDirName(filePath);
    }

    public static String getRootDir() {
        return getAppDataDir();
    }

    public static String getAEWorksDir() {
        return getWorkspaceRootDir();
    }

    /**
     * Works made from bought templates are kept apart from the user's own works.
     */
    public static String getBoughtDir() {
        // A "bought" folder inside the workspace root, created when missing.
        return joinDirPath(getWorkspaceRootDir(), "bought");
    }

    public static String getTemplateDir() {
        // The "download" folder inside AETemplates.
        return getAeTemplatesDownloadDir();
    }

    public static String getDownloadDir() {
        // The CommonRes folder itself.
        return getCommonResDir();
    }

    public static String getResourceFolder(String resType) {
        // A "download_<type>" folder inside CommonRes, created when missing; the next alias is the
        // same.
        return getDownloadResDir(resType);
    }

    public static String getResourceDir(String resType) {
        return getDownloadResDir(resType);
    }

    public static String getCommonResourceUploadDir(String resType) {
        // An "upload_<type>" folder inside CommonRes, created when missing; the next alias is the
        // same.
        return getUploadResDir(resType);
    }

    public static String getUploadCacheDir(String resType) {
        return getUploadResDir(resType);
    }

    public static String getModelsRootDir() {
        // The "models" folder under the data root, not the cache-rooted getModelsDir.
        return getAppModelsDir();
    }

    public static String getModelDir() {
        return getAppModelsDir();
    }

    public static String getParticleDir() {
        // The "particles" folder under the data root, created when missing.
        return getParticlesDir();
    }

    public static String getFontDir(Context context) {
        return getFontsDir(context);
    }

    public static String getDiskCache(String name) {
        // A named folder under the internal cache folder, not the memoised cache root; the next
        // alias is the same.
        return getCacheSubDir(name);
    }

    public static String getCacheChildDir(String name) {
        return getCacheSubDir(name);
    }

    public static String getExternalShareDir() {
        // Returns the shared folder path with its trailing slash, as getSharedDir builds it.
        return getSharedDir();
    }

    /**
     * Audio that the app writes: the app's music folder, or "audios" in its files when there is no
     * external storage.
     */
    public static String getAudiosDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // "audios" folder is then created by joinDirPath.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            return joinDirPath(context.getFilesDir().getAbsolutePath(), "audios");
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
