/*
 * Records one laid-out character: its rectangle, the ascent, baseline and descent values, and its
 * line number. DocumentData stores these in textPos, builds copies with the copy constructor and
 * reads baselines, left edges and rectangles from them. equals and hashCode compare every field
 * except the transient tempChar.
 */
package com.airbnb.lottie.sellelix;

import android.graphics.PointF;
import android.graphics.Rect;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 一个字符的一些信息
 */
public class CharInfo implements Serializable {
    @JSONField(serialize = false)
    public transient char[] tempChar;
    public Rect rc;

    public float asent;
    public float baseline;
    public float desent;
    public int lineno;

    public CharInfo() {
    }

    public Rect charMinBounds() {
        Rect rc = new Rect();
        rc.left = this.rc.left;
        // Here asent and desent are offsets from the baseline. For example baseline 100, asent -30
        // and desent 8 give top 70 and bottom 108; the casts truncate toward zero.
        rc.top = (int) (baseline + asent);
        rc.right = this.rc.right;
        rc.bottom = (int) (baseline + desent);

        return rc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CharInfo)) return false;

        CharInfo charInfo = (CharInfo) o;

        if (Float.compare(charInfo.asent, asent) != 0) return false;
        if (Float.compare(charInfo.baseline, baseline) != 0) return false;
        if (Float.compare(charInfo.desent, desent) != 0) return false;
        if (lineno != charInfo.lineno) return false;
        return rc != null ? rc.equals(charInfo.rc) : charInfo.rc == null;
    }

    @Override
    public int hashCode() {
        int result = rc != null ? rc.hashCode() : 0;
        // Both +0.0 and -0.0 compare equal to +0.0f, so either zero hashes as 0.
        result = 31 * result + (asent != +0.0f ? Float.floatToIntBits(asent) : 0);
        result = 31 * result + (baseline != +0.0f ? Float.floatToIntBits(baseline) : 0);
        result = 31 * result + (desent != +0.0f ? Float.floatToIntBits(desent) : 0);
        result = 31 * result + lineno;
        return result;
    }

    /*目标的基线位置*/
    public PointF toPointInTextCoordinate() {

        PointF pointF = new PointF(rc.left, baseline);
        return pointF;
    }

    public Rect toTextDrawRect() {
        // Unlike charMinBounds, asent and desent are used directly as top and bottom, without
        // adding the baseline.
        Rect rect = new Rect(rc.left, (int) asent, rc.right, (int) desent);

        return rect;
    }

    public CharInfo(CharInfo other) {
        // The rect is copied so the two objects never share a Rect; a null rect stays null.
        if (other.rc != null)
            rc = new Rect(other.rc);

        this.asent = other.asent;
        this.baseline = other.baseline;
        this.desent = other.desent;

        this.lineno = other.lineno;
    }
}
