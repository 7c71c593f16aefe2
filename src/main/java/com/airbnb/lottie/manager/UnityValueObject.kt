/*
 * Holds one named parameter as an immutable, serializable value: two float arrays, a
 * ResourceHolder type code that marks it as constant, curve or random, two control points and a
 * progress range. Edits never change an instance. Each create method builds a new one from the
 * current fields with one part swapped. equals and hashCode compare the arrays by content. The
 * companion converts between GradientColor and a flat array of five floats per stop, so either
 * array can carry a gradient.
 */
package com.airbnb.lottie.manager

import android.graphics.PointF
import com.airbnb.lottie.model.content.GradientColor
import java.io.Serializable
import resource.ResourceHolder

/**
 * The default control points are the same ones createCurve substitutes when it is given null
 * points. The progress range defaults to the full 0..1 span.
 */
class UnityValueObject(val name: String,
                       /**
                        * 值类型 (常量 / 曲线 / 随机数等), 见 ResourceHolder
                        */
                       val type: Int,
                       val first: FloatArray,
                       val second: FloatArray,
                       val ctr0: PointF = PointF(0.113207547f, 0.71132076f),
                       val ctr1: PointF = PointF(0.9283019f, 0.28679246f),
                       val begin_progress: Float = 0f,
                       val end_progress: Float = 1f) : Serializable {

    /**
     * The copy shares the same FloatArray and PointF references, so writing into first, second or
     * a point through either object shows up in both.
     */
    fun clone(): UnityValueObject {
        return UnityValueObject(this.name,
                this.type,
                this.first,
                this.second,
                this.ctr0,
                this.ctr1,
                this.begin_progress,
                this.end_progress)
    }

    fun constValue(): FloatArray {
        return this.first
    }

    /**
     * None of the create methods pass begin_progress or end_progress, so their result always has
     * the default range of 0 to 1.
     */
    fun createConstWithCurrent(): UnityValueObject {
        return UnityValueObject(this.name,
                ResourceHolder.constType(),
                this.first,
                this.second,
                this.ctr0,
                this.ctr1)
    }

    /**
     * Both ends are set to first, so the new curve starts flat at the current first value and the
     * old second array is not kept.
     */
    fun createCurveWithCurrent(): UnityValueObject {
        return UnityValueObject(this.name,
                ResourceHolder.curveType(),
                this.first,
                this.first,
                this.ctr0,
                this.ctr1)
    }

    /**
     * Like the curve builder, this passes first for both ends, so a random range starts with zero
     * width.
     */
    fun createRandomWithCurrent(): UnityValueObject {
        return UnityValueObject(this.name,
                ResourceHolder.randomType(),
                this.first,
                this.first,
                this.ctr0,
                this.ctr1)
    }

    fun createWithCtrs(ctr0: PointF,
                       ctr1: PointF): UnityValueObject {
        return UnityValueObject(this.name,
                this.type,
                this.first,
                this.second,
                ctr0,
                ctr1)
    }

    fun createWithFirstValueUpdate(v: FloatArray): UnityValueObject {
        return UnityValueObject(this.name,
                this.type,
                v,
                this.second,
                this.ctr0,
                this.ctr1)
    }

    fun createWithSecondValueUpdate(v: FloatArray): UnityValueObject {
        return UnityValueObject(this.name,
                this.type,
                this.first,
                v,
                this.ctr0,
                this.ctr1)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is UnityValueObject)
            return false
        if (this.name != other.name)
            return false
        if (this.type != other.type)
            return false
        // contentEquals is needed because FloatArray equality is by identity, and two separately
        // built arrays with equal values would otherwise differ.
        if (!this.first.contentEquals(other.first))
            return false
        if (!this.second.contentEquals(other.second))
            return false
        if (this.ctr0 != other.ctr0)
            return false
        if (this.ctr1 != other.ctr1)
            return false
        return this.begin_progress == other.begin_progress && this.end_progress == other.end_progress
    }

    fun firstToGradient(): GradientColor {
        return toGradientColor(this.first)
    }

    fun secondToGradient(): GradientColor {
        return toGradientColor(this.second)
    }

    /**
     * Mirrors equals field by field and uses contentHashCode for the arrays, so objects that are
     * equal also hash equal.
     */
    override fun hashCode(): Int {
        var result = this.name.hashCode()
        result = 31 * result + this.type
        result = 31 * result + this.first.contentHashCode()
        result = 31 * result + this.second.contentHashCode()
        result = 31 * result + this.ctr0.hashCode()
        result = 31 * result + this.ctr1.hashCode()
        result = 31 * result + this.begin_progress.hashCode()
        return 31 * result + this.end_progress.hashCode()
    }

    /**
     * Each check compares the stored code with the current ResourceHolder value, so at most one of
     * the three is true for a given instance.
     */
    fun isConst(): Boolean {
        return this.type == ResourceHolder.constType()
    }

    fun isCurve(): Boolean {
        return this.type == ResourceHolder.curveType()
    }

    fun isRandom(): Boolean {
        return this.type == ResourceHolder.randomType()
    }

    override fun toString(): String {
        val name: String = this.name
        val begin_progress: Float = this.begin_progress
        val end_progress: Float = this.end_progress
        val type: Int = this.type
        // Arrays are printed by content rather than by reference.
        val first: String = this.first.contentToString()
        val second: String = this.second.contentToString()
        return "UnityValueObject(name='" + name + "', begin_progress=" + begin_progress + ", end_progress=" + end_progress + ", type=" + type + ", first=" + first + ", second=" + second + ", ctr0=" + this.ctr0 + ", ctr1=" + this.ctr1 + ")"
    }

    companion object ValueFactory {
        fun createCurve(name: String,
                        v0: FloatArray,
                        v1: FloatArray,
                        ct0: PointF?,
                        ct1: PointF?,
                        begin: Float,
                        end: Float): UnityValueObject {
            // A null control point falls back to the same default as the constructor. The begin
            // and end values are passed through unchanged.
            return UnityValueObject(name,
                    ResourceHolder.curveType(),
                    v0,
                    v1,
                    ct0 ?: PointF(0.113207547f, 0.71132076f),
                    ct1 ?: PointF(0.9283019f, 0.28679246f),
                    begin,
                    end)
        }

        // Each stop takes 5 floats: position, red, green, blue, alpha (0..1)
        fun toGradientColor(f: FloatArray): GradientColor {
            // Integer division drops any trailing partial stop. For example, 12 floats give 2
            // stops and the last 2 floats are ignored, while fewer than 5 floats give an empty
            // gradient.
            val n = f.size / 5
            val colors = IntArray(n)
            val ps = FloatArray(n)
            for (i in 0 until n) {
                val index = 5 * i
                ps[i] = f[index]
                // argb takes alpha first, so the fifth float of the stop goes first. Each 0..1
                // channel is scaled by 255 and truncated, so 0.5 becomes 127.
                colors[i] = android.graphics.Color.argb((255.0f * f[index + 4]).toInt(),
                        (255.0f * f[index + 1]).toInt(),
                        (255.0f * f[index + 2]).toInt(),
                        (255.0f * f[index + 3]).toInt())
            }
            return GradientColor(ps, colors)
        }

        fun toFloatArray(c: GradientColor): FloatArray {
            // This runs before positions is read. The loop below indexes positions by the colors
            // count, so positions must hold at least that many entries.
            c.createEqualPositionIfNull()
            val res = FloatArray(c.colors.size * 5)
            val length: Int = c.colors.size
            for (i in 0 until length) {
                val pos: Float = c.positions[i]
                val color: Int = c.colors[i]
                res[5 * i] = pos
                // Each channel is divided by 255. A round trip through toGradientColor can
                // therefore drift: 0.5 becomes 127, and then about 0.498.
                res[5 * i + 1] = android.graphics.Color.red(color).toFloat() / 255.0f
                res[5 * i + 2] = android.graphics.Color.green(color).toFloat() / 255.0f
                res[5 * i + 3] = android.graphics.Color.blue(color).toFloat() / 255.0f
                res[5 * i + 4] = android.graphics.Color.alpha(color).toFloat() / 255.0f
            }
            return res
        }
    }
}
