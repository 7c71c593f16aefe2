/*
 * Expands a vertex count into triangle indices, two triangles for each group of four vertices.
 */
package ribbon;

/** Builds stable unsigned-short quad indices: vertices 0,1,2,3 -> triangles 0,1,2 and 2,3,0. */
public final class QuadIndices {
    public static short[] quadIndices(int vertexCount) {
        // The cap of 65532 keeps the largest index at 65531, inside the unsigned 16-bit range. The
        // short casts keep the bits, so indices above 32767 read as negative in Java. Example: 8
        // vertices give 0,1,2,2,3,0,4,5,6,6,7,4.
        if (vertexCount < 0 || vertexCount % 4 != 0 || vertexCount > 0xfffc) {
            throw new IllegalArgumentException("Expected complete quads fitting unsigned short indices");
        }
        short[] indices = new short[(vertexCount / 4) * 6];
        int index = 0;
        for (int vertex = 0; vertex < vertexCount; vertex += 4) {
            indices[index++] = (short) vertex;
            indices[index++] = (short) (vertex + 1);
            indices[index++] = (short) (vertex + 2);
            indices[index++] = (short) (vertex + 2);
            indices[index++] = (short) (vertex + 3);
            indices[index++] = (short) vertex;
        }
        return indices;
    }
}
