/*
 * Describes one audio file with its path, name, size, checksum, timestamps, storage kind, cover
 * and tag text, and carries it between Android components as a Parcelable. Fields are public and
 * also reachable through getters. Some setters return the object so calls can be chained, while
 * others return nothing. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order.
 */
package layout.ae.ui.cutmp3;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicInfo implements Parcelable, Cloneable {
    /**
     * Constants for storageType; nothing in this class checks that storageType holds one of them.
     */
    public interface Type {
        int LOCAL = 0;
        int ONLINE = 1;
    }

    /**
     * Boxed so that an id can be absent: it stays null until setId is called, and
     * writeValue/readValue carry that null through a Parcel.
     */
    public Long id = null;
    public String filepath;
    public String filename;
    public long fileSize;
    public String md5;
    public long lastModified;
    public int storageType;
    public String coverPath;
    public String album;
    public String title;

    public String artist;


    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public Long getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getStorageType() {
        return storageType;
    }

    public String getTitle() {
        return title;
    }

    public MusicInfo() {
    }

    public MusicInfo setStorageType(int storageType) {
        this.storageType = storageType;
        return this;
    }

    public MusicInfo setAlbum(String album) {
        this.album = album;
        return this;
    }

    public MusicInfo setArtist(String artist) {
        this.artist = artist;
        return this;
    }



    /**
     * A null argument is stored as an empty string, but title can still be null if setTitle is
     * never called or a null title was parceled.
     */
    public MusicInfo setTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MusicInfo setCoverPath(String coverPath) {
        this.coverPath = coverPath;
        return this;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MusicInfo mc = null;
        try {
            mc = (MusicInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return mc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is the read order in MusicInfo(Parcel), ending with md5 and then
        // lastModified; a new field must go at the same position in both.
        parcel.writeValue(this.id);
        parcel.writeString(this.filepath);
        parcel.writeString(this.filename);
        parcel.writeLong(this.fileSize);
        parcel.writeInt(this.storageType);
        parcel.writeString(this.coverPath);
        parcel.writeString(this.album);
        parcel.writeString(this.title);
        parcel.writeString(this.artist);
        parcel.writeString(this.md5);
        parcel.writeLong(this.lastModified);
    }

    public MusicInfo(Parcel parcel) {
        // readValue with Long's class loader gives back the boxed Long, or null when a null id was
        // written.
        this.id = (Long) parcel.readValue(Long.class.getClassLoader());
        this.filepath = parcel.readString();
        this.filename = parcel.readString();
        this.fileSize = parcel.readLong();
        this.storageType = parcel.readInt();
        this.coverPath = parcel.readString();
        this.album = parcel.readString();
        this.title = parcel.readString();
        this.artist = parcel.readString();
        this.md5 = parcel.readString();
        this.lastModified = parcel.readLong();
    }

    /**
     * Parcelable needs this static CREATOR; the platform calls createFromParcel to rebuild an
     * object and newArray for typed arrays.
     */
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {

        @Override
        public MusicInfo createFromParcel(Parcel parcel) {
            return new MusicInfo(parcel);
        }

        @Override
        public MusicInfo[] newArray(int i) {
            return new MusicInfo[i];
        }
    };
}
