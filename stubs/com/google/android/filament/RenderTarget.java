// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.util.EnumMap;
import java.util.Map;

public class RenderTarget {
    public enum AttachmentPoint {
        COLOR, COLOR1, COLOR2, COLOR3, DEPTH
    }

    public static class Builder {
        private final Map<AttachmentPoint, Texture> textures = new EnumMap<>(AttachmentPoint.class);

        public Builder texture(AttachmentPoint attachment, Texture texture) {
            textures.put(attachment, texture);
            return this;
        }

        public Builder mipLevel(AttachmentPoint attachment, int level) {
            return this;
        }

        public RenderTarget build(Engine engine) {
            return new RenderTarget(textures);
        }
    }

    private final Map<AttachmentPoint, Texture> textures;

    private RenderTarget(Map<AttachmentPoint, Texture> textures) {
        this.textures = new EnumMap<>(textures);
    }

    public Texture getTexture(AttachmentPoint attachment) {
        return textures.get(attachment);
    }
}
