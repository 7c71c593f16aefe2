// Stand-in for hf's leveldb binding (com.github.hf.leveldb): a JNI wrapper around native LevelDB,
// which is not served and can't load here. A key-value store with the same calls, kept in the
// database folder: a LOCK file held while open, and a log of puts and deletes that is read back on
// open and rewritten compactly on close. repair keeps the readable part of a damaged log.
package com.github.hf.leveldb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

public class LevelDB {
    private static final byte OP_PUT = 1;
    private static final byte OP_DEL = 2;

    public static class Configuration {
        private boolean createIfMissing = true;

        public Configuration createIfMissing(boolean createIfMissing) {
            this.createIfMissing = createIfMissing;
            return this;
        }
    }

    private final File logFile;
    private final RandomAccessFile lockFile;
    private final FileLock lock;
    private final Map<ByteBuffer, byte[]> entries;
    private DataOutputStream log;
    private boolean closed;

    public static Configuration configure() {
        return new Configuration();
    }

    public static LevelDB open(String path, Configuration configuration) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            if (!configuration.createIfMissing) throw new IOException("Invalid argument: " + path + " does not exist");
            if (!dir.mkdirs()) throw new IOException("IO error: can't create " + path);
        }
        return new LevelDB(dir);
    }

    /** Keeps the records of the log up to the first damaged one. */
    public static void repair(String path) throws IOException {
        File logFile = new File(path, "data.log");
        if (!logFile.exists()) return;
        writeCompact(logFile, readLog(logFile));
    }

    private LevelDB(File dir) throws IOException {
        logFile = new File(dir, "data.log");
        lockFile = new RandomAccessFile(new File(dir, "LOCK"), "rw");
        FileLock acquired;
        try {
            acquired = lockFile.getChannel().tryLock();
        } catch (OverlappingFileLockException e) {
            acquired = null;
        }
        if (acquired == null) {
            lockFile.close();
            throw new IOException("IO error: lock " + dir + "/LOCK: already held by process");
        }
        lock = acquired;
        entries = logFile.exists() ? readLog(logFile) : new HashMap<>();
        writeCompact(logFile, entries);
        log = new DataOutputStream(new FileOutputStream(logFile, true));
    }

    private static Map<ByteBuffer, byte[]> readLog(File logFile) throws IOException {
        Map<ByteBuffer, byte[]> map = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)))) {
            while (true) {
                int op = in.read();
                if (op < 0) break;
                byte[] key = readBytes(in);
                if (op == OP_PUT) {
                    map.put(ByteBuffer.wrap(key), readBytes(in));
                } else if (op == OP_DEL) {
                    map.remove(ByteBuffer.wrap(key));
                } else {
                    break; // damaged record: what follows is not read
                }
            }
        } catch (EOFException truncated) {
            // a record cut short by a crash: the records before it stand
        }
        return map;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new EOFException("bad length");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeCompact(File logFile, Map<ByteBuffer, byte[]> map) throws IOException {
        File tmp = new File(logFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            for (Map.Entry<ByteBuffer, byte[]> e : map.entrySet()) {
                writeRecord(out, OP_PUT, e.getKey().array(), e.getValue());
            }
        }
        if (!tmp.renameTo(logFile)) throw new IOException("IO error: can't replace " + logFile);
    }

    private static void writeRecord(DataOutputStream out, byte op, byte[] key, byte[] value) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(record);
        r.writeByte(op);
        r.writeInt(key.length);
        r.write(key);
        if (value != null) {
            r.writeInt(value.length);
            r.write(value);
        }
        out.write(record.toByteArray());
    }

    private void checkOpen() throws IOException {
        if (closed) throw new IOException("database is closed");
    }

    public synchronized void put(byte[] key, byte[] value) throws IOException {
        checkOpen();
        writeRecord(log, OP_PUT, key, value);
        log.flush();
        entries.put(ByteBuffer.wrap(key.clone()), value.clone());
    }

    public synchronized byte[] get(byte[] key) throws IOException {
        checkOpen();
        byte[] value = entries.get(ByteBuffer.wrap(key));
        return value == null ? null : value.clone();
    }

    public synchronized void del(byte[] key) throws IOException {
        checkOpen();
        if (entries.remove(ByteBuffer.wrap(key)) != null) {
            writeRecord(log, OP_DEL, key, null);
            log.flush();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            try {
                log.close();
                writeCompact(logFile, entries);
            } finally {
                lock.release();
                lockFile.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
