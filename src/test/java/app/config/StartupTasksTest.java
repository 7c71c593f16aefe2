package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;

import layout.ae.ui.EditorActivity;
import layout.aftereffects.ui.works.WorkItem2;
import layout.aftereffects.ui.works.WorkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What the main screen does as it starts: the work left open, the .hae scan below Android Q. */
@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest {
    static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void tearDown() {
        MainScreen.closeAll();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /** A work in a folder directly under dir, or null. */
    static WorkItem2 workIn(String dir) {
        File[] dirs = new File(dir).listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs) {
            if (WorkUtils.hasWorkConfig(d.getPath())) return WorkUtils.loadWorkItem(d.getPath());
        }
        return null;
    }

    /** The app ends while a work is open in the editor: the next start offers it, and reopens it. */
    @Test
    public void aWorkLeftOpenIsOfferedAtTheNextStartAndReopened() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        String dir = editor.currentWork.work_dir;
        MainScreen.closeAll();
        MakerHub.taskQueue.clear(); // the next start is a new process, with no start tasks queued

        VideoAEMainActivity again = MainScreen.open();
        MainScreen.answer(again.getString(R.string.haspendingsavecontent), true);
        MainScreen.until(() -> MainScreen.top(again, EditorActivity.class) != null);
        EditorActivity resumed = MainScreen.top(again, EditorActivity.class);
        assertEquals(dir, resumed.currentWork.work_dir);
        assertTrue(resumed.editSession.isRecover());
    }

    /**
     * A saved work is changed and the app ends after its periodic save: at the next start "Open
     * saved version" opens the work as last saved, without the change.
     */
    @Test
    public void theSavedVersionOfAWorkLeftOpenOpensWithoutItsUnsavedChanges() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        String dir = layout.aftereffects.ui.works.WorksManageTest.savedWork(main).work_dir;
        layout.aftereffects.ui.works.WorksTabTest.edit(layout.aftereffects.ui.works.WorksTabTest.works(main), 0);
        EditorActivity editor = MainScreen.editor(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        assertEquals(2, editor.getComposition().getActiveComposite().getLayers().size());
        assertTrue(editor.workSpace.runSave(false)); // as the editor's save loop does in the background
        MainScreen.closeAll();
        MakerHub.taskQueue.clear();

        VideoAEMainActivity again = MainScreen.open();
        MainScreen.answer(again.getString(R.string.haspendingsavecontent), false);
        EditorActivity saved = MainScreen.editor(again);
        assertEquals(dir, saved.currentWork.work_dir);
        assertEquals(1, saved.getComposition().getActiveComposite().getLayers().size());
    }

    /** A project file as another phone sends it (a packed work). */
    static void received(File to) throws Exception {
        to.getParentFile().mkdirs();
        try (java.io.InputStream in = StartupTasksTest.class.getResourceAsStream("/works/party.hae")) {
            java.nio.file.Files.copy(in, to.toPath());
        }
    }

    /**
     * Below Android Q the start scans the storage for .hae files: one received from another phone
     * is installed.
     */
    @Test
    public void belowQAProjectFileOnTheStorageIsInstalled() throws Exception {
        File hae = new File(Environment.getExternalStorageDirectory(), "tencent/QQfile_recv/party.hae");
        received(hae);
        MainScreen.grantStorage();
        // Robolectric runs SDK 35 only; the app reads the version it runs on from SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        VideoAEMainActivity main = MainScreen.open();
        // The install's last step, once the work's config is written, deletes the file it unpacked.
        MainScreen.until(() -> !hae.exists());
        assertNotNull(workIn(com.elrirel.mode.CacheManager.getWorkspaceRoot(main)).title);
    }
}
