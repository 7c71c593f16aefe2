// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class View {
    public enum BlendMode {
        OPAQUE,
        TRANSLUCENT
    }

    public enum ToneMapping {
        LINEAR,
        ACES
    }

    public enum AntiAliasing {
        NONE,
        FXAA
    }

    public enum Dithering {
        NONE,
        TEMPORAL
    }

    public enum QualityLevel {
        LOW,
        MEDIUM,
        HIGH,
        ULTRA
    }

    public static class RenderQuality {
        public QualityLevel hdrColorBuffer = QualityLevel.HIGH;
    }

    public static class DynamicResolutionOptions {
        public boolean enabled;
        public boolean homogeneousScaling;
        public float minScale = 0.5f;
        public float maxScale = 1f;
        public QualityLevel quality = QualityLevel.LOW;
    }

    public static class BloomOptions {
        public boolean enabled;
        public boolean threshold = true;
        public float strength = 0.10f;
        public int levels = 6;
        public float highlight = 1000f;
    }

    public static class AmbientOcclusionOptions {
        public boolean enabled;
    }

    private BloomOptions bloomOptions = new BloomOptions();
    private AmbientOcclusionOptions ambientOcclusionOptions = new AmbientOcclusionOptions();
    private int sampleCount = 1;
    private Scene scene;
    private Camera camera;
    private Viewport viewport = new Viewport(0, 0, 0, 0);
    private RenderTarget renderTarget;
    private BlendMode blendMode = BlendMode.OPAQUE;
    private ToneMapping toneMapping = ToneMapping.ACES;
    private AntiAliasing antiAliasing = AntiAliasing.FXAA;
    private Dithering dithering = Dithering.TEMPORAL;
    private RenderQuality renderQuality = new RenderQuality();
    private DynamicResolutionOptions dynamicResolutionOptions = new DynamicResolutionOptions();
    private ColorGrading colorGrading;
    private boolean postProcessingEnabled = true;
    private boolean shadowingEnabled = true;
    private String name;

    View() {
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public void setRenderTarget(RenderTarget target) {
        this.renderTarget = target;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public ToneMapping getToneMapping() {
        return toneMapping;
    }

    public void setToneMapping(ToneMapping toneMapping) {
        this.toneMapping = toneMapping;
    }

    public AntiAliasing getAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(AntiAliasing antiAliasing) {
        this.antiAliasing = antiAliasing;
    }

    public Dithering getDithering() {
        return dithering;
    }

    public void setDithering(Dithering dithering) {
        this.dithering = dithering;
    }

    public RenderQuality getRenderQuality() {
        return renderQuality;
    }

    public void setRenderQuality(RenderQuality renderQuality) {
        this.renderQuality = renderQuality;
    }

    public DynamicResolutionOptions getDynamicResolutionOptions() {
        return dynamicResolutionOptions;
    }

    public void setDynamicResolutionOptions(DynamicResolutionOptions options) {
        this.dynamicResolutionOptions = options;
    }

    public ColorGrading getColorGrading() {
        return colorGrading;
    }

    public void setColorGrading(ColorGrading colorGrading) {
        this.colorGrading = colorGrading;
    }

    public boolean isPostProcessingEnabled() {
        return postProcessingEnabled;
    }

    public void setPostProcessingEnabled(boolean enabled) {
        this.postProcessingEnabled = enabled;
    }

    public boolean isShadowingEnabled() {
        return shadowingEnabled;
    }

    public void setShadowingEnabled(boolean enabled) {
        this.shadowingEnabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BloomOptions getBloomOptions() {
        return bloomOptions;
    }

    public void setBloomOptions(BloomOptions options) {
        this.bloomOptions = options;
    }

    public AmbientOcclusionOptions getAmbientOcclusionOptions() {
        return ambientOcclusionOptions;
    }

    public void setAmbientOcclusionOptions(AmbientOcclusionOptions options) {
        this.ambientOcclusionOptions = options;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int count) {
        this.sampleCount = count;
    }
}
