/*
 * Keeps a persisted list of PCM cache files, each holding the decoded samples of one audio file's
 * time range, keyed by the file's md5. The eager singleton loads the list from AppSetting when
 * created, drops stale or broken entries, and saves the result back. requestCache either reuses an
 * entry that covers the request or creates one and hands it to startCaching. startCaching decodes
 * on a thread pool with AudioSegment, writes the .pcm file, then saves the list. All changes to
 * the list lock on items.
 */
package app.audio.effect;

import android.text.TextUtils;

import com.airbnb.lottie.model.audio.PCMCacheItem;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.AppSetting;

import app.util2.AppLogger;
import app.util2.Md5Utils;
import app.util2.ObjectSerializer;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import app.async.Predicate;

/**
 * 管理[AudioSegment]和[AudioGrabber]产生的缓存
 */
public class PcmCacheManager {
    public static final String TAG = "o";
    /**
     * Created when the class loads, so the persisted list is read the first time the class is
     * used.
     */
    public static PcmCacheManager instance = new PcmCacheManager();

    public boolean loaded = false;
    public final List<PCMCacheItem> items = new ArrayList<>();
    public Map<String, String> md5Cache = new HashMap<>();

    public String cacheDir;

    public PcmCacheManager() {
        load();
    }

    public static PcmCacheManager getInstance() {
        return instance;
    }

    /**
     * add the items that no existing item already covers
     */
    public void addItems(List<PCMCacheItem> originItems) {
        synchronized (items) {
            for (final PCMCacheItem it : originItems) {
                PCMCacheItem mix = ListUtils.findFirst(items, new Predicate<Boolean, PCMCacheItem>() {
                    @Override
                    public Boolean Func1(PCMCacheItem pcmCacheItem) {
                        // An incoming item is skipped when an existing item with the same md5
                        // already spans its whole range, e.g. existing 0–5000 covers 1000–3000 but
                        // not 4000–6000.
                        return TextUtils.equals(pcmCacheItem.md5, it.md5) && it.from >= pcmCacheItem.from && it.end <= pcmCacheItem.end;
                    }
                });
                if (mix != null) continue;
                items.add(it);
            }
        }
    }

    /**
     * Filters multiPcm in place and returns that same list, clearing duringCache on each entry
     * checked. An entry is dropped if it is null, its file is unreadable, its md5 is empty, or it
     * was modified two or more days ago (172,800,000 ms). The last two cases also delete the file.
     */
    public List<PCMCacheItem> prune(List<PCMCacheItem> multiPcm) {
        long now = new Date().getTime();
        ListUtils.removeIf(multiPcm, new Predicate<Boolean, PCMCacheItem>() {
            @Override
            public Boolean Func1(PCMCacheItem pcmCacheItem) {
                if (pcmCacheItem == null) return true;
                //prune not available
                pcmCacheItem.duringCache.set(false);
                if (!FileUtils.isReadableFile(pcmCacheItem.pcmFullPath)) return true;
                if (TextUtils.isEmpty(pcmCacheItem.md5)) {
                    FileUtils.deleteFile(pcmCacheItem.pcmFullPath);
                    return true;
                }
                if (pcmCacheItem.modifiedDate != null && (now - pcmCacheItem.modifiedDate.getTime() >= 2 * 24 * 3600 * 1000)) {
                    FileUtils.deleteFile(pcmCacheItem.pcmFullPath);
                    return true;
                }
                return false;
            }
        });

        // At most five entries are kept. The extra ones are taken from the front of the list and
        // their files deleted, so eight entries lose indices 0–2.
        if (multiPcm.size() > 5) {
            int count = multiPcm.size() - 5;
            for (int i = 0; i < count; i++) {
                PCMCacheItem item = multiPcm.remove(0);
                if (item == null) return multiPcm;
                FileUtils.deleteFile(item.pcmFullPath);
            }
        }
        return multiPcm;
    }

    public void pruneItems() {
        synchronized (items) {
            // prune returns the items list itself, so the result is copied before items.clear();
            // otherwise clearing would also empty the result.
            List<PCMCacheItem> newItems = new ArrayList<>(prune(items));
            items.clear();
            items.addAll(newItems);
        }
    }

    public void ensureCacheDir() {
        if (FileUtils.isDirectoryPath(cacheDir)) return;
        File w = new File(cacheDir);
        boolean createDir = w.mkdirs();
        if (!createDir) {
            AppLogger.error(TAG, "failed to create dir:%s", cacheDir);
        }
    }

