package app.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ae.melvinor.ResourceRegistry;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import apiserver.ApiServer;

import app.catalog.ResourceListFragment;
import app.explore.ExploreFragment;
import app.util2.CrcUtils;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.elrirel.utils.ZipUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import layout.ae.goods.template.AETemplateItem;
import layout.ae.persist.PersistFactory;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorTextPanelsTest;
import layout.aftereffects.ui.works.WorksTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A template from the Explore tab's list: "make" asks for sign-in, then a free template downloads
 * (its files pass their CRC checks), unpacks with the password the server gives for it and opens in
 * the editor with its layers; a priced one gets no password and offers the purchase instead,
 * downloading nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateUseTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void theFreeTemplateOpensInTheEditorWithItsLayersThePricedOneAsksForPayment() throws Exception {
        ApiServer server = MainScreen.serve();
        VideoAEMainActivity main = MainScreen.open();
        // The free template is a work made in the editor (a text layer), saved as a template and
        // packed as the app packs a template for upload.
        EditorActivity made = MainScreen.makeVideo(main);
        EditorTextPanelsTest.addText(main, made, "Hello");
        File pub = new File(main.getCacheDir(), "pub");
        made.saveTemplates(pub.getPath());
        WorksTabTest.leave(made, AlertDialog.BUTTON_POSITIVE);
        serveAsTemplate(server, pub.getPath(), "t1", "pw1");

        ExploreFragment explore = (ExploreFragment) MainScreen.tab(main, 1);
        MainScreen.until(() -> explore.ff.tabLayout.getTabCount() == 16);
        // The Travel category (one the app carries) lists the server's two travel templates.
        explore.ff.tabLayout.getTabAt(7).select();
        MainScreen.settle();
        ResourceListFragment<?> travel = (ResourceListFragment<?>) explore.getCategories().get(7).getFragmentRef().get();
        MainScreen.until(() -> travel.getItems().size() == 2);

        // The list's tap opens the template's page; "make" asks for sign-in first.
        TemplateDetailFragment free = AETemplateFlow.openTemplate(explore.getContainerId(), main, template(travel, "t1"), "");
        MainScreen.settle();
        free.binding.make.performClick();
        MainScreen.settle();
        MainScreen.signInByPhone(main, server);
        File freeDir = new File(TemplateUseHelper.INSTANCE.getTemplateLocalPath(template(travel, "t1")));
        // Downloaded and unpacked, it opens on the use page, whose "edit" opens it in the editor.
        MainScreen.until(() -> MainScreen.top(main, TemplateFragment.class) != null);
        TemplateFragment use = MainScreen.top(main, TemplateFragment.class);
        MainScreen.until(() -> use.getView().findViewById(R.id.progressBar3).getVisibility() == View.GONE);
        assertTrue(new File(freeDir, "filedbs/main").exists());
        use.getView().findViewById(R.id.edit_proj).performClick();
        MainScreen.until(() -> MainScreen.top(main, EditorActivity.class) != null && MainScreen.top(main, EditorActivity.class) != made);
        EditorActivity opened = MainScreen.editor(main);
        List<String> texts = new ArrayList<>();
        for (Layer layer : opened.getComposition().getActiveComposite().getLayers()) {
            texts.add(layer instanceof TextLayer ? ((TextLayer) layer).kc().text : layer.getLayerType().toString());
        }
        assertEquals(Arrays.asList("Hello"), texts);
        WorksTabTest.leave(opened, AlertDialog.BUTTON_POSITIVE);

        TemplateDetailFragment priced = AETemplateFlow.openTemplate(explore.getContainerId(), main, template(travel, "t2"), "");
        MainScreen.settle();
        priced.binding.make.performClick();
        MainScreen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        File pricedDir = new File(TemplateUseHelper.INSTANCE.getTemplateLocalPath(template(travel, "t2")));
        assertFalse(new File(pricedDir, "state.zip").exists());
    }

    /** A resource change still waiting for its save when the work is copied for upload is saved afterwards. */
    @Test
    public void aResourceChangeWaitingForItsSaveIsSavedAfterTheWorkIsCopiedForUpload() throws Exception {
        EditorActivity made = MainScreen.makeVideo(MainScreen.open());
        ae.melvinor.ResourceManager resources = made.getResourceManager();
        File modified = new File(resources.getModifiedSavePath());
        File pub = new File(made.requireContext().getCacheDir(), "pub");
        pub.mkdirs();
        // The scheduled save waits while the copy holds the resources.
        synchronized (resources.getResourceLock()) {
            resources.setCompSize(resources.getCompWidth() + 2, resources.getCompHeight());
            resources.copyToDirectory(pub.getPath(), true);
        }
        int width = resources.getCompWidth();
        MainScreen.until(() -> {
            layout.ae.resourcemanage.mode.CalviVoState saved =
                    app.util2.ObjectSerializer.fromJson2(MainScreen.text(modified), layout.ae.resourcemanage.mode.CalviVoState.class);
            return saved != null && saved.getCompWidth() == width;
        }, 5);
    }

    /**
     * The server's template resId becomes the template saved in pubDir: its pages in state.zip and
     * its resource index in res.zip, zipped with the item's password the way the app packs a
     * template for upload, with their CRCs in the item.
     */
    private static void serveAsTemplate(ApiServer server, String pubDir, String resId, String password) throws Exception {
        File files = new File(server.dir, "files");
        File state = new File(PersistFactory.INSTANCE.zipState(pubDir, password));
        File res = new File(pubDir, "res.zip");
        ResourceRegistry.INSTANCE.getResourceManager(pubDir, true).saveAll(true);
        ZipUtils.zipFiles(Collections.singletonList(ResourceRegistry.INSTANCE.getResourceFilePath(pubDir)), res.getPath(), false, password);
        Files.copy(state.toPath(), new File(files, resId + "_state.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(res.toPath(), new File(files, resId + "_res.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File json = new File(server.dir, "aetemplate/" + resId + ".json");
        JsonObject item = JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        item.addProperty("stateCrc32", CrcUtils.computeFileCrc32(state.getPath()));
        item.addProperty("resStateCrc32", CrcUtils.computeFileCrc32(res.getPath()));
        Files.write(json.toPath(), item.toString().getBytes(StandardCharsets.UTF_8));
    }

    static AETemplateItem template(ResourceListFragment<?> list, String resId) {
        for (Object tagged : list.getItems()) {
            AETemplateItem t = ((TemplateItemModel) ((app.dialog3.TaggedTextList<?>) tagged).getItem()).getItem().getItem();
            if (resId.equals(t.resId)) {
                return t;
            }
        }
        throw new AssertionError("not listed: " + resId);
    }
}
