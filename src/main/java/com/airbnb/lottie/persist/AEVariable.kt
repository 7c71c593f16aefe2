/*
 * Wraps one value of a fixed set of kinds (numbers, primitive arrays, strings, Point3D or null)
 * with an integer type tag and a string form, so it can be persisted through Java serialization or
 * fastjson. setObj picks the tag and fills objstr. The live object is transient and skipped by
 * JSON, so after deserialization getObj rebuilds it from objstr on first access. Equality and
 * hashing rest on the tag plus the string form. Arithmetic and clamping leave the receiver
 * unchanged: they compute a new raw value and wrap it in a fresh AEVariable, which retags it
 * through the constructor.
 */
package com.airbnb.lottie.persist

import android.graphics.Color
import app.animation.timeline.clamp
import app.util2.ObjectSerializer
import com.alibaba.fastjson.annotation.JSONField
import java.io.Serializable

/**
 * Type tags are stored in the persisted type field, and getObj maps each one back to a class, so
 * existing numbers must not be changed or reused.
 */
val kVariable_Unknown=0

val kVariable_Float=1

val kVariable_Double=2

val kVariable_Long=3

val kVariable_IntArray=4

val kVariable_FloatArray=5

val kVariable_DoubleArray=6

val kVariable_Int=7

val kVariable_Null=8

val kVariable_LongArray=9

val kVariable_Byte=10

val kVariable_ByteArray=11

val kVariable_String=12
val kVariable_Point3D=13
/**
 * The init block only hands the constructor argument to setObj. The property obj still starts out
 * null, so the early-return check in setObj compares against a null stored value.
 */
class AEVariable(obj:Any?) : Serializable{
    var type= kVariable_Unknown
    /**
     * String form of the value: the raw text for strings, "null" for the null tag, otherwise the
     * JSON from ObjectSerializer.toJson3. getObj parses it back when the live object is absent.
     */
    var objstr=""
    @Transient
    @JSONField(serialize = false)
    private var obj:Any ?=null
    fun setObj(value:Any?){
            // Skips work when the value is unchanged. For a null value this also returns while the
            // tag is still Unknown, so AEVariable(null) keeps kVariable_Unknown and an empty
            // objstr. A null set after a non-null value does reach kVariable_Null. Arrays compare
            // by reference here.
            if(obj==value&&(value!=null||type== kVariable_Unknown))return
            obj=value
            if (obj is Int) {
                type = kVariable_Int
            } else if (obj is Float) {
                type = kVariable_Float
            } else if (obj is Double) {
                type = kVariable_Double
            } else if (obj is Long) {
                type = kVariable_Long
            } else if (obj is IntArray) {
                type = kVariable_IntArray
            } else if (obj is FloatArray) {
                type = kVariable_FloatArray
            } else if (obj is DoubleArray) {
                type = kVariable_DoubleArray
            } else if (obj == null) {
                type = kVariable_Null
            } else if (obj is LongArray) {
                type = kVariable_LongArray
            }else if(obj is Byte){
                type= kVariable_Byte
            }else if(obj is ByteArray){
                type= kVariable_ByteArray
            }else if(obj is String){
                type= kVariable_String
            }else if(obj is Point3D){
                type= kVariable_Point3D
            }else{
                // Any other class, for example a List or a Boolean, lands here. At this point obj
                // has already been assigned, while type and objstr still hold their previous
                // values.
                throw IllegalStateException("not support type:${obj!!::class.java.name}")
            }
            // Strings are kept as raw text, so getObj can restore them without parsing.
            if(type== kVariable_String){
                objstr=obj.toString()
            }else {
                if (type!= kVariable_Null) {
                    objstr = ObjectSerializer.toJson3(obj)
                } else {
                    objstr = "null"
                }
            }
        }
    /**
     * Only the numeric scalar tags count. String, Null, Unknown, arrays and Point3D all return
     * false.
     */
    fun isPrimitive():Boolean{

        return type== kVariable_Int||type== kVariable_Float||type== kVariable_Double||type== kVariable_Long||type== kVariable_Byte
    }
    fun isByteArray():Boolean{
        return type== kVariable_ByteArray
    }
    fun isPoint3D():Boolean{
        return type== kVariable_Point3D
    }
    fun isString():Boolean{
        return type== kVariable_String
    }
    fun isIntArray():Boolean{
        return type== kVariable_IntArray
    }
    fun isDoubleArray():Boolean{
        return type== kVariable_DoubleArray
    }
    fun isFloatArray():Boolean{
        return type== kVariable_FloatArray
    }
    fun isLongArray():Boolean{
        return type== kVariable_LongArray
    }
    fun isArray():Boolean{
        // Covers the five primitive-array tags. Point3D is not included, and neither is the
        // FloatArray that fromPoint3Ds builds, unless it is checked as a float array.
        return isIntArray()||isFloatArray()||isDoubleArray()||isLongArray()||isByteArray()

    }
    fun isFloat():Boolean{
        return type== kVariable_Float
    }
    fun isDouble():Boolean{
        return type== kVariable_Double
    }
    /**
     * Passes the current object itself, so an array value is shared by the original and the clone.
     * A Null-tagged variable clones into one tagged Unknown, because of the check in setObj.
     */
    fun clone():AEVariable{
        return AEVariable(getObj())
    }

