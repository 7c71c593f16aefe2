// Stand-in for Filament's utils (com.google.android.filament.utils): not served by Maven Central,
// native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.utils;

import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.View;
import com.google.android.filament.gltfio.Animator;

import java.nio.Buffer;

public class ModelViewer implements android.view.View.OnTouchListener {
    private final Engine engine = Engine.create();
    private final Scene scene = engine.createScene();
    private final View view = engine.createView();
    private final Camera camera = engine.createCamera(EntityManager.get().create());
    private final Renderer renderer = engine.createRenderer();

    public ModelViewer(SurfaceView surfaceView) {
        view.setScene(scene);
        view.setCamera(camera);
    }

    public Engine getEngine() {
        return engine;
    }

    public Scene getScene() {
        return scene;
    }

    public View getView() {
        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** No model is loaded, so there is nothing to animate. */
    public Animator getAnimator() {
        return null;
    }

    /** No glTF decoder here: the model is not loaded. */
    public boolean loadModelGlb(Buffer buffer, int materialVariant) {
        return false;
    }

    public void transformToUnitCube() {
    }

    public void render(long frameTimeNanos) {
    }

    /** No camera manipulator here: touches are not taken. */
    @Override
    public boolean onTouch(android.view.View view, MotionEvent event) {
        return false;
    }
}
