package app.catalog;

import static org.junit.Assert.assertTrue;

import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import layout.ae.goods.template.AETemplateItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sales page of a published template, as its row in the user's publishes opens it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSellDetailTest {

    @After
    public void close() {
        MainScreen.closeAll();
    }

    /** Made again by the system (the app's process lost), the page still shows its template. */
    @Test
    public void thePageMadeAgainKeepsItsTemplate() {
        VideoAEMainActivity main = MainScreen.open();
        AETemplateItem item = new AETemplateItem();
        item.resId = "t1";
        item.setTitle("Sunny beach trip");
        ResourceSellDetailFragment page = ResourceNavigator.INSTANCE.launchTemplate(main.getContainerId(), main, item);
        MainScreen.settle();
        ResourceSellDetailFragment again = (ResourceSellDetailFragment) MainScreen.remake(main, page);
        assertTrue(again.binding.text95.getText().toString().endsWith("Sunny beach trip"));
    }
}
