package app.util2;

import ae.melvinor.ResourceManager;

import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;

import layout.ae.ui.EditorActivity;

/**
 * Paths and sizes of the open editor that layers read while they render: its resource manager,
 * its canvas size and the folder that holds the effect shaders.
 */
public final class EffectPaths {

    private EffectPaths() {
    }

    /** The open editor; rendering only runs while one is open, so its absence is an error. */
    private static EditorActivity editor() {
        EditorActivity editor = EditorActivity.currentRef.get();
        if (editor == null) {
            throw new IllegalStateException("no editor is open");
        }
        return editor;
    }

    public static ResourceManager resourceManager() {
        return editor().getResourceManager();
    }

    /** A resource uri of the open work as a local path. */
    public static String resolveUri(String uri) {
        return resourceManager().resolveUri(uri);
    }

    public static MySize getCanvasSize() {
        return editor().getCanvasSize();
    }

    /** The folder whose sub-folders, named by resource id, hold the downloaded effects. */
    public static String getEffectRootDir() {
        return FileUtils.getEffectsDir();
    }
}
