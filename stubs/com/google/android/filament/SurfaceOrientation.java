// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SurfaceOrientation {
    public static class Builder {
        private int vertexCount;
        private FloatBuffer normals;

        public Builder vertexCount(int vertexCount) {
            this.vertexCount = vertexCount;
            return this;
        }

        public Builder normals(Buffer buffer) {
            this.normals = (FloatBuffer) buffer;
            return this;
        }

        public SurfaceOrientation build() {
            return new SurfaceOrientation(vertexCount, normals);
        }
    }

    private final int vertexCount;
    private final FloatBuffer normals;

    private SurfaceOrientation(int vertexCount, FloatBuffer normals) {
        this.vertexCount = vertexCount;
        this.normals = normals;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    /**
     * One quaternion (x, y, z, w) per vertex, turning +Z onto the vertex normal.
     */
    public void getQuatsAsFloat(Buffer buffer) {
        FloatBuffer out = (FloatBuffer) buffer;
        for (int i = 0; i < vertexCount; i++) {
            float nx = normals.get(i * 3), ny = normals.get(i * 3 + 1), nz = normals.get(i * 3 + 2);
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 0) {
                nx /= len;
                ny /= len;
                nz /= len;
            }
            // rotation from (0,0,1) to n: axis = z x n, angle = acos(n.z)
            float w = 1f + nz;
            float x = -ny;
            float y = nx;
            float z = 0f;
            if (w < 1e-6f) {
                x = 1f;
                y = 0f;
                w = 0f;
            }
            float q = (float) Math.sqrt(x * x + y * y + z * z + w * w);
            out.put(i * 4, x / q);
            out.put(i * 4 + 1, y / q);
            out.put(i * 4 + 2, z / q);
            out.put(i * 4 + 3, w / q);
        }
    }

    public void destroy() {
    }
}
