package com.global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.sellelix.videoae.MainScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Feedback zips the log folder: the lines logged while the helper runs must be in its files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogcatHelperTest {

    private static String readLogs() {
        StringBuilder all = new StringBuilder();
        File[] files = new File(LogcatHelper.logDir).listFiles();
        if (files != null) {
            for (File f : files) all.append(MainScreen.text(f)).append('\n');
        }
        return all.toString();
    }

    @Test
    public void linesLoggedWhileRunningReachTheLogFolderAndStoppedOnesDoNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogcatHelper helper = LogcatHelper.getInstance();
        helper.start(context);
        LogcatHelper.log(Log.ERROR, "Export", "encoder failed", false);
        helper.stop();
        LogcatHelper.log(Log.ERROR, "Export", "after stop", false);
        // stop waits at most 2 s for the writer, which still writes the lines queued before it ends.
        MainScreen.until(() -> readLogs().contains("E/Export: encoder failed"));

        String logs = readLogs();
        assertTrue(logs, logs.contains("E/Export: encoder failed"));
        assertFalse(logs, logs.contains("after stop"));
    }
}
