/*
 * Builds a layer's 4x4 transform from anchor, position, rotation, skew and scale, and offers
 * static helpers that apply one such step to a given matrix. applyToLayer first turns the
 * fractional anchor into world space via mapAnchor. applyTransform then mutates the target in a
 * fixed order: position, anchor, rotation, skew, scale, then the negated anchor, so rotation, skew
 * and scale pivot about the anchor. A step whose values are neutral is skipped. The public fields
 * are live state read on every call, so setter changes take effect on the next transform.
 */
package layout.ae.effects;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation;
import com.airbnb.lottie.persist.Point3D;
import com.sellelix.math.Matrix4;
import com.sellelix.math.Quaternion;
import com.sellelix.math.Vector3;

import animation.keyframe.WorldCoordinates;

public class TransformEffect {
    /**
     * Fractions of the layer bound for x and y, so 0.5, 0.5 is its centre; z is used as is,
     * without mapping.
     */
    public Vector3 anchor = new Vector3(0.5f, 0.5f, 0);
    public Vector3 scale = new Vector3(1, 1, 1);
    public Vector3 rotation = new Vector3();
    public Vector3 position = new Vector3();
    public PointF skew = new PointF();


    /**
     * Builds a fresh translation matrix and folds it into mat with mulLeft, mutating and returning
     * mat itself.
     */
    public static Matrix4 translateMatrix(Matrix4 mat, float px, float py, float pz) {
        Matrix4 mat1 = new Matrix4();
        mat1.setTranslation(px, py, pz);
        mat.mulLeft(mat1);
        return mat;
    }

    /**
     * Composes X, then Y, then Z axis rotations into one quaternion and rotates mat by it. Zero
     * angles are skipped, and the Z angle is negated, matching applyTransform.
     */
    public static Matrix4 rotateMatrix(Matrix4 mat, float rotatedegX, float rotatedegY, float rotatedegZ) {
        Quaternion qx = new Quaternion(0, 0, 0, 1);
        Quaternion qy = new Quaternion(0, 0, 0, 1);
        Quaternion qz = new Quaternion(0, 0, 0, 1);
        Quaternion quaternion = new Quaternion(0, 0, 0, 1);
        quaternion.idt();

        if (rotatedegX != 0) {
            qx.set(Vector3.X, rotatedegX);
            quaternion.mul(qx);
        }

        if (rotatedegY != 0)
        {
            qy.set(Vector3.Y, rotatedegY);
            quaternion.mul(qy);
        }


        if (rotatedegZ != 0) {
            qz.set(Vector3.Z, -rotatedegZ);
            quaternion.mul(qz);
        }


        mat.rotate(quaternion);
        return mat;
    }


    /**
     * Multiplies matrix by a shear matrix whose two off-diagonal entries are the negated skew
     * values. Zero skew gives the identity, so the caller's zero check only saves work.
     */
    public static Matrix4 skewMatrix(Matrix4 matrix, float skewX, float skewY) {
        Matrix4 mat = new Matrix4();
        mat.set(new float[]{1, -skewY, 0, 0, -skewX, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        matrix.mul(mat);
        return matrix;
    }

    public void applyToLayer(Matrix4 target, WorldCoordinates worldCoordinates, RectF bound) {
        Point3D anchorTransalation = mapAnchor(worldCoordinates, bound);
        applyTransform(target, anchorTransalation);
    }

    public void applyTransform(Matrix4 mat, Point3D anchorTransalation) {

        mat.translate(position.x, position.y, position.z);
        mat.translate(anchorTransalation.x, anchorTransalation.y, anchorTransalation.z);

        if (rotation.x != 0 || rotation.y != 0 || rotation.z != 0) {
            Quaternion qx = new Quaternion(0, 0, 0, 1);
            Quaternion qy = new Quaternion(0, 0, 0, 1);
            Quaternion qz = new Quaternion(0, 0, 0, 1);
            Quaternion quaternion = new Quaternion(0, 0, 0, 1);
            quaternion.idt();

            if (rotation.x != 0) {
                qx.set(Vector3.X, rotation.x);
                quaternion.mul(qx);
            }

            if (rotation.y != 0)
            {
                qy.set(Vector3.Y, rotation.y);
                quaternion.mul(qy);
            }


            if (rotation.z != 0) {
                // With the negation, a positive rotation.z turns in the opposite sense to the x
                // and y angles.
                qz.set(Vector3.Z, -rotation.z);
                quaternion.mul(qz);
            }


            mat.rotate(quaternion);
        } // else no need for rotate

        if (skew.x != 0 || skew.y != 0) {
            skewMatrix(mat, skew.x, skew.y);
        } // else no need for skew

        if (scale.x != 1 || scale.y != 1 || scale.z != 1) {
            mat.scale(scale.x, scale.y, scale.z);
        } // else no need for scale

        mat.translate(-anchorTransalation.x, -anchorTransalation.y, -anchorTransalation.z);
    }

    /**
     * Example: a bound with left 10, top 20, width 100 and height 50, and an anchor of (0.5, 0.5),
     * gives (60, 45) before worldCoordinates maps it. z is copied from the anchor without mapping.
     */
    public Point3D mapAnchor(WorldCoordinates worldCoordinates, RectF bound) {

        PointF realTransation = new PointF(bound.left + bound.width() * anchor.x,
                bound.top + bound.height() * anchor.y);

        PointF worldAnchor = worldCoordinates.mapPointF(realTransation);
        return new Point3D(worldAnchor.x, worldAnchor.y, anchor.z);
    }

    public void setAnchor(float x, float y, float z) {
        this.anchor.set(x, y, z);
    }

    public void setPosition(float x, float y, float z) {
        this.position.set(x, y, z);
    }

    public void setRotation(float x, float y, float z) {
        this.rotation.set(x, y, z);
    }

    public void setScale(float x, float y, float z) {
        // Only z passes through PureTransformKeyframeAnimation.s before storing; x and y are stored as given.
        this.scale.set(x, y, PureTransformKeyframeAnimation.minAbsScale(z));
    }

    public void setSkew(float x, float y) {
        this.skew.set(x, y);
    }
}
