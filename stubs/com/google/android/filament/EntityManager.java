// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private int next = 1;

    public static EntityManager get() {
        return INSTANCE;
    }

    public synchronized int create() {
        return next++;
    }

    public void create(int[] entities) {
        for (int i = 0; i < entities.length; i++) entities[i] = create();
    }

    public void destroy(int entity) {
    }
}
