/*
 * Top-level name constant for the mesh border texture.
 */
package app.render

val meshBorderTextureName="MeshBorderTexture"
