package app.resource;

/** Maps a zoom value to an index: linear in steps of 2 up to 400, then in steps of 18. */
public final class ZoomScale {
    public static int zoomToIndex(float zoom) {
        float magnitude = Math.abs(zoom);
        return Math.round(magnitude <= 400 ? magnitude / 2f : 200 + (magnitude - 400) / 18f);
    }

    public static float indexToZoom(int index) {
        // Inverse of zoomToIndex for non-negative zoom values, rounded to the nearest step.
        return index <= 200 ? index * 2f : 400f + (index - 200) * 18f;
    }
}
