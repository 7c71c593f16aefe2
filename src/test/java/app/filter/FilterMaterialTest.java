package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.blend.BlendModeTest;
import app.render.FilterNode;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import apiserver.ApiServer;
import app.ae.audioselect.SpecialEffectFragment;
import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.ui.EditorActivity;
import layout.ae.ui.special_effect.SpecialEffectLayout;

import layout.ae.ui.special_effect.SpecialEffectTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * A filter material (a folder with its description and its pass's material, packed as the app's
 * effect package) installed on the device and applied to a layer from the editor's effect panel.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterMaterialTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /** The description MatParser reads (prop.toml) for a one-pass filter with a strength. */
    static final String PROP = String.join("\n",
            "resId = \"warm\"",
            "lang2filtername = [ { first = \"en\", second = \"Warm\" } ]",
            "[[passes]]",
            "passName = \"main\"",
            "material = \"warm.mat_\"",
            "[[passes.contiousIntProperties]]",
            "propname = \"strength\"",
            "lang2propname = [ { first = \"en\", second = \"Strength\" } ]",
            "items = [ { index = 0, lang2name = [ { first = \"en\", second = \"Strength\" } ] } ]",
            "defaultRange = { from = 60, end = 100 }",
            "");

    /** An effect package as the app takes it: a zip of the material folder. */
    static File effectPackage(File dir, String name, String prop) throws Exception {
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("prop.toml"));
            out.write(prop.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("warm.mat_"));
            out.write("material warm { }".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    /** Shares the package with the main screen, as another app would, until it is installed. */
    static void share(VideoAEMainActivity main, File zip) {
        ShadowToast.reset();
        MainScreen.deliver(main, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip)));
        MainScreen.until(() -> main.getString(R.string.succeedinstall).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new work with a shape layer, its effect panel's picker. */
    static UseResourceUI effectPicker(EditorActivity editor) throws Exception {
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        BlendModeTest.option(editor.operateItemLayout.textEditLayout, editor.getString(R.string.special_effect));
        SpecialEffectLayout panel = (SpecialEffectLayout) editor.getSettings().getTopScreen();
        panel.addedList.getChildAt(0).performClick();
        MainScreen.settle();
        return (UseResourceUI) editor.getSettings().getTopScreen();
    }

    /** A new work with a shape layer, its effect panel's picker on the tab of local effects. */
    static RecyclerView localEffects(EditorActivity editor) throws Exception {
        UseResourceUI picker = effectPicker(editor);
        picker.getFf().tabLayout.getTabAt(2).select();
        MainScreen.until(() -> picker.getCurrentFragment() != null && SpecialEffectTest.filledList(picker.getCurrentFragment().getView()) != null);
        return SpecialEffectTest.filledList(picker.getCurrentFragment().getView());
    }

    @Before
    public void allowStorage() {
        // Allowed before: the app keeps its resource lists in its store once it may.
        MainScreen.grantStorage();
    }

    @Test
    public void anInstalledFilterMaterialIsAppliedToTheLayerAndReachesItsRenderer() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        share(main, effectPackage(tmp.getRoot(), "warm.h1eff", PROP));
        EditorActivity editor = MainScreen.makeVideo(main);
        RecyclerView local = localEffects(editor);
        Layer shape = editor.getComposition().getActiveComposite().getLayers().get(0);
        BlendModeTest.clickableWithText(local, "Warm").performClick();
        MainScreen.until(() -> !shape.getFilters().isEmpty());

        GlassSphereFilterLayer filter = (GlassSphereFilterLayer) shape.getFilters().get(0);
        assertEquals("Warm", filter.getFilterItem().getShowName("en"));
        // The layer's renderer gets the filter as a node with its strength at the default.
        List<FilterNode> nodes = shape.getRenderer().getEffects();
        assertEquals(1, nodes.size());
        assertEquals("main", nodes.get(0).getFilterItem().getPasses().get(0).getPassName());
        assertEquals(60, nodes.get(0).getParams().get("strength"));
        // The material was copied into the work, where the renderer looks for the filter's files.
        String filterDir = FileUtils.combineDir(editor.getComposition().getEffectsDir(), filter.getFilterItem().getResId());
        assertTrue(new File(filterDir, "warm.mat_").isFile());
    }

    /**
     * A filter made for a newer app is refused, and so is one that reads neighbouring frames on a
     * layer that has none (a shape); neither reaches the layer.
     */
    @Test
    public void filtersTheLayerCannotTakeAreRefused() throws Exception {
        VideoAEMainActivity main = MainScreen.open();
        share(main, effectPackage(tmp.getRoot(), "newer.h1eff",
                PROP.replace("Warm", "Newer").replace("resId = \"warm\"", "resId = \"warm\"\nminVer = 2000000000")));
        share(main, effectPackage(tmp.getRoot(), "frames.h1eff",
                PROP.replace("Warm", "Frames").replace("resId = \"warm\"", "resId = \"warm\"\npreFrameCount = 1")));
        EditorActivity editor = MainScreen.makeVideo(main);
        RecyclerView local = localEffects(editor);
        Layer shape = editor.getComposition().getActiveComposite().getLayers().get(0);

        BlendModeTest.clickableWithText(local, "Newer").performClick();
        MainScreen.settle();
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.needupgradetousefilter)));
        BlendModeTest.clickableWithText(local, "Frames").performClick();
        MainScreen.settle();
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.effectonlysupportimagelayer)));
        assertTrue(shape.getFilters().isEmpty());

        // A long press offers to delete an installed filter: its folder goes, and so does its entry.
        File newer = installed("Newer");
        BlendModeTest.clickableWithText(local, "Newer").performLongClick();
        MainScreen.settle();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.textView147).performClick();
        MainScreen.until(() -> !newer.exists());
        MainScreen.until(() -> BlendModeTest.clickableWithText(local, "Newer") == null);
        assertNotNull(installed("Frames"));
    }

    /** The installed folder of the filter with this name, or null. */
    static File installed(String name) throws Exception {
        File[] dirs = new File(FileUtils.getEffectsDir()).listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs) {
            File prop = new File(d, "prop.toml");
            if (prop.isFile() && new String(java.nio.file.Files.readAllBytes(prop.toPath()), StandardCharsets.UTF_8).contains("\"" + name + "\"")) {
                return d;
            }
        }
        return null;
    }

    /** The effect picker's Favorite tab (the page of resources the user sells) loads, with none in it. */
    @Test
    public void theFavoriteTabOfTheEffectPickerLoadsEmpty() throws Exception {
        ApiServer server = MainScreen.serve();
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        UseResourceUI picker = effectPicker(editor);
        ShadowToast.reset();
        TabLayout.Tab tab = picker.getFf().tabLayout.getTabAt(picker.getFf().tabLayout.getTabCount() - 1);
        assertEquals(editor.getString(R.string.ui_favorite), String.valueOf(tab.getText()));
        tab.select();
        MainScreen.until(() -> picker.getCurrentFragment() instanceof SpecialEffectFragment
                && ((SpecialEffectFragment) picker.getCurrentFragment()).getLoaded());
        SpecialEffectFragment favorite = (SpecialEffectFragment) picker.getCurrentFragment();
        // The list's refresh ends once the server's answer is in it.
        MainScreen.until(() -> server.asked.contains("api/comonres/selllist") && !favorite.getLoadList().pullView.isRefresh());
        assertEquals(0, favorite.getLoadList().items.size());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
