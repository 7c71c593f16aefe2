package app.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import apiserver.ApiServer;
import app.catalog.SearchResultFragment;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Me tab's signed-in pages, each with the server's answer: the wallet (balance 0), the
 * apprentices the data holds, the purchases (none: nothing is paid; a drop of a purchase record is
 * answered), the templates shared (the bar's Search opens their search), the promotion earnings
 * (none) and the master, left; when the server fails the relations, Link to a master shows the failure
 * and closes its spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabPagesTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void theMeTabsPagesShowTheApprenticeNoMoneyNoPurchasesAndTheShares() throws Exception {
        ApiServer server = MainScreen.serve();
        // An apprentice of the user who signs in below, and a template that user shared.
        Files.write(new File(server.dir, "users/u2.json").toPath(), "{\"userId\":\"u2\",\"nickName\":\"Pupil\",\"masterId\":\"p13800138000\"}".getBytes());
        new File(server.dir, "shares").mkdirs();
        Files.write(new File(server.dir, "shares/p13800138000").toPath(), "t1".getBytes());
        // The settings the app takes from the server: never its address or the full features.
        // The app takes them in this order: once it holds the last, it has taken any before it.
        Files.write(new File(server.dir, "settings.json").toPath(), ("[{\"key\":\"e_server_url\",\"value\":\"https://192.0.2.1/\"},"
                + "{\"key\":\"kFullFeatureEnabled\",\"value\":\"true\"},{\"key\":\"kForceGifEncode\",\"value\":\"true\"}]").getBytes());
        String base = analytics.AppSetting.getInstance().getString("e_server_url");
        analytics.AppSetting.getInstance().setString("kForceGifEncode", "false");
        // The Me tab asks for the changed settings each time it shows, at most every 30 s: this one asks.
        com.elrirel.mode.EmojiDataLayer.getInstance().lastSettingFetchTime = 0;
        VideoAEMainActivity main = MainScreen.open();
        UserPageFragment profile = (UserPageFragment) MainScreen.tab(main, 3);
        View me = profile.getView();
        MainScreen.until(() -> analytics.AppSetting.getInstance().isForceFlag());
        assertEquals(base, analytics.AppSetting.getInstance().getString("e_server_url"));
        assertTrue(!analytics.AppSetting.getInstance().isFullFeatureEnabled());

        // The wallet asks for sign-in, then shows the balance 0.
        me.findViewById(R.id.money_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> MainScreen.top(main) instanceof money.MoneyFragment);
        money.MoneyFragment wallet = (money.MoneyFragment) MainScreen.top(main);
        String zero = main.getString(R.string.money_balance, app.ui.TextLayoutUtils.formatCents(0L));
        MainScreen.until(() -> zero.contentEquals(wallet.balanceView.getText()));
        main.onBackPressed();
        MainScreen.settle();

        // The apprentices: the one the data holds (the page takes one tap a second).
        Thread.sleep(1000);
        me.findViewById(R.id.my_appetice_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof ApprenticeListFragment);
        View apprentices = MainScreen.top(main).getView();
        MainScreen.until(() -> layout.ae.ui.special_effect.SpecialEffectTest.shows(apprentices, "Pupil"));
        main.onBackPressed();
        MainScreen.settle();

        // Purchases: nothing is paid, so none.
        me.findViewById(R.id.my_purchase_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof SearchResultFragment);
        SearchResultFragment<?> bought = (SearchResultFragment<?>) MainScreen.top(main);
        // The list's refresh ends once the server's answer is in it.
        MainScreen.until(() -> server.asked.contains("api/aetemp/buylist") && !bought.loadItemList.pullView.isRefresh());
        assertEquals(0, bought.getLoadedItems().size());
        // A bought row's Delete drops its purchase record: none is held, and the drop is answered.
        layout.ae.goods.data.AECommonResource font = new layout.ae.goods.data.AECommonResource();
        font.resId = "f1";
        font.setResType("font");
        Boolean[] answered = {null};
        app.goods.GoodsManageLocator.INSTANCE.getGoodsManage().checkResPurchased(font, done -> answered[0] = done);
        MainScreen.until(() -> answered[0] != null);
        assertTrue(answered[0]);
        main.onBackPressed();
        MainScreen.settle();

        // The shares: the template shared.
        me.findViewById(R.id.my_share_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof SearchResultFragment && MainScreen.top(main) != bought);
        SearchResultFragment<?> shared = (SearchResultFragment<?>) MainScreen.top(main);
        MainScreen.until(() -> shared.getLoadedItems().size() == 1);
        // A tap on the bar's Search word opens the search.
        View search = (View) shared.binding.imageView56.getParent();
        int[] at = new int[2];
        search.getLocationInWindow(at);
        View decor = main.getWindow().getDecorView();
        layout.matte.CutoutToolTest.touch(decor, android.view.MotionEvent.ACTION_DOWN, at[0] + search.getWidth() / 2f, at[1] + search.getHeight() / 2f);
        layout.matte.CutoutToolTest.touch(decor, android.view.MotionEvent.ACTION_UP, at[0] + search.getWidth() / 2f, at[1] + search.getHeight() / 2f);
        MainScreen.settle();
        assertEquals(View.VISIBLE, shared.binding.searchContainer.getVisibility());
        main.onBackPressed();
        MainScreen.settle();

        // Promotion earnings: nothing is paid, so a total of 0 and no records.
        org.robolectric.shadows.ShadowToast.reset();
        me.findViewById(R.id.vip_promote_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof PromoteEarningFragment);
        PromoteEarningFragment earnings = (PromoteEarningFragment) MainScreen.top(main);
        String none = app.ui.TextLayoutUtils.formatCents(0L) + " \u5143";
        MainScreen.until(() -> server.asked.contains("api/goods/promoterecords") && !earnings.recordList.pullView.isRefresh()
                && none.contentEquals(earnings.ff.textView250.getText()));
        assertEquals(0, earnings.recordList.items.size());
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        MainScreen.settle();

        // The master (given in the data): the page shows it, and leaving it empties the user's master.
        File user = new File(server.dir, "users/p13800138000.json");
        Files.write(user.toPath(), new String(Files.readAllBytes(user.toPath())).replaceFirst("^\\{", "{\"masterId\":\"u1\",").getBytes());
        org.robolectric.shadows.ShadowToast.reset();
        me.findViewById(R.id.mymaster_container).performClick();
        // The main looper runs what is posted at once, as a device's does: no pause between its turns.
        for (long end = System.currentTimeMillis() + 60000; !(MainScreen.top(main) instanceof MasterProfileFragment)
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        MainScreen.until(() -> MainScreen.top(main) instanceof MasterProfileFragment);
        View master = MainScreen.top(main).getView();
        assertEquals("Sharer", ((android.widget.TextView) master.findViewById(R.id.login_uid)).getText().toString());
        assertNull(((android.widget.ImageView) master.findViewById(R.id.login_userPic)).getImageTintList());
        // Made again by the system (the app's process lost), the page still shows the master.
        View again = MainScreen.remake(main, MainScreen.top(main)).getView();
        assertEquals("Sharer", ((android.widget.TextView) again.findViewById(R.id.login_uid)).getText().toString());
        master.findViewById(R.id.textView175).performClick();
        MainScreen.until(() -> main.getString(R.string.succeeddimiss).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(UserDataLayer.loadUserRelations().masterPublicInfo == null);
        assertTrue(new String(Files.readAllBytes(user.toPath())).contains("\"masterId\":\"\""));
    }

    /** The Me tab's item {@code container}, signed in by phone, opens {@code page}: that page made again by the system. */
    static androidx.fragment.app.Fragment remadeAfterSignIn(int container, Class<?> page) throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.tab(main, 3).getView().findViewById(container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> page.isInstance(MainScreen.top(main)));
        return MainScreen.remake(main, MainScreen.top(main));
    }

    /** Made again by the system (the screen turned), the promotion earnings page still shows its total. */
    @Test
    public void theEarningsPageMadeAgainShowsItsTotal() throws Exception {
        PromoteEarningFragment again = (PromoteEarningFragment) remadeAfterSignIn(R.id.vip_promote_container, PromoteEarningFragment.class);
        String none = app.ui.TextLayoutUtils.formatCents(0L) + " \u5143";
        MainScreen.until(() -> none.contentEquals(again.ff.textView250.getText()));
    }

    /** Made again by the system (the screen turned), the shares' records page still lists them (none). */
    @Test
    public void theShareRecordsPageMadeAgainListsThem() throws Exception {
        app.catalog.ShareRecordFragment again = (app.catalog.ShareRecordFragment) remadeAfterSignIn(R.id.share_container, app.catalog.ShareRecordFragment.class);
        MainScreen.until(() -> !again.list.pullView.isRefresh());
        assertEquals(0, again.list.items.size());
    }

    @Test
    public void linkToAMasterShowsTheErrorWhenTheServerFailsTheRelations() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        View me = MainScreen.tab(main, 3).getView();
        // Link to a master asks for sign-in; the user has no master, and the relations are stored.
        me.findViewById(R.id.mymaster_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof login.LoginFragment);
        MainScreen.signInByPhone(main, server);
        MainScreen.until(() -> main.getString(R.string.nomaster).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A user record the server holds is broken, so it fails the relations (http 500): the next
        // tap shows that failure, not the stored relations' "No master".
        Files.write(new File(server.dir, "users/u3.json").toPath(), "broken".getBytes());
        org.robolectric.shadows.ShadowToast.reset();
        me.findViewById(R.id.mymaster_container).performClick();
        MainScreen.until(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        String shown = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(shown, shown.startsWith(main.getString(R.string.failedtogetuserrelation)));
        // With the failure, its spinner closes.
        MainScreen.settle();
        assertTrue("the spinner stays on screen", !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
