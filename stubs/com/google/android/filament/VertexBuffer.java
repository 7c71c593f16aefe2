// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute {
        POSITION, TANGENTS, COLOR, UV0, UV1, BONE_INDICES, BONE_WEIGHTS, UNUSED,
        CUSTOM0, CUSTOM1, CUSTOM2, CUSTOM3, CUSTOM4, CUSTOM5, CUSTOM6, CUSTOM7
    }

    public enum AttributeType {
        BYTE, BYTE2, BYTE3, BYTE4, UBYTE, UBYTE2, UBYTE3, UBYTE4, SHORT, SHORT2, SHORT3, SHORT4,
        USHORT, USHORT2, USHORT3, USHORT4, INT, UINT, FLOAT, FLOAT2, FLOAT3, FLOAT4, HALF, HALF2, HALF3, HALF4
    }

    public static class Builder {
        private int vertexCount;
        private int bufferCount;

        public Builder vertexCount(int vertexCount) {
            this.vertexCount = vertexCount;
            return this;
        }

        public Builder bufferCount(int bufferCount) {
            this.bufferCount = bufferCount;
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType,
                                 int byteOffset, int byteStride) {
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType) {
            return this;
        }

        public Builder normalized(VertexAttribute attribute) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer(vertexCount, bufferCount);
        }
    }

    private final int vertexCount;
    private final Buffer[] buffers;

    private VertexBuffer(int vertexCount, int bufferCount) {
        this.vertexCount = vertexCount;
        this.buffers = new Buffer[Math.max(bufferCount, 1)];
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        buffers[bufferIndex] = buffer;
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer, int destOffsetInBytes, int count) {
        buffers[bufferIndex] = buffer;
    }
}
