// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class LightManager {
    public enum Type {
        SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT
    }

    private static final class Light {
        final Type type;
        final float[] color = {1f, 1f, 1f};
        final float[] position = new float[3];
        final float[] direction = {0f, 0f, -1f};
        float intensity = 100000f;
        float falloff = 1f;
        boolean castShadows;

        Light(Type type) {
            this.type = type;
        }
    }

    public static class Builder {
        private final Light light;

        public Builder(Type type) {
            light = new Light(type);
        }

        public Builder color(float r, float g, float b) {
            light.color[0] = r;
            light.color[1] = g;
            light.color[2] = b;
            return this;
        }

        public Builder intensity(float intensity) {
            light.intensity = intensity;
            return this;
        }

        public Builder position(float x, float y, float z) {
            light.position[0] = x;
            light.position[1] = y;
            light.position[2] = z;
            return this;
        }

        public Builder direction(float x, float y, float z) {
            light.direction[0] = x;
            light.direction[1] = y;
            light.direction[2] = z;
            return this;
        }

        public Builder falloff(float radius) {
            light.falloff = radius;
            return this;
        }

        public Builder spotLightCone(float inner, float outer) {
            return this;
        }

        public Builder sunAngularRadius(float angularRadius) {
            return this;
        }

        public Builder sunHaloSize(float haloSize) {
            return this;
        }

        public Builder sunHaloFalloff(float haloFalloff) {
            return this;
        }

        public Builder castShadows(boolean enable) {
            light.castShadows = enable;
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getLightManager().lights.put(entity, light);
        }
    }

    private final Map<Integer, Light> lights = new HashMap<>();

    LightManager() {
    }

    public boolean hasComponent(int entity) {
        return lights.containsKey(entity);
    }

    public int getInstance(int entity) {
        return lights.containsKey(entity) ? entity : 0;
    }

    public void destroy(int entity) {
        lights.remove(entity);
    }

    private Light at(int instance) {
        Light l = lights.get(instance);
        if (l == null) throw new IllegalArgumentException("no light " + instance);
        return l;
    }

    public Type getType(int instance) {
        return at(instance).type;
    }

    public void setColor(int instance, float r, float g, float b) {
        Light l = at(instance);
        l.color[0] = r;
        l.color[1] = g;
        l.color[2] = b;
    }

    public void setIntensity(int instance, float intensity) {
        at(instance).intensity = intensity;
    }

    public float getIntensity(int instance) {
        return at(instance).intensity;
    }

    public void setPosition(int instance, float x, float y, float z) {
        Light l = at(instance);
        l.position[0] = x;
        l.position[1] = y;
        l.position[2] = z;
    }

    public void setDirection(int instance, float x, float y, float z) {
        Light l = at(instance);
        l.direction[0] = x;
        l.direction[1] = y;
        l.direction[2] = z;
    }

    public void setFalloff(int instance, float radius) {
        at(instance).falloff = radius;
    }

    public void setSpotLightCone(int instance, float inner, float outer) {
        at(instance);
    }

    public void setSunAngularRadius(int instance, float angularRadius) {
        at(instance);
    }

    public void setSunHaloSize(int instance, float haloSize) {
        at(instance);
    }

    public void setSunHaloFalloff(int instance, float haloFalloff) {
        at(instance);
    }

    public void setShadowCaster(int instance, boolean shadowCaster) {
        at(instance).castShadows = shadowCaster;
    }
}
