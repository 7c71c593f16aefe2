package app.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import apiserver.ApiServer;
import app.catalog.ResourceListFragment;
import app.catalog.SearchResultFragment;
import app.explore.ExploreFragment;
import app.publish.AETemplateFlow;
import app.publish.TemplateDetailFragment;
import app.publish.TemplateItemModel;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import layout.ae.goods.template.AETemplateItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signed in by liking a template: the profile shows the user, the favourites list the liked
 * template (as the server keeps it), and the member centre shows no membership; buying one ends
 * unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInProfileTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void theProfileShowsTheUserTheLikedTemplateAndNoMembership() throws Exception {
        ApiServer server = MainScreen.serve();
        Files.write(new File(server.dir, "vipgoods.json").toPath(),
                "{\"priceunit\":\"CNY\",\"goods\":[{\"resId\":\"monthmembership\",\"name\":\"Month\",\"price\":1990,\"days\":31}]}".getBytes());
        VideoAEMainActivity main = MainScreen.open();
        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() == 16);
        explore.ff.tabLayout.getTabAt(7).select();
        MainScreen.settle();
        ResourceListFragment<?> travel = (ResourceListFragment<?>) explore.getCategories().get(7).getFragmentRef().get();
        MainScreen.until(() -> travel.getItems().size() == 2);
        AETemplateItem sunny = null;
        for (Object tagged : travel.getItems()) {
            AETemplateItem t = ((TemplateItemModel) ((app.dialog3.TaggedTextList<?>) tagged).getItem()).getItem().getItem();
            sunny = "t1".equals(t.resId) ? t : sunny;
        }
        TemplateDetailFragment page = AETemplateFlow.openTemplate(explore.getContainerId(), main, sunny, "");
        MainScreen.settle();
        // "like" asks for sign-in first.
        page.binding.like.performClick();
        MainScreen.settle();
        MainScreen.signInByPhone(main, server);
        File likes = new File(server.dir, "likes/p13800138000");
        MainScreen.until(() -> "t1".equals(MainScreen.text(likes)));
        main.onBackPressed();
        MainScreen.settle();

        UserPageFragment profile = (UserPageFragment) MainScreen.tab(main, 3);
        MainScreen.until(() -> "user8000".contentEquals(profile.uidView.getText()));
        // No membership: the page offers it, once the server's answer is taken (it offers it before, too).
        MainScreen.until(() -> UserDataLayer.getMembershipStatus() != null && profile.buyVipContainer.getVisibility() == View.VISIBLE);

        profile.getView().findViewById(R.id.favorite_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof SearchResultFragment);
        SearchResultFragment<?> favourites = (SearchResultFragment<?>) MainScreen.top(main);
        MainScreen.until(() -> favourites.getLoadedItems().size() == 1);
        main.onBackPressed();
        MainScreen.settle();

        // The member centre: no membership (validDays 0), so it offers to buy one.
        profile.getView().findViewById(R.id.vip_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof BuyVipFragment);
        BuyVipFragment centre = (BuyVipFragment) MainScreen.top(main);
        MainScreen.until(() -> centre.noVipGroup.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, centre.vipGroup.getVisibility());
        assertTrue(server.asked.contains("api/goods/status1"));

        // Buying one: past the agreement, the memberships on sale; the one chosen goes to the
        // payment page, whose order is refused, so there is still no membership.
        centre.getView().findViewById(R.id.buyvip).performClick();
        MainScreen.settle();
        View agreement = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        MainScreen.until(() -> MainScreen.pageText(agreement).startsWith("VIP\u4f1a\u5458\u534f\u8bae"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof VipShopFragment && ((VipShopFragment) MainScreen.top(main)).vipContainer.getChildCount() == 1);
        ((layout.user.BuyVipBlockUI) ((VipShopFragment) MainScreen.top(main)).vipContainer.getChildAt(0)).getFf().button.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof app.payment.PaymentFragment);
        View pay = MainScreen.top(main).getView();
        ((android.widget.RadioButton) pay.findViewById(R.id.radioButton21)).setChecked(true);
        pay.findViewById(R.id.payaction).performClick();
        MainScreen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("payment unavailable"));
        assertTrue(MainScreen.top(main) instanceof app.payment.PaymentFragment);
        assertFalse(UserDataLayer.hasCachedMembership());
    }
}
