// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    public enum CullingMode {
        NONE, FRONT, BACK, FRONT_AND_BACK
    }

    public static class Builder {
        private Buffer payload;

        public Builder payload(Buffer buffer, int size) {
            this.payload = buffer;
            return this;
        }

        public Material build(Engine engine) {
            return new Material();
        }
    }

    private final MaterialInstance defaultInstance = new MaterialInstance(this);
    private String name = "";

    Material() {
    }

    public String getName() {
        return name;
    }

    public MaterialInstance createInstance() {
        return new MaterialInstance(this);
    }

    public MaterialInstance createInstance(String name) {
        return new MaterialInstance(this);
    }

    public MaterialInstance getDefaultInstance() {
        return defaultInstance;
    }

    public boolean hasParameter(String name) {
        return false;
    }

    /** Materials are built with Filament's default culling, back faces. */
    public CullingMode getCullingMode() {
        return CullingMode.BACK;
    }
}
