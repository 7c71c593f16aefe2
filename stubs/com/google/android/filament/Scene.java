// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    private final Set<Integer> entities = new LinkedHashSet<>();
    private IndirectLight indirectLight;
    private Skybox skybox;
    private final Engine engine;

    Scene(Engine engine) {
        this.engine = engine;
    }

    public void addEntity(int entity) {
        entities.add(entity);
    }

    public void addEntities(int[] entities) {
        for (int e : entities) this.entities.add(e);
    }

    public void removeEntity(int entity) {
        entities.remove(entity);
    }

    public void removeEntities(int[] entities) {
        for (int e : entities) this.entities.remove(e);
    }

    public boolean hasEntity(int entity) {
        return entities.contains(entity);
    }

    public int getEntityCount() {
        return entities.size();
    }

    public int getRenderableCount() {
        int n = 0;
        for (int e : entities) if (engine.getRenderableManager().hasComponent(e)) n++;
        return n;
    }

    public int getLightCount() {
        int n = 0;
        for (int e : entities) if (engine.getLightManager().hasComponent(e)) n++;
        return n;
    }

    public IndirectLight getIndirectLight() {
        return indirectLight;
    }

    public void setIndirectLight(IndirectLight indirectLight) {
        this.indirectLight = indirectLight;
    }

    public Skybox getSkybox() {
        return skybox;
    }

    public void setSkybox(Skybox skybox) {
        this.skybox = skybox;
    }
}
