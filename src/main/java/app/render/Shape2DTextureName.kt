/*
 * Holds the fixed name "Shape2DTexture", exposed both as NAME and through getName.
 */
package app.render

object Shape2DTextureName{
    val NAME:String="Shape2DTexture";
    fun getName():String{
        return NAME;
    }
}
