/*
 * Declares static native entry points for a particle system, none with a Java body.
 * createParticleSystem returns a long, and most later calls take a long pointer first. Emitters
 * are addressed by a second long emiterId, and each addOr emitter call returns a long.
 */
package com.elrirel.natives;

import java.io.Serializable;

/**
 * Implementing Serializable adds nothing to serialize, since the class declares no instance
 * fields.
 */
public class RustNatives implements Serializable {
    public static native void initLib();

    /**
     * 创建粒子系统
     */

    public static native long createParticleSystem();

    public static native void setParticleSystemMeshType(long pointer, int mesh);

    public static native float[] getParticleMeshBox(long pointer);

    public static native int getParticleMeshCount(long pointer);

    public static native int getParticleCount(long pointer);

    public static native void releaseParticleSystem(long pointer);

    /**
     * Pairs with endRenderParticle, which takes the same pointer.
     */
    public static native void beginRenderParticle(long pointer);

    public static native void endRenderParticle(long pointer);

    public static native void resetParticleSystem(long pointer);

    public static native void updateCameraPosInModelSpace(long pointer, float[] pos);

    /**
     * Takes min and max floats and returns a boolean; the Java side does not check their order.
     */
    public static native boolean updateParticleLifetime(long pointer, float min, float max);

    public static native void clearModifierBeforeUpdate(long pointer, int beforeClear);

    public static native void addModifier(long pointer, int index, int direction);

    public static native void removeModifier(long pointer, int index);

    /**
     * Takes four curve arrays (min X/Y, max X/Y) alongside a name, an int type and two floats for
     * one modifier index.
     */
    public static native void updateModifer(long pointer, int index, String name, int tyte, float time, float frequency,
                                            float[] curveMinX, float[] curveMinY, float[] curveMaxX, float[] curveMaxY
    );

    public static native void updateModifierCurve(long pointer, int index, String name, float[] startCurve, float[] endCurves);

    public static native void forceSetLifetimeForParticles(long pointer, float lifetime);

    /**
     * Returns a long, but releaseParticleMeshVertex takes the system pointer rather than that
     * long.
     */
    public static native long getPartcileMeshVertex(long pointer, int index);

    public static native void releaseParticleMeshVertex(long pointer);

    public static native String encryptStr(String changeStr);

    public static native String decryptStr(String changeStr);

    /********************************** EMITER *************************************************/
    public static native void removeEmiter(long pointer, long emiterId);

    /**
     * The block from position through randomSpeed recurs in every emitter declaration below, and
     * each shape appends its own parameters. Array lengths are not checked on the Java side.
     */
    public static native long addOrUpdatePointEmiter(long pointer, long emiterId,
                                                     float[] position, int speed, int maxLife, float[] accelerationMin, float[] accelerationMax,
                                                     float[] lifeMinMax, float[] sizeMinMax, float[] colorMinMaxRGBA, float[] colorChangeRatesRGBA,
                                                     float[] rotationMinMax, float[] rotationSpeedMinMax,
                                                     float randomSpeed, float[] points, boolean fadeOut
    );

    /**
     * setMeshEmiterData then supplies normals, indices and a move array for the same pointer and
     * emiterId.
     */
    public static native long addOrUpdateMeshEmiter(long pointer, long emiterId,
                                                    float[] position, int speed, int maxLife, float[] accelerationMin, float[] accelerationMax,
                                                    float[] lifeMinMax, float[] sizeMinMax, float[] colorMinMaxRGBA, float[] colorChangeRatesRGBA,
                                                    float[] rotationMinMax, float[] rotationSpeedMinMax,
                                                    float randomSpeed, float[] meshVertices, boolean resetPosWhenRecycle, boolean normalF
    );

    public static native void setMeshEmiterData(long pointer, long emiterId,
                                                float[] norms, int[] indices, float[] move);

    public static native String getZipPassword();

