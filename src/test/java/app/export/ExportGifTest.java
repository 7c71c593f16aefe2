package app.export;

import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.FragmentActivity;

import com.elrirel.R;

import com.sellelix.videoae.MainScreen;
import com.airbnb.lottie.model.layer.CompositionModel;
import app.render2.Filament3DManager;
import layout.ae.ui.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Exporting a work made with "make GIF": the renderer each export (and preview) thread builds first
 * loads its default lighting and blit material from the app's assets. The frames themselves are drawn
 * in an EGL pixel buffer, which this host lacks, so the GIF file itself is not checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportGifTest {

    @After
    public void forgetConsent() {
        MainScreen.closeAll();
    }

    @Test
    public void theExportsRendererSetsUpFromTheAppsAssets() throws Exception {
        FragmentActivity main = MainScreen.open();
        EditorActivity editor = MainScreen.newWork(main, R.id.make_gif);
        // The render thread builds its renderer so at the first frame of an export or preview.
        CompositionModel model = editor.videoEditView.getComposition().L();
        model.createRenderCache(64, 48);
        Filament3DManager renderer = (Filament3DManager) model.getRenderCache();
        assertNotNull(renderer.getDefaultIbl().getIndirectLight());
        assertNotNull(renderer.getBlitMaterialInstance());
    }
}
