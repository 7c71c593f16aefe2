package com.sellelix.videoae;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import apiserver.ApiServer;
import app.catalog.ResourceTabFragment;
import app.notice.ui.CreateToolFragment;
import app.util2.ObjectSerializer;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import layout.ae.goods.template.AETemplateItem;
import layout.ae.goods.template.PubAETemplateState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's exit, which first asks to finish the uploads left unfinished. */
@RunWith(RobolectricTestRunner.class)
public class PendingUploadExitTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /**
     * With an upload a former run left unfinished, back twice on the main screen asks to finish it
     * first; "Upload" opens the publishes page and the app stays open.
     */
    @Test
    public void backTwiceWithAnUnfinishedUploadAsksToFinishItAndUploadKeepsTheAppOpen() throws Exception {
        // Uploads are a signed-in user's: sign in (from the Tools tab's publish), then start again.
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity first = MainScreen.open();
        ((CreateToolFragment) MainScreen.tab(first, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        MainScreen.signInByPhone(first, server);
        MainScreen.closeApp();
        VideoAEMainActivity main = MainScreen.open();
        File work = new File(FileUtils.getUploadDir(), "w1");
        new File(work, "filedbs").mkdirs();
        Files.write(new File(work, "filedbs/info").toPath(), new byte[] {1});
        AETemplateItem item = new AETemplateItem();
        item.resId = "t9";
        // Paused (status 9) half way.
        Files.write(new File(work, "up.state").toPath(), ObjectSerializer.serialize(
                new PubAETemplateState(item, work.getPath(), "w1", 9, 0L, false, new ArrayList<>())));
        // The main screen counts it (else the exit would end the test's process).
        int[] pending = {-1};
        main.queryUnreadCount(n -> pending[0] = n);
        MainScreen.until(() -> pending[0] == 1);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainScreen.settle();
        MainScreen.answer(main.getString(R.string.finishpublishtip), true);
        assertFalse(main.isFinishing());
        assertTrue(MainScreen.top(main) instanceof ResourceTabFragment);
    }
}
