package layout.aftereffects.ui.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.ui.InputDialogs;
import com.elrirel.R;
import com.elrirel.utils.ZipUtils;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;

import layout.ae.ui.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Projects tab's menu of a work, its delete-all, the backup and the share as a .hae file. */
@RunWith(RobolectricTestRunner.class)
public class WorksManageTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** A new work with a shape layer, made with "make video" and saved on leaving the editor. */
    public static WorkItem2 savedWork(FragmentActivity main) throws Exception {
        EditorActivity editor = MainScreen.makeVideo(main);
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        WorksTabTest.leave(editor, AlertDialog.BUTTON_POSITIVE);
        Thread.sleep(3000); // past make video's guard against a double click
        return WorkUtils.loadWorkItem(editor.currentWork.work_dir);
    }

    /** The Projects tab once it lists that many works. */
    public static WorksFragment projects(VideoAEMainActivity main, int count) {
        AllWorksSettings tab = (AllWorksSettings) MainScreen.tab(main, 2);
        WorksFragment works = (WorksFragment) tab.controller.getCurrentFrame();
        MainScreen.until(() -> works.visibleItems.size() == count);
        return works;
    }

    static int indexOf(WorksFragment works, String dir) {
        for (int i = 0; i < works.visibleItems.size(); i++) {
            if (works.visibleItems.get(i).work_dir.equals(dir)) return i;
        }
        return -1;
    }

    /** Runs an entry of the work's menu (a click on the work opens it). */
    public static void action(WorksFragment works, String dir, int entry) {
        works.recyclerView.scrollToPosition(indexOf(works, dir));
        MainScreen.settle();
        works.recyclerView.findViewHolderForAdapterPosition(indexOf(works, dir)).itemView.performClick();
        MainScreen.settle();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        MainScreen.settle();
    }

    static void rename(VideoAEMainActivity main, WorksFragment works, String dir, String name) {
        action(works, dir, R.id.rename);
        InputDialogs input = MainScreen.top(main, InputDialogs.class);
        input.inputEdit.setText(name);
        input.okButton.performClick();
        MainScreen.settle();
    }

    static String shownTitle(WorksFragment works, String dir) {
        return ((TextView) works.recyclerView.findViewHolderForAdapterPosition(indexOf(works, dir)).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aWorkIsRenamedCopiedAndDeletedFromItsMenu() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        WorkItem2 work = savedWork(main);
        WorksFragment works = projects(main, 1);

        // An empty name is not taken.
        rename(main, works, work.work_dir, "");
        assertEquals(work.title, shownTitle(works, work.work_dir));
        rename(main, works, work.work_dir, "Holiday");
        MainScreen.until(() -> "Holiday".equals(WorkUtils.loadWorkItem(work.work_dir).title));
        assertEquals("Holiday", shownTitle(works, work.work_dir));

        action(works, work.work_dir, R.id.copy_container);
        MainScreen.until(() -> works.visibleItems.size() == 2);
        WorkItem2 copy = works.visibleItems.get(1 - indexOf(works, work.work_dir));
        assertEquals("Holiday(1)", copy.title);
        assertNotEquals(work.work_dir, copy.work_dir);
        assertTrue(WorkUtils.hasWorkConfig(copy.work_dir));

        action(works, work.work_dir, R.id.delete_container);
        ((app.picker.ConfirmDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        MainScreen.until(() -> works.visibleItems.size() == 1 && !WorkUtils.hasWorkConfig(work.work_dir));
        assertEquals(copy.work_dir, works.visibleItems.get(0).work_dir);
        assertTrue(WorkUtils.hasWorkConfig(copy.work_dir));
    }

    @Test
    public void deleteAllRemovesEveryWork() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        WorkItem2 first = savedWork(main);
        WorkItem2 second = savedWork(main);
        WorksFragment works = projects(main, 2);

        main.getSupportFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.deleteall).performClick();
        MainScreen.settle();
        ((app.picker.ConfirmDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        MainScreen.until(() -> works.visibleItems.isEmpty() && !new File(first.work_dir).exists()
                && !new File(second.work_dir).exists());
    }

    /**
     * The work's folder packed as the share packs it (a .hae file). The app's own packing first
     * loads the work's pages, which the native library writes, so it is not used here.
     */
    public static File hae(WorkItem2 work, File file) throws Exception {
        ZipUtils.compressDir(work.work_dir, file.getPath(), true, "abc23dlfa");
        return file;
    }

    /** A .hae file opened with the app is installed as a new work, which the editor opens. */
    @Test
    public void aProjectFileOpenedWithTheAppIsInstalledAsANewWorkAndOpened() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        WorkItem2 work = savedWork(main);
        File hae = hae(work, new File(main.getCacheDir(), "party.hae"));

        MainScreen.deliver(main, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(hae), "application/octet-stream"));
        MainScreen.until(() -> EditorActivity.currentRef.get() != null);
        EditorActivity opened = EditorActivity.currentRef.get();
        assertNotEquals(work.work_dir, opened.currentWork.work_dir);
        assertTrue(WorkUtils.hasWorkConfig(opened.currentWork.work_dir));
        assertFalse(opened.editSession.isNewProject());
        assertEquals(opened.currentWork.work_dir, WorkUtils.loadWorkItem(opened.currentWork.work_dir).work_dir);
    }
}