    override fun equals(other: Any?): Boolean {
            if(this===other){
                return true
            }
        // Exact class match is required, so a subclass instance never equals an AEVariable.
        if(other?.javaClass!=AEVariable::class.java){
            return false
        }
        val v=other as AEVariable
        if(type!=v.type){
            return false
        }
        // When both live objects are present and equal, the string forms are not compared.
        // Otherwise equality falls back to objstr, for example for arrays, which != compares by
        // reference. So two distinct IntArray [1,2] values still match through their JSON.
        if(getObj()==null||v.getObj()==null||getObj()!=v.getObj()) {
            if (objstr != v.objstr) {

                return false
            }

        }
        return true
    }

    override fun hashCode(): Int {
        // Uses only type and objstr, which matches the objstr fallback in equals.
        return type*31+objstr.hashCode()
    }
    // Lazily restores the value from its serialized form
    fun getObj():Any?{
        // With tag Unknown and no live object, no branch matches and null is returned.
        if(obj==null&&type!= kVariable_Null){

            when(type){
                kVariable_Int->{
                    obj= ObjectSerializer.fromJson2(objstr,Int::class.java)
                }
                kVariable_Float->{
                    obj= ObjectSerializer.fromJson2(objstr,Float::class.java)
                }
                kVariable_Double->{
                    obj= ObjectSerializer.fromJson2(objstr,Double::class.java)
                }
                kVariable_Long->{
                    obj= ObjectSerializer.fromJson2(objstr,Long::class.java)
                }
                kVariable_IntArray->{
                    obj= ObjectSerializer.fromJson2(objstr,IntArray::class.java)
                }
                kVariable_FloatArray->{
                    obj= ObjectSerializer.fromJson2(objstr,FloatArray::class.java)
                }
                kVariable_DoubleArray->{
                    obj= ObjectSerializer.fromJson2(objstr,DoubleArray::class.java)
                }
                kVariable_LongArray->{
                    obj= ObjectSerializer.fromJson2(objstr,LongArray::class.java)
                }
                kVariable_Byte->{
                    obj= ObjectSerializer.fromJson2(objstr,Byte::class.java)
                }
                kVariable_ByteArray->{
                    obj= ObjectSerializer.fromJson2(objstr,ByteArray::class.java)
                }
                kVariable_String->{
                    obj= objstr
                }
                kVariable_Point3D->{
                    obj= ObjectSerializer.fromJson2(objstr,Point3D::class.java)
                }
                kVariable_Null->{

                    obj=null
                }
            }

        }
        return obj
    }

