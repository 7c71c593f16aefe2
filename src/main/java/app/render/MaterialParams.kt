/*
 * Pushes one named parameter value onto a Filament material instance, choosing the setter from the
 * value's runtime type. Scalars map directly, and Double is narrowed to Float. The wrapper types
 * either pass their leading three or four components or hand the whole array to BitmapTextures.
 * Plain float and int arrays pick the two-, three- or four-component overload by length. Anything
 * else throws NotImplementedError, so every parameter type a node stores must be handled here.
 */
package app.render

import app.data.Float42
import app.data.FloatArrayStubX
import app.data.FloatArrayStubZ
import app.data.Matrix42
import app.render2.BitmapTextures
import app.util2.AppLogger
import com.google.android.filament.MaterialInstance
import java.util.Arrays

object MaterialParams {
    val tag = "MaterialNode"
    /**
     * Logging runs only when this is set to true.
     */
    val debugLog = false;
    fun applyParameter(materialInstance: MaterialInstance, key:String, value:Any) {
        if (value is Int) {
            materialInstance.setParameter(key, value)
            if(debugLog) {
                AppLogger.error(tag, "changed param:" + key + ",value:" + value)
            }
        } else if (value is Float) {
            materialInstance.setParameter(key, value)
            if(debugLog) {
                AppLogger.error(tag, "changed param:" + key + ",value:" + value)
            }
        } else if (value is Boolean) {
            materialInstance.setParameter(key, value)
            if(debugLog) {
                AppLogger.error(tag, "changed param:" + key + ",value:" + value)
            }
        } else if (value is Double) {
            materialInstance.setParameter(key, value.toFloat())
            if(debugLog) {
                AppLogger.error(tag, "changed param:" + key + ",value:" + value)
            }
        }
        else if (value is FloatArrayStubZ) {
            // Only the first three values are sent, as a three-component parameter.
            materialInstance.setParameter(key,value.values()[0],value.values()[1],value.values()[2])
            if(debugLog) {
                AppLogger.error(tag, "changed param:" + key + ",value:" + value)
            }
        }
        else if (value is Float42) {
            // Sends the first four values; this branch never logs.
            materialInstance.setParameter(key,value.values()[0],value.values()[1],value.values()[2],value.values()[3])
        }
        else if (value is FloatArrayStubX) {
            // Vectors and matrices of any size are handed to BitmapTextures with the full backing
            // array.
            BitmapTextures.applyFloatVector(materialInstance, key, value.values())
        }
        else if (value is Matrix42) {
            BitmapTextures.applyFloatMatrix(materialInstance, key, value.values())
        }
        else if(value is FloatArray){
            if(debugLog) {
                val list = Arrays.toString(value)
                AppLogger.error(tag, "changed param:" + key + ",value:" + list)
            }
            // Length picks the overload: [1f,0f,0f] becomes a three-component parameter, while
            // lengths 0, 1 or above 4 fall through to the error.
            if(value.size==4){
                materialInstance.setParameter(key,value[0],value[1],value[2],value[3])
            }else if(value.size==3){
                materialInstance.setParameter(key,value[0],value[1],value[2])
            }else if(value.size==2){
                materialInstance.setParameter(key,value[0],value[1])
            }
            else{
                throw NotImplementedError("not implement key :"+key+",value:"+value+",type:"+value.javaClass.name)
            }
        }
        else if(value is IntArray){
            if(debugLog) {
                val list = Arrays.toString(value)
                AppLogger.error(tag, "changed param:" + key + ",value:" + list)
            }
            // Uses the same length rule as float arrays, with the integer overloads.
            if(value.size==4){
                materialInstance.setParameter(key,value[0],value[1],value[2],value[3])
            }else if(value.size==3){
                materialInstance.setParameter(key,value[0],value[1],value[2])
            }else if(value.size==2){
                materialInstance.setParameter(key,value[0],value[1])
            }
            else{
                throw NotImplementedError("not implement key :"+key+",value:"+value+",type:"+value.javaClass.name)
            }
        }
        else{
            throw NotImplementedError("not implement key :"+key+",value:"+value+",type:"+value.javaClass.name)
        }
    }
}
