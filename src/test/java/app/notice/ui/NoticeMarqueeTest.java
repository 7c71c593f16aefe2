package app.notice.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Tools tab's marquee shows the server's notices to a signed-in user; a tap lists them. */
@RunWith(RobolectricTestRunner.class)
public class NoticeMarqueeTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aSignedInUserSeesTheNoticeInTheMarquee() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity first = MainScreen.open();
        ((CreateToolFragment) MainScreen.tab(first, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        MainScreen.signInByPhone(first, server);
        MainScreen.closeApp();

        // The next start, signed in, asks for the notices.
        VideoAEMainActivity main = MainScreen.open();
        CreateToolFragment tools = (CreateToolFragment) MainScreen.tab(main, 0);
        MainScreen.until(() -> tools.binding.simpleMarqueeView.getVisibility() == View.VISIBLE
                && tools.binding.simpleMarqueeView.getChildCount() > 0);
        TextView label = tools.binding.simpleMarqueeView.getChildAt(0).findViewById(R.id.textView286);
        assertEquals("New templates every week", label.getText().toString());

        // A tap on it opens the notice list, which lists it.
        tools.binding.simpleMarqueeView.getChildAt(0).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof NoticeListFragment
                && ((NoticeListFragment) MainScreen.top(main)).getItems().size() == 1);
        assertEquals("Travel and food templates are in.", ((NoticeListFragment) MainScreen.top(main)).getItems().get(0).getContent());
    }
}