    /**
     * Reads the FloatArray as consecutive x,y,z triples, the layout fromPoint3Ds writes. A length
     * not divisible by 3 drops the leftover, so 7 floats give 2 points.
     */
    fun toPoint3DArray():Array<Point3D>{
        if(getObj() !is FloatArray){
            throw IllegalStateException("obj is not floatarray for p3d,${getObj()?.javaClass?.name}");
        }else{
            val fs=getObj() as FloatArray;
            var ps=Array<Point3D>(fs.size/3){
                Point3D(fs[it*3],fs[it*3+1],fs[it*3+2])
            }
            return ps
        }
    }
    /**
     * Expects [r, g, b] or [r, g, b, a]. Alpha is moved to the front for Color.argb, so [255, 0,
     * 0, 128] becomes argb(128, 255, 0, 0), and three entries give an opaque colour.
     */
    fun getRGBA():Int{
        if(getObj() !is IntArray){
            throw IllegalStateException("obj is not intarray,${getObj()}")
        }else{
            val colorarr=getObj() as IntArray
            if(colorarr.size!=4&&colorarr.size!=3){
                throw IllegalStateException("color array is 3 or 4,current:${colorarr.size},${colorarr}")
            }else{
                if(colorarr.size==4) {
                    return Color.argb(colorarr[3], colorarr[0], colorarr[1], colorarr[2])
                }else{
                    return Color.rgb(colorarr[0],colorarr[1],colorarr[2])
                }
            }
        }
    }
    /**
     * Must stay below the property declarations. Initializers run in textual order, so if this
     * block came earlier they would reset type and objstr after setObj had filled them.
     */
    init {
        setObj(obj)
    }

    /**
     * The cast is unchecked because T is erased. A wrong T fails with ClassCastException where the
     * caller uses the result, not here.
     */
    fun<T> toType():T{
        return getObj() as T
    }
    /**
     * The Float, Int and minus overloads all funnel into plus(Double). minus negates the argument
     * first.
     */
    fun plus(v:Float):AEVariable{
        return plus(v.toDouble())
    }
    fun minus(v:Float):AEVariable{
        return plus(-v)
    }
    fun plus(v:Int):AEVariable{
        return plus(v.toDouble())
    }
    fun minus(v:Double):AEVariable{
        return plus(-v)
    }
    fun minus(v:Int):AEVariable{
        return plus(-v)
    }
    /**
     * Adds v to the scalar or to every element and returns a new variable. v is narrowed to the
     * target type before adding, so Int 5 plus 2.7 gives 7, and Long truncates the same way.
     * String, Null and Unknown tags throw.
     */
    fun plus(v:Double):AEVariable{
        var obj:Any
        when(type){

            kVariable_Int->{
                obj= (toType<Number>().toInt()+v.toInt())
            }
            kVariable_Long->{
                obj=toType<Number>().toLong()+v.toLong()
            }
            kVariable_Double->{
                obj=toType<Number>().toDouble()+v.toDouble()
            }
            kVariable_Byte->{
                // In Kotlin, Byte + Byte yields an Int, so the sum is narrowed back to a byte
                // and wraps, keeping the result kVariable_Byte.
                obj= (toType<Number>().toByte()+v.toInt().toByte()).toByte()
            }
            kVariable_Float->{
                obj=toType<Number>().toFloat()+v.toFloat()
            }

            kVariable_IntArray->{
                var Intobj=toType<IntArray>()
                obj=IntArray(Intobj.size)
                for(i in 0..Intobj.size-1){
                    obj[i]=Intobj[i]+v.toInt()
                }
            }
            kVariable_FloatArray->{
                var Floatobj=toType<FloatArray>()
                obj=FloatArray(Floatobj.size)
                for(i in 0..Floatobj.size-1){
                    obj[i]=Floatobj[i]+v.toFloat()
                }
            }
            kVariable_DoubleArray->{
                var Doubleobj=toType<DoubleArray>()
                obj=DoubleArray(Doubleobj.size)
                for(i in 0..Doubleobj.size-1){
                    obj[i]=Doubleobj[i]+v
                }
            }
            kVariable_ByteArray->{
                var byteobj=toType<ByteArray>()
                obj=ByteArray(byteobj.size)
                for(i in 0..byteobj.size-1){
                    // Each sum is an Int that is then narrowed to a byte, so 120 plus 10 wraps to
                    // -126.
                    obj[i]=(byteobj[i]+v.toInt()).toByte()
                }
            }
            // Shifts all three coordinates by the same amount.
            kVariable_Point3D->{
                val pv=toType<Point3D>()
                obj= Point3D(pv.x+v,pv.y+v,pv.z+v)


            }
            else->{
                throw IllegalStateException("invalid type for AEVariable:${type}");
            }
        }
        return AEVariable(obj)

    }

