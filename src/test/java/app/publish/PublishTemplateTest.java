package app.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;
import app.catalog.ResourceListFragment;
import app.catalog.ResourceTabFragment;
import app.notice.ui.CreateToolFragment;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorImageLayerTest;
import layout.ae.ui.EditorTextPanelsTest;
import layout.aftereffects.ui.works.AllWorksSettings;
import layout.aftereffects.ui.works.WorksFragment;
import layout.aftereffects.ui.works.WorksTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Publishing a saved work as a template: signed in and (by the test's own grant in the server's
 * data) a member, a person picks the work on the template page, opens it in the editor, marks its
 * picture and text as replaceable and gives the template's info; the work is built and uploaded
 * through the upload service's stand-in, the server records the template for review, and the Me
 * tab's publishes list it under review.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTemplateTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void aMemberPublishesASavedWorkAsATemplateAndItWaitsForReview() throws Exception {
        ApiServer server = MainScreen.serve();
        MainScreen.installMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"));
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity made = MainScreen.makeVideo(main);
        EditorImageLayerTest.addPicture(main, made);
        EditorTextPanelsTest.addText(main, made, "Hello");
        // 20 s long: longer than the 15 s whose preview holds two frames a second.
        for (Layer layer : made.getComposition().getActiveComposite().getLayers()) layer.setTimeRange(0, 20000);
        WorksTabTest.leave(made, AlertDialog.BUTTON_POSITIVE);

        MainScreen.signInAsMember(main, server);
        JsonObject published = publish(main, server, "Hello card", "2.00");
        assertEquals("Hello card", published.get("title").getAsString());
        assertEquals("Hello", published.getAsJsonArray("replacedTextLayerIds").get(0).getAsJsonObject().get("first").getAsString());
        for (String file : new String[]{"stateUri", "resStateUri", "videoUri", "previewUri"}) {
            String url = published.get(file).getAsString();
            assertTrue(file, new File(server.dir, "files/uploads/" + url.substring(url.lastIndexOf('/') + 1)).length() > 0);
        }
        // The preview keeps about 30 frames (with the video's last), the most it holds; two a
        // second would be 40.
        String preview = published.get("previewUri").getAsString();
        byte[] webp = Files.readAllBytes(new File(server.dir, "files/uploads/" + preview.substring(preview.lastIndexOf('/') + 1)).toPath());
        assertTrue(new String(webp, StandardCharsets.ISO_8859_1).split("ANMF", -1).length - 1 <= 32);

        // The Me tab's publishes: the templates' review list shows it.
        listedUnderReview(main, publishes -> publishes.binding.template);
    }

    /** Made again by the system (the app's process lost), the template page still opens its rules. */
    @Test
    public void theTemplatePageMadeAgainStillOpensItsRules() {
        VideoAEMainActivity main = MainScreen.open();
        TemplateSizeFragment page = TemplateFragmentUtilsKt.showUntitledEditor(main.getContainerId(), main);
        MainScreen.settle();
        ((TemplateSizeFragment) MainScreen.remake(main, page)).ff.ruleText.performClick();
        shownPage(main, "\u6a21\u677f\u89c4\u5219");
    }

    /** The page on top shows the app's page that begins with title; back closes it. */
    private static void shownPage(VideoAEMainActivity main, String title) {
        MainScreen.until(() -> MainScreen.top(main, app.fragment.WebFragment.class) != null
                && MainScreen.pageText(MainScreen.top(main, app.fragment.WebFragment.class).getView()).startsWith(title));
        main.onBackPressed();
        MainScreen.settle();
    }

    /** The Me tab's publishes, the type that type names, its "under review" page: it lists one item. */
    public static void listedUnderReview(VideoAEMainActivity main, java.util.function.Function<ResourceTabFragment, View> type) {
        publishesPage(main, type, 1, 1);
    }

    /**
     * The Me tab's publishes (of a user signed in), the type that type names, its page (0 my works,
     * 1 under review, 2 refused, 3 on sale), once it lists count items.
     */
    public static ResourceListFragment<?> publishesPage(VideoAEMainActivity main, java.util.function.Function<ResourceTabFragment, View> type, int page, int count) {
        while (MainScreen.top(main) instanceof ResourceTabFragment) {
            main.onBackPressed();
            MainScreen.settle();
        }
        MainScreen.tab(main, 3).getView().findViewById(R.id.my_publish_container).performClick();
        MainScreen.until(() -> MainScreen.top(main) instanceof ResourceTabFragment);
        ResourceTabFragment publishes = (ResourceTabFragment) MainScreen.top(main);
        type.apply(publishes).performClick();
        MainScreen.settle();
        publishes.binding.tabLayout.getTabAt(page).select();
        MainScreen.until(() -> publishes.getPageRefs()[page] != null && publishes.getPageRefs()[page].get() != null);
        ResourceListFragment<?> listed = (ResourceListFragment<?>) publishes.getPageRefs()[page].get();
        MainScreen.until(() -> listed.getItems().size() == count);
        return listed;
    }

    /**
     * Publishes the saved work (of a member signed in) as a template: the Tools tab's publish, the
     * IP declaration, the template page (its rules shown) with the existing work opened in the
     * editor; the editor's publish with the first item of each of its tabs (media, texts) marked
     * replaceable, then the template's title, price and first category (the commission's help
     * shown). Answers what the server records for review.
     */
    public static JsonObject publish(VideoAEMainActivity main, ApiServer server, String title, String price) throws Exception {
        ((CreateToolFragment) MainScreen.tab(main, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        MainScreen.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action1).performClick();
        MainScreen.until(() -> MainScreen.top(main, TemplateSizeFragment.class) != null);
        // The template rules ("\u6a21\u677f\u89c4\u5219") show their page.
        MainScreen.top(main, TemplateSizeFragment.class).ff.ruleText.performClick();
        shownPage(main, "\u6a21\u677f\u89c4\u5219");
        MainScreen.top(main, TemplateSizeFragment.class).ff.importExistsLayout.performClick();
        MainScreen.settle();
        WorksFragment works = (WorksFragment) MainScreen.top(main, AllWorksSettings.class).controller.getCurrentFrame();
        MainScreen.until(() -> works.recyclerView.getChildCount() == 1);
        EditorActivity before = MainScreen.top(main, EditorActivity.class);
        works.recyclerView.getChildAt(0).performClick();
        MainScreen.until(() -> MainScreen.top(main, EditorActivity.class) != before && MainScreen.editor(main) != null);
        EditorActivity editor = MainScreen.editor(main);

        editor.rootView.findViewById(R.id.publish).performClick();
        MainScreen.until(() -> MainScreen.top(main, PublishFragment.class) != null
                && MainScreen.top(main, PublishFragment.class).getView() != null);
        PublishFragment replaceable = MainScreen.top(main, PublishFragment.class);
        for (int i = 0; i < replaceable.tabLayout.getTabCount(); i++) {
            int tab = i;
            replaceable.tabLayout.getTabAt(tab).select();
            MainScreen.until(() -> replaceable.getCachedFragment(tab) != null && replaceable.getCachedFragment(tab).getView() != null);
            RecyclerView items = replaceable.getCachedFragment(tab).getView().findViewById(R.id.gridview);
            MainScreen.until(() -> items.getChildCount() == 1);
            items.getChildAt(0).performClick();
            MainScreen.settle();
            // The chosen item's picture or words sit in the chip that shows it chosen.
            View cell = items.getChildAt(0);
            View chip = (View) (cell.findViewById(R.id.image) != null ? cell.findViewById(R.id.image) : cell.findViewById(R.id.textview)).getParent();
            assertTrue(chip.isSelected() && chip.getBackground() != null);
        }
        replaceable.getView().findViewById(R.id.next).performClick();
        MainScreen.until(() -> MainScreen.top(main, ResourceEditFragment.class) != null
                && MainScreen.top(main, ResourceEditFragment.class).getView() != null);
        View info = MainScreen.top(main, ResourceEditFragment.class).getView();
        // The commission's help shows the page on earnings ("\u53d1\u5e03\u6a21\u677f...").
        info.findViewById(R.id.commission_help).performClick();
        shownPage(main, "\u53d1\u5e03\u6a21\u677f\uff0c\u6bcf\u6b21\u552e\u51fa\u90fd\u6709\u6536\u76ca");
        ((EditText) info.findViewById(R.id.editText2)).setText(title);
        ((EditText) info.findViewById(R.id.editText3)).setText(price);
        RecyclerView categories = info.findViewById(R.id.catagory_list);
        MainScreen.until(() -> categories.getChildCount() > 0);
        categories.getChildAt(0).performClick();
        info.findViewById(R.id.next2).performClick();

        // Built, uploaded and committed: the server holds the template for review.
        File review = new File(server.dir, "aetemplate_review");
        // Its record once written whole (the file is there, empty, before that). The upload checks
        // its files every 10 s, and each file takes two of the upload service's passes 5 s apart.
        MainScreen.until(() -> {
            File[] held = review.listFiles();
            return held != null && held.length == 1 && MainScreen.text(held[0]).endsWith("}");
        }, 180);
        JsonObject record = JsonParser.parseString(MainScreen.text(review.listFiles()[0])).getAsJsonObject();
        // The publish ends by deleting its folder, the one a use of the template downloads into.
        File folder = new File(FileUtils.getAeTemplatesDownloadDir(), record.get("resId").getAsString());
        MainScreen.until(() -> !folder.exists());
        return record;
    }
}
