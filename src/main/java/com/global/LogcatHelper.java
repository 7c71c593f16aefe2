package com.global;

import android.content.Context;
import android.util.Log;

import com.elrirel.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.config.MakerHub;

/**
 * Keeps the app's warnings and errors in daily files in the logs folder, so that they can be sent
 * with feedback. stop() closes the current file (to zip the folder, say) and pauses writing until
 * start(). Files older than a week are removed when writing starts.
 */
public class LogcatHelper {
    private static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000;
    private static final LogcatHelper instance = new LogcatHelper();

    /** The logs folder; known once the app has a context. */
    public static String logDir;
    public static String logFolderPath;

    private boolean running = true;
    private boolean resolving;
    private BufferedWriter writer;
    private String currentDay;

    public static LogcatHelper getInstance() {
        return instance;
    }

    public static LogcatHelper getInstance(Context context) {
        return instance;
    }

    public static void log(int priority, String tag, String msg, boolean flushNow) {
        instance.write(priority, tag, msg, flushNow);
    }

    public synchronized void start() {
        running = true;
        removeOldFiles();
    }

    public synchronized void stop() {
        running = false;
        closeWriter();
    }

    private static String levelName(int priority) {
        switch (priority) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            case Log.ERROR: return "E";
            default: return "A";
        }
    }

    private synchronized void write(int priority, String tag, String msg, boolean flushNow) {
        if (!running || !ensureDir()) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try {
            if (writer == null || !day.equals(currentDay)) {
                closeWriter();
                writer = new BufferedWriter(new FileWriter(new File(logDir, "log_" + day + ".txt"), true));
                currentDay = day;
            }
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now));
            writer.write(' ');
            writer.write(levelName(priority));
            writer.write('/');
            writer.write(String.valueOf(tag));
            writer.write(": ");
            writer.write(String.valueOf(msg));
            writer.newLine();
            if (flushNow || priority >= Log.ERROR) {
                writer.flush();
            }
        } catch (IOException e) {
            Log.e("LogcatHelper", "failed to write log file", e);
            closeWriter();
        }
    }

    private boolean ensureDir() {
        if (logDir != null) {
            return true;
        }
        // Finding the folder may itself log; those lines are not written.
        if (resolving || MakerHub.getAppContext() == null) {
            return false;
        }
        resolving = true;
        try {
            logDir = FileUtils.getLogsDir();
            logFolderPath = logDir;
            removeOldFiles();
            return true;
        } catch (Exception e) {
            Log.e("LogcatHelper", "no logs folder", e);
            return false;
        } finally {
            resolving = false;
        }
    }

    private void removeOldFiles() {
        if (logDir == null) {
            return;
        }
        File[] files = new File(logDir).listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - KEEP_MS;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit && !f.delete()) {
                Log.w("LogcatHelper", "failed to delete " + f);
            }
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e("LogcatHelper", "failed to close log file", e);
            }
            writer = null;
        }
    }
}
