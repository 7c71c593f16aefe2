/*
 * Holds the log tag string for 3D model build messages.
 */
package app.animation.timeline

val modelBuildTag: String = "3D ModelBuild"
