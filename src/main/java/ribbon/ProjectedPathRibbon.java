/*
 * Uses the same arc-length walk as the cubic ribbon, but over a SpatialPath whose samples carry a
 * 3D point and an offset direction. Each corner is that point pushed along the direction by half
 * the visible height, and vertices are x, y, z, u, v. buildMirroredVertices rescales its inputs by
 * a composition scale and flips texture coordinates for negative scales. A failed path evaluation
 * returns an empty array instead of partial geometry.
 */
package ribbon;

import app.geometry.SpatialPath;

import java.util.Arrays;

/**
 * Expands a sampled path into ribbon vertices offset along its normal.
 */
public final class ProjectedPathRibbon {
    public final SpatialPath path;

    public ProjectedPathRibbon(float[][] cubics) {
        path = new SpatialPath(cubics);
    }

    public float getLength() {
        return path.getLength();
    }

    public float[] buildVertices(float visibleHeight, float slotWidth, double speed, float time,
                                 boolean looping) {
        var totalLength = getLength();
        var contentLength = (double) visibleHeight * (double) slotWidth;
        if (totalLength <= .0001d || !Double.isFinite(totalLength) || !Float.isFinite(visibleHeight)
                || visibleHeight <= 0f || !Float.isFinite(slotWidth) || contentLength <= .0001d
                || !Double.isFinite(speed) || !Float.isFinite(time)) return new float[0];

        double travel = (double) time * speed;
        if (!Double.isFinite(travel)) return new float[0];
        if (looping) travel = ((travel % contentLength) + contentLength) % contentLength;
        double viewportLength = looping ? totalLength : Math.min(totalLength, travel + contentLength);
        double start = looping ? 0d : Math.max(0d, travel);
        if (viewportLength <= start) return new float[0];

        double targetLength = viewportLength - start;
        double segmentCount = Math.ceil(targetLength / contentLength);
        if (segmentCount >= 2048d) return new float[0];
        int subdivisions = Math.max(1, Math.min((int) Math.ceil(targetLength / 4d), 2047 - (int) segmentCount));
        // There is room for 2048 quads of four five-float vertices, and the subdivision cap keeps
        // the walk within it.
        float[] values = new float[8 * 5 * 1024];
        int count = 0;
        float[] current = new float[9];
        float[] next = new float[9];
        double walkLength = start;
        if (!path.evaluate((float) (start / totalLength), current)) return new float[0];
        for (int subdivision = 1; subdivision <= subdivisions; subdivision++) {
            double nextLength = start + targetLength * subdivision / subdivisions;
            while (walkLength < nextLength) {
                double viewportDistance = walkLength - travel;
                // The bias keeps a boundary point in the later repeat. Example: repeat 300, travel
                // 160 and walk 160 give repeat 0 and startU 0, and the piece runs until 460 or the
                // next subdivision point.
                double repeatIndex = Math.floor(viewportDistance / contentLength + 1e-10);
                double overlapLength = Math.min(nextLength, travel + contentLength * (repeatIndex + 1d));
                if (overlapLength <= walkLength) break;

                double overlapStart = repeatIndex * contentLength;
                double startU = (viewportDistance - overlapStart) / contentLength;
                double endU = (overlapLength - travel - overlapStart) / contentLength;
                if (!path.evaluate((float) (overlapLength / totalLength), next)) {
                    return new float[0];
                }

                // The corner pushed by plus half the height gets v 0, and the corner pushed by
                // minus half gets v 1.
                count = writeVertex(values, count, current, visibleHeight / 2f, startU, 0f);
                count = writeVertex(values, count, current, -visibleHeight / 2f, startU, 1f);
                count = writeVertex(values, count, next, -visibleHeight / 2f, endU, 1f);
                count = writeVertex(values, count, next, visibleHeight / 2f, endU, 0f);
                walkLength = overlapLength;
                float[] point = current;
                current = next;
                next = point;
            }
        }
        return Arrays.copyOf(values, count);
    }

    /**
     * The repeat length becomes visibleHeight times slotWidth times |scaleX|. Example: height 100,
     * slotWidth 3, scaleX -2 and scaleY .5 pass 50 and 12, a 600-unit repeat, and u is then
     * flipped because scaleX is negative. Zero scales are rejected first, which also avoids
     * dividing by scaleY.
     */
    public float[] buildMirroredVertices(float visibleHeight, float slotWidth, double speed,
                                         float time, boolean looping, float compositionScaleX,
                                         float compositionScaleY) {
        if (!Float.isFinite(compositionScaleX) || !Float.isFinite(compositionScaleY)
                || compositionScaleX == 0f || compositionScaleY == 0f) return new float[0];
        float[] values = buildVertices(visibleHeight * Math.abs(compositionScaleY),
                slotWidth * Math.abs(compositionScaleX / compositionScaleY),
                speed, time, looping);
        // The step of five matches the vertex stride, so indices 3 and 4 are each vertex's u and
        // v.
        for (int index = 0; index < values.length; index += 5) {
            if (compositionScaleX < 0f) values[index + 3] = 1f - values[index + 3];
            if (compositionScaleY < 0f) values[index + 4] = 1f - values[index + 4];
        }
        return values;
    }

    /**
     * Sample entries 0 to 2 give the position and entries 6 to 8 the direction, which is scaled by
     * normalOffset. slotU is clamped to [0, 1].
     */
    public static int writeVertex(float[] destination, int index, float[] sample,
                                  float normalOffset, double slotU, float v) {
        destination[index] = sample[0] + sample[6] * normalOffset;
        destination[index + 1] = sample[1] + sample[7] * normalOffset;
        destination[index + 2] = sample[2] + sample[8] * normalOffset;
        destination[index + 3] = (float) Math.max(0d, Math.min(1d, slotU));
        destination[index + 4] = v;
        return index + 5;
    }
}
