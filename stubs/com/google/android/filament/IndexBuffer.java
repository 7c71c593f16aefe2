// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    public static class Builder {
        public enum IndexType {
            USHORT, UINT
        }

        private int indexCount;
        private IndexType type = IndexType.UINT;

        public Builder indexCount(int indexCount) {
            this.indexCount = indexCount;
            return this;
        }

        public Builder bufferType(IndexType type) {
            this.type = type;
            return this;
        }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer(indexCount);
        }
    }

    private final int indexCount;
    private Buffer buffer;

    private IndexBuffer(int indexCount) {
        this.indexCount = indexCount;
    }

    public int getIndexCount() {
        return indexCount;
    }

    public void setBuffer(Engine engine, Buffer buffer) {
        this.buffer = buffer;
    }

    public void setBuffer(Engine engine, Buffer buffer, int destOffsetInBytes, int count) {
        this.buffer = buffer;
    }
}
