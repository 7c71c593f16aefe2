/*
 * Collects the device's images and videos into one shared, newest-first list and sends them to a
 * listener in batches. loadMedia checks storage permission and then runs mergeAndCache on a worker
 * thread. mergeAndCache restores a serialized list from app settings and reads the MediaStore
 * image, video and file cursors. Before Android R it also walks the app's save directory and
 * external storage with scanDirectory. Every source merges into photos under lock, re-sorts it by
 * addedTime and hands the new batch to deliverPhotos, while seenPaths stops a lowercased path from
 * being added twice; loadMedia allows one scan at a time and saves the final list and the album
 * names for the next run, and sortAlbums orders album lists by those saved names.
 */
package app.album;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.elrirel.R;
import com.elrirel.data.album.IAlbumMedia;
import com.elrirel.data.album.PhoneAlbum;
import com.elrirel.data.album.PhonePhoto;
import com.elrirel.utils.FileUtils;

import app.config.MakerHub;

import app.scan.AlbumScanListener;

import app.state.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.AppSetting;

import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.ImageTypeUtils;
import app.util2.ObjectSerializer;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import app.async.Predicate;

public class DeviceImageManager {
    /**
     * Path prefixes that isExcludedPath rejects, filled from FileUtils.getDefaultCacheDirs() when
     * the class loads.
     */
    public static List<String> excludedPaths = FileUtils.getDefaultCacheDirs();
    /**
     * Album names in first-seen order, added by readImageCursor and readVideoCursor, restored from
     * and saved to settings by mergeAndCache, and read by sortAlbums; reads and appends
     * synchronize on the list itself.
     */
    public static List<String> albumNames = new ArrayList<>();
    /**
     * Guards photos: every merge adds a batch, re-sorts and delivers it while holding this
     * monitor.
     */
    public static Object lock = new Object();
    /**
     * Lowercased paths that some source has already turned into entries. Every reader checks and
     * adds under this set's monitor, so a file listed by several sources, or under case variants
     * of one path, reaches photos once.
     */
    public static Set<String> seenPaths = new HashSet<>();
    /**
     * Time in milliseconds of the latest batch merge. isBatchReady and isScanBatchReady compare
     * against it, and mergeAndCache resets it to 0 so the first cursor row is delivered at once.
     */
    public static long lastNotifyTime = 0;
    /**
     * True while a loadMedia worker is scanning; a second worker returns early after replaying the
     * current results.
     */
    public static AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * All collected entries, kept newest first by addedTime after every merge.
     */
    public static Vector<PhonePhoto> photos = new Vector<>();
    /**
     * Monitor guarding photos merges; loadMedia also holds it while it checks and sets scanning.
     */
    public static Object getLock()
    {
        return DeviceImageManager.lock;
    }

    /**
     * Returns the live shared Vector, not a copy; loadMedia reads it under getLock().
     */
    public static Vector getPhotos() {
        return DeviceImageManager.photos;
    }
    public static AtomicBoolean getScanning()
    {
        return DeviceImageManager.scanning;
    }
    public static AlbumScanListener getListener()
    {
        return DeviceImageManager.listener;
    }
    /**
     * Returns the listener just assigned; loadMedia passes null when a scan ends to detach the
     * caller.
     */
    public static AlbumScanListener setListener(AlbumScanListener _listener)
    {
        return DeviceImageManager.listener= _listener;
    }

    /**
     * Receiver for deliverPhotos, read afresh on every delivery; loadMedia replaces it on each
     * call and sets it to null when its scan ends.
     */
    public static AlbumScanListener listener;