    /**
     * Adds width, height, depth and a rotation array to the shared block.
     */
    public static native long addOrUpdateCuboidEmiter(
            long pointer,
            long emiterId,
            float[] position,
            int speed,
            int maxLife,
            float[] accelerationMin,
            float[] accelerationMax,
            float[] lifeMinMax,
            float[] sizeMinMax,
            float[] colorMinMaxRGBA,
            float[] colorChangeRatesRGBA,
            float[] rotationMinMax,
            float[] rotationSpeedMinMax,
            float randomSpeed,
            float width,
            float height,
            float depth,
            float[] rotation,
            boolean resetPosWhenRecycle
    );    //addOrUpdateCuboidEmiter

    /**
     * Adds radius, radiusThickness, arc, angle, emitFromBase and length to the shared block.
     */
    public static native long addOrConeEmiter(
            long pointer,
            long emiterId,
            float[] position,
            int speed,
            int maxLife,
            float[] accelerationMin,
            float[] accelerationMax,
            float[] lifeMinMax,
            float[] sizeMinMax,
            float[] colorMinMaxRGBA,
            float[] colorChangeRatesRGBA,
            float[] rotationMinMax,
            float[] rotationSpeedMinMax,
            float randomSpeed,
            float radius,
            float radiusThickness,
            float arc,
            float angle,
            boolean emitFromBase,
            float length,
            boolean resetPosWhenRecycle
    );

    /**
     * Like the cone declaration, but without angle and emitFromBase.
     */
    public static native long addOrUpdateCylinderEmiter(
            long pointer,
            long emiterId,
            float[] position,
            int speed,
            int maxLife,
            float[] accelerationMin,
            float[] accelerationMax,
            float[] lifeMinMax,
            float[] sizeMinMax,
            float[] colorMinMaxRGBA,
            float[] colorChangeRatesRGBA,
            float[] rotationMinMax,
            float[] rotationSpeedMinMax,
            float randomSpeed,
            float radius,
            float radiusThickness,
            float arc,
            float length,
            boolean resetPosWhenRecycle
    );    //addOrUpdateCylinderEmiter

    /**
     * Adds radius, radiusThickness and arc to the shared block; addOrHemisphereEmiter takes the
     * same extra parameters.
     */
    public static native long addOrSphereEmiter(
            long pointer,
            long emiterId,
            float[] position,
            int speed,
            int maxLife,
            float[] accelerationMin,
            float[] accelerationMax,
            float[] lifeMinMax,
            float[] sizeMinMax,
            float[] colorMinMaxRGBA,
            float[] colorChangeRatesRGBA,
            float[] rotationMinMax,
            float[] rotationSpeedMinMax,
            float randomSpeed,
            float radius,
            float radiusThickness,
            float arc,
            boolean resetPosWhenRecycle
    );

    public static native long addOrHemisphereEmiter(
            long pointer,
            long emiterId,
            float[] position,
            int speed,
            int maxLife,
            float[] accelerationMin,
            float[] accelerationMax,
            float[] lifeMinMax,
            float[] sizeMinMax,
            float[] colorMinMaxRGBA,
            float[] colorChangeRatesRGBA,
            float[] rotationMinMax,
            float[] rotationSpeedMinMax,
            float randomSpeed,
            float radius,
            float radiusThickness,
            float arc,
            boolean resetPosWhenRecycle
    );

    /**
     * These getters each take only the system pointer and return a whole array.
     */
    public static native float[] getPartcileMeshPos(long pointer);

    public static native float[] getPartcileMeshNorm(long pointer);

    public static native float[] getPartcileMeshUV(long pointer);

    public static native int[] getPartcileMeshIndex(long pointer);

    public static native float[] getPartcileMeshColor(long pointer);

    public static native float[] getPartcileMeshOpaque(long pointer);

    public static native float[] getPartcileMeshSize(long pointer);

    public static native float[] getPartcileMeshRotation(long pointer);

    public static native float[] testfa();

}
