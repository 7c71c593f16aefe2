/*
 * Base for serializable persisted state: each object holds an id, a saved version and a transient
 * modified counter. Constructors take an id from IdGenerator or from the caller and pass the
 * object to addState. Equality needs the same concrete class, id and version, while hashCode uses
 * only the id. onPrepareSave stamps WorkSpaceState.kVersion, which isOldVersion later compares
 * against.
 */
package layout.ae.persist;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;

public abstract class BaseState implements Serializable {

    public interface ILoadProgress {
        void onProgress(float pecent);
    }

    /**
     * Saved format version, compared against WorkSpaceState.kVersion and, for isPrev3_0, against
     * 46.
     */
    @Version(18)
    public int verion;

    public long id;

    @JSONField(serialize = false)
    protected transient AtomicInteger modified = new AtomicInteger(0);

    public BaseState() {
        this.id = IdGenerator.nextId();
        addState(this);
    }

    public BaseState(long id) {
        this.id = id;
        addState(this);
    }

    static transient Map<Long, BaseState> id2existstate = new HashMap<>();

    /**
     * Sizes must match, then each entry of anotherMap must match map by Arrays.equals. A null
     * value matches only a key present in map with a null value. A ClassCastException or
     * NullPointerException from the lookups returns false.
     */
    public static boolean mapbytes_equals(Map<String, byte[]> map, Map<String, byte[]> anotherMap) {
        if (map.size() != anotherMap.size()) {
            return false;
        }
        try {
            for (Map.Entry<String, byte[]> entry : anotherMap.entrySet()) {
                String key = entry.getKey();
                byte[] value = entry.getValue();
                if (value == null) {
                    if (map.get(key) == null && map.containsKey(key)) {
                        continue;
                    } else {
                        return false;
                    }
                } else {
                    if (!Arrays.equals(value, map.get(key))) {
                        return false;
                    }
                }
            }
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }

        return true;
    }

    public static void addState(BaseState state) {
    }

    /**
     * Multiplies the frame by the rate: frame 30 at rate 0.5 gives 15. Fractions are truncated
     * toward zero, and null returns null.
     */
    public static Long mapFrameToTime(Long frameTime, float frameRate) {
        if (frameTime == null)
            return null;

        return (long) (frameTime * frameRate);
    }

    /**
     * Copies the version and marks c modified; c takes this id only for a real copy.
     */
    public void copyTo(BaseState c, boolean isRealCopy) {
        if (isRealCopy) {
            c.id = this.id;
        }

        c.setModified(true);
        c.verion = this.verion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            AppLogger.error(TAG, "o class:%s not equal to :%s", this.getClass().toString(),
                    o == null ? "null" : o.getClass().toString());
            return false;
        }

        BaseState baseState = (BaseState) o;

        boolean is_same = id == baseState.id;
        if (!is_same) {
            return is_same;
        }

        if (this.verion != baseState.verion) {
            AppLogger.error(TAG, "version is not equal");
            return false;
        }

        return true;
    }

    public long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public boolean isModified() {
        return modified.get() > 0;
    }

    public boolean isOldVersion() {
        return verion < WorkSpaceState.kVersion;
    }

    public boolean isPrev3_0() {
        return verion < 46;
    }

    public boolean isTopState() {
        return false;
    }

    public void onPrepareSave() {
        this.verion = WorkSpaceState.kVersion;
    }

    public void resetModified() {
        this.modified.set(0);
    }

    public void setId(long id) {
        this.id = id;
        addState(this);
        setModified(true);
    }

    /**
     * A counter, not a flag: two true calls then one false leave 1, so isModified stays true. A
     * false at zero is clamped back to 0.
     */
    public void setModified(boolean modified) {
        if (modified) {
            this.modified.incrementAndGet();
        } else {
            if (this.modified.decrementAndGet() < 0) {
                this.modified.set(0);
            }
        }
    }

    static final String TAG = BaseState.class.getSimpleName();


}
