/*
 * Newer record of a saved work that stores its creation time as epoch milliseconds and adds owner,
 * font list and flag fields, each tagged with the version it appeared in. getCreatedTime and
 * getModifiedTime build their answers from ctime, using a transient cache and a transient modified
 * time that both start empty after deserialization. equals covers the file fields, ownership, the
 * backup flag and ctime, while the hash depends only on workId. adjustDir moves the record to a
 * new directory, rebases its file paths and saves it through WorkUtils.
 */
package layout.aftereffects.ui.works;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.utils.FileUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.nustaq.serialization.annotations.Version;

public class WorkItem2 implements Serializable {
    static final String TAG = "WorkItem2";
    public String workId;
    public String work_dir;
    public String title;
    public String previewimagepath;
    public String maker_url;
    public int saveFormat;
    public long work_duration_ms;
    @Version(4)
    public String orginal_work_dir;

    /**
     * Creation time in epoch milliseconds; setCreatedTime writes it and getCreatedTime rebuilds a
     * calendar from it.
     */
    @Version(4)
    public long ctime;

    // 创建时间的缓存，不序列化
    @JSONField(serialize = false)
    public transient GregorianCalendar createdTimeCache;

    // version17
    @Version(17)
    public boolean isUploadedAsTemplate;

    // version21
    @Version(21)
    public List<FontNameAndPath> usedFonts;

    @Version(value = 25)
    public TYUserPublicInfo owner;

    // 26：是否编辑资源保存的
    @Version(value = 26)
    public boolean isSaveFromTemplate;

    @Version(value = 28)
    public boolean isSaved = false;

    // 修改时间，不参与序列化
    @JSONField(serialize = false)
    public transient long modifiedTime;

    // 59：是否已为Android 11及以上备份过
    @Version(value = 59)
    public boolean backupAlreadyForAndroid11OrHigher;

    /**
     * The first call builds a calendar from ctime, where ctime 0 gives the epoch start, and later
     * calls return that same instance, so changing it changes the cache.
     */
    @JSONField(serialize = false)
    public GregorianCalendar getCreatedTime() {
        if (createdTimeCache != null)
            return createdTimeCache;

        createdTimeCache = new GregorianCalendar();
        createdTimeCache.setTime(new Date(ctime));
        return createdTimeCache;
    }

    @JSONField(serialize = false)
    public String getKey() {
        return workId;
    }

    /**
     * True only when work_dir is a directory that FileUtils also reports as holding files.
     */
    public boolean isWorksExists() {
        return FileUtils.isDirectoryPath(work_dir)
                && FileUtils.hasFiles(work_dir);
    }

    /**
     * modifiedTime is transient, so after deserialization it is 0 and ctime is returned; for
     * example modifiedTime 0 and ctime 1000 gives 1000.
     */
    @JSONField(serialize = false)
    public long getModifiedTime() {
        if (modifiedTime > 0) {
            return modifiedTime;
        }
        return ctime;
    }

    @Override
    public int hashCode() {
        // A null workId hashes to 0; equal items share workId, so their hashes match.
        if (workId != null) {
            return workId.hashCode();
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkItem2 item = (WorkItem2) o;
        if (work_duration_ms != item.work_duration_ms) return false;
        if (workId != null ? !workId.equals(item.workId) : item.workId != null) return false;
        if (work_dir != null ? !work_dir.equals(item.work_dir) : item.work_dir != null)
            return false;
        if (title != null ? !title.equals(item.title) : item.title != null) return false;
        if (previewimagepath != null ? !previewimagepath.equals(item.previewimagepath) : item.previewimagepath != null)
            return false;
        if (maker_url != null ? !maker_url.equals(item.maker_url) : item.maker_url != null)
            return false;

        // Two owners must have the same userId, compared with TextUtils.equals so null ids count
        // as equal; two null owners must agree on isSaveFromTemplate; one null owner makes the
        // items unequal.
        if (owner != null && item.owner != null) {
            if (!TextUtils.equals(owner.userId, item.owner.userId))
                return false;
        } else if (owner == null && item.owner == null) {
            if (isSaveFromTemplate != item.isSaveFromTemplate)
                return false;
        } else
            return false;

        // Beyond that, the backup flag and ctime must both match.
        if (backupAlreadyForAndroid11OrHigher == item.backupAlreadyForAndroid11OrHigher)
            return ctime == item.ctime;

        return false;
    }

    /**
     * A null calendar becomes the current time; the calendar passed in is kept as the cache, so
     * later changes to it show in getCreatedTime but not in ctime.
     */
    public void setCreatedTime(GregorianCalendar ctime) {
        if (ctime == null)
            ctime = new GregorianCalendar();
        this.ctime = ctime.getTime().getTime();
        createdTimeCache = ctime;
    }

    /**
     * Returns without saving when both the directory and the id already match. Otherwise workId
     * becomes what FileUtils.getDirName gives for the new path, and the preview and maker paths
     * keep the names FileUtils.getFileNameFromPath extracts, joined onto the new directory. An
     * empty or null path is left unchanged.
     */
    public void adjustDir(String newDirPath) {
        String tmpWorkId = FileUtils.getDirName(newDirPath);
        if (work_dir != null && work_dir.equals(newDirPath) && TextUtils.equals(workId, tmpWorkId))
            return;

        work_dir = newDirPath;
        workId = tmpWorkId;
        if (previewimagepath != null && previewimagepath.length() > 0) {
            String name = FileUtils.getFileNameFromPath(previewimagepath);
            // work_dir already holds newDirPath here, so both paths are joined onto the same
            // directory.
            previewimagepath = FileUtils.joinFilePath(work_dir, name);
        }
        if (!TextUtils.isEmpty(maker_url)) {
            String name = FileUtils.getFileNameFromPath(maker_url);
            maker_url = FileUtils.joinFilePath(newDirPath, name);
        }

        // Persists the moved record; the early return skips this.
        WorkUtils.saveWork(this);
    }
}
