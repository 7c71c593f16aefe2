/*
 * Groups phone media into one album. addMedia is the entry point: it rejects empty or repeated
 * keys, updates the picture and video counts and flags, and keeps the list newest first. Listeners
 * register through the dispatcher and hear about changes on the main thread when
 * fireOnMediaChanges is called. The media list and the key set are synchronized collections shared
 * by these paths, and getAlbumPhotos hands out copies. Equality and the hash use the name, the
 * cover and the two counts, not the id.
 */
package com.elrirel.data.album;

import android.text.TextUtils;

import com.airbnb.lottie.model.layer.Layer;

import app.util2.AppLogger;
import app.util2.ActionDispatcher;
import app.util2.ThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhoneAlbum {
    /**
     * 相册id
     */
    private int id;
    /**
     * 相册名称
     */
    private String name = "";
    /**
     * 相册图片视频数量
     */
    public int picNumber, videoNumber;

    /**
     * 封面uri
     */
    private String coverUri;
    public boolean isAll;
    static final String TAG = "PhoneAlbum";
    public boolean hasVideo = false;
    public boolean hasPic = false;

    public void addiMyHasPicOrVideoChange(IMyHasPicOrVideoChange change) {
        // remove first so the listener is registered only once
        orVideoChangeListenerWrapper.removeListener(change);
        orVideoChangeListenerWrapper.addListener(change);
    }

    /**
     * Posts to the main thread, then gives the dispatcher a callback that calls onChange with this
     * album, so listeners may update views.
     */
    public void fireOnMediaChanges() {
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                orVideoChangeListenerWrapper.dispatch(Layer.dispatchKey(PhoneAlbum.this, "onChange"),
                        iMyHasPicOrVideoChange -> iMyHasPicOrVideoChange.onChange(PhoneAlbum.this));
            }
        });
    }

    ActionDispatcher<IMyHasPicOrVideoChange> orVideoChangeListenerWrapper = new ActionDispatcher<>();

    public ActionDispatcher<IMyHasPicOrVideoChange> getOrVideoChangeListenerWrapper() {
        return orVideoChangeListenerWrapper;
    }

    /**
     * 包含的图片
     */
    private List<IAlbumMedia> albumPhotos = Collections.synchronizedList(new ArrayList<>());

    /**
     * Unique strings of the media already added, used to drop duplicates without scanning the
     * list.
     */
    Set<String> urls = Collections.synchronizedSet(new HashSet<>());

    public int getAllPhotoCount() {
        return albumPhotos.size();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverUri() {
        return coverUri;
    }


    /**
     * Returns a copy, so callers can iterate or change it without affecting the album or racing
     * with addMedia.
     */
    public List<IAlbumMedia> getAlbumPhotos() {
        if (albumPhotos == null) {
            albumPhotos = new ArrayList<>();
        }
        return new ArrayList<>(albumPhotos);
    }

    /**
     * Synchronized on the album, so the duplicate check, the add to both collections and the
     * counter updates happen as one step.
     */
    public synchronized boolean addMedia(IAlbumMedia photo) {
        if (photo == null || TextUtils.isEmpty(photo.getUniqueStr())) {
            AppLogger.error(TAG, "photo uri is empty");
            return false;
        }
        // A repeated unique string returns false and leaves the counts alone; adding the same path
        // twice gives one entry and picNumber 1.
        if (urls.contains(photo.getUniqueStr())) {
            return false;
        }
        albumPhotos.add(photo);
        urls.add(photo.getUniqueStr());
        if(photo.isVideo()) {
            videoNumber++;
            if (!hasVideo) {
                hasVideo = true;
            }
        } else if(!photo.isVideo()) {
            picNumber++;
            if (!hasPic) {
                hasPic = true;
            }
        }
        // Re-sorts after every add, newest first, by comparing o2's time against o1's.
        Collections.sort(albumPhotos, new Comparator<IAlbumMedia>() {
            @Override
            public int compare(IAlbumMedia o1, IAlbumMedia o2) {
                return o2.getTime().compareTo(o1.getTime());
            }
        });
        return true;
    }

    /**
     * Applies the same newest-first order as addMedia, when called.
     */
    public void sortMediasByTimeDesc() {
        Collections.sort(albumPhotos, new Comparator<IAlbumMedia>() {
            @Override
            public int compare(IAlbumMedia o1, IAlbumMedia o2) {
                return o2.getTime().compareTo(o1.getTime());
            }
        });
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets the name and the all-media flag together.
     */
    public void setName(String name, boolean isAll) {
        this.name = name;
        this.isAll = isAll;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }

    public boolean isAll() {
        return isAll;
    }

    public interface IMyHasPicOrVideoChange {
        void onChange(PhoneAlbum it);
    }

    /**
     * Compares the name, the cover uri and both counts; the id and the actual media are ignored,
     * so albums with the same labels and counts compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhoneAlbum)) return false;

        PhoneAlbum phoneAlbum = (PhoneAlbum) o;

        if (picNumber != phoneAlbum.picNumber) return false;
        if (videoNumber != phoneAlbum.videoNumber) return false;
        if (name != null ? !name.equals(phoneAlbum.name) : phoneAlbum.name != null) return false;
        return coverUri != null ? coverUri.equals(phoneAlbum.coverUri) : phoneAlbum.coverUri == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (coverUri != null ? coverUri.hashCode() : 0);
        result = 31 * result + picNumber;
        result = 31 * result + videoNumber;
        return result;
    }
}
