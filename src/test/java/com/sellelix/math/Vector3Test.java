package com.sellelix.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Layer and camera transforms move points through Vector3 and the column-major Matrix4. */
public class Vector3Test {
    private static void assertVec(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, 1e-5f);
        assertEquals(y, v.y, 1e-5f);
        assertEquals(z, v.z, 1e-5f);
    }

    @Test
    public void rotateTurnsCounterClockwiseAboutTheAxis() {
        assertVec(0f, 1f, 0f, new Vector3(1f, 0f, 0f).rotate(Vector3.Z, 90f));
    }

    @Test
    public void mulAppliesTheLastTranslateFirst() {
        Matrix4 m = new Matrix4().translate(10f, 0f, 0f).scale(2f, 2f, 2f);
        assertVec(12f, 2f, 0f, new Vector3(1f, 1f, 0f).mul(m));
        assertVec(1f, 1f, 0f, new Vector3(12f, 2f, 0f).mul(m.inv()));
    }
}
