package app.notice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;
import app.catalog.MaterialCenterTest;
import app.catalog.ResourceListFragment;
import app.publish.PublishTagsFragment;
import app.publish.PublishTemplateTest;
import app.publish.ResourceEditFragment;
import app.resource2.CommonResItem;
import app.userprofile.UserPublicFragment;

import com.elrirel.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import layout.ae.ui.EditorImageLayerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Publishing a resource from the Tools tab: signed in and (by the test's own grant in the server's
 * data) a member, a person publishes a picture as stickers; its files go through the upload
 * service's stand-in to the server, the server is told, and the Me tab's publishes list it under
 * review; refused by review, they are listed as refused and deleted from there. A user's page lists
 * the resources that user offers.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishResourceTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    /** The create tab's publish, past the IP declaration, with the device's picture as stickers: their info page. */
    static android.view.View publishStickers(VideoAEMainActivity main) throws Exception {
        ((CreateToolFragment) MainScreen.tab(main, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        // The IP declaration ("\u77e5\u8bc6\u4ea7\u6743\u58f0\u660e") shows its page before publishing.
        android.view.View declaration = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        MainScreen.until(() -> MainScreen.pageText(declaration).startsWith("\u77e5\u8bc6\u4ea7\u6743\u58f0\u660e"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        MainScreen.settle();
        // The chooser's fifth kind: stickers.
        ShadowDialog.getLatestDialog().findViewById(R.id.action5).performClick();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> MainScreen.top(main, ResourceEditFragment.class) != null
                && MainScreen.top(main, ResourceEditFragment.class).getView() != null);
        return MainScreen.top(main, ResourceEditFragment.class).getView();
    }

    @Test
    public void aMemberPublishesStickersWhichWaitForReviewAndOnceRefusedAreDeleted() throws Exception {
        ApiServer server = MainScreen.serve();
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.signInAsMember(main, server);

        android.view.View info = publishStickers(main);
        ((EditText) info.findViewById(R.id.editText2)).setText("Red dot");
        RecyclerView categories = info.findViewById(R.id.catagory_list);
        MainScreen.until(() -> categories.getChildCount() > 0);
        categories.getChildAt(0).performClick();
        info.findViewById(R.id.next2).performClick();

        // Uploaded and committed: the server holds the stickers for review, with their files.
        File review = new File(server.dir, "review");
        // Its record once written whole (the file is there, empty, before that).
        MainScreen.until(() -> {
            File[] held = review.listFiles();
            return held != null && held.length == 1 && MainScreen.text(held[0]).endsWith("}");
        });
        JsonObject published = JsonParser.parseString(MainScreen.text(review.listFiles()[0])).getAsJsonObject();
        assertEquals("Red dot", published.get("title").getAsString());
        String data = published.get("dataUri").getAsString();
        assertEquals(new File(server.dir, "files/uploads/" + data.substring(data.lastIndexOf('/') + 1)).length(),
                published.get("dataFileSize").getAsLong());

        // The Me tab's publishes: the stickers' review list shows them.
        PublishTemplateTest.listedUnderReview(main, publishes -> publishes.binding.sticker);

        // Review refuses them (its mark in the server's data): the refused list shows them, and
        // Delete in their menu drops them from the list shown and from the server, with no error shown.
        File record = review.listFiles()[0];
        published.addProperty("status", "3");
        published.addProperty("reason", "Blurred");
        Files.write(record.toPath(), published.toString().getBytes());
        ShadowToast.reset();
        ResourceListFragment<?> refused = PublishTemplateTest.publishesPage(main, publishes -> publishes.binding.sticker, 2, 1);
        CommonResItem item = (CommonResItem) refused.getItems().get(0).getItem();
        MainScreen.until(() -> item.preview.findViewById(R.id.gifview) != null);
        item.preview.findViewById(R.id.gifview).performClick();
        MainScreen.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action2).performClick();
        MainScreen.until(() -> refused.loadList.items.isEmpty() && !record.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The tag picker, made again by the system (the screen turned), still has the tags it was given. */
    @Test
    public void theTagPickerMadeAgainKeepsItsTags() throws Exception {
        ApiServer server = MainScreen.serve();
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.signInAsMember(main, server);
        android.view.View info = publishStickers(main);
        // A tag typed in the picker and confirmed, then the picker opened again with it.
        info.findViewById(R.id.imageView40).performClick();
        MainScreen.until(() -> MainScreen.top(main, PublishTagsFragment.class) != null);
        PublishTagsFragment picker = MainScreen.top(main, PublishTagsFragment.class);
        picker.binding.editText.setText("Dot");
        picker.binding.textView87.performClick();
        picker.binding.next.performClick();
        info.findViewById(R.id.imageView40).performClick();
        MainScreen.until(() -> MainScreen.top(main, PublishTagsFragment.class) != null);
        PublishTagsFragment again = (PublishTagsFragment) MainScreen.remake(main, MainScreen.top(main, PublishTagsFragment.class));
        assertEquals("1", again.binding.tagCount.getText().toString());
    }

    @Test
    public void aUsersPageListsTheFontsTheyOffer() throws Exception {
        ApiServer server = MainScreen.serve();
        // The data's font is offered by the user of the phone that tests sign in with.
        File font = new File(server.dir, "comonres/f1.json");
        JsonObject record = JsonParser.parseString(MainScreen.text(font)).getAsJsonObject();
        record.addProperty("userId", "p13800138000");
        record.add("userInfo", JsonParser.parseString("{\"userId\":\"p13800138000\",\"nickName\":\"user8000\"}"));
        Files.write(font.toPath(), record.toString().getBytes());
        VideoAEMainActivity main = MainScreen.open();
        ShadowToast.reset();

        // The font's page, its maker's picture: the maker's page, its Font tab lists the font.
        MaterialCenterTest.fontDetail(main).binding.userAvatar.performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof UserPublicFragment);
        UserPublicFragment maker = (UserPublicFragment) MainScreen.top(main);
        UserPublicFragment.TabCategory fonts = maker.getCategories().stream()
                .filter(c -> c.getCata().equals(main.getString(R.string.font))).findFirst().get();
        maker.binding.tabLayout.getTabAt(maker.getCategories().indexOf(fonts)).select();
        MainScreen.until(() -> fonts.getFragment() != null && fonts.getFragment().get() != null);
        ResourceListFragment<?> offered = (ResourceListFragment<?>) fonts.getFragment().get();
        MainScreen.until(() -> offered.getItems().size() == 1);
        assertEquals("Round hand", ((CommonResItem) offered.getItems().get(0).getItem()).getItem().getResource().getTitle());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
