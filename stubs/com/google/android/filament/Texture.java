// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.nio.Buffer;

public class Texture {
    public enum Sampler {
        SAMPLER_2D,
        SAMPLER_2D_ARRAY,
        SAMPLER_CUBEMAP,
        SAMPLER_EXTERNAL,
        SAMPLER_3D
    }

    public enum InternalFormat {
        R8, RG8, RGB8, SRGB8, RGBA8, SRGB8_A8, RGB565, RGBA4,
        R16F, RG16F, RGB16F, RGBA16F, R32F, RG32F, RGB32F, RGBA32F, R11F_G11F_B10F,
        DEPTH16, DEPTH24, DEPTH32F, DEPTH24_STENCIL8, DEPTH32F_STENCIL8
    }

    public enum Format {
        R, RG, RGB, RGBA, R_INTEGER, RG_INTEGER, RGB_INTEGER, RGBA_INTEGER, DEPTH_COMPONENT, ALPHA
    }

    public enum Type {
        UBYTE, BYTE, USHORT, SHORT, UINT, INT, HALF, FLOAT
    }

    public static final class Usage {
        public static final int COLOR_ATTACHMENT = 0x1;
        public static final int DEPTH_ATTACHMENT = 0x2;
        public static final int STENCIL_ATTACHMENT = 0x4;
        public static final int UPLOADABLE = 0x8;
        public static final int SAMPLEABLE = 0x10;
        public static final int DEFAULT = UPLOADABLE | SAMPLEABLE;

        private Usage() {
        }
    }

    public static class PixelBufferDescriptor {
        public final Buffer storage;
        public final Format format;
        public final Type type;

        public PixelBufferDescriptor(Buffer storage, Format format, Type type) {
            this.storage = storage;
            this.format = format;
            this.type = type;
        }
    }

    public static class Builder {
        private int width = 1;
        private int height = 1;
        private int depth = 1;
        private int levels = 1;
        private Sampler sampler = Sampler.SAMPLER_2D;
        private InternalFormat format = InternalFormat.RGBA8;
        private int usage = Usage.DEFAULT;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder depth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder levels(int levels) {
            this.levels = levels;
            return this;
        }

        public Builder sampler(Sampler sampler) {
            this.sampler = sampler;
            return this;
        }

        public Builder format(InternalFormat format) {
            this.format = format;
            return this;
        }

        public Builder usage(int usage) {
            this.usage = usage;
            return this;
        }

        public Texture build(Engine engine) {
            return new Texture(this);
        }
    }

    private final int width;
    private final int height;
    private final int levels;
    private final Sampler target;
    private final InternalFormat format;
    private final int usage;

    private Texture(Builder builder) {
        width = builder.width;
        height = builder.height;
        levels = builder.levels;
        target = builder.sampler;
        format = builder.format;
        usage = builder.usage;
    }

    /** The stand-in has no device limits: every format is supported. */
    public static boolean isTextureFormatSupported(Engine engine, InternalFormat format) {
        return true;
    }

    public int getWidth(int level) {
        return Math.max(1, width >> level);
    }

    public int getHeight(int level) {
        return Math.max(1, height >> level);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLevels() {
        return levels;
    }

    public Sampler getTarget() {
        return target;
    }

    public InternalFormat getFormat() {
        return format;
    }

    public void setImage(Engine engine, int level, PixelBufferDescriptor buffer) {
    }

    public void generateMipmaps(Engine engine) {
    }
}