    /**
     * Walks files under cacheDir and turns video and image files into entries tagged with
     * videoAlbumName or imageAlbumName plus the storage volume name. Found files collect in
     * tmpphotos and move to photos in batches picked by isScanBatchReady, and whatever is left
     * after the walk is merged as one final batch.
     */
    public static void scanDirectory(final String cacheDir,final String videoAlbumName,final String imageAlbumName) {
        // Pending batch. Every access synchronizes on it, so adds cannot interleave with the
        // copy-and-clear below.
        final Vector tmpphotos=new Vector();
        FileUtils.enumerateFilesInDir(cacheDir, "album found", new FileUtils.FileVisitor() {
            @Override
            public CancelToken getCancelToken() {
                return CancelToken.DEFAULT;
            }

            @Override
            public void onFileFound(String filePath) {
                // Cheap substring tests run first; isExcludedPath repeats them along with its
                // prefix rules.
                if (filePath.contains("/com.")||filePath.contains(".thumbnails")||filePath.contains("/.")) {
                    return;
                }
                if (new File(filePath).isHidden()) {
                    return;
                }
                if (isExcludedPath(filePath)) {
                    return;
                }

                // Skips files more than two directory levels below cacheDir by dropping the first
                // cacheDir.length() characters and counting separators. For cacheDir /sdcard,
                // /sdcard/DCIM/Camera/a.jpg leaves 2 separators and is kept, while
                // /sdcard/a/b/c/x.jpg has 3 and is dropped.
                if (filePath.length() >= cacheDir.length()) {
                    //检测目录深度
                    String temp = filePath.substring(cacheDir.length());
                    int dirCount = 0;
                    int idx = 0;
                    // A leading separator is not counted as a level.
                    if (temp.charAt(0) == '/' || temp.charAt(0) == '\\') {
                        idx = 1;
                    }
                    for (int i = idx; i < temp.length(); i++) {
                        if (temp.charAt(i) == '/' || temp.charAt(i) == '\\') {
                            dirCount++;
                            // Counting can stop at 3, since that already rejects the file.
                            if (dirCount > 2) {
                                break;
                            }
                        }
                    }
                    if (dirCount > 2) {
                        return;
                    }
                }

                File file = new File(filePath);

                String volumeName = FileUtils.getStorageVolumeName(filePath);
                // An empty volume name is treated as absent, so no second album name is added.
                if (TextUtils.isEmpty(volumeName)) {
                    volumeName = null;
                }

                if (ImageTypeUtils.isVideoFile(filePath)) {
                    // Lowercasing makes paths that differ only in case count as one file.
                    synchronized (seenPaths) {
                        String normalizedPath = filePath.toLowerCase();
                        if (seenPaths.contains(normalizedPath)) {
                            return;
                        }
                        seenPaths.add(normalizedPath);
                    }
                    PhonePhoto photo = new PhonePhoto();
                    photo.addAlbumName(videoAlbumName);
                    if (!TextUtils.isEmpty(volumeName)) {
                        photo.addAlbumName(volumeName);
                    }

                    photo.setPhotoUri(filePath, true);

                    // addedTime comes from the file's modification time and is the key for every
                    // newest-first sort.
                    photo.addedTime = new Date(file.lastModified());
                    synchronized (tmpphotos)
                    {
                        tmpphotos.add(photo);
                    }
                }
                else if (ImageTypeUtils.isImageFile(filePath)) {
                    synchronized (seenPaths) {
                        String normalizedPath = filePath.toLowerCase();
                        if (seenPaths.contains(normalizedPath)) {
                            return;
                        }
                        seenPaths.add(normalizedPath);
                    }
                    PhonePhoto photo = new PhonePhoto();

                    photo.addAlbumName(imageAlbumName);
                    if (!TextUtils.isEmpty(volumeName)) {
                        photo.addAlbumName(volumeName);
                    }
                    photo.setPhotoUri(filePath, false);

                    photo.addedTime = new Date(file.lastModified());
                    synchronized (tmpphotos)
                    {
                        tmpphotos.add(photo);
                    }
                }
                // This check runs after every visited file, media or not, so a pending batch can
                // also be flushed on a later non-media file once it is due. For example, 3 pending
                // items with 5 seconds since lastNotifyTime are flushed.
                if (tmpphotos.size()>0&&isScanBatchReady(tmpphotos.size(),DeviceImageManager.lastNotifyTime)) {
                    Vector clone=null;
                    lastNotifyTime=System.currentTimeMillis();
                    synchronized (tmpphotos)
                    {
                        // Copy and clear happen under one lock, so files found meanwhile go into
                        // the next batch instead of being lost or sent twice.
                        clone=new Vector(tmpphotos);
                        tmpphotos.clear();
                    }
                    synchronized(DeviceImageManager.getLock()) {
                        DeviceImageManager.getPhotos().addAll(clone);
                        // The comparator puts the later addedTime first, which keeps photos newest
                        // first.
                        Collections.sort(DeviceImageManager.getPhotos(), new Comparator<PhonePhoto>() {

                            @Override
                            public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                            }
                        });
                        lastNotifyTime = System.currentTimeMillis();
                        // The batch is sorted the same way, so the listener also receives it
                        // newest first.
                        Collections.sort(clone, new Comparator<PhonePhoto>() {

                            @Override
                            public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                            }
                        });
                        AppLogger.info("DeviceImageManager", "onprogress ,clonesize:%d", clone.size());
                        deliverPhotos(clone);

                    }
                }

            }
        });
        // Flushes the files left after the walk that no batch check picked up.
        if (tmpphotos.size()>0) {
            synchronized (lock) {
                photos.addAll(tmpphotos);
                Collections.sort(photos, new Comparator<PhonePhoto>() {

                    @Override
                    public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                        return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                    }
                });
                lastNotifyTime = System.currentTimeMillis();
                Collections.sort(tmpphotos, new Comparator<PhonePhoto>() {

                    @Override
                    public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                        return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                    }
                });
                AppLogger.info("DeviceImageManager", "onprogress ,clonesize:%d", tmpphotos.size());
                deliverPhotos(tmpphotos);

            }
        }
        AppLogger.info("DeviceImageManager","finish to get all files,totalmedias:%d",photos.size());
    }

    /**
     * Hands a list to the current listener. Lists of 100 or more items are split into new Vectors
     * of at most 100. It runs on the caller's thread, and the readers call it while holding lock,
     * so the listener runs inside that lock.
     */
    public static void deliverPhotos(Vector<PhonePhoto> lst) {
        AlbumScanListener current = listener;
        if (current==null)
        {
            AppLogger.info("DeviceImageManager","onPhoneImagesObtained is null");
            return;
        }
        // Lists under 100 are passed as the very instance given, not as a copy.
        if (lst.size() < 100)
        {
            current.onPhoneImagesObtained(lst);
            return;
        }

        // deliver in chunks of at most 100 items
        for (int i = 0; i < lst.size(); i += 100) {
            // End of this chunk, capped at the list size. 250 items give chunks [0,100), [100,200)
            // and [200,250); exactly 100 items give one chunk.
            int endpos = i + 100;
            if (endpos > lst.size()) {
                endpos = lst.size();
            }
            List sub = lst.subList(i, endpos);
            // subList is a view of lst, so each chunk is copied into its own Vector before it is
            // handed on.
            Vector tmp = new Vector(sub);
            current.onPhoneImagesObtained( tmp);
        }

    }

    /**
     * Starts an asynchronous scan that reports to callback. Progress batches go through
     * deliverPhotos on the pool thread, while the full snapshot and onScanFinished are posted to
     * the main thread. Without storage permission it only reports onPermissionDenied.
     */
    public static void loadMedia(final Context context, final AlbumScanListener callback) {
        // The flag is cleared first, even when permission is then denied.
        FeatureFlags.enabled = false;
        // Only WRITE_EXTERNAL_STORAGE is checked. When it is missing, no scan starts and listener
        // is left as it was.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE  ) != PackageManager.PERMISSION_GRANTED) {
            if (callback!=null) {
                callback.onPermissionDenied();
            }
            return;
        }



        final String  VOLUME_NAME = "external";
        final String PORJ_FILE[] = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.TITLE};
        final Uri fileuri=MediaStore.Files.getContentUri(VOLUME_NAME);
        // Selects rows whose media type is image or video, with the newest DATE_ADDED first.
        final String where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        final String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        // Built on the calling thread but run only later, on the pool thread, through
        // loadInBackground.
        final CursorLoader fileloader = new CursorLoader(context, fileuri, PORJ_FILE, where, null, order);

        // Set before the worker starts. A second call during a running scan therefore takes over
        // that scan's remaining batches and its onScanFinished, since deliverPhotos and the final
        // step both read this field.
        listener= callback;
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                synchronized(DeviceImageManager.getLock()) {
                    // Replays a copy of what earlier scans already gathered, so a caller sees
                    // results before a new scan, and even when no new scan runs.
                    if (DeviceImageManager.getPhotos().size() > 0) {
                        DeviceImageManager.deliverPhotos(new Vector(DeviceImageManager.getPhotos()));
                    }

                    // Check and set happen together under lock, so two workers cannot both start
                    // scanning.
                    if (DeviceImageManager.getScanning().get()) {
                        return;
                    }
                    DeviceImageManager.getScanning().set(true);
                }
               // Runs the MediaStore.Files query on this worker thread; readFileCursor returns
               // early on a null result.
               Cursor fileCursor=fileloader.loadInBackground();
                Cursor imageCursor = null;
                Cursor videoCursor = null;
                try {
                    String[] columnPhoto = new String[]{
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,//专辑名
                            MediaStore.Images.Media.DATE_ADDED, //创建时间 时间戳
                            MediaStore.Images.Media.DATA, //路径
                            MediaStore.Images.Media._ID,
                    };

                    // Images and videos are queried separately with their bucket names, newest
                    // first by DATE_TAKEN. mergeAndCache reads both before the file cursor, so
                    // they claim shared paths first.
                    imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            columnPhoto, null, null, MediaStore.Images.Media.DATE_TAKEN + "  " + "DESC");

                    String[] columnVideos = new String[]{
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,//专辑名
                            MediaStore.Video.Media.DATA, //路径
                            MediaStore.Video.Media.DATE_ADDED, //创建时间 时间戳
                            MediaStore.Video.Media._ID
                    };
                    videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            columnVideos, null, null, MediaStore.Video.Media.DATE_TAKEN + "  " + "DESC");


                    mergeAndCache(context, imageCursor, videoCursor, fileCursor);
                }
                catch(Exception ex)
                {
                    // Any failure in the queries or the merge is only logged, and control still
                    // reaches the final block, so scanning is reset and onScanFinished is sent.
                    AppLogger.error("DeviceImageManager",ex);
                }
                finally {
                    // Each opened cursor is closed whether the merge succeeded or not.
                    if (imageCursor != null) {
                        imageCursor.close();
                    }
                    if (videoCursor != null) {
                        videoCursor.close();
                    }
                    if (fileCursor!=null)
                    {
                        fileCursor.close();
                    }
                }
                AppLogger.info("DeviceImageManager","finish enumerate images and video");
                // Final step. A copy of the whole sorted list goes to the original callback, even
                // if the listener was replaced meanwhile.
                synchronized(DeviceImageManager.getLock()) {
                    if (DeviceImageManager.getPhotos().size() > 0) {
                        final Vector clone=new Vector(DeviceImageManager.getPhotos());
                        if (callback!=null) {
                            // Posted to the main thread with a copy made under lock, so later
                            // merges do not change what the callback receives.
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPhoneImagesObtained(clone);
                                }
                            });

                        }
                    }
                    // The finish notice goes to whichever listener is current now, which may
                    // belong to a later caller.
                    final AlbumScanListener lsner = DeviceImageManager.getListener();
                    if (lsner != null) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                lsner.onScanFinished();
                            }
                        });
                    }
                    // Detaching the listener makes later deliverPhotos calls log and return;
                    // clearing scanning lets the next loadMedia call run a new scan.
                    DeviceImageManager.setListener(null);
                    DeviceImageManager.getScanning().set(false);

                }


            }


        });
}
    /**
     * Walks the app's save directory and then the external storage root with scanDirectory;
     * mergeAndCache calls it only before Android R. Any exception, including one from a resource
     * lookup, is logged and the rest of the walk is abandoned.
     */
    public static void scanStorage(Context context) {

        try
        {
            File sdCard = Environment.getExternalStorageDirectory();
           final String videoAlbumName = context.getString(R.string.videoalbum);
           final String imageAlbumName=context.getString(com.elrirel.R.string.imagealbum);
           String saveDir=FileUtils.getSaveDir(context);
           // Because seenPaths is shared, a file found in the save directory is skipped when the
           // root walk reaches it again.
           scanDirectory(saveDir,videoAlbumName,imageAlbumName);
            scanDirectory(sdCard.getAbsolutePath(),videoAlbumName,imageAlbumName);
        }
        catch(Exception ex)
        {
            AppLogger.error("DeviceImageManager",ex);
        }
    }

    /**
     * Adds rows from the MediaStore.Files cursor, batching like the other readers. A row must be
     * typed image or video, readable, not excluded, and also pass isVideoFile. Unlike the image
     * and video readers, it has no per-row try and does not record names in albumNames.
     */
    public static void readFileCursor(Context context,Cursor fileCursor)
    {
        // Returns without closing a null or empty cursor; loadMedia's finally block closes it.
        if (fileCursor == null || fileCursor.getCount()<=0) {
            return;
        }
        String videoAlbumName = context.getString(R.string.videoalbum);
        final String imageAlbumName=context.getString(com.elrirel.R.string.imagealbum);
        AppLogger.debug("DeviceImageManager"," query filecolumn count="+fileCursor.getCount());
        if (fileCursor.moveToFirst())
        {
            int columnIndexPath = fileCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int columnIndexId = fileCursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int columnIndexTitle = fileCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
            int columnIndexMediatype = fileCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int columnIndexAddeddate= fileCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);

            Vector lst = new Vector(100);
            do
            {
                String filenamegiven=fileCursor.getString(columnIndexTitle);
                String path = fileCursor.getString(columnIndexPath);
                String id = fileCursor.getString(columnIndexId);
                int mediatype=fileCursor.getInt(columnIndexMediatype);
                if (!TextUtils.isEmpty(path))
                {
                    String fileExt= FileUtils.getFileExt(path);
                    // A .webp extension, in any letter case, overrides the stored media type to
                    // image.
                    if (!TextUtils.isEmpty(fileExt)&&TextUtils.equals(fileExt.toLowerCase(),"webp"))
                    {
                        mediatype= MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                    }
                }
                if (mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                {
                    if (TextUtils.isEmpty(path) || !FileUtils.isReadableFile(path)) {
                        // continue in a do-while jumps to the moveToNext condition, so the cursor
                        // still advances.
                        continue;
                    }
                    if (path.contains("/com.")) {
                        continue;
                    }
                    if (isExcludedPath(path)) {
                        continue;
                    }
                }
                else
                {
                    continue;
                }

                // Only paths that isVideoFile accepts go past this point, including rows the store
                // typed as image.
                boolean isVideo=ImageTypeUtils.isVideoFile(path);
                if (!isVideo)
                {
                    continue;
                }
                // The TITLE column is used as the album name, falling back to the path's storage
                // volume name when it is empty.
                String foldername=filenamegiven;
                if (TextUtils.isEmpty(foldername))
                {
                  String storageName=FileUtils.getStorageVolumeName(path);
                  if (!TextUtils.isEmpty(storageName))
                  {
                      foldername=storageName;
                  }
                }

                File file = new File(path);
                PhonePhoto deviceImage = new PhonePhoto();
                deviceImage.setPhotoUri(path,mediatype== MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                // A non-numeric id throws here. With no per-row catch, the exception leaves
                // mergeAndCache and is logged by loadMedia, skipping the storage walk and the
                // cache write.
                deviceImage.setId(Integer.valueOf(id));
                // The sort key comes from the file's modification time, not from the DATE_ADDED
                // column.
                deviceImage.addedTime = new Date(file.lastModified());
                if (mediatype== MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    synchronized (seenPaths) {
                        String normalizedPath = path.toLowerCase();
                        if (seenPaths.contains(normalizedPath)) {
                            continue;
                        }
                        seenPaths.add(normalizedPath);
                    }
                    deviceImage.addAlbumName(imageAlbumName);
                    if (foldername!=null&&isValidAlbumName(foldername,path)) {
                        deviceImage.addAlbumName(foldername);
                    }
                }
                else if (mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    synchronized (seenPaths) {
                        String normalizedPath = path.toLowerCase();
                        if (seenPaths.contains(normalizedPath)) {
                            continue;
                        }
                        seenPaths.add(normalizedPath);
                    }
                    deviceImage.addAlbumName(videoAlbumName);
                    if (foldername!=null&&isValidAlbumName(foldername,path)) {
                        deviceImage.addAlbumName(foldername);
                    }
                }

                lst.add(deviceImage);
                // After the reset to 0 in mergeAndCache, the first row passes at once as a batch
                // of 1. Later batches wait for 101 items or 2 seconds since the last merge.
                if (isBatchReady(lst.size(), DeviceImageManager.lastNotifyTime))
                {
                    synchronized(lock)
                    {
                        photos.addAll(lst);
                        Collections.sort(photos, new Comparator<PhonePhoto>() {

                            @Override
                            public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                            }
                        });
                        DeviceImageManager.lastNotifyTime=System.currentTimeMillis();
                        Collections.sort(lst, new Comparator<IAlbumMedia>() {

                            @Override
                            public int compare(IAlbumMedia deviceImage, IAlbumMedia deviceImage2) {
                                return deviceImage2.getTime().compareTo(deviceImage.getTime());
                            }
                        });
                        Vector clone=new Vector(lst);
                        lst = new Vector(100);

                        AppLogger.info("DeviceImageManager","onprogress ,clonesize:%d",clone.size());
                        deliverPhotos(clone);
                    }
                }
            }
            while (fileCursor.moveToNext());

            if (lst.size() > 0) {
                synchronized(lock) {
                    photos.addAll(lst);
                    Collections.sort(photos, new Comparator<PhonePhoto>() {

                        @Override
                        public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                            return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                        }
                    });
                    DeviceImageManager.lastNotifyTime=System.currentTimeMillis();
                    Collections.sort(lst, new Comparator<IAlbumMedia>() {

                        @Override
                        public int compare(IAlbumMedia deviceImage, IAlbumMedia deviceImage2) {
                            return deviceImage2.getTime().compareTo(deviceImage.getTime());
                        }
                    });
                    Vector clone=new Vector(100);

                    AppLogger.info("DeviceImageManager","onprogress ,clonesize:%d",lst.size());
                    // The leftover list itself is delivered, since it is not used afterwards.
                    deliverPhotos(lst);

                }
            }
            AppLogger.info("DeviceImageManager","finish to get files,totalmedia count:%d",photos.size());
        }

        // Closed here and again in loadMedia's finally block.
        fileCursor.close();

    }
    /**
     * Builds the shared list for one scan. It restores cached album names and media, reads the
     * image, video and file cursors, walks storage on pre-R devices, and saves the album names and
     * the full list to settings. Each reader skips a null or empty cursor.
     */
    public static void mergeAndCache(Context context,Cursor imagecursor, Cursor videocursor,Cursor fileCursor) {


        // With 0 here, the first row of the first cursor is delivered immediately as its own
        // batch.
        DeviceImageManager.lastNotifyTime=0;
        // Album names load from settings only while the in-memory list is empty, so across scans
        // in one process the list keeps growing in first-seen order.
        if (albumNames.size()<1) {
            byte[] bytes = AppSetting.getInstance().getBytes("k_local_ablum_list");
            if (bytes!=null&&bytes.length>0) {
                try {
                    albumNames = (List) ObjectSerializer.deserialize(bytes);
                } catch (Exception e) {
                    AppLogger.info("DeviceImageManager","exception on get album list");
                    AppLogger.error("DeviceImageManager",e);
                }
            }
        }
        // The deserialized value may be null; it is replaced so that later contains and add calls
        // and sortAlbums work.
        if (albumNames==null)
        {
           albumNames=new ArrayList<>();
        }
        // The key includes the app version name, so a list saved by a different version is not
        // read.
        String key= "k_local_medias_key2"+AppSetting.getVersionName();
        // The cache is restored only when photos is empty, as on the first scan in a process.
        if (photos.size() < 1) {
            Vector phoneimages = new Vector();
            try {
                byte[] bytes = AppSetting.getInstance().getBytes(key);
                if (bytes != null&& bytes.length > 0) {
                    Vector lst = (Vector) ObjectSerializer.deserialize(bytes);
                    if (lst!=null&&lst.size() > 0) {
                        phoneimages.addAll(lst);
                    }
                }
            }catch(Exception e)
            {
                AppLogger.error("DeviceImageManager",e);
            }
            try {
                // drop cached entries that no longer exist, are excluded or are duplicates
                ListUtils.removeIf(phoneimages, new Predicate<Boolean, PhonePhoto>() {
                    @Override
                    public Boolean Func1(PhonePhoto item) {
                        // An entry is dropped if its file is unreadable, its path is excluded, or
                        // its lowercased path is already in seenPaths. Every path is still added
                        // to seenPaths, so the cursor readers below skip restored files and keep
                        // their cached album names and dates.
                        boolean ret = !FileUtils.isReadableFile(item.getPhotoUri());
                        if (!ret) {
                            ret = isExcludedPath(item.getPhotoUri());
                        }
                        synchronized (seenPaths) {
                            if (!seenPaths.add(item.getPhotoUri().toLowerCase())) {
                                ret = true;
                            }
                        }
                        return ret;
                    }
                });
            }catch (Exception ex){
                AppLogger.error("DeviceImageManager", ex);
            }
            // Cached entries are delivered first and then appended to photos without a re-sort,
            // all under lock.
            synchronized(lock) {
                if (phoneimages.size() > 0) {
                    deliverPhotos(phoneimages);
                    photos.addAll(phoneimages);
                }
            }
        }
        // Order matters because the first source to reach a path decides its entry. Cache wins
        // over images, images over videos, and those over the file cursor and the storage walk.
        readImageCursor(context,imagecursor);
        readVideoCursor(context, videocursor);
        readFileCursor(context,fileCursor);
        // Walking directories directly is limited to devices before Android R.
        if (!AppUtils.isROrLater()) {
            scanStorage(context);
        }
    // Album names are saved only when the list is non-empty, so an empty run keeps the stored
    // order; a serialization failure is only logged.
    if (albumNames.size()>0) {
        try {
            byte[] bytes = ObjectSerializer.serialize(albumNames);
            AppSetting.getInstance().setBytes("k_local_ablum_list", bytes);
        }catch(Exception ex)
        {
            AppLogger.error("DeviceImageManager",ex);
        }
    }
                        // The whole sorted list is written under the versioned key for the next
                        // restore. This serialization has no catch, so a failure goes to
                        // loadMedia's handler.
                        if (photos.size()>0) {
                            byte[] bytes = ObjectSerializer.serialize(photos);
                            if (bytes != null) {
                                AppSetting.getInstance().setBytes(key, bytes);
                            }
                        }

    }

    /**
     * Adds rows from the MediaStore image cursor. Readable, supported, not excluded and unseen
     * paths become entries tagged with their bucket name and are merged into photos in batches
     * picked by isBatchReady. Each row runs in its own try, so one bad row is logged and skipped
     * without stopping the loop.
     */
    public static void readImageCursor(Context context,Cursor imagecursor)
    {
            if (imagecursor!=null&& imagecursor.getCount()>0) {
                AppLogger.info("DeviceImageManager", " query image count=" + imagecursor.getCount());
                Vector lst = new Vector(100);
                if (imagecursor.moveToFirst()) {
                    int photoAlbumColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int photoPathsColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int photoIdColumn = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int photoAddedColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    do {
                        String name = null;
                        try {
                            name = imagecursor.getString(photoAlbumColumn);
                            String path = imagecursor.getString(photoPathsColumn);
                            String id = imagecursor.getString(photoIdColumn);
                            PhonePhoto deviceImage = new PhonePhoto();
                            if (TextUtils.isEmpty(path) || !FileUtils.isReadableFile(path)) {
                                continue;
                            }

                            // Besides being readable, the file must be a type that
                            // ImageTypeUtils.isSupportedImage accepts.
                            boolean isImage = ImageTypeUtils.isSupportedImage(path);
                            if (!isImage) {
                                continue;
                            }
                            if (isExcludedPath(path)) {
                                continue;
                            }
                            // Check and add happen under one lock on seenPaths, so two sources
                            // cannot both claim a path.
                            synchronized (seenPaths) {
                                String normalizedPath = path.toLowerCase();
                                if (seenPaths.contains(normalizedPath)) {
                                    continue;
                                }
                                seenPaths.add(normalizedPath);
                            }
                            File file = new File(path);
                            deviceImage.setPhotoUri(path,false);
                            deviceImage.setId(Integer.valueOf(id));
                            deviceImage.addedTime = new Date(file.lastModified());

                            // Rows with no bucket name fall back to the storage volume name. If
                            // that is empty too, name stays null and no album is added.
                            if (TextUtils.isEmpty(name)) {
                                String storageName = FileUtils.getStorageVolumeName(path);
                                if (!TextUtils.isEmpty(storageName)) {
                                    name = storageName;
                                }
                            }
                            if (name != null&&isValidAlbumName(name,path)) {
                                deviceImage.addAlbumName(name);
                                // albumNames keeps first-seen order without duplicates, and
                                // sortAlbums relies on this order.
                                synchronized (albumNames) {
                                    if (!albumNames.contains(name)) {
                                        albumNames.add(name);
                                    }
                                }
                            }
                            lst.add(deviceImage);
                            // A due batch is merged into photos, which is re-sorted newest first,
                            // and the timer restarts. The batch is sorted the same way, copied and
                            // delivered, and lst is replaced so later rows start a new batch.
                            if (isBatchReady(lst.size(), DeviceImageManager.lastNotifyTime))
                            {
                                synchronized(lock)
                                {
                                    photos.addAll(lst);
                                    Collections.sort(photos, new Comparator<PhonePhoto>() {

                                        @Override
                                        public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                            return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                                        }
                                    });
                                    DeviceImageManager.lastNotifyTime=System.currentTimeMillis();
                                    Collections.sort(lst, new Comparator<IAlbumMedia>() {

                                        @Override
                                        public int compare(IAlbumMedia deviceImage, IAlbumMedia deviceImage2) {
                                            return deviceImage2.getTime().compareTo(deviceImage.getTime());
                                        }
                                    });
                                    Vector clone=new Vector(lst);
                                    lst = new Vector(100);

                                    AppLogger.info("DeviceImageManager","onprogress ,clonesize:%d",clone.size());
                                    deliverPhotos(clone);
                                }
                            }
                        } catch (Exception ex) {
                            AppLogger.error("DeviceImageManager", ex);
                        }
                    }
                    while (imagecursor.moveToNext());

                    // Rows left after the loop are flushed as one final batch.
                    if (lst.size() > 0) {
                        synchronized(lock) {
                            photos.addAll(lst);
                            Collections.sort(photos, new Comparator<PhonePhoto>() {

                                @Override
                                public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                    return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                                }
                            });
                            DeviceImageManager.lastNotifyTime=System.currentTimeMillis();
                            Collections.sort(lst, new Comparator<IAlbumMedia>() {

                                @Override
                                public int compare(IAlbumMedia deviceImage, IAlbumMedia deviceImage2) {
                                    return deviceImage2.getTime().compareTo(deviceImage.getTime());
                                }
                            });
                            Vector clone=new Vector(lst);
                            lst = new Vector(100);

                            AppLogger.info("DeviceImageManager","onprogress ,clonesize:%d",clone.size());
                            deliverPhotos(clone);

                        }
                    }
                    AppLogger.info("DeviceImageManager", "finish to get images,totalmedias:%d", photos.size());
                }
            }
            AppLogger.info("DeviceImageManager","finish enuerate image,totalmedias:%d",photos.size());
    }
    /**
     * Decides when scanDirectory flushes: more than 20 pending files, or at least 5000 ms since
     * lastScanCompleteTime. For example, 21 items flush at once, while 4 items wait for 5 seconds.
     * With a time of 0, any count passes.
     */
    public static boolean isScanBatchReady(int listsize,long lastScanCompleteTime)
    {
        if (listsize>20)
        {
            return true;
        }else
        {
            return (System.currentTimeMillis() - lastScanCompleteTime >= 5000);
        }
    }
    /**
     * Used by the cursor readers: more than 100 items, or at least one item and 2000 ms since the
     * last merge. For example, 101 items pass at once, 40 items 1500 ms after the last merge wait,
     * and 0 items never pass.
     */
    public static boolean isBatchReady(int listsize,long lastScanCompleteTime)
    {
        if (listsize>100)
        {
            return true;
        }else
        {
            return (listsize > 0&&System.currentTimeMillis() - lastScanCompleteTime >= 2000);
        }
    }

    /**
     * Mirrors readImageCursor for the video cursor but has no supported-type check, so any
     * readable, not excluded, unseen path becomes a video entry. It also adds bucket names to
     * albumNames.
     */
    public static void  readVideoCursor(final Context context,Cursor videocursor)
    {
           if (videocursor != null&& videocursor.getCount()>0) {
               AppLogger.info("DeviceImageManager", " query videocolumn count=" + videocursor.getCount());
               if (videocursor.moveToFirst()) {
                   int photoAlbumColumn = videocursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                   int photoPathsColumn = videocursor.getColumnIndex(MediaStore.Images.Media.DATA);
                   int photoIdColumn =  videocursor.getColumnIndex(MediaStore.Images.Media._ID);
                   Vector lst = new Vector(100);
                   do {

                       try {
                           String name = videocursor.getString(photoAlbumColumn);
                           String path = videocursor.getString(photoPathsColumn);

                           if (!TextUtils.isEmpty(path) && FileUtils.isReadableFile(path)) {

                           } else {
                               continue;
                           }
                           if (isExcludedPath(path)) {
                               continue;
                           }

                           // Dedupe runs before the name fallback, so repeated rows cost no volume
                           // lookup.
                           synchronized (seenPaths) {
                               String normalizedPath = path.toLowerCase();
                               if (seenPaths.contains(normalizedPath)) {
                                   continue;
                               }
                               seenPaths.add(normalizedPath);
                           }
                           if (TextUtils.isEmpty(name)) {
                               String storageName = FileUtils.getStorageVolumeName(path);
                               if (!TextUtils.isEmpty(storageName)) {
                                   name = storageName;
                               }
                           }
                           String id = videocursor.getString(photoIdColumn);
                           File file = new File(path);
                           PhonePhoto deviceImage = new PhonePhoto();
                           deviceImage.setPhotoUri(path,true);
                           deviceImage.setId(Integer.valueOf(id));
                           deviceImage.addedTime = new Date(file.lastModified());
                           if (name != null&&isValidAlbumName(name,path)) {
                               deviceImage.addAlbumName(name);
                               synchronized (albumNames) {
                                   if (!albumNames.contains(name)) {
                                       albumNames.add(name);
                                   }
                               }
                           }
                           lst.add(deviceImage);
                           if (isBatchReady(lst.size(), DeviceImageManager.lastNotifyTime))
                           {
                               synchronized(lock)
                               {
                                   photos.addAll(lst);
                                   Collections.sort(photos, new Comparator<PhonePhoto>() {

                                       @Override
                                       public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                           return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                                       }
                                   });
                                   DeviceImageManager.lastNotifyTime=System.currentTimeMillis();
                                   Collections.sort(lst, new Comparator<IAlbumMedia>() {

                                       @Override
                                       public int compare(IAlbumMedia deviceImage, IAlbumMedia deviceImage2) {
                                           return deviceImage2.getTime().compareTo(deviceImage.getTime());
                                       }
                                   });
                                   Vector clone=new Vector(lst);
                                   lst = new Vector(100);

                                   AppLogger.info("DeviceImageManager","onprogress ,clonesize:%d",clone.size());
                                   deliverPhotos(clone);
                               }
                           }
                       } catch (Exception ex) {
                           AppLogger.error("DeviceImageManager", ex);
                       }
                   } while (videocursor.moveToNext());

                   if (lst.size() > 0) {
                       synchronized(lock) {
                           photos.addAll(lst);
                           Collections.sort(photos, new Comparator<PhonePhoto>() {

                               @Override
                               public int compare(PhonePhoto deviceImage, PhonePhoto deviceImage2) {
                                   return deviceImage2.addedTime.compareTo(deviceImage.addedTime);
                               }
                           });
                           DeviceImageManager.lastNotifyTime=System.currentTimeMillis();
                           Collections.sort(lst, new Comparator<IAlbumMedia>() {

                               @Override
                               public int compare(IAlbumMedia deviceImage, IAlbumMedia deviceImage2) {
                                   return deviceImage2.getTime().compareTo(deviceImage.getTime());
                               }
                           });
                           Vector clone=new Vector(lst);
                           lst = new Vector(100);

                           AppLogger.info("DeviceImageManager","onprogress ,clonesize:%d",clone.size());
                           deliverPhotos(clone);

                       }
                   }
                   AppLogger.info("DeviceImageManager", "finish to get videos,medias count:%d", photos.size());
               }
           }
           AppLogger.info("DeviceImageManager","finish enuerate videos,totalmedias:%d",photos.size());
    }

    /**
     * Returns true for paths kept out of the album. Tests, in order: a fixed marker substring, the
     * app data directory prefix, any prefix in excludedPaths, the base cache directory anywhere in
     * the path, /com. segments, .thumbnails, and any segment starting with a dot. All tests are
     * case-sensitive.
     */
    public static boolean isExcludedPath(String path) {
        // Looked up on every call; a null result skips that test.
        String cacheDir = FileUtils.getBaseCacheDir(MakerHub.getApplication());
        if (path.contains("HanHan_AEWorks")) {
            return true;
        }
        if (path.startsWith(FileUtils.getAppDataDir())) {
            return true;
        }
        if (excludedPaths!=null) {
            for (String exclusion : excludedPaths) {
                if (path.startsWith(exclusion)) {
                    return true;
                }
            }
        }
        if (cacheDir!=null) {
            if (path.contains(cacheDir)) {
                return true;
            }
        }
        if (path.contains("/com.")) {
            return true;
        }
        if (path.contains(".thumbnails")) {
            return true;
        }
        // Matches any segment that starts with a dot, which covers hidden folders and files.
        if (path.contains("/.")) {
            return true;
        }
        return false;
    }

    /**
     * Rejects null names. A name of exactly 16 or 32 characters is rejected when the lowercased
     * path holds one of several fixed markers, and any other non-null name is accepted. For
     * example, a 16-character name under a marked path returns false, while Camera on the same
     * path returns true.
     */
    public static boolean isValidAlbumName(String name,String path)
    {
        if (name!=null) {
            int namelen = name.length();
            if (namelen == 16 || namelen == 32) {
               String pathLow=path.toLowerCase();
                if (pathLow.contains("videoae") || pathLow.contains("snapemoji") || pathLow.contains("snapgify")
                        || pathLow.contains("视频豆豆") || pathLow.contains("gif豆豆") || pathLow.contains("表情in")) {
                    return false;
                }
                if (pathLow.contains("HanHan_AEWorks")) {
                    return false;

                }
            }
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * Reorders lst in place. At most the first two albums whose isAll() is true stay in front,
     * then come albums named in albumNames in that list's order, then all others in their original
     * order. For example, [A*, X, Y, B*, Z] with albumNames [Z, X] becomes [A*, B*, Z, X, Y],
     * where * marks isAll. An empty albumNames leaves lst unchanged.
     */
    public static void sortAlbums(List<PhoneAlbum> lst)
    {
        synchronized (albumNames) {
            if (albumNames.size() > 0) {
                int _albumsCount = lst.size();
                List<PhoneAlbum> tmp = new ArrayList<>(lst);
                lst.clear();
                List dest=new ArrayList(2);
                int recentidx = 0;
                for (PhoneAlbum album:tmp) {
                    if (album.isAll()) {
                        recentidx++;
                        lst.add(album);
                        dest.add(album);
                        // A third or later isAll album stays in tmp and is placed by name or with
                        // the rest.
                        if (recentidx == 2) {
                            break;
                        }
                    }
                }
                tmp.removeAll(dest);
                for (final String albumName : albumNames) {
                    // Only the first remaining album with that name is moved; names with no
                    // matching album are ignored.
                    PhoneAlbum album = ListUtils.findFirst(tmp, new Predicate<Boolean, PhoneAlbum>() {
                        @Override
                        public Boolean Func1(PhoneAlbum item) {
                            return TextUtils.equals(albumName, item.getName());
                        }
                    });
                    if (album != null) {
                        lst.add(album);
                        tmp.remove(album);
                    }
                }
                // Albums not placed above follow in their original order.
                lst.addAll(tmp);
            }
        }
    }
}
