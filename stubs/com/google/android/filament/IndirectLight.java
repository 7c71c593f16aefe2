// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class IndirectLight {
    public static class Builder {
        private Texture reflections;
        private float intensity = 30000f;

        public Builder reflections(Texture cubemap) {
            this.reflections = cubemap;
            return this;
        }

        public Builder irradiance(int bands, float[] sh) {
            return this;
        }

        public Builder intensity(float envIntensity) {
            this.intensity = envIntensity;
            return this;
        }

        public Builder rotation(float[] rotation) {
            return this;
        }

        public IndirectLight build(Engine engine) {
            IndirectLight light = new IndirectLight(reflections);
            light.intensity = intensity;
            return light;
        }
    }

    private final Texture reflectionsTexture;
    private float intensity = 30000f;
    private final float[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    public IndirectLight(Texture reflections) {
        this.reflectionsTexture = reflections;
    }

    public Texture getReflectionsTexture() {
        return reflectionsTexture;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setRotation(float[] rotation) {
        System.arraycopy(rotation, 0, this.rotation, 0, 9);
    }
}
