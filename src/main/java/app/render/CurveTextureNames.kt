/*
 * Holds the fixed name of the raw texture used by 3D curve meshes.
 */
package app.render

/**
 * 3D曲线mesh相关名称
 */
object CurveTextureNames {
    val rawTextureName:String get() = RAW_TEXTURE_NAME
    private const val RAW_TEXTURE_NAME = "3dcurve_rawtexture"
}
