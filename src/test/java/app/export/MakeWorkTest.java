package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.elrirel.R;

import com.sellelix.videoae.MainScreen;
import layout.ae.persist.WorkSpaceState;
import layout.ae.ui.EditorActivity;
import layout.aftereffects.ui.works.WorkItem2;
import layout.aftereffects.ui.works.WorkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tools tab, "make GIF" and "make video": each saves a new work and opens it in the editor, whose
 * export then writes the format the button chose (the GIF or the MP4 writer).
 */
@RunWith(RobolectricTestRunner.class)
public class MakeWorkTest {

    @After
    public void forgetConsent() {
        MainScreen.closeAll();
    }

    @Test
    public void makeGifAndMakeVideoOpenANewWorkThatExportsAsTheirFormat() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity gif = MainScreen.newWork(main, R.id.make_gif);
        WorkItem2 saved = WorkUtils.loadWorkItem(gif.currentWork.work_dir);
        assertEquals(gif.currentWork.workId, saved.workId);
        assertEquals(WorkSpaceState.kMedia_Gif, saved.saveFormat);
        assertEquals(WorkSpaceState.kMedia_Gif, gif.workSpace.getSavedMediaFormat());
        assertFalse(gif.workSpace.isSaveToMp4());
        gif.close();
        MainScreen.until(() -> MainScreen.top(main, EditorActivity.class) == null);

        // The buttons share a 3 s lock against double taps.
        Thread.sleep(3100);
        EditorActivity video = MainScreen.newWork(main, R.id.make_video_container);
        assertTrue(video.currentWork != gif.currentWork);
        assertEquals(WorkSpaceState.kMedia_Mp4, WorkUtils.loadWorkItem(video.currentWork.work_dir).saveFormat);
        assertTrue(video.workSpace.isSaveToMp4());
    }
}
