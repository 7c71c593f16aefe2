package layout.aftereffects.ui.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.elrirel.R;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;

import layout.ae.ui.EditorActivity;
import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Leaving the editor saves or discards the work; the Works tab lists what was saved and opens it. */
@RunWith(RobolectricTestRunner.class)
public class WorksTabTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** Leaves the editor through its back button, answering its save question with that button. */
    public static EditorActivity leave(EditorActivity editor, int button) throws Exception {
        editor.rootView.findViewById(R.id.btn_cancel).performClick();
        MainScreen.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The save (or discard) runs on a worker; the editor closes once it is done.
        MainScreen.until(() -> editor.released);
        return editor;
    }

    /** The Projects tab once it lists its one work (it reads the works on a worker). */
    public static WorksFragment works(FragmentActivity main) {
        return WorksManageTest.projects((VideoAEMainActivity) main, 1);
    }

    /** A listed work, clicked, and its "edit": the editor on it. */
    public static EditorActivity edit(WorksFragment works, int index) {
        works.recyclerView.getChildAt(index).performClick();
        MainScreen.settle();
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.edit).performClick();
        MainScreen.settle();
        return EditorActivity.currentRef.get();
    }

    @Test
    public void aSavedWorkIsListedAndOpensAgainWhileADiscardedNewOneIsGone() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity kept = MainScreen.makeVideo(main);
        kept.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        kept.operateItemLayout.chooseLayerLayout.function4.performClick();
        leave(kept, AlertDialog.BUTTON_POSITIVE);
        WorkItem2 saved = WorkUtils.loadWorkItem(kept.currentWork.work_dir);
        assertTrue(saved.isSaved);

        Thread.sleep(3000); // past make video's guard against a double click
        EditorActivity dropped = MainScreen.makeVideo(main);
        assertNotSame(kept, dropped);
        leave(dropped, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new File(dropped.currentWork.work_dir, "work3.config").exists());

        WorksFragment works = works(main);
        assertEquals(1, works.visibleItems.size());
        assertEquals(kept.currentWork.title,
                ((TextView) works.recyclerView.getChildAt(0).findViewById(R.id.title)).getText().toString());

        EditorActivity reopened = edit(works, 0);
        assertNotSame(kept, reopened);
        assertEquals(kept.currentWork.work_dir, reopened.currentWork.work_dir);
        assertFalse(reopened.editSession.isNewProject());
    }
}
