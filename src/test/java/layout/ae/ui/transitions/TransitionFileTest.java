package layout.ae.ui.transitions;

import static org.junit.Assert.assertEquals;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import layout.ae.ui.EditorActivity;
import layout.ui.resselector.ResourceSelectorFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A transition file opened in its own editor. (A class of its own: the member it signs in as stays
 * for the rest of its JVM, where TransitionEditorTest's picture then finds no transition panel.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransitionFileTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    /**
     * A transition file (.teff) without pictures of its own, published from the Tools tab as an
     * effect: the editor opens on the app's two pictures, one leading into the other.
     */
    @Test
    public void aTransitionFileWithoutPicturesOpensOnTheAppsTwo() throws Exception {
        apiserver.ApiServer server = MainScreen.serve();
        MainScreen.grantStorage();
        File teff = new File(android.os.Environment.getExternalStorageDirectory(), "fade.teff");
        teff.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(teff))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("config.json"));
            zip.write("{\"material\":\"assets://materials/fade.eff\"}".getBytes());
        }
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.signInAsMember(main, server);
        ((app.notice.ui.CreateToolFragment) MainScreen.tab(main, 0)).binding.publishButton.performClick();
        MainScreen.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        MainScreen.settle();
        // The chooser's seventh kind: effects; the file found is ticked and taken.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.action7).performClick();
        MainScreen.until(() -> MainScreen.top(main, ResourceSelectorFragment.class) != null);
        ResourceSelectorFragment<?> files = MainScreen.top(main, ResourceSelectorFragment.class);
        MainScreen.until(() -> files.loadItemList.pullView.getRecyclerView().getChildCount() == 1);
        // Its title names what it lists, once they are listed.
        assertEquals("Effects", files.binding.title.getText().toString());
        ((android.widget.CheckBox) files.loadItemList.pullView.getRecyclerView().getChildAt(0).findViewById(R.id.radioButton)).setChecked(true);
        files.binding.nextButton.performClick();

        EditorActivity editor = MainScreen.editor(main);
        MainScreen.until(() -> !editor.getComposition().getActiveComposite().getLayers().isEmpty());
        com.airbnb.lottie.model.layer.TransitionLayer transition = (com.airbnb.lottie.model.layer.TransitionLayer) editor.getComposition().getActiveComposite().getLayers().get(0);
        assertEquals(2, transition.getSublayers().size());
        List<String> pictures = new java.util.ArrayList<>();
        for (ae.melvinor.ResourceHolder r : editor.getResourceManager().getResourcesSorted()) {
            // The resource's file is named after the picture, with the editor's own ending after it.
            String name = new File(r.getResourcePath()).getName();
            // Its size is read from the file: the clip takes its size once, when it is made, and one
            // run under load found it unread there (-1x-1), while the file held the picture.
            android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(r.getResourcePath(), size);
            pictures.add(name.substring(0, name.indexOf(".png") + 4) + " " + size.outWidth + "x" + size.outHeight);
        }
        Collections.sort(pictures);
        assertEquals(Arrays.asList("from.png 160x90", "to.png 160x90"), pictures);
    }
}
