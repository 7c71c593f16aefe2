/*
 * Describes a perspective distortion of a unit square, either as a direction plus an amount or,
 * when an eight-float edge array is present, as four explicit corners. The getters sanitize the
 * raw fields: an out-of-range direction reads as TOP, and amount is clamped to 0..MAX_AMOUNT, with
 * NaN or infinity read as 0. corners() turns either form into x,y pairs in the order
 * (0,0),(1,0),(1,1),(0,1). movableCorner picks which two of those corners the direction moves.
 */
package com.airbnb.lottie.persist;

import java.io.Serializable;
import java.util.Arrays;

import org.nustaq.serialization.annotations.Version;

public class PerspectiveValue implements Serializable {
    public final static int TOP = 0;
    public final static int BOTTOM = 1;
    public final static int LEFT = 2;
    public final static int RIGHT = 3;
    public final static float MAX_AMOUNT = 0.95f;

    /**
     * 缩放时以此方向为基准
     */
    public int direction;//PerspectiveValue.TOP... -- 0 1 2 3

    /**
     * Raw value, always read through getAmount, which clamps it.
     */
    public float amount;
    /**
     * Explicit corners as x,y pairs. The array is only used when it is exactly 8 long.
     */
    @Version(80)
    private float[] edge;


    public PerspectiveValue() {
        this(TOP, 0F);
    }

    public PerspectiveValue(int direction, float amount) {
        super();
        this.direction = direction;
        this.amount = amount;
        // Re-reading through the getters stores sanitized values. For example, direction 7 becomes
        // TOP, and amount 2 becomes 0.95.
        this.direction = getDirection();
        this.amount = getAmount();
    }

    public PerspectiveValue(PerspectiveValue p) {
        this(p == null ? TOP : p.getDirection(),
                p == null ? 0 : p.getAmount());
        if (p != null && p.hasIndependentCorners()) {
            this.edge = p.edge.clone();
        }
    }

    public PerspectiveValue(int direction, float amount, float[] edge) {
        this(direction, amount);
        // A null edge throws NullPointerException. The array is copied, so later edits by the
        // caller do not reach this object.
        this.edge = edge.clone();
    }

    public float[] corners() {
        final float[] corners;
        if (hasIndependentCorners()) {
            corners = edge.clone();
        } else {
            corners = new float[]{
                    0, 0, 1, 0, 1, 1, 0, 1
            };
            // Example: direction RIGHT with amount 0.5 gives l=2, r=4, offset 1 and a=0.25.
            // corners[3] goes from 0 to 0.25 and corners[5] from 1 to 0.75, pulling the right
            // edge's y values inward.
            int l = movableCorner(0) * 2;
            int r = movableCorner(1) * 2;
            final int offset = getDirection() < LEFT ? 0 : 1;//0:水平分量(x),1:垂直分量(y)
            final float a = getAmount() / 2;
            // A coordinate at 0 moves up by a and one at 1 moves down by a, so both move toward
            // the center.
            corners[l + offset] += corners[l + offset] == 0 ? a : -a;
            corners[r + offset] += corners[r + offset] == 0 ? a : -a;
        }
        return corners;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PerspectiveValue)) {
            return false;
        }
        final PerspectiveValue p = (PerspectiveValue) obj;
        // Compares sanitized direction and amount, so raw values that clamp to the same result are
        // equal. hashCode uses the same values.
        return getDirection() == p.getDirection()
                && Float.compare(getAmount(), p.getAmount()) == 0
                && Arrays.equals(edge, p.edge);
    }

    public float getAmount() {
        if (Float.isNaN(amount) || Float.isInfinite(amount)) {
            return 0;
        }
        return Math.max(0F, Math.min(MAX_AMOUNT, amount));
    }

    public int getDirection() {
        if (direction < TOP || direction > RIGHT) {
            return TOP;
        }
        return direction;
    }

    public boolean hasIndependentCorners() {
        return edge != null && edge.length == 8;
    }

    @Override
    public int hashCode() {
        return ((getDirection() * 31) + Float.floatToIntBits(getAmount())) * 31 + Arrays.hashCode(edge);
    }

    /**
     * True only with no explicit corners and a sanitized amount of zero. Direction is ignored.
     */
    public boolean isIdentity() {
        return !hasIndependentCorners() && getAmount() == 0F;
    }

    public int movableCorner(int corner) {
        // Maps corner 0 or 1 to a square index: TOP gives 0 and 1, BOTTOM 2 and 3, LEFT 0 and 3,
        // RIGHT 1 and 2.
        switch (getDirection()) {
            case TOP:
                return corner;
            case BOTTOM:
                return corner + 2;
            case LEFT:
                return corner == 0 ? 0 : 3;
            case RIGHT:
            default:
                return corner + 1;
        }
    }
}
