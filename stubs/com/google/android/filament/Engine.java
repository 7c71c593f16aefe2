// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class Engine {
    public enum Backend {
        DEFAULT,
        OPENGL,
        VULKAN,
        METAL,
        NOOP
    }

    private final Backend backend;
    private final TransformManager transformManager = new TransformManager();
    private final RenderableManager renderableManager = new RenderableManager();
    private final LightManager lightManager = new LightManager();
    private boolean valid = true;

    private Engine(Backend backend) {
        this.backend = backend;
    }

    public static Engine create() {
        return new Engine(Backend.DEFAULT);
    }

    public static Engine create(Backend backend) {
        return new Engine(backend);
    }

    public static Engine create(Object sharedContext) {
        return new Engine(Backend.OPENGL);
    }

    public Backend getBackend() {
        return backend;
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
    }

    public TransformManager getTransformManager() {
        return transformManager;
    }

    public RenderableManager getRenderableManager() {
        return renderableManager;
    }

    public LightManager getLightManager() {
        return lightManager;
    }

    public EntityManager getEntityManager() {
        return EntityManager.get();
    }

    public SwapChain createSwapChain(Object surface) {
        return new SwapChain(surface);
    }

    public SwapChain createSwapChain(Object surface, long flags) {
        return new SwapChain(surface);
    }

    public SwapChain createSwapChain(int width, int height, long flags) {
        return new SwapChain(null);
    }

    public View createView() {
        return new View();
    }

    public Renderer createRenderer() {
        return new Renderer();
    }

    public Camera createCamera(int entity) {
        return new Camera(entity);
    }

    public Scene createScene() {
        return new Scene(this);
    }

    public Fence createFence() {
        return new Fence();
    }

    public void flushAndWait() {
    }

    public void flush() {
    }

    public void destroyEntity(int entity) {
        transformManager.destroy(entity);
        renderableManager.destroy(entity);
        lightManager.destroy(entity);
    }

    public void destroyCameraComponent(int entity) {
    }

    public void destroySwapChain(SwapChain swapChain) {
    }

    public void destroyView(View view) {
    }

    public void destroyRenderer(Renderer renderer) {
    }

    public void destroyScene(Scene scene) {
    }

    public void destroyFence(Fence fence) {
    }

    public void destroyTexture(Texture texture) {
    }

    public void destroyRenderTarget(RenderTarget target) {
    }

    public void destroyVertexBuffer(VertexBuffer vertexBuffer) {
    }

    public void destroyIndexBuffer(IndexBuffer indexBuffer) {
    }

    public void destroyMaterial(Material material) {
    }

    public void destroyMaterialInstance(MaterialInstance materialInstance) {
    }

    public void destroyIndirectLight(IndirectLight light) {
    }

    public void destroySkybox(Skybox skybox) {
    }

    public void destroyColorGrading(ColorGrading colorGrading) {
    }
}
