// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class TransformManager {
    private final Map<Integer, float[]> transforms = new HashMap<>();
    private final Map<Integer, Integer> parents = new HashMap<>();

    TransformManager() {
    }

    public boolean hasComponent(int entity) {
        return transforms.containsKey(entity);
    }

    public int getInstance(int entity) {
        if (!transforms.containsKey(entity)) create(entity);
        return entity;
    }

    public int create(int entity) {
        float[] identity = new float[16];
        identity[0] = identity[5] = identity[10] = identity[15] = 1f;
        transforms.put(entity, identity);
        return entity;
    }

    public void destroy(int entity) {
        transforms.remove(entity);
        parents.remove(entity);
    }

    public void setParent(int instance, int newParent) {
        parents.put(instance, newParent);
    }

    public int getParent(int instance) {
        Integer parent = parents.get(instance);
        return parent == null ? 0 : parent;
    }

    public void setTransform(int instance, float[] localTransform) {
        transforms.put(instance, localTransform.clone());
    }

    public void setTransform(int instance, double[] localTransform) {
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) m[i] = (float) localTransform[i];
        transforms.put(instance, m);
    }

    public float[] getTransform(int instance, float[] outLocalTransform) {
        float[] m = transforms.get(instance);
        if (outLocalTransform == null) outLocalTransform = new float[16];
        if (m != null) System.arraycopy(m, 0, outLocalTransform, 0, 16);
        return outLocalTransform;
    }
}
