package layout.aftereffects.ui.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.publish.TemplateFragmentUtilsKt;
import app.publish.TemplateSizeFragment;
import app.ui.InputDialogs;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;

import layout.ae.ui.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Projects tab's menu of a work, its delete-all, the share as a .hae file, the backup and its restore. */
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
        // The work's config as the rename's save writes it (null while it is being written).
        MainScreen.until(() -> {
            WorkItem2 saved = WorkUtils.loadWorkItem(work.work_dir);
            return saved != null && "Holiday".equals(saved.title);
        });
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

    /** The template page's pick of a work, made again by the system (the screen turned), still has no delete-all. */
    @Test
    public void aPickOfAWorkMadeAgainKeepsItsOptions() {
        VideoAEMainActivity main = MainScreen.open();
        TemplateSizeFragment template = TemplateFragmentUtilsKt.showUntitledEditor(main.getContainerId(), main);
        MainScreen.settle();
        template.ff.importExistsLayout.performClick();
        MainScreen.settle();
        AllWorksSettings pick = (AllWorksSettings) MainScreen.remake(main, MainScreen.top(main, AllWorksSettings.class));
        assertEquals(View.GONE, pick.controller.deleteAllView.getVisibility());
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

    /** The only layer of the editor's work. */
    static com.airbnb.lottie.model.layer.Layer onlyLayer(EditorActivity editor) {
        java.util.List<com.airbnb.lottie.model.layer.Layer> layers = editor.getComposition().getActiveComposite().getLayers();
        assertEquals(1, layers.size());
        return layers.get(0);
    }

    /**
     * A work shared as a .hae file from its menu: the file that the share chooser gets, opened
     * with the app, is installed as a new work, which the editor opens with the work's layer;
     * saved and closed, it is listed beside the first.
     */
    @Test
    public void aWorkSharedAsAProjectFileInstallsAgainAsANewWorkWithItsLayers() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        WorkItem2 work = savedWork(main);
        WorksFragment works = projects(main, 1);
        action(works, work.work_dir, R.id.share_container);
        Intent[] chooser = new Intent[1];
        MainScreen.until(() -> {
            for (Intent i = shadowOf(main).getNextStartedActivity(); i != null && chooser[0] == null; i = shadowOf(main).getNextStartedActivity()) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i : null;
            }
            return chooser[0] != null;
        });
        Intent shared = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getData().getPath().endsWith(".hae"));

        MainScreen.deliver(main, shared);
        EditorActivity opened = MainScreen.editor(main);
        assertNotEquals(work.work_dir, opened.currentWork.work_dir);
        assertTrue(WorkUtils.hasWorkConfig(opened.currentWork.work_dir));
        assertFalse(opened.editSession.isNewProject());
        assertTrue(onlyLayer(opened) instanceof com.airbnb.lottie.model.layer.ShapeLayer);

        WorksTabTest.leave(opened, AlertDialog.BUTTON_POSITIVE);
        MainScreen.until(() -> indexOf(works, opened.currentWork.work_dir) >= 0);
        assertEquals(2, works.visibleItems.size());
    }

    /**
     * A work backed up from its menu comes back with the Projects tab's restore after the app's
     * own storage lost it (the backup stays in the shared folder), and opens with its layer.
     */
    @Test
    public void aBackedUpWorkIsRestoredFromTheProjectsTab() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        WorkItem2 work = savedWork(main);
        WorksFragment works = projects(main, 1);
        action(works, work.work_dir, R.id.savebaidu_container);
        MainScreen.until(() -> main.getString(R.string.succeedbackup).equals(ShadowToast.getTextOfLatestToast()));
        MainScreen.until(() -> {
            WorkItem2 saved = WorkUtils.loadWorkItem(work.work_dir);
            return saved != null && saved.backupAlreadyForAndroid11OrHigher;
        });
        assertEquals(main.getString(R.string.backedup), ((TextView) works.recyclerView
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView233)).getText().toString());

        MainScreen.closeAll();
        com.elrirel.utils.FileUtils.deleteDirPath(work.work_dir, true);
        VideoAEMainActivity again = MainScreen.open();
        WorksFragment empty = projects(again, 0);
        empty.restoreButton.performClick();
        MainScreen.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        WorksFragment restored = projects(again, 1);
        assertEquals(work.work_dir, restored.visibleItems.get(0).work_dir);
        assertEquals(work.title, restored.visibleItems.get(0).title);
        WorksTabTest.edit(restored, 0);
        assertTrue(onlyLayer(MainScreen.editor(again)) instanceof com.airbnb.lottie.model.layer.ShapeLayer);
    }

    /**
     * On Android R and later a work left in the old shared folder (where the app kept works
     * before) is offered at start; once agreed it is moved among the works and opens.
     */
    @Test
    public void aWorkInTheOldSharedFolderIsMovedAtStartAndOpens() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        WorkItem2 work = savedWork(main);
        MainScreen.closeAll();
        File old = new File(android.os.Environment.getExternalStorageDirectory(), analytics.AppSetting.getAppName() + "/workspaces");
        com.elrirel.utils.FileUtils.copyDirByPath(work.work_dir, new File(old, new File(work.work_dir).getName()).getPath());
        com.elrirel.utils.FileUtils.deleteDirPath(work.work_dir, true);

        VideoAEMainActivity again = MainScreen.open();
        String offer = again.getString(R.string.migrate_to_android10);
        MainScreen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && offer.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contenttext)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        MainScreen.until(() -> analytics.AppSetting.getInstance().isMigratedToAndroid10());
        WorksFragment works = projects(again, 1);
        assertEquals(work.title, works.visibleItems.get(0).title);
        WorksTabTest.edit(works, 0);
        assertTrue(onlyLayer(MainScreen.editor(again)) instanceof com.airbnb.lottie.model.layer.ShapeLayer);
    }
}
