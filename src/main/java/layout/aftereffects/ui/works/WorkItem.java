/*
 * Record of one saved work: its id, directory, title, preview image path, maker url, save format,
 * duration and creation time. The hash depends only on workId, while equals also compares
 * directory, title, preview path, maker url and duration, and ignores saveFormat, created_time and
 * orginal_work_dir. Equal items therefore always share a hash. toWorkItem2 copies every field into
 * a WorkItem2, routing the creation time through WorkItem2.setCreatedTime, which turns a null
 * calendar into the current time.
 */
package layout.aftereffects.ui.works;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.nustaq.serialization.annotations.Version;

/**
 * 记录一个work的关键信息
 */
public class WorkItem implements Serializable {
    public String workId;
    public String work_dir;
    public String title;
    public String previewimagepath;
    public String maker_url;
    public int saveFormat;
    public long work_duration_ms;

    public GregorianCalendar created_time;

    /**
     * Tagged with version 4 for the serialization library's versioned field handling.
     */
    @Version(4)
    public String orginal_work_dir;

    /**
     * Kept out of fastjson output so the creation time is not written a second time through this
     * getter; the public field itself is still serialized.
     */
    @JSONField(serialize = false)
    public GregorianCalendar getCreatedTime() {
        return created_time;
    }

    /**
     * The key is the work id, so it may be null.
     */
    @JSONField(serialize = false)
    public String getKey() {
        return workId;
    }

    /**
     * A null workId hashes to 0.
     */
    @Override
    public int hashCode() {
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

        WorkItem item = (WorkItem) o;

        if (work_duration_ms != item.work_duration_ms) return false;
        if (workId != null ? !workId.equals(item.workId) : item.workId != null) return false;
        if (work_dir != null ? !work_dir.equals(item.work_dir) : item.work_dir != null)
            return false;
        if (title != null ? !title.equals(item.title) : item.title != null) return false;
        if (previewimagepath != null ? !previewimagepath.equals(item.previewimagepath) : item.previewimagepath != null)
            return false;
        return maker_url != null ? maker_url.equals(item.maker_url) : item.maker_url == null;
    }

    /**
     * Copies every field; the destination stores the time as epoch milliseconds plus a cached
     * calendar.
     */
    public WorkItem2 toWorkItem2() {
        WorkItem2 item = new WorkItem2();
        item.workId = workId;
        item.work_dir = work_dir;
        item.title = title;
        item.previewimagepath = previewimagepath;
        item.maker_url = maker_url;
        item.saveFormat = saveFormat;
        item.work_duration_ms = work_duration_ms;
        item.orginal_work_dir = orginal_work_dir;
        item.setCreatedTime(created_time);
        return item;
    }
}
