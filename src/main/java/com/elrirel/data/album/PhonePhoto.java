/*
 * Represents one image or video file on the device, keyed by its path; it can be drawn as a
 * thumbnail, streamed, copied, and tagged with the albums it belongs to. setPhotoUri fixes the
 * path, the video flag and the file size, which later decide the thumbnail source and the too-big
 * check. Album names live in a set guarded by its own lock. A Parcel carries only the id, album
 * names, path and status, while Java serialization includes the other fields as well.
 */
package com.elrirel.data.album;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elrirel.mode.MyImageManage;
import com.elrirel.utils.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import layout.common.views.MyImageView;

import analytics.MediaFrameCache;

import org.jetbrains.annotations.NotNull;

import app.util2.CancelToken;
import app.util2.AppLogger;

import app.async.Predicate;

public class PhonePhoto implements Parcelable, Serializable, IAlbumMedia {
    /**
     * id
     */
    public int id;
    /**
     * 相应的相册名字
     */
    public HashSet<String> albumName = new HashSet<>();
    /**
     * 照片url
     */
    public String photoUri;
    public boolean status = false;
    public String ContentUrl;
    public long fileSize;
    private boolean isVideo;
    public Date addedTime;
    public boolean isConverted = false;
    String ext;
    public long videoStartFrame = 0L;
    /**
     * The set's lock keeps the check and the insert together, and containAlubmName and
     * getAlbumName read under the same lock.
     */
    public void addAlbumName(String name) {
        synchronized (albumName) {
            if (!albumName.contains(name)) {
                albumName.add(name);
            }
        }
    }

    @Override
    public boolean containAlubmName(String name) {
        synchronized (albumName) {
            return albumName.contains(name);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeStringList(new ArrayList<>(this.albumName));
        dest.writeString(this.photoUri);
        dest.writeByte((byte) (status ? 1 : 0));
    }

    public PhonePhoto() {
    }

    /**
     * Reads the four written fields back in order; the remaining fields keep their defaults, so
     * isVideo is false and addedTime is null.
     */
    public PhonePhoto(Parcel in) {
        this.id = in.readInt();
        List<String> tempAlbumName = new ArrayList<>();
        in.readStringList(tempAlbumName);
        for (String strTmp : tempAlbumName) {
            albumName.add(strTmp);
        }
        this.photoUri = in.readString();
        this.status = in.readByte() != 0;
    }

    public static final Parcelable.Creator<PhonePhoto> CREATOR = new Parcelable.Creator<PhonePhoto>() {
        @Override
        public PhonePhoto createFromParcel(Parcel source) {
            return new PhonePhoto(source);
        }

        @Override
        public PhonePhoto[] newArray(int size) {
            return new PhonePhoto[size];
        }
    };

    /**
     * Copies under the set's lock, unlike getAlbums, which returns the live set.
     */
    public List<String> getAlbumName() {
        synchronized (albumName) {
            return new ArrayList<>(albumName);
        }
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Records the file size through FileUtils at once, so the too-big check reads a stored value.
     */
    public void setPhotoUri(String photoUri, boolean isVideo) {
        this.photoUri = photoUri;
        this.isVideo = isVideo;
        this.fileSize = FileUtils.getAvailableSize(photoUri);
    }


    @NotNull
    @Override
    public Set<String> getAlbums() {
        return albumName;
    }

    @NotNull
    @Override
    public String getUniqueStr() {
        // The path doubles as the unique key that PhoneAlbum uses to reject duplicates.
        return getPhotoUri();
    }

    @Override
    public boolean isVideo() {
        return isVideo;
    }

    @NotNull
    @Override
    public Date getTime() {
        // Returns addedTime as the caller set it; PhoneAlbum sorts on this value.
        return addedTime;
    }

    @Override
    public boolean onlyShowStaticPreviewBecauseTooBig() {
        // The threshold is 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size already
        // counts as too big.
        return fileSize >= (5 * 1024 * 1024);
    }

    @Override
    public void drawThumb(@NotNull ImageView iv, CancelToken ct) {
        if (isVideo) {
            MyImageView.loadBitmapAsync(iv, ct, new Predicate<Bitmap, CancelToken>() {
                @Override
                public Bitmap Func1(CancelToken a_) {
                    if (a_.checkCancelled()) {
                        return null;
                    }
                    return MediaFrameCache.getInstance().getThumbnailAt(photoUri, 1L);
                }
            });
        } else {
            MyImageManage.getInstance().loadImageWithToken(photoUri, ct, new MyImageManage.ImageLoadListener() {
                @Override
                public void onProgress(String iRequestID, float f) {

                }

                @Override
                public void onFinish(String iRequestID, String path, Drawable drawable) {
                    if (ct.checkCancelled()) {
                        AppLogger.error("phonephoto", "cancel load");
                        return;
                    }
                    iv.setImageDrawable(drawable);
                }

                @Override
                public void onFailed(String iRequestID, Exception e, Drawable errorDrawable) {
                    if (ct.checkCancelled()) {
                        return;
                    }
                    // A failed load clears the view instead of showing the supplied error
                    // drawable.
                    iv.setImageDrawable(null);
                }
            });
        }
    }

    @Override
    public void drawThumbOrFirstFrameOfGif(@NonNull ImageView view, @NonNull CancelToken ct) {
        // Checks both the caller's token and the loader's token; pictures, GIFs included, take the
        // frame at 1 and videos the frame at 100.
        MyImageView.loadBitmapAsync(view, ct, new Predicate<Bitmap, CancelToken>() {
            @Override
            public Bitmap Func1(CancelToken a_) {
                if (ct.checkCancelled() || a_.checkCancelled()) {
                    return null;
                }
                if (!isVideo()) {
                    return MediaFrameCache.getInstance().getThumbnailAt(photoUri, 1L);
                } else {
                    return MediaFrameCache.getInstance().getThumbnailAt(photoUri, 100L);
                }
            }
        });
    }

    @NonNull
    @Override
    public InputStream getFileStream() throws IOException {
        // Opens a new stream on each call, and the caller must close it.
        return new FileInputStream(photoUri);
    }

    @Override
    public boolean isGifOrWebp() {
        // TextUtils.equals is case-sensitive, so only the exact strings gif and webp from
        // getMediaExt match.
        return TextUtils.equals(getMediaExt(), "gif")
                || TextUtils.equals(getMediaExt(), "webp");
    }

    @Override
    public void copyToDst(@NotNull OutputStream output) throws IOException {
        InputStream input = null;
        try {
            input = new FileInputStream(photoUri);
            FileUtils.copyStream(input, output);
        } finally {
            if (null != input)
                input.close();
        }
    }

    @NotNull
    @Override
    public String getMediaExt() {
        // Works out the extension once and caches it, so a later path change does not refresh it.
        if (null != ext) {
            return ext;
        }
        ext = FileUtils.getFileExt(photoUri);
        return ext;
    }

    /**
     * Equality depends on photoUri alone, and hashCode is overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        // Null and any object that is not a PhonePhoto are unequal; two null paths count as equal.
        if (obj != null && obj instanceof PhonePhoto) {
            PhonePhoto photo = (PhonePhoto) obj;
            if (photoUri == null) {
                return photo.getPhotoUri() == null;
            }
            return photoUri.equals(photo.getPhotoUri());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return photoUri == null ? 0 : photoUri.hashCode();
    }

    @Override
    public int getId() {
        return id;
    }
}