    public final void load() {
        try {
            byte[] data = AppSetting.getInstance().getBytes("pcm_cache_list");
            // With missing or empty data nothing is loaded, but save still runs, so the stored
            // list is replaced by what remains.
            if (data != null && data.length > 0) {
                try {
                    List<PCMCacheItem> loaded = (List<PCMCacheItem>) ObjectSerializer.deserialize(data);
                    if (loaded != null) {
                        // check every cache file whether they are working
                        List<PCMCacheItem> checked = prune(loaded);
                        addItems(checked);
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "deserialized to pcmlist");
                    AppLogger.error(TAG, e);
                }
            }
            save();
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }

    /**
     * When no md5 can be computed, the path itself is the key, so that file's entries match by
     * path. Hashing happens outside the lock, so two threads may hash the same file before one
     * stores the result.
     */
    public String getMd5(String path) {
        synchronized (md5Cache) {
            String md5 = md5Cache.get(path);
            if (md5 != null) return md5;
        }
        String md5 = Md5Utils.fileMd5ForPath(path, true);
        if (md5 != null) {
            synchronized (md5Cache) {
                md5Cache.put(path, md5);
            }
            return md5;
        } else
            return path;//if md5 is not avaiable ,use path as instend
    }

    public void requestCache(final String fullPath, final long from, final long end) {
        if (!FileUtils.isReadableFile(fullPath)) {
            AppLogger.error(TAG, "audio file not exits:%s", fullPath);
            return;
        }
        String md5 = getMd5(fullPath);
        synchronized (items) {
            for (PCMCacheItem it : items) {
                // An end of -1 counts as covering any requested end. Reuse refreshes modifiedDate,
                // which keeps the entry out of the two-day prune.
                if (TextUtils.equals(md5, it.md5)
                        && it.from <= from
                        && (it.end == -1 || it.end >= end)) {
                    it.modifiedDate = new Date();
                    return;
                }
            }

//        0 音频 开始缓存
            PCMCacheItem cacheItem = new PCMCacheItem();
            cacheItem.url = fullPath;
            cacheItem.md5 = md5;
            cacheItem.from = from;
            cacheItem.end = end;
            items.add(cacheItem);
            // The file name joins the md5 of the lowercased path with from and end, e.g.
            // <md5>_0_5000.pcm.
            cacheItem.pcmFullPath = FileUtils.joinFilePath(cacheDir, String.format("%s_%d_%d.pcm", Md5Utils.md5OfString(fullPath.toLowerCase()), cacheItem.from, cacheItem.end));
            startCaching(cacheItem);
        }
    }

    public void save() {
        try {
            byte[] bytes = null;
            synchronized (items) {
                bytes = ObjectSerializer.serialize(items);
            }
            if (bytes != null) {
                AppSetting.getInstance().setBytes("pcm_cache_list", bytes);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }

    }

    /**
     * The AudioSegment is opened and its start time read on the calling thread, while decoding
     * runs on the pool. duringCache stays true from here until the job finishes, success or not.
     */
    public void startCaching(final PCMCacheItem cacheItem) {
        final AudioSegment segment = new AudioSegment(cacheItem.url);
        final String path;
        synchronized (cacheItem) {
            path = cacheItem.pcmFullPath;
            cacheItem.duringCache.set(true);
            cacheItem.cachedLen = 0;
            cacheItem.startTime = segment.getStartTime();
        }
        ThreadPools.submitToTwoThreadPool(new Runnable() {
            @Override
            public void run() {
                AppLogger.error(TAG, "start to cache pcm of :%s to path:%s", cacheItem.url, cacheItem.pcmFullPath);
                // Decoding starts at from or at the stream's start time, whichever is later.
                long currentTime = Math.max(cacheItem.from, cacheItem.startTime);
                segment.seekTo(currentTime);
                long increment = 0;
                // A positive end is clamped to the file's duration; otherwise end becomes the full
                // duration and is written back into the item.
                long end = cacheItem.end > 0 ? Math.min(segment.getDuration(), cacheItem.end) : (cacheItem.end = segment.getDuration());
                ensureCacheDir();//ensure cache dir ready
                try (FileOutputStream outputStream = new FileOutputStream(path)) {
                    while (currentTime < end) {
                        // Each step reads at most 1000 ms, so 0 to 2500 reads 1000, 1000, then
                        // 500. An empty chunk stops the loop, leaving a partial file whose byte
                        // count is in cachedLen.
                        increment = Math.min(1000, end - currentTime);
                        byte[] data = segment.getPcmAtDuration(increment);
                        if (data != null && data.length > 0) {
                            outputStream.write(data);
                            currentTime += increment;
                            cacheItem.cachedLen += data.length;
                        } else {
                            AppLogger.error(TAG, "grabAudio return failed,curpos:%d,readduration:%d", currentTime, increment);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // On an open or write error the whole list is pruned, which drops this item if
                    // its file is unreadable.
                    pruneItems();
                    AppLogger.error(TAG, e);
                } finally {
                    segment.release();
                }

                synchronized (cacheItem) {
                    cacheItem.duringCache.set(false);
                    AppLogger.error(TAG, "finish cache pcm of :%s", cacheItem.url);
                }
                save();
            }
        });
    }
}
