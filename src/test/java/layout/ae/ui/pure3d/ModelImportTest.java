package layout.ae.ui.pure3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import app.notice.ui.CreateToolFragment;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.Pure3DLayer;
import com.airbnb.lottie.model.pure3d.GlbModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import layout.ae.ui.EditorActivity;

import com.sellelix.videoae.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Importing a model file opens the editor in model mode, which adds the model as a 3D layer. */
@RunWith(RobolectricTestRunner.class)
public class ModelImportTest {

    @After
    public void forget() {
        MainScreen.closeAll();
    }

    /** A GLB holding only its JSON chunk: magic, version 2, length, then the chunk. */
    static File writeGlb(File file) throws Exception {
        byte[] json = "{\"asset\":{\"version\":\"2.0\"}}".getBytes(StandardCharsets.UTF_8);
        int padded = (json.length + 3) & ~3;
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + padded).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46546C67).putInt(2).putInt(12 + 8 + padded);
        b.putInt(padded).putInt(0x4E4F534A).put(json);
        while (b.hasRemaining()) b.put((byte) ' ');
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void importedGlbBecomesAModelLayer() throws Exception {
        FragmentActivity main = MainScreen.open();
        CreateToolFragment tools = (CreateToolFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
        File glb = writeGlb(new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.glb"));

        // The model picker's callback hands the chosen paths to importModels (behind sign-in and VIP).
        Method importModels = CreateToolFragment.class.getDeclaredMethod("importModels", List.class);
        importModels.setAccessible(true);
        importModels.invoke(tools, Collections.singletonList(glb.getPath()));

        EditorActivity editor = MainScreen.editor(main);
        assertNotNull(editor);
        MainScreen.until(() -> !editor.getComposition().getActiveComposite().getLayers().isEmpty());
        assertEquals("car", editor.editSession.getEffectRes().getTitle());
        List<Layer> layers = editor.getComposition().getActiveComposite().getLayers();
        assertEquals(1, layers.size());
        Pure3DLayer layer = (Pure3DLayer) layers.get(0);
        assertEquals(1, layer.ga().size());
        assertTrue(layer.ga().get(0) instanceof GlbModel);
        assertTrue(new File(layer.getComposition().getModelDir(), "car.glb").isFile());
    }
}
