/*
 * Keeps two caches, each held both in memory and on disk and built with the DualCache library: one
 * holds an emoji response list and one holds lists of string ids keyed by name. initCaches must
 * run before addToStringList or getFromCache can reach a cache. Disk entries are written as Gson
 * JSON passed through CipherUtils.crypt and read back through the same call, so each round trip
 * depends on that call undoing itself. addToStringList reads a list, appends an id once and writes
 * the list back to the same cache.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.data.MyHttpResList;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.utils.FileUtils;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

import app.util2.AppLogger;
import app.util2.CipherUtils;

import java.io.File;
import java.util.ArrayList;

public class EmojiCache {
    public boolean ready;
    /**
     * Created in initCaches and null until then.
     */
    public DualCache<MyHttpResList<MyEmojiItem>> emojiListCache;
    public DualCache<ArrayList<String>> stringListCache;
    public Context appContext;
    public final String cacheName="";
    /**
     * The version passed to both cache builders.
     */
    public final int cacheVersion=2;
    /**
     * The disk limit in bytes for each cache, 10 MiB; both caches store their files in the same
     * directory.
     */
    public int diskCacheSize=10*1024*1024;

    public void attachContext(Context context) {
        // A null context leaves appContext unchanged; otherwise the application Context taken from
        // it is stored.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public void addToStringList(String cacheName,String cid){
        try {
            // The parameter shadows the field of the same name and is replaced by the key that
            // EmojiDataLayer.cacheKeyOf derives from it.
            cacheName= EmojiDataLayer.cacheKeyOf(cacheName);
            ArrayList<String> list = getFromCache(stringListCache, cacheName);
            // A missing or unreadable entry starts a new empty list.
            if (list == null) {
                list = new ArrayList<>();
            }
            boolean result = false;
            synchronized (list){
                // Duplicates are skipped, and put runs only when an id was actually added, so
                // repeating an id causes no write.
                if(!list.contains(cid)) {
                    result = list.add(cid);
                }
            }
            if (result) {
                stringListCache.put(cacheName, list);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public  <T> T getFromCache(DualCache cache, String key) {
        try {
            // The unchecked cast lets one helper serve both caches; the caller's variable type
            // picks T.
            return (T)cache.get(key);
        } catch (Exception e) {
            AppLogger.error("MyEmojiOperationBase", e);
            // Any read failure, such as a disk entry that no longer deserializes, deletes the key
            // so the bad entry is not hit again, and null is returned as for a miss.
            if (cache != null && key != null) {
                cache.delete(key);
            }
            return null;
        }
    }

    public Context getContext() {
        return appContext;
    }

    public void initCaches(Context context){
        // The memory budget is based on the heap that is free at this moment, with a fallback of 1
        // MiB when the reported value is 1 or less.
        long maxMem = Runtime.getRuntime().freeMemory();
        if(maxMem<=1) maxMem=1024*1024;
        File dir = FileUtils.getAppDir("emojis", context);
        if(!dir.isDirectory()){
            dir.mkdirs();
        }
        Builder<MyHttpResList<MyEmojiItem>> builder = new Builder("httpemojireslist", cacheVersion);
        emojiListCache = builder
                .useReferenceInRam((int) maxMem / 15, new SizeOf<MyHttpResList<MyEmojiItem>>() {
                    public final int defaultSize=40;
                    @Override
                    public int sizeOf(MyHttpResList<MyEmojiItem> myEmojiItemMyHttpResList) {
                        // Estimates 40 units for each item plus 40 for the list itself; for
                        // example, 9 items give (9+1)*40 = 400, and a null response or item list
                        // counts as 40.
                        if(myEmojiItemMyHttpResList!=null){
                            ArrayList<MyEmojiItem> resList = myEmojiItemMyHttpResList.resList;
                            if(resList!=null)
                                return (resList.size()+1)*defaultSize;
                        }
                        return defaultSize;
                    }
                })
                .useSerializerInDisk(diskCacheSize, dir, new CacheSerializer<MyHttpResList<MyEmojiItem>>() {
                    @Override
                    public MyHttpResList<MyEmojiItem> fromString(String datajson) {
                        try {
                            datajson=CipherUtils.crypt(datajson, "");
                            Gson gson = new Gson();
                            // The TypeToken carries the generic type that Gson can't recover on
                            // its own because of erasure.
                            return gson.fromJson(datajson, new TypeToken<MyHttpResList<MyEmojiItem>>(){}.getType());
                        } catch (Exception e) {
                            Log.e("MyEmojiOperationBase", String.format("Failed to fromJson,src:%s", datajson), e);
                            return null;
                        }
                    }

                    @Override
                    public String toString(MyHttpResList<MyEmojiItem> strCacheData) {
                        try {
                            Gson gson = new Gson();
                            String jsontext = gson.toJson(strCacheData, new TypeToken<MyHttpResList<MyEmojiItem>>(){}.getType());
                            return CipherUtils.crypt(jsontext, "");
                        } catch (Exception e) {
                            Log.e("MyEmojiOperationBase", String.format("Failed to toString"), e);
                            return null;
                        }
                    }
                })
                .build();
        Builder<ArrayList<String>> listBuilder = new Builder(cacheName, cacheVersion);
        stringListCache = listBuilder
                .useReferenceInRam((int) maxMem / 15, new SizeOf<ArrayList<String>>() {
                    public final int defaultSize=40;
                    @Override
                    public int sizeOf(ArrayList<String> data) {
                        // Counts two bytes per char plus a base of 40; for example, the ids ab and
                        // cde give 40 + 2*5 = 50, and a null list counts as 40.
                        if(data!=null) {
                            int total=0;
                            for(String emoji:data)
                                total+=emoji.length();
                            return defaultSize + 2*total;
                        }
                        else
                            return defaultSize;
                    }
                })
                .useSerializerInDisk(diskCacheSize, dir, new CacheSerializer<ArrayList<String>>() {
                    @Override
                    public ArrayList<String> fromString(String datajson) {
                        try {
                            datajson=CipherUtils.crypt(datajson, "");
                            Gson gson = new Gson();
                            return gson.fromJson(datajson, new TypeToken<ArrayList<String>>(){}.getType());
                        } catch (Exception e) {
                            Log.e("MyEmojiOperationBase", String.format("Failed to fromJson,src:%s", datajson), e);
                            return null;
                        }
                    }

                    @Override
                    public String toString(ArrayList<String> strCacheData) {
                        try {
                            Gson gson = new Gson();
                            String jsontext = gson.toJson(strCacheData, new TypeToken<ArrayList<String>>(){}.getType());
                            return CipherUtils.crypt(jsontext, "");
                        } catch (Exception e) {
                            Log.e("MyEmojiOperationBase", String.format("Failed to toString"), e);
                            return null;
                        }
                    }
                })
                .build();
    }


}
