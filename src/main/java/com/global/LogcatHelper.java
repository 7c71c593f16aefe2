package com.global;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the app's log lines (warnings, errors and diagnostics handed to {@link #log}) in a file of
 * the day under {@link #logDir}, written on a background thread, so they can be zipped and sent
 * with feedback. Lines logged while it is stopped are dropped.
 */
public final class LogcatHelper {
    private static final String LOG_FOLDER = "logs";
    private static LogcatHelper instance;

    /** Folder of the log files; set by {@link #start(Context)}. */
    public static String logDir;
    /** The same folder, as shared with the user. */
    public static String logFolderPath;

    private static final class Line {
        final String text;
        final boolean flush;

        Line(String text, boolean flush) {
            this.text = text;
            this.flush = flush;
        }
    }

    private final BlockingQueue<Line> lines = new LinkedBlockingQueue<>();
    private Thread writerThread;

    private LogcatHelper() {
    }

    public static synchronized LogcatHelper getInstance() {
        if (instance == null) instance = new LogcatHelper();
        return instance;
    }

    /** Chooses the log folder in the app's files and starts writing. */
    public void start(Context context) {
        File dir = new File(context.getFilesDir(), LOG_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w("LogcatHelper", "can't create log folder " + dir);
            return;
        }
        boolean moved;
        synchronized (LogcatHelper.class) {
            moved = logDir != null && !logDir.equals(dir.getAbsolutePath());
            logDir = dir.getAbsolutePath();
            logFolderPath = logDir;
        }
        // A writer still on another folder stops first, so the lines go to the folder chosen now.
        if (moved) {
            stop();
        }
        start();
    }

    /** Starts writing again after {@link #stop()}; nothing happens before a folder is chosen. */
    public synchronized void start() {
        if (writerThread != null || logDir == null) return;
        final File dir = new File(logDir);
        writerThread = new Thread(() -> writeLoop(dir), "LogcatHelper");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /** Stops writing, after the lines already queued are in the file. */
    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = writerThread;
            writerThread = null;
        }
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized boolean isRunning() {
        return writerThread != null;
    }

    /** Queues a line; with flush, the file is written through at once. */
    public static void log(int priority, String tag, String msg, boolean flush) {
        LogcatHelper helper = getInstance();
        if (!helper.isRunning()) return;
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        helper.lines.add(new Line(time + " " + priorityLetter(priority) + "/" + tag + ": " + msg, flush));
    }

    private static char priorityLetter(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            default:
                return 'A';
        }
    }

    private void writeLoop(File dir) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String day = dayFormat.format(new Date());
        Writer out = null;
        try {
            out = new FileWriter(new File(dir, day + ".log"), true);
            boolean stopping = false;
            while (!stopping || !lines.isEmpty()) {
                Line line;
                if (stopping) {
                    line = lines.poll();
                } else {
                    try {
                        line = lines.take();
                    } catch (InterruptedException e) {
                        stopping = true;
                        continue;
                    }
                }
                if (line == null) break;
                String today = dayFormat.format(new Date());
                if (!today.equals(day)) {
                    out.close();
                    day = today;
                    out = new FileWriter(new File(dir, day + ".log"), true);
                }
                out.write(line.text);
                out.write('\n');
                if (line.flush || lines.isEmpty()) out.flush();
            }
        } catch (IOException e) {
            Log.w("LogcatHelper", "can't write the log file", e);
            synchronized (this) {
                if (writerThread == Thread.currentThread()) writerThread = null;
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
