/*
 * Declares one top-level string constant holding a type name.
 */
package app.animation.timeline

val text3DImageTypeName = "Text3DImage"
