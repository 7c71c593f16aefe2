/*
 * Wraps a LevelDB database stored in one directory and offers string, byte-array, long-key and
 * serialized-object reads and writes, each of which opens the database lazily through openDatabase
 * under a per-instance ReentrantLock. A static registry maps each path to a weak reference, so
 * getOrCreate and getOrCreateWithOptions return the live instance for a path, while close and
 * closeAll remove entries. openDatabase retries on lock-file errors and can run a LevelDB repair,
 * and openRepaired wipes the directory if opening still fails. Read and write failures are logged
 * rather than thrown.
 */
package analytics;

import android.text.TextUtils;

import com.github.hf.leveldb.LevelDB;
import com.google.gson.Gson;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.util2.AppLogger;
import app.util2.LongToBytes;
import app.util2.ObjectSerializer;

/**
 * Being AutoCloseable lets try-with-resources call close, which both closes LevelDB and drops this
 * path from the shared registry.
 */
public class KeyValueDB implements AutoCloseable {

    public final String tag = "MyKeyValueDB";

    /**
     * Serves as both the LevelDB directory and the registry key; an empty path makes openDatabase
     * return false without trying to open.
     */
    public String path = "";
    public LevelDB database;
    public boolean opened = false;
    /**
     * The one-argument constructor sets this to true; it is read only after openDatabase's retry
     * loop ends early.
     */
    public boolean repairOnFail;
    /**
     * Passed to the LevelDB configuration on every open attempt, including the one after a repair.
     */
    public boolean createIfMissing = true;
    public Gson gson = new Gson();
    /**
     * Guards the database field; it must be reentrant because getBytesByKey calls removeByKey
     * while holding it and finalize calls close.
     */
    public ReentrantLock lock = new ReentrantLock();

    public static byte[] markerBytes = new byte[2];
    static {
        markerBytes[0] = 1;
        markerBytes[1] = 2;
    }

    public KeyValueDB(String path, boolean repairOnFail, boolean createIfMissing) {
        this.path = path;
        this.repairOnFail = repairOnFail;
        this.createIfMissing = createIfMissing;
    }

    public KeyValueDB(String path) {
        this.path = path;
        this.repairOnFail = true;
    }


    /**
     * Registers only when the path has no entry at all; an entry whose weak referent was collected
     * still counts as present and is not replaced here.
     */
    public boolean ensureOpen(boolean saveToInstances) {
        boolean ok;
        lock.lock();
        try {
            ok = openDatabase();
        } finally {
            lock.unlock();
        }
        if (saveToInstances) {
            instanceLock.lock();
            try {
                if (instances.get(path) == null) {
                    instances.put(path, new WeakReference<>(this));
                }
            } finally {
                instanceLock.unlock();
            }
        }
        return ok;
    }

    public static HashMap<String, WeakReference<KeyValueDB>> instances = new HashMap<>();
    public static ReentrantLock instanceLock = new ReentrantLock();

