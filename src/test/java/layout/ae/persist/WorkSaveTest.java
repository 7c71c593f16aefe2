package layout.ae.persist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;

import layout.ae.ui.EditorActivity;
import layout.aftereffects.ui.works.WorkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving a work whose pages the native store refuses to write. */
@RunWith(RobolectricTestRunner.class)
public class WorkSaveTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /**
     * The native page store refuses the pages here (as a full disk would): the save reports the
     * failure (no "saved" message), yet the work's config and resource lists are written, so the
     * work stays listed as a saved draft, and the page stays marked for the next save.
     */
    @Test
    public void aSaveWhosePagesAreNotWrittenIsNotReportedSavedButTheDraftStays() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        FileSystemLayerStorageImpl storage = (FileSystemLayerStorageImpl) editor.workSpace.layerStorage;

        editor.rootView.findViewById(R.id.btn_cancel).performClick();
        MainScreen.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 5; i++) {
            MainScreen.settle();
        }

        assertTrue(editor.released);
        assertTrue(storage.getPageWriteFailed());
        String dir = editor.currentWork.work_dir;
        assertFalse(new File(dir, "filedbs/main").exists());
        assertFalse(new File(dir, "filedbs_modified/main").exists());
        assertNotEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "resouces.rin").length() > 0);
        assertTrue(WorkUtils.loadWorkItem(dir).isSaved);
    }
}
