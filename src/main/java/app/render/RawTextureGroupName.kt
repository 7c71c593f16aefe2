/*
 * Holds the log tag string for raw-texture content groups.
 */
package app.render

object RawTextureGroupName {
    val tag = "ContentGroupRawTexture"
}
