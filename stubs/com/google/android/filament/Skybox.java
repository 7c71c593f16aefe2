// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class Skybox {
    public static class Builder {
        private Texture environment;
        private final float[] color = new float[4];
        private boolean showSun;

        public Builder environment(Texture cubemap) {
            this.environment = cubemap;
            return this;
        }

        public Builder color(float r, float g, float b, float a) {
            color[0] = r;
            color[1] = g;
            color[2] = b;
            color[3] = a;
            return this;
        }

        public Builder showSun(boolean show) {
            this.showSun = show;
            return this;
        }

        public Skybox build(Engine engine) {
            return new Skybox();
        }
    }

    private Skybox() {
    }
}
