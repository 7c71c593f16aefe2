// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    private final Material material;
    private final Map<String, Object> parameters = new HashMap<>();
    private boolean doubleSided;
    private Material.CullingMode cullingMode = Material.CullingMode.BACK;
    private boolean depthWrite = true;
    private boolean depthCulling = true;

    MaterialInstance(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public String getName() {
        return material.getName();
    }

    public void setParameter(String name, boolean x) {
        parameters.put(name, x);
    }

    public void setParameter(String name, float x) {
        parameters.put(name, x);
    }

    public void setParameter(String name, int x) {
        parameters.put(name, x);
    }

    public void setParameter(String name, float x, float y) {
        parameters.put(name, new float[]{x, y});
    }

    public void setParameter(String name, float x, float y, float z) {
        parameters.put(name, new float[]{x, y, z});
    }

    public void setParameter(String name, float x, float y, float z, float w) {
        parameters.put(name, new float[]{x, y, z, w});
    }

    public void setParameter(String name, int x, int y) {
        parameters.put(name, new int[]{x, y});
    }

    public void setParameter(String name, int x, int y, int z) {
        parameters.put(name, new int[]{x, y, z});
    }

    public void setParameter(String name, int x, int y, int z, int w) {
        parameters.put(name, new int[]{x, y, z, w});
    }

    public void setParameter(String name, Colors.RgbType type, float r, float g, float b) {
        parameters.put(name, Colors.toLinear(type, r, g, b));
    }

    public void setParameter(String name, Colors.RgbaType type, float r, float g, float b, float a) {
        parameters.put(name, Colors.toLinear(type, r, g, b, a));
    }

    public enum FloatElement { FLOAT, FLOAT2, FLOAT3, FLOAT4, MAT3, MAT4 }

    public void setParameter(String name, FloatElement type, float[] v, int offset, int count) {
        parameters.put(name, java.util.Arrays.copyOfRange(v, offset, v.length));
    }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
        parameters.put(name, texture);
    }


    public void setDoubleSided(boolean doubleSided) {
        this.doubleSided = doubleSided;
    }

    public boolean isDoubleSided() {
        return doubleSided;
    }

    public void setCullingMode(Material.CullingMode mode) {
        this.cullingMode = mode;
    }

    public void setPolygonOffset(float scale, float constant) {
    }

    public void setDepthWrite(boolean enable) {
        this.depthWrite = enable;
    }

    public void setDepthCulling(boolean enable) {
        this.depthCulling = enable;
    }
}