    companion object{
        /**
         * Packs the points into one FloatArray as x,y,z per point, so 2 points give 6 floats
         * tagged kVariable_FloatArray. toPoint3DArray reverses this.
         */
        fun fromPoint3Ds(pts:Array<Point3D>):AEVariable{
            var fs=FloatArray(pts.size*3)
            var index=0;
            for(p in pts){
                fs[index++]=p.x
                fs[index++]=p.y
                fs[index++]=p.z
            }
            return AEVariable(fs)
        }
    }
    /**
     * Returns a new variable with each number limited to [min, max] by the imported three-argument
     * clamp, which overload resolution picks over this two-argument method. A null value returns
     * this. Every scalar passes through Float, so Int 7 with range 0..5 gives 5, and Long 16777217
     * comes back as 16777216.
     */
    fun clamp(min:Float,max:Float):AEVariable{
        if(getObj()==null)return this
        when(type){

            kVariable_Int->{
                return AEVariable(clamp((getObj() as Int).toFloat(),min,max).toInt())
            }
            kVariable_Byte->{
                // The clamped float is truncated to Int and then narrowed to a byte, so with min
                // 200 a byte 5 becomes 200 and then -56.
                return AEVariable(clamp((getObj() as Byte).toFloat(),min,max).toInt().toByte())
            }
            kVariable_Long->{
                return AEVariable(clamp((getObj() as Long).toFloat(),min,max).toLong())
            }
            kVariable_Double->{
                return AEVariable(clamp((getObj() as Double).toFloat(),min,max).toDouble())
            }
            kVariable_Float->{
                return AEVariable(clamp((getObj() as Float),min,max).toFloat())
            }

            kVariable_IntArray->{
                var Intobj=toType<IntArray>()
                var obj=IntArray(Intobj.size)
                for(i in 0..Intobj.size-1){
                    obj[i]=clamp(Intobj[i].toFloat(),min,max).toInt()
                }
               return AEVariable(obj)
            }
            kVariable_FloatArray->{
                var Floatobj=toType<FloatArray>()
                var obj=FloatArray(Floatobj.size)
                for(i in 0..Floatobj.size-1){
                    obj[i]=clamp(Floatobj[i],min,max)
                }
                return AEVariable(obj)
            }
            kVariable_DoubleArray->{
                var Doubleobj=toType<DoubleArray>()
                var obj=DoubleArray(Doubleobj.size)
                for(i in 0..Doubleobj.size-1){
                    obj[i]=clamp(Doubleobj[i].toFloat(),min,max).toDouble()
                }
                return AEVariable(obj)
            }
            kVariable_ByteArray->{
                var byteobj=toType<ByteArray>()
                var obj=ByteArray(byteobj.size)
                for(i in 0..byteobj.size-1){
                    obj[i]=clamp(byteobj[i].toFloat(),min,max).toInt().toByte()
                }
                return AEVariable(obj)
            }
            kVariable_Point3D->{
                val pv=toType<Point3D>()
                return AEVariable(Point3D(clamp(pv.x,min,max),clamp(pv.y,min,max),
                    clamp(pv.z,min,max)
                    ))

            }
            else->{
                // String, Null and Unknown tags reach this branch.
                throw IllegalStateException("invalid type for AEVariable:${type}");
            }
        }
    }
}
