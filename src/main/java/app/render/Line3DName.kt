/*
 * Holds the fixed name "Line3D", exposed both as NAME and through getName.
 */
package app.render

object Line3DName{
    val NAME:String="Line3D";
    fun getName():String{
        return NAME;
    }
}
