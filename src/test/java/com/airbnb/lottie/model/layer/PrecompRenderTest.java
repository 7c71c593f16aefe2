package com.airbnb.lottie.model.layer;

import static org.junit.Assert.assertTrue;

import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.io.File;

import layout.ae.ui.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A layer moved into a new nested composition: the composition renders its frames through the 3D
 * renderer into its own video, which the work then shows in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class PrecompRenderTest {

    @After
    public void closeAll() {
        MainScreen.closeAll();
    }

    @Test
    public void aNewNestedCompositionRendersItsVideoToTheEnd() throws Exception {
        EditorActivity editor = LayerDrawTest.openNewWork();
        editor.onAddText("HH", 40, true, false);
        MainScreen.until(() -> !editor.videoEditView.getComposition().getRootModel().getLayerList().isEmpty());
        LayerDrawTest.option(editor, R.string.precomp_addlayer);
        CompositionModel root = editor.videoEditView.getComposition().getRootModel();
        MainScreen.until(() -> root.getLayerList().get(0) instanceof CompositionModel
                && ((CompositionModel) root.getLayerList().get(0)).getRenderProgress() == 1f);
        CompositionModel nested = (CompositionModel) root.getLayerList().get(0);
        assertTrue(nested.getLayerList().get(0) instanceof TextLayer);
        File video = new File(nested.Yb());
        assertTrue(video.length() > 0);
    }
}
