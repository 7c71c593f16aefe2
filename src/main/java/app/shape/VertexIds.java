package app.shape;

import layout.ae.persist.IdGenerator;

/**
 * Vertex numbers of shape paths. New vertices take their numbers from IdGenerator, so after
 * shapes are loaded the generator is moved past the largest number they hold.
 */
public final class VertexIds {
    private VertexIds() {
    }

    /** Makes later vertex numbers larger than maxVertexNo; it never moves the generator back. */
    public static void setMaxVertexNo(int maxVertexNo) {
        if (IdGenerator.currentId() < maxVertexNo) {
            IdGenerator.reset((long) maxVertexNo);
        }
    }
}
