// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {
    public enum PrimitiveType {
        POINTS, LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP
    }

    private static final class Renderable {
        final MaterialInstance[] materials;
        final int[] blendOrders;
        boolean castShadows;
        boolean receiveShadows;
        boolean culling = true;

        Renderable(int count) {
            materials = new MaterialInstance[count];
            blendOrders = new int[count];
        }
    }

    public static class Builder {
        private final Renderable renderable;

        public Builder(int count) {
            renderable = new Renderable(count);
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                                int offset, int count) {
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            renderable.materials[index] = material;
            return this;
        }

        public Builder boundingBox(Box box) {
            return this;
        }

        public Builder culling(boolean enabled) {
            renderable.culling = enabled;
            return this;
        }

        public Builder castShadows(boolean enabled) {
            renderable.castShadows = enabled;
            return this;
        }

        public Builder receiveShadows(boolean enabled) {
            renderable.receiveShadows = enabled;
            return this;
        }

        public Builder priority(int priority) {
            return this;
        }

        public Builder blendOrder(int index, int blendOrder) {
            renderable.blendOrders[index] = blendOrder;
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getRenderableManager().renderables.put(entity, renderable);
        }
    }

    private final Map<Integer, Renderable> renderables = new HashMap<>();

    RenderableManager() {
    }

    public boolean hasComponent(int entity) {
        return renderables.containsKey(entity);
    }

    public int getInstance(int entity) {
        return renderables.containsKey(entity) ? entity : 0;
    }

    public void destroy(int entity) {
        renderables.remove(entity);
    }

    private Renderable at(int instance) {
        Renderable r = renderables.get(instance);
        if (r == null) throw new IllegalArgumentException("no renderable " + instance);
        return r;
    }

    public int getPrimitiveCount(int instance) {
        return at(instance).materials.length;
    }

    public void setMaterialInstanceAt(int instance, int primitiveIndex, MaterialInstance materialInstance) {
        at(instance).materials[primitiveIndex] = materialInstance;
    }

    public MaterialInstance getMaterialInstanceAt(int instance, int primitiveIndex) {
        return at(instance).materials[primitiveIndex];
    }

    public void setBlendOrderAt(int instance, int primitiveIndex, int blendOrder) {
        at(instance).blendOrders[primitiveIndex] = blendOrder;
    }

    public void setCastShadows(int instance, boolean enabled) {
        at(instance).castShadows = enabled;
    }

    public void setCulling(int instance, boolean enabled) {
        at(instance).culling = enabled;
    }

    public void setReceiveShadows(int instance, boolean enabled) {
        at(instance).receiveShadows = enabled;
    }

    public void setGeometryAt(int instance, int primitiveIndex, PrimitiveType type, VertexBuffer vertices,
                              IndexBuffer indices, int offset, int count) {
    }
}
