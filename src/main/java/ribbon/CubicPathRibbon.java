/*
 * Turns a chain of cubic segments into textured quads for a ribbon of content that repeats and
 * slides along the path. The constructor checks the segments and builds an arc-length table.
 * buildVertices walks that table by distance and cuts the walk into small steps, plus an extra cut
 * wherever one content repeat ends. writeVertex packs each corner as x, y, u, v.
 */
package ribbon;

import app.geometry.PathLengthTable;

import java.util.Arrays;

/** Builds duplicated ribbon geometry from evenly spaced arc length. */
public final class CubicPathRibbon {
    public final PathLengthTable path;

    /**
     * Each segment must hold exactly eight finite floats, which are four x/y points. Otherwise
     * construction fails before the table is built.
     */
    public CubicPathRibbon(float[][] cubicSegments) {
        if (cubicSegments == null) throw new IllegalArgumentException("Missing ribbon path");
        for (float[] segment : cubicSegments) {
            if (segment == null || segment.length != 8) {
                throw new IllegalArgumentException("Expected cubic x/y pairs");
            }
            for (float value : segment) if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite path");
        }
        this.path = new PathLengthTable(cubicSegments);
    }

    public float getLength() {
        return path.getLength();
    }

    /**
     * One content repeat spans visibleHeight times slotWidth units of arc length, so height 100
     * and slotWidth 3 give 300. The result holds four vertices of four floats per quad, or is
     * empty when the input is unusable.
     */
    public float[] buildVertices(float visibleHeight, float slotWidth, double speed, float time,
                                 boolean looping) {
        var totalLength = getLength();
        var contentLength = (double) visibleHeight * (double) slotWidth;
        if (totalLength <= .0001d || !Double.isFinite(totalLength) || !Float.isFinite(visibleHeight)
                || visibleHeight <= 0f || !Float.isFinite(slotWidth) || contentLength <= .0001d
                || !Double.isFinite(speed) || !Float.isFinite(time)) return new float[0];

        double travel = (double) time * speed;
        if (!Double.isFinite(travel)) return new float[0];
        // Looping wraps travel into [0, contentLength) and fills the whole path. Otherwise a
        // single copy runs from travel to travel plus one repeat, clipped to the path. Example:
        // time 2, speed 80, repeat 300 and path 500 give travel 160, so looping covers 0 to 500
        // and non-looping covers 160 to 460.
        if (looping) travel = ((travel % contentLength) + contentLength) % contentLength;
        double viewportLength = looping ? totalLength : Math.min(totalLength, travel + contentLength);
        double start = looping ? 0d : Math.max(0d, travel);
        if (viewportLength <= start) return new float[0];

        double targetLength = viewportLength - start;
        double segmentCount = Math.ceil(targetLength / contentLength);
        if (segmentCount >= 2048d) return new float[0];
        // This allows about one subdivision per four units of length. The cap leaves room for one
        // extra cut per repeat boundary, so the quad count stays within the 2048 quads that values
        // holds.
        int subdivisions = Math.max(1, Math.min((int) Math.ceil(targetLength / 4d), 2047 - (int) segmentCount));
        float[] values = new float[8 * 4096];
        int count = 0;
        float[] current = new float[4];
        float[] next = new float[4];
        double walkLength = start;
        path.evaluate((float) (start / totalLength), current);
        for (int subdivision = 1; subdivision <= subdivisions; subdivision++) {
            double nextLength = start + targetLength * subdivision / subdivisions;
            while (walkLength < nextLength) {
                double viewportDistance = walkLength - travel;
                // The tiny bias keeps a point that lands on a repeat boundary from rounding into
                // the earlier repeat, which would give a zero-length piece. Example: walk 0 with
                // travel 160 gives repeat -1, so the first piece ends at 160 with u running from
                // about .467 to 1.
                double repeatIndex = Math.floor(viewportDistance / contentLength + 1e-10);
                double overlapLength = Math.min(nextLength, travel + contentLength * (repeatIndex + 1d));
                if (overlapLength <= walkLength) break;

                double overlapStart = repeatIndex * contentLength;
                // The previous end sample is reused as the next start sample, so each step
                // evaluates one new point.
                path.evaluate((float) (overlapLength / totalLength), next);
                double startU = (viewportDistance - overlapStart) / contentLength;
                // Corners go in this order: start at y minus half the height, start at y plus
                // half, end plus half, end minus half. The offset is always straight along y,
                // never along the path's direction.
                count = writeVertex(values, count, current[0], current[1] - visibleHeight / 2f, startU, 0f);
                count = writeVertex(values, count, current[0], current[1] + visibleHeight / 2f, startU, 1f);
                double endU = (overlapLength - travel - overlapStart) / contentLength;
                count = writeVertex(values, count, next[0], next[1] + visibleHeight / 2f, endU, 1f);
                count = writeVertex(values, count, next[0], next[1] - visibleHeight / 2f, endU, 0f);
                float[] point = current;
                current = next;
                next = point;
                walkLength = overlapLength;
            }
        }
        return Arrays.copyOf(values, count);
    }

    /**
     * u is clamped to [0, 1] because rounding can push it just outside. The return value is the
     * offset of the next vertex.
     */
    public static int writeVertex(float[] values, int offset, float x, float y, double u, float v) {
        values[offset] = x;
        values[offset + 1] = y;
        values[offset + 2] = (float) Math.max(0d, Math.min(1d, u));
        values[offset + 3] = v;
        return offset + 4;
    }
}