    static public void closeAll() {
        instanceLock.lock();
        try {
            // The values are copied first because each close removes its own entry from instances
            // during the loop; instanceLock is reentrant, so close can lock it again.
            Collection<WeakReference<KeyValueDB>> values = new ArrayList<>();
            values.addAll(instances.values());
            for (WeakReference<KeyValueDB> item : values) {
                KeyValueDB db = item.get();
                if (db != null) {
                    db.close();
                }
            }
            // Also drops entries whose instances were collected or never opened, which close
            // leaves in place.
            instances.clear();
        } catch (Exception e) {
            AppLogger.error("MyKeyValueDB", e);
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * 创建或获取一个已经存在的
     * 不要保存这个回调，因为
     * 如果遇到数据损坏等，就会删除了所有db文件夹下的文件重建了
     *
     * @param path db文件夹路径
     */
    static public KeyValueDB getOrCreate(String path) {
        // The directory is created before the registry lookup, even when a live instance is then
        // returned.
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        instanceLock.lock();
        try {
            // A collected referent falls through and its entry is overwritten by a new instance.
            WeakReference<KeyValueDB> existInstance = instances.get(path);
            if (existInstance != null) {
                KeyValueDB strongReference = existInstance.get();
                if (strongReference != null) {
                    return strongReference;
                }
            }
            KeyValueDB db = new KeyValueDB(path);
            instances.put(path, new WeakReference<>(db));
            return db;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * The options apply only when a new instance is created; a live instance for the path is
     * returned with its own settings.
     */
    static public KeyValueDB getOrCreateWithOptions(String path, boolean repairOnFail, boolean createIfMissing) {
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        instanceLock.lock();
        try {
            WeakReference<KeyValueDB> existInstance = instances.get(path);
            if (existInstance != null) {
                KeyValueDB strongReference = existInstance.get();
                if (strongReference != null) {
                    return strongReference;
                }
            }
            KeyValueDB db = new KeyValueDB(path, repairOnFail, createIfMissing);
            instances.put(path, new WeakReference<>(db));
            return db;
        } finally {
            instanceLock.unlock();
        }
    }

    // 打开失败时删除db文件夹后重建
    static public KeyValueDB openRepaired(String dbpath) {
        // If the first open fails while database is still null, close returns early and keeps the
        // registry entry, so the second getOrCreate returns this same object, which then opens
        // against the emptied directory.
        KeyValueDB db = KeyValueDB.getOrCreate(dbpath);
        if (!db.ensureOpen(false)) {
            db.close();
            FileUtils.deleteDirPath(dbpath, false);
            db = KeyValueDB.getOrCreate(dbpath);
            if (!db.ensureOpen(false)) {
                // The instance is returned even if it never opened; every later read or write will
                // try openDatabase again.
                AppLogger.error("keyvalue", "failed to open db:" + dbpath);
            }
        }
        return db;
    }

    /**
     * The serialized bytes go through putBytes, so a null result deletes the key instead of
     * storing it.
     */
    public <T> void putObject(String key, T data) {
        byte[] bytes = ObjectSerializer.serialize(data);
        putBytes(key, bytes);
    }

    public void putBytesByLongKey(long id, byte[] value) {
        putRaw(LongToBytes.toBytes(id), value);
    }

    /**
     * A null value deletes the key, a null or empty key is logged and ignored, and failures are
     * only logged, so callers get no failure signal.
     */
    public void putString(String key, String value) {
        this.lock.lock();
        try {
            if (TextUtils.isEmpty(key)) {
                AppLogger.error(tag, "key is null");
                return;
            }
            if (!openDatabase()) {
                throw new Exception("Failed to init db");
            }
            if (value == null) {
                // 删除
                database.del(key.getBytes("UTF-8"));
            } else {
                database.put(key.getBytes(), value.getBytes("UTF-8"));
            }

        } catch (Exception e) {
            AppLogger.error(tag, "putStringIntoDBForKey: %s", e);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Writes with the key's default-charset bytes, the same encoding getBytes reads with, so
     * putObject and getObject agree on keys.
     */
    public void putBytes(String key, byte[] value) {
        this.lock.lock();
        try {
            if (TextUtils.isEmpty(key)) {
                AppLogger.error(tag, "key is null");
                return;
            }
            if (!openDatabase()) {
                throw new Exception("Failed to init db");
            }
            if (value == null) {
                // 删除
                database.del(key.getBytes("UTF-8"));
            } else {
                database.put(key.getBytes(), value);
            }

        } catch (Exception e) {
            AppLogger.error(tag, "putStringIntoDBForKey: %s", e);
        } finally {
            this.lock.unlock();
        }
    }

    public void putStringByBytesKey(byte[] keyBuffer, String value) {
        this.lock.lock();
        try {
            // Keys must hold at least one byte; shorter or null keys are logged and skipped.
            if (keyBuffer == null || keyBuffer.length < 1) {
                AppLogger.error(tag, "key is null");
                return;
            }
            if (!openDatabase()) {
                throw new Exception("Failed to init db");
            }
            if (value == null) {
                // 删除
                database.del(keyBuffer);
            } else {
                database.put(keyBuffer, value.getBytes("UTF-8"));
            }

        } catch (Exception e) {
            AppLogger.error(tag, "putStringIntoDBForKey: %s", e);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The write path for binary keys such as the eight-byte form from putBytesByLongKey.
     */
    public void putRaw(byte[] key, byte[] value) {
        this.lock.lock();
        try {
            if (key == null || key.length < 1) {
                AppLogger.error(tag, "key is null");
                return;
            }
            if (!openDatabase()) {
                throw new Exception("Failed to init db");
            }
            if (value == null) {
                database.del(key);
            } else {
                database.put(key, value);
            }

        } catch (Exception e) {
            AppLogger.error(tag, "putStringIntoDBForKey: %s", e);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Called by openDatabase when an open error mentions the lock file, so a stale LOCK from
     * another process no longer blocks opening.
     */
    public void deleteLockFile() {
        String fp = FileUtils.joinFilePath(path, "LOCK");
        FileUtils.deleteFile(fp);
    }

    @Override
    public void close() {
        // Returns before locking when no database was ever opened, leaving the registry entry
        // untouched.
        if (database == null) {
            return;
        }
        // Closes under the per-instance lock, then removes the registry entry under instanceLock.
        lock.lock();
        try {
            // Checked again under the lock because another thread may have closed the database in
            // the meantime.
            if (database != null && !database.isClosed()) {
                database.close();
                database = null;
            }
        } finally {
            lock.unlock();
        }
        instanceLock.lock();
        try {
            instances.remove(path);
        } finally {
            instanceLock.unlock();
        }
    }

    public void shutdown() {
        close();
    }

    @Override
    public void finalize() {
        // close takes the same lock again, which the reentrant lock allows.
        lock.lock();
        try {
            close();
        } finally {
            lock.unlock();
        }
    }

    public void removeByKey(String key) {
        this.lock.lock();
        try {
            if (!openDatabase()) {
                throw new Exception("failed to initdb");
            }
            // A null key throws inside the try and is only logged.
            database.del(key.getBytes("UTF-8"));
        } catch (Exception e) {
            AppLogger.error(tag, " deleteByKey:%s " + key, e);
        } finally {
            this.lock.unlock();
        }
    }

    public void removeByKey(byte[] keyBuffer) {
        this.lock.lock();
        try {
            if (!openDatabase()) {
                throw new Exception("failed to initdb");
            }
            database.del(keyBuffer);
        } catch (Exception e) {
            AppLogger.error(tag, " deleteByKey:%s " + keyBuffer, e);
        } finally {
            this.lock.unlock();
        }
    }

    public byte[] getBytesByLongKey(long id) {
        byte[] key = LongToBytes.toBytes(id);
        return getBytesByKey(key);
    }

    /**
     * Uses the default charset, matching the key encoding putBytes writes with.
     */
    public byte[] getBytes(String key) {
        return getBytesByKey(key.getBytes());
    }

    public byte[] getBytesByKey(byte[] key) {
        lock.lock();
        try {
            if (!openDatabase()) {
                throw new Exception("failed to initdb");
            }
            return this.database.get(key);
        } catch (Exception e) {
            AppLogger.error(tag, "getStringFromDBByKey: %s" + key, e);
            // On a read failure the entry is deleted before null is returned, so one failed read
            // also loses the stored value.
            this.removeByKey(key);
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null for a missing or empty value; if deserialization throws, the entry is removed
     * so later reads do not fail on it again.
     */
    public <T> T getObject(String key) {
        try {
            byte[] bytes = getBytes(key);
            if (bytes != null && bytes.length > 0) {
                return ObjectSerializer.deserialize(bytes);
            }
        } catch (Exception e) {
            AppLogger.error(tag, "failed to get value for key:%s", key);
            AppLogger.error(tag, e);
            this.removeByKey(key);
        }
        return null;
    }

    /**
     * Gives an empty string for a missing or empty value but null when opening or reading fails,
     * so callers can tell the two cases apart.
     */
    public String getString(String key) {
        this.lock.lock();
        try {
            String value = "";

            if (!openDatabase()) {
                throw new Exception("failed to initdb");
            }

            byte[] bytes = this.database.get(key.getBytes("UTF-8"));
            if (bytes != null && bytes.length > 0) {
                value = new String(bytes, "UTF-8");
            }

            return value;
        } catch (Exception e) {
            AppLogger.error(tag, "getStringFromDBByKey: %s" + key, e);
            return null;
        } finally {
            this.lock.unlock();
        }
    }

    public String getStringByKey(byte[] keyBuffer) {
        this.lock.lock();
        try {
            String value = "";

            if (!openDatabase()) {
                throw new Exception("failed to initdb");
            }

            byte[] bytes = database.get(keyBuffer);
            if (bytes != null && bytes.length > 0) {
                value = new String(bytes, "UTF-8");
            }

            return value;
        } catch (Exception e) {
            AppLogger.error(tag, "getStringFromDBByKey: %s" + keyBuffer, e);
            return null;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns at once when an open, unclosed database is already held; callers must hold lock, as
     * every method in this class that calls it does.
     */
    public boolean openDatabase() {
        try {
            if (database != null && !database.isClosed()) {
                return true;
            }
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            // Counts the attempts that ended by sleeping and retrying; a break on a non-lock error
            // happens before it is incremented.
            int i = 0;
            Exception ex = null;
            while (true) {
                try {
                    database = LevelDB.open(path,
                            LevelDB.configure().createIfMissing(createIfMissing));
                    if (database != null) {
                        opened = true;
                    }
                    if (database != null) {
                        return true;
                    } else {
                        // A null result from open is retried after a 100 ms pause rather than
                        // treated as an error.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    ex = e;

                    AppLogger.error(tag, "failed to opendb :%s", path);
                    AppLogger.error(tag, e);
                    // Only lock-file errors are retried, after deleting LOCK and waiting 300 ms.
                    if (msg != null && msg.contains("LOCK")) {
                        AppLogger.error(tag, "try to delete lock file");
                        deleteLockFile();

                        Thread.sleep(300);
                    } else {
                        // 非锁文件导致的错误，不再重试
                        break;
                    }
                }
                // The check follows each attempt, so at most four attempts run before giving up (i
                // goes 1, 2, 3, then 4 breaks).
                if (++i > 3) { // 3次打开失败
                    break;
                }
            }
            AppLogger.error(tag, ex);
            AppLogger.error(tag, "Retry open failed");
            // Repair runs only when the loop stopped early: a non-lock error on the first try
            // leaves i at 0 and repairs, while four lock errors leave i at 4 and skip it.
            if (i < 3) {
                if (repairOnFail) {
                    AppLogger.warn(tag, "Start repair db:%s", path);
                    LevelDB.repair(path);
                    database = LevelDB.open(path,
                            LevelDB.configure().createIfMissing(createIfMissing));
                    if (database != null) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            AppLogger.error(tag, e);
        }

        return false;
    }
}
