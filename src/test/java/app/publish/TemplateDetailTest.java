package app.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import apiserver.ApiServer;
import app.catalog.ResourceListFragment;
import app.explore.ExploreFragment;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A template's page, opened from the Explore tab's list: "share" (after sign-in) copies the
 * server's link for it with the sharer and the template, and the server keeps the share; "report"
 * copies the template's description for the report.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateDetailTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void shareCopiesTheLinkWithTheSharerAndTheServerKeepsTheShare() throws Exception {
        ApiServer server = MainScreen.serve();
        // The template's preview, which the share dialog shows.
        File json = new File(server.dir, "aetemplate/t1.json");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(server.dir, "files/t1.png"));
        Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath())).replaceFirst("\\{", "{\"previewUri\":\"files/t1.png\",").getBytes());
        VideoAEMainActivity main = MainScreen.open();
        TemplateDetailFragment page = page(main, "t1", 2);
        page.binding.share.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.copylink) != null);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.copylink).performClick();
        MainScreen.until(() -> !share.isShowing());
        assertEquals("https://127.0.0.1:" + server.getListeningPort() + "/share?shareby=p13800138000&rid=t1", clipboard(main));
        File shares = new File(server.dir, "shares/p13800138000");
        MainScreen.until(() -> "t1".equals(MainScreen.text(shares)));
    }

    @Test
    public void reportCopiesTheTemplatesDescription() throws Exception {
        MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        page(main, "t2", 2).binding.report.performClick();
        MainScreen.until(() -> clipboard(main).contains("\"Golden sunset trip\""));
    }

    @Test
    public void thePageOpensInTheMainContainerOverTheTemplatesTab() throws Exception {
        MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        TemplateDetailFragment detail = page(main, "t2", 2);
        View page = detail.getView();
        // It lands in the main layout's own container, not in the list's view of that id.
        assertSame(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0), page.getParent().getParent());
        // A touch on its title, which lies over the tab's category row, reaches the page: it is
        // drawn over the tab.
        boolean[] touched = {false};
        page.setOnTouchListener((v, e) -> touched[0] = true);
        int[] xy = new int[2];
        detail.binding.title.getLocationInWindow(xy);
        float x = xy[0] + detail.binding.title.getWidth() / 2f, y = xy[1] + detail.binding.title.getHeight() / 2f;
        View decor = main.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        assertTrue(touched[0]);
    }

    /** The page of the Travel list's template resId, as the list's tap opens it once it lists {@code listed}. */
    static TemplateDetailFragment page(VideoAEMainActivity main, String resId, int listed) {
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() == 16);
        explore.ff.tabLayout.getTabAt(7).select();
        MainScreen.settle();
        ResourceListFragment<?> travel = (ResourceListFragment<?>) explore.getCategories().get(7).getFragmentRef().get();
        MainScreen.until(() -> travel.getItems().size() == listed);
        TemplateDetailFragment page = AETemplateFlow.openTemplate(explore.getContainerId(), main, TemplateUseTest.template(travel, resId), "");
        MainScreen.settle();
        return page;
    }

    private static String clipboard(Context context) {
        ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return c.hasPrimaryClip() ? String.valueOf(c.getPrimaryClip().getItemAt(0).getText()) : "";
    }
}
