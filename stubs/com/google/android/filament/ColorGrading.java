// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class ColorGrading {
    public enum QualityLevel {
        LOW, MEDIUM, HIGH, ULTRA
    }

    public enum ToneMapping {
        LINEAR, ACES_LEGACY, ACES, FILMIC, DISPLAY_RANGE
    }

    public static class Builder {
        private ToneMapper toneMapper = new ToneMapper.ACES();

        public Builder quality(QualityLevel quality) {
            return this;
        }

        public Builder toneMapping(ToneMapping toneMapping) {
            return this;
        }

        public Builder toneMapper(ToneMapper toneMapper) {
            this.toneMapper = toneMapper;
            return this;
        }

        public Builder exposure(float exposure) {
            return this;
        }

        public Builder contrast(float contrast) {
            return this;
        }

        public Builder saturation(float saturation) {
            return this;
        }

        public Builder vibrance(float vibrance) {
            return this;
        }

        public Builder whiteBalance(float temperature, float tint) {
            return this;
        }

        public ColorGrading build(Engine engine) {
            return new ColorGrading(toneMapper);
        }
    }

    private final ToneMapper toneMapper;

    private ColorGrading(ToneMapper toneMapper) {
        this.toneMapper = toneMapper;
    }
}
